/*
 * Lays out a row of four option icons (stop, pause, disable and function panel, at indices 0 to
 * 3), plus an optional settings icon and a title. initViews runs from onFinishInflate, so the
 * icons are bound only after inflation. A tap or selectIndex goes through selectView, which keeps
 * one highlighted icon and reports its index to the listener. indexOfView and getItemView convert
 * between views and indices.
 */
package com.galnono.android.galnono.screencapture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.theme.ThemeManager2;
import app.util2.LogUtil;
import app.util2.ResourceUtil;

public class ScreenRecorderStopSettingItemLayout extends LinearLayout {
    private ImageView selectedView;
    private MenuImageView stopView;
    private MenuImageView pauseView;
    private MenuImageView disableView;
    private MenuImageView controlView;

    public interface OnSelectListener {
        void onSelect(int i);
    }
    private OnSelectListener selectListener;

    public ScreenRecorderStopSettingItemLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reverse of getItemView. A view that is none of the four maps to 0, the stop slot.
     */
    private int indexOfView(ImageView view) {
        if (view == stopView) {
            return 0;
        } else if (view == pauseView) {
            return 1;
        } else if (view == disableView) {
            return 2;
        } else if (view == controlView) {
            return 3;
        }
        return 0;
    }

    private void initViews() {
        stopView = findViewById(R.id.iv_stop);
        stopView.setDrawText(ResourceUtil.getString(R.string.action_stop));
        bindClick(stopView, 0);

        pauseView = findViewById(R.id.iv_pause);
        pauseView.setDrawText(ResourceUtil.getString(R.string.action_pause));
        bindClick(pauseView, 1);

        disableView = findViewById(R.id.iv_disable);
        disableView.setDrawText(ResourceUtil.getString(R.string.action_disable));
        bindClick(disableView, 2);

        controlView = findViewById(R.id.iv_control);
        controlView.setDrawText(ResourceUtil.getString(R.string.function_panel));
        bindClick(controlView, 3);
    }

    /**
     * The click handler passes the tapped view on, and selectView works out the index from the
     * view itself through indexOfView.
     */
    private void bindClick(MenuImageView view, final int index) {
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectView((ImageView) v);
            }
        });
    }

    /**
     * Clears the old icon's filter and selected state before tinting the new one, so only one icon
     * looks selected. Reselecting the same icon clears it and then reapplies the selection. The
     * listener and the log line run only when a listener is set.
     */
    private void selectView(ImageView view) {
        if (selectedView != null) {
            selectedView.setColorFilter(null);
            selectedView.setSelected(false);
        }
        selectedView = view;
        selectedView.setSelected(true);
        ThemeManager2.setTintColor(selectedView, ResourceUtil.getColor2(R.color.filter_icon_select));
        if (selectListener != null) {
            int index = indexOfView(view);
            selectListener.onSelect(index);
            LogUtil.logError("ScreenRecorderStopSettingItemLayout", "Select Type " + index);
        }
    }

    /**
     * Indices outside 0 to 3 fall back to the stop icon, so getItemView(7) returns stopView.
     */
    public ImageView getItemView(int index) {
        switch (index) {
            case 0:
                return stopView;
            case 1:
                return pauseView;
            case 2:
                return disableView;
            case 3:
                return controlView;
        }
        return stopView;
    }

    /**
     * Also calls the listener, so a choice set in code is reported like a tap. A hidden icon can
     * still be selected this way.
     */
    public void selectIndex(int index) {
        selectView(getItemView(index));
    }

    public void setItemVisibility(int index, int visibility) {
        ImageView view = getItemView(index);
        view.setVisibility(visibility);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.selectListener = listener;
    }

    /**
     * Each call sets the settings icon's label, makes it visible and replaces its click listener.
     */
    public void setSettingOnClickListener(View.OnClickListener listener) {
        MenuImageView settingView = (MenuImageView) findViewById(R.id.iv_setting);
        settingView.setDrawText(ResourceUtil.getString(R.string.menu_setting));
        settingView.setVisibility(VISIBLE);
        settingView.setOnClickListener(listener);
    }

    public void setTitle(String title) {
        ((TextView)findViewById(R.id.tv_title)).setText(title);
    }
}
