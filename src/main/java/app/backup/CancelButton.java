/*
 * Toolbar entry for removing pinned items from the top list. It is offered for any non-empty
 * selection except one made of a single AlbumItem flagged as the "others" item.
 */
package app.backup;

import android.view.View;

import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget.MenuItem2;

import java.util.List;

import app.album.AlbumItem;

class CancelButton extends MenuItem2 {
    CancelButton(FileSelectionPlugin fileSelectionPlugin, int iconRes, String title, View.OnClickListener listener) {
        // MenuItem2 is an inner class, so the plugin is passed as its enclosing instance through
        // the qualified super call.
        fileSelectionPlugin.super(iconRes, title, listener);
    }

    @Override
    public boolean isAvailable(List selectList) {
        if (selectList != null) {
            // A lone "others" album hides the button, but the same item inside a larger selection
            // does not.
            if (selectList.size() == 1 && selectList.get(0) instanceof AlbumItem && ((AlbumItem) selectList.get(0)).isOthersItem()) {
                return false;
            }

            return selectList.size() > 0;
        }
        return false;
    }
}
