/*
 * Toolbar entry that toggles between hide and show. It takes its icon and label from the toolbar's
 * getVisibilityState rather than from the items passed in, so it reflects the current selection
 * each time it is asked.
 */
package app.actions;

import android.view.View;

import java.util.List;

import app.util2.StringResources;
import app.util2.ResourceUtil;

import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;
import com.galnono.android.galnono.fvvideoplayer.R;

class HideAction extends AbsMultiMenuWidget.MenuItem2 {

    final AppToolbar toolbar;

    HideAction(AppToolbar appToolbar, int iconRes, String textString, View.OnClickListener listener) {
        appToolbar.super(iconRes, textString, listener);
        toolbar = appToolbar;
    }

    @Override
    public boolean isAvailable(List items) {
        return items != null && items.size() > 0;
    }

    @Override
    public int getIconRes(List items) {
        // Only state 2, meaning every selected app is already hidden, switches to the visible
        // icon. Mixed, all-shown and any other value keep the hidden icon.
        int i = toolbar.getVisibilityState();
        if (i == 0)
            return R.drawable.toolbar_visibility_off;
        else if (i == 1)
            return R.drawable.toolbar_visibility_off;
        else if (i == 2)
            return R.drawable.toolbar_visibility;
        else
            return R.drawable.toolbar_visibility_off;
    }

    @Override
    public String getText(List items) {
        // The label follows the icon's rule: action_show only for state 2, and action_hide
        // otherwise.
        int i = toolbar.getVisibilityState();
        if (i == 0)
            return ResourceUtil.getString(StringResources.action_hide);
        else if (i == 1)
            return ResourceUtil.getString(StringResources.action_hide);
        else if (i == 2)
            return ResourceUtil.getString(StringResources.action_show);
        else
            return ResourceUtil.getString(StringResources.action_hide);
    }


}
