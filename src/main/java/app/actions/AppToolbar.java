/*
 * Builds the toolbar for a multi-selection of installed apps and carries out its actions. The
 * constructor fills mActions with six menu items, and each one calls a private method here.
 * buildMenuItems hands that same list to the base widget. Every action reads the current selection
 * from menuModel, whose entries are AppEntry objects unwrapped to AppItem where package data is
 * needed. Longer work goes to a backup task, FooApp.workHandler or an UninstallTask, and the
 * results come back through FooApp.mainHandler to refresh menuModel and show toasts.
 */
package app.actions;

import com.galnono.android.adb.GalnoNoAdbClient;
import app.util2.AndroidVersion;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.backup.AppBackupTask;
import app.backup.ShortcutIntents;
import app.config.AutoSleepApps;
import app.config.PinStore;
import app.util2.StringResources;
import app.item.AppEntry;
import app.item.FileItem2;
import app.model.FloatWindowManager;
import app.model.ItemCallback;
import app.model.ListPopup;
import app.model.TaskContext;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.AppCache.AppItem;
import app.talretro.StringIds;
import app.util2.DisplayUtil;
import app.util2.FileUtils;
import app.util2.FreeFormUtils;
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
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;
import com.galnono.android.task.BaseTask;

import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class AppToolbar extends AbsMultiMenuWidget {


    /**
     * The items argument is ignored, and the list built in the constructor is returned on every
     * call.
     */
    @Override
    public List buildMenuItems(List items) {
        return mActions;
    }

    /**
     * Receives the items to share once shareItems has sorted the selection and backed up what
     * needs it; shareItems passes null when the selection is empty.
     */
    private interface ResultCallback2 {
        void accept(List items);
    }

    /**
     * The six toolbar entries built in the constructor, in insertion order: backup, delete, share,
     * hide, shortcut, more.
     */
    private List mActions;
    /**
     * Context given to the constructor, used for uninstalling, send intents, popups and shortcuts.
     */
    private Context mContext;

    /**
     * Backs up every selected app into the configured backup location. The selection is copied
     * into a new list first, so the listener below works on this copy rather than on the model's
     * selection.
     */
    private void backupApps(final TaskContext taskCreator) {
        final List<FileItem2> backupItems = new ArrayList<>();
        backupItems.addAll(menuModel.getSelectedItems());
        FileItem2 dest = FileItem2.create(AppSettings2.getInstance().getBackupLocation());
        AppBackupTask backupTask = new AppBackupTask(backupItems, dest, taskCreator);
        // Only the FINISH status is handled. Success marks each entry with status 1 and refreshes
        // with false, a result code of 1 counts as cancelled and only shows a toast, and any other
        // failure refreshes with true.
        backupTask.addTaskStatusChangeListener((t, oldStatus, newStatus) -> {
            if (newStatus == BaseTask.TASK_STATUS_FINISH) {
                if (t.isSucceed()) {
                    ToastUtils.show(ResourceUtil.getString(StringResources.action_backup) + "-" + ResourceUtil.getString(StringResources.task_success), Toast.LENGTH_LONG);
                    // The casts require every selected item to be an AppEntry, as elsewhere in
                    // this class.
                    for (int i = 0; i < backupItems.size(); i++) {
                        ((AppEntry) backupItems.get(i)).setStatus(1);
                    }
                    // The refresh is posted to FooApp.mainHandler rather than called here, so it
                    // runs on that handler's thread whichever thread reports the status.
                    FooApp.mainHandler.post(() -> AppToolbar.this.menuModel.refresh(false));
                } else if (t.getTaskResult().code == 1) {
                    ToastUtils.show(ResourceUtil.getString(StringResources.task_cancel), Toast.LENGTH_LONG);
                } else {
                    ToastUtils.show(ResourceUtil.getString(StringResources.action_backup) + "-" + ResourceUtil.getString(StringResources.task_fail), Toast.LENGTH_LONG);
                    FooApp.mainHandler.post(() -> AppToolbar.this.menuModel.refresh(true));
                }
            }
        });
        backupTask.start();
        // This refresh runs right after start, before the task ends; the listener refreshes again
        // when it finishes.
        menuModel.refresh();
    }

    /**
     * Uninstalls the selection by one of two routes. If rootInstall is on, or if adbInstall
     * (default true) is on while the ADB client is connected, the packages are collected for a
     * confirmed batch. Otherwise each package is passed to PackageUtils.uninstallPackage, one at a
     * time.
     */
    private void deleteApps(TaskContext taskCreator) {
        List list = menuModel.getSelectedItems();
        boolean useRoot = AppSettings2.getInstance().getBoolean("rootInstall", false);
        boolean useAdb = AppSettings2.getInstance().getBoolean("adbInstall", true) && GalnoNoAdbClient.isConnected();

        // Stays null on the one-by-one route; it is created and read only when useRoot or useAdb
        // holds.
        ArrayList<AppItem> uninstallApps = null;
        if (useRoot || useAdb) {
            uninstallApps = new ArrayList<>();
        }

        String selfPackage = FooApp.context.getPackageName();

        for (int i = 0; i < list.size(); i++) {
            AppEntry entry = (AppEntry) list.get(i);
            AppItem info = entry.getAppInfo();
            // When this app's own package is in the selection, WebWidgetHelper.onPause is called
            // before the package is queued or uninstalled.
            if (selfPackage.equals(info.packageName))
                FooApp.WebWidgetHelper.onPause();

            if (useRoot || useAdb)
                uninstallApps.add(info);
            else
                PackageUtils.uninstallPackage(mContext, info.packageName);
        }


        menuModel.refresh();
        // One-by-one route: if the keyguard is up, a secure device gets a toast, and only below
        // Android O, while a device without security is asked to show the unlock screen. The root
        // or ADB route instead posts an UninstallTask, which asks for confirmation first.
        if (!useRoot && !useAdb) {
            if (ScreenUtils.isKeyguardLocked()) {
                if (ScreenUtils.isDeviceSecure()) {
                    if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.O)
                        ToastUtils.show(StringIds.action_unlock_view, Toast.LENGTH_LONG);
                } else
                    ScreenUtils.showUnlockScreen(null);
            }
            FooApp.WebWidgetHelper.setAnimated(true, true);
        } else
            FooApp.mainHandler.post(new UninstallTask(this, taskCreator, useRoot, uninstallApps));
    }

    /**
     * Splits the items by whether their AppItem has tokens. Entries with null tokens pass through
     * as they are, and the rest are first backed up to a temporary folder. If nothing needs a
     * backup, the callback runs at once; otherwise it runs from the backup listener, and only on
     * success.
     */
    private void shareItems(List itemList, ResultCallback2 callback) {
        if (itemList == null || itemList.isEmpty() || callback == null) {
            callback.accept(null);
            return;
        }
        List needShareList = new ArrayList<>();
        List noShareList = new ArrayList<>();
        for (FileItem2 entry : (List<FileItem2>) itemList) {
            AppItem appItem = ((AppEntry) entry).getAppInfo();
            if (appItem.tokens == null)
                noShareList.add(entry);
            else
                needShareList.add(entry);
        }

        if (needShareList.size() == 0) {
            callback.accept(noShareList);
            return;
        }
        // these apps are backed up into a temporary folder first and the results are shared
        FileItem2 tmpDir = FileItem2.create(StoragePaths.tmpDir + "/apksShare");
        // The folder is cleared first, so listAll below returns only the files from this backup.
        FileUtils.clearEntry(tmpDir);
        // The task context comes from WebWidgetHelper, not from a tapped view as in backupApps.
        BaseTask astTask = new AppBackupTask(needShareList, tmpDir, FooApp.WebWidgetHelper.getTaskContext());
        astTask.addTaskStatusChangeListener((t, oldStatus, newStatus) -> {
            if (newStatus == BaseTask.TASK_STATUS_FINISH) {
                if (t.isSucceed()) {
                    try {
                        // Every file now in tmpDir is appended after the untouched entries. If the
                        // listing throws, the stack trace is printed and the callback is never
                        // called.
                        List<FileItem2> list = (List<FileItem2>) tmpDir.listAll();
                        for (FileItem2 entry : list) {
                            noShareList.add(entry);
                        }
                        callback.accept(noShareList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (t.getTaskResult().code == 1) {
                    ToastUtils.show(ResourceUtil.getString(StringResources.task_cancel), Toast.LENGTH_LONG);
                } else {
                    ToastUtils.show(ResourceUtil.getString(StringResources.action_share) + "-" + ResourceUtil.getString(StringResources.task_fail), Toast.LENGTH_LONG);
                }
            }
        });
        astTask.start();

    }

    /**
     * Classifies the selection through PinStore. It returns 2 when every selected app is hidden, 1
     * when every one is shown, and 0 when they are mixed or nothing is selected. Example: three
     * apps with one hidden set both flags, so the result is 0. HideAction uses this for its icon
     * and label, and hideOrUnhideApps uses it to choose hide or unhide.
     */
    final int getVisibilityState() {
        List list = getSelectedItems();
        boolean hasHidden = false;
        boolean hasShown = false;
        for (Object entry : list) {
            AppItem item = (AppItem) entry;
            if (PinStore.isAppHidden(item.packageName, item.activityName, 0))
                hasHidden = true;
            else
                hasShown = true;
        }
        if (hasHidden && !hasShown)
            return 2;
        if (hasHidden && hasShown)
            return 0;
        if (!hasHidden && hasShown)
            return 1;
        // Reached only when the selection is empty, since both flags are then false.
        return 0;
    }

    /**
     * Unwraps each selected AppEntry to its AppItem and returns a new list of the same size and
     * order.
     */
    private List getSelectedItems() {
        List menuItems = menuModel.getSelectedItems();

        List selectedItems = new ArrayList();
        for (Object entry : menuItems) {
            AppItem info = ((AppEntry) entry).getAppInfo();
            selectedItems.add(info);
        }

        return selectedItems;
    }

    /**
     * Chooses the intent by count. One AppEntry sends its sourceDir, one other file item sends its
     * identifier, and two or more items go to buildShareIntent together. Null or empty input
     * returns null. ShareAction also calls this to pick its corner icon.
     */
    final Intent createShareIntent(List items) {
        if (items != null && !items.isEmpty()) {
            if (items.size() == 1) {
                FileItem2 entry = (FileItem2) items.get(0);
                // Non-AppEntry items come, for example, from the files shareItems lists from the
                // temporary folder.
                if (entry instanceof AppEntry) {
                    AppItem info = ((AppEntry) entry).getAppInfo();
                    return AndroidUtils.buildSendIntent(mContext, info.sourceDir);
                } else
                    return AndroidUtils.buildSendIntent(mContext, entry.getIdentifier());
            } else
                return AndroidUtils.buildShareIntent(items);
        }
        return null;
    }

    /**
     * Does nothing for state 0, which is a mixed or empty selection. State 1 (all shown) hides
     * every app and state 2 (all hidden) unhides every app; both then refresh with true.
     */
    private void hideOrUnhideApps() {
        int state;
        state = getVisibilityState();
        if (state == 0)
            return;

        List items = getSelectedItems();
        if (state == 1) {
            for (int i = 0; i < items.size(); i++) {
                PinStore.hideApp(((AppItem) items.get(i)).packageName, ((AppItem) items.get(i)).activityName);
            }
            ToastUtils.show(StringResources.hide_app_successfully, Toast.LENGTH_LONG);
            menuModel.refresh(true);
        } else if (state == 2) {
            for (int i = 0; i < items.size(); i++) {
                PinStore.unhideApp(((AppItem) items.get(i)).packageName, ((AppItem) items.get(i)).activityName);
            }
            ToastUtils.show(StringResources.unhide_app_successfully, Toast.LENGTH_LONG);
            menuModel.refresh(true);
        }
        // Runs after either branch, but not after the early return, and resets the pin_apps
        // property to null.
        FooApp.WebWidgetHelper.setProperty("pin_apps", null);

    }

    /**
     * The callback can run from the backup task's listener, so building the intent and opening the
     * share dialog are posted to FooApp.mainHandler. longPress is passed on to the dialog.
     */
    private void shareApps(boolean longPress) {
        AppToolbar _this = this;
        shareItems(menuModel.getSelectedItems(), itemList -> {
            FooApp.mainHandler.post(() -> {
                // itemList is null when shareItems got an empty selection, and createShareIntent
                // then returns null.
                Intent in = _this.createShareIntent(itemList);
                ShareUtils.shareIntentVia(in, true, _this.mContext.getString(StringResources.action_share_via), longPress, _this.modelListener);
            });
        });
    }

    /**
     * Opens the system app-details settings page for the first selected app only, identified by a
     * package URI built from its package name. get(0) requires a non-empty selection.
     */
    private void openAppDetails() {
        List menuItems = menuModel.getSelectedItems();

        AppEntry entry = (AppEntry) menuItems.get(0);
        AppItem info = entry.getAppInfo();

        FooApp.WebWidgetHelper.setAnimated(true, true);

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", info.packageName, null));
        AndroidUtils.startActivitySafe(mContext, intent);

    }

    /**
     * Builds the overflow popup from the selection. Property appears only for a single selection,
     * and favorite always appears. Disable or enable appears only on a rooted device, when every
     * selected app is enabled or every one is disabled. Freeform appears above Android N when
     * freeform is enabled and at most four apps are selected.
     */
    public void showMenu(final View v) {
        final List actionStringList = new ArrayList();
        boolean isRootApp = RootShell.isRooted(false);

        String property = ResourceUtil.getString(StringResources.property);
        String disableApp = ResourceUtil.getString(StringResources.action_disable);
        String enableApp = ResourceUtil.getString(StringResources.action_enable);
        String autoSleepApp = ResourceUtil.getString(StringResources.action_auto_sleep);
        String noAutoSleepApp = ResourceUtil.getString(StringResources.action_wakeup);
        String fav = ResourceUtil.getString(StringResources.favorite);
        final String freeform = ResourceUtil.getString(StringResources.freeform);
        final ListPopup listPopup = FloatWindowManager.getUICreatorOf(v).create(mContext);
        final List selections = menuModel.getSelectedItems();
        // Filled in the loop below and captured by the root and auto-sleep handlers.
        final List apps = new ArrayList();
        final List pkgs = new ArrayList();
        if (selections.size() == 1) {
            actionStringList.add(property);
        }
        actionStringList.add(fav);

        if (selections.size() > 0) {
            boolean canUninstall = true;
            boolean canInstall = true;

            for (int i = 0; i < selections.size(); i++) {
                FileItem2 entry = (FileItem2) selections.get(i);
                AppItem info = ((AppEntry) entry).getAppInfo();
                apps.add(info);
                pkgs.add(info.packageName);

                // A mix of enabled and disabled apps clears both flags, so neither disable nor
                // enable is offered.
                if (info.disabled)
                    canUninstall = false;
                else
                    canInstall = false;

                AutoSleepApps.isAutoSleepApp(info.packageName);
            }
            if (isRootApp) {
                if (canUninstall) {
                    actionStringList.add(disableApp);
                }
                if (canInstall) {
                    actionStringList.add(enableApp);
                }
            }
        }

        if (AndroidVersion.getSdkInt() > Build.VERSION_CODES.N && FreeFormUtils.isFreeFormEnabled() && getSelectedItems().size() <= 4) {
            actionStringList.add(freeform);
        }


        if (actionStringList.size() == 0)
            return;

        listPopup.setItemsWithCallback(actionStringList, new ItemCallback() {
            @Override
            public void onSelect(int i, final String item) {
                // Root, settings and bookmark work runs on FooApp.workHandler. The list refresh or
                // selection exit is then posted back to FooApp.mainHandler.
                if (item.equals(property)) {
                    openAppDetails();
                } else if (item.equals(disableApp)) {
                    FooApp.workHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean[] res = new boolean[apps.size()];
                            RootShell.uninstallApps(apps, res);
                            FooApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AppToolbar.this.menuModel.refresh(true);
                                }
                            });
                        }
                    });

                } else if (item.equals(enableApp)) {
                    FooApp.workHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean[] res = new boolean[apps.size()];
                            RootShell.enableApps(apps, res);
                            FooApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AppToolbar.this.menuModel.refresh(true);
                                }
                            });
                        }
                    });
                } else if (item.equalsIgnoreCase(autoSleepApp)) {
                    FooApp.workHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AutoSleepApps.addApps(pkgs);
                            FooApp.WebWidgetHelper.setProperty("auto_sleep_apps", null);
                            FooApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AppToolbar.this.menuModel.refresh(true);
                                }
                            });
                        }
                    });
                } else if (item.equalsIgnoreCase(noAutoSleepApp)) {
                    FooApp.workHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AutoSleepApps.removeApps(pkgs);
                            FooApp.WebWidgetHelper.setProperty("auto_sleep_apps", null);
                            FooApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AppToolbar.this.menuModel.refresh(true);
                                }
                            });
                        }
                    });
                } else if (item.equalsIgnoreCase(fav)) {
                    FooApp.workHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Bookmarks are stored under "app" from the raw AppEntry selections,
                            // not from the unwrapped apps list.
                            BookmarkManager.getInstance().addApps(FloatWindowManager.getUICreatorOf(v), "app", selections);
                            FooApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Refreshes with no flag, unlike the root and auto-sleep
                                    // handlers, which pass true.
                                    AppToolbar.this.menuModel.refresh();
                                }
                            });
                        }
                    });
                } else if (item.equalsIgnoreCase(freeform)) {
                    Context context;
                    // Uses the current activity when useActivityContext is set, and the
                    // application context otherwise.
                    context = FooApp.useActivityContext ? FooApp.currentActivity : FooApp.context;

                    FreeFormUtils.startItems(context, getSelectedItems(), false);
                    menuModel.refresh();
                    FooApp.WebWidgetHelper.setAnimated(true, false);
                }

                // Runs after every choice; work posted above goes on after the popup closes.
                listPopup.dismiss();
            }


            @Override
            public void onLongSelect(int i, String item) {

            }
        });

        listPopup.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewDimens.dpToPx(120), -1);

        // Caps the width at four fifths of the display; for a display 1080 px wide, 1080 * 4 / 5 =
        // 864 px.
        listPopup.setMaxWidth(DisplayUtil.getDisplayWidth(FooApp.context) * 4 / 5);
        listPopup.showAt(v, null);

    }


    /**
     * Each entry receives this toolbar as its outer instance, plus an icon, a label and a click
     * listener. The share entry also gets a long-click listener that calls shareApps with
     * longPress true.
     */
    public AppToolbar(Context context) {
        mContext = context;
        mActions = new ArrayList();
        mActions.add(new BackupAction(this, R.drawable.toolbar_backup, ResourceUtil.getString(StringResources.action_backup), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The TaskContext is looked up from the tapped view through FloatWindowManager.
                backupApps(FloatWindowManager.getUICreatorOf(v));
            }
        }));
        mActions.add(new DeleteAction(this, R.drawable.toolbar_delete, ResourceUtil.getString(StringResources.action_delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteApps(FloatWindowManager.getUICreatorOf(v));
            }
        }));
        mActions.add(new ShareAction(this, R.drawable.toolbar_share, ResourceUtil.getString(StringResources.action_share), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApps(false);
            }
        }, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                shareApps(true);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        }));

        mActions.add(new HideAction(this, R.drawable.toolbar_visibility_off, ResourceUtil.getString(StringResources.action_hide), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOrUnhideApps();
            }
        }));

        mActions.add(new ShortcutAction(this, R.drawable.toolbar_shortcut, ResourceUtil.getString(StringResources.shortcut), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ShortcutAction is available only for exactly one exported app, so only the first
                // item is used.
                ShortcutIntents.createAppShortcut(mContext, (AppItem) getSelectedItems().get(0));
                menuModel.refresh();
            }
        }));

        mActions.add(new MenuAction(this, R.drawable.toolbar_menu, ResourceUtil.getString(StringResources.more), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v);
            }
        }));
    }

}
