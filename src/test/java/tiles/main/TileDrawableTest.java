/*
 * Tests TileDrawable through its public methods as a view would: each test builds a drawable over
 * two recording Source decoders, sets an outer and an inner matrix, draws into a 400 x 300 bitmap
 * and pumps the main looper until a condition holds or five seconds pass. Source is the probe: it
 * logs each decodeRegion call with its rectangle, sample size and inBitmap, blocks on the shared
 * gate latch, and throws or returns null when the volatile flags say so. Assertions compare view
 * pixels with the source image through the same matrices, or inspect the decode log for tile
 * rectangles, sample sizes, reused bitmaps and recycled results.
 */
package tiles.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Drives TileDrawable as a view does, over a 768 x 512 image of 32 pixel blocks of one colour
 * each: its 256 pixel tiles are 3 x 2, of which a 400 x 300 view shows 2 x 2 at scale 1.
 */
@RunWith(RobolectricTestRunner.class)
public class TileDrawableTest {
    /**
     * 768 = 3 x 256 and 512 = 2 x 256, so the image splits into whole 256 pixel tiles, and into 24
     * x 16 blocks of 32 pixels.
     */
    private static final int WIDTH = 768;
    private static final int HEIGHT = 512;

    /** One call of RegionSource.decodeRegion. */
    static final class Decode {
        final Rect rect;
        final int sampleSize;
        final Bitmap inBitmap;
        /**
         * Written on a decode thread and read by the test thread, hence volatile.
         */
        volatile Bitmap result;

        Decode(Rect rect, BitmapFactory.Options options) {
            // Copied, so the log keeps the values as they were at the call.
            this.rect = new Rect(rect);
            this.sampleSize = options.inSampleSize;
            this.inBitmap = options.inBitmap;
        }
    }

    /** A region source over the test image that records its decodes, and can hold or fail them. */
    class Source extends RegionSource {
        Source() throws IOException {
            super(BitmapRegionDecoder.newInstance(png, 0, png.length, false));
        }

        @Override
        public Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {
            // Recorded before blocking, so a held decode already shows in the log.
            final Decode decode = new Decode(rect, options);
            decodes.add(decode);
            // Counts the threads currently blocked on the gate; tests wait for it to reach 2 to
            // know both decode tasks are inside a decode.
            waiting.incrementAndGet();
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            waiting.decrementAndGet();
            // Checked in this order: a runtime exception first, then an error, then the null
            // results.
            if (failure != null) {
                throw failure;
            }
            if (error != null) {
                throw error;
            }
            // nullWithInBitmap fails only decodes that were offered a bitmap to reuse, so a retry
            // without inBitmap succeeds.
            if (decodeNull || (nullWithInBitmap && options.inBitmap != null)) {
                return null;
            }
            // Kept so tests can later check whether the drawable recycled this bitmap.
            decode.result = super.decodeRegion(rect, options);
            return decode.result;
        }

        @Override
        public void release() {
            super.release();
            // Counts released sources; destroy tests poll it, since release may happen off the
            // test thread.
            released.incrementAndGet();
        }
    }

    private Bitmap image;
    private byte[] png;
    private ExecutorService executor;
    private final List<Decode> decodes = new CopyOnWriteArrayList<>();
    private final AtomicInteger waiting = new AtomicInteger();
    private final AtomicInteger released = new AtomicInteger();
    private final AtomicInteger invalidations = new AtomicInteger();
    /**
     * A count of 0 lets every await return at once; tests swap in a latch of 1 to hold all decodes
     * until countDown. Volatile so decode threads see the new latch.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private volatile RuntimeException failure;
    private volatile Error error;
    private volatile boolean decodeNull;
    private volatile boolean nullWithInBitmap;

    private final Matrix outer = new Matrix();
    private final Matrix inner = new Matrix();
    private final RectF viewBounds = new RectF(0, 0, 400, 300);
    private final Bitmap view = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);

    @Before
    public void setUp() {
        // Each 32 pixel block gets its own colour: pixel (100, 40) lies in block (3, 1), giving
        // red 30, green 15 and blue 0 since (3 + 1) % 2 is 0. Red grows by 10 per block column and
        // green by 15 per row, so no two blocks share a colour.
        final int[] pixels = new int[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                pixels[y * WIDTH + x] = Color.rgb(x / 32 * 10, y / 32 * 15, (x / 32 + y / 32) % 2 * 255);
            }
        }
        image = Bitmap.createBitmap(pixels, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The image is encoded so the sources can decode regions from bytes, at quality 100.
        image.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        png = bytes.toByteArray();
        // Two threads, one for each of the two sources every drawable gets.
        executor = Executors.newFixedThreadPool(2);
    }

    @After
    public void tearDown() {
        // shutdownNow interrupts decodes still blocked on the gate.
        executor.shutdownNow();
    }

    private TileDrawable drawable(int rotation) throws IOException {
        final TileDrawable drawable = new TileDrawable(Arrays.<RegionSource>asList(new Source(), new Source()),
                rotation, Bitmap.Config.ARGB_8888, executor);
        drawable.setCallback(new Drawable.Callback() {
            @Override
            public void invalidateDrawable(Drawable who) {
                invalidations.incrementAndGet();
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
            }

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
            }
        });
        return drawable;
    }

    /**
     * Scales uniformly with outer and pans only horizontally with inner; display bounds stay null.
     */
    private void transform(TileDrawable drawable, float scale, float panX) {
        outer.setScale(scale, scale);
        inner.setTranslate(panX, 0);
        drawable.updateTransform(outer, inner, viewBounds, null);
    }

