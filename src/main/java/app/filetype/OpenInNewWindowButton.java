/*
 * Open-in-new-window menu entry whose availability depends on the classes and types of the
 * selected items; a null or empty selection never qualifies.
 */
package app.filetype;

import android.view.View;

import app.item.BookmarkItem;
import app.item.FileItem2;
import app.item.HistoryFile;

import com.galnono.android.keywords.KeywordResultItem;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;

import java.util.List;

class OpenInNewWindowButton extends AbsMultiMenuWidget.MenuItem2 {
    OpenInNewWindowButton(BookmarkToolbar toolbar, int icon, String text, View.OnClickListener listener) {
        toolbar.super(icon, text, listener);
    }

    @Override
    public boolean isAvailable(List selected) {
        if (selected != null) {
            // A single item qualifies unless it is a keyword result that is neither a directory
            // nor marked isFolder.
            if (selected.size() == 1) {
                FileItem2 f = ((FileItem2) selected.get(0));
                if (f instanceof BookmarkItem && ((BookmarkItem)f).type == "bookmarkgrp")
                    return true;
                if (f instanceof KeywordResultItem)
                    return (f.isDirectory2() || ((KeywordResultItem)f)
                            .isFolder());
                return true;
            }
            // With several items, each one must pass. Keyword results must be directories,
            // bookmark and history items must have type "web" or "folder" ignoring case, and items
            // of other classes pass. Example: two web bookmarks qualify, while a web bookmark plus
            // a "bookmarkgrp" one do not.
            if (selected.size() > 1) {
                for (int i = 0; i < selected.size(); ++i) {
                    FileItem2 f = (FileItem2) selected.get(i);
                    if (f instanceof KeywordResultItem) {
                        if (!f.isDirectory2())
                            return false;
                        continue;
                    }
                    if (f instanceof BookmarkItem) {
                        String type = ((BookmarkItem)f).getType();
                        if (!"web".equalsIgnoreCase(type) && !"folder".equalsIgnoreCase(type))
                            return false;
                        continue;
                    }
                    if (f instanceof HistoryFile) {
                        String type = ((HistoryFile)f).getType();
                        if (!"web".equalsIgnoreCase(type) && !"folder".equalsIgnoreCase(type))
                            return false;
                    }
                }
                return true;
            }
        }
        return false;
    }
}
