/*
 * Circular image view that can show two stacked bitmaps instead of its normal image and draw a
 * progress arc around itself. onDraw shrinks the content to 90% about the centre and clips it to a
 * circle. It then draws either the bottom and top bitmaps or the superclass image. While the
 * animator runs, an arc sweeping up to 360 degrees is stroked around the unscaled edge.
 * startAnimation drives animAngle and the animating flag that onDraw reads, and setImageBitmap
 * returns the view to its plain state.
 */
package com.galnono.android.fooclasses;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FreeformCircleImageView extends CircleImageView {

    Paint borderPaint;
    ValueAnimator animator;
    boolean    freeformStyle = false;
    private int     borderWidth = ViewDimens.dpToPx(4);
    Bitmap          bottomBitmap = null;
    Bitmap          topBitmap = null;
    Path            clipPath2 = new Path();
    Rect            drawRect = new Rect();
    Paint           bitmapPaint = null;
    /**
     * Current sweep in degrees, written by the animator on each frame.
     */
    protected float animAngle = 0;
    protected boolean       animating = false;

    public FreeformCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isFreeformStyle(){
        return freeformStyle;
    }

    /**
     * Stores the pair without redrawing; onDraw uses them only when both are non-null.
     */
    public void setBitmaps(Bitmap top, Bitmap bottom){
        topBitmap = top;
        bottomBitmap = bottom;
    }

    public void startAnimation(long duration) {
        // One animator is created lazily and reused. Its listeners keep animAngle and animating in
        // step and request a redraw.
        if (animator == null){
            animator = ValueAnimator.ofFloat(360f);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    animAngle = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                    invalidate();

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
        // Cancelling also runs onAnimationEnd, which clears animating before start sets it again,
        // so a second call restarts the sweep from zero.
        if (animator.isRunning()) {
            animator.cancel();
        }
        animator.setDuration(duration);
        animator.start();
    }

    public void stopAnimation(){
        if(animator != null && animator.isRunning()){
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        int cx = canvas.getWidth() / 2;
        int cy = canvas.getHeight() / 2;
        // Scaling about the centre leaves a 10% margin, where the arc border is drawn after
        // restore.
        canvas.scale(0.9f, 0.9f, cx,cy);
        clipPath2.reset();
        int radius = canvas.getWidth() / 2;
        // The clip circle is full-size but is applied after the scale, so the visible disc is 90%
        // of the width.
        clipPath2.addCircle(cx, cy, canvas.getWidth() / 2, Path.Direction.CCW);
        canvas.clipPath(clipPath2);
        if(topBitmap != null && bottomBitmap != null){
            // Dividing by 0.8333333 enlarges the radius by 1.2, so the bitmaps overflow the circle
            // and the clip crops their edges. Width 200 gives radius 120 and bounds -20,-20 to
            // 220,220.
            radius = (int)((float)radius / 0.8333333f);
            drawRect.set(cx - radius, cy - radius,cx + radius,cy + radius);
            if(bitmapPaint == null){
                bitmapPaint = new Paint();
                bitmapPaint.setAntiAlias(true);
            }
            canvas.drawBitmap(bottomBitmap, null,drawRect, bitmapPaint);
            canvas.drawBitmap(topBitmap, null,drawRect, bitmapPaint);
        }else {
            super.onDraw(canvas);
        }
        clipPath2.reset();
        // Restore undoes the scale and clip, so the arc uses full view coordinates.
        canvas.restore();
        if(animating){
            if(borderPaint == null){
                borderPaint = new Paint();
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setStrokeWidth(borderWidth);
                borderPaint.setColor(ResourceUtil.getColor2(R.color.location_set_window_select));
            }
            // Inset by half the border width so the whole stroke lies inside the view. Angle 0 is
            // three o'clock, and the sweep runs clockwise.
            canvas.drawArc(new RectF(borderWidth/2, borderWidth/2,
                            canvas.getWidth() - borderWidth/2, canvas.getHeight() - borderWidth/2),
                    0,
                    animAngle,
                    false,
                    borderPaint);
        }
    }

    public void setFreeformStyle(boolean freeformStyle){
        this.freeformStyle = freeformStyle;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        freeformStyle =false;
        animating = false;
        if(animator != null && animator.isRunning()){
            animator.cancel();
        }
    }
}
