/*
 * Drives a looping gesture demo for a guide step: one view (animationView) holding a label, a
 * pointer icon and a hand is nudged up, right or down, while mock screen layers (a window image, a
 * recent list, a notification panel with a dim background) appear and disappear in step with it.
 * createContent must run first, because it inflates the layout, caches the views, creates the
 * Handler and computes startPosition. pause builds a fresh AnimatorSet of twelve gesture moves
 * played in order, pairs six of them with layer animations, and starts it. The last step posts
 * restartRunnable, which replays the set, and reset cancels the set, drops any pending restart and
 * returns the views to rest.
 */
package com.galnono.android.galnono.guide.newstyle;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.ResourceUtil;
import app.util2.ThemeColorMap;
import app.util2.ViewDimens;

public class BackHomeGuidePage extends GuideStepView {

    private ImageView galnonoWindowView;
    private ImageView recentListView;
    private ImageView notificationView;
    private View notificationBgView;
    CircleImageView pointerView;

    ImageView handView;
    /**
     * Resting translation (x, y) in pixels for animationView, set once in createContent; every
     * gesture animator starts or ends at it, and pause and reset snap the view back to it.
     */
    int[] startPosition;
    /**
     * Delays and durations are in milliseconds; slideShort and slideLong are 45 dp and 90 dp
     * converted to pixels for the current display, the distances the gesture view travels (90 dp
     * only in the final home step).
     */
    final int durationSlide = 500, delayShort = 200,  durationTiny = 100,
            delayMedium = 700,  delayLong = 1200, durationFade = 400,
            slideShort = ViewDimens.dpToPx(45), slideLong = ViewDimens.dpToPx(90);

