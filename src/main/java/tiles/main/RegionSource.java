package tiles.main;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

/**
 * One decoder over the image, used by one decode task.
 */
public class RegionSource {
    private final BitmapRegionDecoder decoder;

    public RegionSource(BitmapRegionDecoder decoder) {
        this.decoder = decoder;
    }

    public int getWidth() {
        return decoder.getWidth();
    }

    public int getHeight() {
        return decoder.getHeight();
    }

    /**
     * The decoded part of the image, or null when it can't be decoded.
     */
    public Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {
        return decoder.decodeRegion(rect, options);
    }

    public void release() {
        decoder.recycle();
    }
}
