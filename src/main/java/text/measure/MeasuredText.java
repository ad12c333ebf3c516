/*
 * Holds a string with its font and the pixel bounds measured once at construction with an
 * anti-aliased Paint. It then draws the characters in that font and puts the target's previous
 * font back afterwards.
 */
package text.measure;

import android.graphics.Paint;
import android.graphics.Rect;

import graphics.FontSpec;
import graphics.GraphicsTarget;

import geom.ShapeFactory;

public class MeasuredText {
    private final char[] chars;
    private final ShapeFactory bounds;

    private final FontSpec font;

    public MeasuredText(String text, FontSpec font, MeasureContext unused) {
        chars = text.toCharArray();
        this.font = font;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(font.getTypeface());
        paint.setTextSize(font.getSize());
        Rect rect = new Rect();
        // Bounds cover the whole string, and left and top are relative to the baseline origin, so
        // top is usually negative.
        paint.getTextBounds(text, 0, text.length(), rect);
        this.bounds = new ShapeFactory.RectShape(rect.left, rect.top, rect.width(), rect.height());
    }

    public void draw(GraphicsTarget g, int x, int y) {
        FontSpec oldFont = g.getFont();
        // Reference comparison: an equal but distinct FontSpec still causes a swap and a restore.
        boolean swap = this.font != oldFont;
        if (swap) g.setFont(this.font);
        g.drawText(this.chars, 0, this.chars.length, x, y);
        if (swap) g.setFont(oldFont);
    }

    public ShapeFactory getBounds() {
        return this.bounds;
    }
}
