package tiles.main;

/**
 * A square of the image grid at one sample size. Tiles are pooled: {@link #obtain} and
 * {@link #copy} take one from the pool, {@link #release} gives it back.
 */
final class Tile {
    private static final BitmapPool<Tile> POOL = new BitmapPool<>(64);

    int left;
    int top;
    int right;
    int bottom;
    int sampleSize;
    /**
     * Marks a tile prefetched outside the visible area; not part of equality.
     */
    boolean invisible;

    private Tile() {
    }

    static Tile obtain(int left, int top, int right, int bottom, int sampleSize, boolean invisible) {
        Tile tile = POOL.acquire();
        if (tile == null) {
            tile = new Tile();
        }
        tile.left = left;
        tile.top = top;
        tile.right = right;
        tile.bottom = bottom;
        tile.sampleSize = sampleSize;
        tile.invisible = invisible;
        return tile;
    }

    static Tile copy(Tile tile) {
        return obtain(tile.left, tile.top, tile.right, tile.bottom, tile.sampleSize, tile.invisible);
    }

    static void release(Tile tile) {
        POOL.release(tile);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Tile)) {
            return false;
        }
        final Tile tile = (Tile) o;
        return left == tile.left && top == tile.top && right == tile.right &&
                bottom == tile.bottom && sampleSize == tile.sampleSize;
    }

    @Override
    public int hashCode() {
        int result = left;
        result = 31 * result + top;
        result = 31 * result + right;
        result = 31 * result + bottom;
        return 31 * result + sampleSize;
    }

    @Override
    public String toString() {
        return "Tile(" + left + ", " + top + ", " + right + ", " + bottom + ") sampleSize "
                + sampleSize + (invisible ? " invisible" : "");
    }
}
