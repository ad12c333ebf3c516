/*
 * Shape that draws a bitmap stretched over its rectangle mapped through the view matrix; style
 * color, stroke and rotation play no part in drawing.
 */
package app.annotation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import app.util2.ViewDimens;
import editor.CropEditor;

public class BitmapShape extends BaseShape {

    public static final int HANDLE_SIZE = ViewDimens.dpToPx(8);
    protected Bitmap bitmap = null;
    private RectF mappedBounds = new RectF();
    private Rect bounds4 = new Rect();

    public BitmapShape(CropEditor editor, Bitmap bitmap, Rect rect) {
        super(editor);
        this.bitmap = bitmap;
        this.bounds4.set(rect);
    }

    /**
     * Reporting not visible makes containsPoint below always miss; intersects is not overridden
     * and still tests bounds.
     */
    @Override
    public boolean isVisible() {
        return false;
    }

    public Rect getBounds() {
        return this.bounds4;
    }

    @Override
    public boolean containsPoint(int n, int n2) {
        if (this.isVisible()) {
            return super.containsPoint(n, n2);
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas, Rect rect, Matrix matrix) {
        // The whole bitmap (null source rect) is scaled into the mapped box, and the null Paint
        // draws it with default settings.
        this.mappedBounds.set((float) this.bounds4.left, (float) this.bounds4.top, (float) this.bounds4.right, (float) this.bounds4.bottom);
        matrix.mapRect(this.mappedBounds);
        canvas.drawBitmap(this.bitmap, null, this.mappedBounds, null);
    }
}
