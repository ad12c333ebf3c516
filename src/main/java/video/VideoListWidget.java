package video;

import android.view.View;

import app.album.VideoAlbum;
import app.browser.PathActionListener;
import app.dialogs.SortChoiceDialog;
import app.talretro.StringIds;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.model.PicturePathMenu;
import app.model.VideoPathMenu;
import app.sort.ViewSortUtil;
import app.util2.ResourceUtil;

import callback.DismissListener2;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.modules.fs.ui.widget.FolderTitleWidget;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.plugin.CheckablePluginItem;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.widget.FVActionBarWidget;

import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class VideoListWidget extends FolderTitleWidget implements PathActionListener {

    public VideoListWidget(FVActionBarWidget titleBar, MultiTitleLayout multiTitleLayout) {
        super(titleBar, multiTitleLayout);
        // Shows the plugin name until the first load lets updateTitleFor replace it.
        this.folderNameView.setText(ResourceUtil.getString(StringIds.video_plugin_name));
    }

    @Override
    protected List createExtraMenuItems() {
        // Items are added in menu order: view style, scroll-to, grouping, folder toggle, media
        // scan, scroll thumb, then sort.
        List items = new ArrayList();
        items.add(createViewStyleItem("VIEW_VIEW_VIDEO"));
        items.add(createScrollToItem());
        items.add(createGroupDisplayItem("VIEW_GROUP_DISPLAY_VIDEO", true));

        // The label joins the display and folder strings with the storage path separator.
        String displayLabel = ResourceUtil.getString(StringIds.setting_display) + StoragePaths.separator
                + ResourceUtil.getString(StringIds.folder);
        items.add(new CheckablePluginItem(displayLabel,
                AppSettings2.getInstance().getBoolean("show_folder_video", false),
                new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View v, String key) {
                        // Reads the stored value at click time rather than trusting the checkbox,
                        // so each click flips it; for example, stored false becomes true and the
                        // top album uri is opened.
                        boolean showFolder = AppSettings2.getInstance().getBoolean("show_folder_video", false);
                        AppSettings2.getInstance().setBooleanPref("show_folder_video", !showFolder);
                        String path = !showFolder ? VideoAlbum.topAlbumUri() : "video://";
                        // Clears the selection before reopening so selected entries do not carry
                        // over into the new listing.
                        selectHandler.clearSelection();
                        selectHandler.openItem(FileItem2.create(path));
                    }
                }));

        if (!FooApp.embeddedMode) {
            items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.media_scan),
                    new PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View v, String key) {
                            // Media scan needs the float window that hosts the action bar and
                            // silently does nothing without one; when the dialog is dismissed, the
                            // list is reloaded with refresh(true).
                            FloatWindow floatWindow = FloatWindowManager.getWindowOf(actionBar);
                            if (floatWindow == null) return;
                            FooApp.WebWidgetHelper.showDialogFor(800, new DismissListener2() {
                                @Override
                                public void onDismiss() {
                                    selectHandler.refresh(true);
                                }
                            }, floatWindow);
                        }
                    }));
        }

        items.add(createScrollThumbItem());
        items.add(createSortMenuItem("VIEW_SORT_VIDEO"));
        return items;
    }

    @Override
    public void initTitleBar() {
        super.initTitleBar();
        this.actionBar.setCenterText(ResourceUtil.getString(StringIds.video_plugin_name));
    }

    @Override
    public void onEntryDeleted(String path) {
    }

    @Override
    protected void onTitleBarToggle(boolean isActive) {
        // Outside embedded mode the title bar toggles the window menu. In embedded mode it always
        // opens the title's input, ignoring isActive.
        if (!FooApp.embeddedMode) {
            FooApp.WebWidgetHelper.setEntry(FloatWindowManager.getWindowOf(this.actionBar));
        } else {
            actionBar.setInputMode(true, true);
        }
    }

    @Override
    protected void showSearchDialog(View clickedView) {
        if (!FooApp.embeddedMode) {
            super.showSearchDialog(clickedView);
        }
    }

    @Override
    public void onEntriesSelected(String path, ExtraItem item, List items) {
        // The item is cast to FileItem2, so load callbacks are expected to report a FileItem2
        // location.
        updateTitleFor(path, (FileItem2) item, items);
    }

    public void updateTitleFor(String path, FileItem2 folder, List items) {
        if (!"video://".equals(path) && !VideoAlbum.isTopAlbum(path)) {
            this.folderNameView.setText(folder.getTitle2());
        } else {
            this.folderNameView.setText(ResourceUtil.getString(StringIds.video_plugin_name));
        }
    }

    @Override
    public void onEntryAction(String path, int action) {
    }

    @Override
    protected void showMoreMenuForPath(String path) {
        // The path menu lists albums for the current path, and picking one opens it in the list.
        VideoPathMenu menu = new VideoPathMenu(FloatWindowManager.getUICreatorOf(getContentView()));
        menu.setOnEntrySelectedListener(new PicturePathMenu.OnEntrySelectedListener() {
            @Override
            public void onEntrySelected(FileItem2 albumItem) {
                selectHandler.openItem(albumItem);
            }
        });
        menu.show(this.titleBarView, null, path);
    }

    /**
     * Stores the chosen sort type under sortKey and then builds the comparator from that same key,
     * so the saved and the shown order agree; the item is pinned to the toolbar.
     */
    protected PluginMenuItem createSortMenuItem(final String sortKey) {
        return new PluginMenuItem(ResourceUtil.getString(StringIds.menu_sort),
                ResourceUtil.getDrawable(R.drawable.toolbar_sort),
                new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View v, String key) {
                        SortChoiceDialog.createVideoSort(actionBar.getContext(),
                                new SortChoiceDialog.OnSortSelectedListener() {
                                    @Override
                                    public void onSortSelected(int sortType) {
                                        ViewSortUtil.setIntSetting(sortKey, sortType);
                                        selectHandler.setSortMode(ViewSortUtil.createSortByKey(sortKey), true);
                                    }
                                }, FloatWindowManager.getUICreatorOf(getContentView())).show();
                    }
                }).setPinned(true);
    }
}
