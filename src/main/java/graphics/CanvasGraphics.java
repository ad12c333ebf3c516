/*
 * Implements GraphicsTarget on an Android Canvas, drawing every shape with one shared anti-aliased
 * Paint whose style, color, stroke width and typeface the calls set. attach must run before any
 * drawing or transform call, because it supplies both the Canvas and the Transform bound to it.
 * Rotation goes to the Canvas directly, while translate and scale go through the Transform object.
 * Color and stroke are kept as the last value set, or built from the Paint when none was set.
 */
package graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import geom.LineShape;
import geom.RoundRectShape;
import geom.ShapeFactory;
import geom.Transform;

public class CanvasGraphics implements GraphicsTarget {
    /**
     * Set by attach and null until then.
     */
    private Canvas canvas;
    private RgbColor color;
    private StrokeSpec stroke;
    private FontSpec font;
    /**
     * Bound to canvas by Transform.create. setTransform accepts only transforms bound to the same
     * Canvas.
     */
    private Transform transform;
    /**
     * Reused as scratch by the arc and round-rect calls, so no RectF is allocated per draw.
     */
    private final RectF rect = new RectF();
    /**
     * Shared by all draws. Each shape call sets FILL or STROKE before drawing, while drawText uses
     * whatever style the last call left.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        paint.setStyle(Paint.Style.FILL);
        rect.set(x, y, x + width, y + height);
        // useCenter is true, so the arc is closed to the oval's center.
        canvas.drawArc(rect, startAngle, arcAngle, true, paint);
    }

    @Override
    public void clip(RenderKey clipKey) {
    }

    @Override
    public void rotate(double angle) {
        // angle is in radians and Canvas.rotate takes degrees, so Math.PI / 2 becomes 90.
        canvas.rotate((float) Math.toDegrees(angle));
    }

    @Override
    public FontSpec getFont() {
        return font;
    }

    @Override
    public void rotateAt(double angle, double x, double y) {
        // Same conversion, turning about the pivot (x, y).
        canvas.rotate((float) Math.toDegrees(angle), (float) x, (float) y);
    }

    @Override
    public RenderKey getClip() {
        return null;
    }

    @Override
    public void drawText(char[] chars, int start, int end, int x, int y) {
        // setFont only stores the font, so the typeface and size are pushed into the paint on each
        // text draw. With no font set, the paint keeps its current ones.
        if (font != null) {
            paint.setTypeface(font.getTypeface());
            paint.setTextSize(font.getSize());
        }
        // Canvas.drawText takes a start index and a count, so the count is derived from the end
        // index.
        canvas.drawText(chars, start, end - start, x, y, paint);
    }

    @Override
    public Transform copyTransform() {
        return transform.snapshot();
    }

    @Override
    public void setTransform(Transform transform) {
        // Throws IllegalStateException for a transform bound to another Canvas.
        if (canvas != transform.getCanvas()) {
            throw new IllegalStateException("Supplied transform has different Canvas attached");
        }
        this.transform = transform.copy();
    }

    @Override
    public void setColor(RgbColor color) {
        this.color = color;
        // The paint color changes at once and applies to every later draw until changed again.
        paint.setColor(color.getArgb());
    }

    @Override
    public void setRenderingHint(RenderKey.RenderValue renderValue, Object obj) {
    }

    @Override
    public void strokeRect(ShapeFactory.RectShape rect) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, paint);
    }

    @Override
    public void translate(double dx, double dy) {
        transform.translate(dx, dy);
    }

    @Override
    public void setFont(FontSpec font) {
        this.font = font;
    }

    @Override
    public void strokeArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        paint.setStyle(Paint.Style.STROKE);
        rect.set(x, y, x + width, y + height);
        // useCenter is false here, so the stroked arc stays open instead of closing to the center.
        canvas.drawArc(rect, startAngle, arcAngle, false, paint);
    }

    @Override
    public void drawLine(LineShape line) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine((float) line.x1, (float) line.y1, (float) line.x2, (float) line.y2, paint);
    }

    @Override
    public void setStroke(StrokeSpec stroke) {
        this.stroke = stroke;
        // Only the width reaches the paint; cap and join stay as the constructor set them.
        paint.setStrokeWidth(stroke.getWidth());
    }

    @Override
    public void fillRect(ShapeFactory.RectShape rect) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, paint);
    }

    @Override
    public StrokeSpec getStroke() {
        if (stroke == null) {
            // Built lazily from the paint's width and miter when no stroke was set, so the result
            // is never null.
            stroke = new BasicStroke(paint.getStrokeWidth(), 0, 0, paint.getStrokeMiter());
        }
        return stroke;
    }

    @Override
    public RgbColor getColor() {
        if (color == null) {
            // Built lazily from the paint's current color when none was set, so the result is
            // never null.
            color = new RgbColor(paint.getColor());
        }
        return color;
    }

    @Override
    public void scale(double scaleX, double scaleY) {
        transform.scale((float) scaleX, (float) scaleY);
    }

    @Override
    public void strokeRoundRect(RoundRectShape roundRect) {
        paint.setStyle(Paint.Style.STROKE);
        rect.set(roundRect.x, roundRect.y, roundRect.x + roundRect.width, roundRect.y + roundRect.height);
        canvas.drawRoundRect(rect, roundRect.arcWidth, roundRect.arcHeight, paint);
    }

    public void attach(Canvas canvas) {
        this.canvas = canvas;
        // Replaces any earlier transform with a new one bound to this canvas.
        this.transform = Transform.create(canvas);
    }

    public CanvasGraphics() {
        // BUTT cap and MITER join apply to all strokes, since setStroke changes only the width.
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeJoin(Paint.Join.MITER);
    }
}
