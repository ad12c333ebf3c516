/*
 * Static drawing helpers: a smooth-curve fit that turns knot points into cubic Bézier control
 * points through two tridiagonal solves, block averaging of an ARGB pixel array, angle and
 * distance-ratio measures, a point-list bounding box and corner-ordered rectangles. Two lookups
 * read shared state: getStyleValue indexes StoragePaths.levelTable, and getImgStyleName caches a
 * string array read through the application context on its first call.
 */
package app.util2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;

import java.util.ArrayList;

public abstract class GraphicsUtils {
    /**
     * 求解三对角方程组，用于计算贝塞尔曲线控制点
     */
    private static double[] solveTridiagonal(double[] r) {
        // Thomas algorithm for a system whose off-diagonals are all 1 and whose main diagonal is 2
        // in the first row, 4 in middle rows and 3.5 in the last. tmp keeps the elimination ratios
        // for the back-substitution loop. It needs r.length of at least 1, and it returns a new
        // array without writing r.
        int n = r.length;
        double[] x = new double[n];
        double[] tmp = new double[n];

        double b = 2.0;
        x[0] = r[0] / b;
        for (int i = 1; i < n; i++) {
            tmp[i] = 1 / b;
            b = (i < n - 1 ? 4.0 : 3.5) - tmp[i];
            x[i] = (r[i] - x[i - 1]) / b;
        }
        for (int i = 1; i < n; i++) {
            x[n - i - 1] -= tmp[n - i] * x[n - i];
        }
        return x;
    }

    public static int getConfigCode(Bitmap.Config config) {
        if (config == Bitmap.Config.ARGB_8888)
            return 1;
        if (config == Bitmap.Config.RGB_565)
            return 4;
        if (config == Bitmap.Config.ARGB_4444)
            return 7;
        return -1;
    }

    /**
     * Averages the size-by-size block at (x1, y1) of a row-major array w pixels wide, clipped at w
     * and h. Fully transparent pixels are skipped and the result is opaque. Red values 200 and 100
     * average to 150, and a block with no counted pixel gives 0.
     */
    public static int averageColor(int[] p, int x1, int y1, int w, int h, int size) {
        int x2;
        int r = 0;
        int g = 0;
        int b = 0;
        int count = 0;
        for (int y = y1; y < (y1 + size) && y < h; y++)
            for (x2 = x1; x2 < (x1 + size) && x2 < w; x2++) {
                int p0 = p[w * y + x2];
                if (Color.alpha(p0) == 0) continue;
                r += Color.red(p0);
                g += Color.green(p0);
                b += Color.blue(p0);
                count++;
            }
        return count == 0 ? 0 : Color.argb(255, (r / count) & 0xff, (g / count) & 0xff, (b / count) & 0xff);
    }

    /**
     * 计算贝塞尔曲线控制点
     */
    public static void computeBezierControlPoints(float[] x, float[] cp1, float[] cp2) {
        // x holds interleaved x,y knots, so eight floats give n = 3 segments. cp1 and cp2 each
        // receive 2n floats, the first and second control point of each segment. At least two
        // knots are needed.
        int n = x.length / 2 - 1;
        // One segment puts both control points on the straight line at thirds: knots (0,0) and
        // (3,3) give cp1 (1,1) and cp2 (2,2).
        if (n == 1) {
            cp1[0] = (x[0] * 2 + x[2]) / 3.0f;
            cp1[1] = (x[1] * 2 + x[3]) / 3.0f;
            cp2[0] = 2 * cp1[0] - x[0];
            cp2[1] = 2 * cp1[1] - x[1];
            return;
        }
        double[] r = new double[n];
        //起始位置对应p0的值
        r[0] = x[0] + 2 * x[2];
        //末尾对应pN的值
        r[n - 1] = (8 * x[(n - 1) * 2] + x[n * 2]) / 2.0;
        //其余位置均为D[i]的值
        for (int i = 1; i < n - 1; i++) {
            r[i] = 4 * x[i * 2] + 2 * x[(i + 1) * 2];
        }

        double[] oxi = solveTridiagonal(r);

        //起始位置对应p0的值
        r[0] = x[1] + 2 * x[3];
        //末尾对应pN的值
        r[n - 1] = (8 * x[(n - 1) * 2 + 1] + x[n * 2 + 1]) / 2.0;
        //其余位置均为D[i]的值
        for (int i = 1; i < n - 1; i++) {
            r[i] = 4 * x[i * 2 + 1] + 2 * x[(i + 1) * 2 + 1];
        }
        double[] oyi = solveTridiagonal(r);

        for (int i = 0; i < n; i++) {
            cp1[i * 2] = (float) oxi[i];
            cp1[i * 2 + 1] = (float) oyi[i];

            if (i < n - 1) {
                // A second control point mirrors the next segment's first control point about
                // their shared knot, which keeps the tangent continuous. The last one is the
                // midpoint of the final knot and its own first control point.
                cp2[i * 2] = (float) (2 * x[2 + i * 2] - oxi[i + 1]);
                cp2[i * 2 + 1] = (float) (2 * x[2 + i * 2 + 1] - oyi[i + 1]);
            } else {
                cp2[i * 2] = (float) ((x[n * 2] + oxi[n - 1]) / 2.0);
                cp2[i * 2 + 1] = (float) ((x[n * 2 + 1] + oyi[n - 1]) / 2.0);
            }
        }
    }

