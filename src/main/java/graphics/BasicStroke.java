/*
 * Immutable StrokeSpec holding a line width and a miter limit. The three-argument constructor uses
 * a miter limit of 10, and only width and miter limit are kept.
 */
package graphics;

public class BasicStroke implements StrokeSpec {
    private final float miterLimit;
    private final float width;

    public BasicStroke(float width, int endCap, int lineJoin) {
        this(width, endCap, lineJoin, 10f);
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public String toString() {
        return "BasicStroke{width=" + width + ", miterLimit=" + miterLimit + '}';
    }

    public BasicStroke(float width, int endCap, int lineJoin, float miterLimit) {
        this.width = width;
        this.miterLimit = miterLimit;
    }
}
