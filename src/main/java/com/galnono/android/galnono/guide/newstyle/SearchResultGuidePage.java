/*
 * Extends RectHandGuide with a search-result overlay: createContent adds and positions an extra
 * layout, getFadeView caches its hand and result views, and createExtraAnimators returns a hand
 * tap followed by the result fading in. The offsets and getCircleHeight are fractions of the
 * circle width, and resetCircle hides the result again.
 */
package com.galnono.android.galnono.guide.newstyle;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnono.android.galnono.fvvideoplayer.R;

import java.util.ArrayList;
import java.util.List;

import app.util2.ResourceUtil;
import app.util2.ViewDimens;

public class SearchResultGuidePage extends RectHandGuide {
    View resultView;
    ImageView handView3;
    ImageView searchResultView;

    protected String getSubTitle() {
        throw new AbstractMethodError();
    }

    @Override
    protected int[] getEndOffset(int stepPosition) {

        // Worked example: a circle width of 700 gives a height of 499, so the offset is (266, 79).
        return new int[]{(int) (getCircleWidth() * 0.38f), (int) (getCircleHeight() * 0.16f)};
    }

    @Override
    View getFadeView() {
        // handView3 and searchResultView stay null until this runs; createExtraAnimators and
        // resetCircle read them.
        resultView = rootLayout.findViewById(R.id.v_circle_result);
        handView3 = resultView.findViewById(R.id.iv_hand2);
        searchResultView = resultView.findViewById(R.id.v_search_result);
        return resultView;
    }



    @Override
    protected List createExtraAnimators(final AnimatorSet animatorSet) {
        List list = new ArrayList();
        long handDuration = 150;
        Property p = View.ALPHA;
        // The hand fades in over 150 ms after 1000 ms, fades out over 300 ms after 300 ms, and the
        // result fades in over 450 ms; how they are ordered is left to the caller of this list.
        ObjectAnimator handFadeIn = ObjectAnimator.ofFloat(handView3, p, 0, 1).setDuration(handDuration);
        int handDelay = 1000;
        handFadeIn.setStartDelay(handDelay);
        ObjectAnimator handFadeOut = ObjectAnimator.ofFloat(handView3, p, 1, 0).setDuration(300);
        handFadeOut.setStartDelay(300);
        ObjectAnimator resultFadeIn = ObjectAnimator.ofFloat(searchResultView, p, 0, 1).setDuration(450);
        handFadeIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The subtitle switches to the third description as the tap begins.
                setSubTitle(ResourceUtil.getString(R.string.guide_circle_text_desc_3));
            }

            @Override
            public void onAnimationEnd(Animator animation) {}

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });



        list.add(handFadeIn);
        list.add(handFadeOut);
        list.add(resultFadeIn);
        return list;
    }

    @Override
    protected int[] getStartOffset(int stepPosition) {
        // Start point relative to the step position, measured inside the circle area
        int[] stepPosition2 = getStepPosition(stepPosition);
        int[] margins = getMargins();

        // Margins plus a fraction of the circle, minus the step position: margins[0] 40, width 700
        // and step x 100 give 40 + 110 - 100 = 50.
        return new int[]{margins[0] + (int) (getCircleWidth() * 0.15714286f) - stepPosition2[0],
                margins[1] + (int) (getCircleHeight() * 0.78f) - stepPosition2[1]};
    }

    @Override
    protected void resetCircle() {
        super.resetCircle();


        // Hidden at alpha 0 so it appears only through resultFadeIn.
        searchResultView.setAlpha(0);


    }

    @Override
    public int getOrder() {
        return 4;
    }

    @Override
    protected View createContent(Context context, LayoutInflater inflater) {
        super.createContent(context, inflater);
        // Attached to rootLayout; the top margin centres a 213 dp block in the phone screen area,
        // offset by the top padding.
        inflater.inflate(R.layout.new_guide_3_circle_result, rootLayout);
        ((FrameLayout.LayoutParams) rootLayout.findViewById(R.id.v_circle_result).getLayoutParams()).topMargin =
                (phoneScreenHeight - ViewDimens.dpToPx(213)) / 2 + phoneTopPadding;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rootLayout.findViewById(R.id.iv_result_btn).getLayoutParams();
        // The button spans 80% of the circle width, and the hand sits 35% of that width right of
        // the screen centre.
        params.width = (int) (getCircleWidth() * 0.8f);
        ((FrameLayout.LayoutParams) rootLayout.findViewById(R.id.iv_hand2).getLayoutParams()).leftMargin = screenWidth / 2 + (int) (params.width * 0.35f);

        return rootLayout;
    }

    @Override
    public String getTitle() {
        return ResourceUtil.getString(R.string.action_search) + "/" + ResourceUtil.getString(R.string.translate_plugin_name);
    }



    @Override
    protected Drawable getDrawable() {
        return ResourceUtil.getDrawable(R.drawable.guideline_03);
    }

    @Override
    protected int getCircleHeight() {
        // A circle width of 700 gives a height of 499.
        return (int) (getCircleWidth() * 0.71428f);
    }
}
