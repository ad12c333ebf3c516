/*
 * Animates a hand tracing a recorded gesture over a phone-screen mock-up. The trail is drawn in
 * GuideGestureView, and at the end the background switches to the end image. createContent builds
 * the views, fixes the hand's start position and calls computePath, which fits the gesture's first
 * stroke into the mock screen and moves it to start at the hand. pause resets the index, fades the
 * hand in and then posts stepRunnable. That runnable walks pathPoints every stepDelay milliseconds
 * and finally calls pause again, so the demo loops until reset removes the pending step.
 * GestureStepRunnable reads and updates pathIndex, stepSize, stepDelay, offsetX, offsetY and
 * pathPoints directly.
 */
package com.galnono.android.galnono.guide.newstyle;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureStroke;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.guide.GuideGestureView;

import java.util.ArrayList;

import app.util2.ViewDimens;

public class GestureCircleGuide extends GuideStepView {

    protected FrameLayout rootLayout;
    protected ImageView bgImage = null;
    protected View handView;
    protected View circleAnim;
    private android.view.View handImage;
    private android.widget.ImageView galnonoIcon;
    private GuideGestureView gestureView;
    String title;
    String hint;
    /**
     * Start point of the hand as {x, y}, set in createContent before computePath reads it.
     */
    int[] handPos;
    /**
     * Gesture points in view coordinates, stored as consecutive x,y pairs.
     */
    float[] pathPoints;
    /**
     * Float index of the pair the hand is on. It stays even because it starts at 0 and advances by
     * stepSize * 2.
     */
    int pathIndex = 0;
    int stepSize = 0;
    /**
     * Centre of the hand image. It is subtracted from a path point to get the translation for
     * handView.
     */
    int offsetX = 0;
    int offsetY = 0;
    /**
     * Milliseconds between ticks, derived with stepSize in computePath.
     */
    int stepDelay;
    FrameLayout.LayoutParams layoutParams;
    Gesture gesture;

    /**
     * Shared with GestureStepRunnable, which reposts this same instance, so removeCallbacks on it
     * stops the whole chain.
     */
    Runnable stepRunnable = new GestureStepRunnable(this);
    Drawable bgDrawable;
    Drawable endDrawable;

    public GestureCircleGuide(String title, String hint, Drawable bg, Drawable endBg, Gesture g) {
        this.hint = hint;
        this.title = title;
        bgDrawable = bg;
        endDrawable = endBg;
        this.gesture = g;
    }

    static GuideGestureView getGestureView(GestureCircleGuide guide) {
        return guide.gestureView;
    }

    static View getHandImage(GestureCircleGuide guide) {
        return guide.handImage;
    }

    /**
     * Requires handPos and a laid-out handImage reference. Only the first stroke's points are
     * copied, while the bounds and scale come from the whole gesture path.
     */
    private void computePath(Gesture g) {
        ArrayList<GestureStroke> strokes = g.getStrokes();
        GestureStroke mStroke = strokes.get(0);
        float[] points = mStroke.points;

        Path p = gesture.toPath();
        RectF r = new RectF();
        p.computeBounds(r, true);
        // the gesture is fitted into two thirds of the phone screen width
        float scale = Math.min((float) (phoneScreenWidth * 2 / 3) / r.width(),
                (float) phoneScreenHeight / r.height());
        // Centres the bounds inside the target area; scaling happens after the offset is added.
        float xOffset = -r.left + ((float) (phoneScreenWidth * 2 / 3) - r.width()) / 2;
        float yOffset = -r.top + (phoneScreenHeight - r.height()) / 2;
        pathPoints = new float[points.length];
        for (int i = 0; i < pathPoints.length; i += 2) {
            pathPoints[i] = (points[i] + xOffset) * scale;
            pathPoints[i + 1] = (points[i + 1] + yOffset) * scale;
        }
        // Shifts every point so the first one lands on handPos, with an extra 10dp to the right.
        float rx = handPos[0] - pathPoints[0];
        float ry = handPos[1] - pathPoints[1];
        int offsetDp = 10;
        int scaledOffset = ViewDimens.dpToPx(offsetDp);

        for (int i = 0; i < pathPoints.length; i += 2) {
            pathPoints[i] += rx + scaledOffset;
            pathPoints[i + 1] += ry;
        }

        FrameLayout.LayoutParams handLp = (FrameLayout.LayoutParams) handImage.getLayoutParams();


        // Before layout, getWidth and getHeight are 0, so this offset is only the margin until the
        // layout listener recomputes it.
        offsetX = handLp.leftMargin + handImage.getWidth() / 2;
        offsetY = handLp.topMargin + handImage.getHeight() / 2;

        pathIndex = 0;
        stepSize = 0;
        // Finds the smallest step for which each tick waits at least 50 ms while the whole path
        // takes about 2000 ms. For example, with 200 pairs, a step of 1 gives 10 ms and a step of
        // 5 gives 50 ms, so there are about 40 ticks. pathPoints must hold at least one pair, or
        // the division throws.
        do {
            ++stepSize;
            stepDelay = stepSize * 2000 / (pathPoints.length / 2);
        } while (stepDelay < 50);
    }

