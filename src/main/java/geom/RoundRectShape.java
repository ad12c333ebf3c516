package geom;

/** A rectangle with rounded corners; arcWidth and arcHeight are the corner radii. */
public class RoundRectShape extends ShapeFactory {
    public float x, y, width, height, arcWidth, arcHeight;

    public RoundRectShape(float x, float y, float width, float height, float arcWidth, float arcHeight) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.arcWidth = arcWidth;
        this.arcHeight = arcHeight;
    }
}
