/*
 * Collapses a top strip of toolbarHeight pixels by scrolling this layout before its
 * nested-scrolling child scrolls. onStartNestedScroll accepts only vertical scrolls and clears the
 * gesture totals and the direction lock. onNestedPreScroll adds up each step, locks a direction
 * and consumes vertical movement, and onStopNestedScroll clears the state again.
 */
package com.galnono.android.fooclasses.nestedscroll;

import app.util2.ViewDimens;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.NestedScrollingParent;
import androidx.core.view.NestedScrollingParentHelper;
import androidx.core.view.ViewCompat;


public class NestedScrollParentLayout extends FrameLayout implements NestedScrollingParent {
  private NestedScrollingParentHelper parentHelper;
  private int totalDx;
  private int totalDy;
  private int toolbarHeight = 0;


  public NestedScrollParentLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    parentHelper = new NestedScrollingParentHelper(this);

  }
  public void resetScroll() {
    scrollTo(0, 0);
  }

  @Override
  public int getNestedScrollAxes() {
    return parentHelper.getNestedScrollAxes();
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
  }

  @Override
  public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
    // consumed 数组记录消耗了多少px
    int myScrollY = getScrollY();
    totalDx += dx;
    totalDy += dy;

    // The direction is decided once per gesture. It is vertical when the summed vertical travel
    // reaches touchSlop and is at least the horizontal travel, and horizontal only when the
    // horizontal travel reaches minDragDistance and is larger; totals dx 10 and dy 20 with
    // touchSlop 16 lock vertical, while dx 30 and dy 20 with a larger minDragDistance lock neither
    // and are checked again next call.
    if (!isHorizontalDrag && !isVerticalDrag) {
      int absDx = Math.abs(totalDx); // 累计的水平滑动距离
      int absDy = Math.abs(totalDy); // 累计的垂直滑动距离
      if (absDx >= minDragDistance || absDy >= touchSlop) {
        if (absDy >= absDx) {
          isVerticalDrag = true;
        } else if (absDx >= minDragDistance) {
          isHorizontalDrag = true;
        }
      }
    }

    if (isVerticalDrag) {
      // Scrolling the content upward first hides the strip, capped at what is left: toolbarHeight
      // 100, scrollY 90 and dy 25 scroll 10 and report 10 consumed, leaving 15 for the child.
      if (dy > 0 && myScrollY < toolbarHeight) {
        int left = toolbarHeight - myScrollY;
        if (left <= dy) {
          dy = left;
        }
        scrollBy(0, dy);
        consumed[0] = 0;
        consumed[1] = dy;
        return;
      } else if (dy < 0 && myScrollY > 0) {
        // Moving back down reveals the strip only while the gesture's net travel stays below
        // toolbarHeight, and the reveal is clamped so scrollY stops at 0: scrollY 30 and dy -50
        // scroll -30.
        if (totalDy >= toolbarHeight) {
          dy = 0;
        } else {
          int left = -myScrollY;
          if (dy <= left) {
            dy = left;
          }
          scrollBy(0, dy);
        }

      } else {
        dy = 0;
      }
    } else {
      // 水平滑动中，不消费
      dy = 0;
    }

    consumed[0] = 0;
    consumed[1] = dy;
  }

  /**
   * Field initializers run after FrameLayout's constructor, so getContext() already returns the
   * context here.
   */
  int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
  private boolean isHorizontalDrag = false;
  private boolean isVerticalDrag = false;
  int minDragDistance = ViewDimens.dpToPx(40);

  @Override
  public void onNestedScrollAccepted(View child, View target, int axes) {
    parentHelper.onNestedScrollAccepted(child, target, axes);
  }

  @Override
  public boolean onStartNestedScroll(View child, View target, int axes) {
    totalDx = 0;
    totalDy = 0;
    isHorizontalDrag = false;
    isVerticalDrag = false;

    // 只接受垂直方向的嵌套滑动
    return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
  }

  @Override
  public void onStopNestedScroll(View target) {
    totalDx = 0;
    totalDy = 0;
    isHorizontalDrag = false;
    isVerticalDrag = false;

    parentHelper.onStopNestedScroll(target);
  }
  public void setToolbarHeight(int toolbarHeight) {
    this.toolbarHeight = toolbarHeight;
  }


  /**
   * Scroll left over by the child is ignored; the strip moves only in onNestedPreScroll.
   */
  @Override
  public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed){
  }

  /**
   * Returning true reports each fling as consumed.
   */
  @Override
  public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed){
    return true;
  }

  @Override
  public boolean onNestedPreFling(View target, float velocityX, float velocityY){
    return  true;
  }

}
