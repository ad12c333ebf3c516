/*
 * Darkens the device while this activity runs. It drops the window brightness to zero, hides the
 * system bars and adds a full-size black overlay window. The blackout ends on a screen-off or
 * screen-on event from a listener registered with FooActionReceiver, on a successful fingerprint
 * match, or on a pause while the keyguard is unlocked. finish() and onDestroy() run the same
 * cleanup of the cancellation signal, listener and overlay. Each step nulls its field, so
 * whichever method runs second skips what was already released.
 */
package com.galnono.android.galnono;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import app.accessibility.ScreenLocker;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.ScreenUtils;

import callback.ReceiverCallback;

import com.galnono.android.FooActionReceiver;
import com.galnono.android.fooclasses.BaseActivity;
import com.galnono.android.galnono.fvvideoplayer.R;

public class LockScreenActivity extends BaseActivity {

    /**
     * Writes the value straight into the window's LayoutParams; 0f here asks for the darkest
     * setting while this window is showing.
     */
    public void setScreenBrightness(float brightness) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = brightness;
        window.setAttributes(lp);
    }

    @Override
    public void finish() {
        // Cancelling stops the scan started in onCreate, and nulling the field lets the repeat of
        // this cleanup in onDestroy skip it.
        if (fingerprintCancel != null) {
            fingerprintCancel.cancel();
            fingerprintCancel = null;
        }

        if (screenReceiver != null) {
            FooActionReceiver.removeGlobalListener(screenReceiver);
            screenReceiver = null;
        }

        // Both fields are nulled together, so the overlay is removed through the WindowManager
        // that added it, at most once.
        if (windowManager != null) {
            AndroidUtils.removeViewSafe(windowManager, blockerView);
            windowManager = null;
            blockerView = null;
        }

        super.finish();
        // R.anim.no_anim is used for both directions, so closing shows no transition.
        overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
    }

    /**
     * All four fields are set in onCreate and released by finish or onDestroy, whichever runs
     * first.
     */
    private ReceiverCallback screenReceiver;
    private WindowManager windowManager;
    private View blockerView;
    private CancellationSignal fingerprintCancel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A screen-off and a screen-on event both end the activity, so the blackout lasts only
        // until the display state next changes.
        screenReceiver = new ReceiverCallback() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_OFF.equals(action) || Intent.ACTION_SCREEN_ON.equals(action)) {
                    LockScreenActivity.this.finish();
                }
            }
        };

        setScreenBrightness(0f);
        Window window = getWindow();

        window.getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_FULLSCREEN // 隐藏状态栏
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // 隐藏导航栏
            | View.SYSTEM_UI_FLAG_IMMERSIVE // 沉浸模式
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION // 布局延伸到导航栏区域
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN // 布局延伸到状态栏区域
        );

        // Teardown must undo this registration; both finish and onDestroy call
        // removeGlobalListener.
        FooActionReceiver.addListener(3, screenReceiver);

        windowManager = getWindowManager();
        // A second full-size window covers the activity. Its type comes from overlayWindowType
        // given TYPE_SYSTEM_ERROR, and FLAG_NOT_FOCUSABLE keeps key input away from it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT,
            AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR),
            WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSPARENT);

        // The overlay window carries its own zero brightness, so the dimming holds while it is on
        // top.
        params.screenBrightness = 0.0f;

        blockerView = new View(this);
        blockerView.setBackgroundColor(ResourceUtil.getColor2(R.color.black));

        AndroidUtils.addViewToWindow(windowManager, blockerView, params);

        // If the API level is below M or the device lacks the security, hardware or
        // enrolled-fingerprint conditions, no scan starts and only a screen event or onPause can
        // end the blackout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(this);
            if (ScreenUtils.isDeviceSecure() && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
                // Scanning runs until success, error, or cancellation at teardown.
                // Failures and errors are ignored and leave the screen dark.
                fingerprintCancel = new CancellationSignal();
                fingerprintManager.authenticate(null, 0, fingerprintCancel, new FingerprintCallback(), null);
            }
        }
    }

    /**
     * As an inner class, its finish() call reaches the enclosing activity; only a successful match
     * has an effect.
     */
    class FingerprintCallback extends FingerprintManagerCompat.AuthenticationCallback {
        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            // 处理认证成功事件
            finish();
        }

        @Override
        public void onAuthenticationFailed() {
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        }
    }

    @Override
    protected void onDestroy() {
        ScreenLocker.restoreScreenSettings();
        super.onDestroy();

        if (fingerprintCancel != null) {
            fingerprintCancel.cancel();
            fingerprintCancel = null;
        }

        if (screenReceiver != null) {
            FooActionReceiver.removeGlobalListener(screenReceiver);
            screenReceiver = null;
        }

        if (windowManager != null) {
            AndroidUtils.removeViewSafe(windowManager, blockerView);
            windowManager = null;
            blockerView = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
         super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While the keyguard is locked, a pause leaves the activity running; once the device is
        // unlocked, leaving the foreground ends it.
        if (!ScreenUtils.isKeyguardLocked()) {
            finish();
        }
    }
}
