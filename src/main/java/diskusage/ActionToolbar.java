/*
 * Builds the selection toolbar for the disk-usage list with four items: share, delete, properties
 * and favorite. The property and favorite buttons both act on menuModel's current selection and
 * take their window context from the clicked view.
 */
package diskusage;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.backup.FileActionMenu;
import app.talretro.StringIds;
import app.item.FileItem2;
import app.model.FloatWindowManager;
import app.util2.ResourceUtil;

import bookmark.BookmarkManager;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ActionToolbar extends FileActionMenu {
    public ActionToolbar(Context context) {
        super(context);
    }

    @Override
    protected void initToolbarItems() {
        // The list is rebuilt from scratch, and the order of the add calls is the order the
        // buttons appear in.
        toolbarItems = new ArrayList<>();
        toolbarItems.add(createShareButton());
        toolbarItems.add(createDeleteButton());
        // Opens the properties UI for every selected item at once.
        PropertyButton pi = new PropertyButton(this,
                R.drawable.toolbar_property, ResourceUtil.getString(StringIds.property),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        List<FileItem2> items = menuModel.getSelectedItems();
                        showProperties(items, FloatWindowManager.getUICreatorOf(view));
                    }
                });
        toolbarItems.add(pi);
        // Adds the selected items to the bookmarks.
        toolbarItems.add(new FavoriteButton(this,
                R.drawable.toolbar_favorite, ResourceUtil.getString(StringIds.favorite),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        List<FileItem2> items = menuModel.getSelectedItems();
                        BookmarkManager.getInstance().addItems(FloatWindowManager.getUICreatorOf(view), items);
                        // The refresh lets the list show the new favorite state.
                        menuModel.refresh();
                    }
                }));
    }
}
