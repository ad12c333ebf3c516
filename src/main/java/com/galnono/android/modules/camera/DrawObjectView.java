/*
 * Draws camera overlay feedback: red outlines for text boxes, blue for similar boxes and yellow
 * for the selected box, or a pulsing white circle instead while an animation runs. Callers pass
 * rectangles through the three setters, and each setter schedules a redraw. startCircleAnimation
 * drives circleRadius and the animating flag, and onDraw reads both to choose between the circle
 * and the rectangles.
 */
package com.galnono.android.modules.camera;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.galnono.android.FooApp;

import java.util.List;

import app.util2.ViewDimens;

public class DrawObjectView extends View {

    private List<Rect> textRects = null;
    private List<Rect> similarRects = null;
    private Rect selectRect = null;
    Paint paint = null;
    /**
     * Set and cleared only by the animator's listener; while it is true, startCircleAnimation
     * ignores new calls and onDraw shows only the circle.
     */
    private boolean animating = false;
    private int circleRadius = 0;

    public DrawObjectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startCircleAnimation(Runnable completeTask) {
        if (animating)
            return;
        ValueAnimator va = new ValueAnimator();
        // The peak radius is 60 dp capped at the larger side; for example, if dpToPx(60) is 180 px
        // on a 120 by 100 px view, the radius goes from 20 dp up to 120 px and back to 20 dp.
        int demension = Math.max(getWidth(), getHeight());
        int min = ViewDimens.dpToPx(20);
        int mid = Math.min(ViewDimens.dpToPx(60), demension);
        va.setIntValues(min, mid, min);

        va.setDuration(1000);
        va.setInterpolator(new AccelerateDecelerateInterpolator());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                circleRadius = (Integer) animation.getAnimatedValue();
                postInvalidate();
            }
        });
        va.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // End and cancel both clear the flag and post completeTask to FooApp.mainHandler,
                // so the caller's task runs whichever way the pulse stops.
                animating = false;
                if (completeTask != null)
                    FooApp.mainHandler.post(completeTask);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
                if (completeTask != null)
                    FooApp.mainHandler.post(completeTask);
            }
        });
        va.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // Created lazily on the first draw and then reused; only its color changes between the
            // shapes below.
            if (paint == null) {
                paint = new Paint();
                paint.setStrokeWidth(ViewDimens.dpToPx(2));
                paint.setStyle(Paint.Style.STROKE);
            }
            // The circle replaces the rectangles for the whole animation, and the early return
            // skips them.
            if (animating && circleRadius > 0) {
                paint.setColor(Color.WHITE);
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, circleRadius, paint);
                return;
            }
            if (textRects != null) {
                paint.setColor(Color.RED);
                for (int i = 0; i < textRects.size(); i++)
                    canvas.drawRect(textRects.get(i), paint);
            }
            if (similarRects != null) {
                paint.setColor(Color.BLUE);
                for (int i = 0; i < similarRects.size(); i++)
                    canvas.drawRect(similarRects.get(i), paint);
            }
            // Drawn last so the selected box sits on top of the red and blue ones.
            if (selectRect != null) {
                paint.setColor(Color.YELLOW);
                canvas.drawRect(selectRect, paint);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Each setter keeps the given reference and calls postInvalidate, which may be called off the
     * UI thread; passing null hides that group.
     */
    public void setSelectRect(Rect rect) {
        this.selectRect = rect;
        postInvalidate();
    }

    public void setSimilarRects(List<Rect> rects) {
        this.similarRects = rects;
        postInvalidate();
    }

    public void setTxtRects(List<Rect> rects) {
        this.textRects = rects;
        postInvalidate();
    }

}
