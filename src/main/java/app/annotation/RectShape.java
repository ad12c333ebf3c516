/*
 * Axis-aligned rectangle given as left, top, right, bottom; draw maps it through the view matrix,
 * or uses it unmapped when the matrix is null, and draws it with the style's paint.
 */
package app.annotation;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import editor.CropEditor;

public class RectShape extends BaseShape {

    /**
     * Scratch rect reused by each draw, here and in OvalShape.
     */
    protected RectF mappedRect = new RectF();
    protected Rect bounds3;

    public RectShape(CropEditor editor, int n, int n2, int n3, int n4) {
        super(editor);
        this.bounds3 = new Rect(n, n2, n3, n4);
    }

    public Rect getBounds() {
        return this.bounds3;
    }

    @Override
    public void draw(Canvas canvas, Rect rect, Matrix matrix) {
        RectF rectF = this.mappedRect;

        rectF.set(this.bounds3.left, this.bounds3.top, this.bounds3.right, this.bounds3.bottom);
        if (matrix != null) {
            matrix.mapRect(this.mappedRect);
        }
        Paint paint = this.createPaint(matrix);
        canvas.drawRect(this.mappedRect, paint);
    }
}
