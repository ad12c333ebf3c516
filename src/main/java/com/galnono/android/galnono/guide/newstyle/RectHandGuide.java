/*
 * Runs a looping hand-gesture demo that marks a fixed rectangle: a hand fades in and moves to a
 * corner of it, a GuideCircleView draws the rect in red and then yellow, the circle layer fades
 * out and a subclass-chosen view fades in. createContent must run first to inflate the layout and
 * set the hand's start translation. pause builds a new AnimatorSet each call and starts it; the
 * set is replayed through restartRunnable until reset clears the running flag. Subclasses provide
 * the offsets, background drawable, circle height, fade view and any trailing animators.
 */
package com.galnono.android.galnono.guide.newstyle;

import app.util2.AndroidVersion;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.guide.GuideCircleView;

import java.util.List;

import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

public abstract class RectHandGuide extends GuideStepView {
    protected FrameLayout rootLayout;
    private GuideCircleView circleView;
    protected View circleAnimView;
    protected View handView;
    private ImageView galnonoImage;
    private ImageView pointerImage;
    private View handIcon;
    FrameLayout.LayoutParams layoutParams;
    protected ImageView bgImageView = null;
    private Rect focusRect = new Rect();
    private final int halfPadding = ViewDimens.dpToPx(10) / 2;

    /**
     * Timings in milliseconds. Here fadeOutDelay is counted from the end of the single move, while
     * circleDelay turns the rect yellow 900 ms after that move ends.
     */
    final int firstMoveDuration = 760;
    final int circleDelay = 900;
    final int fadeOutDelay = 1600;
    final int fadeDuration = 700;
    final int restartDelay = 2400;

    /**
     * Extra distance the hand travels past the rect's top-left corner on both axes.
     */
    final int padding = ViewDimens.dpToPx(6);

    /**
     * Posted circleDelay after the move ends: it switches to the circling pointer, recolours the
     * already drawn rect yellow and shows the second subtitle. It does nothing once reset has
     * cleared running.
     */
    Runnable circlingRunnable = new Runnable() {
        @Override
        public void run() {
            if (!running)
                return;

            pointerImage.setImageResource(R.drawable.circle_circling);
            circleView.setRectColor(Color.YELLOW);
            setSubTitle(ResourceUtil.getString(R.string.guide_circle_text_desc_2));
        }
    };

