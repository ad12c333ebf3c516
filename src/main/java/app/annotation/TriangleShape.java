/*
 * Isosceles triangle inscribed in a rectangle: after the box is mapped through the view matrix,
 * the apex sits at its top-center and the base runs along its bottom edge.
 */
package app.annotation;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import editor.CropEditor;

public class TriangleShape extends BaseShape {

    private RectF mappedBounds = new RectF();
    /**
     * Source box for drawing; bounds9 is a separate copy returned by getBounds.
     */
    private Rect originalRect = new Rect();
    private Rect bounds9 = new Rect();
    Path path = new Path();

    public TriangleShape(CropEditor editor, int n, int n2, int n3, int n4) {
        super(editor);
        this.originalRect.set(n, n2, n3, n4);
        this.bounds9.set(this.originalRect);
    }

    public Rect getBounds() {
        return this.bounds9;
    }

    @Override
    public void draw(Canvas canvas, Rect rect, Matrix matrix) {
        this.mappedBounds.set((float)this.originalRect.left, (float)this.originalRect.top, (float)this.originalRect.right, (float)this.originalRect.bottom);
        matrix.mapRect(this.mappedBounds);
        // The path field is reused and reset per draw; close() adds the side from the bottom-right
        // corner back to the apex.
        this.path.reset();
        this.path.moveTo(this.mappedBounds.left + this.mappedBounds.width() / 2.0f, this.mappedBounds.top);
        this.path.lineTo(this.mappedBounds.left, this.mappedBounds.bottom);
        this.path.lineTo(this.mappedBounds.right, this.mappedBounds.bottom);
        this.path.close();
        Paint paint = this.createPaint(matrix);
        canvas.drawPath(this.path, paint);
    }
}
