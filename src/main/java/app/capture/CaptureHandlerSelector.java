package app.capture;

import app.util2.AndroidVersion;
import android.content.Context;
import android.os.Build;

import app.util2.PathUtils2;
import app.util2.FileLogger;
import com.galnono.android.AppSettings2;

/**
 * Chooses one capture handler per call and keeps each kind cached, so repeated selection reuses
 * the same instance.
 */
public class CaptureHandlerSelector {
    private Context context;
    private CaptureHandler projectionHandler = null;
    private CaptureHandler rootHandler = null;
    private CaptureHandler accessibilityHandler = null;
    private CaptureHandler legacyHandler = null;

    private CaptureHandler current;

    public CaptureHandlerSelector(Context context) {
        this.context = context;

    }

    public void release(){
        if (projectionHandler != null) {
            projectionHandler.release();
            projectionHandler = null;
        }

        if (rootHandler != null) {
            rootHandler.release();
            rootHandler = null;
        }

        if (legacyHandler != null) {
            legacyHandler.release();
            legacyHandler = null;
        }
    }

    public CaptureHandler selectHandler(){
        // The root setting takes precedence over the SDK level. Above SDK 31 the accessibility
        // handler is used unless the setting turns it off. Between 21 and 30 media projection is
        // used, and below that the legacy handler.
        if (AppSettings2.getInstance().isRootCapture()) {
            if (rootHandler == null)
                rootHandler = new ScreenCaptureHandler2(context);
            current = rootHandler;
            FileLogger.log("get root capture handler");
        } else if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S && AppSettings2.getInstance().getBoolean("screen_capture_accessibility", true)) {
                if (accessibilityHandler == null)
                    accessibilityHandler = new AccessibilityCaptureHandler(context);
                current = accessibilityHandler;
            } else {
                if (projectionHandler == null)
                    projectionHandler = new ScreenCaptureHandler(context);
                current = projectionHandler;
            }
            FileLogger.log("get capture handler");
        } else {
            if (legacyHandler == null)
                legacyHandler = new ScreenOcrHandler(context);
            current = legacyHandler;
        }
        return current;
    }
}
