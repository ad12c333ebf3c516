/*
 * Share entry with separate click and long-click listeners, offered for one or more selected
 * items. bindView sets a corner icon for the app that would handle the toolbar's share intent.
 */
package app.actions;

import app.util2.ShareUtils;
import android.view.View;

import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;

import app.item.FileItem2;

import java.util.ArrayList;
import java.util.List;

class ShareAction extends AbsMultiMenuWidget.MenuItem2 {

    final AppToolbar toolbar;

    ShareAction(AppToolbar appToolbar, int iconId, String textString, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        appToolbar.super(iconId, textString, clickListener, longClickListener);
        toolbar = appToolbar;
    }

    @Override
    public boolean isAvailable(List selectedItems) {
        return selectedItems != null && selectedItems.size() >= 1;
    }

    @Override
    public void bindView(MenuImageView menuImageView, List selectedItems) {
        // For 100 or more items, only the first two build the intent. Two items still produce a
        // multi-item intent from createShareIntent, so no intent is built over the whole list.
        if (selectedItems.size() >= 100) {
            List items = new ArrayList<>();
            items.add((FileItem2) selectedItems.get(0));
            items.add((FileItem2) selectedItems.get(1));
            selectedItems = items;
        }
        menuImageView.setCornerBitmap(ShareUtils.getAppIcon(toolbar.createShareIntent(selectedItems)));
    }
}
