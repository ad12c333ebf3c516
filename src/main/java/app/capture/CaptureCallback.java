package app.capture;

/**
 * Lifecycle callbacks for a capture session.
 */
public interface CaptureCallback {
    public void onStart();
    public void onFinish();
    public void onFailure();
    public void onRelease();
}
