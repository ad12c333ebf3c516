package app.cast;

/**
 * Told as the connection to a cast device is made and lost.
 */
public interface CastStateListener {
    void onConnecting();

    void onConnected();

    void onDisconnected();
}
