/*
 * Runs a screenshot through a CaptureHandler picked by CaptureHandlerSelector and delivers the
 * bitmap either to a ScreenShotListener or, when none is set, as one CandidateData to the
 * service's actionHandler. The overlay listener gates each capture on capture permission and
 * keyguard state. The RecoListener hides the service's window views on confirm and shows them
 * again on stop, failure or cancel. setupController runs at construction and again before every
 * capture, rewiring only when the selector returns a different handler. release nulls the
 * selector, so it has to come after the last capture.
 */
package com.galnono.android.galnono.screencapture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.galnono.fvprocess.FVMainServiceWrapper;
import com.galnono.android.galnono.fvprocess.GalnoNoService;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.util.ArrayList;

import app.capture.CandidateData;
import app.capture.CaptureHandler;
import app.capture.CaptureHandlerSelector;
import app.capture.CaptureListener;
import app.capture.RecoListener;
import app.capture.ScreenCaptureHandler;

import app.util2.AndroidUtils;
import app.util2.LogUtil;
import app.util2.ScreenUtils;
import app.util2.ToastUtils;

public class ScreenShotter {
    private CaptureHandlerSelector screenShotHelper = null;
    private CaptureHandler controller = null;
    private FVMainServiceWrapper host = null;
    private GalnoNoService service;
    private Context context;
    /**
     * When set, this takes the raw bitmap, which skips the status-bar crop and candidate delivery.
     */
    private ScreenShotListener listener = null;
    private int pendingCount = 0;

    public interface ScreenShotListener {
        void onBitmapReady(Bitmap bitmap);
        void onFinished();
    }

    public ScreenShotter(Context ctx, GalnoNoService service) {
        context = ctx;
        this.service = service;
        host = service.actionHandler;
        screenShotHelper = new CaptureHandlerSelector(ctx);
        setupController();
    }


