/*
 * A FrameLayout overlay that draws a clip rectangle with a shaded surround, or a dashed
 * placeholder rectangle when no clip rectangle is set. dispatchTouchEvent consumes all touches
 * itself. A drag that starts in the middle band of the rectangle moves it, clamped to the view,
 * and reports each move and the press, release and click events through MoveListener. The paints
 * are created in onFinishInflate, so the view has to be inflated before the setters that touch
 * paints are called.
 */
package com.galnono.android.videoclip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import app.util2.LogUtil;
import app.util2.ViewDimens;

public class RectRegionClipView extends FrameLayout{
    /**
     * The last touch position. Zero acts as an "unset" marker after a release.
     */
    private float downX = 0, downY = 0, moveX = 0, moveY = 0;
    private Paint strokePaint, shadowPaint, dottedPaint;

    /**
     * Set to 1 when the press began inside the draggable band, 0 otherwise.
     */
    private int dragMode = 0;
    /**
     * Bit 0x1 allows horizontal moves and bit 0x10 vertical ones. The default allows only
     * horizontal moves, and nothing in this class changes it.
     */
    private int allowedDirections = 1;

    protected Rect clipRect;
    private Rect dottedRect;
    private MoveListener moveListener = null;
    /**
     * Used both as the paint width and as the inset when drawing, so the stroke stays inside
     * clipRect.
     */
    private int strokeWidth = DEFAULT_STROKE_WIDTH;
    private boolean showShadow = true;
    private float lastScale = -1;
    public static final int DEFAULT_STROKE_WIDTH = ViewDimens.dpToPx(2);
    /**
     * Time of the last press, used for click detection.
     */
    private long downTime = 0;


    public RectRegionClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface MoveListener {
        void onPress();
        void onMove(Rect rect);
        void onRelease();
        void onClick();
    }

    // 0: none, 1: in Rect
    private int hitTestCenter(int x, int y) {
        // Only the middle half of the width counts, over the full height. With left 100 and width
        // 200, x must lie between 150 and 250.
        if (clipRect != null && clipRect.contains(x, y) && x>=clipRect.left+clipRect.width()/4 && x<=clipRect.right - clipRect.width()/4) {
            return 1;
        }

        return 0;
    }

