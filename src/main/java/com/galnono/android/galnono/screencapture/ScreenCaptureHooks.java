/*
 * Hooks the screen-capture flow to GalnoNoService. isReady reports false only when the service
 * exists and is ready. In that case it sends two true flags and shows a permission toast, using
 * the unlock variant while the keyguard is locked. In every other case it returns true, first
 * resetting the idle timeout and showing the unlock toast if an existing service is not ready and
 * the screen is locked. setActive enables the action handler only for true.
 */
package com.galnono.android.galnono.screencapture;

import android.widget.Toast;
import app.capture.CaptureListener;
import app.util2.ScreenUtils;
import app.util2.ToastUtils;

import com.galnono.android.galnono.fvprocess.FooAccessibilityService;
import com.galnono.android.galnono.fvprocess.GalnoNoService;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ScreenCaptureHooks implements CaptureListener {

    @Override
    public boolean isReady() {
        GalnoNoService fvs = GalnoNoService.getInstance();
        if (fvs != null) {
            if (fvs.isReady()) {
                fvs.actionHandler.sendTwoFlags(true, true);
                if (!ScreenUtils.isKeyguardLocked()) {
                    ToastUtils.show(R.string.ocr_allow_permission, Toast.LENGTH_LONG);
                } else {
                    ToastUtils.show(R.string.ocr_unlock_allow_permission, Toast.LENGTH_LONG);
                }
                return false;
            } else {
                fvs.resetIdleTimeout();
                if (ScreenUtils.isKeyguardLocked()) {
                    ToastUtils.show(R.string.ocr_unlock_allow_permission, Toast.LENGTH_LONG);
                    return true;
                }
            }
        }
        return true;
    }

    @Override
    public void setActive(boolean active) {
        if (active) {
            GalnoNoService fvs = GalnoNoService.getInstance();
            if (fvs != null) {
                fvs.actionHandler.setEnabled(true);
            }
        }
    }

    @Override
    public void cancel() {
        FooAccessibilityService.getInstance();
    }
}
