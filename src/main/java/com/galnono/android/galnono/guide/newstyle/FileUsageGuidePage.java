package com.galnono.android.galnono.guide.newstyle;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.ResourceUtil;

/**
 * Guide step for the floating file manager: inside the phone screen a hand taps the file icon
 * again and again while the step plays.
 */
public class FileUsageGuidePage extends GuideStepView {
    private FrameLayout content;
    private ImageView handView;
    private ObjectAnimator tapAnimator;

    @Override
    protected View createContent(Context context, LayoutInflater inflater) {
        content = new FrameLayout(context);
        ImageView fileIcon = new ImageView(context);
        fileIcon.setImageResource(R.drawable.home_file);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(handWidth, handWidth, Gravity.CENTER);
        content.addView(fileIcon, iconParams);
        handView = new ImageView(context);
        handView.setImageResource(R.drawable.guideline_hand);
        FrameLayout.LayoutParams handParams = new FrameLayout.LayoutParams(handWidth, handHeight, Gravity.CENTER);
        handParams.topMargin = handHeight / 2;
        handParams.leftMargin = handWidth / 2;
        content.addView(handView, handParams);
        setSubTitle(getSubTitle());
        return content;
    }

    @Override
    public void pause() {
        super.pause();
        if (handView == null) return;
        if (tapAnimator == null) {
            tapAnimator = ObjectAnimator.ofFloat(handView, View.TRANSLATION_Y, 0, -handHeight / 4f).setDuration(durationLong);
            tapAnimator.setRepeatCount(ValueAnimator.INFINITE);
            tapAnimator.setRepeatMode(ValueAnimator.REVERSE);
        }
        tapAnimator.start();
    }

    @Override
    public void reset() {
        super.reset();
        if (tapAnimator != null) tapAnimator.cancel();
        if (handView != null) handView.setTranslationY(0);
    }

    @Override
    public void clearView() {
        reset();
        super.clearView();
        tapAnimator = null;
    }

    @Override
    public int getOrder() {
        return 64;
    }

    @Override
    public String getTitle() {
        return ResourceUtil.getString(R.string.guide_hint_file);
    }

    @Override
    String getSubTitle() {
        return ResourceUtil.getString(R.string.guide_hint_follow);
    }
}
