/*
 * Delete menu entry, available whenever at least one item is selected, so the confirm dialog is
 * offered for any non-empty selection.
 */
package app.filetype;

import android.view.View;

import app.item.FileItem2;

import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;

import java.util.List;

class DeleteButton extends AbsMultiMenuWidget.MenuItem2 {
    DeleteButton(BookmarkToolbar toolbar, int icon, String text, View.OnClickListener listener) {
        toolbar.super(icon, text, listener);
    }

    @Override
    public boolean isAvailable(List selected) {
        return (selected != null && selected.size() > 0);
    }
}
