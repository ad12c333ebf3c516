package app.sort;

/**
 * Exposes a single long count for an item.
 */
public interface Countable {
    long getCount();
}
