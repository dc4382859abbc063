/*
 * Drives TileDrawable by hand for one image: two region sources on one file feed a two-thread
 * pool, a fixed pair of matrices places the image, and the test thread redraws into an off-screen
 * bitmap until no invalidation arrives for five seconds. The callback only records that an
 * invalidation happened, and the loop pumps the Robolectric main looper so that results posted
 * there reach the drawable. The last frame is saved as a PNG, then the drawable is destroyed and
 * the pool shut down.
 */
package tiles.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import tiles.main.RegionSource;
import tiles.main.TileDrawable;

/**
 * Does a view's part for TileDrawable: shows the image named by -Dimage=PATH zoomed to half its
 * size and panned by a quarter of the view, and writes what was drawn to target/tile-example.png.
 * Run with: mvn test -Dtest=TileExample -Dimage=PATH
 */
@RunWith(RobolectricTestRunner.class)
public class TileExample {
    private static final int VIEW_WIDTH = 800;
    private static final int VIEW_HEIGHT = 600;

    @Test
    public void show() throws Exception {
        // The image path comes only from the system property, and the test stops at once when it
        // is absent.
        final String path = System.getProperty("image");
        if (path == null) {
            throw new IllegalArgumentException("name the image with -Dimage=PATH");
        }
        // Two threads for two region sources, since each source serves one decode task.
        final ExecutorService executor = Executors.newFixedThreadPool(2);
        // Rotation 0 keeps the image upright.
        final TileDrawable drawable = new TileDrawable(
                Arrays.asList(new RegionSource(BitmapRegionDecoder.newInstance(path, false)),
                        new RegionSource(BitmapRegionDecoder.newInstance(path, false))),
                0, Bitmap.Config.ARGB_8888, executor);
        // Set by the callback and cleared by the loop before each draw, so a true value means the
        // drawable asked for a redraw since the last one.
        final AtomicBoolean invalidated = new AtomicBoolean();
        drawable.setCallback(new Drawable.Callback() {
            @Override
            public void invalidateDrawable(Drawable who) {
                invalidated.set(true);
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
            }

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
            }
        });

        // outer zooms to half the size, inner pans by a quarter of the view
        final Matrix outer = new Matrix();
        outer.setScale(0.5f, 0.5f);
        final Matrix inner = new Matrix();
        // With the 800 x 600 view this shifts by 200 and 150 pixels after the halving, so the view
        // starts inside the image.
        inner.setTranslate(-VIEW_WIDTH / 4f, -VIEW_HEIGHT / 4f);
        // The display bounds are null, and the whole 800 x 600 rectangle is given as the view
        // bounds.
        drawable.updateTransform(outer, inner, new RectF(0, 0, VIEW_WIDTH, VIEW_HEIGHT), null);

        final Bitmap view = Bitmap.createBitmap(VIEW_WIDTH, VIEW_HEIGHT, Bitmap.Config.ARGB_8888);
        // draw again on each invalidation, until the drawable stays quiet for five seconds
        do {
            invalidated.set(false);
            view.eraseColor(0);
            // A fresh canvas over the same bitmap each pass, concatenated as inner x outer so the
            // drawable sees the same matrix product it was given.
            final Canvas canvas = new Canvas(view);
            canvas.concat(inner);
            canvas.concat(outer);
            drawable.draw(canvas);
            // Waits up to five seconds for an invalidation, sleeping briefly so decode threads can
            // work, and idling the main looper so tasks posted to it run.
            for (long end = System.currentTimeMillis() + 5000;
                 !invalidated.get() && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } while (invalidated.get());

        // Relative to the working directory, which under Maven is the project root.
        final File out = new File("target", "tile-example.png").getAbsoluteFile();
        try (OutputStream stream = new FileOutputStream(out)) {
            view.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("drawn: " + out);
        drawable.destroy();
        executor.shutdown();
    }
}
