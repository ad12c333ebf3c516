/*
 * Base for drawable annotation shapes: each keeps an editable current style and a stack of style
 * snapshots tagged with a depth level. saveState commits the current style at a depth, and
 * restoreToDepth rolls back to an earlier snapshot. After a save, restore, scale or translate,
 * applyMatrix maps the subclass's getBounds() through the style's translate and scale into the
 * float bounds used by hit tests, then builds a rotation matrix about their center. Subclasses
 * supply getBounds and draw, and draw calls createPaint to turn the current style into a Paint
 * sized for the view matrix.
 */
package app.annotation;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Stack;

import app.util2.AndroidUtils;
import app.util2.DisplayItem;
import editor.CropEditor;

public abstract class BaseShape {
    protected int backgroundColor = 0;
    /**
     * Snapshots, oldest at the bottom; the constructor seeds a hidden level-0 entry as the oldest
     * fallback for restoreToDepth.
     */
    protected Stack<ShapeStyle> stateStack = new Stack();
    protected CropEditor context;
    public int density = 0;
    /**
     * The editable style that setters change, created lazily by getStyle; its level stays -1
     * because copyFrom never copies levels.
     */
    private ShapeStyle currentStyle = null;
    /**
     * -1 when no restore is pending; otherwise the level restoreToDepth went back to, so the next
     * saveState drops snapshots above it.
     */
    private int pendingDepth = -1;

    public Stack pathStack = null;

    Matrix tempMatrix = new Matrix();

    /**
     * getBounds() after translate and scale but without rotation; it stays empty until applyMatrix
     * first runs, so hit tests miss before then.
     */
    public RectF bounds = new RectF();

    public int maxDepth;
    public int minDepth;
    Matrix matrix;
    Paint paint = null;

    RectF tmpRect = new RectF();

    public float[] points = new float[8];
    public DisplayItem callback;

    protected ShapeStyle createStyle(ShapeStyle source) {
        return new ShapeStyle(source);
    }

    private ShapeStyle peekStyle() {
        if (this.stateStack.size() > 0) {
            return this.stateStack.peek();
        }
        return null;
    }

    /**
     * Example: getBounds (0,0,100,100), scale 2, translate (10,0): the pivot is (50,50), scaling
     * gives (-50,-50,150,150) and the translate then yields (-40,-50,160,150), because
     * preTranslate followed by preScale applies the scale first.
     */
    private void applyMatrix() {
        int rotation;
        float pivotX;
        float pivotY;
        ShapeStyle shapeStyle = this.getStyle();
        Rect rect = this.getBounds();
        this.tempMatrix.reset();
        this.tempMatrix = shapeStyle.applyTranslate(this.tempMatrix);
        this.tempMatrix = shapeStyle.applyScale(this.tempMatrix, pivotX = rect.left + rect.width() / 2, pivotY = rect.top + rect.height() / 2);
        this.bounds.set(rect);
        this.tempMatrix.mapRect(this.bounds);
        if (shapeStyle.rotation != 0) {
            this.matrix.reset();
            rotation = shapeStyle.rotation;
            pivotX = this.bounds.left + this.bounds.width() / 2.0f;
            pivotY = this.bounds.top + this.bounds.height() / 2.0f;
            this.matrix.preRotate((float) rotation, pivotX, pivotY);
        }
    }

    /**
     * Subclass fields are not yet set while this runs, so bounds are not computed here; the hidden
     * seed differs from a fresh visible style, so a first saveState on an unhidden shape pushes a
     * snapshot.
     */
    public BaseShape(CropEditor editor) {

        this.matrix = new Matrix();
        this.context = editor;
        ShapeStyle init = createStyle(null);
        init.level = 0;
        init.hidden = true;
        this.stateStack.push(init);
    }

    public class PathEntry {
        public Path path;
        public float strokeWidth;
        public int depth;
    }

    /**
     * Entries are only pushed on top, and saveState pops them while the top entry is deeper than
     * the depth being saved.
     */
    public void addPath(Path path, float strokeWidth, int depth) {
        PathEntry entry = new PathEntry();
        entry.path = path;
        entry.strokeWidth = strokeWidth;
        entry.depth = depth;

        if (this.pathStack == null) {
            this.pathStack = new Stack();
        }

        this.pathStack.add(entry);
    }

    public boolean isVisible() {
        return true;
    }

    public ShapeStyle getStyle() {
        if (this.currentStyle == null) {
            this.currentStyle = this.createStyle(null);
        }
        return this.currentStyle;
    }

    public Matrix getMatrix() {
        return this.matrix;
    }

    /**
     * Writes the transformed bounds' center into array[0] and array[1].
     */
    public void getCenter(float[] array) {
        array[0] = this.bounds.left + this.bounds.width() / 2.0f;
        array[1] = this.bounds.top + this.bounds.height() / 2.0f;
    }

    public abstract void draw(Canvas canvas, Rect rect, Matrix matrix);

    public abstract Rect getBounds();

    /**
     * One Paint is reused per shape, so each call overwrites the previous settings. The stroke
     * width is scaled by the view matrix: a width-6 square mapped by a 2x matrix becomes 12 wide;
     * without an editor context the raw width is kept.
     */
    protected Paint createPaint(Matrix matrix) {
        if (this.stateStack.size() == 0) {
            return null;
        }
        if (this.paint == null) {
            this.paint = new Paint();
            this.paint.setAntiAlias(true);
        }
        Paint paint = this.paint;

        ShapeStyle style = this.getStyle();

        if (style.isFilled()) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }
        paint.setColor(style.color);
        RectF mappedRect = this.tmpRect;
        float strokeWidth = style.strokeWidth;
        mappedRect.set(0.0f, 0.0f, strokeWidth, strokeWidth);
        if (this.context != null) {
            matrix.mapRect(this.tmpRect);
        }

