/*
 * SwipeRefreshLayout that lets a RunnableHost decide when pull-to-refresh may start, and that can
 * paint rounded corners and a border over its children. dispatchTouchEvent records multi-touch
 * state and locks each gesture's direction before the base class sees the event. canChildScrollUp
 * reads that state, so a refresh can only start from a single-finger gesture that is unlocked or
 * locked downward. A refresh shows the spinner and posts a runnable to the host that hides it
 * again; without a host, the spinner is hidden at once.
 */
package com.galnono.android.galnono;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.core.view.MotionEventCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galnono.android.galnono.fvvideoplayer.R;

import app.model.RunnableHost;

import app.util2.ResourceUtil;
import app.util2.ViewDimens;

public class FVSwipeRefreshLayout extends SwipeRefreshLayout {
    public FVSwipeRefreshLayout(Context context) {
        super(context);
        initView();
    }

    /**
     * Created on the first draw while clipRounded is set, and reshaped to the new size afterwards
     * in onSizeChanged.
     */
    private Path clipPath = null;
    boolean showStroke = false;

    private int downX;

    private int downY;
    Paint strokePaint;
    Paint clearPaint;
    private boolean directionLocked = false;
    private int lockedDirection = 0; //0: down or none, 1: up, 2: right, 3: left
    /**
     * True while two or more pointers are down; it makes canChildScrollUp return true, which
     * blocks a refresh.
     */
    boolean multiTouch = false;

    RunnableHost dragRefreshInterface = null;
    private boolean clipRounded = false;

    private Paint createClearPaint() {
        Paint p = new Paint();
        p.setColor(0);
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        return p;
    }

    /**
     * Locks the gesture direction once the pointer has moved beyond the touch slop from its down
     * point. The larger axis wins and a tie counts as vertical. For example, with down at
     * (100,100), a move to (130,110) and a slop of 16, dx 30 exceeds dy 10 and x grew, so
     * lockedDirection becomes 2 (right). The lock lasts until the next ACTION_DOWN.
     */
    private void detectDirection(MotionEvent event) {
        if (event.getActionIndex() == 0) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = (int) event.getX();
                    downY = (int) event.getY();
                    directionLocked = false;
                    return;
                case MotionEvent.ACTION_MOVE:
                    if (!directionLocked) {
                        int dx = (int) Math.abs(event.getX() - downX);
                        int dy = (int) Math.abs(event.getY() - downY);
                        int touchSlop = ViewDimens.getTouchSlop();
                        if (dx > touchSlop || dy > touchSlop) {
                            boolean backward = true;
                            if (dx > dy) {
                                if (event.getX() > downX) {
                                    backward = false;
                                }
                                this.lockedDirection = backward ? 3 : 2;
                            } else {
                                if (event.getY() > downY) {
                                    backward = false;
                                }
                                this.lockedDirection = backward ? 1 : 0;
                            }
                            directionLocked = true;
                            return;
                        }
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    private void initView() {
        // Packed ARGB color ints that the progress spinner cycles through.
        setColorSchemeColors(-4056997, -16611119, -11507142, -278483);
        setOnRefreshListener(new OnRefreshListener() {
            public void onRefresh() {
                if (FVSwipeRefreshLayout.this.dragRefreshInterface != null) {
                    FVSwipeRefreshLayout.this.setRefreshing(true);
                    // Refreshing stays on until the host runs this runnable.
                    FVSwipeRefreshLayout.this.dragRefreshInterface.post(new Runnable() {
                        public void run() {
                            FVSwipeRefreshLayout.this.setRefreshing(false);
                        }
                    });
                    return;
                }
                FVSwipeRefreshLayout.this.setRefreshing(false);
            }
        });
        setNestedScrollingEnabled(false);
    }

    /**
     * Returning true tells the base layout that the child can still scroll up, which suppresses
     * pull-to-refresh. So only a running host, a single finger, and an unlocked or downward-locked
     * gesture let isReady() decide.
     */
    public boolean canChildScrollUp() {
        if (this.dragRefreshInterface != null && this.dragRefreshInterface.isRunning() && !this.multiTouch) {
            if (!this.directionLocked || this.lockedDirection == 0) {
                return this.dragRefreshInterface.isReady();
            }
            return true;
        }
        return true;
    }

    /**
     * Only a path that already exists is rebuilt; Path.reset() keeps the INVERSE_WINDING fill type
     * that was set when the path was created.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (clipRounded && clipPath != null) {
            clipPath.reset();
            this.clipPath.addRoundRect(new RectF(0.0f, 0.0f, (float) w, (float) h), cornerRadiusX, cornerRadiusY, Path.Direction.CW);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Children draw first, and exceptions thrown while drawing them are swallowed so the overlays
     * below still paint. With clipRounded, the inverse-filled round rect drawn in CLEAR mode
     * erases everything outside the rounded corners; with showStroke, a 4dp border is drawn on
     * top.
     */
    protected void dispatchDraw(Canvas canvas) {
        try {
            super.dispatchDraw(canvas);
        } catch (Exception e) {
        }
        if (this.clipRounded) {
            if (this.clipPath == null) {
                this.clipPath = new Path();
                this.clipPath.addRoundRect(new RectF(0.0f, 0.0f, (float) getWidth(), (float) getHeight()), cornerRadiusX, cornerRadiusY, Path.Direction.CW);
                this.clipPath.setFillType(Path.FillType.INVERSE_WINDING);
                this.clearPaint = createClearPaint();
            }
            canvas.drawPath(this.clipPath, this.clearPaint);
        }
        if (this.showStroke) {
            if (this.strokePaint == null) {
                this.strokePaint = new Paint();
                this.strokePaint.setColor(ResourceUtil.getColor2(R.color.color_ff0288d1));
                this.strokePaint.setStrokeWidth((float) ViewDimens.dpToPx(4));
                this.strokePaint.setStyle(Paint.Style.STROKE);
            }
            canvas.drawRoundRect(new RectF(0.0f, 0.0f, (float) getWidth(), (float) getHeight()), (float) cornerRadiusX, (float) cornerRadiusY, this.strokePaint);
        }
    }

    /**
     * Static, so every instance shares the same corner radii.
     */
    private static int cornerRadiusX;
    private static int cornerRadiusY;

    /**
     * multiTouch is reset on each down or pointer-down and set when two or more pointers are
     * present. It is cleared on any up or cancel, so lifting one of two fingers already counts as
     * single-touch.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouch = false;
                if (ev.getPointerCount() >= 2) {
                    multiTouch = true;
                    break;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                multiTouch = false;
                break;
            default:
                break;
        }
        detectDirection(ev);
        return super.dispatchTouchEvent(ev);
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    /**
     * The base implementation is not called, so the request goes only to the parent and does not
     * change this layout's own interception.
     */
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        ViewParent vp = getParent();
        if (vp != null) {
            vp.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    public void setDragRefreshInterface(RunnableHost dragRefreshInterface) {
        this.dragRefreshInterface = dragRefreshInterface;
    }

    public void setScrollDirectionListener(ScrollDirectionListener listener) {
    }

    /**
     * Refuses nested scrolls from every child, so only the touch path above can start a pull.
     */
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        return false;
    }

    public interface ScrollDirectionListener {
    }
}
