/*
 * Drawer layout that adjusts when drag gestures are taken from its children and how open drawers
 * respond. onInterceptTouchEvent records the raw down point and which drawers were open. It may
 * lock the end drawer open for the gesture when the listener claims the touch, and it intercepts
 * moves that are mainly horizontal. dispatchTouchEvent then releases that lock on up or cancel,
 * and may close the start drawer on a tap outside it. The fields written at down are read by the
 * later events of the same gesture.
 */
package com.galnono.android.fooclasses;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.view.GravityCompat;
import androidx.core.view.MotionEventCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.galnono.android.AppSettings2;

public class FVDrawerLayout extends DrawerLayout  {
    private int startX,startY;
    private int touchSlop;
    private boolean leftDrawerOpenOnDown = false;
    private boolean rightDrawerOpenOnDown = false;
    View startDrawerObject;
    OnFvDrawerListener fvDrawerListener;
    private boolean rightDrawerLocked = false;

    public interface OnFvDrawerListener{
        //screen x, y
        boolean onTouchAt(int x, int y);
    }

    public FVDrawerLayout(Context context) {
        this(context, null);
    }

    public FVDrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FVDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        initTouchSlop();
    }

    private void initTouchSlop(){
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();

        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            // Undoes the lock set at down, so the end drawer can be dragged again in the next
            // gesture.
            if (getDrawerLockMode(GravityCompat.END) == LOCK_MODE_LOCKED_OPEN) {
                setDrawerLockMode(LOCK_MODE_UNLOCKED, GravityCompat.END);
            }

            if(action == MotionEvent.ACTION_UP){
                // setStartDrawerObject must have been called before such a gesture ends. Both the
                // down and up points must lie right of the start drawer's width for the drawer to
                // close, without animation, when the setting allows.
                if(leftDrawerOpenOnDown && ev.getX() > startDrawerObject.getWidth() && startX > startDrawerObject.getWidth()){
                    if(AppSettings2.getInstance().shouldCloseDrawerOnOutsideTap())
                        closeDrawer(GravityCompat.START, false);
                }
            }

            rightDrawerLocked = false;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = MotionEventCompat.getActionMasked(ev);
        int x = (int) ev.getRawX();
        int y = (int) ev.getRawY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startX = x;
                startY = y;
                leftDrawerOpenOnDown = isDrawerOpen(GravityCompat.START);
                rightDrawerOpenOnDown = isDrawerOpen(GravityCompat.END);

                // When the listener reports the screen point as its own, the end drawer is held
                // open so dragging cannot close it during this gesture.
                if(rightDrawerOpenOnDown && fvDrawerListener != null && fvDrawerListener.onTouchAt(x, y)){
                    setDrawerLockMode(LOCK_MODE_LOCKED_OPEN, GravityCompat.END);
                    rightDrawerLocked = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // When no drawer was open at down, interception is left to DrawerLayout.
                if(!leftDrawerOpenOnDown && !rightDrawerOpenOnDown)
                    break;

                if(rightDrawerLocked)
                    break;

                int moveX = Math.abs(x - startX);
                int moveY = Math.abs(y - startY);

                // Comparing squares avoids a square root. Once the move leaves the slop, it
                // intercepts only if horizontal travel exceeds twice the vertical. With slop 8, dx
                // 20 and dy 5 is taken, while dx 10 and dy 8 returns false and skips the
                // superclass check.
                if (moveX * moveX + moveY * moveY > touchSlop * touchSlop) {
                    return !(moveX <= moveY * 2);
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setFvDrawerListener(OnFvDrawerListener l){
        fvDrawerListener = l;
    }

    public void setStartDrawerObject(View startDrawerObject){
        this.startDrawerObject = startDrawerObject;

    }
}
