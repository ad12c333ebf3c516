/*
 * An image view that lets the user pick a rectangular crop region by dragging its edges, and
 * reports that region in the drawable's own coordinates. onLayout seeds clipRect with the
 * on-screen bounds of the drawable and stores the image matrix and its inverse. Touches near an
 * edge set dragEdge, and later moves go through the moveX methods to updateClipRect.
 * updateClipRect clamps the rect, maps it back through the inverse matrix and notifies
 * ClipChangeListener. onDraw darkens everything outside clipRect and, while clipping is active,
 * outlines the view and the region; setDisplayRect maps the other way, from drawable space into
 * view space.
 */
package com.galnono.android.regionclip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ClipImageView extends ImageView {
    public interface ClipChangeListener {
        void onRectChanged(RectF displayRect);

        // true: an edge of the clip area is being dragged
        void onClipTouch(boolean moving);
    }

    /**
     * Crop region in view pixels; it is null until the first onLayout, and onDraw dereferences it.
     */
    private RectF clipRect = null;
    private Paint borderPaint = new Paint();
    private Paint maskPaint = new Paint();
    private Paint cropPaint = new Paint();
    /**
     * Smallest allowed gap between opposite edges; for example at 3x density this is 45 px, so
     * with top at 100 the bottom cannot go above 145.
     */
    private int minSize = ViewDimens.dpToPx(15);
    /**
     * Distance within which a touch-down counts as grabbing an edge.
     */
    private int touchMargin = ViewDimens.dpToPx(20);

    private View.OnClickListener clickListener = null;
    private int clipType = 0; // 0: none, 1: vert, 2: hori
    private int dragEdge = -1; // 0: left, 1: top, 2: right, 3: bottom
    private int downX;
    private int downY;
    private boolean clippable = false;
    private ClipChangeListener changeListener = null;

    /**
     * Maps view coordinates to drawable coordinates; it is the inverse of the image matrix
     * captured in onLayout.
     */
    private Matrix inverseMatrix = new Matrix();
    /**
     * Copy of the image matrix from the last layout, used by setDisplayRect to go from drawable
     * space to view space.
     */
    private Matrix displayMatrix = new Matrix();

    public ClipImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    private void moveBottom(MotionEvent e) {
        LogUtil.logError("ClipImageView","onBottomMove");
        // Rejects a bottom above zero, below the view, or closer than minSize to the top, so the
        // edge stops in place instead of crossing over.
        int newBottom = (int) e.getY();
        if (newBottom < 0 || newBottom - clipRect.top < minSize || newBottom > getHeight())
            return;

        clipRect.bottom = newBottom;
        updateClipRect();
    }

    private void moveLeft(MotionEvent e) {
        LogUtil.logError("ClipImageView","onLeftMove");
        // Only the lower limit and the minimum width are checked here; updateClipRect later clamps
        // the right side to the view width.
        int newLeft = (int) e.getX();
        if (newLeft < 0 || clipRect.right - newLeft < minSize)
            return;

        clipRect.left = newLeft;
        updateClipRect();
    }

    private void moveRight(MotionEvent e) {
        LogUtil.logError("ClipImageView","onRightMove");
        int newRight = (int) e.getX();
        if (newRight < 0 || newRight - clipRect.left < minSize || newRight > getWidth())
            return;

        clipRect.right = newRight;
        updateClipRect();
    }

    private void moveTop(MotionEvent e) {
        LogUtil.logError("ClipImageView","onTopMove");
        int newTop = (int) e.getY();
        if (newTop < 0 || clipRect.bottom - newTop < minSize)
            return;

        clipRect.top = newTop;
        updateClipRect();
        LogUtil.logError("ClipImageView","onTopMove");
    }

    /**
     * Clamps the region to the view, then reports it in drawable coordinates; for example, with an
     * image scale of 0.5 and an offset of (20, 100), the view rect (20,100,520,350) maps to
     * (0,0,1000,500).
     */
    private void updateClipRect() {

        invalidate();

        if (clipRect.left < 0)
            clipRect.left = 0;
        if (clipRect.right > getWidth())
            clipRect.right = getWidth();
        if (clipRect.top < 0)
            clipRect.top = 0;
        if (clipRect.bottom > getHeight())
            clipRect.bottom = getHeight();

        if (changeListener != null) {
            RectF rect = new RectF();
            boolean ret = inverseMatrix.mapRect(rect, clipRect);
            LogUtil.logError("ClipImageView","updateRect " + rect + ", ret " + ret + ", display " + clipRect);
            changeListener.onRectChanged(rect);

            // Maps the reported rect forward again through the current image matrix; the result is
            // only logged.
            RectF invertRect = new RectF();
            getImageMatrix().mapRect(invertRect, rect);
            LogUtil.logError("ClipImageView","updateRect invert rect  " + invertRect);

        }
    }

    public void setClippable(boolean clippable) {
        this.clippable = clippable;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // Four masks cover the whole canvas except clipRect: a full-width band above it, strips to
        // its left and right between its top and bottom, and a full-width band below it.
        canvas.drawRect(new Rect(0, 0, width,  (int)clipRect.top),maskPaint);
        canvas.drawRect(new Rect(0, (int)clipRect.top, (int)clipRect.left, (int)clipRect.bottom),maskPaint);
        canvas.drawRect(new Rect((int)clipRect.right, (int)clipRect.top, width, (int)clipRect.bottom),maskPaint);
        canvas.drawRect(new Rect(0,  (int)clipRect.bottom, width, height), maskPaint);

        // Outlines are drawn only while an edge type is chosen and clipping is on: the view border
        // uses cropPaint and the region uses the dashed yellow borderPaint.
        if (clipType != 0 && clipRect != null && clippable) {
            Path path = new Path();
            path.moveTo(0, 0);
            path.lineTo(getWidth(), 0);
            path.lineTo(getWidth(), getHeight());
            path.lineTo(0, getHeight());
            path.lineTo(0, 0);

            canvas.drawPath(path, cropPaint);

            path = new Path();
            path.moveTo(clipRect.left, clipRect.top);
            path.lineTo(clipRect.right, clipRect.top);
            path.lineTo(clipRect.right, clipRect.bottom);
            path.lineTo(clipRect.left, clipRect.bottom);
            path.lineTo(clipRect.left, clipRect.top);

            canvas.drawPath(path, borderPaint);
        }
    }

    @Override
    protected void onFinishInflate() {
        // Paints are set up only here, so a view that is never inflated keeps default paints; the
        // dash pattern is 15 px on and 15 px off with a phase of 1.
        super.onFinishInflate();
        LogUtil.logError("ClipImageView","@@@@@@@@@@@@@onFinishInflate");
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.YELLOW);
        borderPaint.setStrokeWidth(ViewDimens.dpToPx(3));
        DashPathEffect effect = new DashPathEffect(new float[] {15, 15, 15, 15}, 1);
        borderPaint.setPathEffect(effect);

        cropPaint.setStyle(Paint.Style.STROKE);
        cropPaint.setAntiAlias(true);
        cropPaint.setColor(ResourceUtil.getColor2(R.color.color_ff0288d1));
        cropPaint.setStrokeWidth(ViewDimens.dpToPx(3));

        maskPaint = new Paint();
        maskPaint.setColor(0xa5000000);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Derives the drawable's on-screen bounds from the translation entries (index 2 and 5) and
        // the x scale (index 0) of the image matrix. The x scale is also used for the height, so
        // the rect matches the drawn image when scaling is uniform. For example, a 1000x500
        // drawable at scale 0.5 with an offset of (20, 100) gives (20,100,520,350).
        Rect drawable = getDrawable().getBounds();
        float[] matrix = new float[9];
        Matrix drawableMatrix = getImageMatrix();
        drawableMatrix.getValues(matrix);
        float drawableLeft = matrix[2];
        float drawableTop = matrix[5];
        float drawableWidth = drawable.width() * matrix[0];
        float drawableHeight = drawable.height() * matrix[0];

        // Each layout resets the crop region to the full image, discarding any earlier drag or
        // setDisplayRect.
        clipRect = new RectF(drawableLeft, drawableTop, drawableLeft + drawableWidth, drawableTop + drawableHeight);
        drawableMatrix.invert(inverseMatrix);

        displayMatrix = new Matrix(drawableMatrix);

        LogUtil.logError("ClipImageView","###########onlayout " + getDrawable().getBounds()
                        + ", mDisplayRect " + clipRect + ", height" + getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When clipping is off, touches fall through to normal ImageView handling, such as clicks.
        if (!clippable)
            return super.onTouchEvent(event);

        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();

        if (action == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
            dragEdge = -1;
            // Vertical mode only grabs the top or bottom edge, and horizontal mode only the left
            // or right edge. The nearer edge is not compared: top is tested before bottom and left
            // before right, so when the region is thinner than two margins the first edge wins.
            if (clipType == 1) {
                if (Math.abs(clipRect.top - y) <= touchMargin)
                    dragEdge = 1;
                else if (Math.abs(clipRect.bottom - downY) <= touchMargin)
                    dragEdge = 3;
            } else if (clipType == 2) {
                if (Math.abs(x - clipRect.left) <= touchMargin)
                    dragEdge = 0;
                else if (Math.abs(clipRect.right - downX) <= touchMargin)
                    dragEdge = 2;
            }

            if (dragEdge != -1) {
                try {
                    // Stops an enclosing scrolling parent from taking over the gesture while an
                    // edge is being dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (changeListener != null) {
                    changeListener.onClipTouch(true);
                }
                // Consuming the down event is what makes the later MOVE events arrive here; a down
                // away from any edge falls through to super.
                return true;
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Only the edge grabbed on ACTION_DOWN moves. A value of -1 leaves moves to super.
            if (dragEdge == 0) {
                moveLeft(event);
                return true;
            } else if (dragEdge == 1) {
                moveTop(event);
                return true;
            } else if (dragEdge == 2) {
                moveRight(event);
                return true;
            } else if (dragEdge == 3) {
                moveBottom(event);
                return true;
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Releases the parent and reports the end of the drag, but only when a drag actually
            // began.
            if (dragEdge != -1) {
                try {
                    getParent().requestDisallowInterceptTouchEvent(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (changeListener != null) {
                    changeListener.onClipTouch(false);
                }
            }
        }

        return super.onTouchEvent(event);
    }

    public void setClipeType(int type) {
        clipType = type;
    }

    /**
     * Converts a rect in drawable coordinates into view coordinates. The rect is applied only when
     * mapRect reports that the result is still axis-aligned. It neither redraws nor notifies the
     * listener.
     */
    public void setDisplayRect(RectF rect) {
        RectF dest = new RectF();
        if (displayMatrix.mapRect(dest, rect)) {
            clipRect = dest;
            LogUtil.logError("ClipImageView", "setDisplayRect " + dest);
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        clickListener = l;
        super.setOnClickListener(l);
    }

    public void setOnDisplayRectChangedListener(ClipChangeListener l) {
        changeListener = l;
    }

}
