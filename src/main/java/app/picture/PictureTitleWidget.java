/*
 * Title bar for the picture browser: it shows the plugin name at the root or top album and the
 * folder title elsewhere, updated by the load listener callback. It builds the overflow menu,
 * whose items change stored settings (view mode, sort, small-picture hiding, group display, folder
 * mode) and then refresh or reopen through selectHandler. The path menu and title toggle go
 * through the float window that holds the action bar.
 */
package app.picture;

import android.view.View;

import callback.DismissListener2;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.modules.fs.ui.widget.FolderTitleWidget;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.plugin.CheckablePluginItem;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.widget.FVActionBarWidget;

import app.album.LocalAlbumFile;
import app.browser.PathActionListener;
import app.dialogs.SortChoiceDialog;
import app.talretro.StringIds;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.model.PicturePathMenu;
import app.sort.ViewSortUtil;
import app.util2.ResourceUtil;

import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Title widget of the picture plugin.
 * The top-level album shows the plugin name as title.
 */
public class PictureTitleWidget extends FolderTitleWidget implements PathActionListener {
    public PictureTitleWidget(FVActionBarWidget bar, MultiTitleLayout titleLayout) {
        super(bar, titleLayout);
        // Shown until the first load calls updateTitle.
        folderNameView.setText(ResourceUtil.getString(StringIds.picture_plugin_name));
    }

    public void updateTitle(String path, FileItem2 file, List ops) {
        // An empty path and the top album both show the plugin name; any other path uses the
        // item's title, so file must be non-null there.
        if ("".equals(path)) {
            folderNameView.setText(ResourceUtil.getString(StringIds.picture_plugin_name));
            return;
        }
        if (LocalAlbumFile.isTopAlbum(path)) {
            folderNameView.setText(ResourceUtil.getString(StringIds.picture_plugin_name));
            return;
        }
        folderNameView.setText(file.getTitle2());
    }

    @Override
    protected List createExtraMenuItems() {
        List items = new ArrayList<>();

        // Toggles the view mode between 2 and 3
        items.add(new PluginMenuItem(ResourceUtil.getString(
                selectHandler.getViewMode() == 2
                        ? StringIds.view_style_icon : StringIds.view_style_detail),
                new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View view, String s) {
                        // Mode 2 switches to 3 and any other mode to 2; the label, fixed when the
                        // menu is built, names the style a tap leads to.
                        int mode = 2;
                        if (selectHandler.getViewMode() == 2)
                            mode = 3;
                        // Saved under VIEW_VIEW_PICTURE, which PictureBrowser reads in initViews,
                        // so the choice survives a new browser.
                        ViewSortUtil.setSortCode("VIEW_VIEW_PICTURE", mode);
                        selectHandler.setViewMode(mode);
                    }
                }));

        items.add(createScrollToItem());

        items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.menu_sort),
                ResourceUtil.getDrawable(R.drawable.toolbar_sort),
                new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View view, String s) {
                        // The chosen code is saved under VIEW_SORT_PICTURE, the key openWithParams
                        // reads, and a comparator rebuilt from it is applied at once.
                        new SortChoiceDialog(context, "VIEW_SORT_PICTURE", new SortChoiceDialog.OnSortSelectedListener() {
                            @Override
                            public void onSortSelected(int sortCode) {
                                ViewSortUtil.setIntSetting("VIEW_SORT_PICTURE", sortCode);
                                selectHandler.setSortMode(
                                        ViewSortUtil.createSortByKey("VIEW_SORT_PICTURE"), true);
                            }
                        }, FloatWindowManager.getUICreatorOf(getContentView()),
                                true, true, true, true, true, false, false, true, true, false, false).show();
                    }
                }).setPinned(true));

        // The check state is read from hide_small_pic when the menu is built.
        items.add(new CheckablePluginItem(ResourceUtil.getString(StringIds.hide_small_pictures),
                AppSettings2.getInstance().getBoolean("hide_small_pic", false),
                new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View view, String s) {
                        // Toggles from the stored value, not from the check state, then refreshes
                        // so the list reflects it.
                        boolean value = !AppSettings2.getInstance().getBoolean("hide_small_pic", false);
                        AppSettings2.getInstance().setBooleanPref("hide_small_pic", value);
                        selectHandler.refresh(true);
                    }
                }));

        // Uses the same key PictureBrowser reads for group mode.
        items.add(createGroupDisplayItem("VIEW_GROUP_DISPLAY_PICTURE", true));

        items.add(new CheckablePluginItem(
                ResourceUtil.getString(StringIds.setting_display)
                        + com.galnono.android.StoragePaths.separator
                        + ResourceUtil.getString(StringIds.folder),
                AppSettings2.getInstance().getBoolean("show_folder_pic", false),
                new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View view, String s) {
                        boolean value = !AppSettings2.getInstance().getBoolean("show_folder_pic", false);
                        AppSettings2.getInstance().setBooleanPref("show_folder_pic", value);
                        String newDir = AppSettings2.getInstance().getBoolean("show_folder_pic", false)
                                ? LocalAlbumFile.topAlbumUri() : "pic://";
                        selectHandler.clearSelection();
                        selectHandler.openItem(FileItem2.create(newDir));
                    }
                }));

        // Media scan
        items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.media_scan),
                new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View view, String s) {
                        // Needs the float window holding the action bar; without one the item does
                        // nothing, and once the dialog is dismissed the list is refreshed.
                        final FloatWindow window = FloatWindowManager.getWindowOf(actionBar);
                        if (window == null) return;
                        FooApp.WebWidgetHelper.showDialogFor(800, new DismissListener2() {
                            @Override
                            public void onDismiss() { selectHandler.refresh(true); }
                        }, window);
                    }
                }));

        items.add(createScrollThumbItem());

        return items;
    }

    @Override
    protected void showMoreMenuForPath(String path) {
        // Picking an entry in the path menu opens it in the content widget through selectHandler.
        PicturePathMenu pathMenu = new PicturePathMenu(FloatWindowManager.getUICreatorOf(getContentView()));
        pathMenu.setOnEntrySelectedListener(new PicturePathMenu.OnEntrySelectedListener() {
            @Override
            public void onEntrySelected(FileItem2 item) {
                selectHandler.openItem(item);
            }
        });
        pathMenu.show(titleBarView, null, path);
    }

    @Override
    protected void onTitleBarToggle(boolean show) {
        // The show flag is ignored; the action bar's float window is always passed on.
        FloatWindow w = FloatWindowManager.getWindowOf(actionBar);
        FooApp.WebWidgetHelper.setEntry(w);
    }

    @Override
    public void onEntriesSelected(String dir, ExtraItem folderItem, List ops) {
        // Called for each loaded folder; the folder item must be a FileItem2.
        updateTitle(dir, (FileItem2) folderItem, ops);
    }

    @Override
    public void onEntryDeleted(String path) {}

    @Override
    public void onEntryAction(String path, int changedCount) {}
}
