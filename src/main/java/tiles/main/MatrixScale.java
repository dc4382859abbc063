package tiles.main;

import android.graphics.Matrix;

final class MatrixScale {
    private MatrixScale() {
    }

    /**
     * The zoom factor of the matrix: the length a unit of x has once mapped, whatever the rotation.
     */
    static float scaleOf(Matrix matrix) {
        final float[] values = new float[9];
        matrix.getValues(values);
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }
}
