/*
 * Builds Path outlines for clip shapes keyed by integer code (1 circle, 2 triangle, 3 heart, 4
 * star, rectangle as fallback) and an arrow stretched between two points. Circle and triangle are
 * computed geometrically; heart, star and arrow are vector icons from ResourceCache fitted with a
 * Matrix. Each shape's last path is cached on the shared instance and returned by getShapePath
 * until clearPaths resets it.
 */
package app.clip;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.galnono.android.FooApp;

import java.util.ArrayList;

import app.util2.GraphicsUtils;
import app.util2.ResourceIds;

import w4.PathIcon;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ShapePaths {
    private static ShapePaths instance = null;
    /**
     * Written by each create or draw method and returned by getShapePath until clearPaths nulls
     * them.
     */
    private Path circlePath = null;
    private Path trianglePath = null;
    private Path heartPath = null;
    private Path starPath = null;

    public static Path createArrow(Point p0, Point p1) {
        Path path = new Path();
        drawArrow(p0, p1, path);
        return path;
    }

    /**
     * Scales the arrow icon so its width equals the p0-p1 distance, centres it vertically on p0,
     * then rotates it toward p1 about its left-middle point, which sits at p0.
     */
    public static Path drawArrow(Point p0, Point p1, Path path) {
        int dist = (int) Math.sqrt(Math.pow(p0.x - p1.x, 2) + Math.pow(p0.y - p1.y, 2));
        PathIcon pathIcon = ResourceCache.loadResource(FooApp.context, ResourceIds.pic_face_arrow);
        Path iconpath = pathIcon.getPath();
        RectF rect = new RectF();
        iconpath.computeBounds(rect, true);

        float scale = (float) dist / rect.width();
        Matrix mx = new Matrix();
        mx.setScale(scale, scale, 0, 0);
        pathIcon.transformInto(mx, path);

        float offset = scale * rect.height();
        // Subtracting half the scaled height puts the arrow's centre line, not its top edge, on
        // p0.
        path.offset(p0.x, p0.y - offset / 2);
        path.computeBounds(rect, true);
        mx.reset();
        int xc = (int) rect.left;
        int yc = (int) ((rect.top + rect.height() / 2));
        // acos(|dx|/dist) gives 0..90 degrees from the horizontal; the branches map it onto the
        // full circle for a y-down screen, where positive rotation is clockwise. E.g. p1 10 left
        // of and 10 above p0 gives 45+180=225, pointing up-left.
        int angle = GraphicsUtils.toDegrees(Math.acos(Math.abs(p0.x - p1.x) * 1.0f / dist));
        if (p1.y < p0.y) {
            if (p1.x < p0.x) {
                angle += 180;
            } else {
                angle = 360 - angle;
            }
        } else {
            if (p1.x < p0.x) {
                angle = 180 - angle;
            }
        }

        mx.setRotate(angle, xc, yc);
        path.transform(mx);
        return path;
    }

    /**
     * Base order 0,1,3,4,2 with activeShape moved to the end, e.g. 1 gives [0,3,4,2,1]; a negative
     * value keeps the base order and a code not in the list is just appended.
     */
    public static ArrayList shapeOrder(int activeShape) {
        ArrayList<Integer> retList = new ArrayList<>();
        retList.add(0);
        retList.add(1);
        retList.add(3);
        retList.add(4);
        retList.add(2);

        if (activeShape >= 0) {
            // Boxing makes this remove by value rather than by index.
            retList.remove(new Integer(activeShape));
            retList.add(activeShape);
        }
        return retList;
    }

    public static int getShapeIcon(int shape) {
        switch (shape) {
            case 1:
                return R.drawable.screenshot_circular;
            case 2:
                return R.drawable.screenshot_triangle;
            case 3:
                return R.drawable.screenshot_heart;
            case 4:
                return R.drawable.screenshot_star;
        }
        return R.drawable.screenshot_rectangle;
    }

    public static ShapePaths getInstance() {
        if (instance == null) {
            instance = new ShapePaths();
        }
        return instance;
    }

    /**
     * With isUp, builds an equilateral triangle centred on the rect centre; otherwise the triangle
     * fills r, apex at top centre and base along the bottom. Either result is cached.
     */
    public Path createTriangle(Rect r, float ratio, boolean isUp) {
        Path path = new Path();
        int x = r.left + r.width() / 2;
        int y = r.top + r.height() / 2;
        // len comes from the smaller centre coordinate, not the rect size: r=(0,0,200,100) with
        // ratio 1.5 gives centre (100,50) and len 75.
        float len = (float) Math.min(x, y) * ratio;

        float ax, bx, cx, ay, by, cy;
        if (isUp) {
            // The apex is len*sqrt3/3 above the centre and the base len*sqrt3/6 below, so for len
            // 75 the points are (100,6.7), (62.5,71.65) and (137.5,71.65).
            ay = (float) (y - Math.sqrt(3) * len / 3);
            by = (float) (y + len * Math.sqrt(3) / 6);
            cy = by;
            ax = x;
            bx = x - len / 2;
            cx = x + len / 2;
        } else {
            ax = x;
            ay = r.top;
            bx = r.left;
            by = r.bottom;
            cx = r.right;
            cy = r.bottom;
        }

        path.moveTo(ax, ay);
        path.lineTo(bx, by);
        path.lineTo(cx, cy);
        path.lineTo(ax, ay);
        trianglePath = path;
        return path;
    }

    /**
     * Radius is half the shorter side times ratio; w/2 is integer division, so w=101 at 0.75 gives
     * 50*0.75=37.5.
     */
    public Path createCircle(Rect r, float ratio) {
        Path path = new Path();
        int w = r.width();
        int h = r.height();
        int x = r.left + w / 2;
        int y = r.top + h / 2;
        float radiu;
        if (w < h) {
            radiu = w / 2 * ratio;
        } else {
            radiu = h / 2 * ratio;
        }
        path.addCircle(x, y, radiu,
                Path.Direction.CW);
        circlePath = path;
        return path;
    }

    public Path createHeart(Rect r, float ratio) {
        Path path = new Path();
        drawHeart(r, ratio, path);
        return path;
    }

    /**
     * Scales the heart so its width becomes the shorter rect side times ratio, centres it on the
     * rect and caches the result.
     */
    public Path drawHeart(Rect r, float ratio, Path path) {
        int w = r.width();
        int h = r.height();
        float x = r.left + w / 2;
        float y = r.top + h / 2;

        PathIcon pathIcon = ResourceCache.loadResource(FooApp.context, ResourceIds.region_clip_heart);

        float heartW = pathIcon.getWidth();
        float heartH = pathIcon.getHeight();

        float scale;
        if (w < h) {
            scale = w * ratio / heartW;
        } else {
            scale = h * ratio / heartW;
        }

        // center the icon on the rect
        Matrix mx = new Matrix();
        mx.setTranslate(x - heartW / 2, y - heartH / 2);

        // scale around the center
        mx.postScale(scale, scale, x, y);

        // The translation applies before the scale, so the icon's box is centred on (x,y) and
        // stays there at any scale.
        pathIcon.transformInto(mx, path);

        heartPath = path;
        return path;
    }

    public Path createRectangle(Rect r) {
        Path path = new Path();
        RectF rf = new RectF();
        rf.set(r);
        path.addRect(rf, Path.Direction.CW);
        return path;
    }

    public Path createStar(Rect r, float ratio) {
        Path path = new Path();
        drawStar(r, ratio, path);
        return path;
    }

    /**
     * Works like drawHeart, but the scale uses the width of the icon path's computed bounds while
     * the centring uses the icon's declared width and height.
     */
    public Path drawStar(Rect r, float ratio, Path path) {
        int w = r.width();
        int h = r.height();
        float x = r.left + w / 2;
        float y = r.top + h / 2;

        PathIcon pathIcon = ResourceCache.loadResource(FooApp.context, ResourceIds.region_clip_star);
        Path iconpath = pathIcon.getPath();
        RectF rect = new RectF();
        iconpath.computeBounds(rect, true);
        float starW = rect.width();
        float starH = rect.height();

        float scale;
        Matrix mx = new Matrix();

        if (w < h) {
            scale = w * ratio / starW;
        } else {
            scale = h * ratio / starW;
        }

        mx.setTranslate(x - pathIcon.getWidth() / 2, y - pathIcon.getHeight() / 2);
        mx.postScale(scale, scale, x, y);
        pathIcon.transformInto(mx, path);

        starPath = path;
        return path;
    }

    /**
     * A cached path is returned whatever r is, so r only counts on the first build after
     * clearPaths; 0 and other unknown codes give null.
     */
    public Path getShapePath(int shape, Rect r) {
        switch (shape) {
            case 1:
                if (circlePath != null) return circlePath;
                return createCircle(r, 0.75f);
            case 2:
                if (trianglePath != null) return trianglePath;
                return createTriangle(r, 1.5f, true);
            case 3:
                if (heartPath != null) return heartPath;
                return createHeart(r, 0.8f);
            case 4:
                if (starPath != null) return starPath;
                return createStar(r, 0.8f);
        }
        return null;
    }

    public void clearPaths() {
        circlePath = null;
        trianglePath = null;
        starPath = null;
        heartPath = null;
    }
}
