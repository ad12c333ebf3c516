/*
 * Receives icon-load results as string ids, plus a separate completion signal.
 */
package app.search3;

public interface LoadCallback {
    void onResult(String id);
    void onComplete();
}