    private ImageView mainIconView;
    TextView labelView;
    /**
     * Rebuilt by every pause call and cancelled by reset; restartRunnable replays whichever set
     * was built last.
     */
    AnimatorSet animatorSet;
    /**
     * Created in createContent, so reset, which calls removeCallbacks on it, needs createContent
     * to have run first.
     */
    private Handler handler;
    /**
     * Posted when the last step ends; the isRunning check keeps a set that is already playing from
     * being started twice.
     */
    Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            if (animatorSet != null && !animatorSet.isRunning()) {
                animatorSet.start();
            }
        }
    };
    private View rootView2;
    /**
     * Stays null until createContent runs; pause returns early while it is null.
     */
    private View animationView = null;

    @Override
    public void pause() {
        super.pause();

        if (animationView == null) {
            return;
        }

        // Local copy of the field so every listener below works on this one view reference.
        View animationView = this.animationView;

        // Snaps the view to rest before building, so the first move starts from rest even if an
        // earlier cycle was stopped part-way.
        animationView.setTranslationX(startPosition[0]);
        animationView.setTranslationY(startPosition[1]);

        // Step 1: waits 700 ms, then rises 45 dp over 500 ms; with slideShort at 90 px and a rest
        // y of 300, the view goes from 300 to 210.
        ObjectAnimator labelMoveUp = ObjectAnimator.ofFloat(animationView, View.TRANSLATION_Y, startPosition[1], startPosition[1] - slideShort).setDuration(durationSlide);
        labelMoveUp.setStartDelay(delayMedium);
        labelMoveUp.setInterpolator(new DecelerateInterpolator(1));
        labelMoveUp.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Each cycle begins here, so this hides the window layer that the previous cycle
                // left visible but pushed aside by galnonoSlideRight.
                galnonoWindowView.setVisibility(View.INVISIBLE);

                labelView.setText(R.string.action_open);
                pointerView.setImageDrawable(ResourceUtil.getDrawableFromResources(pointerView.getContext().getResources(), R.drawable.foo_icon));
                pointerView.setBgByTheme(false, 0);
                handView.setVisibility(View.VISIBLE);
                // Re-snaps to rest, because on a replayed cycle the view may not be exactly at
                // rest when this step starts.
                animationView.setTranslationX(startPosition[0]);
                animationView.setTranslationY(startPosition[1]);
                mainIconView.setImageResource(R.drawable.foo_icon);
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

        // Step 2 returns the view from 45 dp above rest in 100 ms after a 200 ms delay; clearing
        // label, pointer and hand at its start makes the return read as a release.
        ObjectAnimator labelMoveUpReset = ObjectAnimator.ofFloat(animationView, View.TRANSLATION_Y, startPosition[1]
                - slideShort, startPosition[1]).setDuration(durationTiny);
        labelMoveUpReset.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                labelView.setText(null);
                pointerView.setImageDrawable(null);
                pointerView.setBgByTheme(false, 0);
                handView.setVisibility(View.INVISIBLE);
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
        labelMoveUpReset.setStartDelay(delayShort);

        // Heights and widths are read when pause runs; a view not yet laid out reports 0, which
        // would make these slides travel no distance.
        ObjectAnimator galnonoSlideUp = ObjectAnimator.ofFloat(galnonoWindowView, View.TRANSLATION_Y,
                galnonoWindowView.getHeight(), 0).setDuration(durationFade);

        ObjectAnimator galnonoSlideRight = ObjectAnimator.ofFloat(galnonoWindowView, View.TRANSLATION_X,
                0, galnonoWindowView.getWidth()).setDuration(durationFade);
        galnonoSlideUp.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Shows the window and places it one full height below its spot before sliding up,
                // undoing the rightward offset from the previous cycle's galnonoSlideRight.
                galnonoWindowView.setVisibility(View.VISIBLE);
                galnonoWindowView.setTranslationX(0);
                galnonoWindowView.setTranslationY(galnonoWindowView.getHeight());
            }

            @Override
            public void onAnimationEnd(Animator animation) {}

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        // Step 3: the same 700 ms delay, then a 45 dp move right for the back action, with the
        // pointer background taken from ThemeColorMap for the back icon.
        ObjectAnimator labelMoveRight = ObjectAnimator.ofFloat(animationView, View.TRANSLATION_X, startPosition[0],
                startPosition[0] + slideShort).setDuration(durationSlide);
        labelMoveRight.setStartDelay(delayMedium);
        labelMoveRight.setInterpolator(new DecelerateInterpolator(1));
        labelMoveRight.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                labelView.setText(R.string.action_back);
                labelView.setTextColor(ResourceUtil.getColor2(R.color.black));
                pointerView.setImageDrawable(ResourceUtil.getDrawableFromResources(pointerView.getContext().getResources(), R.drawable.foo_back));
                int themeColor = ThemeColorMap.getThemeColor(R.drawable.foo_back);
                pointerView.setBgByTheme(true, themeColor);
                handView.setVisibility(View.VISIBLE);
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

        // Step 4 starts from 45 dp right of rest, where step 3 ends, and slides back, while
        // galnonoSlideRight pushes the window off by its own width.
        ObjectAnimator labelMoveRightReset = ObjectAnimator.ofFloat(animationView, View.TRANSLATION_X, slideShort
                + startPosition[0], startPosition[0]).setDuration(durationTiny);
        labelMoveRightReset.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                labelView.setText(null);
                pointerView.setImageDrawable(null);
                pointerView.setBgByTheme(false, 0);
                handView.setVisibility(View.INVISIBLE);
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
        labelMoveRightReset.setStartDelay(delayShort);

        // Step 5 waits longer, 1200 ms, then moves down 45 dp for the recent-apps gesture; its
        // start hides the window pushed aside in step 4.
        ObjectAnimator recentMoveDown = ObjectAnimator.ofFloat(animationView, View.TRANSLATION_Y, startPosition[1],
                startPosition[1] + slideShort).setDuration(durationSlide);
        recentMoveDown.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                galnonoWindowView.setVisibility(View.INVISIBLE);
                labelView.setText(R.string.gesture_recent_desc);
                labelView.setTextColor(ResourceUtil.getColor2(R.color.black));
                pointerView.setImageDrawable(ResourceUtil.getDrawableFromResources(pointerView.getContext().getResources(), R.drawable.foo_lately));
                pointerView.setBgByTheme(true, -16611119);
                handView.setVisibility(View.VISIBLE);
                mainIconView.setImageResource(R.drawable.foo_icon);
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
        recentMoveDown.setStartDelay(delayLong);
        recentMoveDown.setInterpolator(new DecelerateInterpolator(1));

        // This reset starts from where recentMoveDown ends, 45 dp below rest.
        ObjectAnimator recentMoveDownReset = ObjectAnimator.ofFloat(animationView, View.TRANSLATION_Y, slideShort
                + startPosition[1], startPosition[1]).setDuration(durationTiny);
        // Step 6 returns from 45 dp below rest while recentFadeIn reveals the recent list.
        recentMoveDownReset.setStartDelay(delayShort);
        recentMoveDownReset.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                labelView.setText(null);
                pointerView.setImageDrawable(null);
                pointerView.setBgByTheme(false, 0);
                handView.setVisibility(View.INVISIBLE);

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

        // The fade-in also sets the list VISIBLE, because reset and step 9 leave it INVISIBLE, and
        // alpha alone would not show it.
        ObjectAnimator recentFadeIn = ObjectAnimator.ofFloat(recentListView, View.ALPHA, 0, 1).setDuration(durationFade);
        // Fade-out leaves the list VISIBLE at alpha 0; step 9's start then sets it INVISIBLE.
        ObjectAnimator recentFadeOut = ObjectAnimator.ofFloat(recentListView, View.ALPHA, 1, 0).setDuration(durationFade);
        recentFadeIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                recentListView.setVisibility(View.VISIBLE);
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

        // Step 7 repeats step 3's back gesture, this time over the recent list.
        ObjectAnimator backMoveRight = ObjectAnimator.ofFloat(animationView, View.TRANSLATION_X, startPosition[0],
                startPosition[0] + slideShort).setDuration(durationSlide);
        backMoveRight.setStartDelay(delayMedium);
        backMoveRight.setInterpolator(new DecelerateInterpolator(1));

        backMoveRight.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                labelView.setText(R.string.action_back);
                labelView.setTextColor(ResourceUtil.getColor2(R.color.black));
                pointerView.setImageDrawable(ResourceUtil.getDrawableFromResources(pointerView.getContext().getResources(), R.drawable.foo_back));
                int themeColor = ThemeColorMap.getThemeColor(R.drawable.foo_back);
                pointerView.setBgByTheme(true, themeColor);
                handView.setVisibility(View.VISIBLE);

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

        // Step 8 returns from the 45 dp right offset while recentFadeOut hides the list.
        ObjectAnimator backMoveRightReset = ObjectAnimator.ofFloat(animationView, View.TRANSLATION_X, slideShort
                + startPosition[0], startPosition[0]).setDuration(durationTiny);
        backMoveRightReset.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                labelView.setText(null);
                pointerView.setImageDrawable(null);
                pointerView.setBgByTheme(false, 0);
                handView.setVisibility(View.INVISIBLE);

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
        backMoveRightReset.setStartDelay(delayShort);

        // Step 9 moves down 56 dp, farther than slideShort, so its reset below must start from the
        // same 56 dp offset or the view would jump.
        ObjectAnimator notificationMoveDown = ObjectAnimator.ofFloat(animationView, View.TRANSLATION_Y, startPosition[1],
                startPosition[1] + ViewDimens.dpToPx(56)).setDuration(durationSlide);
        notificationMoveDown.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                recentListView.setVisibility(View.INVISIBLE);
                labelView.setText(R.string.gesture_notify_desc);
                labelView.setTextColor(ResourceUtil.getColor2(R.color.black));
                pointerView.setImageDrawable(ResourceUtil.getDrawableFromResources(pointerView.getContext().getResources(), R.drawable.foo_notification_bar));
                pointerView.setBgByTheme(true, -9920712);
                handView.setVisibility(View.VISIBLE);
                mainIconView.setImageResource(R.drawable.foo_icon);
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
        notificationMoveDown.setStartDelay(delayLong);
        notificationMoveDown.setInterpolator(new DecelerateInterpolator(1));

        ObjectAnimator notificationMoveDownReset = ObjectAnimator.ofFloat(animationView, View.TRANSLATION_Y, ViewDimens.dpToPx(56)
                + startPosition[1], startPosition[1]).setDuration(durationTiny);
        notificationMoveDownReset.setStartDelay(delayShort);
        notificationMoveDownReset.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                labelView.setText(null);
                pointerView.setImageDrawable(null);
                pointerView.setBgByTheme(false, 0);
                handView.setVisibility(View.INVISIBLE);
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

        // The notification panel slides from one full height above its place down into view and
        // back up, while its background only fades in alpha.
        ObjectAnimator notificationSlideIn = ObjectAnimator.ofFloat(notificationView, View.TRANSLATION_Y,
                -notificationView.getHeight(), 0).setDuration(durationFade);
        ObjectAnimator notificationSlideOut = ObjectAnimator.ofFloat(notificationView, View.TRANSLATION_Y,
                0, -notificationView.getHeight()).setDuration(durationFade);
        ObjectAnimator notificationBgFadeIn = ObjectAnimator.ofFloat(notificationBgView, View.ALPHA, 0, 1).setDuration(durationFade);
        ObjectAnimator notificationBgFadeOut = ObjectAnimator.ofFloat(notificationBgView, View.ALPHA, 1, 0).setDuration(durationFade);
        notificationSlideIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Makes the panel visible as it slides in, since reset sets it INVISIBLE;
                // slide-out leaves it VISIBLE but moved above its place.
                notificationView.setVisibility(View.VISIBLE);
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


        // Step 11 is the only move that uses slideLong, going 90 dp right for the home action.
        ObjectAnimator homeMoveRight = ObjectAnimator.ofFloat(animationView, View.TRANSLATION_X, startPosition[0],
                startPosition[0] + slideLong).setDuration(durationSlide);
        homeMoveRight.setStartDelay(delayMedium);
        homeMoveRight.setInterpolator(new DecelerateInterpolator(1));

        homeMoveRight.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                labelView.setText(R.string.action_home);
                labelView.setTextColor(ResourceUtil.getColor2(R.color.black));
                pointerView.setImageDrawable(ResourceUtil.getDrawableFromResources(pointerView.getContext().getResources(), R.drawable.foo_home));
                pointerView.setBgByTheme(true, -4056997);
                handView.setVisibility(View.VISIBLE);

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

        // Step 12 must start at slideLong from rest to match where step 11 ends.
        ObjectAnimator homeMoveRightReset = ObjectAnimator.ofFloat(animationView, View.TRANSLATION_X, slideLong
                + startPosition[0], startPosition[0]).setDuration(durationTiny);
        homeMoveRightReset.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                labelView.setText(null);
                pointerView.setImageDrawable(null);
                pointerView.setBgByTheme(false, 0);
                handView.setVisibility(View.INVISIBLE);

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Schedules restartRunnable 1200 ms after the last step ends, which turns the
                // sequence into a loop until reset removes the callback.
                handler.postDelayed(restartRunnable, 1000 + 200);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        homeMoveRightReset.setStartDelay(delayShort);
        // Each playTogether ties a reset step to its layer animations so they begin at the same
        // point; playSequentially then chains the twelve gesture steps, so each group begins when
        // the gesture step before it ends.
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(labelMoveUpReset, galnonoSlideUp);
        animatorSet.playTogether(labelMoveRightReset, galnonoSlideRight);
        animatorSet.playTogether(recentMoveDownReset, recentFadeIn);
        animatorSet.playTogether(backMoveRightReset, recentFadeOut);
        animatorSet.playTogether(notificationMoveDownReset, notificationSlideIn, notificationBgFadeIn);
        animatorSet.playTogether(homeMoveRightReset, notificationSlideOut, notificationBgFadeOut);

        animatorSet.playSequentially(labelMoveUp, labelMoveUpReset, labelMoveRight, labelMoveRightReset,
                recentMoveDown, recentMoveDownReset, backMoveRight, backMoveRightReset, notificationMoveDown,
                notificationMoveDownReset, homeMoveRight, homeMoveRightReset);
        animatorSet.start();

    }

    @Override
    public int getOrder() {
        return 8;
    }

    @Override
    public void reset() {
        super.reset();
        if (animatorSet != null) {
            // Cancelling a running child fires its end callbacks too, which can post
            // restartRunnable; the removeCallbacks call after this drops that post as well.
            animatorSet.cancel();

        }
        handler.removeCallbacks(restartRunnable);
        labelView.setText(null);
        pointerView.setImageDrawable(null);
        pointerView.setBgByTheme(false, 0);
        handView.setVisibility(View.INVISIBLE);
        // clearAnimation affects only legacy view animations, not ObjectAnimator changes, so the
        // translation is reset explicitly next.
        animationView.clearAnimation();
        animationView.setTranslationX(startPosition[0]);
        animationView.setTranslationY(startPosition[1]);
        galnonoWindowView.setVisibility(View.INVISIBLE);
        recentListView.setVisibility(View.INVISIBLE);
        notificationView.setVisibility(View.INVISIBLE);
    }

    @Override
    public View createContent(Context context, LayoutInflater inflater) {
        // A no-argument Handler binds to the calling thread's Looper, so this must run on a thread
        // that has one, such as the main thread.
        handler = new Handler();
        // Inflated without a parent, so the returned root carries no parent layout params from
        // this call.
        rootView2 = inflater.inflate(R.layout.new_guide_item_5, null);
        galnonoWindowView = rootView2.findViewById(R.id.v_galnono_window);
        recentListView = rootView2.findViewById(R.id.v_recent_list);
        notificationView = rootView2.findViewById(R.id.v_notification);
        notificationBgView = rootView2.findViewById(R.id.v_notification_black_bg);
        mainIconView = rootView2.findViewById(R.id.iv_main_icon);
        mainIconView.setImageResource(R.drawable.foo_icon);

        labelView = rootView2.findViewById(R.id.tv_center_label);
        animationView = rootView2.findViewById(R.id.animation_view);
        pointerView = rootView2.findViewById(R.id.iv_pointer);
        handView = rootView2.findViewById(R.id.iv_hand);
        // Computed once from the screen width; pause and reset both return animationView to this
        // offset.
        startPosition = getStepPosition(getScreenWidth());
        animationView.setTranslationX(startPosition[0]);
        animationView.setTranslationY(startPosition[1]);
        setSubTitle(getSubTitle());
        return rootView2;
    }

    @Override
    public String getTitle() {
        return ResourceUtil.getString(R.string.sliding_back);
    }

    @Override
    String getSubTitle() {
        return ResourceUtil.getString(R.string.guide_hint_back_home);
    }
}
