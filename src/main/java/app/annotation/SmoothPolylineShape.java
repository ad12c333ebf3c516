/*
 * Smooth curve through a list of Points: the constructor flattens them into an x,y array, grows a
 * bounding box over them and computes control points per segment with
 * GraphicsUtils.computeBezierControlPoints. draw maps points and controls through the view matrix
 * and chains cubic segments with rounded joins and caps.
 */
package app.annotation;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;

import app.util2.GraphicsUtils;
import editor.CropEditor;

public class SmoothPolylineShape extends BaseShape {

    protected float[] points3;
    protected float[] control1;
    protected float[] control2;
    protected float[] mappedPoints;
    protected float[] mappedControl2;
    protected float[] mappedControl1;

    Rect bounds5 = new Rect();
    Path path = new Path();

    public SmoothPolylineShape(CropEditor editor, ArrayList list) {
        super(editor);
        this.points3 = new float[list.size() * 2];
        this.mappedPoints = new float[list.size() * 2];

        // n points give n-1 segments with one control1 and one control2 pair each, so 3 points
        // need 4 floats per array; an empty list fails here with NegativeArraySizeException.
        this.control1 = new float[(list.size() - 1) * 2];
        this.control2 = new float[(list.size() - 1) * 2];

        this.mappedControl1 = new float[(list.size() - 1) * 2];
        this.mappedControl2 = new float[(list.size() - 1) * 2];

        Point p = (Point) list.get(0);
        // The box starts at the first point and widens to the min and max of all points; a single
        // point yields an empty box.
        this.bounds5.set(p.x, p.y, p.x, p.y);
        for (int i = 0; i < list.size(); ++i) {
            Point point = (Point) list.get(i);
            this.points3[i * 2] = point.x;
            this.points3[i * 2 + 1] = point.y;
            if (point.x < this.bounds5.left) {
                this.bounds5.left = point.x;
            }
            if (point.x > this.bounds5.right) {
                this.bounds5.right = point.x;
            }
            if (point.y < this.bounds5.top) {
                this.bounds5.top = point.y;
            }
            if (point.y > this.bounds5.bottom) {
                this.bounds5.bottom = point.y;
            }
        }
        GraphicsUtils.computeBezierControlPoints(this.points3, this.control1, this.control2);
    }

    public Rect getBounds() {
        return this.bounds5;
    }

    @Override
    protected Paint createPaint(Matrix matrix) {
        Paint paint = super.createPaint(matrix);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        return paint;
    }

    @Override
    public void draw(Canvas canvas, Rect rect, Matrix matrix) {
        matrix.mapPoints(this.mappedPoints, this.points3);
        matrix.mapPoints(this.mappedControl1, this.control1);
        matrix.mapPoints(this.mappedControl2, this.control2);
        int n = this.points3.length / 2;
        Paint paint = this.createPaint(matrix);
        // The path field is reused, so it is reset before each rebuild.
        this.path.reset();
        this.path.moveTo(this.mappedPoints[0], this.mappedPoints[1]);
        // Segment i runs from point i-1 to point i through control pair i-1; with one point the
        // path is a lone moveTo.
        for (int i = 1; i < n; ++i) {
            Path path = this.path;
            float c1x = this.mappedControl1[(i - 1) * 2];
            float c1y = this.mappedControl1[(i - 1) * 2 + 1];
            float c2x = this.mappedControl2[(i - 1) * 2];
            float c2y = this.mappedControl2[(i - 1) * 2 + 1];
            float x = this.mappedPoints[i * 2];
            float y = this.mappedPoints[i * 2 + 1];
            path.cubicTo(c1x, c1y, c2x, c2y, x, y);
        }
        canvas.drawPath(this.path, paint);
    }
}
