/*
 * Provides the selection toolbar for app search results. Six actions (backup, delete, share,
 * hide/show, shortcut, more) are built once, and each action class decides its own availability
 * from the selection through isAvailable. Every action starts from menuModel's selected
 * AppSearchProvider.AppSearchItem objects, which getSelectedItems or toAppItems wrap into AppEntry
 * objects. Long work runs as an AppBackupTask or on FooApp.workHandler, and results return through
 * FooApp.mainHandler before menuModel.refresh is called. The package-private static helpers at the
 * end let the separate action classes reach the private methods.
 */
package app.search2;

import app.util2.AndroidVersion;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import app.backup.AppBackupTask;
import app.backup.ShortcutIntents;
import app.config.AutoSleepApps;
import app.config.PinStore;
import app.item.AppEntry;
import app.item.FileItem2;
import app.model.FloatWindowManager;
import app.model.ItemCallback;
import app.model.ListPopup;
import app.model.TaskContext;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.AppCache;
import app.util2.DisplayUtil;
import app.util2.FileUtils;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.RootShell;
import app.util2.ScreenUtils;
import app.util2.ShareUtils;
import app.util2.ToastUtils;
import app.util2.ViewDimens;
import bookmark.BookmarkManager;
import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AppToolbar extends AbsMultiMenuWidget {
    /**
     * Shared action list, filled once in the constructor and returned unchanged by buildMenuItems
     * for every selection.
     */
    private List items;
    private Context context;
    public AppToolbar(Context context) {
        this.context = context;
        items = new ArrayList();
        // The order of these adds is the order of the actions in the list. For backup and
        // uninstall, the clicked view's UI creator from FloatWindowManager serves as the
        // TaskContext.
        items.add(new BackupAction(this, R.drawable.toolbar_backup, ResourceUtil.getString(R.string.action_backup), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBackup(AppToolbar.this, FloatWindowManager.getUICreatorOf(v));
            }
        }));

        items.add(new DeleteAction(this, R.drawable.toolbar_delete, ResourceUtil.getString(R.string.action_delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callUninstall(AppToolbar.this, FloatWindowManager.getUICreatorOf(v));
            }
        }));
        items.add(new ShareAction(this, R.drawable.toolbar_share, ResourceUtil.getString(R.string.action_share), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain click shares with openList false. A long click shares with openList true
                // and returns true, so the long press is consumed.
                share(AppToolbar.this, false);
            }
        }, new View.OnLongClickListener(){

            @Override
            public boolean onLongClick(View v) {
                share(AppToolbar.this, true);
                return true;
            }
        }));
        items.add(new VisibilityAction(this, R.drawable.toolbar_visibility_off, ResourceUtil.getString(R.string.action_hide), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callToggleHidden(AppToolbar.this);
            }
        }));
        items.add(new ShortcutAction(this, R.drawable.toolbar_shortcut, ResourceUtil.getString(R.string.shortcut), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first selected app is used; ShortcutAction offers this button only when
                // exactly one exported app is selected.
                List appInfos = AppToolbar.this.getSelectedAppInfos();
                ShortcutIntents.createAppShortcut(AppToolbar.this.context, (AppCache.AppItem) appInfos.get(0));
                menuModel.refresh();
            }
        }));
        items.add(new MoreAction(this, R.drawable.toolbar_menu, ResourceUtil.getString(R.string.more), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu(v);
            }
        }));
        
    }


    /**
     * Backs up the current selection to the configured backup location with an AppBackupTask. The
     * selection is captured once before start, so the finish listener marks exactly those entries
     * even if the selection changes while the task runs.
     */
    private void backupApps(TaskContext ctx) {
        List selectedItems = getSelectedItems();
        BaseTask task = new AppBackupTask(
                selectedItems, FileItem2.create(AppSettings2.getInstance().getBackupLocation()),
                ctx);
        task.addTaskStatusChangeListener(new TaskStatusListener() {
            @Override
            public void onTaskStatusChanged(BaseTask task, int oldStatus, int newStatus) {
                // Only the change to TASK_STATUS_FINISH is handled; every other status change is
                // ignored.
                if (newStatus == BaseTask.TASK_STATUS_FINISH) {
                    if (task.isSucceed()) {
                        ToastUtils.show(ResourceUtil.getString(R.string.action_backup) + "-"
                                + ResourceUtil.getString(R.string.task_success), Toast.LENGTH_LONG);
                        // Each backed-up entry gets status 1 before the menu is refreshed.
                        for (int i = 0; i < selectedItems.size(); i++) {
                            ((AppEntry) selectedItems.get(i)).setStatus(1);
                        }
                        // The refresh is posted to the main handler so it runs there, whatever
                        // thread reports the status. Success refreshes with false and a failure
                        // with true.
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                menuModel.refresh(false);
                            }
                        });
                    } else {
                        // Result code 1 gets the cancel message and no refresh; any other failure
                        // code gets the backup failure message.
                        if (task.getTaskResult().code == 1) {
                            ToastUtils.show(ResourceUtil.getString(R.string.task_cancel), Toast.LENGTH_LONG);
                        } else {
                            ToastUtils.show(ResourceUtil.getString(R.string.action_backup) + "-"
                                    + ResourceUtil.getString(R.string.task_fail), Toast.LENGTH_LONG);
                            FooApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    menuModel.refresh(true);
                                }
                            });
                        }
                    }
                }
            }
        });
        task.start();
        // Refreshes once right after starting, before the task has finished.
        menuModel.refresh();
    }

    /**
     * Uninstalls the selection in one of two ways, chosen by the "rootInstall" setting (default
     * false). Without it, each package goes to PackageUtils.uninstallPackage at once. With it, the
     * app infos are collected and handed to RootShell only after the user confirms a dialog.
     */
    private void uninstallApps(TaskContext ctx) {
        List selectedItems = getSelectedItems();
        List<AppCache.AppItem> appInfos = new ArrayList();
        boolean rootInstall = AppSettings2.getInstance().getBoolean("rootInstall", false);
        String packageName = FooApp.context.getPackageName();
        for (int i = 0; i < selectedItems.size(); i++) {
            AppCache.AppItem appInfo = ((AppEntry) selectedItems.get(i)).getAppInfo();
            // When this app's own package is in the selection, FooApp.WebWidgetHelper.onPause is
            // called before its uninstall is started or queued.
            if (packageName.equals(appInfo.packageName)) {
                FooApp.WebWidgetHelper.onPause();
            }
            if (rootInstall) {
                appInfos.add(appInfo);
            } else {
                PackageUtils.uninstallPackage(context, appInfo.packageName);
            }
        }
        menuModel.refresh();
        if (rootInstall) {
            // The dialog is built on the main handler. Confirming dismisses it and then calls
            // RootShell on the work handler, so the shell call does not run on the UI thread.
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    MessageDialog dialog = new MessageDialog(FooApp.context,
                            ResourceUtil.getString(R.string.menu_uninstall),
                            ResourceUtil.getString(R.string.menu_uninstall) + "?", ctx);
                    dialog.setDefaultNegativeButton();
                    dialog.setPositiveButton(R.string.menu_uninstall, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            FooApp.workHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    RootShell.runInstall(appInfos, null);
                                }
                            });
                        }
                    });
                    dialog.show();
                }
            });
        } else {
            // If the screen is locked: on a secure device only a toast asks to unlock, and only
            // below API 26 (Android 8.0); on a non-secure device the unlock screen is shown
            // directly. For example, a secure locked device on API 30 gets neither.
            if (ScreenUtils.isKeyguardLocked()) {
                if (ScreenUtils.isDeviceSecure()) {
                    if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.O) {
                        ToastUtils.show(R.string.action_unlock_view, Toast.LENGTH_LONG);
                    }
                } else {
                    ScreenUtils.showUnlockScreen(null);
                }
            }
            FooApp.WebWidgetHelper.setSelectable(true, true);
        }
    }

    /**
     * Receives the items to share, or null when prepareShare has nothing to work with.
     */
    private interface ResultCallback2 {
        void onResult(List items);

    }
    /**
     * Splits the entries by whether their app info has tokens. Entries without tokens are shared
     * as they are; entries with tokens are backed up by an AppBackupTask into a temporary
     * apksShare folder, whose files are then added. The callback runs only on the pass-through
     * path or after a successful task; on failure or cancel only a toast appears.
     */
    private void prepareShare(List items, ResultCallback2 callback) {
        if (items == null || items.isEmpty() || callback == null) {
            callback.onResult(null);
            return;
        }
        final List extraItems = new ArrayList();
        List appItems = new ArrayList();
        for (FileItem2 item : (List<FileItem2>) items) {
            // Example: three selected apps, one with null tokens, give one entry in extraItems and
            // two in appItems; only the two are exported.
            if (((AppEntry) item).getAppInfo().tokens == null) {
                extraItems.add(item);
            } else {
                appItems.add(item);
            }
        }
        if (appItems.size() == 0) {
            callback.onResult(extraItems);
            return;
        }
        final FileItem2 dir = FileItem2.create(StoragePaths.tmpDir + "/apksShare");
        // FileUtils.clearEntry runs on the folder before the backup, because every file listed
        // there afterwards is added to the share list.
        FileUtils.clearEntry(dir);
        BaseTask task = 
                new AppBackupTask(appItems, dir, FooApp.WebWidgetHelper.getTaskContext());
        task.addTaskStatusChangeListener(new TaskStatusListener() {
            @Override
            public void onTaskStatusChanged(BaseTask task, int oldStatus, int newStatus) {
                if (newStatus == BaseTask.TASK_STATUS_FINISH) {
                    if (task.isSucceed()) {
                        try {
                            for (FileItem2 item : (List<FileItem2>) dir.listAll()) {
                                extraItems.add(item);
                            }
                            callback.onResult(extraItems);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (task.getTaskResult().code == 1) {
                            ToastUtils.show(ResourceUtil.getString(R.string.task_cancel), Toast.LENGTH_LONG);
                        } else {
                            ToastUtils.show(ResourceUtil.getString(R.string.action_share) + "-"
                                    + ResourceUtil.getString(R.string.task_fail), Toast.LENGTH_LONG);
                        }
                    }
                }
            }
        });
        task.start();
    }

    /**
     * Summarises the hidden state of the selection: 2 when every selected app is hidden, 1 when
     * every one is visible, 0 when the selection is mixed or empty. Example: two apps with one
     * hidden set both flags and give 0; no apps leave both flags false and also give 0.
     */
    private int getVisibilityState() {
        boolean hasHidden = false;
        boolean hasVisible = false;
        for (AppCache.AppItem app : (List<AppCache.AppItem>) getSelectedAppInfos()) {
            if (PinStore.isAppHidden(app.packageName, app.activityName, 0)) {
                hasHidden = true;
            } else {
                hasVisible = true;
            }
        }
        if (hasHidden && !hasVisible) {
            return 2;
        }
        if (hasHidden && hasVisible) {
            return 0;
        }
        if (hasHidden || !hasVisible) {
            return 0;
        }
        return 1;
    }

    /**
     * Returns the AppCache.AppItem of each selected entry, in selection order.
     */
    private List getSelectedAppInfos() {
        List selectedItems = getSelectedItems();
        List appInfos = new ArrayList();
        for (FileItem2 item : (List<FileItem2>) selectedItems) {
            appInfos.add(((AppEntry) item).getAppInfo());
        }
        return appInfos;
    }

    /**
     * Wraps each AppSearchItem's item in a new AppEntry. Unlike getSelectedItems it has no null
     * check, and an element that is not an AppSearchItem throws ClassCastException.
     */
    private List toAppItems(List input) {
        List items = new ArrayList();
        for (Object obj : input) {
            items.add(new AppEntry(((AppSearchProvider.AppSearchItem) obj).item));
        }
        return items;
    }

    /**
     * Chooses the intent by item count. Null or empty input gives null. A single item gives a send
     * intent: an AppEntry uses its app's sourceDir, and any other file, such as one listed from
     * the share folder, uses its identifier. Two or more items give a multi-item share intent.
     */
    private Intent shareIntentFor(List items) {
        if (items == null || items.isEmpty()) {
            return null;
        }
        if (items.size() == 1) {
            FileItem2 item = (FileItem2) items.get(0);
            if (item instanceof AppEntry) {
                AppCache.AppItem app = ((AppEntry) item).getAppInfo();
                return AndroidUtils.buildSendIntent(context, app.sourceDir);
            }
            return AndroidUtils.buildSendIntent(context, item.getIdentifier());
        }
        return AndroidUtils.buildShareIntent(items);
    }

    /**
     * Builds a fresh list of new AppEntry wrappers on every call and skips null selections, so
     * callers can keep or change the result without affecting menuModel's list.
     */
    private List getSelectedItems() {
        List selected = menuModel.getSelectedItems();
        List items = new ArrayList();
        for (AppSearchProvider.AppSearchItem item: (List<AppSearchProvider.AppSearchItem>) selected) {
            if (Objects.nonNull(item)) {
                items.add(new AppEntry(item.item));
            }
        }
        return items;
    }

    /**
     * Hides every selected app when all are visible, shows all of them when all are hidden, and
     * returns early for a mixed or empty selection. After either change, the "pin_apps" property
     * is reset to null.
     */
    private void toggleHidden() {
        int visibilityState = getVisibilityState();
        if (visibilityState == 0) {
            return;
        }
        List appInfos = getSelectedAppInfos();
        if (visibilityState == 1) {
            for (int i = 0; i < appInfos.size(); i++) {
                PinStore.hideApp(((AppCache.AppItem) appInfos.get(i)).packageName,
                        ((AppCache.AppItem) appInfos.get(i)).activityName);
            }
            ToastUtils.show(R.string.hide_app_successfully, Toast.LENGTH_LONG);
            menuModel.refresh(true);
        } else if (visibilityState == 2) {
            for (int i = 0; i < appInfos.size(); i++) {
                PinStore.unhideApp(((AppCache.AppItem) appInfos.get(i)).packageName,
                        ((AppCache.AppItem) appInfos.get(i)).activityName);
            }
            ToastUtils.show(R.string.unhide_app_successfully, Toast.LENGTH_LONG);
            menuModel.refresh(true);
        }
        FooApp.WebWidgetHelper.setProperty("pin_apps", null);
    }

    /**
     * The raw selection is wrapped into AppEntry objects and passed to prepareShare, which may run
     * an export task. The result is posted to the main handler, turned into an intent by
     * shareIntentFor and given to ShareUtils.shareIntentVia, with the openList flag from the click
     * or long click.
     */
    private void doShare(boolean openList) {
        prepareShare(toAppItems(menuModel.getSelectedItems()), selected -> FooApp.mainHandler.post(() -> ShareUtils.shareIntentVia(shareIntentFor(selected), true, context.getString(R.string.action_share_via), openList, modelListener)));
    }

    /**
     * Opens the system application details screen for the first selected app, addressed by a
     * package: URI built from its package name and launched through startActivitySafe.
     */
    private void openAppDetails() {
        AppEntry app = ((AppEntry) getSelectedItems().get(0));
        AppCache.AppItem appInfo = app.getAppInfo();
        FooApp.WebWidgetHelper.setSelectable(true, true);
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", appInfo.packageName, null));
        AndroidUtils.startActivitySafe(this.context, intent);
    }

    /**
     * The selection argument is ignored; each action's isAvailable decides what applies to a given
     * selection.
     */
    @Override
    public List buildMenuItems(List selected) {
        return items;
    }

    /**
     * Builds the overflow popup from label strings. The property entry appears only when exactly
     * one item is selected, favorite always appears, and disable or enable appears only on a
     * rooted device when every selected app has the same disabled state. Example: two apps, one of
     * them disabled, clear both flags, so neither entry appears.
     */
    public void showMoreMenu(View anchor) {
        List names = new ArrayList();
        boolean isRooted = RootShell.isRooted(false);
        String label_property = ResourceUtil.getString(R.string.property);
        String label_disable = ResourceUtil.getString(R.string.action_disable);
        String label_enable = ResourceUtil.getString(R.string.action_enable);
        String label_auto_sleep = ResourceUtil.getString(R.string.action_auto_sleep);
        String label_wakeup = ResourceUtil.getString(R.string.action_wakeup);
        String label_favorite = ResourceUtil.getString(R.string.favorite);
        ListPopup popup = FloatWindowManager.getUICreatorOf(anchor).create(context);
        List selected = getSelectedItems();
        List appItems = new ArrayList();
        List pkgs = new ArrayList();
        if (selected.size() == 1) {
            names.add(label_property);
        }
        names.add(label_favorite);
        if (selected.size() > 0) {
            boolean can_disable = true;
            boolean can_enable = true;
            for (FileItem2 item: (List<FileItem2>) selected) {
                AppCache.AppItem appInfo = ((AppEntry) item).getAppInfo();
                appItems.add(appInfo);
                pkgs.add(appInfo.packageName);
                if (appInfo.disabled) {
                    can_disable = false;
                } else {
                    can_enable = false;
                }
                AutoSleepApps.isAutoSleepApp(appInfo.packageName);
            }
            if (isRooted) {
                if (can_disable) {
                    names.add(label_disable);
                }
                if (can_enable) {
                    names.add(label_enable);
                }
            }
        }
        if (names.size() == 0) {
            return;
        }

        
        // The callback tells entries apart by comparing the chosen label with the resource
        // strings, so if two labels resolved to the same text, the first matching branch would
        // always win.
        ItemCallback listener = new ItemCallback() {

            @Override
            public void onSelect(int i, String value) {

                if (value.equals(label_property)) {
                    openDetails(AppToolbar.this);

                } else if (value.equals(label_disable)) {
                    // Root operations run on the work handler with a results array sized to the
                    // app list, and the refresh is posted back to the main handler afterwards.
                    FooApp.workHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean[] results = new boolean[appItems.size()];
                            RootShell.uninstallApps(appItems, results);
                            FooApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    menuModel.refresh(true);
                                }
                            });
                        }
                    });
                } else if (value.equals(label_enable)) {
                    FooApp.workHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean[] results = new boolean[appItems.size()];
                            RootShell.enableApps(appItems, results);
                            FooApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    menuModel.refresh(true);
                                }
                            });
                        }
                    });
                } else if (value.equalsIgnoreCase(label_auto_sleep)) {
                    FooApp.workHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AutoSleepApps.addApps(pkgs);
                            FooApp.WebWidgetHelper.setProperty("auto_sleep_apps", null);
                            FooApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    menuModel.refresh(true);
                                }
                            });
                        }
                    });
                } else if (value.equalsIgnoreCase(label_wakeup)) {
                    FooApp.workHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AutoSleepApps.removeApps(pkgs);
                            FooApp.WebWidgetHelper.setProperty("auto_sleep_apps", null);
                            FooApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    menuModel.refresh(true);
                                }
                            });
                        }
                    });
                } else if (value.equalsIgnoreCase(label_favorite)) {
                    FooApp.workHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Bookmarks are added with the "app" type and the selected AppEntry
                            // list, using the anchor's UI creator.
                            BookmarkManager.getInstance().addApps(FloatWindowManager.getUICreatorOf(anchor), "app", selected);
                            FooApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    menuModel.refresh();
                                }
                            });
                        }
                    });
                }
                // The popup is dismissed right after the choice is dispatched, before any posted
                // work has run.
                popup.dismiss();
            }

            @Override
            public void onLongSelect(int i, String value) {
            }
        };
            popup.setItemsWithCallback(names, listener);
            popup.setLayout(-2, ViewDimens.dpToPx(120), -1);
            // Caps the popup at four fifths of the display width, for example 864 px on a display
            // 1080 px wide.
            popup.setMaxWidth(DisplayUtil.getDisplayWidth(FooApp.context) * 4 / 5);
            popup.showAt(anchor, null);
    }

    /**
     * These package-private static helpers give the action classes and listeners access to the
     * toolbar's private methods and its context.
     */
    static void share(AppToolbar toolbar, boolean first) {
        toolbar.doShare(first);
    }

    static void openDetails(AppToolbar toolbar) {
        toolbar.openAppDetails();
    }

    static Context getContext(AppToolbar toolbar) {
        return toolbar.context;
    }

    static void callBackup(AppToolbar toolbar, TaskContext ctx) {
        toolbar.backupApps(ctx);
    }

    static void callUninstall(AppToolbar toolbar, TaskContext ctx) {
        toolbar.uninstallApps(ctx);
    }

    static int getVisibility(AppToolbar toolbar) {
        return toolbar.getVisibilityState();
    }

    static List getSelectedAppInfosOf(AppToolbar toolbar) {
        return toolbar.getSelectedAppInfos();
    }

    static List toAppItemsOf(AppToolbar toolbar, List items) {
        return toolbar.toAppItems(items);
    }

    static Intent createShareIntentOf(AppToolbar toolbar, List items) {
        return toolbar.shareIntentFor(items);
    }

    static void callToggleHidden(AppToolbar toolbar) {
        toolbar.toggleHidden();
    }
}
