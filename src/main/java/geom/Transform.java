package geom;

import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * The transform of a Canvas: translate and scale act on the canvas, and a snapshot keeps its
 * matrix at that moment.
 */
public class Transform {
    private final Canvas canvas;
    private final Matrix matrix;

    private Transform(Canvas canvas, Matrix matrix) {
        this.canvas = canvas;
        this.matrix = matrix;
    }

    public static Transform create(Canvas canvas) {
        return new Transform(canvas, new Matrix(canvas.getMatrix()));
    }

    /** A new transform holding the canvas matrix as it is now. */
    public Transform snapshot() {
        return create(canvas);
    }

    public Transform copy() {
        return new Transform(canvas, new Matrix(matrix));
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public void translate(double dx, double dy) {
        canvas.translate((float) dx, (float) dy);
        matrix.preTranslate((float) dx, (float) dy);
    }

    public void scale(float sx, float sy) {
        canvas.scale(sx, sy);
        matrix.preScale(sx, sy);
    }
}
