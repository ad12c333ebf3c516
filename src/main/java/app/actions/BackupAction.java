/*
 * Toolbar entry for backing up apps, offered whenever at least one item is selected; AppToolbar
 * supplies the click listener that starts the backup.
 */
package app.actions;

import android.view.View;

import java.util.List;

import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;

class BackupAction extends AbsMultiMenuWidget.MenuItem2 {

    final AppToolbar toolbar;

    BackupAction(AppToolbar appToolbar, int i, String textString, View.OnClickListener listener) {
        appToolbar.super(i, textString, listener);
        toolbar = appToolbar;
    }


    @Override
    public boolean isAvailable(List selectedItems) {
        return selectedItems != null && selectedItems.size() > 0;
    }
}
