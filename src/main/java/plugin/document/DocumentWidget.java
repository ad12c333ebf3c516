/*
 * Title bar and overflow menu for the document browser. DocumentView registers it as a load
 * listener, and on each load it sets the folder name from the current path. Its menu items write
 * settings keys that DocumentView reads, then ask selectHandler to switch mode, reopen or refresh.
 */
package plugin.document;

import android.view.View;

import callback.DismissListener2;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.modules.fs.ui.widget.FolderTitleWidget;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.plugin.CheckablePluginItem;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.widget.FVActionBarWidget;

import app.album.BucketItem;
import app.browser.PathActionListener;
import app.talretro.StringIds;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.model.BookPathMenu;
import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.model.PicturePathMenu;
import app.sort.ViewSortUtil;
import app.util2.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class DocumentWidget extends FolderTitleWidget implements PathActionListener {

    public DocumentWidget(FVActionBarWidget actionBar, MultiTitleLayout titlelayout) {
        super(actionBar, titlelayout);
        this.folderNameView.setText(ResourceUtil.getString(StringIds.document_plugin_name));
    }

    @Override
    protected List createExtraMenuItems() {
        List items = new ArrayList();

        // The label depends on the current mode: the icon style while the mode is 2, the detail
        // style otherwise.
        String title = selectHandler.getViewMode() == 2 ? ResourceUtil.getString(StringIds.view_style_icon)
                : ResourceUtil.getString(StringIds.view_style_detail);
        items.add(new PluginMenuItem(title, new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View v, String action) {
                // Mode 2 flips to 1 and every other mode goes to 2; for example, from mode 3 the
                // next mode is 2. The value is saved before it is applied, so
                // DocumentView.initViews restores it next time.
                int newMode = selectHandler.getViewMode() == 2 ? 1 : 2;
                ViewSortUtil.setSortCode("VIEW_VIEW_DOCUMENT", newMode);
                selectHandler.setViewMode(newMode);
            }
        }));

        items.add(createSortItemFull("VIEW_SORT_DOCUMENT", true, true));
        items.add(createScrollToItem());
        items.add(createGroupDisplayItem("VIEW_GROUP_DISPLAY_DOCUMENT", true));

        String sDisplayFolder = ResourceUtil.getString(StringIds.setting_display) + StoragePaths.separator +
                ResourceUtil.getString(StringIds.folder);

        // The check mark reflects the setting when the menu is built, and the action reads it
        // again so it acts on the current value.
        boolean showFolderBook = AppSettings2.getInstance().getBoolean("show_folder_book", false);
        items.add(new CheckablePluginItem(sDisplayFolder, showFolderBook, new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View v, String action) {
                boolean oldShowFolderBook = AppSettings2.getInstance().getBoolean("show_folder_book", false);
                AppSettings2.getInstance().setBooleanPref("show_folder_book", !oldShowFolderBook);

                String newPath = "book://";
                if (!oldShowFolderBook)
                    newPath = BucketItem.topUri();

                // The selection is cleared before the new root opens.
                selectHandler.clearSelection();
                selectHandler.openItem(FileItem2.create(newPath));
            }
        }));

        items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.media_scan), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View v, String action) {
                FloatWindow win = FloatWindowManager.getWindowOf(actionBar);
                // Works only inside a floating window; otherwise the item does nothing.
                if (win == null)
                    return;
                FooApp.WebWidgetHelper.showDialogFor(800, new DismissListener2() {
                    @Override
                    public void onDismiss() {
                        // The list is refreshed once the dialog closes.
                        selectHandler.refresh(true);
                    }
                }, win);
            }
        }));

        items.add(createScrollThumbItem());
        return items;
    }

    @Override
    public void initTitleBar() {
        super.initTitleBar();
        actionBar.setCenterText(ResourceUtil.getString(StringIds.document_plugin_name));
    }

    @Override
    public void onEntryAction(String path, int action) {
    }

    @Override
    public void onEntryDeleted(String path) {
    }

    @Override
    public void onEntriesSelected(String source, ExtraItem firstEntry, List entries) {
        // Runs on each load from the content widget and keeps the folder name in step with the
        // shown path.
        updateTitle(source, (FileItem2) firstEntry, entries);
    }

    @Override
    public boolean isEnabled(int event) {
        // Every event is reported as enabled.
        return true;
    }

    @Override
    protected void showMoreMenuForPath(String path) {
        BookPathMenu dialog = new BookPathMenu(FloatWindowManager.getUICreatorOf(getContentView()));
        // The path menu uses PicturePathMenu's listener type, and a chosen entry opens in this
        // browser.
        dialog.setListener(new PicturePathMenu.OnEntrySelectedListener() {
            @Override
            public void onEntrySelected(FileItem2 entry) {
                DocumentWidget.this.selectHandler.openItem(entry);
            }
        });
        dialog.show(titleBarView, null, path);
    }

    public void updateTitle(String currentPath, FileItem2 current, List allChilds) {
        // At either root the plugin name is shown; any other path uses current's title, so current
        // must not be null there.
        if ("book://".equals(currentPath) || BucketItem.isTopUri(currentPath))
            this.folderNameView.setText(ResourceUtil.getString(StringIds.document_plugin_name));
        else
            this.folderNameView.setText(current.getTitle2());
    }
}
