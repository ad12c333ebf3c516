/*
 * Share button of AppToolbar. It is available only for a single selected item, and it shows the
 * icon of the app that would receive the share intent as a corner badge.
 */
package app.search2;

import app.util2.ShareUtils;
import android.view.View;

import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;

import java.util.List;

class ShareAction extends AbsMultiMenuWidget.MenuItem2 {
    private final AppToolbar toolbar;

    ShareAction(AppToolbar toolbar, int icon, String text, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        toolbar.super(icon, text, clickListener, longClickListener);
        this.toolbar = toolbar;
    }

    @Override // com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget.MenuItem2
    public boolean isAvailable(List selected) {
        return selected != null && selected.size() == 1;
    }

    @Override // com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget.MenuItem2
    public void bindView(MenuImageView view, List selected) {
        // Builds the same share intent that a click would use, from the selection wrapped as
        // AppEntry objects, and asks ShareUtils for its target's icon.
        view.setCornerBitmap(ShareUtils.getAppIcon(AppToolbar.createShareIntentOf(this.toolbar, AppToolbar.toAppItemsOf(this.toolbar, selected))));
    }
}
