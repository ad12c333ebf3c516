package app.model;

/**
 * Receives a tap or long press on an entry with its position and uri.
 */
public interface ItemCallback {
    void onSelect(int position, String uri);
    void onLongSelect(int position, String uri);
}
