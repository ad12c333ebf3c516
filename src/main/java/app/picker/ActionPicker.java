/*
 * Lets the user pick an app, app shortcut, action, path, bookmark, widget, workflow or group from
 * the float window and hands the pick to a DataCallback. The public show methods go through
 * showActionPickerIfIdle into buildActionMenu, which lists categories in a ChoiceDialog. Each
 * category opens a sub-picker that writes its converted pick into the static pendingResult slot
 * and then runs a runnable that closes the menu. The menu's dismissListener passes the slot to the
 * stored callback and clears it. Widget and shortcut flows go out through ShadowActivity result
 * listeners, and the float window stays hidden until the result comes back.
 */
package app.picker;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import app.accessibility.ScreenLocker;
import callback.DataCallback;
import callback.DismissListener2;
import app.config.GestureConfig;
import app.config.ShortcutGroupCache;
import app.dialogs.ActionFilePage;
import app.dialogs.AppListWindow;
import app.dialogs.GroupSortDialog;
import app.dialogs.PathPickerDialog;
import app.dialogs.ShortcutChooserDialog;
import app.dialogs.WidgetPickerDialog;
import app.item.AppEntry;
import app.item.BookmarkItem;
import app.item.FileItem2;
import app.item.NetdiskAccountFile;
import app.item.StorageListItem;
import app.item.WidgetItem;
import app.item.WorkflowRootEntry;
import app.items.AppItem;

import app.items.PathItem;
import app.items.Shortcut;
import app.items.ShortcutItem;
import app.items.WidgetShortcut;
import app.model.FloatWindow;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.AppCache;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StoragePermissionUtil;
import app.util2.ThemeColorMap;
import app.util2.ToastUtils;
import app.widget.SysWidgetManager;
import app.workflow.WorkflowListDialog;
import bookmark2.BookmarkDialog;
import com.galnono.android.FooApp;
import com.galnono.android.AppSettings2;
import com.galnono.android.MainUIShadowActivity;
import com.galnono.android.ShadowActivity;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.MainActivity;
import com.galnono.android.galnono.fvprocess.GalnoNoService;
import com.galnono.android.galnono.fvvideoplayer.R;
import workflow.WorkflowManager2;

import java.util.ArrayList;
import java.util.List;

/**
 * Has only static members and is abstract, so callers use it without instances. Every caller
 * shares the picker state below.
 */
public abstract class ActionPicker {
    /**
     * A single result slot shared by all sub-pickers, holding one picked item, a List of them, or
     * null. buildActionMenu and several pickers clear it as they open. Each picker writes it just
     * before running its runnable. dismissListener reads it, delivers it and clears it.
     */
    private static Object pendingResult;
    /**
     * Set true just before buildActionMenu and false only in dismissListener. While it is true,
     * showActionPickerIfIdle does nothing, so a second request made while the menu is open is
     * dropped rather than queued.
     */
    public static boolean dialogShowing = false;
    /**
     * Passed to ActionFilePage.setDirsFirst each time pickListItems builds a page. Nothing in this
     * class changes it.
     */
    public static boolean keepOpen = false;
    /**
     * The callback of the current menu. buildActionMenu replaces it on every open, and
     * dismissListener reads it.
     */
    private static DataCallback resultCallback;

    /**
     * Installed on the category menu, so it fires however the menu closes: from a sub-picker's
     * runnable, from the none row, or when the user backs out. It delivers the slot with null as
     * the first argument and then empties the slot. When no callback is set, the value stays in
     * the slot.
     */
    private static DismissListener2 dismissListener = new DismissListener2() {
        @Override
        public void onDismiss() {
            ActionPicker.dialogShowing = false;
            if (getResultCallback() != null) {
                getResultCallback().onData(null, getPendingResult());
                setPendingResult(null);
            }
        }
    };
    public static Runnable pendingAction = null;

    /**
     * Public read of the slot that leaves the value in place, unlike the delivery in
     * dismissListener.
     */
    public static Object peekPendingResult() {
        return pendingResult;
    }

    /**
     * Copies a chosen ActionItem into a new AppItem field by field. kind becomes type, sortKey
     * becomes luckyType, key becomes pkg and component becomes activity, and the icon color and
     * resource id come from choiceInfo. A null choiceInfo throws here, and pickFvAppAction catches
     * that per item and skips the item.
     */
    public static AppItem toActionData(ActionItem data) {
        AppItem a = new AppItem();
        a.type = data.kind;
        a.luckyType = data.sortKey;
        a.pkg = data.key;
        a.activity = data.component;
        a.label = data.getTitle2();
        a.iconBkColor = data.choiceInfo.bitmapFlag;
        a.iconId = data.choiceInfo.resId;

        return a;
    }

    /**
     * Package-level pass-through to pickFvAppAction, with the same arguments in the same order.
     */
    static void showFvAppActionPicker(final TaskContext taskContext, final boolean showLastApp, final String lastPkg, final String lastActivity,
            final String lastLabel, final Shortcut initEntry, final List hiddenItems, final Runnable runnable,
            final boolean showSystemApp, final boolean onlyCanLaunch, final boolean searchMode, final boolean networkMode,
            final boolean filterHidden, final boolean hideTargets, final int maxSelectCount) {
        pickFvAppAction(taskContext, showLastApp, lastPkg, lastActivity, lastLabel, initEntry, hiddenItems, runnable,
                showSystemApp, onlyCanLaunch, searchMode, networkMode, filterHidden, hideTargets, maxSelectCount);
    }

