/*
 * ShapeStyle with a bitmask of text flags and a font name; the static helpers set, clear or test a
 * bit index in such a mask, e.g. hasFlag(5, 2) is true since 5 has bit value 4 set.
 */
package app.annotation;

import app.util2.AndroidUtils;

public class TextStyle extends ShapeStyle {

    protected int styleFlags;
    protected String fontName = null;

    public TextStyle(ShapeStyle shapeStyle) {
        super(shapeStyle);
        // Needed even though super(...) already dispatched to this class's copyFrom: the fontName
        // = null initializer runs after super returns and clears the copied name.
        if (shapeStyle != null && (shapeStyle instanceof TextStyle)) {
            TextStyle s = (TextStyle) shapeStyle;
            this.styleFlags = s.styleFlags;
            this.fontName = s.fontName;
        }
    }

    public static int clearFlag(int styleFlags, int index) {
        return styleFlags & (~(1 << index));
    }

    public static boolean hasFlag(int style, int index) {
        return (style & 1 << index) == (1 << index);
    }

    public static int setFlag(int n, int n2) {
        return n | 1 << n2;
    }

    @Override
    public void copyFrom(ShapeStyle shapeStyle) {
        super.copyFrom(shapeStyle);
        if (shapeStyle instanceof TextStyle) {
            TextStyle textStyle = (TextStyle) shapeStyle;
            this.styleFlags = textStyle.styleFlags;
            this.fontName = textStyle.fontName;
        }
    }

    @Override
    public boolean isSameAs(ShapeStyle other) {
        if (this == other) {
            return true;
        }
        // Past the identity check, flags and font name (compared with equalsIgnoreCaseNullable)
        // are checked before the base fields.
        TextStyle textStyle = (TextStyle) other;
        if (this.styleFlags != textStyle.styleFlags) {
            return false;
        }
        if (!AndroidUtils.equalsIgnoreCaseNullable(this.fontName, textStyle.fontName)) {
            return false;
        }
        return super.isSameAs(other);
    }

    public int getStyleFlags() {
        return this.styleFlags;
    }

    public String getFontName() {
        return this.fontName;
    }

    protected void setStyleFlags(int styleFlags) {
        this.styleFlags = styleFlags;
    }

    protected void setFontName(String fontName) {
        this.fontName = fontName;
    }

}