    private void setupController() {
        CaptureHandler newController = screenShotHelper.selectHandler();
        // Compared by identity: the same handler keeps the listeners already attached, while a new
        // one is disabled and wired afresh.
        if (controller == newController) {
            return;
        }
        controller = newController;
        controller.setEnabled(false);
        controller.setOverlayListener(new CaptureListener() {

            @Override
            public void setActive(boolean active) {
                // Only activation is forwarded, and setActive(false) does nothing.
                if (active && service.actionHandler != null) {
                    service.actionHandler.setEnabled(true);
                }
            }

            @Override
            public void cancel() {
                com.galnono.android.galnono.fvprocess.FooAccessibilityService.cancelCapture();
            }

            @Override
            public boolean isReady() {

                // While capture permission is still needed, this asks the actionHandler via
                // sendTwoFlags, shows a toast and returns false, which blocks the capture; the
                // toast text asks for unlocking as well when the keyguard is locked.
                if (service.needsCapturePermission()) {
                    if (service.actionHandler != null) {
                        service.actionHandler.sendTwoFlags(true, true);
                    }

                    //check whether keyguard locked
                    if (!ScreenUtils.isKeyguardLocked()) {
                        ToastUtils.show(R.string.ocr_allow_permission, Toast.LENGTH_LONG);
                    } else {
                        ToastUtils.show(R.string.ocr_unlock_allow_permission, Toast.LENGTH_LONG);
                    }

                    return false;
                }
                // With permission granted, a locked keyguard only triggers a warning toast, and
                // the capture still proceeds.
                if (ScreenUtils.isKeyguardLocked()) {
                    ToastUtils.show(R.string.ocr_unlock_allow_permission, Toast.LENGTH_LONG);
                }

                return true;
            }

        });
        controller.setListener(new RecoListener() {

            @Override
            public void onStop() {
                // Window views are always shown again from the main thread, whatever thread
                // reports the stop.
                AndroidUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        service.setWindowViewsShown(true);
                    }
                });
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onResult(final ArrayList texts, Bitmap bmp,boolean start, boolean isFromNet, boolean isRealTime, boolean realTimeFinished) {
                if (bmp != null) {
                    String fmt = AppSettings2.getInstance().getScreenshotFormat();
                    if (fmt.equals("JPEG")) {
                        Bitmap.Config cfg = bmp.getConfig();
                    }

                    // A listener receives the full, uncropped bitmap, and the method returns
                    // before any candidate is built.
                    if (listener != null) {
                        listener.onBitmapReady(bmp);
                        return;
                    }

                    try {
                        if (!AppSettings2.getInstance().getBoolean("screen_capture_keep_noti_bar", false)) {
                            // The service timeout is used as the number of top rows to cut off,
                            // e.g. 1080x2400 with 60 becomes 1080x2340 starting at y = 60. If the
                            // cut is impossible, such as 60 or more rows on a 60-pixel bitmap,
                            // createBitmap throws, the error is printed and the bitmap stays
                            // uncropped.
                            int timeout = service.getTimeout();
                            if (timeout > 0) {
                                bmp = Bitmap.createBitmap(bmp, 0, timeout, bmp.getWidth(), bmp.getHeight() - timeout);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    ArrayList<CandidateData> list = new ArrayList<>();
                    if (bmp != null) {
                        CandidateData data = new CandidateData(null, bmp, true);
                        data.bounds = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                        // Bounds cover the whole bitmap, and the bitmap's hashCode serves as the
                        // candidate index.
                        data.index = bmp.hashCode();
                        list.add(data);
                    }
                    if (list.size() > 0) {
                        LogUtil.logDebug("ScreenShotter", "##########onResult to show candidata dialog");
                        // The actionHandler is read at delivery time rather than taken from the
                        // host field saved in the constructor; if it is null, the result is
                        // dropped.
                        FVMainServiceWrapper current = service.actionHandler;
                        if (current == null) {
                            return;
                        }
                        // A locked handler receives sendList, any other receives sendListDefault.
                        if (current.isLocked()) {
                            current.sendList(list);
                        } else {
                            LogUtil.logDebug("ScreenShotter", "##########onResult to show candidata dialog2");
                            current.sendListDefault(list);
                        }
                    }
                }
            }

            @Override
            public void onRetry() {

            }

            @Override
            public void onRectValidChanged(boolean b) {

            }

            @Override
            public void onConfirm() {
                // Views hidden here are shown again by onStop, onFailed or onCancel.
                if (!AppSettings2.getInstance().getBoolean("screen_capture_keep_icon", false)) {
                    service.setWindowViewsShown(false);
                }
            }

            @Override
            public void onFailed() {
                // On failure the views are restored after a 100 ms delay rather than at once.
                AndroidUtils.postToMainDelayed(new Runnable() {
                    @Override
                    public void run() {
                        service.setWindowViewsShown(true);
                    }
                }, 100);
            }

            @Override
            public void onCancel() {
                AndroidUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        service.setWindowViewsShown(true);
                    }
                });
                // Only cancel reports onFinished; a successful capture gives the listener just
                // onBitmapReady.
                if (listener != null) {
                    listener.onFinished();
                }
            }

        });
        // A ScreenCaptureHandler is limited to one image at a time.
        if (controller instanceof ScreenCaptureHandler) {
            ((ScreenCaptureHandler) controller).setMaxImages(1);
        }
    }

    public void startCapture() {
        startCaptureRegion(null);
    }

    public void startCaptureRegion(Rect rect) {
        // The handler is re-selected first, so a change in the selector's choice is wired before
        // capturing; startCapture passes a null rect.
        setupController();
        controller.startCapture(rect);
    }

    public void release() {
        // The null check lets release be called twice without error.
        if (screenShotHelper != null) {
            screenShotHelper.release();
            screenShotHelper = null;
        }
    }

    public void setListener(ScreenShotListener l) {
        listener = l;
    }
}
