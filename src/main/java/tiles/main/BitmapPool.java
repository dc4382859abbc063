package tiles.main;

import java.util.ArrayDeque;

/**
 * A bounded pool of reusable objects, shared by the decode threads and the main thread.
 */
final class BitmapPool<T> {
    private final ArrayDeque<T> items = new ArrayDeque<>();
    private final int maxSize;

    BitmapPool(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * A pooled item, or null when the pool is empty.
     */
    synchronized T acquire() {
        return items.poll();
    }

    /**
     * Keeps the item for reuse; false when the pool is full.
     */
    synchronized boolean release(T item) {
        if (items.size() >= maxSize) {
            return false;
        }
        items.push(item);
        return true;
    }

    synchronized int size() {
        return items.size();
    }
}
