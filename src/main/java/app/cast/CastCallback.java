package app.cast;

/**
 * Told by a CastButtonController what happens to the cast session of its page.
 */
public interface CastCallback {
    /** A device was connected: the page moves its media there. */
    void onCastConnected();

    /** Casting was stopped from the cast button: the page stops its media. */
    void onCastStopped();

    /** The connection was lost: the page goes back to playing locally. */
    void onCastDisconnected();
}
