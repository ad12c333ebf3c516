/*
 * Base view that records where the finger is and hands intercept and touch events to an attached
 * DragController. The coordinates read -1 after UP or CANCEL, which beginDrag treats as no finger
 * down. setDragController is called by the controller's attachHost.
 */
package app.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.galnono.android.theme.nightmode.NightModeView;

// 拖拽宿主视图基类，触摸事件交由 DragController 处理拖放
public abstract class DragHost extends NightModeView {

    private DragController dragController;
    private float touchX = -1;
    private float touchY = -1;

    public DragHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The position is stored before dispatch, so code running during this dispatch, such as
     * beginDrag, reads the current event's point.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() != MotionEvent.ACTION_UP && ev.getAction() != MotionEvent.ACTION_CANCEL) {
            touchX = ev.getX();
            touchY = ev.getY();
        }else {
            touchX = -1;
            touchY = -1;
        }
        return super.dispatchTouchEvent(ev);
    }

    public DragController getCurrentDragController() {
        return dragController;
    }
    public float getTouchingX() {
        return touchX;
    }
    public float getTouchingY() {
        return touchY;
    }

    /**
     * Returning true steals the gesture from child views once a drag is pending or running.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dragController != null && dragController.shouldIntercept(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * While a controller is attached, its result replaces the view's default touch handling
     * entirely.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragController != null) {
            return dragController.handleTouch(ev);
        }
        return super.onTouchEvent(ev);
    }

    public void setDragController(DragController controller) {
        this.dragController = controller;
    }
}
