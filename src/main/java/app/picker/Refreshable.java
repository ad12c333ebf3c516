package app.picker;

/**
 * A view that can reload what it shows.
 */
public interface Refreshable {
    void refresh();
}
