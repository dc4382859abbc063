package tiles.main;

import android.graphics.Bitmap;

import androidx.collection.ArrayMap;

/**
 * The decoded tiles of one sample size.
 */
final class ScaleTileMap {
    final int scale;
    final ArrayMap<Tile, Bitmap> tiles = new ArrayMap<>();

    ScaleTileMap(int scale) {
        this.scale = scale;
    }
}
