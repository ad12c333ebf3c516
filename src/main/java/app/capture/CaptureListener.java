package app.capture;

/**
 * Lets a capture be switched on or off, polled for readiness, and cancelled.
 */
public interface CaptureListener {
    void setActive(boolean active);

    boolean isReady();

    void cancel();
}