    private void initPaints() {
        // FrameLayout skips onDraw unless this flag is cleared.
        setWillNotDraw(false);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(0xFF0288D1);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(strokeWidth);

        shadowPaint = new Paint();
        shadowPaint.setColor(0x19000000);
        shadowPaint.setStrokeWidth(0);

        dottedPaint = new Paint();
        dottedPaint.setAntiAlias(true);
        dottedPaint.setColor(0xFF0288D1);
        dottedPaint.setStyle(Paint.Style.STROKE);
        dottedPaint.setStrokeJoin(Paint.Join.ROUND);
        dottedPaint.setStrokeCap(Paint.Cap.ROUND);
        dottedPaint.setStrokeWidth(strokeWidth);
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{15, 15, 15, 15}, 1);
        dottedPaint.setPathEffect(dashPathEffect);
        // The alpha is set after the color, so it replaces the color's own alpha.
        dottedPaint.setAlpha(0x4C);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // The bit test also matches pointer-down actions that carry a pointer index. A second
        // finger therefore restarts the press, but getX() reads pointer 0.
        if (action == MotionEvent.ACTION_DOWN || (action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN) {
            downX = event.getX();
            downY = event.getY();
            dragMode = hitTestCenter((int) downX, (int) downY);
            if (moveListener != null) {
                moveListener.onPress();
            }
            downTime = System.currentTimeMillis();
            // super is never called, so child views receive no touch events at all.
            return true;
        } else {
            //检测了多指触摸
            if(event.getPointerCount()>1){
                return false;
            }

            switch (action) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    downX = 0;
                    downY = 0;
                    if (moveListener != null) {
                        moveListener.onRelease();
                    }
                    // Counts as a click when the up comes within 100 ms of the press, whatever the
                    // distance moved. onRelease is always sent first.
                    if (action == MotionEvent.ACTION_UP && System.currentTimeMillis() - downTime < 100) {
                        if (moveListener != null) {
                            moveListener.onClick();
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Re-seeds the reference point after a release. A touch exactly at x=0 or y=0
                    // is treated the same way.
                    if (downX == 0 || downY == 0) {
                        downX = event.getX();
                        downY = event.getY();
                    }
                    moveX = event.getX();
                    moveY = event.getY();
                    // The difference is measured from the previous event, because the reference
                    // point is updated after every move, so dragging is incremental.
                    int diffX = (int) (moveX - downX);
                    int diffY = (int) (moveY - downY);
                    boolean hasNewValue = false;

                    if (dragMode == 1) {
                        LogUtil.logError("RectRegionClipView", "######### on move " + moveX + " " + downX + " " + moveY+ " " + downY);
                        if (clipRect != null && downX != moveX && (allowedDirections & 1) != 0) {
                            int currentWidth = clipRect.width();
                            int currentLeft = clipRect.left;
                            int currentRight = clipRect.left + currentWidth;
                            // Clamps the move to the view. With a width of 1000 and the rect at
                            // 100..300, a move of -150 becomes -100 (left lands at 0), and a move
                            // of +800 becomes +700 (right lands at 1000).
                            if (currentLeft + diffX <= 0) {
                                diffX = 0 - currentLeft;
                            }
                            if (currentRight + diffX >= getWidth()) {
                                diffX = getWidth() - clipRect.right;
                            }

                            clipRect.offset(diffX, 0);
                            invalidate();
                            hasNewValue = true;
                        }

                        if (clipRect != null && downY != moveY && (allowedDirections & 0x10) != 0) {
                            int currentHeight = clipRect.height();
                            int currentTop = clipRect.top;
                            int currentBottom = clipRect.top + currentHeight;

                            if (currentTop + diffY <= 0) {
                                diffY = 0 - currentTop;
                            }

                            if (currentBottom + diffY >= getHeight()) {
                                diffY = getHeight() - clipRect.bottom;
                            }

                            clipRect.offset(0, diffY);
                            invalidate();
                            hasNewValue = true;
                        }

                        if (hasNewValue && moveListener != null) {
                            // The listener gets the live clipRect, not a copy.
                            moveListener.onMove(clipRect);
                        }

                    }

                    // Updated even when nothing is dragged, so a later drag does not jump.
                    downX = moveX;
                    downY = moveY;

                    break;
                default:
                    break;
            }

            return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (clipRect != null) {
            // Drawn on a copy inset by half the stroke. A stroke of 6 moves each edge in by 3
            // while clipRect itself stays unchanged.
            Rect rect = new Rect(clipRect);
            rect.top += strokeWidth / 2;
            rect.bottom -= strokeWidth / 2;
            rect.left += strokeWidth / 2;
            rect.right -= strokeWidth / 2;
            canvas.drawRect(rect, strokePaint);

            int w = canvas.getWidth();
            int h = canvas.getHeight();
            // Shades four bands around the inset rect: a full-width band above, strips to the left
            // and right, and a full-width band below.
            if (showShadow) {
                canvas.drawRect(new Rect(0, 0, w, rect.top), shadowPaint);
                canvas.drawRect(new Rect(0, rect.top, rect.left, rect.bottom), shadowPaint);
                canvas.drawRect(new Rect(rect.right, rect.top, w, rect.bottom), shadowPaint);
                canvas.drawRect(new Rect(0, rect.bottom, w, h), shadowPaint);
            }
        } else if (dottedRect != null) {
            canvas.drawRect(dottedRect, dottedPaint);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The paints exist only after this point, so setRectColor and setStrokeWidth need the view
        // to have been inflated.
        initPaints();
    }

    public void setDottedRect(Rect r) {
        this.dottedRect = r;
        invalidate();
    }

    public void setOnMoveListener(MoveListener l) {
        this.moveListener = l;
    }

    public void setRect(Rect r) {
        // Keeps the caller's Rect by reference, so drags move that same object.
        this.clipRect = r;
        invalidate();
    }

    public void setRectColor(int c) {
        this.strokePaint.setColor(c);
        invalidate();
    }

    public void setShadowVisible(boolean show) {
        this.showShadow = show;
        invalidate();
    }

    /**
     * Does not invalidate; the new width appears at the next redraw.
     */
    public void setStrokeWidth(int w) {
        this.strokeWidth = w;
        this.strokePaint.setStrokeWidth(strokeWidth);
        this.dottedPaint.setStrokeWidth(strokeWidth);
    }

}
