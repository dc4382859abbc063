package tiles.main;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Tiles waiting for the decode tasks, in the order they were queued.
 */
final class TileQueue<E> extends LinkedBlockingQueue<E> {
}
