/*
 * Delete button of AppToolbar. The click listener passed in by the toolbar starts the uninstall,
 * and the button is available when at least one item is selected; a null selection counts as none.
 */
package app.search2;

import android.view.View;

import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;

import java.util.List;

class DeleteAction extends AbsMultiMenuWidget.MenuItem2 {
    private final AppToolbar toolbar;

    DeleteAction(AppToolbar toolbar, int icon, String text, View.OnClickListener clickListener) {
        toolbar.super(icon, text, clickListener);
        this.toolbar = toolbar;
    }

    @Override // com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget.MenuItem2
    public boolean isAvailable(List selected) {
        return selected != null && selected.size() > 0;
    }
}
