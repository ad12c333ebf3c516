/*
 * Base for shapes whose outline comes from createPath: the constructor builds the path once only
 * to measure its rounded bounds, and draw maps those bounds through the view matrix and asks for a
 * fresh path at screen size.
 */
package app.annotation;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import editor.CropEditor;

public abstract class PathShape extends BaseShape {

    private RectF mappedBounds = new RectF();
    private Rect bounds6 = new Rect();
    private Rect mappedRect = new Rect();

    public PathShape(CropEditor editor, Rect rect) {
        super(editor);
        // createPath runs from this constructor, before subclass fields are initialized, so
        // implementations must not depend on them.
        Path path = this.createPath(rect);
        RectF rectF = new RectF();
        path.computeBounds(rectF, true);
        rectF.round(this.bounds6);
    }

    public Rect getBounds() {
        return this.bounds6;
    }

    public abstract Path createPath(Rect rect);

    @Override
    public void draw(Canvas canvas, Rect rect, Matrix matrix) {
        this.mappedBounds.set(this.bounds6);
        matrix.mapRect(this.mappedBounds);
        this.mappedBounds.round(this.mappedRect);
        Path path = this.createPath(this.mappedRect);
        if (path == null) {
            return;
        }
        Paint paint = this.createPaint(matrix);
        canvas.drawPath(path, paint);
    }
}
