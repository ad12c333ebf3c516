package callback;

/**
 * Callback an ad loader hands to its ads (AdLoader.setCallback). No ad network is linked, so it
 * carries no events.
 */
public interface AdCallback {
}
