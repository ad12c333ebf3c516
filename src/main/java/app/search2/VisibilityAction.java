/*
 * Hide/show button of AppToolbar. Its icon and text follow the toolbar's visibility state for the
 * selection, and it is available when at least one item is selected.
 */
package app.search2;

import android.view.View;

import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;

import java.util.List;

import app.util2.ResourceUtil;

class VisibilityAction extends AbsMultiMenuWidget.MenuItem2 {
    private final AppToolbar toolbar;

    VisibilityAction(AppToolbar toolbar, int icon, String text, View.OnClickListener clickListener) {
        toolbar.super(icon, text, clickListener);
        this.toolbar = toolbar;
    }

    @Override // com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget.MenuItem2
    public boolean isAvailable(List selected) {
        return selected != null && selected.size() > 0;
    }

    @Override // com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget.MenuItem2
    public int getIconRes(List selected) {
        // States 0 (mixed or empty) and 1 (all visible) both show the visibility-off icon; only
        // state 2 (all hidden) shows the visibility icon.
        int state = AppToolbar.getVisibility(this.toolbar);
        if (state == 0) {
            return R.drawable.toolbar_visibility_off;
        }
        if (state == 1) {
            return R.drawable.toolbar_visibility_off;
        }
        if (state == 2) {
            return R.drawable.toolbar_visibility;
        }
        return R.drawable.toolbar_visibility_off;
    }

    @Override // com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget.MenuItem2
    public String getText(List selected) {
        // The label follows the icon: "show" only when every selected app is hidden; otherwise
        // "hide", including for a mixed selection, where a click does nothing.
        int state = AppToolbar.getVisibility(this.toolbar);
        if (state == 0) {
            return ResourceUtil.getString(R.string.action_hide);
        }
        if (state == 1) {
            return ResourceUtil.getString(R.string.action_hide);
        }
        if (state == 2) {
            return ResourceUtil.getString(R.string.action_show);
        }
        return ResourceUtil.getString(R.string.action_hide);
    }
}
