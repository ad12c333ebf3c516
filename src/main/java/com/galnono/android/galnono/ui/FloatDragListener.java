/*
 * Moves a floating window with the finger, turns short still touches into clicks and schedules a
 * long-press runnable. All offsets are measured from the touch point and window position recorded
 * on ACTION_DOWN. Once a move passes touch slop, the long press is cancelled and a round close
 * target is added as its own overlay window. The target turns to a highlight colour while the icon
 * is near it, and releasing there dismisses the owner. The target's Paint is created lazily and
 * shared with CircleIconView through getPaint. The target is removed on every release or cancel.
 */
package com.galnono.android.galnono.ui;

import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

class FloatDragListener implements View.OnTouchListener {
    final Runnable longPressRunnable;
    /**
     * One-element flag shared by reference with the creator. ACTION_DOWN clears it; once it is
     * true, moves are ignored and release skips the click and dismiss handling.
     */
    final boolean[] consumed;
    /**
     * Single-slot arrays hold the down time, the raw touch point and the window position for the
     * current gesture.
     */
    private long[] downTime;
    private int[] downRawPos;
    private int[] windowStartPos;
    int touchSlop;
    private boolean closeButtonAdded;
    private ImageView closeButton;
    private WindowManager.LayoutParams closeParams;
    private int closeSize;
    private int closeRadius;
    private int defaultColor;
    /**
     * Set by the last move that found the icon over the close target. Release dismisses only if
     * this and a fresh check both hold.
     */
    private boolean overCloseButton;
    private int[] location;
    /**
     * Created together with the close button and read by CircleIconView through getPaint, so it is
     * null until the first drag shows the button.
     */
    private Paint paint;
    final FooFloatWndUI owner;

    FloatDragListener(FooFloatWndUI owner, boolean[] consumed, Runnable r) {
        this.owner = owner;
        this.consumed = consumed;
        longPressRunnable = r;
        downTime = new long[1];
        downRawPos = new int[2];
        windowStartPos = new int[2];
        touchSlop = ViewDimens.getTouchSlop();
        closeButtonAdded = false;
        closeSize = ViewDimens.dpToPx(48);
        closeRadius = closeSize / 2;
        defaultColor = ResourceUtil.getColor2(R.color.black_80);
        overCloseButton = false;
        location = new int[2];
    }

    static Paint getPaint(FloatDragListener listener) {
        return listener.paint;
    }

    private void removeCloseButton() {
        // The flag keeps a later release or cancel from removing a view that is no longer
        // attached.
        if (closeButtonAdded && closeButton != null) {
            AndroidUtils.removeViewInternal(FooFloatWndUI.getWindowManagerOf(owner), closeButton, FooFloatWndUI.isForceFloat(owner));
            closeButtonAdded = false;
        }
    }

    // distance between the close button's centre and the floating icon's centre
    private boolean isOverCloseButton() {
        closeButton.getLocationOnScreen(location);
        int cx = location[0] + closeRadius;
        int cy = location[1] + closeRadius;

        int wx = owner.wndParams.x + ViewDimens.dpToPx(24);
        int wy = owner.wndParams.y + ViewDimens.dpToPx(24);
        int dx = Math.abs(cx - wx);
        int dy = Math.abs(cy - wy);
        // At 1 px per dp, a close centre at (300,124) and a window at (290,90) give wx 314 and wy
        // 114. That is dx 14, dy 10 and a distance of 17, which is under 38, so the icon counts as
        // over the target.
        int distance = (int) Math.sqrt(dx * dx + dy * dy);
        return distance < ViewDimens.dpToPx(38);
    }

