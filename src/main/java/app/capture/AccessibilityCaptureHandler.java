package app.capture;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;

import com.galnono.android.FooApp;

import app.util2.LogUtil;

public class AccessibilityCaptureHandler extends ScreenCaptureHandler2 {
    private Bitmap screenshot = null;
    private Object captureLock = new Object();

    public AccessibilityCaptureHandler(Context context) {
        super(context);
    }

    /**
     * Blocks the calling thread for up to 5 seconds, so it must not run on the main thread. It
     * returns whatever the screenshot field holds when the wait ends.
     */
    @Override
    public Bitmap captureBitmap(Rect cropRect) {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Below Android R, nothing is captured and the current screenshot field is returned
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            FooApp.mainUiListener.takeScreenshot(new AccessibilityService.TakeScreenshotCallback() {
                @Override
                public void onFailure(int arg0) {
                    LogUtil.logErrorForce("AccessibilityCaptureHandler","onFailure "+arg0);
                    synchronized (captureLock) {
                        captureLock.notify();
                    }
                }

                @Override
                public void onSuccess(final AccessibilityService.ScreenshotResult arg0) {
                    // A bitmap wrapping a hardware buffer cannot have its pixels read, so it is
                    // copied to a software ARGB_8888 bitmap below.
                    Bitmap bmp = Bitmap.wrapHardwareBuffer(arg0.getHardwareBuffer(), arg0.getColorSpace());
                    if (cropRect != null) {
                        // cropRect must lie inside the screenshot, or createBitmap throws.
                        bmp = Bitmap.createBitmap(bmp, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
                    }
                    if (bmp != null) {
                        screenshot = bmp.copy(Bitmap.Config.ARGB_8888,false);
                        synchronized (captureLock) {
                            captureLock.notify();
                        }
                    }

                }
            });
            // Wait up to 5 seconds for the screenshot callback
            synchronized (captureLock) {
                try {
                    captureLock.wait(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return screenshot;
    }
}
