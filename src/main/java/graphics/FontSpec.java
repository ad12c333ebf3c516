/*
 * Describes a font as an Android Typeface plus a size, with styles given as bit flags. Every
 * instance goes through the private constructor, which adjusts the typeface's bold and italic
 * state to the requested style. That lets withStyle and withSize derive new fonts from an existing
 * typeface.
 */
package graphics;

import android.graphics.Typeface;

import java.util.Locale;

public class FontSpec {
    private final Typeface typeface;
    private int style;
    private float size;

    public FontSpec(String fontName, int fontStyle, int fontSize) {
        this(createTypeface(fontName, fontStyle), fontStyle, fontSize);
    }

    // Font style flags: bit 0 is bold, bit 1 is italic.
    private static Typeface applyStyle(Typeface typeface, int style) {
        // Example: a bold typeface asked for style 0 gives newStyle 1, which differs, so a plain
        // variant is created. Asked for style 1, the typeface is returned as it is.
        int newStyle = (typeface.isBold() ? 1 : 0) | (typeface.isItalic() ? 2 : 0);
        if (newStyle == style) {
            return typeface;
        }
        int typefaceStyle = 0;
        if ((style & 1) != 0) {
            typefaceStyle |= Typeface.BOLD;
        }
        if ((style & 2) != 0) {
            typefaceStyle |= Typeface.ITALIC;
        }
        return Typeface.create(typeface, typefaceStyle);
    }

    public static FontSpec withSize(Typeface typeface, float size) {
        // Style 0 removes bold and italic from the given typeface.
        return new FontSpec(typeface, 0, size);
    }

    private static Typeface createTypeface(String fontName, int style) {
        // The name is lowercased with Locale.US so the family lookup does not depend on the device
        // locale. A null result falls back to Typeface.DEFAULT.
        Typeface tf = Typeface.create(fontName.toLowerCase(Locale.US), toTypefaceStyle(style));
        return tf != null ? tf : Typeface.DEFAULT;
    }

    private static int toTypefaceStyle(int fontStyle) {
        // With Android's BOLD = 1 and ITALIC = 2, this maps 0–3 to themselves and drops higher
        // bits; for example, 5 gives 1.
        if (fontStyle == 0) {
            return 0;
        }
        int typefaceStyle = 0;
        if ((fontStyle & 1) != 0) {
            typefaceStyle |= Typeface.BOLD;
        }
        if ((fontStyle & 2) != 0) {
            typefaceStyle |= Typeface.ITALIC;
        }
        return typefaceStyle;
    }

    public FontSpec withStyle(int style) {
        return new FontSpec(typeface, style, size);
    }

    public float getSize() {
        return size;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    private FontSpec(Typeface typeface, int fontStyle, float fontSize) {
        this.typeface = applyStyle(typeface, fontStyle);
        style = fontStyle;
        size = fontSize;
    }
}