    /** Draws as the view does: inner x outer. */
    private void draw(TileDrawable drawable) {
        view.eraseColor(0);
        final Canvas canvas = new Canvas(view);
        canvas.concat(inner);
        canvas.concat(outer);
        drawable.draw(canvas);
    }

    /** Draws, and lets the decode tasks and the main looper run, until done or for 5 s. */
    private boolean drawUntil(TileDrawable drawable, BooleanSupplier done) throws InterruptedException {
        // Draws before the check so each pass lets the drawable queue tiles for the current
        // transform; idling the looper runs what the decode tasks posted back.
        final long end = System.currentTimeMillis() + 5000;
        while (true) {
            draw(drawable);
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Draws and runs the decode tasks and the main looper for a while. */
    private void settle(TileDrawable drawable) throws InterruptedException {
        final long end = System.currentTimeMillis() + 300;
        // The condition is only the clock, so this always runs for about 300 ms.
        drawUntil(drawable, () -> System.currentTimeMillis() > end);
    }

    /** Whether the view shows, at each block centre in view, that block's colour. */
    private boolean shows(int rotation) {
        // Maps an image pixel to a view pixel: rotate, shift so the rotated bounds start at the
        // origin, then apply outer and inner. At 90 degrees the image maps to x from -512 to 0, so
        // the shift adds 512.
        final Matrix toView = new Matrix();
        toView.setRotate(rotation);
        final RectF rotated = new RectF(0, 0, WIDTH, HEIGHT);
        toView.mapRect(rotated);
        toView.postTranslate(-rotated.left, -rotated.top);
        toView.postConcat(outer);
        toView.postConcat(inner);
        final float[] point = new float[2];
        // Samples block centres, 16 pixels from each edge, so the truncated view point falls
        // within the same block; points off the view are skipped.
        for (int y = 16; y < HEIGHT; y += 32) {
            for (int x = 16; x < WIDTH; x += 32) {
                point[0] = x;
                point[1] = y;
                toView.mapPoints(point);
                final int viewX = (int) point[0];
                final int viewY = (int) point[1];
                if (viewX >= 0 && viewY >= 0 && viewX < view.getWidth() && viewY < view.getHeight()
                        && view.getPixel(viewX, viewY) != image.getPixel(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean blank() {
        // Every tenth pixel on both axes; any non-zero value means something was drawn over the
        // transparent erase colour.
        for (int y = 0; y < view.getHeight(); y += 10) {
            for (int x = 0; x < view.getWidth(); x += 10) {
                if (view.getPixel(x, y) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only decodes that produced a bitmap count; with x 256 this picks the tiles of the left
     * column.
     */
    private List<Bitmap> resultsLeftOf(int x) {
        final List<Bitmap> results = new ArrayList<>();
        for (Decode decode : decodes) {
            if (decode.rect.left < x && decode.result != null) {
                results.add(decode.result);
            }
        }
        return results;
    }

    private Set<Rect> decodedRects() {
        final Set<Rect> rects = new HashSet<>();
        for (Decode decode : decodes) {
            rects.add(decode.rect);
        }
        return rects;
    }

    /**
     * Returns true for an empty list as well.
     */
    private static boolean allRecycled(List<Bitmap> bitmaps) {
        for (Bitmap bitmap : bitmaps) {
            if (!bitmap.isRecycled()) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void showsTheImageOnceItsTilesAreDecoded() throws Exception {
        final TileDrawable drawable = drawable(0);
        // Rotation 0 leaves the intrinsic size equal to the image size.
        assertEquals(WIDTH, drawable.getIntrinsicWidth());
        assertEquals(HEIGHT, drawable.getIntrinsicHeight());
        transform(drawable, 1, 0);

        assertTrue(drawUntil(drawable, () -> shows(0)));
        assertTrue(invalidations.get() > 0);
    }

    @Test
    public void tileSizeFollowsImageAndViewSizeAndSampleSizeFollowsZoom() throws Exception {
        // Reports 8192 x 8192 while decoding the real test image; with decodeNull set no decode
        // succeeds, so only the requested rectangles matter.
        final class Huge extends Source {
            Huge() throws IOException {
            }

            @Override
            public int getWidth() {
                return 8192;
            }

            @Override
            public int getHeight() {
                return 8192;
            }
        }
        decodeNull = true;
        final TileDrawable large = new TileDrawable(Arrays.<RegionSource>asList(new Huge()), 0,
                Bitmap.Config.ARGB_8888, executor);
        // Identity matrices over a 2048 pixel view, where the test expects 1024 pixel tiles.
        large.updateTransform(outer, inner, new RectF(0, 0, 2048, 2048), null);
        assertTrue(drawUntil(large, () -> !decodes.isEmpty()));
        assertEquals(1024, decodes.get(0).rect.width());
        // failed tiles are queued again, so wait for the task to end before counting anew
        large.destroy();
        // Waits up to five seconds for the source to be released before clearing the log.
        for (int i = 0; i < 500 && released.get() == 0; i++) {
            Thread.sleep(10);
        }

        decodes.clear();
        final TileDrawable drawable = new TileDrawable(Arrays.<RegionSource>asList(new Huge()), 0,
                Bitmap.Config.ARGB_8888, executor);
        // At scale 0.6 in the 400 x 300 view the test expects 256 pixel tiles at sample size 1.
        transform(drawable, 0.6f, 0);
        assertTrue(drawUntil(drawable, () -> !decodes.isEmpty()));
        assertEquals(256, decodes.get(0).rect.width());
        assertEquals(1, decodes.get(0).sampleSize);

        // tiles of scale 0.6 may still be decoding
        transform(drawable, 0.2f, 0);
        assertTrue(drawUntil(drawable, () -> decodes.stream().anyMatch(decode -> decode.sampleSize != 1)));
        final Decode zoomedOut = decodes.stream().filter(decode -> decode.sampleSize != 1).findFirst().get();
        // Sample size 4 times a 256 pixel tile gives the expected 1024 image pixels per tile.
        assertEquals(4, zoomedOut.sampleSize);
        assertEquals(1024, zoomedOut.rect.width());
    }

    @Test
    public void zoomKeepsThePreviousScaleDrawnUntilTheNewOneIsFilled() throws Exception {
        final TileDrawable drawable = drawable(0);
        // At 0.2 the image is about 154 x 102 pixels, so it fits the view whole.
        transform(drawable, 0.2f, 0);
        assertTrue(drawUntil(drawable, () -> shows(0)));
        final List<Bitmap> previous = resultsLeftOf(WIDTH);

        // Holds the decodes of the next scale.
        gate = new CountDownLatch(1);
        // two tiles of sample size 2, one for each decode task
        transform(drawable, 0.5f, 0);
        assertTrue(drawUntil(drawable, () -> waiting.get() == 2));
        draw(drawable);
        // While the new tiles are blocked, the image must still show in full, drawn from the
        // previous scale's bitmaps, which are not yet all recycled.
        assertTrue(shows(0));
        assertFalse(allRecycled(previous));

        gate.countDown();
        // Once released, the new tiles fill the view and every bitmap of the old scale is
        // recycled.
        assertTrue(drawUntil(drawable, () -> shows(0) && allRecycled(previous)));
        assertEquals(2, decodes.get(decodes.size() - 1).sampleSize);
    }

    @Test
    public void panQueuesTheNewTilesOnTheGridAndRecyclesTheOldOnes() throws Exception {
        final TileDrawable drawable = drawable(0);
        // A pan of -100 shows image x 100 to 500, that is columns 0 and 1, and both rows.
        transform(drawable, 1, -100);
        assertTrue(drawUntil(drawable, () -> shows(0)));
        final List<Bitmap> leftColumn = resultsLeftOf(256);
        assertEquals(2, leftColumn.size());

        // A pan of -400 shows image x 400 to 800, columns 1 and 2, so the left column leaves the
        // view.
        transform(drawable, 1, -400);
        assertTrue(drawUntil(drawable, () -> shows(0) && allRecycled(leftColumn)));
        for (Decode decode : decodes) {
            // Every decoded rectangle starts on a multiple of 256, the tile grid.
            assertEquals(decode.rect.toString(), 0, decode.rect.left % 256);
            assertEquals(decode.rect.toString(), 0, decode.rect.top % 256);
        }
    }

    @Test
    public void rotatedImagesAreDrawnTurned() throws Exception {
        for (int rotation : new int[] {90, 180, 270}) {
            final TileDrawable drawable = drawable(rotation);
            // A quarter turn swaps width and height; a half turn keeps them.
            final boolean turned = rotation != 180;
            assertEquals(turned ? HEIGHT : WIDTH, drawable.getIntrinsicWidth());
            assertEquals(turned ? WIDTH : HEIGHT, drawable.getIntrinsicHeight());
            transform(drawable, 1, 0);
            assertTrue("rotation " + rotation, drawUntil(drawable, () -> shows(rotation)));
            // Destroyed before the next rotation builds a new drawable on the same executor.
            drawable.destroy();
        }
    }

    @Test
    public void onlyThePartInsideTheDisplayBoundsIsVisible() throws Exception {
        final TileDrawable drawable = drawable(0);
        // Identity matrices with display bounds of 200 x 200 only touch the tile at the origin.
        drawable.updateTransform(outer, inner, viewBounds, new RectF(0, 0, 200, 200));
        assertTrue(drawUntil(drawable, () -> view.getPixel(100, 100) == image.getPixel(100, 100)));
        settle(drawable);
        assertEquals(Collections.singleton(new Rect(0, 0, 256, 256)), decodedRects());

        // Moves the display bounds to x 500 to 600, where the test expects no new decode and
        // nothing drawn.
        drawable.updateTransform(outer, inner, viewBounds, new RectF(500, 0, 600, 100));
        settle(drawable);
        assertEquals(1, decodedRects().size());
        assertTrue(blank());
    }

    @Test
    public void invisibleCacheGivesBackTilesThatLeftTheView() throws Exception {
        final TileDrawable drawable = drawable(0);
        // With the invisible cache the tiles that leave the view are kept, so panning back needs
        // no new decode.
        drawable.setInvisibleCache(true);
        transform(drawable, 1, 0);
        assertTrue(drawUntil(drawable, () -> shows(0)));
        transform(drawable, 1, -400);
        assertTrue(drawUntil(drawable, () -> shows(0)));
        settle(drawable);
        final int decoded = decodes.size();

        transform(drawable, 1, 0);
        assertTrue(drawUntil(drawable, () -> shows(0)));
        assertEquals(decoded, decodes.size());
    }

    @Test
    public void fullCachePrefetchesTilesOutsideTheView() throws Exception {
        final TileDrawable drawable = drawable(0);
        // At pan 0 the view covers columns 0 and 1; the full cache is expected to decode all six
        // tiles.
        drawable.setFullCache(true);
        transform(drawable, 1, 0);
        // the right column is outside the view
        assertTrue(drawUntil(drawable, () -> shows(0) && decodedRects().size() == 6));
        settle(drawable);
        final int decoded = decodes.size();

        transform(drawable, 1, -400);
        assertTrue(drawUntil(drawable, () -> shows(0)));
        // Panning onto the right column reuses the prefetched tiles without a decode.
        assertEquals(decoded, decodes.size());
    }

    @Test
    public void reusePoolDecodesIntoBitmapsOfTilesThatLeftTheView() throws Exception {
        final TileDrawable drawable = drawable(0);
        // The left column's bitmaps are expected as inBitmap for the right column's tiles at x
        // 512.
        drawable.setReusePool(true);
        transform(drawable, 1, 0);
        assertTrue(drawUntil(drawable, () -> shows(0)));
        final List<Bitmap> leftColumn = resultsLeftOf(256);

        transform(drawable, 1, -400);
        assertTrue(drawUntil(drawable, () -> shows(0)));
        boolean reused = false;
        for (Decode decode : decodes) {
            reused |= decode.rect.left == 512 && leftColumn.contains(decode.inBitmap);
        }
        assertTrue(reused);
    }

    @Test
    public void debugDrawsTheGridOfTilesNotDecodedYetAndLogs() throws Exception {
        // The gate stays closed, so no tile is decoded when the drawable is drawn.
        gate = new CountDownLatch(1);
        final TileDrawable drawable = drawable(0);
        drawable.setDebug(true);
        transform(drawable, 1, 0);
        draw(drawable);

        // Something is drawn near the corner although no tile is decoded.
        assertNotEquals(0, view.getPixel(5, 5));
        boolean number = false;
        // Looks for a red pixel on row 128, the middle of the first tile row, between x 100 and
        // 155.
        for (int x = 100; x < 156; x++) {
            number |= view.getPixel(x, 128) == Color.RED;
        }
        assertTrue(number);
        assertFalse(ShadowLog.getLogsForTag("BitmapRegionDecoder").isEmpty());
        // Opens the gate so blocked decode threads can finish.
        gate.countDown();
    }

    @Test
    public void alphaAndColorFilterApplyToTheTiles() throws Exception {
        final TileDrawable drawable = drawable(0);
        transform(drawable, 1, 0);
        assertTrue(drawUntil(drawable, () -> shows(0)));

        drawable.setAlpha(128);
        draw(drawable);
        // Half alpha on an opaque tile pixel gives alpha 128, within 1.
        assertEquals(128, Color.alpha(view.getPixel(16, 16)), 1);

        drawable.setAlpha(255);
        // SRC_IN with opaque blue keeps the tile's full alpha and replaces its colour, giving
        // exactly blue.
        drawable.setColorFilter(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN));
        draw(drawable);
        assertEquals(Color.BLUE, view.getPixel(16, 16));
    }

    @Test
    public void startDisappearStopsDecodingAndDestroyReleasesEverything() throws Exception {
        gate = new CountDownLatch(1);
        final TileDrawable drawable = drawable(0);
        transform(drawable, 1, 0);
        // two of the four tiles are decoding, two wait in the queue
        assertTrue(drawUntil(drawable, () -> waiting.get() == 2));
        drawable.startDisappear();
        gate.countDown();
        assertTrue(drawUntil(drawable, () -> resultsLeftOf(WIDTH).size() == 2));
        settle(drawable);
        // Only the two decodes already started happened; startDisappear dropped the queued tiles.
        assertEquals(2, decodes.size());

        final List<Bitmap> tiles = resultsLeftOf(WIDTH);
        // destroy is expected to recycle the drawn tiles at once and to release both sources,
        // which the test polls for up to five seconds.
        drawable.destroy();
        assertTrue(allRecycled(tiles));
        for (int i = 0; i < 500 && released.get() < 2; i++) {
            Thread.sleep(10);
        }
        assertEquals(2, released.get());
    }

    @Test
    public void failedDecodesStayUndrawnUntilRetriedOrAreRetriedWithoutInBitmap() throws Exception {
        // Every decode returns null, so the view must stay blank; once the flag is cleared the
        // failed tiles must be decoded again and shown.
        decodeNull = true;
        final TileDrawable drawable = drawable(0);
        transform(drawable, 1, 0);
        assertTrue(drawUntil(drawable, () -> !decodes.isEmpty()));
        settle(drawable);
        assertTrue(blank());
        decodeNull = false;
        assertTrue(drawUntil(drawable, () -> shows(0)));
        drawable.destroy();

        // Decodes fail only when offered a reused bitmap, so the pooled drawable shows the image
        // only if it retries without inBitmap.
        nullWithInBitmap = true;
        final TileDrawable pooled = drawable(0);
        pooled.setReusePool(true);
        transform(pooled, 1, 0);
        assertTrue(drawUntil(pooled, () -> shows(0)));
    }

    @Test
    public void decodeExceptionIsRethrownOnTheMainThread() throws Exception {
        // Thrown on a decode thread; the test expects a RuntimeException carrying it as cause
        // while settle idles the main looper.
        failure = new IllegalStateException("broken decoder");
        final TileDrawable drawable = drawable(0);
        transform(drawable, 1, 0);
        try {
            settle(drawable);
            fail("no exception on the main thread");
        } catch (RuntimeException e) {
            assertSame(failure, e.getCause());
        }
    }

    @Test
    public void outOfMemoryClearsTheCache() throws Exception {
        final TileDrawable drawable = drawable(0);
        drawable.setInvisibleCache(true);
        transform(drawable, 1, 0);
        assertTrue(drawUntil(drawable, () -> shows(0)));
        final List<Bitmap> leftColumn = resultsLeftOf(256);

        // the left column goes to the cache, the right column fails to decode
        error = new OutOfMemoryError();
        transform(drawable, 1, -400);
        assertTrue(drawUntil(drawable, () -> allRecycled(leftColumn)));
    }
}