    /**
     * Posted restartDelay after the last chained animator ends; it restores the initial look and
     * replays the same set.
     */
    Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            if (!running)
                return;
            resetCircle();
            animatorSet.start();
        }
    };

    /**
     * Guard checked by the runnables and end listeners; pause sets it true and reset sets it
     * false.
     */
    private boolean running = false;
    int[] handStart;
    private AnimatorSet animatorSet;

    protected abstract int getCircleHeight();

    /**
     * Background margins as set in createContent; layoutParams is null before that runs.
     */
    protected int[] getMargins() {
        int[] pos = new int[2];
        pos[0] = layoutParams.leftMargin;
        pos[1] = layoutParams.topMargin;
        return pos;
    }

    protected int getCircleWidth() {
        return phoneScreenWidth;
    }


    protected abstract int[] getStartOffset(int screenWidth);

    protected abstract int[] getEndOffset(int screenWidth);


    /**
     * Must be implemented here. Null keeps the base chain; a list must allow add at index 0,
     * because pause puts moveAnim1, moveAnimX and fadeOutCircle at its front.
     */
    protected abstract List createExtraAnimators(AnimatorSet animatorSet);


    /**
     * Returns the view to its pre-run state; it does nothing before createContent has found
     * circleView.
     */
    protected void resetCircle() {
        if (circleView == null)
            return;

        circleView.setRect(null);
        getFadeView().setVisibility(View.INVISIBLE);
        circleAnimView.setVisibility(View.VISIBLE);
        circleAnimView.setAlpha(1.0f);
        pointerImage.setImageResource(R.drawable.circle_focus);
        galnonoImage.setVisibility(View.VISIBLE);
        setSubTitle(null);
    }

    /**
     * Builds and starts the whole sequence each call. It returns early when the layout has not
     * been created yet.
     */
    @Override
    public void pause() {
        super.pause();
        if (null == rootLayout)
            return;

        final int screenWidth = getScreenWidth();
        final int contentHeight = getContentHeight();

        handView.setTranslationX(handStart[0]);
        handView.setTranslationY(handStart[1]);

        focusRect.set(0, 0, 0, 0);

        final int[] offset1 = getStartOffset(screenWidth);
        final int[] offset2 = getEndOffset(screenWidth);

        // First step: the hand icon fades in over 800 ms, and its start listener moves the hand
        // back to handStart, because the previous loop left it displaced.
        Animator moveAnim1 = ObjectAnimator.ofFloat(handIcon, View.ALPHA, 0, 1).setDuration(800);
        moveAnim1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                handIcon.setVisibility(View.VISIBLE);
                pointerImage.setVisibility(View.INVISIBLE);
                handView.setTranslationX(handStart[0]);
                handView.setTranslationY(handStart[1]);
                setSubTitle(ResourceUtil.getString(R.string.guide_circle_desc_1));
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });


        // The hand ends padding pixels beyond the rect's corner. For example, handStart (100,
        // 200), offset1 (50, 80) and a padding of 18 put it at (168, 298).
        Animator moveAnimX = ObjectAnimator.ofFloat(handView, "translationX", handStart[0], handStart[0] + offset1[0] + padding).setDuration(firstMoveDuration);
        Animator moveAnimY = ObjectAnimator.ofFloat(handView, "translationY", handStart[1], handStart[1] + offset1[1] + padding).setDuration(firstMoveDuration);

        ObjectAnimator fadeOutCircle = ObjectAnimator.ofFloat(circleAnimView, "alpha", 1, 0).setDuration(fadeDuration);
        fadeOutCircle.setStartDelay(fadeOutDelay);
        ObjectAnimator fadeInGalnoNo = ObjectAnimator.ofFloat(getFadeView(), View.ALPHA, 0, 1).setDuration(fadeDuration);
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N) {
            fadeInGalnoNo.setStartDelay(fadeOutDelay);
        }
        fadeInGalnoNo.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                getFadeView().setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });


        // The pointer appears as soon as the move begins.
        moveAnimX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                pointerImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!running)
                    return;
                AndroidUtils.postToMainDelayed(circlingRunnable, circleDelay);
                // The rect is computed from the offsets, not the hand's screen position: offset1
                // locates the top-left corner and offset2 is the width and height. For example,
                // handStart (100, 200), offset1 (50, 80) and offset2 (300, 120) give (150, 280,
                // 450, 400).
                focusRect.left = handStart[0] + offset1[0];
                focusRect.top = handStart[1] + offset1[1];
                focusRect.right = focusRect.left + offset2[0];
                focusRect.bottom = focusRect.top + offset2[1];
                // Drawn red first; circlingRunnable changes it to yellow after circleDelay.
                circleView.setRectColor(ResourceUtil.getColor2(R.color.red));
                circleView.setRect(focusRect);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animatorSet = new AnimatorSet();


        Animator.AnimatorListener repeatListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!running)
                    return;
                // Schedules the next loop; reset removes this post again.
                AndroidUtils.postToMainDelayed(restartRunnable, restartDelay);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };

        // These calls make each partner start at the same time as the animator that is chained
        // below.
        animatorSet.playTogether(moveAnimX, moveAnimY);
        animatorSet.playTogether(fadeOutCircle, fadeInGalnoNo);

        List anims = createExtraAnimators(animatorSet);
        if (anims == null) {
            // Without extras the chain is hand fade-in, move, then fade-out, and the repeat
            // listener sits on fadeOutCircle.
            animatorSet.playSequentially(moveAnim1, moveAnimX, fadeOutCircle);
            fadeOutCircle.addListener(repeatListener);
        } else {
            // Prepending in reverse order puts the three base animators before the extras. The
            // repeat listener goes on the last element.
            anims.add(0, fadeOutCircle);
            anims.add(0, moveAnimX);
            anims.add(0, moveAnim1);
            animatorSet.playSequentially(anims);
            Animator lastAnim = (Animator) anims.get(anims.size() - 1);
            lastAnim.addListener(repeatListener);
        }
        // Set before start so the first run's callbacks pass their guards.
        running = true;
        animatorSet.start();
    }

    abstract View getFadeView();

    protected abstract Drawable getDrawable();

    @Override
    public void reset() {
        super.reset();
        // Cleared before cancel, because cancelling reports an end to the listeners and would
        // otherwise post a restart.
        running = false;
        if (animatorSet != null)
            animatorSet.cancel();
        resetCircle();

        // Removes circling or restart posts that are still queued.
        AndroidUtils.removeMainCallbacks(circlingRunnable);
        AndroidUtils.removeMainCallbacks(restartRunnable);
    }

    @Override
    protected View createContent(Context context, LayoutInflater inflater) {
        rootLayout = (FrameLayout) inflater.inflate(R.layout.new_guide_circle_item, null);
        bgImageView = (ImageView) rootLayout.findViewById(R.id.iv_bg);
        layoutParams = (FrameLayout.LayoutParams) bgImageView.getLayoutParams();
        // Centres the background in the phone area, offset down by phoneTopPadding, sized by the
        // subclass's circle height and width.
        layoutParams.leftMargin = (screenWidth - getCircleWidth()) / 2;
        layoutParams.topMargin = (phoneScreenHeight - getCircleHeight()) / 2 + phoneTopPadding;
        layoutParams.height = getCircleHeight();
        layoutParams.width = getCircleWidth();

        bgImageView.setImageDrawable(getDrawable());

        handView = rootLayout.findViewById(R.id.v_hand);
        handIcon = rootLayout.findViewById(R.id.iv_hand);
        galnonoImage = (ImageView) handView.findViewById(R.id.iv_galnono);
        pointerImage = (ImageView) handView.findViewById(R.id.iv_pointer);
        circleView = (GuideCircleView) rootLayout.findViewById(R.id.circle_view);

        circleAnimView = rootLayout.findViewById(R.id.v_circle_anim);

        // Start translation reused by pause and by every replay.
        handStart = getStepPosition(getScreenWidth());
        handView.setTranslationX(handStart[0]);
        handView.setTranslationY(handStart[1]);
        return rootLayout;
    }

    @Override
    int getXOffset() {
        return -ViewDimens.dpToPx(15);
    }
}
