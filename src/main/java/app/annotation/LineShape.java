/*
 * Straight segment between two points: the endpoints stay as floats for drawing, while getBounds
 * returns a box built by GraphicsUtils.setClampedRect from the same points.
 */
package app.annotation;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;

import app.util2.GraphicsUtils;
import editor.CropEditor;

public class LineShape extends BaseShape {

    float[] points4;
    float[] mappedPoints;
    Rect bounds7;

    public LineShape(CropEditor editor, Point point, Point point2) {
        super(editor);
        this.bounds7 = new Rect();
        this.points4 = new float[4];
        this.mappedPoints = new float[4];
        GraphicsUtils.setClampedRect(this.bounds7, point.x, point.y, point2.x, point2.y);
        this.points4[0] = point.x;
        this.points4[1] = point.y;
        this.points4[2] = point2.x;
        this.points4[3] = point2.y;
    }

    public Rect getBounds() {
        return this.bounds7;
    }

    @Override
    public void draw(Canvas canvas, Rect rect, Matrix matrix) {
        // Endpoints map into a separate buffer, so the stored coordinates never change; the stroke
        // width comes from createPaint.
        matrix.mapPoints(this.mappedPoints, this.points4);
        canvas.drawLine(this.mappedPoints[0], this.mappedPoints[1], this.mappedPoints[2], this.mappedPoints[3], this.createPaint(matrix));
    }
}