    /**
     * Lets the user choose an app in ShortcutChooserDialog and starts that app's shortcut creation
     * through createShortcut. ShortcutResultHandler later runs runnable. The dismiss listener runs
     * runnable only when runOnDismiss is false. The category menu passes true, so backing out of
     * the chooser leaves the menu open. pickAppActionSimple passes false, so a cancel still runs
     * runnable.
     */
    private static void pickAppAction(final TaskContext taskContext, final Runnable runnable, final boolean runOnDismiss) {
        ShortcutChooserDialog dialog = new ShortcutChooserDialog(FooApp.context, taskContext);
        dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An exception anywhere in this handler is swallowed and leaves the chooser open
                // with its dismiss listener still set.
                try {

                    // Only the entry at index 0 is used, even when several are selected.
                    List<StorageListItem> selectedItems = dialog.getSelectedItems(true);
                    if (selectedItems != null && selectedItems.size() > 0) {
                        AppCache.AppItem appInfo = selectedItems.get(0).getAppInfo();
                        ActionPicker.createShortcut(taskContext, appInfo.packageName, appInfo.activityName, appInfo.label, runnable);
                    }
                    // The dismiss listener is removed before dismissing, so closing here does not
                    // also run runnable. From this point the shortcut result flow owns runnable.
                    dialog.setDismissListener(null);
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }

        });
        // The confirm handler removes this listener before it dismisses, so the listener only runs
        // when the chooser closes some other way.
        dialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                if (!runOnDismiss) {
                    runnable.run();
                }
            }
        });
        dialog.show();
    }

    /**
     * Starts MainUIShadowActivity with request 17. The result listener is added before the
     * activity starts, so it is in place before any reply to request 17 arrives. After the start,
     * the float window is hidden unless it is pinned.
     */
    private static void launchShortcutCreator(final TaskContext taskContext, final String pkg, final String activity, final String shortcutTitle, final Runnable runnable) {
        Intent shortcutIntent = new Intent(FooApp.context, MainUIShadowActivity.class);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shortcutIntent.putExtra("start_activity_request", 17);
        // Read now, before the window is hidden, and carried into ShortcutResultHandler so the
        // same value decides how the window is restored later.
        boolean reopenFloat = FooApp.reopenFloat;
        // Package and activity go to the shadow activity as one string from
        // AndroidUtils.joinWithComma, stored under key 17, the same number as the request extra.
        ShadowActivity.putPendingData(17, AndroidUtils.joinWithComma(pkg, activity));
        ShadowActivity.addResultListener(new ShortcutResultHandler(shortcutTitle, taskContext, reopenFloat, pkg, activity, runnable));

        ShadowActivity.startShadowActivity(shortcutIntent, true);

        // Same hide sequence as hideWindowSafely. A pinned window stays visible and only gets
        // setAnimated. An unpinned one gets setAnimated when reopenFloat is set and is then
        // hidden.
        final FloatWindow window = taskContext.getDlgContainer();
        if (window.isPinned()) {
            FooApp.WebWidgetHelper.setAnimated(true, true);
        } else {
            if (reopenFloat) {
                FooApp.WebWidgetHelper.setAnimated(true, true);
            }
            window.setWindowVisible(false);
        }
    }

    /**
     * Opens the fv app chooser for a prefilled ActionItem. Both showQuickAccess and includeSystem
     * take the value of onlyCanLaunch.
     */
    private static void pickFvAppAction(final TaskContext taskContext, final boolean showLastApp, final String lastPkg, final String lastActivity,
            final String lastLabel, final Shortcut initEntry, final List hiddenItems,
            final Runnable runnable, final boolean showSystemApp, final boolean onlyCanLaunch, final boolean searchMode,
            final boolean networkMode, final boolean filterHidden, final boolean hideTargets, final int maxSelectCount) {
        try {
            ActionItem action = new ActionItem("fvapp://");
            action.hasLastApp = showLastApp;
            action.lastPackage = lastPkg;
            action.lastClass = lastActivity;
            action.label = lastLabel;
            action.lastEntry = initEntry;
            action.hiddenEntries = hiddenItems;
            action.showPlugins = showSystemApp;
            action.showQuickAccess = onlyCanLaunch;
            action.includeSystem = onlyCanLaunch;
            action.searchMode = searchMode;
            action.networkMode = networkMode;
            action.hideTargets = hideTargets;
            action.showHidden = false;

            // Cleared first, so a cancel delivers null rather than a pick left over from an
            // earlier picker.
            pendingResult = null;
            final ChooseActionDialog dlg = new ChooseActionDialog(FooApp.context, taskContext, action, maxSelectCount);
            dlg.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object selectResult;
                    List selected = dlg.getSelectedItems(true);
                    if (selected != null && selected.size() > 0) {
                        List result = new ArrayList();
                        selectResult = result;
                        // Each selected entry is converted by toActionData. An entry that throws
                        // is skipped, so result can be shorter than selected.
                        for (int i = 0; i < selected.size(); i++) {
                            ActionItem selectedItem = (ActionItem) selected.get(i);
                            try {
                                result.add(ActionPicker.toActionData(selectedItem));
                            } catch (Exception e) {
                            }
                        }
                        // With maxSelectCount 1 the slot gets the single AppItem, or null if its
                        // conversion failed. Otherwise it gets the whole list; for example, two
                        // picks with Integer.MAX_VALUE store a two-element list. An empty
                        // selection leaves the slot as cleared above.
                        ActionPicker.setPendingResult(maxSelectCount == 1 ? (result.isEmpty() ? null : result.get(0)) : selectResult);
                    }
                    // The listener is removed before dismissing so runnable runs once, from the
                    // lines below, and not a second time from the dismiss listener.
                    dlg.setDismissListener(null);
                    dlg.dismiss();
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            });
            dlg.setDismissListener(new DismissListener2() {
                @Override
                public void onDismiss() {
                    // Reached only when the user backs out, because confirm removes this listener.
                    // All three calls from buildActionMenu pass filterHidden true, so cancelling
                    // this chooser keeps the category menu open.
                    if (runnable != null && !filterHidden) {
                        runnable.run();
                    }
                }
            });
            dlg.show();
        } catch (Exception e) {
            e.printStackTrace();
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    /**
     * Public setter for the same slot that setPendingResult writes. A value stored while the menu
     * is open is what dismissListener delivers.
     */
    public static void storePendingResult(Object result) {
        pendingResult = result;
    }

    /**
     * Passes runOnDismiss false, so runnable runs on a cancel as well as after a shortcut is
     * created.
     */
    public static void pickAppActionSimple(TaskContext taskContext, Runnable runnable) {
        pickAppAction(taskContext, runnable, false);
    }

    /**
     * Package-level entry that lets the caller choose whether a cancel runs runAction; the rule is
     * described at pickAppAction.
     */
    static void pickAppActionWithRun(TaskContext taskContext, Runnable runAction, boolean runOnDismiss) {
        pickAppAction(taskContext, runAction, runOnDismiss);
    }

    static Object getPendingResult() {
        return pendingResult;
    }

    static void setPendingResult(Object pendingResult) {
        ActionPicker.pendingResult = pendingResult;
    }

    static DataCallback getResultCallback() {
        return resultCallback;
    }

    /**
     * Package-level wrapper the widget flow uses to hide the float window while another activity
     * is in front.
     */
    static void hideWindowForEvent(TaskContext taskContext, boolean reopenFloat) {
        hideWindowSafely(taskContext, reopenFloat);
    }

    /**
     * Hides the float window unless it is pinned. reopenFloat only decides whether
     * setAnimated(true, true) runs for an unpinned window; a pinned window gets that call in every
     * case and stays visible.
     */
    private static void hideWindowSafely(TaskContext taskContext, boolean reopenFloat) {
        final FloatWindow window = taskContext.getDlgContainer();
        if (window.isPinned()) {
            FooApp.WebWidgetHelper.setAnimated(true, true);
        } else {
            if (reopenFloat) {
                FooApp.WebWidgetHelper.setAnimated(true, true);
            }

            window.setWindowVisible(false);
        }
    }

    /**
     * When ScreenLocker.canSmartLock() is false, runnable runs at once and no dialog appears.
     * Otherwise a two-row dialog saves the choice to the smart_lock preference on confirm.
     * runnable runs from the dismiss listener, which comes after that save when the user confirms.
     */
    private static void showSmartLockChooser(TaskContext taskContext, final Runnable runnable) {
        if (ScreenLocker.canSmartLock()) {
            View contentView = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.experimental_lock_choose, null);

            final View item1 = contentView.findViewById(R.id.item_1);
            final View item2 = contentView.findViewById(R.id.item_2);
            final RadioButton radioNormal = (RadioButton) item1.findViewById(R.id.item_radio_1);
            final RadioButton radioSmart = (RadioButton) item2.findViewById(R.id.item_radio_2);
            final MessageDialog messageDialog = new MessageDialog(FooApp.context, ResourceUtil.getString(R.string.action_hint),
                    ResourceUtil.getFormattedString(R.string.smart_lock_hint, ResourceUtil.getString(R.string.smart_lock)), taskContext);
            messageDialog.setEnableOutsideDismiss(false);

            messageDialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                public void onClick(View v) {
                    AppSettings2.getInstance().setBooleanPref("smart_lock", radioSmart.isChecked());
                    messageDialog.dismiss();
                }

            });
            // The two rows act as one radio group. Tapping either row checks its own button and
            // clears the other, so exactly one button stays checked.
            item1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    radioNormal.setChecked(true);
                    radioSmart.setChecked(false);
                }

            });
            item2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    radioNormal.setChecked(false);
                    radioSmart.setChecked(true);
                }

            });

            // The initial state comes from the stored smart_lock value, which defaults to false,
            // so the normal row is checked the first time.
            boolean smartLock = AppSettings2.getInstance().getBoolean("smart_lock", false);
            radioNormal.setChecked(!smartLock);
            radioSmart.setChecked(smartLock);
            ((TextView) contentView.findViewById(R.id.item_text_1))
                    .setText(ResourceUtil.getString(R.string.setting_default) + " (" + ResourceUtil.getString(R.string.setting_recommend) + ")");
            ((TextView) contentView.findViewById(R.id.item_text_2)).setText(R.string.smart_lock);
            ((TextView) contentView.findViewById(R.id.item_text_desc_2)).setText(R.string.smart_lock_desc);
            messageDialog.addContentView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            messageDialog.setDismissListener(new DismissListener2() {
                @Override
                public void onDismiss() {
                    runnable.run();
                }
            });
            messageDialog.show();
        } else {
            runnable.run();
        }
    }

    /**
     * Multi-select menu without the none, app, action, screenshot, file, favorite and shortcut
     * rows. It offers search, network and widget, plus FV plugin and permission group when not
     * restricted, and custom task when not restricted and at least one workflow exists.
     * skipSelectWindow is true.
     */
    public static void showActionPicker(TaskContext taskContext, DataCallback callback) {
        showActionPickerIfIdle(taskContext, callback, false, false, false, false, false, false, false, true, true, true,
                false, null, null, null, null, null, false, false);
    }

    /**
     * Turns on every optional category flag and passes skipSelectWindow false. showAllWithNone
     * adds the none row, showNoneOption is passed in the showPermissionGroup position, and
     * includeSystem limits the multi-pick sub-pickers to one pick.
     */
    public static void showActionPickerWithFlags(TaskContext taskContext, DataCallback callback, boolean showAllWithNone,
            boolean showNoneOption, boolean showLastApp, String lastPkg, String lastActivity, String lastLabel,
            Shortcut initEntry, List hiddenItems, boolean showHidden, boolean includeSystem) {

        showActionPickerIfIdle(taskContext, callback, showAllWithNone, true, true, true, true, true, true, false,
                showNoneOption, true, showLastApp, lastPkg, lastActivity, lastLabel, initEntry, hiddenItems, showHidden,
                includeSystem);
    }

    /**
     * Smallest menu: search, network and widget, plus FV plugin when not restricted. includeSystem
     * is true, so the FV, search and network choosers store a single item rather than a list.
     */
    public static void showQuickActionPicker(TaskContext taskContext, DataCallback callback) {
        showActionPickerIfIdle(taskContext, callback, false, false, false, false, false, false, false, false, false, false,
                false, null, null, null, null, null, false, true);
    }

    /**
     * Opens the menu only when none is showing and StoragePermissionUtil.promptAllFilesAccess
     * returns false. When it returns true nothing opens and dialogShowing stays false, so the next
     * call tries again.
     */
    private static void showActionPickerIfIdle(TaskContext taskContext, DataCallback callback,
            boolean showAllOptions, boolean showPlugin, boolean showAction, boolean showScreenshot,
            boolean showFile, boolean showFavorite, boolean showShortcut, boolean skipSelectWindow,
            boolean showPermissionGroup, boolean showCustomTask, boolean showLastApp, String lastPkg,
            String lastActivity, String lastLabel, Shortcut initEntry, List hiddenItems,
            boolean showHidden, boolean includeSystem) {
        if (!dialogShowing) {
            if (!StoragePermissionUtil.promptAllFilesAccess(taskContext, null, null)) {
                dialogShowing = true;
                buildActionMenu(taskContext, callback, showAllOptions, showPlugin, showAction, showScreenshot,
                        showFile, showFavorite, showShortcut, skipSelectWindow, showPermissionGroup, showCustomTask,
                        showLastApp, lastPkg, lastActivity, lastLabel, initEntry, hiddenItems, showHidden, includeSystem);
            }
        }
    }

    private static void buildActionMenu(final TaskContext taskContext, final DataCallback callback,
            boolean showAllOptions, boolean showPlugin, boolean showAction, boolean showScreenshot,
            boolean showFile, boolean showFavorite, boolean showShortcut, final boolean skipSelectWindow,
            boolean showPermissionGroup, boolean showCustomTask, boolean showLastApp, String lastPkg,
            String lastActivity, String lastLabel, Shortcut initEntry, List hiddenItems,
            boolean showHidden, boolean includeSystem) {
        pendingAction = null;
        // Menu rows are the localized labels themselves. The click handler matches the tapped
        // label back to a branch with equals, so every label added here must be rebuilt
        // identically below; the screenshot and file rows are joined with "/".
        final List<String> categories = new ArrayList<String>();
        if (showAllOptions) {
            categories.add(ResourceUtil.getString(R.string.action_none));
        }
        if (showPlugin) {
            categories.add(ResourceUtil.getString(R.string.app_plugin_name));
        }

        // The FV row label is "FV", StoragePaths.separator and the plugin name. It is kept in
        // fvPluginName so the click handler compares against the same string.
        final String fvPluginName = "FV" + StoragePaths.separator + ResourceUtil.getString(R.string.app_plugin_name);
        // Restricted mode drops the FV, screenshot, file, favorite, custom-task and
        // permission-group rows. Search, network and widget are added in every mode.
        if (!FooApp.restricted) {
            categories.add(fvPluginName);
        }

        if (showAction) {
            categories.add(ResourceUtil.getString(R.string.action));
        }
        if (!FooApp.restricted) {
            if (showScreenshot) {
                categories.add(ResourceUtil.getString(R.string.screenshot) + "/" + ResourceUtil.getString(R.string.screenrecorder));
            }
            if (showFile) {
                categories.add(ResourceUtil.getString(R.string.file) + "/" + ResourceUtil.getString(R.string.folder));
            }
        }

        categories.add(ResourceUtil.getString(R.string.search_keywords));
        categories.add(ResourceUtil.getString(R.string.network));
        if (!FooApp.restricted) {
            if (showFavorite) {
                categories.add(ResourceUtil.getString(R.string.favorite));
            }
        }
        if (showShortcut)
            categories.add(ResourceUtil.getString(R.string.shortcut));
        categories.add(ResourceUtil.getString(R.string.widget));

        // The custom-task row needs a non-restricted app, showCustomTask, and at least one
        // workflow from listMatchingWorkflows(null).
        if (!FooApp.restricted && WorkflowManager2.listMatchingWorkflows(null).size() > 0) {
            if (showCustomTask)
                categories.add(ResourceUtil.getString(R.string.custom_task));
        }
        if (!FooApp.restricted && showPermissionGroup) {
            categories.add(ResourceUtil.getString(R.string.permission_group));
        }

        ChoiceDialog chooseItemDialog = new ChoiceDialog(FooApp.context, taskContext);
        chooseItemDialog.setShowRadio(false);
        final ChoiceDialog dialog = chooseItemDialog;
        chooseItemDialog.setSingleChoiceItems((List) categories, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int position) {
                String category = categories.get(position);
                if (category.equals(ResourceUtil.getString(R.string.action_none))) {
                    // The none row stores an empty Shortcut, so the callback receives that object
                    // rather than null.
                    ActionPicker.setPendingResult(new Shortcut());
                    dialog.dismiss();
                } else {
                    // Every sub-picker gets this runnable. Running it closes the menu, which fires
                    // dismissListener and delivers whatever the sub-picker stored.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    };
                    if (category.equals(ResourceUtil.getString(R.string.app_plugin_name))) {
                        // includeSystem selects 1 or Integer.MAX_VALUE, the same count the other
                        // branches pass as maxSelectCount.
                        final AppListWindow appListWindow = new AppListWindow(FooApp.context, taskContext,
                                includeSystem ? 1 : Integer.MAX_VALUE, null, null, null);
                        appListWindow.setTitle(ResourceUtil.getString(R.string.action_choose));
                        appListWindow.setPositiveButton(ResourceUtil.getString(R.string.button_confirm),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        List<AppEntry> selected = appListWindow.getSelectedItems(true);
                                        appListWindow.dismiss();
                                        // An empty confirm still runs runnable, so the menu closes
                                        // and the callback gets the slot's current value.
                                        if (selected == null || selected.size() <= 0) {
                                            runnable.run();
                                            return;
                                        }
                                        Object result = null;
                                        result = new ArrayList<>();
                                        for (int i = 0; i < selected.size(); i++) {
                                            AppEntry entry = selected.get(i);
                                            AppItem item = new AppItem();
                                            // Each entry becomes an AppItem with type 1 and
                                            // luckyType 0, filled from the entry's app info.
                                            item.type = 1;
                                            item.luckyType = 0;
                                            item.pkg = entry.getAppInfo().packageName;
                                            item.activity = entry.getAppInfo().activityName;
                                            item.label = entry.getAppInfo().label;
                                            ((List) result).add(item);
                                        }
                                        // With includeSystem set only the first item is stored;
                                        // otherwise the whole list is stored.
                                        ActionPicker.setPendingResult(includeSystem ? ((List) result).get(0) : result);
                                        runnable.run();
                                    }
                                });

                        appListWindow.show();
                    } else if (category.equals(fvPluginName)) {
                        // skipSelectWindow is passed as onlyCanLaunch, and filterHidden is true,
                        // so cancelling this chooser leaves the menu open.
                        ActionPicker.showFvAppActionPicker(taskContext, showLastApp, lastPkg, lastActivity,
                                lastLabel, initEntry, hiddenItems, runnable, true, skipSelectWindow, false, false, true, true,
                                includeSystem ? 1 : Integer.MAX_VALUE);
                    } else if (category.equals(ResourceUtil.getString(R.string.action))) {
                        // Action row: one pick (maxSelectCount 1), with setHasActionMode off and
                        // supportSingleChoice false.
                        ActionPicker.pickListItems(taskContext, runnable, false, false, 1);
                    } else if (category.equals(ResourceUtil.getString(R.string.screenshot) + "/" + ResourceUtil.getString(R.string.screenrecorder))) {
                        // Screenshot row: setHasActionMode on, with one pick or unlimited picks
                        // depending on includeSystem.
                        ActionPicker.pickListItems(taskContext, runnable, false,true,
                                includeSystem ? 1: Integer.MAX_VALUE);
                    } else if (category.equals(ResourceUtil.getString(R.string.file) + "/" + ResourceUtil.getString(R.string.folder))) {
                        ActionPicker.pickPath(taskContext, false, runnable);
                    } else if (category.equals(ResourceUtil.getString(R.string.favorite))) {
                        ActionPicker.pickPath(taskContext, true, runnable);
                    } else if (category.equals(ResourceUtil.getString(R.string.shortcut))) {
                        // true keeps the category menu open when the user cancels the shortcut
                        // chooser.
                        ActionPicker.pickAppActionWithRun(taskContext, runnable, true);
                    } else if (category.equals(ResourceUtil.getString(R.string.widget))) {
                        // skipOnCancel true: cancelling the widget flow leaves the menu open.
                        pickWidgetAndNotify(taskContext, runnable, true);
                    } else if (category.equals(ResourceUtil.getString(R.string.custom_task))) {
                        ActionPicker.pickCustomTask(taskContext, runnable,
                                includeSystem ? 1 : Integer.MAX_VALUE);
                    } else if (category.equals(ResourceUtil.getString(R.string.permission_group))) {
                        // With no groups the user sees a toast and the menu stays open, because
                        // runnable is not run.
                        if (ShortcutGroupCache.getGroupCount() == 0) {
                            ToastUtils.show(R.string.no_group_found_toast, Toast.LENGTH_LONG);
                        } else {
                            ActionPicker.pickPermissionGroup(taskContext, runnable);
                        }
                    } else if (category.equals(ResourceUtil.getString(R.string.music_plugin_name))) {
                        ActionPicker.pickMusicControl(taskContext, runnable);
                    } else if (category.equals(ResourceUtil.getString(R.string.search_keywords))) {
                        // The search and network rows reuse the FV chooser with searchMode or
                        // networkMode set and no last-app preset.
                        ActionPicker.showFvAppActionPicker(taskContext, false, null, null, null, null, null, runnable,
                                true, false, true, false, true, true, includeSystem ? 1 : Integer.MAX_VALUE);
                    } else if (category.equals(ResourceUtil.getString(R.string.network))) {
                        ActionPicker.showFvAppActionPicker(taskContext, false, null, null, null, null, null, runnable,
                                true, false, false, true, true, true, includeSystem ? 1 : Integer.MAX_VALUE);
                    } else {
                        dialog.dismiss();
                    }
                }
            }

        });

        // The listener, the cleared slot and the callback are all set before show, so the first
        // dismiss delivers to this call's callback.
        dialog.setDismissListener(dismissListener);
        pendingResult = null;
        resultCallback = callback;
        dialog.show();
    }

    /**
     * Opens ActionFilePage. Confirm goes to ItemConfirmListener, which builds ShortcutItems, may
     * ask for permissions, and then stores the result and runs runnable. supportSingleChoice
     * becomes the listener's allowMultiple field. No dismiss listener is set here, so backing out
     * does not run runnable.
     */
    public static void pickListItems(final TaskContext taskContext, final Runnable runnable, final boolean supportSingleChoice, final boolean allowMultiple, final int maxSelectCount) {
        try {
            ActionFilePage dialog2 = new ActionFilePage(FooApp.context, taskContext, supportSingleChoice, maxSelectCount);
            dialog2.setDirsFirst(keepOpen);
            dialog2.setHasActionMode(allowMultiple);
            dialog2.setPositiveButton(ResourceUtil.getString(R.string.button_confirm),
                    new ItemConfirmListener(dialog2, supportSingleChoice, taskContext, runnable, maxSelectCount));

            dialog2.show();
            // Cleared after show but before any confirm can run, so a cancel elsewhere does not
            // deliver an old value.
            pendingResult = null;
        } catch (Exception e) {
            // If the page fails to open, runnable still runs so the menu closes.
            e.printStackTrace();
            runnable.run();
        }
    }

    /**
     * The dialog setup is posted to FooApp.mainHandler. showFavorites selects BookmarkDialog;
     * otherwise PathPickerDialog is used. In both cases accept stores the converted item,
     * dismisses the dialog, runs callback and returns true.
     */
    public static void pickPath(final TaskContext taskContext, final boolean showFavorites, final Runnable callback) {
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (showFavorites) {
                    final BookmarkDialog bookmark = new BookmarkDialog(FooApp.context, taskContext);
                    bookmark.setListener(new PathPickerDialog.PathSelectValidator() {
                        @Override
                        public boolean accept(FileItem2 item) {
                            // The cast expects BookmarkDialog to pass BookmarkItem instances. They
                            // are converted to app.items.BookmarkItem with type 5, carrying id,
                            // location, bookmark type and title.
                            BookmarkItem bookmarkItem = (BookmarkItem) item;
                            app.items.BookmarkItem bItem = new app.items.BookmarkItem();
                            bItem.type = 5;
                            bItem.id = bookmarkItem.bookmarkId;
                            bItem.path = bookmarkItem.getLocation();
                            bItem.bookmarkType = bookmarkItem.getType();
                            bItem.title = bookmarkItem.getTitle();
                            ActionPicker.setPendingResult(bItem);
                            bookmark.dismiss();
                            callback.run();

                            return true;
                        }
                    });
                    bookmark.show();
                } else {
                    final PathPickerDialog pathPickerDialog = new PathPickerDialog(FooApp.context, taskContext);
                    pathPickerDialog.setTitle(ResourceUtil.getString(R.string.select_path));
                    pathPickerDialog.setSelectListener(new PathPickerDialog.PathSelectValidator() {
                        @Override
                        public boolean accept(FileItem2 item) {
                            PathItem pathItem = new PathItem();
                            pathItem.type = 2;
                            String url = item.getIdentifier();
                            // Directories get a trailing slash: an identifier of /sdcard/Music
                            // becomes /sdcard/Music/, and one already ending in / is left
                            // unchanged.
                            if (item.isDirectory2() && !url.endsWith("/")) {
                                url = url + "/";
                            }

                            pathItem.url = url;
                            pathItem.title = PathUtils2.getName(url);
                            ActionPicker.setPendingResult(pathItem);
                            pathPickerDialog.dismiss();
                            callback.run();

                            return true;
                        }
                    });
                    pathPickerDialog.setMenuVisible(true);
                    pathPickerDialog.addSelectPathButton();
                    pathPickerDialog.show();
                }
            }
        });
    }

    /**
     * Offers four fixed entries whose ids, labels and icons sit at the same index in three
     * parallel lists. The tapped index selects the id, so a new entry must be appended to all
     * three lists in step.
     */
    public static void pickMusicControl(final TaskContext taskContext, final Runnable runnable) {
        try {
            List ents = new ArrayList();
            final List categories = ents;
            List ids = new ArrayList();
            final List ids2 = ids;
            List icons = new ArrayList();
            final List icons2 = icons;

            ids2.add(28);
            categories.add(GestureConfig.getDescription(28));
            ChoiceDialog.ItemIconInfo iconInfo2 = new ChoiceDialog.ItemIconInfo();
            iconInfo2.bitmap = ResourceUtil.getBitmap(R.drawable.foo_music_forward);
            iconInfo2.bitmapFlag = ThemeColorMap.getThemeColor(R.drawable.foo_music_forward);
            icons2.add(iconInfo2);

            ids2.add(29);
            categories.add(GestureConfig.getDescription(29));
            iconInfo2 = new ChoiceDialog.ItemIconInfo();
            iconInfo2.bitmap = ResourceUtil.getBitmap(R.drawable.foo_music_rewind);
            iconInfo2.bitmapFlag = ThemeColorMap.getThemeColor(R.drawable.foo_music_rewind);
            icons2.add(iconInfo2);

            ids2.add(30);
            categories.add(GestureConfig.getDescription(30));
            iconInfo2 = new ChoiceDialog.ItemIconInfo();
            iconInfo2.bitmap = ResourceUtil.getBitmap(R.drawable.foo_music_play);
            iconInfo2.bitmapFlag = ThemeColorMap.getThemeColor(R.drawable.foo_music_play);
            icons2.add(iconInfo2);

            ids2.add(31);
            categories.add(GestureConfig.getDescription(31));
            iconInfo2 = new ChoiceDialog.ItemIconInfo();
            iconInfo2.bitmap = ResourceUtil.getBitmap(R.drawable.foo_music_stop);
            iconInfo2.bitmapFlag = ThemeColorMap.getThemeColor(R.drawable.foo_music_stop);
            icons2.add(iconInfo2);

            ChoiceDialog chooseItemDialog = new ChoiceDialog(FooApp.context, taskContext);
            chooseItemDialog.setShowRadio(false);
            final ChoiceDialog dialog = chooseItemDialog;
            chooseItemDialog.setItemsWithSelection(-1, categories,
                    icons,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            try {
                                ShortcutItem shortcutItem = new ShortcutItem();
                                shortcutItem.type = 6;
                                // ids2 holds boxed Integers, so the cast and intValue recover the
                                // id. The item has type 6, no arg1, and the entry's description as
                                // its title.
                                shortcutItem.action = ((Integer) ids2.get(which)).intValue();
                                shortcutItem.arg1 = null;
                                shortcutItem.setAction(shortcutItem.action);
                                shortcutItem.title = (String) categories.get(which);
                                ActionPicker.setPendingResult(shortcutItem);
                                dialog.dismiss();
                                runnable.run();
                            } catch (Exception e) {
                            }
                        }

                    });

            pendingResult = null;
            dialog.show();
        } catch (Exception e) {
            // Any failure while building the lists runs runnable, so the caller is not left
            // waiting.
            runnable.run();
        }
    }

    /**
     * Each selected workflow becomes a ShortcutItem with type 6 and action 32, whose arg1 and
     * title are both the workflow title. No dismiss listener is set, so backing out does not run
     * runnable.
     */
    public static void pickCustomTask(final TaskContext taskContext, final Runnable runnable, final int maxSelectCount) {
        try {
            final WorkflowListDialog dialog = new WorkflowListDialog(true, FooApp.context, taskContext, maxSelectCount);
            dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object selectResult;
                    List result;
                    try {
                        List selected = dialog.getSelectedItems(true);
                        if (selected != null && selected.size() > 0) {
                            result = new ArrayList();
                            selectResult = result;
                            for (int i = 0; i < selected.size(); i++) {
                                WorkflowRootEntry selectedItem = (WorkflowRootEntry) selected.get(i);
                                ShortcutItem sitem = new ShortcutItem();
                                sitem.type = 6;
                                sitem.action = 32;
                                sitem.title = sitem.arg1 = selectedItem.getTitle2();
                                result.add(sitem);
                            }
                        } else {
                            result = null;
                            selectResult = null;
                        }
                        // With maxSelectCount 1 and a selection, the slot gets the first item.
                        // Otherwise it gets the list, or null when nothing was selected.
                        ActionPicker.setPendingResult(maxSelectCount == 1 &&
                                selectResult != null ? result.get(0) : selectResult);
                        dialog.dismiss();
                        runnable.run();
                    } catch (Exception e) {
                    }
                }

            });
            pendingResult = null;
            dialog.show();
        } catch (Exception e2) {
            e2.printStackTrace();
            runnable.run();
        }
    }

    /**
     * Only the first selected group is used: its title becomes both arg1 and title of a
     * ShortcutItem with type 6 and action 23. An empty confirm still closes the dialog and runs
     * runnable without touching the slot.
     */
    public static void pickPermissionGroup(final TaskContext taskContext, final Runnable runnable) {
        final GroupSortDialog dialog = new GroupSortDialog(FooApp.context, taskContext);
        dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    List<NetdiskAccountFile> selectedGroup = dialog.getSelectedItems(true);
                    if (selectedGroup != null && selectedGroup.size() > 0) {
                        ShortcutItem sitem = new ShortcutItem();
                        sitem.type = 6;
                        sitem.action = 23;
                        String groupName = selectedGroup.get(0).getTitle2();
                        sitem.arg1 = groupName;
                        sitem.title = groupName;
                        ActionPicker.setPendingResult(sitem);

                    }

                    dialog.dismiss();
                    runnable.run();
                } catch (Exception e) {
                }
            }

        });
        dialog.show();
    }

    /**
     * Shows the action choices for gesture 6 and saves a new choice through
     * GestureConfig.updateItem. ids2 and categories stay index-aligned, so getCurrentChoice maps
     * directly to an action id. Example: unrestricted with current action 9, the ids are 6, 2, 3,
     * 44, 8, 9, 15 and row 5 starts checked; restricted mode drops 44, so row 4 is checked.
     */
    public static void pickIconGesture(final TaskContext taskContext) {
        List ents = new ArrayList();
        final List categories = ents;
        List ids = new ArrayList();
        final List ids2 = ids;
        // When findItem gives no stored item, getDefaultAction(6) supplies the current action.
        GestureConfig.GestureItem gestureItem = GestureConfig.findItem(6);
        int action = gestureItem == null ? GestureConfig.getDefaultAction(6)
                : gestureItem.action;
        // action 42 is offered only while it is the current setting
        if (action == 42) {
            categories.add(GestureConfig.getDescription(42));
            ids2.add(42);
        }

        categories.add(GestureConfig.getDescription(6));
        ids2.add(6);
        categories.add(GestureConfig.getDescription(2));
        ids2.add(2);
        categories.add(GestureConfig.getDescription(3));
        ids2.add(3);

        if (!FooApp.restricted) {
            categories.add(GestureConfig.getDescription(44));
            ids2.add(44);
        }

        categories.add(GestureConfig.getDescription(8));
        ids2.add(8);
        categories.add(GestureConfig.getDescription(9));
        ids2.add(9);
        categories.add(GestureConfig.getDescription(15));
        ids2.add(15);
        CharSequence title = TextUtils.concat(ResourceUtil.getString(R.string.menu_setting), "-",
                ResourceUtil.getString(R.string.custom_gesture), "-",
                ResourceUtil.getString(R.string.action_click));

        final ChoiceDialog choiceDialog = new ChoiceDialog(FooApp.context, taskContext);
        choiceDialog.setTitle(title.toString());
        // The row of the current action starts checked; when the current action is not listed,
        // row 0 is checked.
        choiceDialog.setSingleChoiceItems(categories, Math.max(0, ids2.indexOf(action)), null);
        choiceDialog.setEnableOutsideDismiss(false);
        // Kept so confirm can skip the write and the closeDialog call when the choice did not
        // change.
        final int selectedAction = action;
        choiceDialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    GestureConfig.GestureItem gestureItem = new GestureConfig.GestureItem();
                    gestureItem.id = 6;
                    gestureItem.action = ((Integer) ids2.get(choiceDialog.getCurrentChoice())).intValue();
                    if (gestureItem.action != selectedAction) {
                        GestureConfig.updateItem(gestureItem);
                        GalnoNoService.getInstance().actionHandler.closeDialog("iconGestureSetting");
                    }

                    choiceDialog.dismiss();
                    StoragePermissionUtil.promptAllFilesAccess(null, null, null);
                } catch (Exception e) {

                }
            }

        });
        choiceDialog.setMiddleButton(R.string.more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choiceDialog.dismiss();
                GalnoNoService.getInstance().actionHandler.setIntValue(700);
            }
        });
        choiceDialog.setNegativeButton(ResourceUtil.getString(R.string.guideline_plugin_name), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choiceDialog.dismiss();
                Intent intent = new Intent(FooApp.context, MainActivity.class);
                intent.putExtra("FORCE_GUIDE", true);
                AndroidUtils.startActivitySafe(FooApp.context, intent);
            }
        });
        choiceDialog.show();
    }

    /**
     * Binds the chosen widget. The result listener is registered whenever a later step is awaited,
     * so the window is restored once SysWidgetManager reports the widget as done.
     */
    public static void pickWidget(final TaskContext taskContext) {
        final WidgetPickerDialog dialog = new WidgetPickerDialog(FooApp.context, taskContext);
        dialog.setTitle(ResourceUtil.getString(R.string.action_choose));
        dialog.setPositiveButton(ResourceUtil.getString(R.string.button_confirm),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean reopenFloat = FooApp.reopenFloat;
                        // Read at confirm time and used both to hide the window and, through the
                        // listener, to restore it.
                        List widgets = dialog.getSelectedItems(true);
                        // With nothing selected, the handler returns and the dialog stays open.
                        if (widgets == null || widgets.isEmpty()) {
                            return;
                        }
                        WidgetItem widgetItem = (WidgetItem) widgets.get(0);
                        final int appWidgetId = SysWidgetManager.getInstance().allocateWidgetId();
                        final ComponentName provider = widgetItem.getProvider();

                        // When direct binding is allowed, the bound id is fed to SysWidgetManager
                        // as request 19 with -1 (Activity.RESULT_OK), without starting an
                        // activity. A false return leaves the flow open, so the listener is
                        // registered and the window is hidden.
                        if (SysWidgetManager.getInstance().bindWidgetIfAllowed(appWidgetId, provider)) {
                            Intent result = new Intent();
                            result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            if (!SysWidgetManager.getInstance().onActivityResult(19, -1, result)) {
                                waitForActivityResult(taskContext, reopenFloat);
                                hideWindowForEvent(taskContext, reopenFloat);
                            }

                            dialog.dismiss();
                        } else {
                            // Otherwise the bind request goes through MainUIShadowActivity with
                            // request 26, carrying the widget id and provider. The listener is
                            // registered before the activity starts.
                            Intent bindIntent = new Intent(FooApp.context, MainUIShadowActivity.class);
                            bindIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            bindIntent.putExtra("start_activity_request", 26);
                            bindIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            bindIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, provider);
                            waitForActivityResult(taskContext, reopenFloat);
                            ShadowActivity.startShadowActivity(bindIntent, true);
                            hideWindowForEvent(taskContext, reopenFloat);
                            dialog.dismiss();
                        }
                    }
                });
        dialog.show();
    }

    static void waitForActivityResult(TaskContext taskContext, boolean isVisible) {
        registerWidgetResultListener(taskContext, isVisible);
    }

    /**
     * Adds a listener that reacts only to request codes 19 and 20 and passes them to
     * SysWidgetManager. A true return removes the listener and shows the float window again,
     * setting its flags when it is pinned or isVisible is set. A false return hides the window
     * again and keeps the listener for the next result.
     */
    private static void registerWidgetResultListener(final TaskContext taskContext, final boolean isVisible) {
        ShadowActivity.addResultListener(new ShadowActivity.ActivityResultListener() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == 19 || requestCode == 20) {
                    if (SysWidgetManager.getInstance().onActivityResult(requestCode, resultCode, data)) {
                        final ShadowActivity.ActivityResultListener self = this;
                        // Removal is posted to the main handler rather than done inside onResult,
                        // so it happens after this callback returns.
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ShadowActivity.removeResultListener(self);
                            }

                        });
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                FloatWindow window = taskContext.getDlgContainer();
                                if (window.isPinned()) {
                                    FooApp.WebWidgetHelper.setWindowFlags(true, true);
                                } else {
                                    if (isVisible) {
                                        FooApp.WebWidgetHelper.setWindowFlags(true, true);
                                    }

                                    window.setWindowVisible(true);
                                }

                            }

                        });
                        return;
                    }

                    // Not finished yet: the window is hidden again and the listener stays
                    // registered.
                    hideWindowForEvent(taskContext, isVisible);
                }
            }
        });
    }

    /**
     * Sets the SysWidgetManager callback before calling pickWidget, so the bind outcome reaches
     * this flow. onBound stores a WidgetShortcut with type 7, holding the widget id, label,
     * provider package and icon, and then runs callback.
     */
    public static void pickWidgetAndNotify(final TaskContext taskContext, final Runnable callback, final boolean skipOnCancel) {
        SysWidgetManager.getInstance().setCallback(new SysWidgetManager.SelectionCallback() {
            @Override
            public void onBound(int widgetId) {
                AppWidgetProviderInfo info = SysWidgetManager.getInstance().getWidgetInfo(widgetId);
                // Without provider info the bound widget is handled exactly like a cancel.
                if (info == null) {
                    onCancelled();
                    return;
                }
                WidgetShortcut shortcut = new WidgetShortcut();
                shortcut.type = 7;
                shortcut.widgetId = widgetId;
                shortcut.title = SysWidgetManager.getInstance().getWidgetLabel(info);
                shortcut.pkg = info.provider.getPackageName();
                shortcut.bitmap = SysWidgetManager.getInstance().loadWidgetIcon(info);
                ActionPicker.setPendingResult(shortcut);
                callback.run();
            }

            @Override
            public void onCancelled() {
                // With skipOnCancel true, as the menu passes, a cancel keeps the menu open. With
                // false, callback runs and the slot is left unchanged.
                if (!skipOnCancel) {
                    callback.run();
                }
            }

        });
        pickWidget(taskContext);
    }

    /**
     * Package-level entry used by pickAppAction; the work is done in launchShortcutCreator.
     */
    static void createShortcut(TaskContext taskContext, String pkg, String activity, String label, Runnable runnable) {
        launchShortcutCreator(taskContext, pkg, activity, label, runnable);
    }

    /**
     * Package-level entry that LockStateRunnable uses to show the smart lock dialog.
     */
    static void showSmartLockChooser2(TaskContext taskContext, Runnable runnable) {
        showSmartLockChooser(taskContext, runnable);
    }

}
