/*
 * Shows a draggable floating overlay button, kept as one shared instance, that drives screen
 * recording through ScreenRecorderManager and FloatingRecorderMenu. Settings choose what a tap, a
 * double tap and a long press do, using codes 0 stop, 1 pause, 3 menu and 2 none. updateIcon loads
 * these into mode, lastMode and state, and show and update call it before the button is placed. A
 * touch listener separates taps, long presses and drags: taps go through handleTap, and long
 * presses run from a 300 ms timer. Positions are stored in AppSettings2, clamped against the
 * GalnoNoService layout size, and snapped to a side after drags.
 */
package com.galnono.android.galnono.screencapture;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import callback.DismissListener2;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvprocess.GalnoNoService;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

public class ScreenRecorderFloatButton {
    /**
     * Largest movement, 4dp on each axis, for a touch to still count as a tap. It is much smaller
     * than edgeMargin, which decides when a touch becomes a drag.
     */
    private static final int touchSlop = ViewDimens.dpToPx(4);
    private static ScreenRecorderFloatButton instance;
    /**
     * Static flag set only after show has added the window and cleared by hide, so isRecording and
     * reattachView follow whether the button is on screen, not the recorder itself.
     */
    private static boolean recording;
    /**
     * 20dp in pixels, used three ways: as the drag distance that cancels the long press, as an
     * inset of twice its value from the right and bottom edges, and as an offset in
     * animateToEdge's left-or-right choice.
     */
    private int edgeMargin;
    private Context context;
    private Handler handler;
    private WindowManager.LayoutParams layoutParams;
    private ImageView cornerView;
    private ImageView stopButton;
    private WindowManager windowManager;
    private View floatView = null;
    /**
     * Double-tap window in milliseconds. When a double-tap action is set, a single tap's action is
     * held back this long.
     */
    private int clickInterval = 200;
    private long lastClickTime;
    private int mode;//when short operate a click
    private int lastMode;//when double click
    private int state;//when long touch
    /**
     * Action code chosen by handleTap for tapAction to run: mode for a single tap, lastMode for a
     * double tap.
     */
    private int targetMode;
    /**
     * Only update checks this flag; show, hide and touches ignore it.
     */
    private boolean enabled = false;
    /**
     * Set by pendingTapAction when the long press ran a real action, and cleared on each
     * ACTION_DOWN, so releasing that press is not also treated as a tap.
     */
    private boolean longPressFired = false;

    // action types: 1 = pause, 0 = stop, 3 = menu
    protected Runnable pendingTapAction = new Runnable() {

        @Override
        public void run() {
            // Long-press action, posted 300 ms after ACTION_DOWN and removed on release or on a
            // move beyond edgeMargin. It reads state, the long-press code. With code 2 it does
            // nothing and leaves longPressFired false, so a release before 500 ms can still end as
            // a tap.
            int st = state;
            longPressFired = st == 0 || st == 1 || st == 3;
            // For the pause code, every recorder is paused while any is recording; otherwise
            // stopFinishedRecorders is called instead.
            if (st == 1) {
                if (ScreenRecorderManager.getInstance().isAnyRecording()) {
                    ScreenRecorderManager.getInstance().pauseAll();
                } else {
                    ScreenRecorderManager.getInstance().stopFinishedRecorders();
                }
            } else if (st == 0) {
                ScreenRecorderManager.getInstance().stopAll();
            } else if (st == 3) {
                showMenu();
            }
        }
    };

    private ScreenRecorderFloatButton() {
        this.edgeMargin = ViewDimens.dpToPx(20);

        context = FooApp.context;
        // Every timer in this class is posted to this one handler, so removeCallbacks on it can
        // cancel them.
        handler = FooApp.mainHandler;

        // Inflated with no parent because the view becomes the root of its own overlay window,
        // added through WindowManager in show.
        floatView = ThemeLayoutInflater.from(context).inflate(R.layout.screen_record_stop_button, null);
        stopButton = floatView.findViewById(R.id.iv_stop);
        cornerView = floatView.findViewById(R.id.iv_corner);
        // Corner badge: the resume icon drawn at 14dp in a blue circle with a white filter.
        // updateIcon shows it only while a recorder exists.
        cornerView.setImageBitmap(ImageUtils.createCircleIcon(
                R.drawable.screenrecorder_goon, ViewDimens.dpToPx(14),
                ViewDimens.dpToPx(14), 0xFF0288D1, new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP)));

