package remoteconfig;

/**
 * Told when the remote config values it was registered for (FirebaseConfig.addOnConfigListener)
 * have been updated.
 */
public interface ConfigListener {
    void onConfigUpdated();
}