    @Override
    public void pause() {
        super.pause();
        // Restarts the trace from the first point each time, including when GestureStepRunnable
        // calls this at the end of a pass.
        pathIndex = 0;
        // Drops any pending tick so that only one step chain runs after the fade.
        rootLayout.removeCallbacks(stepRunnable);
        ObjectAnimator animator = ObjectAnimator.ofFloat(handImage, View.ALPHA, 0f, 1f).setDuration(800);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Undoes the end state set by GestureStepRunnable, which hid the hand and the
                // subtitle and showed the end image.
                getHandImage(GestureCircleGuide.this).setVisibility(View.VISIBLE);
                bgImage.setImageDrawable(bgDrawable);
                setSubTitleVisible(true);
                handView.setTranslationX(pathPoints[0] - offsetX);
                handView.setTranslationY(pathPoints[1] - offsetY);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Ticking starts only once the hand is fully visible.
                rootLayout.post(stepRunnable);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    public void reset() {
        super.reset();
        // Stops the step chain; the layout itself is left as it is.
        rootLayout.removeCallbacks(stepRunnable);
    }

    @Override
    protected View createContent(Context context, android.view.LayoutInflater inflater) {
        rootLayout = (FrameLayout) inflater.inflate(R.layout.new_guide_circle_item, null);
        bgImage = rootLayout.findViewById(R.id.iv_bg);
        layoutParams = (android.widget.FrameLayout.LayoutParams) bgImage.getLayoutParams();
        // Centres the mock phone screen horizontally and places it below phoneTopPadding.
        layoutParams.leftMargin = (screenWidth - phoneScreenWidth) / 2;
        layoutParams.topMargin = phoneTopPadding;
        layoutParams.height = phoneScreenHeight;
        layoutParams.width = phoneScreenWidth;
        bgImage.setImageDrawable(bgDrawable);

        handView = rootLayout.findViewById(R.id.v_hand);
        handImage = rootLayout.findViewById(R.id.iv_hand);
        galnonoIcon = handView.findViewById(R.id.iv_galnono);
        View circleView = rootLayout.findViewById(R.id.circle_view);
        circleAnim = rootLayout.findViewById(R.id.v_circle_anim);
        gestureView = rootLayout.findViewById(R.id.gesture_view);
        handPos = getStepPosition(screenWidth);
        // The hand starts at 70% of the phone screen's height, whatever y getStepPosition
        // returned.
        handPos[1] = (int) ((float) phoneScreenHeight * 0.7f);
        circleView.setVisibility(View.GONE);
        gestureView.setVisibility(View.VISIBLE);

        // This must come after handPos and handImage are set, because computePath reads both.
        computePath(gesture);
        setSubTitle(hint);
        handView.setTranslationX(pathPoints[0] - offsetX);
        handView.setTranslationY(pathPoints[1] - offsetY);
        // The hand's size is only known after layout, so the centre offset is taken again then.
        handImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Layout passes that keep the same size would not change the offset, so they are
                // skipped.
                if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) {
                    return;
                }
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
                offsetX = lp.leftMargin + v.getWidth() / 2;
                offsetY = lp.topMargin + v.getHeight() / 2;
                handView.setTranslationX(pathPoints[0] - offsetX);
                handView.setTranslationY(pathPoints[1] - offsetY);
            }
        });
        return rootLayout;
    }

    @Override
    public String getTitle() {
        return title;
    }

    protected String getSubTitle() {
        throw new AbstractMethodError();
    }

}
