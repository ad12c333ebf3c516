/*
 * Shortcut entry, offered only when exactly one item is selected and its app info is marked
 * exported. The check casts that item to AppEntry, so the selection must hold app entries.
 */
package app.actions;

import android.view.View;

import app.item.AppEntry;

import java.util.List;

import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;

class ShortcutAction extends AbsMultiMenuWidget.MenuItem2 {

    final AppToolbar toolbar;

    ShortcutAction(AppToolbar appToolbar, int i, String textString, View.OnClickListener listener) {
        appToolbar.super(i, textString, listener);
        toolbar = appToolbar;
    }

    @Override
    public boolean isAvailable(List selectedItems) {
        return selectedItems != null && selectedItems.size() == 1 && ((AppEntry) selectedItems.get(0)).getAppInfo().exported;
    }
}