        paint.setStrokeWidth(this.tmpRect.width());
        return paint;
    }

    public int getRotation() {
        return this.getStyle().getRotation();
    }

    /**
     * A hidden shape never hits. With rotation, the point goes through the inverse rotation before
     * the axis-aligned bounds test.
     */
    public boolean containsPoint(int x, int y) {
        ShapeStyle shapeStyle = this.getStyle();
        if (shapeStyle.hidden) {
            return false;
        }
        this.points[0] = x;
        this.points[1] = y;
        if (shapeStyle.getRotation() != 0) {
            this.matrix.invert(this.tempMatrix);
            this.tempMatrix.mapPoints(this.points);
        }
        return this.bounds.contains(this.points[0], this.points[1]);
    }

    /**
     * Under rotation the two corners go through the forward rotation and min/max rebuild an
     * axis-aligned box; touching edges count as overlap, so bounds (0,0,10,10) and rect
     * (10,5,20,15) return true.
     */
    public boolean intersects(Rect rect) {
        ShapeStyle shapeStyle = this.getStyle();
        if (shapeStyle.hidden) {
            return false;
        }
        this.points[0] = rect.left;
        this.points[1] = rect.top;
        this.points[2] = rect.right;
        this.points[3] = rect.bottom;
        if (shapeStyle.getRotation() != 0) {
            this.matrix.mapPoints(this.points);
        }
        // f4 and f7 end up as the min and max x, f2 and f5 as the min and max y.
        float f2 = this.points[0];
        float f3 = this.points[2];
        float f4 = f2 < f3 ? f2 : f3;
        float f5 = this.points[0];
        float f6 = this.points[2];
        float f7 = f5 < f6 ? f6 : f5;
        f5 = this.points[1];
        f6 = this.points[3];
        f2 = f5 < f6 ? f5 : f6;
        f3 = this.points[1];
        float f8 = this.points[3];
        f5 = f3 < f8 ? f8 : f3;
        if (this.bounds.left > f7) {
            return false;
        }
        if (this.bounds.right < f4) {
            return false;
        }
        if (this.bounds.top > f5) {
            return false;
        }
        if (!(this.bounds.bottom < f2)) return true;
        return false;
    }

    /**
     * Trims deeper path entries, pops snapshots above a pending restore's level, pushes a copy
     * tagged with depth only if the current style differs from the new top, then recomputes
     * bounds. Example: levels [0,2,5], restoreToDepth(3), then saveState(4) pops level 5 and
     * pushes nothing if the style was not edited.
     */
    public void saveState(int depth) {

        ShapeStyle style = peekStyle();

        // Drop recorded paths that belong to a deeper level than the one being saved
        while (this.pathStack != null && !this.pathStack.empty() && ((PathEntry) this.pathStack.peek()).depth > depth) {
            AndroidUtils.printStack();
            this.pathStack.pop();
        }

        while (true) {
            if (this.pendingDepth != -1 && style != null && this.pendingDepth < style.getLevel()) {
                this.stateStack.pop();
                style = this.peekStyle();
                continue;
            }

            ShapeStyle curStyle = this.getStyle();

            // Only push a new state when the current style differs from the top of the stack
            if (style == null || !style.isSameAs(curStyle)) {
                style = this.createStyle(this.getStyle());
                style.level = depth;
                this.stateStack.add(style);
            }

            this.pendingDepth = -1;

            this.applyMatrix();

            return;
        }
    }

    /**
     * True when the current style has edits not yet saved in the newest snapshot; levels are
     * ignored by isSameAs.
     */
    public boolean isChanged() {
        ShapeStyle peek = peekStyle();
        return !this.getStyle().isSameAs(peek);
    }

    public void setColor(int n) {
        this.getStyle().setColor(n);
    }

    /**
     * Scans from the newest snapshot for the first with level at most depth and makes a copy of it
     * current, so later edits leave the snapshot intact; levels [0,2,5] with depth 3 select the
     * level-2 entry. If none qualifies, the current style is kept.
     */
    public void restoreToDepth(int depth) {
        int i = this.stateStack.size() - 1;
        do {
            if (i < 0) {
                this.pendingDepth = -1;
                return;
            }
            ShapeStyle style = this.stateStack.get(i);

            if (style.getLevel() <= depth) {
                this.currentStyle = this.createStyle(this.stateStack.get(i));

                this.pendingDepth = style.getLevel();

                this.applyMatrix();

                return;
            }
            --i;
        } while (true);

    }

    public void hide() {
        this.getStyle().hide();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.getStyle().setStrokeWidth(strokeWidth);
    }

    /**
     * Rebuilds the rotation about the current bounds center at once instead of going through
     * applyMatrix; rotation 0 leaves an identity matrix.
     */
    public void setRotation(int rotation) {

        ShapeStyle style = this.getStyle();

        style.setRotation(rotation);

        int n = style.rotation;
        this.matrix.reset();
        float x = this.bounds.left + this.bounds.width() / 2.0f;

        float y = this.bounds.top + this.bounds.height() / 2.0f;

        this.matrix.preRotate((float) n, x, y);
    }

    public void setScale(float f) {
        this.getStyle().scale = f;
        this.applyMatrix();
    }

    public void setTranslate(int translateX, int translateY) {
        ShapeStyle style = this.getStyle();
        style.translateX = translateX;
        style.translateY = translateY;
        this.applyMatrix();
    }

    public void setBackgroundColor(int n) {
        this.backgroundColor = n;
    }

    public void toggleFilled() {
        this.getStyle().toggleFilled();
    }
}
