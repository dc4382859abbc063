package tiles.main;

/**
 * The region of the tile grid in use, aligned to the tiles of its sample size.
 */
final class TileRegion {
    final int left;
    final int top;
    final int right;
    final int bottom;
    final int sampleSize;

    TileRegion(int left, int top, int right, int bottom, int sampleSize) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.sampleSize = sampleSize;
    }
}
