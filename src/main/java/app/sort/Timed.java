package app.sort;

/**
 * Exposes an item's duration as a long.
 */
public interface Timed {
    long getDuration();
}
