/*
 * Runs a looping hand-gesture demo for one guide step: a hand fades in and moves to a start point,
 * then drags along a second offset while a GuideCircleView draws the rectangle spanned by the two
 * points, after which a circle layer fades out and a subclass-chosen view fades in. createContent
 * must run first; it inflates the layout and places the hand at its step position. pause then
 * builds a fresh AnimatorSet and starts it. Each time the set finishes it is replayed through
 * restartRunnable, until reset clears the running flag. Subclasses supply the offsets, background
 * drawable, circle height, fade view, how the finished rect is applied and optional trailing
 * animators.
 */
package com.galnono.android.galnono.guide.newstyle;

import app.util2.AndroidVersion;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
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

public abstract class CircleHandGuide extends GuideStepView {
    protected View handView;
    protected FrameLayout rootLayout;
    private GuideCircleView circleView;
    protected View circleAnimView;
    private ImageView galnonoImage;
    private ImageView pointerImage;
    private View handIcon;
    FrameLayout.LayoutParams layoutParams;
    protected ImageView bgImageView = null;
    private Rect focusRect = new Rect();
    /**
     * Integer division of the 15dp pixel size, e.g. 45px gives 22, added to both corners so the
     * rect sits slightly inside the hand's top-left position.
     */
    protected final int halfPadding = ViewDimens.dpToPx(15) / 2;

    /**
     * Timings in milliseconds. The second move waits secondMoveDelay after the first move ends,
     * while circlingRunnable fires circleDelay after it. The pointer image therefore switches 800
     * ms before the drag begins.
     */
    final int firstMoveDuration = 760;
    final int secondMoveDelay = 1700;
    final int circleDelay = 900;
    final int secondMoveDuration = 1600;
    final int fadeOutDelay = 860;
    final int fadeDuration = 700;
    final int restartDelay = 2400;


    /**
     * Posted circleDelay after the first move ends. The running check turns a post that outlived
     * reset into a no-op.
     */
    Runnable circlingRunnable = new Runnable() {
        @Override
        public void run() {
            if (!running)
                return;

            pointerImage.setImageResource(R.drawable.circle_circling);
            setSubTitle(ResourceUtil.getString(R.string.guide_circle_desc_2));
        }
    };

    /**
     * Posted restartDelay after the last animator in the chain ends. It restores the initial look
     * and replays the same AnimatorSet, which keeps the demo looping.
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
     * Guard read by both runnables and the end listeners; only pause sets it true and only reset
     * sets it false.
     */
    private boolean running = false;
    private AnimatorSet animatorSet;

    protected abstract int getCircleHeight();


    /**
     * Returns the background's left and top margins as set in createContent; layoutParams is null
     * before that runs.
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
     * Hook for extra animators played after the fade-out. Returning null keeps the base chain. A
     * returned list must accept add at index 0, because pause inserts the four base animators at
     * its front.
     */
    protected List createExtraAnimators(AnimatorSet animatorSet) {
        return null;
    }


    /**
     * Restores the look before a run: no rect, fade view hidden, circle layer fully opaque, focus
     * pointer image and no subtitle. It does nothing before createContent has found circleView.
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
     * Rebuilds the whole animation on every call, so listeners and animators from an earlier call
     * are not reused. It returns early if createContent has not built the layout yet.
     */
    @Override
    public void pause() {
        super.pause();
        if (rootLayout == null)
            return;

        final int screenWidth = getScreenWidth();
        final int contentHeight = getContentHeight();

        // Cleared so corners from the previous run cannot leak into applyRect or the circle view.
        focusRect.set(0, 0, 0, 0);
        handView.setTranslationX(handStart[0]);
        handView.setTranslationY(handStart[1]);

        final int[] offset1 = getStartOffset(screenWidth);
        final int[] offset2 = getEndOffset(screenWidth);

        // First step of the chain. Over 800 ms the hand icon fades in; its start listener puts the
        // hand back at handStart, which matters on replays because the previous loop left it at
        // the end of the drag.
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


        // First move goes from handStart to handStart + offset1; the second continues from there
        // by offset2. For example, start (100, 200), offset1 (50, 40) and offset2 (300, 150) give
        // stops at (150, 240) and (450, 390).
        ObjectAnimator moveAnimX = ObjectAnimator.ofFloat(handView, "translationX", handStart[0], handStart[0] + offset1[0]).setDuration(firstMoveDuration);
        ObjectAnimator moveAnimY = ObjectAnimator.ofFloat(handView, "translationY", handStart[1], handStart[1] + offset1[1]).setDuration(firstMoveDuration);
        ObjectAnimator moveAnimX2 = ObjectAnimator.ofFloat(handView, "translationX", handStart[0] + offset1[0], handStart[0] + offset1[0] + offset2[0]).setDuration(secondMoveDuration);
        ObjectAnimator moveAnimY2 = ObjectAnimator.ofFloat(handView, "translationY", handStart[1] + offset1[1], handStart[1] + offset1[1] + offset2[1]).setDuration(secondMoveDuration);
        moveAnimX2.setStartDelay(secondMoveDelay);
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N) {
            moveAnimY2.setStartDelay(secondMoveDelay);
        }


