/*
 * Shape drawn with ShapePaths.createArrow between two points; bounds come from the arrow path
 * built at construction, rounded to whole pixels, and each draw rebuilds the path from endpoints
 * mapped through the view matrix.
 */
package app.annotation;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import app.clip.ShapePaths;
import editor.CropEditor;

public class CurveShape extends BaseShape {

      /**
       * Reused by every draw to hold the mapped endpoints, so after the first draw they no longer
       * hold the constructor's points.
       */
      Point start;
      Point end;

      Rect bounds2 = new Rect();
       float[] points2 = new float[4];
       float[] mappedPoints = new float[4];

      public  CurveShape(CropEditor editor, Point point, Point point2) {
          super(editor);

          RectF rectF = new RectF();
          Path Ocurve = ShapePaths.createArrow(point, point2);
          Ocurve.computeBounds(rectF, true);
          rectF.round(this.bounds2);

          start = new Point(point);
          end = new Point(point2);
          points2[0] = point.x;
          points2[1] = point.y;
          points2[2] = point2.x;
          points2[3] = point2.y;
      }

      public Rect getBounds() {
          return this.bounds2;
      }

      @Override
      public void draw(Canvas canvas, Rect rect, Matrix matrix) {
          matrix.mapPoints(this.mappedPoints, points2);
          // The int cast truncates toward zero, so 12.9 becomes 12.
          start.x = (int)this.mappedPoints[0];
          start.y = (int)this.mappedPoints[1];
          end.x = (int)this.mappedPoints[2];
          end.y = (int)this.mappedPoints[3];
          Path Ocurve = ShapePaths.createArrow(start, end);
          canvas.drawPath(Ocurve, this.createPaint(matrix));
      }
  }
