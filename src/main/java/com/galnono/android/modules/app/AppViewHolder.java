package com.galnono.android.modules.app;

import android.view.View;

import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.modules.fs.ui.BaseViewHolder;

/**
 * Row holder of the app list (layout foo_app_item): the base row views plus the app icon frame
 * whose badges show the pinned, hidden, frozen and auto-sleep states.
 */
public class AppViewHolder extends BaseViewHolder {
    private final AppItemUI badgeView;

    public AppViewHolder(View v) {
        super(v);
        badgeView = (AppItemUI) v.findViewById(R.id.v_app_item_ui);
    }

    public AppItemUI getBadgeView() {
        return badgeView;
    }
}