        // Wrap-content overlay that never takes focus, so key input stays with the window below,
        // and that may reach past the screen bounds while dragged.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                PixelFormat.TRANSPARENT);

        // Top-left gravity makes layoutParams.x and y offsets from the screen's top-left corner,
        // which the clamping, dragging and edge animation all assume.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        windowManager = (WindowManager) FooApp.context
                .getSystemService(Context.WINDOW_SERVICE);

        // Raw screen coordinates are used because the window itself moves under the finger, so
        // view-relative coordinates would shift during a drag.
        floatView.setOnTouchListener(new View.OnTouchListener() {
            private float mLastX;
            private float mLastY;
            private float mTouchStartX;
            private float mTouchStartY;
            private long startClickTime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                float eventX = event.getRawX();
                float eventY = event.getRawY();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mLastX = eventX;
                        mLastY = eventY;
                        mTouchStartX = eventX;
                        mTouchStartY = eventY;
                        // Start time for the 500 ms tap limit checked on release.
                        startClickTime = System.currentTimeMillis();
                        longPressFired = false;

                        /*
                         * wait some time to check it is a long touch!
                         */
                        handler.postDelayed(pendingTapAction, 300);
                        refreshAlpha(false);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Moves by the change since the previous event, not since the start point,
                        // so the window follows the finger step by step.
                        moveBy(event.getRawX() - mLastX,
                                event.getRawY() - mLastY);

                        mLastX = event.getRawX();
                        mLastY = event.getRawY();

                        FloatingRecorderMenu.getInstance().onTouchHover(eventX, eventY, MotionEvent.ACTION_MOVE);
                        // Only movement past edgeMargin, not touchSlop, cancels the long press, so
                        // a small wobble still lets it fire.
                        if (Math.abs(eventX - mTouchStartX) > edgeMargin
                                || Math.abs(eventY - mTouchStartY) > edgeMargin) {
                            // this is a move operation, do not handle long
                            // touch action anymore
                            handler.removeCallbacks(pendingTapAction);
                        }

                        break;

                    case MotionEvent.ACTION_UP:
                        // remove pending long touch operate
                        handler.removeCallbacks(pendingTapAction);
                        // If the menu claims the release or is open, the button goes back to its
                        // stored position and the menu collapses. Otherwise control falls through
                        // into the ACTION_CANCEL branch.
                        if (FloatingRecorderMenu.getInstance().onTouchHover(eventX, eventY, MotionEvent.ACTION_UP) || FloatingRecorderMenu.getInstance().isShown()) {
                            applyPosition();
                            FloatingRecorderMenu.getInstance().collapse();
                            break;
                        }
                    // Reached by a real cancel or by a release the menu did not take. Example with
                    // touchSlop 12px and edgeMargin 60px: moving 5px in 200 ms is a tap, moving
                    // 100px is a drag that snaps to a side, and moving 30px is neither and
                    // restores the stored position.
                    case MotionEvent.ACTION_CANCEL:
                        // remove pending long touch action
                        handler.removeCallbacks(pendingTapAction);
                        // A tap is under 500 ms, within touchSlop on both axes, and ran no
                        // long-press action.
                        if (!longPressFired
                                && System.currentTimeMillis() - startClickTime < 500
                                && Math.abs(eventX - mTouchStartX) < touchSlop
                                && Math.abs(eventY - mTouchStartY) < touchSlop) {
                            // it is a click operation
                            applyPosition();
                            handleTap();
                        } else if (Math.abs(eventX - mTouchStartX) > edgeMargin
                                || Math.abs(eventY - mTouchStartY) > edgeMargin) {
                            // move finished, auto scroll to edge
                            snapToEdge();
                        } else {
                            // Drag positions are saved only when an edge animation ends, so this
                            // puts the button back at its last stored position.
                            applyPosition();
                        }
                        break;
                }
                // Consuming every event keeps the whole gesture, including MOVE and UP, coming to
                // this listener.
                return true;
            }
        });
    }

    /**
     * Creates the one instance lazily on the first call, building its view and window parameters
     * at that point.
     */
    public static ScreenRecorderFloatButton getInstance() {
        if (instance == null) {
            instance = new ScreenRecorderFloatButton();
        }
        return instance;
    }

    /**
     * Reads the stored position, forces it into bounds and writes back any change. Only with
     * saveIfReset is the default position passed as a fallback, and callers treat null as having
     * no usable position. Example with width 1080 and edgeMargin 60: x 300 becomes 0, since the
     * left half snaps left; x 1000 becomes 960; x 700 stays. A y of -5 becomes 96dp.
     */
    private int[] clampPosition(boolean saveIfReset) {
        int[] def = null;
        // default position
        if (saveIfReset)
            def = AppSettings2.getInstance().getDefaultIconPosition();

        int values[] = AppSettings2.getInstance().getScreenRecordPausePosition(def);
        if (values == null) {
            return null;
        }

        // check whether the x and y is valid
        int screenWidth = GalnoNoService.getInstance().layoutState.width;
        int screenHeight = GalnoNoService.getInstance().layoutState.screenHeight;
        int x = values[0];
        int y = values[1];

        if (x < 0 || x <= screenWidth / 2) {
            x = 0;
        }

        if (x > screenWidth - edgeMargin * 2) {
            x = screenWidth - edgeMargin * 2;
        }

        if (y < 0)
            y = ViewDimens.dpToPx(96);

        if (y > screenHeight - edgeMargin * 2)
            y = screenHeight - edgeMargin * 2 - ViewDimens.dpToPx(96);

        // need to reset?
        if (x != values[0] || y != values[1]) {
            // Saving the corrected values means later reads already get the in-bounds position.
            LogUtil.logDebug("ScreenRecorderFloatButton", "###reset position### x=" + x + " y=" + y);
            AppSettings2.getInstance().setScreenRecordPausePosition(x, y);
            values[0] = x;
            values[1] = y;
        }

        return values;
    }

    public static boolean isRecording() {
        return recording;
    }

    // action types: 1 = pause, 0 = stop, 3 = menu
    private Runnable tapAction = new Runnable() {

        @Override
        public void run() {
            if (targetMode == 1) {
                if (ScreenRecorderManager.getInstance().isAnyRecording()) {
                    ScreenRecorderManager.getInstance().pauseAll();
                } else {
                    ScreenRecorderManager.getInstance().stopFinishedRecorders();
                }
            } else if (targetMode == 0) {
                ScreenRecorderManager.getInstance().stopAll();
            } else if (targetMode == 3) {
                showMenu();
            }
        }

    };

    /**
     * Chooses between a single and a double tap. With a double-tap action set, the first tap's
     * action waits clickInterval, and a second tap within that time cancels it and runs the
     * double-tap action at once. Example: taps at 0 and 150 ms run lastMode once; taps at 0 and
     * 250 ms run mode twice.
     */
    private void handleTap() {
        handler.removeCallbacks(pendingTapAction);
        // 2 means no double click action
        if (lastMode != 2) {
            long now = System.currentTimeMillis();
            if (now - lastClickTime < clickInterval) {
                handler.removeCallbacks(tapAction);
                targetMode = lastMode;
                tapAction.run();
            } else {
                targetMode = mode;
                handler.postDelayed(tapAction, clickInterval);
            }

        } else {
            // No double-tap action is set, so the single-tap action runs at once with no delay.
            targetMode = mode;
            tapAction.run();
        }
        // Updated after every tap, including the second tap of a double tap, so a third quick tap
        // counts as another double tap.
        lastClickTime = System.currentTimeMillis();
    }

    // animate to near edge
    private void snapToEdge() {
        animateToEdge(-1);
    }

    /**
     * A negative animateTime makes the duration depend on distance, so a full screen width takes
     * one second. The target is the left edge unless x plus edgeMargin passes the middle, in which
     * case it is width minus twice edgeMargin. Example with width 1080, edgeMargin 60 and x 300:
     * 360 does not pass 540, so the offset is -300 and the duration is 300*1000/1080 = 277 ms.
     */
    private void animateToEdge(int animateTime) {
        ValueAnimator va = ValueAnimator.ofInt(0, 100);
        va.setInterpolator(new LinearInterpolator());
        // Time is proportional to the separated pixel offsets
        int width = GalnoNoService.getInstance().layoutState.width;

        int offsetX = 0 - layoutParams.x;
        if (layoutParams.x + edgeMargin > width / 2) {
            offsetX = width - edgeMargin * 2 - layoutParams.x;
        }
        long time = Math.abs(offsetX) * 1000 / width;
        time = animateTime >= 0 ? animateTime : time;
        va.setDuration(time);

        final int initialX = layoutParams.x;

        final int totalOffsetX = offsetX;
        // The button stays fully opaque while it moves.
        refreshAlpha(false);
        // Each frame places x at i percent of the way from a fixed start. The last frame, at 100,
        // stores the position and restores the translucent alpha.
        va.addUpdateListener(animation -> {
            Integer i = (Integer) animation.getAnimatedValue();
            layoutParams.x = initialX + totalOffsetX * i / 100;
            AndroidUtils.updateViewInternal(windowManager, floatView, layoutParams, true);

            if (i == 100) {
                AppSettings2.getInstance().setScreenRecordPausePosition(layoutParams.x, layoutParams.y);
                refreshAlpha(true);
            }
        });

        va.start();
    }

    /**
     * Opens the menu at the clamped stored position, with the default as fallback, and keeps the
     * button opaque until the menu reports it was dismissed.
     */
    private void showMenu() {
        int[] values = clampPosition(true);
        FloatingRecorderMenu.getInstance().show(values[0], values[1]);
        refreshAlpha(false);
        FloatingRecorderMenu.getInstance().setOnDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                refreshAlpha(true);
            }
        });
    }

    /**
     * Puts the window at the stored, clamped position rather than wherever a drag left it, then
     * applies the translucent alpha.
     */
    public void applyPosition() {
        int[] values = clampPosition(true);
        layoutParams.x = values[0];
        layoutParams.y = values[1];

        AndroidUtils.updateViewInternal(windowManager, floatView, layoutParams, true);

        refreshAlpha(true);
    }

    public void hide() {
        // Does nothing when the button is not on screen, so recording keeps its value.
        if (!floatView.isShown())
            return;
        recording = false;
        AndroidUtils.removeViewInternal(windowManager, floatView, true);
        FloatingRecorderMenu.getInstance().collapse();
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    /**
     * Passes the change to the menu, then clamps the stored position again against the new layout
     * size. With no stored position it places the button at the default and animates it to a side
     * over 1000 ms.
     */
    public void onConfigurationChanged3(Configuration confg) {
        LogUtil.logDebug("ScreenRecorderFloatButton", "onConfigurationChanged is called");
        FloatingRecorderMenu.getInstance().onConfigurationChanged(confg);
        int values[] = clampPosition(false);
        if (values == null) {
            // move the button to edge
            applyPosition();
            animateToEdge(1000);
        } else {
            applyPosition();
        }
    }

    public void reattachView() {
        // Runs only while the button is shown: it removes the window and adds it again with the
        // current layoutParams.
        if (!isRecording()) {
            return;
        }

        AndroidUtils.removeViewInternal(windowManager, floatView, true);
        AndroidUtils.addViewInternal(windowManager, floatView, layoutParams, false, true);

    }

    private Runnable refreshAlphaAction = new Runnable() {

        @Override
        public void run() {
            refreshAlpha(true);
        }
    };

    /**
     * delay true applies the user's transparency setting; false makes the button fully opaque. The
     * preference is a transparency percentage: 50 gives alpha 0.5 and 20 gives 0.8. Any queued
     * refreshAlphaAction is cancelled first.
     */
    public void refreshAlpha(boolean delay) {
        int value = AppSettings2.getInstance().getIntPref("screen_record_button_trans", 50);
        float alpha = (100f - value) / 100f;

        handler.removeCallbacks(refreshAlphaAction);

        LogUtil.logDebug("ScreenRecorderFloatButton", "refreshAlpha " + (delay ? alpha : 1.0f));
        stopButton.setAlpha(delay ? alpha : 1.0f);
    }

    /**
     * Offsets are cut to whole pixels. Moves are ignored while the window is not shown.
     */
    protected void moveBy(float offsetX, float offsetY) {
        if (!floatView.isShown())
            return;

        layoutParams.x += (int) offsetX;
        layoutParams.y += (int) offsetY;

        AndroidUtils.updateViewInternal(windowManager, floatView, layoutParams, true);
    }

    /**
     * Loads the three action codes, then picks the icon from the tap code. For pause, the icon
     * shows resume while any recorder exists and pause otherwise. Every other code shows the
     * corner resume badge while a recorder exists.
     */
    public void updateIcon() {
        mode = AppSettings2.getInstance().getScreenRecordClickType();
        state = AppSettings2.getInstance().getScreenRecordLongClickType();
        lastMode = AppSettings2.getInstance().getScreenRecordDoubleClickType();
        if (mode == 1) {
            cornerView.setVisibility(View.GONE);
            if (ScreenRecorderManager.getInstance().hasRecorder()) {
                stopButton.setImageDrawable(ResourceUtil.getDrawable(R.drawable.screenrecorder_goon));
                stopButton.setBackgroundResource(R.drawable.screen_record_button_resume_bg);
            } else {
                stopButton.setImageDrawable(ResourceUtil.getDrawable(R.drawable.screenrecorder_pause));
                stopButton.setBackgroundResource(R.drawable.screen_record_button_pause_bg);
            }
        } else if (mode == 0) {
            stopButton.setImageDrawable(ResourceUtil.getDrawable(R.drawable.screenrecorder_stop));
            stopButton.setBackgroundResource(R.drawable.screen_record_button_stop_bg);
            cornerView.setVisibility(ScreenRecorderManager.getInstance().hasRecorder() ? View.VISIBLE : View.GONE);
        } else if (mode == 3) {
            stopButton.setImageDrawable(ResourceUtil.getDrawable(R.drawable.screenrecorder_menu));
            stopButton.setBackgroundResource(R.drawable.screen_record_button_pause_bg);
            cornerView.setVisibility(ScreenRecorderManager.getInstance().hasRecorder() ? View.VISIBLE : View.GONE);
        } else {
            stopButton.setImageDrawable(ResourceUtil.getDrawable(R.drawable.screenrecorder_recorder));
            stopButton.setBackgroundResource(R.drawable.screen_record_button_pause_bg);
            cornerView.setVisibility(ScreenRecorderManager.getInstance().hasRecorder() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns early when the button is already on screen or when tap and long press both have code
     * 2; the double-tap code is not checked. With no stored position the button starts at the
     * default and animates to a side over 1000 ms. recording is set only after the window is
     * added, and any exception is printed and leaves it unchanged.
     */
    public void show() {
        try {
        	LogUtil.logDebug("ScreenRecorderFloatButton", "ScreenRecorderFloatButton show called.");
        	
            if (floatView.isShown()) {
                return;
            }
            // first, update icon
            updateIcon();

            // no button when both click and long click have no action
            if (mode == 2) {
                if (state == 2) {
                    return;
                }
            }

            // second, load the position of float button
            int values[] = clampPosition(false);

            if (values == null) {
                // move the button to edge
                int[] values2 = AppSettings2.getInstance().getDefaultIconPosition();
                layoutParams.x = values2[0];
                layoutParams.y = values2[1];

                animateToEdge(1000);
            } else {
                layoutParams.x = values[0];
                layoutParams.y = values[1];
                refreshAlpha(true);
            }

            LogUtil.logDebug("ScreenRecorderFloatButton", "ScreenRecorderFloatButton pos " + layoutParams.x + ", " + layoutParams.y);

            AndroidUtils.addViewInternal(windowManager, floatView, layoutParams, false, true);

            recording = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignored until setEnabled(true). Otherwise it refreshes the icon and alpha, then hides the
     * button when tap and long press are both code 2 and shows it in every other case.
     */
    public void update() {
        if (!enabled)
            return;
        updateIcon();
        refreshAlpha(true);
        if (mode == 2 && state == 2) {
            hide();
        } else {
            show();
        }
    }
}
