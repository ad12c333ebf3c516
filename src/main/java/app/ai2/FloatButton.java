/*
 * Floating overlay button shown in its own window above other apps, which the user can drag, tap
 * or long-press. Subclasses choose where it sits through computePosition, keep a dragged position
 * through setPosition, and react through onClick and onLongPress. The touch listener built in the
 * constructor turns raw screen coordinates into drag moves, taps and long presses, using the
 * shared main handler to delay the long-press and click callbacks. show, hide and reattach add,
 * remove and re-add the view through the WindowManager, guarded by a static flag shared by every
 * instance.
 */
package app.ai2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.DisplayUtil;
import app.util2.LogUtil;
import app.util2.ViewDimens;

public abstract class FloatButton {
    protected Context context;
    private WindowManager windowManager;
    private View floatView = null;
    /**
     * Set true by show() once the view is added and cleared by hide(); isHidden returns it, and
     * being static, all instances read and write the same value.
     */
    private static boolean hidden = false;
    private ImageView icon;
    private int screenWidth;
    private int screenHeight;

    private WindowManager.LayoutParams layoutParams;
    /**
     * Distance in pixels from the touch-down point beyond which a gesture is a drag: it cancels
     * the pending long press and makes the release store the new position.
     */
    private int moveThreshold = ViewDimens.dpToPx(40);
    private Handler handler;
    private long lastClickTime;
    /**
     * Milliseconds within which a second tap runs onClick at once instead of waiting.
     */
    private int doubleClickInterval = 200;

    /**
     * A touch staying within this many pixels of its down point on both axes can still count as a
     * tap.
     */
    private static final int touchSlop = ViewDimens.dpToPx(4);

    protected Runnable longPressTask = new Runnable() {
        @Override
        public void run() {
            onLongPress();
        }
    };

    private Runnable clickTask = new Runnable() {
        @Override
        public void run() {
            onClick();
        }
    };


    protected abstract void onLongPress();

    protected abstract void onClick();

    protected abstract int[] computePosition();

    protected abstract void setPosition(int x, int y);


