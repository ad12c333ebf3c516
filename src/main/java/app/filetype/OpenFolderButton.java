/*
 * Open-folder menu entry, offered only for exactly one selected item that getItemType classes as a
 * folder or a file, the only types openFolder acts on.
 */
package app.filetype;

import android.view.View;

import app.item.FileItem2;

import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;

import java.util.List;

class OpenFolderButton extends AbsMultiMenuWidget.MenuItem2 {
    OpenFolderButton(BookmarkToolbar toolbar, int icon, String text, View.OnClickListener listener) {
        toolbar.super(icon, text, listener);
    }

    @Override
    public boolean isAvailable(List selected) {
        if (selected != null && selected.size() == 1)
            return BookmarkToolbar.isFolderOrFile(((FileItem2) selected.get(0)));
        return false;
    }
}
