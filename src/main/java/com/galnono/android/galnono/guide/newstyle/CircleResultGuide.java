/*
 * Supplies the result step of a circle guide. It adds an inflated layout to the rootLayout
 * prepared by the parent's createContent and shows the middle half of the guide drawable at half
 * the circle's size. Its geometry hooks derive the circle height from its width, end at the
 * circle's centre and start from the step position shifted by a quarter of the circle.
 */
package com.galnono.android.galnono.guide.newstyle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.ResourceUtil;

public class CircleResultGuide extends CircleHandGuide {

    @Override
    protected int getCircleHeight() {
        // Height is a fixed fraction of the width; for example, a width of 220 gives a height of
        // 150.
        return (int) (getCircleWidth() * 0.6818182F);
    }

    @Override
    protected Drawable getDrawable() {
        return ResourceUtil.getDrawable(R.drawable.guideline_06_1);
    }

    @Override
    protected int[] getEndOffset(int targetHandY) {
        // The end point is the circle's centre no matter what targetHandY is.
        return new int[]{getCircleWidth() / 2, getCircleHeight() / 2};
    }

    @Override
    View getFadeView() {
        return rootLayout.findViewById(R.id.v_circle_result);
    }

    @Override
    protected int[] getStartOffset(int targetHandY) {
        int[] pos = getStepPosition(targetHandY);
        int[] margin = getMargins();
        // Moves the margin in by a quarter of the circle, then back by the step position and half
        // the padding; for example, a circle width of 220 adds 55 in x before the subtractions.
        margin[0] = margin[0]  + getCircleWidth() / 4 - pos[0] - halfPadding;
        margin[1] = margin[1]  + getCircleHeight() / 4 - pos[1] - halfPadding;
        return margin;
    }

    @Override
    void applyRect(Rect rect) {

    }

    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    protected View createContent(Context context, LayoutInflater inflater) {
        // The parent is called first so that rootLayout exists before the result layout is
        // attached. With attachToRoot true, inflate returns rootLayout itself, so v is the root.
        super.createContent(context, inflater);
        View v = inflater.inflate(R.layout.new_guide_1_circle_result, rootLayout, true);
        int[] margins = getMargins();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) v.findViewById(R.id.iv_result).getLayoutParams();
        // Places the result image a quarter of the circle height below the shared top margin.
        layoutParams.topMargin = margins[1] + getCircleHeight() / 4;
        // The drawable must be a BitmapDrawable, or this cast throws ClassCastException.
        BitmapDrawable d = (BitmapDrawable) getDrawable();
        Bitmap bmp = d.getBitmap();
        // Keeps the middle half on each axis; for example, a 400x272 bitmap yields the 200x136
        // region whose top-left corner is at (100, 68).
        Bitmap cropped = Bitmap.createBitmap(bmp, bmp.getWidth() / 4, bmp.getHeight() / 4, bmp.getWidth() / 2, bmp.getHeight() / 2);
        ImageView iv = v.findViewById(R.id.iv_result);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
        lp.width = getCircleWidth() / 2;
        lp.height = getCircleHeight() / 2;
        iv.setImageBitmap(cropped);
        lp = (LinearLayout.LayoutParams) v.findViewById(R.id.iv_result_btn).getLayoutParams();
        // The button is 80% of the circle's width, while the image is half of it.
        lp.width = (int) (getCircleWidth() * 0.8f);
        return rootLayout;
    }

    @Override
    public String getTitle() {
        return ResourceUtil.getString(R.string.circle_and_find);
    }

    protected String getSubTitle() {
        throw new AbstractMethodError();
    }

}
