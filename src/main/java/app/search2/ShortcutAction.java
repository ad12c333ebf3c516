/*
 * Shortcut button of AppToolbar. It is available only when exactly one item is selected and that
 * app's info is marked exported.
 */
package app.search2;

import android.view.View;

import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;

import java.util.List;

import app.item.AppEntry;

class ShortcutAction extends AbsMultiMenuWidget.MenuItem2 {
    private final AppToolbar toolbar;

    ShortcutAction(AppToolbar toolbar, int icon, String text, View.OnClickListener clickListener) {
        toolbar.super(icon, text, clickListener);
        this.toolbar = toolbar;
    }

    @Override // com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget.MenuItem2
    public boolean isAvailable(List selected) {
        // The first selected AppSearchItem is wrapped in a new AppEntry just to read its exported
        // flag.
        return selected != null && selected.size() == 1 && new AppEntry(((AppSearchProvider.AppSearchItem) selected.get(0)).item).getAppInfo().exported;
    }
}
