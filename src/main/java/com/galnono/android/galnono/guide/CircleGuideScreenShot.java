/*
 * Overlay layout for a screenshot guide step. After inflation it wires the close icon, pushes the
 * icon below the status bar and fills the title with two strings joined by a newline. updateHint
 * then swaps the description text and moves it near the bottom, but only in the non-first case. A
 * close click is passed to the listener from setExitClickListener, so it does nothing until one is
 * set.
 */
package com.galnono.android.galnono.guide;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.DisplayUtil;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

public class CircleGuideScreenShot extends FrameLayout {
    private TextView tvDescription;
    private ImageView closeButton;
    public CircleGuideScreenShot(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateHint(int width, int height, boolean fisrt) {

        int screenHeight = height;

        int desHeight = ViewDimens.dpToPx(80);
        // This makes the 80dp description block end at the bottom edge, clamped at 0. For example,
        // height 2000 px with 80dp = 240 px (density 3) gives y = 1760.
        int bottomY = Math.max(0, screenHeight - desHeight);


        // With fisrt true the text changes, but its Y stays wherever it was last set.
        if (fisrt) {
            tvDescription.setText(ResourceUtil.getString(R.string.guide_circle_desc_2));
        }else{
            tvDescription.setText(ResourceUtil.getString(R.string.guide_circle_desc_1));
            tvDescription.setY(bottomY);
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // updateHint must run after inflation finishes, because tvDescription is only looked up
        // here.
        tvDescription = findViewById(R.id.tv_text);


        closeButton = findViewById(R.id.iv_close);
        closeButton.setColorFilter(Color.WHITE);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (exitClickListener != null) {
                    exitClickListener.onClick(v);
                }
            }
        });
        LayoutParams params = (LayoutParams) closeButton.getLayoutParams();
        // The top margin clears the status bar plus 6dp. requestLayout makes the changed margin
        // take effect.
        params.topMargin = DisplayUtil.getStatusBarHeight(getContext()) + ViewDimens.dpToPx(6);
        closeButton.requestLayout();

        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setBackgroundResource(R.drawable.shape_dash_line);

        String desc = ResourceUtil.getString(R.string.button_try_hint_function)
                + "\n" + ResourceUtil.getString(R.string.region_screenshot);
        tvTitle.setText(desc);
    }

    OnClickListener exitClickListener;

    public void setExitClickListener(OnClickListener onClickListener) {
        exitClickListener = onClickListener;
    }
}
