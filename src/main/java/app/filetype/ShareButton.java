/*
 * Share menu entry, offered only for a single item that isShareable accepts. It keeps the toolbar
 * so that bindView can set the corner icon from ShareUtils.getAppIcon for the toolbar's open
 * intent.
 */
package app.filetype;

import app.util2.ShareUtils;
import android.view.View;

import app.item.FileItem2;

import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;

import java.util.List;

class ShareButton extends AbsMultiMenuWidget.MenuItem2 {
    private final BookmarkToolbar toolbar;

    ShareButton(BookmarkToolbar toolbar, int icon, String text, View.OnClickListener listener, View.OnLongClickListener longClick) {
        toolbar.super(icon, text, listener, longClick);
        this.toolbar = toolbar;
    }

    @Override
    public boolean isAvailable(List selected) {
        if (selected != null && selected.size() == 1)
            return BookmarkToolbar.isShareable(((FileItem2) selected.get(0)));
        return false;
    }

    @Override
    public void bindView(MenuImageView v, List selected) {
        // createOpenIntent returns null for an empty selection, and that null is passed straight
        // to getAppIcon.
        v.setCornerBitmap(ShareUtils.getAppIcon(this.toolbar
                .createOpenIntent(selected)));
    }
}
