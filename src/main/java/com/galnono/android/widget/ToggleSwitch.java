/*
 * Two-state switch that inflates a layout with an on view and an off view and keeps only one of
 * them visible to show its state.
 */
package com.galnono.android.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import app.theme.ThemeLayoutInflater;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ToggleSwitch extends FrameLayout {

    private View onView;
    private View offView;

    public ToggleSwitch(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        View view = ThemeLayoutInflater.from(getContext()).inflate(R.layout.widget_fv_img_switch, this);
        onView = view.findViewById(R.id.v_switch_on);
        offView = view.findViewById(R.id.v_switch_off);
    }

    /**
     * The state is read from the on view's visibility, so no separate field needs to be kept in
     * sync.
     */
    public boolean isChecked() {
        return onView.getVisibility() == VISIBLE;
    }

    /**
     * Sets both views so only the one matching the state is visible.
     */
    public void setChecked(boolean checked) {
        onView.setVisibility(checked ? View.VISIBLE : View.GONE);
        offView.setVisibility(checked ? View.GONE : View.VISIBLE);
    }
}
