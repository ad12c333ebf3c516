/*
 * Builds a rounded card with an icon, a title, an optional description, an optional right-hand
 * view and content rows, plus a placeholder that replaces the title when the title is hidden.
 * ensureInit looks up the child views once on first use, and most setters call it. getTitle,
 * setRightContainerWidth and setTitleIndicatorVisibility3S do not, so they need an earlier setter
 * or ensureInit call. Touch events go to an optional listener before normal dispatch. The
 * indicator inside the placeholder can be shown and then faded out after a delay.
 */
package com.galnono.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.fooclasses.RoundCornerLinearBase;
import com.galnono.android.ui.view.FVFrameLayout;

import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FVHomeViewWidget extends RoundCornerLinearBase {
    /**
     * Makes the view lookups and the corner-radius setup in ensureInit run only once.
     */
    boolean initialized = false;
    CircleImageView iconView;
    TextView titleView;
    TextView descView;
    View titleLayout;
    public View titleBlank;
    FrameLayout rightContainer;
    public View indicatorView;

    public FVHomeViewWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With null params the child fills the width at 90dp high, centred, with a 12dp bottom margin,
     * and is appended after the existing children.
     */
    public void addContentView(View child, LinearLayout.LayoutParams params) {
        ensureInit();
        if (params == null) {
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewDimens.dpToPx(90));
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            params.bottomMargin = ViewDimens.dpToPx(12);
        }
        addView(child, params);
    }

    /**
     * Replaces any earlier right view; by default the view wraps its content and is pinned to the
     * end, vertically centred.
     */
    public void setRightView(View view, FrameLayout.LayoutParams lp) {
        ensureInit();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        }
        rightContainer.setVisibility(View.VISIBLE);
        rightContainer.removeAllViews();
        rightContainer.addView(view, lp);
    }

    public void ensureInit() {
        if (initialized) {
            return;
        }

        initialized = true;
        titleLayout = findViewById(R.id.title_layout);
        titleBlank = findViewById(R.id.v_title_blank);
        // The indicator is looked up inside the placeholder, not in the whole card.
        indicatorView = titleBlank.findViewById(R.id.iv_title_blank_indicator);

        iconView = findViewById(R.id.plugin_home_view_icon);
        iconView.setEnableThemeBitmapBg(true);
        titleView = findViewById(R.id.plugin_home_view_title);
        descView = findViewById(R.id.plugin_home_view_desc);
        rightContainer = findViewById(R.id.plugin_home_right_container);
        setRoundCornerRadius(ResourceUtil.getDimension2(R.dimen.round_layout_corner_radius));
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener sees every event before the children, but it cannot consume one, because
        // the result always comes from super.
        if (touchListener != null)
            touchListener.onDispatchTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    public FVFrameLayout getIconLayout() {
        return findViewById(R.id.image_view_layout);
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public void setColor(int bgcolor) {
        ensureInit();
        // A colour of 0 turns the themed background off.
        iconView.setBgByTheme(bgcolor != 0, bgcolor);
    }

    public void setDesc(String desc) {
        ensureInit();
        // With no description the title is centred vertically; with one, the title moves to the
        // bottom of its area.
        if (AndroidUtils.isEmpty(desc)) {
            descView.setVisibility(GONE);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
        } else {
            descView.setVisibility(VISIBLE);
            descView.setText(desc);
            titleView.setGravity(Gravity.BOTTOM);
        }
    }

    public void setIcon(int res) {
        ensureInit();
        iconView.setImageResource(res);
    }

    public void setIcon(Bitmap bm) {
        ensureInit();
        iconView.setImageBitmap(bm);
    }

    public void setIconBgBmp(Bitmap bmp) {
        ensureInit();
        iconView.setCircleBitmap(true, bmp);
    }

    public void setIconPadding(int padding) {
        ensureInit();
        // Only the left padding is compared, so repeating the same value skips setPadding.
        if (iconView.getPaddingLeft() != padding)
            iconView.setPadding(padding, padding, padding, padding);
    }

    private TouchListener touchListener;

    public void setOnDispatchTouchEventListener(TouchListener listener) {
        this.touchListener = listener;
    }

    /**
     * Zero weight makes the container use exactly w instead of a weighted share.
     */
    public void setRightContainerWidth(int w) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rightContainer.getLayoutParams();
        lp.width = w;
        lp.weight = 0.0F;
        rightContainer.setLayoutParams(lp);
    }

    public void setTitle(CharSequence title) {
        ensureInit();
        titleView.setText(title);
    }

    public void setTitleColor(int color) {
        ensureInit();
        titleView.setTextColor(color);
    }

    /**
     * Created once and reused, so a pending post can be cancelled before a new one is scheduled.
     */
    Runnable hideIndicatorTask;

    /**
     * Each call first cancels any pending hide, so repeated calls restart the delay. When visible,
     * the indicator is hidden after 2800ms with a 300ms fade, about 3.1s in total.
     */
    public void setTitleIndicatorVisibility3S(boolean visibility) {
        if (hideIndicatorTask != null) {
            AndroidUtils.removeMainCallbacks(hideIndicatorTask);
        } else {
            hideIndicatorTask = new Runnable() {
                @Override
                public void run() {
                    indicatorView.setVisibility(View.INVISIBLE);

                    AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0);
                    alphaAnimation.setDuration(300);
                    indicatorView.startAnimation(alphaAnimation);
                }
            };
        }
        indicatorView.setVisibility(visibility ? VISIBLE : GONE);
        if (visibility) {
            AndroidUtils.postToMainDelayed(hideIndicatorTask, 2800);
        }
    }

    /**
     * The title and the placeholder are shown one at a time; showing the title also hides the
     * indicator and cancels its pending hide.
     */
    public void setTitleVisibility(boolean titleVisibility) {
        ensureInit();
        titleLayout.setVisibility(titleVisibility ? VISIBLE : GONE);
        titleBlank.setVisibility(titleVisibility ? GONE : VISIBLE);
        if (titleVisibility) {
            setTitleIndicatorVisibility3S(false);
        }
    }

    /**
     * Receives each event that reaches this card's dispatchTouchEvent.
     */
    public interface TouchListener {
        void onDispatchTouchEvent(MotionEvent event);
    }

}
