/*
 * Callback pair signalled when some operation starts and again when it finishes.
 */
package app.browser;

public interface LifecycleCallback {
    void onStart();

    void onFinish();
}
