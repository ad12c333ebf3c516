/*
 * Editor in which the user moves and resizes a rectangle standing for a window's place inside a
 * bounded area. onLayout takes the area size from the display metrics for the current orientation.
 * onDraw paints the area and the rectangle, then stores moveHandleRect around the centered move
 * icon. onTouchEvent uses that handle and the rectangle's edges to choose a drag or an edge
 * resize, and applies the change once the touch passes the slop. A short tap outside the rectangle
 * runs the outside-click callback. Touch handling reads rect and moveHandleRect, so setRect and at
 * least one draw must come before touches.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.DisplayUtil;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

public class LocationSetView extends View {

    /**
     * marginX stays fixed, but onLayout resets marginY to the dimension in portrait and to 0 in
     * landscape.
     */
    int marginX = (int)ResourceUtil.getDimension2(R.dimen.freeform_setting_margin);
    int marginY = (int)ResourceUtil.getDimension2(R.dimen.freeform_setting_margin);
    Rect rect;
    Paint appBgPaint;
    Paint borderPaint;
    Paint titleBarPaint;
    Rect moveHandleRect;
    Bitmap moveIcon;
    /**
     * Used both as the border stroke width and, doubled, as the hit band for grabbing an edge.
     */
    int handleThickness = ViewDimens.dpToPx(6);
    int handleSize = ViewDimens.dpToPx(36);
    
    /**
     * Set on ACTION_DOWN and cleared on up or cancel. One vertical flag and one horizontal flag
     * can both be set, which gives a corner resize.
     */
    boolean resizingLeft;
    boolean resizingTop;
    boolean resizingRight;
    boolean resizingBottom;
    boolean dragging;
    /**
     * Size of the editable area, set only in onLayout when the layout changed.
     */
    int maxWidth;
    int maxHeight;

    public LocationSetView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }


    public Rect getRect() {
        return rect;
    }

    int downX;
    int downY;
    int deltaX;
    int deltaY;
    /**
     * Copy of rect taken at touch down; move deltas are applied to this copy, so the edit does not
     * build up rounding from each event.
     */
    Rect startRect;
    Runnable outsideClickCallback;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(ResourceUtil.getColor2(R.color.location_set_bg));

        // draw background area
        Paint bgPaint = new Paint();
        bgPaint.setColor(ResourceUtil.getColor2(R.color.location_set_bg2));
        Rect bgRect = new Rect(marginX, marginY, maxWidth - marginX, maxHeight - marginY);
        canvas.drawRect(bgRect, bgPaint);


        if (rect != null) {
            // Clamps the stored rect itself, which is also the object returned by getRect.
            if (rect.bottom > canvas.getHeight()) {
                rect.bottom = canvas.getHeight();
            }

            // draw inner rect areas
            if (appBgPaint == null) {
                appBgPaint = new Paint();
                appBgPaint.setColor(ResourceUtil.getColor2(R.color.location_set_app_bg));
            }
            canvas.drawRect(rect, appBgPaint);

            // draw border
            if (borderPaint == null) {
                borderPaint = new Paint();
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setStrokeWidth(handleThickness);
            }
            
            // While any edge is being resized, the border uses the selection color.
            if (resizingLeft || resizingTop || resizingRight || resizingBottom) {
                borderPaint.setColor(ResourceUtil.getColor2(R.color.location_set_window_select));
            } else {
                borderPaint.setColor(ResourceUtil.getColor2(R.color.location_set_border));
            }
            
            // Draw border inside the rect (shifted inward by half thickness)
            Rect borderRect = new Rect(rect.left + handleThickness / 2, rect.top + handleThickness / 2, 
                                       rect.right - handleThickness / 2, rect.bottom - handleThickness / 2);
            canvas.drawRect(borderRect, borderPaint);

            // draw title bar
            if (titleBarPaint == null) {
                titleBarPaint = new Paint();
                titleBarPaint.setColor(ResourceUtil.getColor2(R.color.location_set_window_select));
            }
            
            // Draw title bar at top center using handleThickness
            Rect titleBarRect = new Rect(rect.left + rect.width() / 3,
                                         rect.top,
                                         rect.left + (rect.width() * 2) / 3,
                                         rect.top + handleThickness);
            canvas.drawRect(titleBarRect, titleBarPaint);

            // Draw move handle icon
            if (moveIcon == null) {
                moveIcon = ResourceUtil.getBitmap(R.drawable.toolbar_move);
            }
            
            // Centers the icon. With a width of 300 and a handleSize of 108, iconLeft is left +
            // 96.
            int iconLeft = rect.left + (rect.width() - handleSize) / 2;
            int iconTop = rect.top + (rect.height() - handleSize) / 2;
            // Rebuilt on every draw so the drag hit test follows the rect's current position.
            moveHandleRect = new Rect(iconLeft, iconTop, iconLeft + handleSize, iconTop + handleSize);
            canvas.drawBitmap(moveIcon, new Rect(0, 0, moveIcon.getWidth(), moveIcon.getHeight()), moveHandleRect, null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            DisplayMetrics displayMetrics = FooApp.context.getResources().getDisplayMetrics();
            // Portrait takes the shorter screen side as width. Landscape takes the longer side as
            // width, subtracts the status bar from the height and drops the vertical margin.
            if (DisplayUtil.isPortrait()) {
                maxWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
                maxHeight = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
                marginY = (int)ResourceUtil.getDimension2(R.dimen.freeform_setting_margin);
            } else {
                maxWidth = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
                maxHeight = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) - DisplayUtil.getStatusBarHeight(FooApp.context);
                marginY = 0;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = (int) event.getX();
            downY = (int) event.getY();
            
            // A hit on the move handle wins over the edge checks, so a small rect can still be
            // dragged.
            if (moveHandleRect.contains(downX, downY)) {
                dragging = true;
            } else {
                // The edge bands reach 2 × handleThickness on each side of a border. With a
                // thickness of 12 px, a touch within 24 px of the top edge, inside the widened
                // horizontal span, starts a top resize.
                if (downX > rect.left - handleThickness * 2 && downX < rect.right + handleThickness * 2) {
                    // Check near top or bottom borders
                    if (Math.abs(downY - rect.top) < handleThickness * 2) {
                        resizingTop = true;
                    } else if (Math.abs(downY - rect.bottom) < handleThickness * 2) {
                        resizingBottom = true;
                    }
                } 
                if (downY > rect.top - handleThickness * 2 && downY < rect.bottom + handleThickness * 2) {
                    // Check near left or right borders
                    if (Math.abs(downX - rect.left) < handleThickness * 2) {
                        resizingLeft = true;
                    } else if (Math.abs(downX - rect.right) < handleThickness * 2) {
                        resizingRight = true;
                    }
                }
            }

            startRect = new Rect(rect);

            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            deltaX = (int) event.getX() - downX;
            deltaY = (int) event.getY() - downY;

            // changes apply only after the touch has passed the slop
            if (!moved) {
                if (Math.abs(deltaX) >= ViewDimens.getTouchSlop() || Math.abs(deltaY) >= ViewDimens.getTouchSlop()) {
                    moved = true;
                }
            } else {
                if (dragging) {
                    int newLeft = startRect.left + deltaX;
                    int newTop = startRect.top + deltaY;

                    // The left and top clamps run first and the right and bottom clamps after. If
                    // the rect is larger than the area, it ends up pinned to the right or bottom.
                    // With maxWidth 1080, marginX 40 and width 600, the largest left value is 440.
                    if (newLeft < marginX) {
                        newLeft = marginX;
                    }
                    if (newTop < marginY) {
                        newTop = marginY;
                    }

                    if (newLeft + startRect.width() > maxWidth - marginX) {
                        newLeft = maxWidth - marginX - startRect.width();
                    }
                    if (newTop + startRect.height() > maxHeight - marginY) {
                        newTop = maxHeight - marginY - startRect.height();
                    }

                    rect.offsetTo(newLeft, newTop);
                } else {
                    if (resizingLeft) {
                        rect.left = startRect.left + deltaX;
                        if (rect.left < marginX) {
                            rect.left = marginX;
                        }

                        // The minimum width of maxWidth / 2 is enforced only while shrinking
                        // (deltaX > 0), so a narrower rect can still be widened. With maxWidth
                        // 1080 and right at 900, dragging left to 500 would leave a width of 400,
                        // so left becomes 360.
                        if (deltaX > 0 && rect.width() < maxWidth/2) {
                            rect.left = rect.right - maxWidth/2;
                        }
                    } else if (resizingRight) {
                        rect.right = startRect.right + deltaX;
                        if (rect.right > maxWidth - marginX) {
                            rect.right = maxWidth - marginX;
                        }
                        if (deltaX < 0 && rect.width() < maxWidth/2) {
                            rect.right = rect.left + maxWidth/2;
                        }
                    }
                    if (resizingTop) {
                        rect.top = startRect.top + deltaY;
                        if (rect.top < marginY) {
                            rect.top = marginY;
                        }

                        // Same rule vertically: shrinking stops at half of maxHeight.
                        if (deltaY > 0 && rect.height() < maxHeight/2) {
                            rect.top = rect.bottom - maxHeight/2;
                        }
                    } else if (resizingBottom) {
                        rect.bottom = startRect.bottom + deltaY;
                        if (rect.bottom > maxHeight - marginY) {
                            rect.bottom = maxHeight - marginY;
                        }
                        if (deltaY < 0 && rect.height() < maxHeight/2) {
                            rect.bottom = rect.top + maxHeight/2;
                        }
                    }
                }
                invalidate();
            }

        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            resizingLeft = false;
            resizingTop = false;
            resizingRight = false;
            resizingBottom = false;
            dragging = false;
            moved = false;

            invalidate();

            // A tap is an up event within the slop of the down point. It counts as outside when
            // the down point lies beyond rect's bounds.
            if (Math.abs(event.getX() - downX) < ViewDimens.getTouchSlop() && Math.abs(event.getY() - downY) < ViewDimens.getTouchSlop()) {
                if (downX < rect.left || downX > rect.right || downY < rect.top || downY > rect.bottom) {
                    if (outsideClickCallback != null) {
                        outsideClickCallback.run();
                    }
                }
            }
        }
        // Every event is consumed, so this view keeps receiving the move and up events of each
        // gesture.
        return true;
    }

    /**
     * True once the current gesture has passed the touch slop; cleared on up or cancel.
     */
    boolean moved = false;

    public void setOutsideClickCallback(Runnable callback) {
        outsideClickCallback = callback;
    }

    /**
     * Keeps the caller's Rect object rather than a copy, so drags and resizes change that object
     * in place.
     */
    public void setRect(Rect r) {
        rect = r;
        invalidate();
    }


}
