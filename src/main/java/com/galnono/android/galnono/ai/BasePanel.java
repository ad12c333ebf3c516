/*
 * Base for full-screen panels added straight to the WindowManager as overlay windows, with one
 * static instance each for the voice and screen types. init() must run before show() because it
 * creates the handler, window manager and layout params. show() and hide() flip the visible flag
 * and attach or detach the window, calling the subclass hooks prepare, onShow, onHide, onAttached
 * and onDetached around it. The visible and attached flags make repeated show, hide, attach and
 * detach calls no-ops.
 */
package com.galnono.android.galnono.ai;

import app.util2.AndroidVersion;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.WindowCutout;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.ScreenUtils;
import app.util2.ToastUtils;

public abstract class BasePanel extends FrameLayout {
    public static final int AI_TYPE_VOICE = 0;
    public static final int AI_TYPE_SCREEN = 1;

    /**
     * Latest panel of each type; create replaces it.
     */
    private static AIVoicePanel voicePanel;
    private static AIScreenPanel screenPanel;

    protected Context context = null;
    protected WindowManager windowManager;
    protected WindowManager.LayoutParams layoutParams;
    protected int screenWidth;
    protected int screenHeight;
    protected boolean visible = false;
    protected boolean attached = false;
    protected Handler handler = null;
    /**
     * Overlay type based on TYPE_PHONE; init may switch it for the lock screen.
     */
    protected int windowType = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE);

    public BasePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public static void createAll(Context context) {
        create(context, AI_TYPE_VOICE);
        create(context, AI_TYPE_SCREEN);
    }

    /**
     * A shown panel of the same type is hidden before a new one is inflated and initialised in its
     * place. Unknown types return null.
     */
    public static BasePanel create(Context context, int type) {
        if (AI_TYPE_VOICE == type) {
            if (voicePanel != null && voicePanel.isShown()) {
                voicePanel.hide();
            }
            voicePanel = (AIVoicePanel) LayoutInflater.from(context).inflate(R.layout.ai_panel, null);
            voicePanel.init();
            return voicePanel;
        } else if (AI_TYPE_SCREEN == type) {
            if (screenPanel != null && screenPanel.isShown()) {
                screenPanel.hide();
            }
            screenPanel = (AIScreenPanel) LayoutInflater.from(context).inflate(R.layout.ai_screen_panel, null);
            screenPanel.init();
            return screenPanel;
        }
        return null;
    }

    public static BasePanel get(int type) {
        // Every type other than voice returns the screen panel.
        return (type == AI_TYPE_VOICE) ? voicePanel : screenPanel;
    }

    public int getType() {
        return AI_TYPE_VOICE;
    }

    public int getIcon() {
        return R.drawable.ai_logo_search;
    }

    private void readScreenSize() {
        WindowManager windowMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowMgr.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    protected void attach() {
        // Adding the view only when not attached avoids adding the same view to the window manager
        // twice.
        if (!attached) {
            AndroidUtils.addViewInternal(windowManager, this, layoutParams, true, true);
            onAttached();
            FooApp.mainUiListener.onRefresh();
        }
        attached = true;
    }

    protected void prepare() {

    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A back key press closes the panel and is consumed; other key events, including the back
        // release, pass through.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            hide();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void hide() {
        if (!visible)
            return;

        // Called from another thread, hide reposts itself to the main handler and checks visible
        // again when it runs there.
        if (!AndroidUtils.isMainThread()) {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    hide();
                }
            });
            return;
        }

        detach();
        visible = false;
        onHide();
        AndroidUtils.forceGc();
    }

    public abstract void destroy();

    public void init() {
        handler = new Handler();
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        // The lock state is read once here, so the window type depends on whether the keyguard was
        // locked when init ran.
        if (ScreenUtils.isKeyguardLocked() && AppSettings2.getInstance().isShownOnLockScreen()) {
            windowType = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        }
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, windowType, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR, PixelFormat.TRANSPARENT);
        // On Android P and later the window may extend into display cutouts along the short edges.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.P) {
            WindowCutout.setCutoutMode(layoutParams, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        readScreenSize();
        setWillNotDraw(false);
    }

    protected void onHide() {

    }

    @Override
    public boolean isShown() {
        // Reports the panel's own visible flag, not whether the view is drawn, so static callers
        // see shown until hide runs.
        return visible;
    }

    protected void onShow() {

    }

    protected void onAttached() {

    }

    protected void onDetached() {

    }

    protected void detach() {
        // Removal happens only when attached, so detaching twice is harmless.
        if (attached) {
            AndroidUtils.removeViewImmediateInternal(windowManager, this, true);
            onDetached();
        }
        attached = false;

    }

    public void refresh() {
        // Rebuilds a shown panel by hiding and showing it again, so subclass show overrides run
        // again.
        if (!isShown())
            return;

        layoutParams.flags = layoutParams.flags & (~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        layoutParams.flags = layoutParams.flags & (~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        hide();
        show();
    }

    public void show() {
        if (visible) {
            return;
        }

        // Opens over a locked keyguard only when enabled in settings; otherwise the user is asked to unlock instead.
        if (ScreenUtils.isKeyguardLocked() && !AppSettings2.getInstance().isShownOnLockScreen()) {
            ToastUtils.show(R.string.action_unlock_view, Toast.LENGTH_LONG);
            return;
        }

        // Both flags are cleared so the panel takes touches and key events, such as back.
        layoutParams.flags = layoutParams.flags & (~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        layoutParams.flags = layoutParams.flags & (~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        setVisibility(VISIBLE);

        // prepare runs before the window is added, and visible is set before onShow so subclass
        // hooks see the panel as shown.
        prepare();

        attach();

        visible = true;

        onShow();
    }

    @Override
    public synchronized void onConfigurationChanged(Configuration newConfig) {
        if (!isShown())
            return;
        readScreenSize();
        refresh();
        ToastUtils.show(R.string.setting_restore_default, Toast.LENGTH_LONG);
    }

    protected void reattach() {
        // Layout updates apply only while attached; otherwise the new params take effect at the
        // next attach.
        if (attached) {
            AndroidUtils.updateViewSafe(windowManager, this, layoutParams);
        }
    }
}
