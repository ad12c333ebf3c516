/*
 * Oval inside RectShape's box: the stored rectangle is mapped through the view matrix into the
 * inherited scratch RectF, and the ellipse fills that mapped box.
 */
package app.annotation;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import editor.CropEditor;

public class OvalShape extends RectShape {

    public OvalShape(CropEditor editor, int n, int n2, int n3, int n4) {
        super(editor, n, n2, n3, n4);
    }

    @Override
    public void draw(Canvas canvas, Rect rect, Matrix matrix) {
        this.mappedRect.set((float)this.bounds3.left, (float)this.bounds3.top, (float)this.bounds3.right, (float)this.bounds3.bottom);
        matrix.mapRect(this.mappedRect);
        Paint paint = this.createPaint(matrix);
        canvas.drawOval(this.mappedRect, paint);
    }
}