        // Circle layer fades out while the fade view fades in; the two are linked to start
        // together below.
        ObjectAnimator fadeOutCircle = ObjectAnimator.ofFloat(circleAnimView, "alpha", 1, 0).setDuration(fadeDuration);
        fadeOutCircle.setStartDelay(fadeOutDelay);
        ObjectAnimator fadeInGalnoNo = ObjectAnimator.ofFloat(getFadeView(), View.ALPHA, 0, 1).setDuration(fadeDuration);
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N) {
            fadeInGalnoNo.setStartDelay(fadeOutDelay);
        }
        fadeInGalnoNo.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // By this point both corners of focusRect have been filled, so the subclass
                // receives the complete rectangle before its view becomes visible.
                applyRect(focusRect);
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


        moveAnimX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // show the pointer once 20% of the first move is done
                if (animation.getAnimatedFraction() > 0.2f)
                    pointerImage.setVisibility(View.VISIBLE);
            }
        });

        moveAnimX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!running)
                    return;
                // Fixes the top-left corner at the hand's position after the first move.
                updateRect(focusRect, true);

                // Switches to the circling pointer and second subtitle a little later, before the
                // drag starts.
                AndroidUtils.postToMainDelayed(circlingRunnable, circleDelay);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animatorSet = new AnimatorSet();

        moveAnimY2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (!running)
                    return;
                // Recomputes the bottom-right corner on every frame of the drag, so the drawn rect
                // grows with the hand.
                if (animation.getAnimatedFraction() > 0) {
                    updateRect(focusRect, false);
                    circleView.setRect(focusRect);
                }
            }
        });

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

        // Only the X animators are chained sequentially; these calls make each Y or fade partner
        // start at the same moment as its chained animator.
        animatorSet.playTogether(moveAnimX, moveAnimY);
        animatorSet.playTogether(moveAnimX2, moveAnimY2);
        animatorSet.playTogether(fadeOutCircle, fadeInGalnoNo);

        List anims = createExtraAnimators(animatorSet);
        if (anims == null) {
            animatorSet.playSequentially(moveAnim1, moveAnimX, moveAnimX2, fadeOutCircle);
            fadeOutCircle.addListener(repeatListener);
        } else {
            // Inserting at index 0 in reverse order yields moveAnim1, moveAnimX, moveAnimX2,
            // fadeOutCircle, then the extras. The repeat listener goes on whichever animator is
            // last; with an empty list that is fadeOutCircle.
            anims.add(0, fadeOutCircle);
            anims.add(0, moveAnimX2);
            anims.add(0, moveAnimX);
            anims.add(0, moveAnim1);
            animatorSet.playSequentially(anims);
            Animator lastAnim = (Animator) anims.get(anims.size() - 1);
            lastAnim.addListener(repeatListener);
        }
        // Set before start so the guards in the listeners and runnables let the first run through.
        running = true;
        animatorSet.start();

    }


    protected abstract Drawable getDrawable();

    @Override
    public void reset() {
        super.reset();
        // Cleared before cancel, because cancelling makes the animators report their end, and the
        // repeat listener would otherwise post another restart.
        running = false;
        if (animatorSet != null)
            animatorSet.cancel();
        resetCircle();

        // Drops any circling or restart post still queued, so nothing fires after reset.
        AndroidUtils.removeMainCallbacks(circlingRunnable);
        AndroidUtils.removeMainCallbacks(restartRunnable);
    }

    int[] handStart;

    @Override
    protected View createContent(Context context, LayoutInflater inflater) {
        rootLayout = (FrameLayout) inflater.inflate(R.layout.new_guide_circle_item, null);

        bgImageView = (ImageView) rootLayout.findViewById(R.id.iv_bg);
        layoutParams = (FrameLayout.LayoutParams) bgImageView.getLayoutParams();
        // Centres the background horizontally and vertically inside the phone area, shifted down
        // by phoneTopPadding. For example, screenWidth 1080 and circle width 1000 give a left
        // margin of 40.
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

        int screenWidth = getScreenWidth();
        getContentHeight();
        // Starting translation of the hand; pause and each replay return the hand here.
        handStart = getStepPosition(screenWidth);
        handView.setTranslationX(handStart[0]);
        handView.setTranslationY(handStart[1]);
        return rootLayout;
    }

    @Override
    int getXOffset() {
        return -ViewDimens.dpToPx(15);
    }

    abstract void applyRect(Rect rect);

    abstract View getFadeView();


    // sets one corner of the rect to the hand's position relative to the circle animation view
    private void updateRect(Rect rect, boolean isLeft) {
        // Both positions are window coordinates, so the difference is the hand's offset inside
        // circleAnimView. For example, the hand at (300, 500), the circle view at (100, 200) and
        // halfPadding 22 give (222, 322).
        int[] handPos = new int[2];
        handView.getLocationInWindow(handPos);


        int[] pos = new int[2];
        circleAnimView.getLocationInWindow(pos);

        // True sets the top-left corner, false the bottom-right, so one rect is filled by two
        // calls at different times.
        if (isLeft) {
            rect.left = handPos[0] - pos[0] + halfPadding;
            rect.top = handPos[1] - pos[1] + halfPadding;
        } else {
            rect.right = handPos[0] - pos[0] + halfPadding;
            rect.bottom = handPos[1] - pos[1] + halfPadding;
        }

    }
}
