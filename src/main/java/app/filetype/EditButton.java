/*
 * Edit menu entry, available for one or more selected items; the toolbar's handler then chooses
 * between moving the items and editing a single one.
 */
package app.filetype;

import android.view.View;

import app.item.FileItem2;

import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;

import java.util.List;

class EditButton extends AbsMultiMenuWidget.MenuItem2 {
    EditButton(BookmarkToolbar toolbar, int icon, String text, View.OnClickListener listener) {
        toolbar.super(icon, text, listener);
    }

    @Override
    public boolean isAvailable(List selected) {
        return (selected != null && selected.size() >= 1);
    }
}
