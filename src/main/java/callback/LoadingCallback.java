package callback;

/**
 * Told when a load starts and when it has ended, successfully or not.
 */
public interface LoadingCallback {
    void onLoadStart();

    void onLoadEnd();
}
