/*
 * Callbacks for a recognition run: start and stop, cancel, confirm, retry, failure, the result
 * texts with a bitmap and flags, and changes in rectangle validity.
 */
package app.capture;

import android.graphics.Bitmap;

import java.util.ArrayList;

public interface RecoListener {
    public void onCancel();

    public void onConfirm();

    public void onRetry();

    public void onFailed();

    public void onResult(ArrayList texts, Bitmap bitmap, boolean isNeedAdjust, boolean isStrictLayout, boolean isPreProcess, boolean isFromCamera);

    public void onRectValidChanged(boolean isValid);

    public void onStart();

    public void onStop();
}
