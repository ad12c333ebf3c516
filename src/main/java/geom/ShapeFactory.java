package geom;

/**
 * A shape of the graphics wrapper; RectShape is the axis-aligned rectangle.
 */
public abstract class ShapeFactory {
    public static class RectShape extends ShapeFactory {
        public float x, y, width, height;

        public RectShape(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }
}
