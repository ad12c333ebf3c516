/*
 * Immutable width and height pair. The rotation constructor swaps them when the rotation is not a
 * multiple of 180, so 640, 480 at rotation 90 becomes 480x640.
 */
package app.image;

public class ImageSize {

    private final int width;
    private final int height;

    public ImageSize(int width, int height){
        this.width = width;
        this.height = height;
    }

    public ImageSize(int width, int height, int rotation) {
        if (rotation%180 == 0) {
            this.width = width;
            this.height = height;
        } else {
            this.width = height;
            this.height = width;
        }
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    public ImageSize scale(float scale) {
        // Each side is truncated toward zero: 101x51 at scale 0.5 gives 50x25.
        return new ImageSize((int)(this.width * scale), (int)(this.height * scale));
    }

    public ImageSize subsample(int sampleSize) {
        // Uses integer division, so 101x51 with sample size 2 gives 50x25; a sample size of 0
        // throws ArithmeticException.
        return new ImageSize(this.width / sampleSize, this.height / sampleSize);
    }

    @Override
    public String toString() {
        return new StringBuilder(9).append(this.width).append("x").append(this.height).toString();
    }
}
