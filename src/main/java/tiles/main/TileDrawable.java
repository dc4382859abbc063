/*
 * Draws a large image as a grid of square tiles, decoded on background threads from one or more
 * RegionSource objects, at a power-of-two sample size chosen from the view's current scale.
 * updateTransform must run before draw: it maps the view bounds into image coordinates, fixes the
 * tile size and cache size, publishes the aligned tile region through currentRegion, and starts
 * one looping decode task per source. draw walks the region's grid, paints the tiles it already
 * has, covers gaps with the previous scale's tiles, and feeds missing tiles into the shared
 * tileQueue. Decode tasks take tiles from that queue, hand finished bitmaps back to the main
 * thread, and park tiles that left the view in the LRU cache. Recycled tile bitmaps can be reused
 * for later decodes through the inBitmap pool.
 */
package tiles.main;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.LruCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

/**
 * use BitmapRegionDecoder decode full image by splitting tiles and uses async decode.
 */
public final class TileDrawable extends Drawable {
    private static final String LOG_TAG = "BitmapRegionDecoder";

    /**
     * Copied from the constructor argument. The first entry supplies the image size, and each
     * entry gets its own decode task, all pulling from the one tileQueue.
     */
    private final List<RegionSource> regionSources;
    private final int imageWidth;
    private final int imageHeight;
    /**
     * Rotation in degrees, passed to Matrix.setRotate. Only 0 and 180 keep width and height as
     * they are in getIntrinsicWidth and getIntrinsicHeight; any other value swaps them.
     */
    private final int rotation;

    /**
     * Scratch matrix reused by updateTransform: first it holds rotation plus both view matrices to
     * find visibleRect, then only the view matrices to measure scale.
     */
    private final Matrix transformMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    /**
     * Part of the view currently shown, in unrotated image pixels. It may extend past the image
     * and is clamped before tile alignment.
     */
    private final RectF visibleRect = new RectF();
    private final RectF viewBounds = new RectF();
    /**
     * Rotates image coordinates and shifts them back so they start at the origin. It stays
     * identity when rotation is 0, and draw concatenates it on the canvas so tiles can be placed
     * in unrotated image pixels.
     */
    private final Matrix rotateMatrix = new Matrix();
    private final boolean rotated;

    private final Paint bitmapPaint = new Paint();
    private final Paint bgPaint = new Paint();
    private final Paint tilePaint = new Paint();
    private final Paint debugPaint = new Paint();
    private final Rect tileRect = new Rect();

    /**
     * Reused for every tile: translate to the tile's image position and scale by its sample size,
     * so a bitmap decoded at 1/sampleSize is drawn back at full image size.
     */
    private final Matrix tileMatrix = new Matrix();

    /**
     * Edge length in decoded pixels of a tile bitmap. It is -1 until the first updateTransform
     * with new view bounds computes it, and it is not changed after that.
     */
    private int tileSize = -1;

    /**
     * Tile-aligned region and sample size from the latest updateTransform. It is atomic because
     * decode threads read it to drop tiles that scrolled out or changed scale.
     */
    private final AtomicReference<TileRegion> currentRegion = new AtomicReference<>();

    /**
     * Tiles waiting to be decoded by the decode tasks.
     */
    private final BlockingQueue<Tile> tileQueue = new TileQueue<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Hands decoded tiles over to the main thread.
     */
    private final UiThreadExecutor uiExecutor = new UiThreadExecutor(Looper.getMainLooper());

    private final ExecutorService decodeExecutor;
    /**
     * Non-null while decode tasks are running. submitDecodeTasks uses it to start them only once,
     * and destroy cancels them and clears it.
     */
    private List<Future<?>> futures;

    /**
     * Keeps tiles that leave the visible area in the LRU cache instead of recycling them.
     */
    private boolean invisibleCacheEnabled = false;
    /**
     * Sizes the LRU cache for the whole image and lets draw prefetch tiles outside the visible
     * area once that area is filled.
     */
    private boolean fullCacheEnabled = false;
    /**
     * Whether recycled tile-sized bitmaps go to the inBitmap reuse pool.
     */
    private boolean reusePoolEnabled = false;
    private boolean debug = false;

    /**
     * Bitmaps for the current sample size, keyed by tile. Touched by draw and by the decode
     * results posted to the main thread.
     */
    private ScaleTileMap visibleTiles = null;
    /**
     * Tiles of the sample size that was in use before the last scale change. They are drawn under
     * missing tiles until the new scale fills the view.
     */
    private ScaleTileMap previousTiles = null;

    /**
     * Cache of decoded tiles that are not currently drawn.
     */
    private LruCache<Tile, Bitmap> tileLruCache = null;
    private final BitmapPool<Bitmap> bitmapPool = new BitmapPool<>(10);
    /**
     * Tiles being decoded or waiting to be put on the main thread, to avoid
     * queueing the same tile twice.
     */
    private final Set<Tile> decodingTiles = Collections.newSetFromMap(new ConcurrentHashMap<Tile, Boolean>());

    /**
     * Volatile because decode threads poll these flags between tiles.
     */
    private volatile boolean destroyed = false;
    private volatile boolean disappearing = false;

    /**
     * Takes the image size from the first region source, so the list must not be empty.
     */
    public TileDrawable(@NonNull List<RegionSource> regions, int rotation,
                        @NonNull Bitmap.Config config, @NonNull ExecutorService decodeExecutor) {
        this.regionSources = new ArrayList<>(regions);
        this.imageWidth = regionSources.get(0).getWidth();
        this.imageHeight = regionSources.get(0).getHeight();
        this.rotation = rotation;
        this.decodeConfig = config;
        this.decodeExecutor = decodeExecutor;
        // The first two colors are translucent fills for the debug image background and for tiles
        // not yet decoded.
        bgPaint.setColor(0x36ffff00);
        tilePaint.setColor(0x36ff0000);
        debugPaint.setColor(0x360000ff);
        // Example: rotation 90 on a 400x300 image maps its bounds to (-300, 0, 0, 400). The
        // post-translate by 300 then moves the rotated image back to 0..300 by 0..400.
        if (this.rotation != 0) {
            rotateMatrix.setRotate(this.rotation);
            RectF rect = new RectF(0, 0, imageWidth, imageHeight);
            rotateMatrix.mapRect(rect, rect);
            rotateMatrix.postTranslate(-rect.left, -rect.top);
            rotated = true;
        } else {
            rotated = false;
        }
    }

