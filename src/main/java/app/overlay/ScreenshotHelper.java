package app.overlay;

import android.accessibilityservice.AccessibilityService;

import com.galnono.android.galnono.fvprocess.FooAccessibilityService;

import java.util.concurrent.Executor;

/**
 * Holds only static helpers. Being abstract just prevents instances.
 */
public abstract class ScreenshotHelper {

     public static void takeScreenshot(FooAccessibilityService service, int displayId, Executor executor, AccessibilityService.TakeScreenshotCallback callback) {
        service.takeScreenshot(displayId, executor, callback);
    }

}
