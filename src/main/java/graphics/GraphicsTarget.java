/*
 * Drawing contract with state for color, font, stroke and transform, implemented on an Android
 * Canvas by CanvasGraphics.
 */
package graphics;

import geom.LineShape;
import geom.RoundRectShape;
import geom.ShapeFactory;
import geom.Transform;

/**
 * In CanvasGraphics, rotate angles are radians and arc angles are degrees. The third drawText
 * argument is an end index, not a character count.
 */
public interface GraphicsTarget extends GraphicsBase {
    /**
     * CanvasGraphics ignores this, and its getClip returns null.
     */
    void clip(RenderKey clipKey);

    FontSpec getFont();

    RenderKey getClip();

    /**
     * CanvasGraphics reads the second and third arguments as start and end indexes into text, and
     * the last two as the drawing position.
     */
    void drawText(char[] text, int x, int y, int x2, int y2);

    Transform copyTransform();

    /**
     * CanvasGraphics throws IllegalStateException when the transform is bound to a different
     * Canvas.
     */
    void setTransform(Transform transform);

    void setColor(RgbColor color);

    void setRenderingHint(RenderKey.RenderValue renderValue, Object obj);

    void strokeRect(ShapeFactory.RectShape rectShape);

    void translate(double x, double y);

    void setFont(FontSpec fontSpec);

    void strokeArc(int x, int y, int width, int height, int startAngle, int arcAngle);

    void drawLine(LineShape lineShape);

    void setStroke(StrokeSpec stroke);

    void fillRect(ShapeFactory.RectShape rectShape);

    /**
     * CanvasGraphics never returns null here or from getColor, building a value from its Paint on
     * first use.
     */
    StrokeSpec getStroke();

    RgbColor getColor();

    void scale(double scaleX, double scaleY);

    void strokeRoundRect(RoundRectShape roundRect);

    void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle);

    void rotate(double angle);

    void rotateAt(double angle, double x, double y);
}