    /**
     * 计算从向量ab到向量ac的角度（0-360）
     *
     * @param ax a点x坐标
     * @param ay a点y坐标
     * @param bx b点x坐标
     * @param by b点y坐标
     * @param cx c点x坐标
     * @param cy c点y坐标
     * @return 角度
     */
    public static int getAngle(float ax, float ay, float bx, float by, float cx, float cy) {
        float ab_x = bx - ax;
        float ab_y = by - ay;
        float ac_x = cx - ax;
        float ac_y = cy - ay;

        // acos of the normalized dot product gives the unsigned angle 0–180, truncated. A
        // zero-length vector makes it NaN, which the int cast turns into 0.
        int val = (int) (Math.acos((ab_x * ac_x + ab_y * ac_y)
                / (Math.sqrt(ab_x * ab_x + ab_y * ab_y) * Math.sqrt(ac_x * ac_x + ac_y * ac_y))) / Math.PI * 180.0);

        // determine right or left
        if (Math.abs(ab_x) < 0.0001) {
            if (ab_y < 0 && ac_x < 0) {
                return val;
            } else if (ab_y > 0 && ac_x > 0) {
                return val;
            } else {
                return 360 - val;
            }
        }

        // The sign of y says which side of the line through a along ab the point c lies on.
        // Together with the sign of ab_x, it picks val or 360 - val. For a (0,0), b (1,0), c
        // (0,1): val is 90, y is 1 and ab_x is positive, so 270 is returned. With c (0,-1) the
        // result is 90.
        float y = -ab_y * ac_x / ab_x + ac_y;
        if (y > 0 && ab_x < 0) {
            return val;
        }

        if (y < 0 && ab_x > 0) {
            return val;
        }

        int ret = 360 - val;

        return ret;
    }

    public static void getBounds(ArrayList<? extends Point> path, RectF bounds) {
        // Fewer than two points leave bounds exactly as passed in.
        if (path.size() < 2) {
            return;
        }
        final Point p = path.get(0);
        bounds.set(p.x, p.y, p.x, p.y);
        for (int i = 0; i < path.size(); i++) {
            Point pi = path.get(i);
            if (pi.x < bounds.left) {
                bounds.left = pi.x;
            }
            if (pi.x > bounds.right) {
                bounds.right = pi.x;
            }
            if (pi.y < bounds.top) {
                bounds.top = pi.y;
            }
            if (pi.y > bounds.bottom) {
                bounds.bottom = pi.y;
            }
        }

    }

    public static int toDegrees(double arccos) {
        return (int) (arccos * 180.0 / Math.PI);
    }


    public static float getDistanceRatio(float x0, float y0, float x1, float y1,
                                         float x2, float y2) {
        float dx1 = x1 - x0;
        float dy1 = y1 - y0;
        float dx2 = x2 - x0;
        float dy2 = y2 - y0;

        // Ratio of |p2 - p0| to |p1 - p0|. For p0 (0,0), p1 (3,4) and p2 (6,8) it is sqrt(100/25)
        // = 2.
        return (float) Math.sqrt((dx2 * dx2 + dy2 * dy2) / (dx1 * dx1 + dy1 * dy1));
    }


    public static int getStyleValue(int style) {
        final int[] levels = StoragePaths.levelTable;
        // An out-of-range style gives 0 instead of throwing.
        if (style >= 0 && style < levels.length) {
            return levels[style];
        }
        return 0;
    }

    static String[] imgStyleNames = null;

    public static String getImgStyleName(int style) {
        // Loaded once on first use, which needs FooApp.context at that point.
        if (imgStyleNames == null) {
            imgStyleNames = FooApp.context.getResources().getStringArray(ResourceIds2.img_style_names);
        }
        if (style >= 0 && style < imgStyleNames.length) {
            return imgStyleNames[style];
        }
        return "";
    }

    public static void setClampedRect(Rect rect, int x, int y, int x2, int y2) {
        // Orders the corners so that left ≤ right and top ≤ bottom: (10, 5, 2, 8) becomes (2, 5,
        // 10, 8).
        rect.set(x > x2 ? x2 : x, y > y2 ? y2 : y, x > x2 ? x : x2, y > y2 ? y : y2);
    }

    public static void setClampedRectF(RectF rect, int x, int y, int x2, int y2) {
        rect.set(x > x2 ? x2 : x, y > y2 ? y2 : y, x > x2 ? x : x2, y > y2 ? y : y2);
    }

}
