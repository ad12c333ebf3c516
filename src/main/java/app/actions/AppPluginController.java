package app.actions;

import android.content.Context;
import android.content.Intent;

import com.galnono.android.FooActionReceiver;
import com.galnono.android.FooApp;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;
import com.galnono.android.modules.fs.ui.widget.FileContentWidget;
import com.galnono.android.modules.fs.ui.widget.FileToolbarWidget;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.widget.FVActionBarWidget;

import app.backup.FileActionMenu;
import app.browser.PathActionListener;
import app.config.PinStore;
import app.file.ui.FileBrowserView;
import app.item.AppEntry;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.sort.ViewSortUtil;
import app.util2.AppCache;
import app.util2.PathUtils2;
import app.util2.TypedMap;

import callback.ReceiverCallback;

import file.filter.FileFilter;

import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class AppPluginController extends FileBrowserView {
    private AppCategoryWidget categoryWidget;
    private AppToolbar appWidget;
    private FileActionMenu apkWidget;
    private boolean initialized = false;
    /**
     * Posted on the main handler by packageReceiver to reload the current list.
     */
    private Runnable refreshTask = new Runnable() { // from class: app.actions.AppPluginController.1
        @Override // java.lang.Runnable
        public void run() {
            AppPluginController.this.contentWidget.refreshList(true);
        }
    };
    private ReceiverCallback packageReceiver = new ReceiverCallback() { // from class: app.actions.AppPluginController.2
        @Override // callback.ReceiverCallback
        public void onReceive(Context context, Intent intent) {
            // Refreshes only while an installed-app category is shown. Removing any pending task
            // before posting debounces bursts: several broadcasts within 100 ms cause one refresh,
            // 100 ms after the last.
            if (!AppPluginController.this.isBackupOrApkPath(AppPluginController.this.contentWidget.getCurrentPath2())) {
                FooApp.mainHandler.removeCallbacks(AppPluginController.this.refreshTask);
                FooApp.mainHandler.postDelayed(AppPluginController.this.refreshTask, 100L);
            }
        }
    };

    public AppPluginController(Context context) {
        super(context);
    }

    /**
     * Both menus are created on first request and then reused, so switching categories swaps the
     * same two instances.
     */
    private AbsMultiMenuWidget getAppWidget() {
        if (this.appWidget == null) {
            this.appWidget = new AppToolbar(getContext());
        }
        return this.appWidget;
    }

    private AbsMultiMenuWidget getApkWidget() {
        if (this.apkWidget == null) {
            this.apkWidget = new FileActionMenu(getContext());
        }
        return this.apkWidget;
    }

    private boolean isBackupOrApkPath(String path) {
        return "app://backed".equals(path) || PathUtils2.isApkPath(path);
    }

    @Override // app.file.ui.FileBrowserView
    protected AbsMultiMenuWidget createMenuProvider() {
        return getAppWidget();
    }

    @Override // app.file.ui.FileBrowserView
    protected void initViews() {
        // The flag turns repeated calls from fillPluginInfo and applyAction into no-ops after the
        // first.
        if (this.initialized) {
            return;
        }
        this.initialized = true;
        super.initViews();
        contentWidget.setViewMode(ViewSortUtil.getViewType("VIEW_VIEW_APP"));
        this.contentWidget.applyFilter(new FileFilter() { // from class: app.actions.AppPluginController.4
            @Override // file.filter.FileFilter
            public boolean accept(ExtraItem item) {
                return acceptItem((FileItem2) item);
            }

            public boolean acceptItem(FileItem2 item) {
                if (!AppPluginController.this.isBackupOrApkPath(AppPluginController.this.contentWidget.getCurrentPath2()) && (item instanceof AppEntry)) {
                    AppCache.AppItem appItem = ((AppEntry) item).getAppInfo();
                    String currentPath = AppPluginController.this.contentWidget.getCurrentPath2();
                    return "app://hidden".equals(currentPath) || "app://frozen".equals(currentPath) || "app://sleep".equals(currentPath) || !PinStore.isAppHidden(appItem.packageName, appItem.activityName, 0);
                }
                return true;
            }
        });
        ((AppListFragment) this.contentWidget).setGroupMode(ViewSortUtil.getBoolSetting("VIEW_GROUP_DISPLAY_APP", true));
        // Group mode comes from its saved setting, default true, and the cast relies on
        // createContentWidget returning AppListFragment. The receiver registered here is removed
        // in onHide.
        FooActionReceiver.addListener(6, this.packageReceiver);
    }

    @Override // app.file.ui.FileBrowserView
    public void onHide() {
        FooActionReceiver.removeGlobalListener(this.packageReceiver);
        super.onHide();
    }

    public String getCurrentPath() {
        return this.contentWidget.getCurrentPath2();
    }

    public PluginBase.ViewInfo fillPluginInfo(int action, PluginBase.ViewInfo viewInfo) {
        // Only action 0 is supported: it makes sure the views exist and returns the root view with
        // no layout params, and any other action returns null.
        if (action == 0) {
            initViews();
            viewInfo.viewType = action;
            viewInfo.view = this.rootView;
            viewInfo.layoutParams = null;
            return viewInfo;
        }
        return null;
    }

    public int applyAction(TypedMap data) {
        initViews();
        String newUrl = "app://";
        if (data != null) {
            newUrl = data.getStringOr("url", "app://");
            int pluginAction = data.getIntOr("pluginAction", 0);
            final String keyword = data.getStringOr("keyword", null);
            // A search is set up only for pluginAction 2 with a non-empty keyword; the listener
            // starts it the first time onEntriesSelected reaches it, then unregisters itself so it
            // fires once.
            if (keyword != null && keyword.length() > 0 && pluginAction == 2) {
                this.contentWidget.addLoadListener(new PathActionListener() { // from class: app.actions.AppPluginController.5
                    public void handleSelected(String path, FileItem2 item, List selectedItems) {
                        AppPluginController.this.fileWidget.startSearch(keyword, true);
                        AppPluginController.this.contentWidget.removeLoadListener(this);
                    }

                    @Override // app.browser.PathActionListener
                    public void onEntriesSelected(String path, ExtraItem item, List selectedItems) {
                        handleSelected(path, (FileItem2) item, selectedItems);
                    }

                    @Override // app.browser.PathActionListener
                    public void onEntryDeleted(String path) {
                    }

                    @Override // app.browser.PathActionListener
                    public void onEntryAction(String action, int state) {
                    }
                });
            }
        }
        // The comparator and menu are set before navigateTo, so the new listing loads with the
        // matching sort; the title comes from getTitleByPath, so newUrl must be one of the
        // category urls.
        if (isBackupOrApkPath(newUrl)) {
            this.contentWidget.setComparator(ViewSortUtil.createSortByKey("VIEW_SORT_APK"), false);
            setMenuProvider(getApkWidget());
        } else {
            this.contentWidget.setComparator(ViewSortUtil.createSortByKey("VIEW_SORT_APP"), false);
            setMenuProvider(getAppWidget());
        }
        AppCategoryWidget appCategoryWidget = this.categoryWidget;
        appCategoryWidget.setTitleText(appCategoryWidget.getTitleByPath(newUrl));
        this.contentWidget.navigateTo(newUrl);
        return 0;
    }

    @Override // app.file.ui.FileBrowserView
    protected FileToolbarWidget createFileWidget() {
        if (this.categoryWidget == null) {
            // Created once and reused; its onPathSelected mirrors applyAction's sort and menu
            // choice but changes the path through the widget's selectHandler.
            this.categoryWidget = new AppCategoryWidget((FVActionBarWidget) this.rootView.findViewById(R.id.title_bar), (MultiTitleLayout) this.rootView.findViewById(R.id.multi_title)) { // from class: app.actions.AppPluginController.3
                @Override // app.actions.AppCategoryWidget
                void onPathSelected(String path) {
                    if (AppPluginController.this.isBackupOrApkPath(path)) {
                        this.selectHandler.setSortMode(ViewSortUtil.createSortByKey("VIEW_SORT_APK"), false);
                        AppPluginController.this.setMenuProvider(AppPluginController.this.getApkWidget());
                    } else {
                        this.selectHandler.setSortMode(ViewSortUtil.createSortByKey("VIEW_SORT_APP"), false);
                        AppPluginController.this.setMenuProvider(AppPluginController.this.getAppWidget());
                    }
                    this.selectHandler.setPath(path);
                }
            };
        }
        return this.categoryWidget;
    }

    @Override // app.file.ui.FileBrowserView
    protected FileContentWidget createContentWidget() {
        // Each call returns a new AppListFragment, and initViews casts contentWidget back to this
        // type.
        return new AppListFragment(this.context);
    }
}
