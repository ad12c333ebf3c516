package text.measure;

/**
 * Measuring context passed to MeasuredText; the Canvas-based measuring needs none of its state.
 */
public class MeasureContext {
}