    public FloatButton(Context context) {
        this.context = context;
        // All delayed tasks are posted to this shared main-thread handler, so removeCallbacks must
        // use the same handler to cancel them.
        this.handler = FooApp.mainHandler;

        floatView = ThemeLayoutInflater.from(context).inflate(R.layout.float_button, null);
        icon = floatView.findViewById(R.id.iv_icon);

        screenWidth = DisplayUtil.getDisplayWidth(context);
        screenHeight = DisplayUtil.getDisplayHeight(context);
        // FLAG_NOT_FOCUSABLE leaves key input with the windows beneath, and FLAG_LAYOUT_NO_LIMITS
        // lets the window sit partly off screen, which is why drags go through clampToScreen.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.WRAP_CONTENT
        );
        // With top-left gravity, layoutParams.x and y are pixel offsets from the screen's top-left
        // corner.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        floatView.setOnTouchListener(new View.OnTouchListener() {
            private long downTime = 0;
            private float downRawX;
            private float downRawY;
            private float lastRawX;
            private float lastRawY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                float currentRawX = event.getRawX();
                float currentRawY = event.getRawY();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        lastRawX = currentRawX;
                        lastRawY = currentRawY;
                        downRawX = currentRawX;
                        downRawY = currentRawY;
                        downTime = System.currentTimeMillis();
                        // The long press fires 300 ms after touch-down unless a large move or the
                        // release cancels it first.
                        handler.postDelayed(longPressTask, 300);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Each step is measured from the previous event, not the down point, so
                        // the window follows the finger incrementally.
                        moveBy(event.getRawX() - lastRawX, event.getRawY() - lastRawY);
                        lastRawX = event.getRawX();
                        lastRawY = event.getRawY();
                        if (Math.abs(currentRawX - downRawX) > moveThreshold || Math.abs(currentRawY - downRawY) > moveThreshold) {
                            handler.removeCallbacks(longPressTask);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        handler.removeCallbacks(longPressTask);
                        // A release within 300 ms and under touchSlop on both axes is a tap; the
                        // button snaps back to its computed position before the click logic runs.
                        if (System.currentTimeMillis() - downTime < 300
                                && Math.abs(currentRawX - downRawX) < touchSlop
                                && Math.abs(currentRawY - downRawY) < touchSlop) {
                            refreshPosition();
                            handleTap();
                        } else if (Math.abs(currentRawX - downRawX) > moveThreshold
                                || Math.abs(currentRawY - downRawY) > moveThreshold) {
                            // After a drag beyond moveThreshold the current window position is
                            // handed to the subclass to keep; smaller drags fall through and snap
                            // back to computePosition.
                            setPosition(layoutParams.x, layoutParams.y);
                        } else {
                            refreshPosition();
                        }
                        break;
                }
                return true;
            }
        });
    }

    private void handleTap() {
        handler.removeCallbacks(longPressTask);
        // Taps at 0 ms and 150 ms: the first posts onClick for 200 ms later, the second lands
        // inside the interval, so it removes that post and runs onClick at once, giving a single
        // call. A lone tap runs onClick after 200 ms.
        if (System.currentTimeMillis() - lastClickTime < doubleClickInterval) {
            handler.removeCallbacks(clickTask);
            clickTask.run();
        } else {
            handler.postDelayed(clickTask, doubleClickInterval);
        }
        lastClickTime = System.currentTimeMillis();
    }

    private boolean clampToScreen() {
        boolean changed = false;
        if (layoutParams.x < 0) {
            layoutParams.x = 0;
            changed = true;
        }
        // The right edge is only checked once the width is non-zero, that is after layout; before
        // then only the left edge is clamped.
        int w = floatView.getWidth();
        int h = floatView.getHeight();
        if (w > 0 && layoutParams.x > screenWidth - w) {
            layoutParams.x = screenWidth - w;
            changed = true;
        }
        // Bottom is clamped before top, so a view taller than the screen ends at y = 0: with
        // screenHeight 100 and height 150, y first becomes -50, then 0.
        if (layoutParams.y > screenHeight - h) {
            layoutParams.y = screenHeight - h;
            changed = true;
        }
        if (layoutParams.y < 0) {
            layoutParams.y = 0;
            changed = true;
        }
        return changed;
    }

    public void refreshPosition() {
        // Moves the window to the subclass's computed position, discarding any drag offset not
        // passed to setPosition.
        int[] pos = computePosition();
        layoutParams.x = pos[0];
        layoutParams.y = pos[1];
        AndroidUtils.updateViewInternal(windowManager, floatView, layoutParams, true);
    }

    public void hide() {
        // Does nothing unless show() has set the flag.
        if (!hidden) return;
        hidden = false;
        AndroidUtils.removeViewInternal(windowManager, floatView, true);
    }

    public boolean isHidden() {
        return hidden;
    }

    public void onConfigurationChanged4(Configuration newConfig) {
        LogUtil.logError("FloatButton", "onConfigurationChanged is called");
        // Re-reads the display size because a configuration change such as rotation alters the
        // bounds clampToScreen uses.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        LogUtil.logError("FloatButton", "onConfigurationChanged screen width = " + screenWidth + ", screen height = " + screenHeight);

        // A position pushed back inside the new bounds goes to setPosition before refreshPosition
        // recomputes the position from the subclass.
        if (clampToScreen()) {
            setPosition(layoutParams.x, layoutParams.y);
        }
        refreshPosition();
    }

    public void reattach() {
        LogUtil.logDebug("FloatButton", "###readdd");
        // Acts only while the flag marks the view as shown, removing it before adding it again.
        if (this.isHidden()) {
            LogUtil.logDebug("FloatButton", "###readdd 1");
            AndroidUtils.removeViewInternal(windowManager, floatView, true);
            AndroidUtils.addViewInternal(windowManager, floatView, layoutParams, true, true);
        }
    }

    protected void moveBy(float dx, float dy) {
        // Drag events are ignored while the view is not shown; the int casts truncate, so a 2.7 px
        // step moves 2 px.
        if (!floatView.isShown()) return;
        layoutParams.x += (int) dx;
        layoutParams.y += (int) dy;
        clampToScreen();
        AndroidUtils.updateViewInternal(windowManager, floatView, layoutParams, true);
    }

    public void setIconResource(int resourceId) {
        icon.setImageResource(resourceId);
    }

    public void setIconBitmap(Bitmap bitmap) {
        icon.setImageBitmap(bitmap);
    }

    public void setVisibility(int visibility) {
        floatView.setVisibility(visibility);
    }

    public void show() {
        // The position is recomputed on every show; if adding the view throws, the error is
        // printed and the flag stays false.
        try {
            if (!hidden) {
                int[] pos = computePosition();
                layoutParams.x = pos[0];
                layoutParams.y = pos[1];

                AndroidUtils.addViewInternal(windowManager, floatView, layoutParams, true, true);
                hidden = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
