package app.cast;

/**
 * Told the player state of the media on the cast device (a MediaStatus state, or 1000 loaded,
 * -1000 failed, -1001 a load the device refused).
 */
public interface MediaEventListener {
    void onStatusUpdated(int status);
}
