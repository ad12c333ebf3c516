/*
 * Open-in-browser menu entry, offered only for exactly one selected item whose location PathUtils2
 * reports as an HTTP URL; the toolbar hands that location to PackageUtils.openWith.
 */
package app.filetype;

import android.view.View;

import app.item.FileItem2;
import app.util2.PathUtils2;

import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;

import java.util.List;

class OpenInBrowserButton extends AbsMultiMenuWidget.MenuItem2 {
    OpenInBrowserButton(BookmarkToolbar toolbar, int icon, String text, View.OnClickListener listener) {
        toolbar.super(icon, text, listener);
    }

    @Override
    public boolean isAvailable(List selected) {
        if (selected != null && selected.size() == 1) {
            String url = ((FileItem2) selected.get(0)).getLocation();
            return PathUtils2.isHttpUrl(url);
        }
        return false;
    }
}
