package callback;

/**
 * Listener registered with the ad manager (AdManager2.addAdListener). No ad network is linked, so
 * it carries no events.
 */
public interface AdEventListener {
}