    /**
     * Calculate the Tile size from the image and view sizes, shrinking it
     * (and falling back to RGB_565) when the free heap looks too small.
     */
    private void updateTileSize() {
        // The computation runs once. Later view size changes keep the first tileSize, which the
        // grid, the cache capacity and the pool size check all depend on.
        if (tileSize != -1) {
            return;
        }
        // between 1 and 4 times 256
        int tileScaleValue = Math.min(Math.max(1, Math.round(Math.min(
                Math.max(imageWidth, imageHeight) / 4f, Math.max(viewBounds.width(), viewBounds.height()) / 2f) / 256f)), 4);
        // Example: a 4000x3000 image in a 1080x1920 view gives min(4000/4, 1920/2) = 960, and
        // 960/256 rounds to 4, so tiles are 1024. The clamp already keeps the multiplier in 1..4.
        if (tileScaleValue <= 0) {
            throw new IllegalArgumentException("tileScaleValue must > 0");
        }
        // the memory estimation may be inaccurate, just log it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Only on these API levels, where bitmap pixels count against the Java heap, the
            // multiplier steps down until one tile grid fits in free heap at 4 bytes per pixel. It
            // stops at 1.
            long heapFree = availableHeap();
            while (heapFree < estimateMemory(256 * tileScaleValue, 4) && tileScaleValue - 1 >= 1) {
                tileScaleValue--;
            }
            // If even the smallest step does not fit, ARGB_8888 decoding drops to RGB_565, which
            // halves the bytes per pixel. A heap that is still too small is only logged.
            if (heapFree < estimateMemory(256 * tileScaleValue, 4)) {
                logDebug("current free memory " + heapFree / 1024 / 1024 + " mb is < "
                        + estimateMemory(256 * tileScaleValue, 4) / 1024 / 1024 + " mb, use RGB_565 to decode");
                if (decodeConfig == Bitmap.Config.ARGB_8888) {
                    decodeConfig = Bitmap.Config.RGB_565;
                }
                if (heapFree < estimateMemory(256 * tileScaleValue, 2)) {
                    logDebug("free memory is too small, even use RGB_565, will throw OOM");
                }
            }
            if (tileScaleValue <= 0) {
                throw new IllegalArgumentException("tileScaleValue must > 0");
            }
        }
        tileSize = 256 * tileScaleValue;
        logDebug("Tile size " + tileSize); // 256, 512, 768, 1024
    }

    /**
     * estimation this tile size needed memory
     */
    private long estimateMemory(int tileValue, int pixelLength) {
        // Returns the bytes for a grid covering up to twice the view, clamped to the image, plus
        // one extra row and column for misaligned edges. Example: 4000x3000 image, 1080x1920 view,
        // tile 1024, 4 bytes: w = 2160 and h = 3000, so the grid is (3+1) x (3+1) = 16 tiles, and
        // 16 x 1024 x 1024 x 4 = 64 MB.
        final float w = Math.min(getIntrinsicWidth(), viewBounds.width() * 2);
        final float h = Math.min(getIntrinsicHeight(), viewBounds.height() * 2);
        return ((int) Math.ceil(w / tileValue) + 1) * ((int) Math.ceil(h / tileValue) + 1) *
                tileValue * tileValue * pixelLength;
    }

    /**
     * Heap still obtainable: the maximum heap minus the memory currently in use, which counts
     * memory the runtime has not yet claimed.
     */
    private static long availableHeap() {
        final Runtime rt = Runtime.getRuntime();
        final long used = rt.totalMemory() - rt.freeMemory();
        return rt.maxMemory() - used;
    }

    // decode config
    private Bitmap.Config decodeConfig = null;

    /**
     * Debug mode turns on logging, tile overlays and index labels, so the drawable is redrawn at
     * once.
     */
    public void setDebug(boolean enable) {
        debug = enable;
        invalidateSelf();
    }

    /**
     * Enables or disables the inBitmap reuse pool; disabling it empties the pool.
     */
    public void setReusePool(boolean isReusePool) {
        if (reusePoolEnabled == isReusePool) {
            return;
        }
        this.reusePoolEnabled = isReusePool;
        if (!reusePoolEnabled) {
            clearBitmapPool();
        }
     }

    /**
     * Enables caching of tiles around the visible area and resizes the LRU cache.
     */
    public void setInvisibleCache(boolean cacheEnabled) {
        if (this.invisibleCacheEnabled == cacheEnabled) {
            return;
        }
        this.invisibleCacheEnabled = cacheEnabled;
        // The cache only exists after the first updateTransform, which also sets tileSize, so
        // cacheCapacity never runs before tileSize is known.
        if (tileLruCache != null) {
            tileLruCache.resize(cacheCapacity());
        }
    }

    public void setFullCache(boolean fullCacheEnabled) {
        if (this.fullCacheEnabled == fullCacheEnabled) {
            return;
        }
        this.fullCacheEnabled = fullCacheEnabled;
        if (tileLruCache != null) {
            tileLruCache.resize(cacheCapacity());
        }
    }

    /**
     * Updates the visible area and the sample size from the view's matrices.
     */
    public void updateTransform(@NonNull Matrix outerMatrix, @NonNull Matrix innerMatrix,
                                @NonNull RectF viewBounds, @Nullable RectF displayViewBounds) {
        // Rotation comes first so that inverting the whole chain maps view coordinates straight
        // into unrotated image pixels, the space tiles are keyed in.
        transformMatrix.set(rotateMatrix);
        transformMatrix.postConcat(outerMatrix);
        transformMatrix.postConcat(innerMatrix);
        // get visible part RectF in image coordinates
        transformMatrix.invert(inverseMatrix);
        // With display bounds, only the overlap of the view and the display counts. An empty
        // overlap makes visibleRect empty, so draw later gets a zero-area region and no tiles.
        if (displayViewBounds != null) {
            final RectF tmpRect = new RectF(viewBounds);
            if (tmpRect.intersect(displayViewBounds)) {
                inverseMatrix.mapRect(visibleRect, tmpRect);
            } else {
                visibleRect.set(0, 0, 0, 0);
            }
        } else {
            inverseMatrix.mapRect(visibleRect, viewBounds);
        }
        // scale without the rotation
        transformMatrix.set(outerMatrix);
        transformMatrix.postConcat(innerMatrix);
        // pick the sample size
        float userScale = 1;
        float halfScale = 1 / 2f;
        float scale = MatrixScale.scaleOf(transformMatrix);
        int sampleSize = 1;
        // Doubles sampleSize until 0.5 / sampleSize falls below the view scale, and at scale 1 or
        // more it stays 1. Example: at scale 0.3, 0.5 < 0.3 is false, so it becomes 2; then 0.25 <
        // 0.3, so it stops at 2. At scale 0.6 it stops at 1 at once. Below scale 1 this keeps
        // 1/sampleSize between the scale and twice the scale.
        while (userScale > scale) {
            if (halfScale / sampleSize < scale) {
                break;
            }
            sampleSize *= 2;
        }

        // Tile size and cache capacity depend on the view size, so they are refreshed only when
        // the bounds change. The first call also creates the LRU cache.
        if (!this.viewBounds.equals(viewBounds)) {
            this.viewBounds.set(viewBounds);
            // init tile size, which the grid step and the cache capacity use
            updateTileSize();
            // update cache adjust to new size
            if (tileLruCache == null) {
                tileLruCache = new TileCache(cacheCapacity());
            } else {
                tileLruCache.resize(cacheCapacity());
            }
        }

        // Grid step in image pixels: one decoded tile covers tileSize * sampleSize source pixels.
        final int scaleTileSize = tileSize * sampleSize;
        // visibleRect is clamped to the image first, then snapped outward to the grid. Example:
        // tileSize 1024 and sampleSize 2 give a 2048 step. Left 3000 floors to 2048, and a right
        // edge clamped to 4000 ceils to 4096, so the region can end past the image and decodeTile
        // trims it.
        final float tilesLeftFloat = Math.min(Math.max(0f, visibleRect.left), imageWidth);
        final float tilesTopFloat = Math.min(Math.max(0f, visibleRect.top), imageHeight);
        final float tilesRightFloat = Math.max(Math.min(imageWidth, visibleRect.right), 0);
        final float tilesBottomFloat = Math.max(Math.min(imageHeight, visibleRect.bottom), 0);
        // align to tile to create get the tiles
        final int tilesLeft = (int) (scaleTileSize * Math.floor(tilesLeftFloat / scaleTileSize));
        final int tilesTop = (int) (scaleTileSize * Math.floor(tilesTopFloat / scaleTileSize));
        final int tilesRight = (int) (scaleTileSize * Math.ceil(tilesRightFloat / scaleTileSize));
        final int tilesBottom = (int) (scaleTileSize * Math.ceil(tilesBottomFloat / scaleTileSize));

        // A new TileRegion is published only when the aligned edges or the sample size change, so
        // small pans inside one grid cell keep the same region object.
        final TileRegion currentRegionInstance = currentRegion.get();
        if (currentRegionInstance == null || currentRegionInstance.left != tilesLeft ||
                currentRegionInstance.top != tilesTop ||
                currentRegionInstance.right != tilesRight ||
                currentRegionInstance.bottom != tilesBottom ||
                currentRegionInstance.sampleSize != sampleSize) {
            // when scale changed, reuse previous scale tiles to fill delta
            if (currentRegionInstance == null || currentRegionInstance.sampleSize != sampleSize) {
                // clear previous scale
                clearPreviousScaleTiles();
                // On a scale change the older previous scale is recycled first. The tiles just
                // drawn then become the fallback layer, and a fresh empty map starts for the new
                // sample size.
                previousTiles = visibleTiles;
                visibleTiles = new ScaleTileMap(sampleSize);
            }
            currentRegion.set(new TileRegion(tilesLeft, tilesTop, tilesRight, tilesBottom, sampleSize));
        }

        // submit decode task
        submitDecodeTasks();
    }

    // release tile resource
    class TileCache extends LruCache<Tile, Bitmap> {

        private TileCache(int maxSize) {
            super(maxSize);
        }

        /**
         * Eviction, including evictAll, sends the bitmap to recycleTile. A put that replaces an
         * entry recycles the old bitmap. An explicit remove, where newValue is null, does nothing,
         * because decodeTile and draw take ownership of the removed bitmap.
         */
        @Override
        protected void entryRemoved(boolean evicted, Tile key, Bitmap oldValue, Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            if (evicted) {
                recycleTile(key, oldValue);
            } else {
                if (oldValue != null && newValue != null) {
                    oldValue.recycle();
                }
            }
        }
    }

    /**
     * recycle Tile and its Bitmap, store Bitmap to 'inBitmap' reuse pool
     * when it is mutable and of the tile size
     */
    private void recycleTile(Tile tile, Bitmap bitmap) {
        // Only mutable bitmaps of exactly tileSize square go to the pool, so each can serve as
        // inBitmap for a full tile. If the pool refuses one, it is recycled. The Tile key is
        // released in every case.
        if (reusePoolEnabled && bitmap.isMutable() && bitmap.getWidth() == tileSize &&
                bitmap.getHeight() == tileSize) {
            logDebug("inBitmap try to recycle invisible Bitmap to pool " + bitmap.toString() + " tile " + tile.toString());
            if (bitmapPool.release(bitmap)) {
                logDebug("inBitmap recycle invisible Bitmap to pool success " + bitmap.toString() + " tile " + tile.toString());
            } else {
                logDebug("inBitmap recycle invisible Bitmap to pool fail, call Bitmap recycle");
                bitmap.recycle();
            }
        } else {
            bitmap.recycle();
        }
        Tile.release(tile);
    }

    private int cacheCapacity() {
        // Capacity counts tiles, not bytes. With both caches off, the LRU holds a single tile.
        if (!invisibleCacheEnabled && !fullCacheEnabled) {
            return 1;
        }
        // The full cache covers the whole image, and the invisible cache covers up to twice the
        // view. Example: 4000x3000 image, 1080x1920 view, tile 1024. Full gives (4+1) x (3+1) =
        // 20. Invisible uses w 2160 and h 3000, giving (2+1) x (3+1) = 12.
        if (fullCacheEnabled) {
            final float w = getIntrinsicWidth();
            final float h = getIntrinsicHeight();
            return (Math.round(w / tileSize) + 1) * (Math.round(h / tileSize) + 1);
        }
        final float w = Math.min(getIntrinsicWidth(), viewBounds.width() * 2);
        final float h = Math.min(getIntrinsicHeight(), viewBounds.height() * 2);
        return (Math.round(w / tileSize) + 1) * (Math.round(h / tileSize) + 1);
    }

    /**
     * True when the tile has the region's sample size and overlaps it. Edges are half-open, so a
     * tile whose right edge equals the region's left edge does not count.
     */
    private static boolean isTileVisible(TileRegion currentRegionInstance,
                                         Tile tile) {
        return tile.sampleSize == currentRegionInstance.sampleSize &&
                tile.right > currentRegionInstance.left && tile.bottom > currentRegionInstance.top &&
                tile.left < currentRegionInstance.right && tile.top < currentRegionInstance.bottom;
    }

    private void submitDecodeTasks() {
        // already in decode
        if (futures != null) {
            return;
        }

        logDebug("submit decode task");
        futures = new ArrayList<>();
        for (final RegionSource region : regionSources) {
            futures.add(decodeExecutor.submit(new TileDecodeTask(region)));
        }
    }

    /**
     * Loops on the shared tileQueue for one RegionSource. The Rect and Options are reused for
     * every decode this task makes, which is why each task has its own.
     */
    class TileDecodeTask implements Runnable {
        final Rect tmpRect = new Rect();
        final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        final RegionSource region;

        private TileDecodeTask(RegionSource region) {
            this.region = region;
        }

        @Override
        public void run() {
            // rethrow decode errors on the main thread
            try {
                // Without this catch, the throwable would end up only in the task's Future, and
                // nothing here reads that Future.
                decodeLoop();
            } catch (final Throwable throwable) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        throw new RuntimeException(throwable);
                    }
                });
            }

            // release the region field
            if (destroyed) {
                // destroy cancels the futures with interruption, which ends decodeLoop and lets
                // each task release its own source after its last decode.
                region.release();
            }
        }

        private void decodeLoop() {
            // Counts the visible tiles handed to the main thread since the last invalidate.
            int uiPost = 4;
            while (!Thread.currentThread().isInterrupted()) {
                final Tile tile;
                try {

                    // Blocks until draw or the prefetch queues a tile.
                    tile = tileQueue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restoring the interrupt flag makes the while condition end the loop on its
                    // next check.
                    Thread.currentThread().interrupt();
                    continue;
                }

                if (disappearing) {
                    logDebug("TouchBaseImageView is in disappear animation, skip decode");
                    continue;
                }

                final TileRegion currentRegionInstance = currentRegion.get();
                // Prefetched tiles lie outside the region on purpose, so they are dropped only on
                // a scale change. Visible tiles are also dropped once they leave the region.
                if (tile.invisible && tile.sampleSize != currentRegionInstance.sampleSize) {
                    Tile.release(tile);
                    continue;
                } else if (!tile.invisible && !isTileVisible(currentRegionInstance, tile)) {
                    logDebug("before decode, tile is not in visible area or scale changed, skip");
                    Tile.release(tile);
                    continue;
                }
                // tile may change the reference, so keep a new
                decodingTiles.add(Tile.copy(tile));
                // decodingTiles now holds this tile, so draw will not queue it again while it is
                // being decoded.
                Bitmap tileBitmap = decodeTile(region, tile, tmpRect, bitmapOptions);
                // a failed decode frees the tile, so a later draw queues it again
                if (tileBitmap == null) {
                    decodingTiles.remove(tile);
                    Tile.release(tile);
                }
                // After destroy, a finished bitmap is discarded instead of being cached or posted.
                if (destroyed && tileBitmap != null) {
                    tileBitmap.recycle();
                    tileBitmap = null;
                    decodingTiles.remove(tile);
                    Tile.release(tile);
                }
                if (tileBitmap != null) {
                    decodingTiles.remove(tile);
                    // the visible area may have changed while decoding
                    if (!isTileVisible(currentRegion.get(), tile)) {
                        // Such tiles, prefetched ones included, go through storeTile into the LRU
                        // cache when caching is on, so a later draw or decode finds them there.
                        logDebug("after decode, tile is not in visible area or scale changed, recycle");
                        // tile will be release
                        storeTile(tile, tileBitmap);
                    } else {
                        // The tile stays in decodingTiles until the main thread has placed it,
                        // which covers the gap between decode and display.
                        decodingTiles.add(Tile.copy(tile));
                        final Bitmap result = tileBitmap;
                        uiExecutor.post(new Runnable() {
                            @Override
                            public void run() {
                                decodingTiles.remove(tile);
                                // On the main thread the bitmap is stored only if the map still
                                // has this sample size and no bitmap for the tile. A scale change
                                // or a duplicate decode sends it to recycleTile instead.
                                if (destroyed) {
                                    Tile.release(tile);
                                    result.recycle();
                                } else if (visibleTiles != null &&
                                        visibleTiles.scale == tile.sampleSize &&
                                        visibleTiles.tiles.get(tile) == null) {
                                    visibleTiles.tiles.put(tile, result);
                                } else {
                                    recycleTile(tile, result);
                                }
                            }
                        });
                        logDebug("put Tile to tileMap" + tile.toString());
                        --uiPost;
                    }
                }

                // invalidate after every 4 posted tiles or when the queue is empty
                if (uiPost <= 0 || tileQueue.isEmpty()) {
                    // uiPost counts only posted visible tiles, so an empty queue still triggers a
                    // redraw after decodes that went to the cache or failed.
                    mainHandler.post(invalidateTask);
                    uiPost = 4;
                }
            }
        }
    }

    /**
     * Shared runnable that decode tasks post so the redraw happens on the main thread.
     */
    private Runnable invalidateTask = new Runnable() {
        @Override
        public void run() {
            invalidateSelf();
            logDebug("invalidateSelf");
        }
    };

    /**
     *  decode tileBitmap from bitmap source by regionRect and sampleSize
     */
    private Bitmap decodeTile(RegionSource region,
            final Tile tile, Rect tmpRect, final BitmapFactory.Options options) {
        logDebug("decode Tile " + tile.toString());
        // A cache hit skips decoding. remove hands the bitmap to the caller without recycling it.
        if (tileLruCache != null) {
            final Bitmap cache = tileLruCache.remove(tile);
            if (cache != null) {
                logDebug("find tile from lrucache, return");
                return cache;
            }
        }
        final int left = tile.left;
        final int top = tile.top;
        // Right and bottom are clamped because tiles on the grid's far edges extend past the
        // image.
        final int right = Math.min(imageWidth, tile.right);
        final int bottom = Math.min(imageHeight, tile.bottom);
        tmpRect.set(left, top, right, bottom);
        options.inSampleSize = tile.sampleSize;
        options.inPreferredConfig = decodeConfig;
        // inMutable is set only when an inBitmap is supplied, so bitmaps decoded without one stay
        // immutable and recycleTile will not pool them.
        options.inMutable = false;
        boolean tryReuseDecode = false;
        options.inBitmap = null;
        // Reuse is tried only when the clamped source rectangle measures exactly tileSize by
        // tileSize.
        if (reusePoolEnabled && tmpRect.width() == tileSize && tmpRect.height() == tileSize) {
            // only full-size tiles can reuse a pooled bitmap
            options.inBitmap = acquireInBitmap(tile, options);
            if (options.inBitmap != null) {
                options.inMutable = true;
            }
            tryReuseDecode = true;
        }
        Bitmap tileBitmap = null;
        try {
            tileBitmap = region.decodeRegion(tmpRect, options);
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            // On OOM the result stays null and the caches are trimmed, which leads to the retry
            // below or to a failed tile.
            releaseCacheOnOom();
        }
        if (tileBitmap != null) {
            logDebug("decode Tile success " + tileBitmap.toString() +
                    " tile " + tile.toString());
            // the decoder returned another bitmap than inBitmap, drop inBitmap
            if (tryReuseDecode && options.inBitmap != null && tileBitmap != options.inBitmap) {
                // The unused inBitmap is recycled here because nothing else holds it once the
                // decoder returned a different bitmap.
                options.inBitmap.recycle();
                options.inBitmap = null;
            }
        } else {
            logDebug("decode Tile failed " + " tile " + tile.toString());

            if (tryReuseDecode) {
                logDebug("decode Tile failed, retry without inBitmap " + " tile " + tile.toString());
                // Bitmap failed, try again without inBitmap
                if (options.inBitmap != null) {
                    options.inBitmap.recycle();
                    options.inBitmap = null;
                }
                try {
                    tileBitmap = region.decodeRegion(tmpRect, options);
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                    releaseCacheOnOom();
                }
                if (tileBitmap != null) {
                    logDebug("decode Tile failed, retry without inBitmap success " + tileBitmap.toString()
                            + " tile " + tile.toString());
                } else {
                    logDebug("decode Tile failed, retry without inBitmap failed " + " tile " + tile.toString());
                }
            }
        }
        // Null comes back only after every attempt failed, which includes the retry whenever reuse
        // was tried.
        return tileBitmap;
    }

    private void releaseCacheOnOom() {
        // The pool is emptied right away on the calling thread. Previous-scale tiles and the LRU
        // cache are cleared on the main thread, where draw reads previousTiles.
        clearBitmapPool();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                logDebug("releaseCacheBecauseOfOOM");

                clearPreviousScaleTiles();
                clearLruCache();
                clearBitmapPool();
            }
        });
    }

    private TextPaint debugTextPaint = new TextPaint();
    private Rect debugTextBounds = new Rect();

    /**
     * Centers the index label in the tile's image-space square: half of tileSize x sampleSize from
     * its top-left corner, minus the text bounds' center. Example: with tile 1024, sample 2 and
     * left 0, the label centers near x 1024.
     */
    private void drawTileIndex(Canvas canvas, Tile tile, int tileIndex) {
        if (!debug) {
            return;
        }

        final int tileLeft = tile.left;
        final int tileTop = tile.top;
        final int tileScale = tile.sampleSize;

        debugTextPaint.setColor(Color.RED);
        debugTextPaint.setTextSize(170);
        String indexValue = String.valueOf(tileIndex);
        debugTextPaint.getTextBounds(indexValue, 0, indexValue.length(), debugTextBounds);
        // for showing tile position
        canvas.drawText(indexValue,
                tileLeft + (tileSize * tileScale / 2) - debugTextBounds.centerX(),
                tileTop + (tileSize * tileScale / 2) - debugTextBounds.centerY(), debugTextPaint);
    }

    /**
     * Queues up to limit tiles of the given band, marked invisible, and skips tiles already in the
     * LRU cache. It returns how many were queued, so the caller can share one limit across bands.
     * An empty band or a used-up limit queues none.
     */
    private int prefetchTiles(int regionLeft, int regionTop,
                              int regionRight, int regionBottom,
                              int regionScale, int limit) {
        if (limit <= 0) {
            return 0;
        }
        // protect no invisible tiles
        if (regionLeft >= regionRight) {
            return 0;
        }
        if (regionTop >= regionBottom) {
            return 0;
        }
        int tileCount = 0;
        final int scaleTileSize = tileSize * regionScale;
        for (int top = regionTop; top < regionBottom; top += scaleTileSize) {
            for (int left = regionLeft; left < regionRight; left += scaleTileSize) {
                if (tileCount >= limit) {
                    return tileCount;
                }
                int right = left + scaleTileSize;
                int bottom = top + scaleTileSize;
                if (left >= right || top >= bottom) {
                    continue;
                }
                final Tile tile = Tile.obtain(left, top, right, bottom, regionScale, true);
                // LruCache.get also marks a hit as recently used, so tiles found here are kept
                // longer.
                if (tileLruCache.get(tile) != null) {
                    Tile.release(tile);
                    continue;
                }
                tileQueue.add(tile);
                logDebug("add Tile to queue for fill invisible area prefetch, current size " + tileQueue.size());
                tileCount += 1;
            }
        }
        return tileCount;
    }


    @Override
    public void draw(@NonNull Canvas canvas) {
        // Each call reconciles tiles with the current region: tiles outside it are cached or
        // recycled, cached tiles are pulled back, and missing tiles are queued for decoding.
        logDebug("draw");
        // when rotate, draw all the time keep the matrix
        if (rotated) {
            // Rotation is applied to the canvas so every tile below is placed in unrotated image
            // pixels. The matching restore comes after prefetching.
            canvas.save();
            canvas.concat(rotateMatrix);
        }


        if (debug) {
            canvas.drawRect(0, 0, imageWidth, imageHeight, bgPaint);
        }
        // draw the tiles
        final TileRegion currentRegionInstance = currentRegion.get();
        final int sampleSize = currentRegionInstance.sampleSize;
        final int left = currentRegionInstance.left;
        final int top = currentRegionInstance.top;
        final int right = currentRegionInstance.right;
        final int bottom = currentRegionInstance.bottom;
        int tileIndex = 0;

        if (debug) {
            perfTracker.markFillStart(sampleSize, System.currentTimeMillis());
        }
        // move tiles out of the current region to the cache or recycle them
        releaseOutOfViewTiles(left, top, right, bottom, sampleSize);
        // Read after the release step, so the map holds only tiles inside the region at the
        // current sample size.
        final Map<Tile, Bitmap> tileMap = visibleTiles.tiles;

        int reuseFromPrevious = 0;
        // Checked as >= 0 and decremented after each missing tile that is not already decoding, so
        // at most five tiles are queued per draw. The count drops even while disappearing.
        int queueLimit = 4;
        boolean filled = true;

        // temp tiles covering the current region
        final Tile[] drawTiles = getTilesInRect(left, top, right, bottom, sampleSize);
        // Tiles from getTilesInRect are temporary keys, released at the end of each iteration. Any
        // tile stored in a map is stored as a copy.
        for (Tile tile : drawTiles) {
            final int tileLeft = tile.left;
            final int tileTop = tile.top;
            final int tileRight = tile.right;
            final int tileBottom = tile.bottom;

            Bitmap tileBitmap = tileMap.get(tile);

            if (tileBitmap == null) {
                // A cache hit moves the bitmap from the LRU cache back into the visible map.
                tileBitmap = tileLruCache.remove(tile);
                if (tileBitmap != null) {
                    // use new to copy
                    tileMap.put(Tile.copy(tile), tileBitmap);
                    logDebug("reuse LruCache bitmap, put to TileMap");
                }
            }
            if (tileBitmap != null) {
                tileMatrix.reset();
                // Translate, then preScale, so the bitmap's pixels are stretched by sampleSize and
                // placed at the tile's image position. Example: with sample 2 and a tile at (2048,
                // 0), bitmap pixel (10, 5) lands at (2068, 10).
                tileMatrix.postTranslate(tile.left, tile.top);
                tileMatrix.preScale(tile.sampleSize, tile.sampleSize);
                // draw bitmap on top of tile rect
                canvas.drawBitmap(tileBitmap, tileMatrix, bitmapPaint);
            } else {
                // A missing tile keeps filled false. That holds back clearing previous-scale tiles
                // and prefetching until the whole region is drawn.
                filled = false;
                // use last visible region to fill cover area
                reuseFromPrevious += drawPreviousScaleTiles(canvas, tileLeft, tileTop, tileRight, tileBottom, sampleSize);

                if (queueLimit >= 0 && !decodingTiles.contains(tile)) {
                    if (disappearing) {
                        logDebug("TouchBaseImageView is in disappear animation, skip add Tile to queue");
                    } else {
                        tileQueue.add(Tile.obtain(tileLeft, tileTop, tileRight, tileBottom, sampleSize, false));
                        logDebug("add Tile to queue for fill visible area, current size " + tileQueue.size());
                    }
                    --queueLimit;
                }

                if (debug) {
                    // mark the tile that is not decoded yet
                    final int sampleTileWidth = tileRight - tileLeft;
                    final int sampleTileHeight = tileBottom - tileTop;
                    tileMatrix.reset();
                    tileMatrix.postTranslate(tileLeft, tileTop);
                    tileMatrix.preScale(sampleSize, sampleSize);
                    tileRect.set(0, 0, sampleTileWidth, sampleTileHeight);

                    // draw rect from rect and matrix
                    canvas.save();
                    canvas.concat(tileMatrix);

                    canvas.drawRect(tileRect, tilePaint);

                    canvas.restore();


                }
            }

            // easy check the tiles operations correct
            drawTileIndex(canvas, tile, tileIndex);
            tileIndex += 1;
            Tile.release(tile);
        }

        logDebug("reuse " + reuseFromPrevious + " previous tiles to fill visible area");
        // when all fill visible area, clear old scale tiles
        if (filled) {
            // Once every tile of the new scale is present, the fallback layer is no longer needed.
            clearPreviousScaleTiles();
        }

        // with full cache, prefetch tiles outside the visible area
        if (filled) {
            if (fullCacheEnabled) {
                // Prefetch runs only after the visible region is complete, so off-screen tiles
                // never compete with missing visible ones in the queue.
                prefetchInvisibleArea(left, top, right, bottom, sampleSize);
            }
        }


        if (this.rotated) {
            canvas.restore();
        }

        if (filled && debug) {
            perfTracker.markFillEnd(sampleSize, System.currentTimeMillis());

            perfTracker.reportPerformance();
        }

        logTileStats();
    }


    /**
     * return tiles in rect, note, it returns Tile, need consume it and release
     */
    private Tile[] getTilesInRect(int left, int top, int right, int bottom, int scale) {
        // Region edges are multiples of the step, so the array size matches the loop count.
        // Example: 0..4096 by 0..2048 with tile 1024 and scale 2 gives 2 x 1 = 2 tiles.
        final int scaleTileSize = tileSize * scale;
        final Tile[] targetTiles = new Tile[((int) Math.ceil(((float) (right - left)) / scaleTileSize))
                * ((int) Math.ceil(((float) (bottom - top)) / scaleTileSize))];
        int index = 0;
        for (int topIndex = top; topIndex < bottom; topIndex += scaleTileSize) {
            for (int leftIndex = left; leftIndex < right; leftIndex += scaleTileSize) {
                targetTiles[index] = Tile.obtain(leftIndex, topIndex,
                        leftIndex + scaleTileSize, topIndex + scaleTileSize, scale, false);
                index += 1;
            }
        }
        return targetTiles;
    }

    private int drawPreviousScaleTiles(Canvas canvas, int left, int top, int right, int bottom, int scale) {
        if (previousTiles == null) {
            return 0;
        }
        // Uses the previous map's own grid, which can be coarser or finer than the current one.
        // Example: previous scale 4 with tile 1024 gives a 4096 grid, so a current tile at left
        // 2048 is searched from 0.
        final int scaleTileSize = tileSize * previousTiles.scale;
        // start align to the previous scale's tile grid
        final int topStart = top / scaleTileSize * scaleTileSize;
        final int leftStart = left / scaleTileSize * scaleTileSize;
        int count = 0;
        canvas.save();
        // Clipping keeps larger previous tiles from painting outside the missing cell, where newer
        // tiles may already be drawn.
        canvas.clipRect(left, top, right, bottom);
        for (int topIndex = topStart; topIndex < bottom; topIndex += scaleTileSize) {
            for (int leftIndex = leftStart; leftIndex < right; leftIndex += scaleTileSize) {
                final Tile tempTile = Tile.obtain(leftIndex, topIndex,
                        leftIndex + scaleTileSize, topIndex + scaleTileSize,
                        previousTiles.scale, false);
                final Bitmap bitmap = previousTiles.tiles.get(tempTile);
                if (bitmap != null) {
                    tileMatrix.reset();
                    tileMatrix.postTranslate(tempTile.left, tempTile.top);
                    tileMatrix.preScale(tempTile.sampleSize, tempTile.sampleSize);
                    canvas.drawBitmap(bitmap, tileMatrix, bitmapPaint);
                    ++count;
                }
                Tile.release(tempTile);
            }
        }
        canvas.restore();
        return count;
    }


    /**
     * Moves visible tiles outside the region or of another scale to the cache,
     * and releases previous scale tiles outside the region.
     */
    private void releaseOutOfViewTiles(final int left, final int top, final int right, final int bottom,
                                       int scale) {
        // visible region keeps releasing out of view tiles
        if (visibleTiles != null && visibleTiles.tiles.size() > 0) {
            final Iterator<Map.Entry<Tile, Bitmap>> tileIterator = visibleTiles.tiles.entrySet().iterator();
            while (tileIterator.hasNext()) {
                final Map.Entry<Tile, Bitmap> entry = tileIterator.next();
                final Tile tile = entry.getKey();
                final Bitmap bitmap = entry.getValue();
                if (tile.right <= left || tile.bottom <= top || tile.left >= right
                        || tile.top >= bottom || tile.sampleSize != scale) {
                    // Removing through the iterator keeps the walk valid. cacheTile stores a copy
                    // of the key and releases this one.
                    cacheTile(tile, bitmap);
                    tileIterator.remove();
                }
            }
        }

        // keep releasing previous scale tiles out of view
        if (previousTiles != null && previousTiles.tiles.size() > 0) {
            final Iterator<Map.Entry<Tile, Bitmap>> tileIterator = previousTiles.tiles.entrySet().iterator();
            while (tileIterator.hasNext()) {
                final Map.Entry<Tile, Bitmap> entry = tileIterator.next();
                final Tile tile = entry.getKey();
                final Bitmap bitmap = entry.getValue();
                // just release out of view tiles
                if (tile.right <= left || tile.bottom <= top || tile.left >= right
                        || tile.top >= bottom) {
                    // Previous tiles still inside the region are kept because
                    // drawPreviousScaleTiles still paints them under missing cells.
                    releaseTile(tile, bitmap);
                    tileIterator.remove();
                }
            }
        }
    }

    private void prefetchInvisibleArea(int left, int top, int right, int bottom, int scale) {
        // One budget of four tiles is shared by the bands in turn. The top band spans the full
        // width, the side bands run from the region top to the image bottom, and the bottom band
        // spans only the region's columns, so the bands do not overlap. Every band starts at 0 or
        // at a region edge, so its tiles line up with the grid draw uses.
        int queueLimit = 4;

        // 上 左 右 下
        final int topPrefetchCount = prefetchTiles(0, 0, imageWidth, top, scale, queueLimit);
        queueLimit -= topPrefetchCount;
        final int leftPrefetchCount = prefetchTiles(0, top, left, imageHeight, scale, queueLimit);
        queueLimit -= leftPrefetchCount;
        final int rightPrefetchCount = prefetchTiles(right, top, imageWidth, imageHeight, scale, queueLimit);
        queueLimit -= rightPrefetchCount;
        prefetchTiles(left, bottom, right, imageHeight, scale, queueLimit);
    }

    @Override
    public void setAlpha(int alpha) {
        // Redraws only when the alpha actually changes. The alpha applies to tile bitmaps, not to
        // the debug fills.
        if (alpha != bitmapPaint.getAlpha()) {
            bitmapPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public int getAlpha() {
        return bitmapPaint.getAlpha();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        bitmapPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public int getIntrinsicWidth() {
        // Reports the rotated size: at 90 or 270 degrees, a 400x300 image is 300 wide.
        return (rotation == 0 || rotation == 180) ? imageWidth : imageHeight;
    }

    @Override
    public int getIntrinsicHeight() {
        return (rotation == 0 || rotation == 180) ? imageHeight : imageWidth;
    }

    public void destroy() {
        // Set first, so decode tasks still running discard their results and release their
        // sources.
        destroyed = true;
        if (futures != null) {
            for (final Future<?> future : futures) {
                // cancel(true) interrupts the task threads, which ends their wait on tileQueue.
                future.cancel(true);
            }
            futures = null;
        }

        // release resource
        if (visibleTiles != null) {
            // Visible bitmaps are recycled directly, bypassing the pool, which is cleared right
            // after.
            for (int index = 0; index < visibleTiles.tiles.size(); index += 1) {
                final Tile tile = visibleTiles.tiles.keyAt(index);
                final Bitmap bitmap = visibleTiles.tiles.valueAt(index);
                Tile.release(tile);
                bitmap.recycle();
            }
            visibleTiles = null;
        }
        clearPreviousScaleTiles();
        clearLruCache();
        clearBitmapPool();
    }

    /**
     * Evicts all tiles from the LRU cache.
     */
    private void clearLruCache() {
        logDebug("clearInvisibleSameScaleTileCache");
        if (tileLruCache != null) {
            // evictAll reports each entry as evicted, so TileCache passes every bitmap through
            // recycleTile.
            tileLruCache.evictAll();
        }
    }

    /**
     * Recycles the tiles kept from the previous scale.
     */
    private void clearPreviousScaleTiles() {
        logDebug("clearVisibleDifferentScaleTileMap");
        if (previousTiles != null) {
            // Bitmaps go through recycleTile, so full-size ones may land in the pool. The map
            // itself is dropped rather than emptied.
            for (int index = 0; index < previousTiles.tiles.size(); index += 1) {
                recycleTile(previousTiles.tiles.keyAt(index), previousTiles.tiles.valueAt(index));
            }
            previousTiles = null;
        }
    }

    private void clearBitmapPool() {
        logDebug("clearInBitmapReusePool");
        // Drains the pool by acquiring until it returns null, recycling each bitmap it gets.
        for (Bitmap bitmap = bitmapPool.acquire(); bitmap != null; ) {
            bitmap.recycle();
            bitmap = bitmapPool.acquire();
        }
    }

    private Bitmap acquireInBitmap(Tile tile, BitmapFactory.Options options) {
        // A pooled bitmap is erased before reuse. Otherwise a new tileSize-square bitmap is made
        // in the decode config. On OOM, null is returned and the caller decodes without reuse.
        Bitmap inBitmap = bitmapPool.acquire();
        if (inBitmap != null) {
            logDebug("inBitmap acquire " + inBitmap.toString() + " tile " + tile.toString());
            // erase
            inBitmap.eraseColor(Color.TRANSPARENT);
        } else {
            try {
                inBitmap = Bitmap.createBitmap(tileSize, tileSize, options.inPreferredConfig);
                if (inBitmap != null)
                    logDebug("inBitmap create new Bitmap " + inBitmap.toString() + " tile " + tile.toString());
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
                releaseCacheOnOom();
            }
        }
        return inBitmap;
    }

    private void cacheTile(Tile tile, Bitmap bitmap) {
        // Stores a copy of the key because the given tile is released right after. With caching
        // off, the bitmap is pooled or recycled instead.
        if (invisibleCacheEnabled || fullCacheEnabled) {
            tileLruCache.put(Tile.copy(tile), bitmap);
            Tile.release(tile);
        } else {
            recycleTile(tile, bitmap);
        }
    }

    private void releaseTile(Tile tile, Bitmap bitmap) {
        recycleTile(tile, bitmap);
    }


    private void storeTile(Tile tile, Bitmap bitmap) {
        // Tiles of a stale sample size are not cached, because draw only looks up tiles at the
        // current scale.
        if (tile.sampleSize != currentRegion.get().sampleSize) {
            recycleTile(tile, bitmap);
        } else if (invisibleCacheEnabled || fullCacheEnabled) {
            tileLruCache.put(Tile.copy(tile), bitmap);
            Tile.release(tile);
        } else {
            recycleTile(tile, bitmap);
        }
    }

    // stops queueing and decoding new tiles
    public void startDisappear() {
        this.disappearing = true;
    }

    private void logTileStats() {
        if (!debug) {
            return;
        }
        final int drawCount = visibleTiles.tiles.size();
        final int visibleDifferentScaleTileCount = previousTiles != null ? previousTiles.tiles.size() : 0;
        final int lruCacheCount = tileLruCache != null ? tileLruCache.size() : 0;
        final int inBitmapCount = bitmapPool.size();
        final int totalTileCount = drawCount + visibleDifferentScaleTileCount + lruCacheCount + inBitmapCount;

        // The estimate assumes 4 bytes per pixel and a full-size tile for every entry. Example: 20
        // tiles of 1024 give 80 MB.
        final int heapSizeInMb = totalTileCount * tileSize * tileSize * 4 / 1024 / 1024;

        logDebug("current tile count visible " + drawCount +
                " visibleDifferentScaleTileCount " + visibleDifferentScaleTileCount +
                " lruCache " + lruCacheCount +
                " inBitmap pool " + inBitmapCount +
                " total " + totalTileCount + " heap " + heapSizeInMb + " mb");
    }

    private void logDebug(String msg) {
        if (debug) {
            Log.d(LOG_TAG, msg);
        }
    }

    /**
     * Measures, per sample size, the time from the first debug draw at that scale to the first
     * draw that filled the region, and logs each result once.
     */
    class PerfTracker {
        private ArrayMap<Integer, ScaleStats> scaleStats = new ArrayMap<>();

        class ScaleStats {
            final long startTime;
            long endTime;

            private ScaleStats(long startTime) {
                this.startTime = startTime;
            }

            boolean reported = false;
        }

        /**
         * Only the first start is kept, so repeated draws at the same scale do not reset the
         * timer.
         */
        private void markFillStart(int scale, long startTime) {
            final ScaleStats scaleStatsInstance = scaleStats.get(scale);
            if (scaleStatsInstance == null) {
                scaleStats.put(scale, new ScaleStats(startTime));
            }
        }

        private void markFillEnd(int scale, long endTime) {
            final ScaleStats scaleStatsInstance = scaleStats.get(scale);
            if (scaleStatsInstance != null) {
                // An endTime of 0 means the region is not filled yet, so only the first filled
                // draw is recorded.
                if (scaleStatsInstance.endTime == 0) {
                    scaleStatsInstance.endTime = endTime;
                }
            }
        }

        private void reportPerformance() {
            for (Integer scale : scaleStats.keySet()) {
                ScaleStats stats = scaleStats.get(scale);
                if (stats.endTime == 0) {
                    continue;
                }
                if (stats.reported) {
                    continue;
                }
                logDebug("performance scale " + scale + " fill cost " + (stats.endTime - stats.startTime));
                stats.reported = true;
            }
        }
    }

    private PerfTracker perfTracker = new PerfTracker();

}