    private void showCloseButton() {
        if (!closeButtonAdded) {
            // The view, paint and layout params are built on the first drag only and reused; later
            // drags add the same view again.
            if (closeButton == null) {
                paint = new Paint();
                paint.setColor(defaultColor);
                RectF oval = new RectF(0, 0, closeSize, closeSize);
                closeButton = new CircleIconView(FloatDragListener.this, owner.getContext(), oval);
                closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                closeButton.setImageResource(R.drawable.toolbar_close);
                closeButton.setColorFilter(ResourceUtil.getColor2(R.color.white));
                closeParams = new WindowManager.LayoutParams(closeSize, closeSize,
                        AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE),
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, PixelFormat.TRANSPARENT);
                closeParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            }
            AndroidUtils.addViewWithFlag(FooFloatWndUI.getWindowManagerOf(owner), closeButton, closeParams, FooFloatWndUI.isForceFloat(owner));
            closeButtonAdded = true;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                overCloseButton = false;
                consumed[0] = false;

                // Stops the parent from intercepting the rest of the gesture, so moves keep
                // reaching this listener.
                owner.requestDisallowInterceptTouchEvent(true);

                downTime[0] = System.currentTimeMillis();
                windowStartPos[0] = owner.wndParams.x;
                windowStartPos[1] = owner.wndParams.y;
                downRawPos[0] = (int) event.getRawX();
                downRawPos[1] = (int) event.getRawY();

                // The long press fires unless a move past touch slop or the release removes it
                // first.
                FooApp.mainHandler.postDelayed(longPressRunnable, ViewDimens.LONG_PRESS_TIMEOUT);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (consumed[0]) {
                    return true;
                }

                int rawX = (int) event.getRawX();
                int rawY = (int) event.getRawY();

                int dx = rawX - downRawPos[0];
                int dy = rawY - downRawPos[1];

                // The target is the start position plus the raw finger offset. For example, a
                // window at (100,200), a press at (150,250) and the finger at (180,240) give
                // moveTo(130,190).
                owner.moveTo(windowStartPos[0] + dx, windowStartPos[1] + dy, event.getAction() == MotionEvent.ACTION_UP);

                // Offsets are read back from wndParams after moveTo, so they reflect where the
                // window was actually placed.
                int tx = owner.wndParams.x - windowStartPos[0];
                int ty = owner.wndParams.y - windowStartPos[1];

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    owner.invalidate();
                }

                // Past touch slop on either axis the gesture is a drag: the long press is
                // cancelled and the close target is shown.
                if (Math.abs(tx) > touchSlop || Math.abs(ty) > touchSlop) {
                    FooApp.mainHandler.removeCallbacks(longPressRunnable);

                    showCloseButton();
                }

                // Without the close button on screen there is nothing to hit-test against.
                if (!closeButtonAdded) {
                    return true;
                }

                // The paint is changed and the button redrawn only when the colour actually
                // switches, not on every move.
                if (isOverCloseButton()) {
                    overCloseButton = true;
                    if (paint.getColor() != 0x82ff0000) {
                        paint.setColor(0x82ff0000);
                        closeButton.postInvalidate();
                    }
                } else {
                    overCloseButton = false;
                    if (paint.getColor() != defaultColor) {
                        paint.setColor(defaultColor);
                        closeButton.postInvalidate();
                    }
                }
            } else if ((event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)) {
                if (!consumed[0]) {
                    int tx = owner.wndParams.x - windowStartPos[0];
                    int ty = owner.wndParams.y - windowStartPos[1];
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        owner.invalidate();
                    }

                    // Counts as a tap only when released within 300 ms after moving less than
                    // touch slop on both axes.
                    if (System.currentTimeMillis() - downTime[0] < 300 && Math.abs(tx) < touchSlop && Math.abs(ty) < touchSlop) {
                        owner.iconClickListener.onClick(v);
                    }
                    FooApp.mainHandler.removeCallbacks(longPressRunnable);

                    // Dismissal needs the icon to have been over the target on the last move and
                    // still over it now; a cancel never dismisses.
                    if (event.getAction() == MotionEvent.ACTION_UP && overCloseButton && isOverCloseButton()) {
                        owner.dismiss();
                    }
                }

                // Runs even when consumed is set, so the close target never outlives the gesture.
                removeCloseButton();
            }
            return true;
        } catch (Exception e) {

        }

        return true;
    }
}
