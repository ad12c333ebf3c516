/*
 * Callbacks for a recording's lifecycle, elapsed seconds and saved result.
 */
package app.capture;

public interface RecordCallback {
    void onTimeUpdate(long seconds);
    void onStart();
    void onStop();
    void onPause();
    void onResume();
    void onSaved(String filePath,String uri);
    void onRelease();
}
