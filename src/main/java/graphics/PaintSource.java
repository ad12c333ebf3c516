/*
 * Anything that can supply an RgbColor for painting.
 */
package graphics;

public interface PaintSource {
    RgbColor getColor();
}
