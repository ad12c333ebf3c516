/*
 * Immutable wrapper around an Android ARGB color int, with named constants and constructors from a
 * name, int channels or float channels.
 */
package graphics;

import android.graphics.Color;

public class RgbColor {
    public static final RgbColor BLACK;
    public static final RgbColor BLUE;
    public static final RgbColor CYAN;
    public static final RgbColor GREEN;
    public static final RgbColor MAGENTA;
    public static final RgbColor RED;
    public static final RgbColor WHITE;
    public static final RgbColor YELLOW;
    public static final RgbColor defaultFill;
    public static final RgbColor defaultStroke;
    private final int argb;

    static {
        BLACK = new RgbColor(Color.BLACK);
        WHITE = new RgbColor(Color.WHITE);
        RED = new RgbColor(Color.RED);
        GREEN = new RgbColor(Color.GREEN);
        BLUE = new RgbColor(Color.BLUE);
        // Cyan, magenta and yellow are parsed from Android's color names. defaultFill and
        // defaultStroke point to the same BLACK and RED instances.
        CYAN = new RgbColor(Color.parseColor("cyan"));
        MAGENTA = new RgbColor(Color.parseColor("magenta"));
        YELLOW = new RgbColor(Color.parseColor("yellow"));
        defaultFill = BLACK;
        defaultStroke = RED;
    }

    public static RgbColor fromName(String name) {
        // Color.parseColor throws IllegalArgumentException for a name or hex string it does not
        // recognize.
        return new RgbColor(Color.parseColor(name));
    }

    public RgbColor(int color) {
        argb = color;
    }

    public int getArgb() {
        return argb;
    }

    public RgbColor(int red, int green, int blue) {
        // Color.rgb sets alpha to 255, so these colors are always opaque.
        this(Color.rgb(red, green, blue));
    }

    public RgbColor(float red, float green, float blue) {
        // Floats in 0–1 are scaled to 0–255 and rounded half up, so 0.5 gives 127.5 + 0.5 = 128.
        this((int) (255.0f*red + 0.5f), (int) (255.0f*green + 0.5f), (int) (255.0f*blue + 0.5f));
    }

}
