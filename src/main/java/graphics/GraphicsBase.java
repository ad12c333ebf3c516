package graphics;

/**
 * Base type of the drawing targets (GraphicsTarget).
 */
public interface GraphicsBase {
}
