package ads;

/**
 * Listener registered with AdConfigManager.addListener. No ad network is linked, so it carries no
 * events.
 */
public interface AdConfigListener {
}
