package ads;

/**
 * Listener registered with AdConfigManager.addListener. No ad network is linked, so no ad calls it.
 */
public interface AdConfigListener {
    /** The ad shown for this listener was closed. */
    default void onClosed() {
    }
}
