/*
 * Plays a finished screen recording in a full-screen overlay window that pops in with a scale
 * animation. init must run first: it wires the video widget, stores the path and builds the layout
 * params. show then loads the video, picks the window type from the keyguard state, adds the view
 * and asks the main UI service's remote side to refresh. dismiss is reached by the back key, by
 * playback completing or by a caller. It removes the window and destroys the widget. The shown
 * flag makes show and dismiss return early when repeated, and it gates config changes and
 * window-type switches.
 */
package com.galnono.android.galnono.screencapture;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.FVVideoWidget;

import app.util2.AndroidUtils;
import app.util2.ScreenUtils;

public class ScreenRecorderResultPreview extends FooInternalUI {

    private FVVideoWidget videoWidget = null;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private String videoPath = null;
    private Context hostContext = null;

    private boolean shown;

    public ScreenRecorderResultPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void dismiss() {
        // super.dismiss() runs before the shown check, so it is called even when the preview is
        // not attached.
        super.dismiss();
        if (!shown) {
            return;
        }
        shown = false;
        AndroidUtils.removeViewImmediateInternal(windowManager, this, true);
        // The widget is destroyed after its window is removed, so a later show needs a widget that
        // can still play.
        videoWidget.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent paramKeyEvent) {
        if (KeyEvent.KEYCODE_BACK == paramKeyEvent.getKeyCode() && paramKeyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            dismiss();
        }
        return super.dispatchKeyEvent(paramKeyEvent);
    }

    @Override
    public void onConfigChanged(Configuration c) {
        // Configuration changes reach the widget only while the preview is attached.
        if (!shown) {
            return;
        }
        videoWidget.onConfigChange(c);
    }

    public void init(Context c, String path) {
        videoWidget = findViewById(R.id.video_widget);
        videoWidget.initViews();
        // When playback finishes, the preview closes itself.
        videoWidget.setVideoCompleteListener(new FVVideoWidget.VideoCompleteListener() {
            @Override
            public void onComplete() {
                dismiss();
            }
        });
        videoPath = path;
        hostContext = c;
        windowManager = (WindowManager) FooApp.context.getSystemService("window");
        // Full screen and hardware-accelerated, laid out in screen space with decor insets, and
        // centred. The type set here is replaced in show.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE), WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, -2);
        layoutParams.gravity = Gravity.CENTER;
    }

    public void switchToPhoneWindow() {
        if (!shown) {
            return;
        }

        // Acts only when the type really changes. The view is then removed and re-added with the
        // new params, and the remote refresh afterwards is best effort, with failures only
        // printed.
        if (layoutParams.type != AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE)) {
            layoutParams.type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE);
            AndroidUtils.removeViewImmediateInternal(windowManager, this, true);
            AndroidUtils.addViewInternal(windowManager, this, layoutParams, false, true);
            try {
                FVMainUIService.getInstance().getRemoteService().refresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void switchToOverlayWindow(boolean sendEvent) {
        if (!shown) {
            return;
        }
        // Mirrors switchToPhoneWindow with the TYPE_SYSTEM_ERROR overlay type; like it, it does
        // nothing while not shown.
        if (layoutParams.type != AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR)) {
            layoutParams.type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
            AndroidUtils.removeViewImmediateInternal(windowManager, this, true);
            AndroidUtils.addViewInternal(windowManager, this, layoutParams, false, true);
            try {
                FVMainUIService.getInstance().getRemoteService().refresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isShown() {
        return this.shown;
    }

    public void show() {
        if (shown) {
            return;
        }

        // The video is loaded before shown is set and before the window is added.
        videoWidget.setVideo(videoPath, true, true);

        shown = true;
        // Above the lock screen the preview uses the TYPE_SYSTEM_ERROR overlay type; otherwise it
        // uses TYPE_PHONE.
        if (!ScreenUtils.isKeyguardLocked()) {
            layoutParams.type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE);
        } else {
            layoutParams.type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        }

        AndroidUtils.addViewInternal(windowManager, this, layoutParams, false, true);
        try {
            // Here the refresh is skipped when no remote service is available; any exception is
            // printed.
            if (FVMainUIService.getInstance().getRemoteService() != null) {
                FVMainUIService.getInstance().getRemoteService().refresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Grows the widget from 30% to full size around its centre over 200 ms, easing in and out.
        ScaleAnimation sa = new ScaleAnimation(0.3f, 1f, 0.3f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa.setDuration(200);
        sa.setInterpolator(new AccelerateDecelerateInterpolator());
        videoWidget.startAnimation(sa);
    }
}
