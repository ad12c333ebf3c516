package app.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.util2.RootShell;

/**
 * Captures through a root shell. Selected when root capture is enabled.
 */
public class ScreenCaptureHandler2 extends BaseCaptureHandler{

    public ScreenCaptureHandler2(Context context) {
        super(context);
    }

    @Override
    public Bitmap captureBitmap(Rect region) {
        return RootShell.screenshot(region);
    }
}
