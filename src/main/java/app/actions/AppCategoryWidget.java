package app.actions;

import android.view.View;

import com.galnono.android.FooApp;
import com.galnono.android.modules.fs.ui.widget.FolderTitleWidget;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.widget.FVActionBarWidget;

import app.dialogs.SortChoiceDialog;
import app.talretro.StringIds;
import app.model.FloatWindowManager;
import app.model.ListPopup;
import app.sort.ViewSortUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.RootShell;

import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class AppCategoryWidget extends FolderTitleWidget {
    /**
     * Parallel to urls: the title at index i labels the url at index i, so every add, remove or
     * insert must hit both lists at the same index.
     */
    List titles = new ArrayList(5);
    final List urls = new ArrayList(5);

    public AppCategoryWidget(FVActionBarWidget titleBar, MultiTitleLayout multiTitleLayout) {
        super(titleBar, multiTitleLayout);
        this.folderNameView.setText(StringIds.app_manager);
        this.titles.add(ResourceUtil.getString(StringIds.app_manager));
        this.titles.add(ResourceUtil.getString(StringIds.app_system));
        this.titles.add(ResourceUtil.getString(StringIds.app_backuped));
        this.titles.add(ResourceUtil.getString(StringIds.app_hidden));
        if (RootShell.isRooted(false)) {
            this.titles.add(ResourceUtil.getString(StringIds.disabled_app));
        }
        this.titles.add(ResourceUtil.getString(StringIds.app_all_apk));
        this.urls.add("app://");
        this.urls.add("app://system");
        this.urls.add("app://backed");
        this.urls.add("app://hidden");
        if (RootShell.isRooted(false)) {
            this.urls.add("app://frozen");
        }
        this.urls.add("apk://");
    }

    @Override // com.galnono.android.modules.fs.ui.widget.FolderTitleWidget
    protected List createExtraMenuItems() {
        List items = new ArrayList();
        // The recommend entry is added only when the app-wide flag is on, and the anonymous
        // subclass makes it selectable.
        if (FooApp.showRecommend) {
            items.add(new PluginMenuItem(this.context.getString(StringIds.setting_recommend), new PluginMenuItem.ActionCallback() { // from class: app.actions.AppCategoryWidget.1
                @Override // com.galnono.android.plugin.PluginMenuItem.ActionCallback
                public void onAction(View v, String url) {
                    FooApp.WebWidgetHelper.setFullScreen(false);
                }
            }) { // from class: app.actions.AppCategoryWidget.2
                @Override // com.galnono.android.plugin.PluginMenuItem
                public boolean isSelectable() {
                    return true;
                }
            });
        }
        items.add(createViewStyleItem("VIEW_VIEW_APP"));
        items.add(createScrollToItem());
        // Backup and apk listings use the shared full sort item keyed VIEW_SORT_APK, while
        // installed-app listings get a pinned item that opens SortChoiceDialog on VIEW_SORT_APP.
        if (PathUtils2.isApkPath(this.selectHandler.getCurrentPath()) || "app://backed".equals(this.selectHandler.getCurrentPath())) {
            items.add(createSortItemFull("VIEW_SORT_APK", false, PathUtils2.isApkPath(this.selectHandler.getCurrentPath())));
        } else {
            items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.menu_sort), ResourceUtil.getDrawable(R.drawable.toolbar_sort), new PluginMenuItem.ActionCallback() { // from class: app.actions.AppCategoryWidget.3
                @Override // com.galnono.android.plugin.PluginMenuItem.ActionCallback
                public void onAction(View v, String url) {
                    new SortChoiceDialog(AppCategoryWidget.this.context, "VIEW_SORT_APP", new SortChoiceDialog.OnSortSelectedListener() { // from class: app.actions.AppCategoryWidget.3.1
                        @Override // app.dialogs.SortChoiceDialog.OnSortSelectedListener
                        public void onSortSelected(int sortType) {
                            // The choice is saved first so that createSortByKey, which reads the
                            // same key, builds the comparator for the newly chosen sort type.
                            ViewSortUtil.setIntSetting("VIEW_SORT_APP", sortType);
                            AppCategoryWidget.this.selectHandler.setSortMode(ViewSortUtil.createSortByKey("VIEW_SORT_APP"), true);
                        }
                    }, FloatWindowManager.getUICreatorOf(AppCategoryWidget.this.getContentView()), true, false, false, true, false, false, true).show();
                }
            }).setPinned(true));
        }
        items.add(createGroupDisplayItem("VIEW_GROUP_DISPLAY_APP", true));
        items.add(createScrollThumbItem());
        items.add(createSettingItem(103));
        return items;
    }

    @Override // com.galnono.android.modules.fs.ui.widget.FolderTitleWidget
    protected void onTitleBarToggle(boolean hidden) {
        // The hidden flag is not consulted; each toggle re-points the web widget helper at the
        // window holding this widget's content view.
        FooApp.WebWidgetHelper.setEntry(FloatWindowManager.getWindowOf(getContentView()));
    }

    @Override // com.galnono.android.modules.fs.ui.widget.FolderTitleWidget
    protected void showMoreMenuForPath(String path) {
        ListPopup menu = FloatWindowManager.getUICreatorOf(getContentView()).create(this.context);
        // indexOf gives -1 for an unknown path and 0 for the first entry, and in both cases the
        // order is left unchanged.
        int index = this.urls.indexOf(path);
        int i = 0;
        // the current category moves to the top of the list
        if (index > 0) {
            this.urls.remove(index);
            String title = (String) this.titles.remove(index);
            this.urls.add(0, path);
            this.titles.add(0, title);
        }
        List items = new ArrayList(this.urls.size());
        for (; i < this.urls.size(); i++) {
            // Copied into a final local so each callback keeps its own url.
            final String url = (String) this.urls.get(i);
            items.add(new PluginMenuItem((String) this.titles.get(i), new PluginMenuItem.ActionCallback() {
                @Override // com.galnono.android.plugin.PluginMenuItem.ActionCallback
                public void onAction(View v, String title) {
                    // Navigation runs before the title update, and the bar text becomes the string
                    // handed to this callback.
                    AppCategoryWidget.this.onPathSelected(url);
                    AppCategoryWidget.this.folderNameView.setText(title);
                }
            }));
        }
        menu.setLayout(-2, this.titleBarView.getWidth(), 1);
        menu.setItems(items);
        menu.showAt(this.titleBarView);
    }

    protected String getTitleByPath(String path) {
        // Precondition: path must be one of the urls, because the index is used directly on
        // titles.
        int index = this.urls.indexOf(path);
        return (String) this.titles.get(index);
    }

    protected void setTitleText(String title) {
        this.folderNameView.setText(title);
    }

    /**
     * Implemented by the owner to switch the listing to path; the category popup calls it before
     * changing the title.
     */
    abstract void onPathSelected(String path);
}
