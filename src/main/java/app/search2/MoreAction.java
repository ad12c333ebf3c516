/*
 * Overflow button of AppToolbar. It is available when at least one item is selected, and its click
 * opens the toolbar's more menu.
 */
package app.search2;

import android.view.View;

import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;

import java.util.List;

class MoreAction extends AbsMultiMenuWidget.MenuItem2 {
    private final AppToolbar toolbar;

    MoreAction(AppToolbar toolbar, int icon, String text, View.OnClickListener clickListener) {
        toolbar.super(icon, text, clickListener);
        this.toolbar = toolbar;
    }

    @Override // com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget.MenuItem2
    public boolean isAvailable(List selected) {
        return selected != null && selected.size() > 0;
    }

    @Override // com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget.MenuItem2
    public boolean isMoreButton() {
        return true;
    }
}
