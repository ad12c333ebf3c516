/*
 * Configures and runs one app-related workflow step, chosen by actionId: open an app or intent,
 * back up, install or uninstall a package, read package details, and read the current foreground
 * app or page. The editor side builds argument descriptors through getArgType, getItems and
 * getSubItems. For the open-app action, onPrepare, setArg and onResult edit the optional dynamic
 * arguments, kept in dynArgs with a parallel list of type ids in dynArgTypes. At run time,
 * createController resolves the main argument, dispatches on actionId, and returns a StartNode
 * whose payload carries any result. save and restore persist actionId, the main argument and the
 * dynamic type ids.
 */
package app.workflow2;

import app.util2.AndroidVersion;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseIntArray;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.item.FileItem2;
import app.nodes.LabelNode;
import app.nodes.StartNode;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.AppCache;
import app.util2.BinaryBundle;
import app.util2.FileTypes;
import app.util2.FileUtils;
import app.util2.FreeFormUtils;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.ScreenUtils;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import app.workflow3.Event;
import app.workflow3.EventEntry;
import app.workflow3.ProcessInstance;
import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import workflow2.WfData;
import workflow.TaskUtils;
import workflow3.AppItem;
import workflow3.BoolItem;
import workflow3.FileCondition;
import workflow3.MapValue;
import workflow3.SettingDefaultItem;
import workflow3.ShortcutItem;
import workflow3.Text;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Each instance holds one configured action; the argument descriptor lists are static and shared
 * by all instances.
 */
public class AppAction extends WorkflowActivity {

    /**
     * Used as the single index value of the app argument descriptors, both the dynamic app slot
     * and the backup and uninstall input.
     */
    private static final int appPluginType = 5;

    // ids of the dynamic arguments
    private static final int activityType = 1;
    /**
     * Type ids are stored in dynArgTypes and written to disk as single bytes, so they must stay
     * within the byte range.
     */
    private static final int uriType = 2;
    private static final int actionType = 3;
    private static final int mimeTypeType = 4;
    private static final int extraType = 5;
    private static final int appType = 6;
    /**
     * Values 7 and 8 act as dynamic argument type ids, not action ids; both are listed in typeIds
     * and resolved by getArgType.
     */
    private static final int ACTION_SETTING_SHOWN_WHEN_LOCK = 7;
    private static final int ACTION_FREEFORM = 8;

    // ids of the actions
    private static final int ACTION_OPEN_APP = 0;
    /**
     * Action ids are compared against actionId and passed to getActionName, so each id needs a
     * matching branch there and in createController.
     */
    private static final int ACTION_BACKUP = 1;
    private static final int ACTION_UNINSTALL = 2;
    private static final int ACTION_INSTALL = 3;
    private static final int ACTION_APP_INFO = 4;
    private static final int ACTION_CURRENT_APP = 5;
    private static final int ACTION_OPEN_SHORTCUT = 6;
    private static final int ACTION_CURRENT_PAGE = 7;

    /**
     * Selects the operation; 0 (open app) is the only id that accepts dynamic arguments.
     */
    public int actionId;
    /**
     * Main input; an argument whose type is -1 makes createController use the process instance's
     * current output instead.
     */
    public WfData arg = null;
    /**
     * Parallel to dynArgs: entry i gives the type id of dynArgs entry i, so both lists must be
     * added to and removed from together.
     */
    List dynArgTypes = null;

    /**
     * The dynamic argument types the editor may offer; appType is left out because getItems always
     * adds it first. The length, 7, also caps how many dynamic arguments isRunnable allows.
     */
    public static final int[] typeIds = new int[]{activityType, uriType, actionType, mimeTypeType, extraType, ACTION_SETTING_SHOWN_WHEN_LOCK, ACTION_FREEFORM};
    /**
     * Shared result list of getSubItems, cleared and refilled on each call, so callers must not
     * keep it across calls.
     */
    public static List argTypeList;

    private static ActivityArg settingShownWhenLockType;

    /**
     * Builds each descriptor lazily and caches it in a static field, so later calls return the
     * same object. The count field stores the type id, which getItems reads back to spot the
     * activity descriptor. Unknown types give null.
     */
    public static WorkflowActivity.ActivityArg getArgType(int type) {
        if (type == ACTION_FREEFORM) {
            if (freeformArgType == null) {
                freeformArgType = new WorkflowActivity.ActivityArg();
                freeformArgType.indices = new int[]{22};
                freeformArgType.position = 1;
                freeformArgType.count = ACTION_FREEFORM;
                freeformArgType.name = ResourceUtil.getString(StringResources.freeform);
            }

            return freeformArgType;
        }

        // Same indices and position as the freeform descriptor; only the count id and name differ.
        if (type == ACTION_SETTING_SHOWN_WHEN_LOCK) {
            if (settingShownWhenLockType == null) {
                settingShownWhenLockType = new ActivityArg();
                settingShownWhenLockType.indices = new int[]{22};
                settingShownWhenLockType.position = 1;
                settingShownWhenLockType.count = ACTION_SETTING_SHOWN_WHEN_LOCK;
                settingShownWhenLockType.name = ResourceUtil.getString(StringResources.setting_shown_when_lock);
            }

            return settingShownWhenLockType;
        }

        // Marked fixed, and it is always placed first in the open-app argument list.
        if (type == appType) {
            if (appPluginArgType == null) {
                appPluginArgType = new WorkflowActivity.ActivityArg();
                appPluginArgType.indices = new int[]{appPluginType};
                appPluginArgType.fixed = true;
                appPluginArgType.count = appType;
                appPluginArgType.name = ResourceUtil.getString(StringResources.app_plugin_name);
            }

            return appPluginArgType;
        }
        // Position 10, with no label and no editing.
        if (type == activityType) {
            if (activityArgType == null) {
                activityArgType = new WorkflowActivity.ActivityArg();
                activityArgType.indices = new int[]{1};
                activityArgType.count = activityType;
                activityArgType.position = 10;
                activityArgType.showLabel = false;
                activityArgType.editable = false;
                activityArgType.name = "Activity";
            }

            return activityArgType;
        }
        if (type == actionType) {
            if (actionArgType == null) {
                actionArgType = new WorkflowActivity.ActivityArg();
                actionArgType.indices = new int[]{1};
                actionArgType.count = actionType;
                actionArgType.name = "Action";
            }
            return actionArgType;
        }
        if (type == mimeTypeType) {
            if (mimeTypeArgType == null) {
                mimeTypeArgType = new WorkflowActivity.ActivityArg();
                mimeTypeArgType.indices = new int[]{1};
                mimeTypeArgType.editable = true;
                mimeTypeArgType.showLabel = true;
                mimeTypeArgType.count = mimeTypeType;
                mimeTypeArgType.name = "MimeType";
            }
            return mimeTypeArgType;

        }
        if (type == uriType) {
            if (uriArgType == null) {
                uriArgType = new WorkflowActivity.ActivityArg();
                uriArgType.indices = new int[]{1};
                uriArgType.editable = true;
                uriArgType.showLabel = true;
                uriArgType.count = uriType;
                uriArgType.name = "Uri";
            }
            return uriArgType;
        }
        if (type == extraType) {
            if (extraArgType == null) {
                extraArgType = new WorkflowActivity.ActivityArg();
                extraArgType.indices = new int[]{10};
                extraArgType.count = extraType;
                extraArgType.name = "Extra";
            }
            return extraArgType;
        }

        // Includes type 0 and any id outside 1 to 8.
        return null;
    }

    /**
     * Lazy caches for getArgType; they stay null until that type is first requested.
     */
    private static ActivityArg activityArgType, actionArgType, mimeTypeArgType, uriArgType, extraArgType, appPluginArgType, freeformArgType;


    /**
     * Every action id maps to the same drawable.
     */
    public static int getIconRes(int actionId) {
        return R.drawable.foo_apps;
    }

    /**
     * Joins localized words with StoragePaths.separator; for example, the backup name is the
     * backup word, the separator, then the app word. Unknown ids return null.
     */
    public static String getActionName(int actionId) {
        if (actionId == ACTION_OPEN_APP)
            return ResourceUtil.getString(StringResources.action_open) + StoragePaths.separator + ResourceUtil.getString(StringResources.app_plugin_name);
        if (actionId == ACTION_OPEN_SHORTCUT) {
            return ResourceUtil.getString(StringResources.shortcut);
        }

        if (actionId == ACTION_BACKUP)
            return ResourceUtil.getString(StringResources.action_backup) + StoragePaths.separator + ResourceUtil.getString(StringResources.app_plugin_name);

        if (actionId == ACTION_UNINSTALL)
            return ResourceUtil.getString(StringResources.menu_uninstall) + StoragePaths.separator + ResourceUtil.getString(StringResources.app_plugin_name);

        if (actionId == ACTION_INSTALL)
            return ResourceUtil.getString(StringResources.menu_install) + StoragePaths.separator + ResourceUtil.getString(StringResources.app_plugin_name);

        if (actionId == ACTION_APP_INFO)
            return ResourceUtil.getString(StringResources.action_get) + StoragePaths.separator + ResourceUtil.getString(StringResources.app_plugin_name)
                    + StoragePaths.separator + ResourceUtil.getString(StringResources.property);

        if (actionId == ACTION_CURRENT_APP)
            return ResourceUtil.getString(StringResources.action_get) + StoragePaths.separator + ResourceUtil.getString(StringResources.current)
                    + StoragePaths.separator + ResourceUtil.getString(StringResources.app_plugin_name);
        if (actionId == ACTION_CURRENT_PAGE) {
            return ResourceUtil.getString(StringResources.action_get) + StoragePaths.separator + ResourceUtil.getString(StringResources.current)
                    + StoragePaths.separator + ResourceUtil.getString(StringResources.app_page);
        }
        return null;
    }

    /**
     * Finds the position of the type id in dynArgTypes and resolves the dynArgs value at that same
     * position against the running instance. Returns null when no dynamic arguments exist or the
     * type was never added.
     */
    private WfData getDynArg(int type, ProcessInstance instance) {
        if (dynArgTypes == null)
            return null;
        for (int i = 0; i < dynArgTypes.size(); i++)
            if (((Integer) dynArgTypes.get(i)).intValue() == type) {
                // The false flag is passed through to TaskUtils.resolveData unchanged.
                return TaskUtils.resolveData(instance, (WfData) dynArgs.get(i), false);
            }

        return null;
    }

    /**
     * Passes 5 as the second super argument, the same value as appPluginType.
     */
    public AppAction(int arg1) {
        super(arg1, 5);
    }

    /**
     * Reads the keys written by save; actionId defaults to 0 (open app) when missing.
     */
    @Override
    public void restore(BinaryBundle bundle) {
        super.restore(bundle);
        actionId = (Integer) bundle.get("wf_app_action_id", 0);
        BinaryBundle bb = (BinaryBundle) bundle.get("wf_app_action_arg", null);
        if (bb != null)
            arg = WfData.createFromData(bb);

        // Each stored byte widens back to an int type id; dynArgTypes stays null when the array is
        // missing or empty.
        byte[] types = (byte[]) bundle.get("wf_app_action_dyn_arg_types", null);
        if (types != null && types.length > 0) {
            dynArgTypes = new ArrayList<>();
            for (int i = 0; i < types.length; i++)
                dynArgTypes.add((int) types[i]);
        }
    }

    /**
     * Writes the main argument as a nested bundle and the dynamic type ids as a byte array; both
     * are skipped when absent or empty.
     */
    @Override
    public void save(BinaryBundle bundle) {
        super.save(bundle);
        bundle.putInt("wf_app_action_id", actionId);
        if (arg != null) {
            BinaryBundle bb = new BinaryBundle();
            arg.storeTo(bb);
            bundle.putObject("wf_app_action_arg", bb);
        }
        if (dynArgTypes != null && dynArgTypes.size() > 0) {
            byte[] types = new byte[dynArgTypes.size()];
            for (int i = 0; i < dynArgTypes.size(); i++)
                types[i] = (byte) (int) (Integer) dynArgTypes.get(i);
            bundle.putByteArray("wf_app_action_dyn_arg_types", types);
        }
    }

    /**
     * For open app, a positive type is a 1-based position in dynArgs, not a type id; for example,
     * type 2 replaces dynArgs entry 1. Any other case sets the main argument.
     */
    @Override
    public void setArg(int type, WfData data) {
        // An out-of-range position is ignored instead of growing the list.
        if (actionId == 0 && type > 0) {
            if (dynArgs != null && type - 1 < dynArgs.size())
                dynArgs.set(type - 1, data);
        } else {
            // Clearing the activity of an AppItem makes openApp take it from the activity dynamic
            // argument or look it up in AppCache.
            arg = data;

            if (arg instanceof AppItem) {
                ((AppItem) arg).activity = null;
            }
        }
    }

    /**
     * If the main argument's node references cannot be remapped into the target workflow, it falls
     * back to the shared default item before the base class remaps the rest.
     */
    @Override
    public void remapArgs(Workflow task, SparseIntArray nodeIds) {
        if (!TaskUtils.remapIds(arg, task, nodeIds))
            arg = SettingDefaultItem.instance;
        super.remapArgs(task, nodeIds);
    }

    /**
     * Adds a dynamic argument slot of the given type id to the open-app action, with a null value,
     * unless that type is already present. This keeps each type id to at most one slot.
     */
    @Override
    public void onPrepare(int type) {
        // Only open app keeps dynamic arguments.
        if (actionId != 0)
            return;

        if (dynArgs == null) {
            dynArgs = new ArrayList();
            dynArgTypes = new ArrayList<>();
        }

        // Type 0 only makes sure both lists exist.
        if (type == 0)
            return;

        for (int i = 0; i < dynArgTypes.size(); i++) {
            if (((Integer) dynArgTypes.get(i)).intValue() == type)
                return;
        }

        // Both lists grow together so their indexes stay aligned for getDynArg, setArg and
        // onResult.
        dynArgTypes.add(type);

        dynArgs.add(null);
    }

    /**
     * True only for open app while it holds fewer dynamic arguments than typeIds has entries (7).
     */
    @Override
    public boolean isRunnable() {
        if (actionId != 0 || (dynArgs != null && dynArgs.size() >= typeIds.length))
            return false;

        return true;
    }

    /**
     * Only open app accepts dynamic arguments, and only at positive positions.
     */
    @Override
    public boolean accepts(int type) {
        if (actionId != 0 || type <= 0)
            return false;

        return true;
    }

    /**
     * Builds the display cache from the action name, icon bitmap and theme color of the icon.
     */
    @Override
    public Thumbnail createCache() {

        Thumbnail cache = new Thumbnail(getActionName(actionId), AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(AppAction.getIconRes(actionId))),
                ThemeColorMap.getThemeColor(AppAction.getIconRes(actionId)));
        // y records the action id on the cache.
        cache.y = actionId;
        return cache;
    }

    /**
     * Removes the dynamic argument at 1-based position type from both parallel lists; for example,
     * type 1 drops index 0 of each.
     */
    @Override
    public void onResult(int type) {
        if (actionId != 0 || type <= 0)
            return;

        // Positions beyond the list are ignored.
        if (dynArgs != null && type - 1 < dynArgs.size()) {
            dynArgTypes.remove(type - 1);
            dynArgs.remove(type - 1);
        }
    }

    /**
     * Lazily built static descriptor lists returned by getItems, shared by all instances.
     */
    private static List fileArgs;

    private static List actionInputArgs;

    private static List appPluginArgs;
    private static List shortcutArgs;

    /**
     * Rebuilt on each open-app getItems call, so its contents follow the most recent caller.
     */
    private static List dynArgDefaults;
    /**
     * An AppItem is returned as is. A FileCondition naming an APK file has its archive read, and a
     * new AppItem is built from the package name and path. Every other input, or an unreadable
     * archive, yields null.
     */
    private WfData resolveAppInfo(WfData data) {
        PackageInfo pkgInfo = null;
        if (data instanceof AppItem)
            return data;
        else if (data instanceof FileCondition) {
            FileCondition fileItem = (FileCondition) data;
            if (FileTypes.isApkFile(fileItem.path)) {
                pkgInfo =  PackageUtils.getArchivePackageInfo(fileItem.path);

                if (pkgInfo != null) {
                    AppItem item = new AppItem();
                    item.pkg = pkgInfo.packageName;
                    // The label comes from the file name, not the package; for example, a path
                    // ending in Foo.apk gives Foo.
                    item.label = PathUtils2.getNameWithoutExt(fileItem.path);
                    item.path = fileItem.path;
                    return item;
                }

            }
        }

        return null;
    }



    /**
     * Takes the package file path from a file, plain text, or child 4 of an AppItem, which is cast
     * to FileCondition. The file is then opened with no component or type given.
     */
    private void installApp(WfData data){
        String path = null;
        if (data instanceof FileCondition) {
            path = ((FileCondition) data).path;
        } else if (data instanceof Text) {
            path = ((Text) data).text;
        } else if (data instanceof AppItem) {
            WfData child = data.getChild(4);
            if (child != null)
                path = ((FileCondition) child).path;
        }

        // Nothing happens when no path could be found.
        if (!AndroidUtils.isEmpty(path)) {
            AndroidUtils.refreshFloatingView();
            AndroidUtils.openFileWithComponent(path, null, null);
        }
    }

    /**
     * Takes the package name from an AppItem or text and asks the system to uninstall it; other
     * inputs do nothing.
     */
    private void uninstallApp(WfData data){
        String pkg = null;
        if (data instanceof AppItem) {
            pkg = ((AppItem) data).pkg;
        } else if (data instanceof Text) {
            pkg = ((Text) data).text;
        }
        if (!AndroidUtils.isEmpty(pkg)) {
            AndroidUtils.refreshFloatingView();
            PackageUtils.uninstallPackage(FooApp.context, pkg);
        }
    }

    /**
     * Builds and starts an intent from the package name and the dynamic arguments. Returns false
     * only when a package is given but no activity can be found, which makes createController
     * return a LabelNode.
     */
    private boolean openApp(WfData data, ProcessInstance instance) {
        String pkg = null;
        if (data instanceof AppItem) {
            pkg = ((AppItem) data).pkg;
        } else if (data instanceof Text) {
            pkg = ((Text) data).text;
        }

        String activity = null;
        // Dynamic arguments that are absent or of another data type are ignored.
        WfData activityData = getDynArg(activityType, instance);

        if (activityData instanceof Text)
            activity = ((Text) activityData).text;

        String actionName = null;
        WfData actionData = getDynArg(actionType, instance);
        // A missing action defaults to ACTION_VIEW, so actionName is empty only when an empty text
        // was given.
        if (actionData instanceof Text)
            actionName = ((Text) actionData).text;
        else
            actionName = android.content.Intent.ACTION_VIEW;

        WfData uriData = getDynArg(uriType, instance);

        // Show-when-locked is passed to startIntentWithFlags; it is false unless a BoolItem set to
        // true is given.
        WfData showWhenLockData = getDynArg(ACTION_SETTING_SHOWN_WHEN_LOCK, instance);

        boolean isShowWhenLock = showWhenLockData instanceof BoolItem ? ((BoolItem) showWhenLockData).value : false;


        WfData freeformData = getDynArg(ACTION_FREEFORM, instance);

        // Freeform needs both a true BoolItem and API level N or higher.
        boolean isFreeform = (freeformData instanceof  BoolItem ? ((BoolItem) freeformData).value : false) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);

        // An unparsable uri leaves uri null, and the intent then gets no data.
        Uri uri = null;
        if (uriData != null && uriData instanceof Text) {
            try {
                // A value starting with / is taken as a file path and becomes a file uri; anything
                // else, such as geo:0,0, is parsed as a uri string.
                if (((Text) uriData).text.startsWith("/"))
                    uri = Uri.fromFile(new File(((Text) uriData).text));
                else
                    uri = Uri.parse(((Text) uriData).text);
            } catch (Exception e) {
                uri = null;
            }
        }

        WfData mimeData = getDynArg(mimeTypeType, instance);
        String mimeType = null;
        if (mimeData instanceof Text)
            mimeType = ((Text) mimeData).text;

        WfData extraData = getDynArg(extraType, instance);

        Intent intent = new Intent();

        // The freeform ACTION_MAIN fallback applies only when the given action text is empty.
        if (!AndroidUtils.isEmpty(actionName))
            intent.setAction(actionName);
        else if (isFreeform) {
            intent.setAction(Intent.ACTION_MAIN);
        }

        // With a package and no explicit activity, the launch activity is looked up by package
        // prefix in AppCache, and the intent is switched to a launcher intent, replacing any
        // action set above.
        if (!AndroidUtils.isEmpty(pkg)) {
            if (AndroidUtils.isEmpty(activity)) {
                AppCache.AppItem item = AppCache.findItemByKeyPrefix(pkg);
                if (item != null) {
                    activity = item.activityName;
                }

                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
            }

            // A component needs both package and class, so the intent is not sent without an
            // activity.
            if (AndroidUtils.isEmpty(activity))
                return false;

            intent.setComponent(new ComponentName(pkg, activity));
        } else if (AndroidUtils.isEmpty(actionName)) {
            // Without a package and without an action, the intent becomes a default VIEW intent.
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        }


        // The mime type is used only together with a uri; a type with no uri is dropped.
        if (uri != null) {
            if (!AndroidUtils.isEmpty(mimeType))
                intent.setDataAndType(uri, mimeType);
            else
                intent.setData(uri);
        }

        // Extras are converted to a Bundle against the running instance; a null bundle adds
        // nothing.
        if (extraData != null && extraData instanceof MapValue) {
            Bundle bundle = TaskUtils.toBundle((MapValue) extraData, instance);
            if (bundle != null)
                intent.putExtras(bundle);
        }

        // On API N and newer, file uris in the intent are passed through AndroidUtils.fixFileUris
        // before sending.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N) {
            AndroidUtils.fixFileUris(intent, false);
        }


        // Freeform launches start in a new task as a single-top launcher, with the freeform
        // activity options stored under the extra key bundle.
        if (isFreeform) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);

            Bundle bundle = FreeFormUtils.makeActivityOptions(false, FreeFormUtils.getFreeFormBounds()).toBundle();
            if (bundle != null)
                intent.putExtra("bundle", bundle);
        }


        AndroidUtils.refreshFloatingView();
        // The floating view is refreshed before the start, as in the other launching actions.
        AndroidUtils.startIntentWithFlags(FooApp.context, intent, null, false, isShowWhenLock);

        // wait briefly until the started app comes to the foreground
        if (!AndroidUtils.isEmpty(pkg) && !ScreenUtils.isKeyguardLocked()) {
            // Polls at most 10 times, 100 ms apart (about one second), until the current path
            // starts with the package. It is skipped when the keyguard is locked or no package was
            // given.
            for (int i = 0; i < 10; i++) {
                AndroidUtils.sleepMillis(100);
                String url = FooApp.WebWidgetHelper.getCurrentPath();
                if (url != null && url.startsWith(pkg))
                    return true;
            }
        }

        // Reached after a timeout as well, so an app that never came to the front still counts as
        // success.
        return true;
    }

    /**
     * Copies the installed APK of the given package to the backup location. Missing packages,
     * unknown apps and any I/O failure end silently with no result.
     */
    private void backup(WfData data) {
        String pkg = null;
        if (data instanceof AppItem)
            pkg = ((AppItem)data).pkg;
        else if (data instanceof Text)
            pkg = ((Text)data).text;

        if (AndroidUtils.isEmpty(pkg))
            return;

        // The package must be known to AppCache, which supplies sourceDir and the naming data.
        AppCache.AppItem item = AppCache.findItemByKeyPrefix(pkg);
        if (item == null)
            return;

        OutputStream os = null;
        InputStream is = null;
        try {
            String srcApk = item.sourceDir;

            // The backup file name is built from the package manager and the cache entry, then
            // placed under the configured backup directory.
            String dstApk = AppSettings2.getInstance().getBackupLocation() + "/" + FileUtils.buildApkFileName(FooApp.context.getPackageManager(), item);
            os = FileItem2.create(dstApk).openOutputStream2(null);

            is = FileItem2.create(srcApk).openInputStream3(null);
            AndroidUtils.copyStream(is, os);
            os.close();
            is.close();
        } catch (Exception e) {

        } finally {
            // The finally block closes the streams again on failure; closing one that is already
            // closed is absorbed by closeQuietly.
            closeQuietly(os);
            closeQuietly(is);
        }
    }

    /**
     * Closes a possibly null stream and ignores any exception from close.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }


    /**
     * Returns a StartNode whose payload holds the result of the info, current app and current page
     * actions. A failed open returns a LabelNode instead. The finally block logs the end even when
     * a branch throws, but on a LabelNode return it logs the StartNode payload.
     */
    @Override
    public EventEntry createController(ProcessInstance instance, Event event) {
        EventEntry controller = new StartNode();
        Workflow task = TaskUtils.getRootNode(instance);
        try {
            // A main argument of type -1 means the previous step's output; otherwise the stored
            // argument is resolved against the instance.
            WfData currentData = arg != null && arg.type == -1 ? instance.getOutput() : WfData.resolve(instance, arg);
            if (task.logActivity) {
                TaskUtils.appendLog(task, "execute: " + getActionName(actionId));
                TaskUtils.appendLog(task, "param:" + (currentData == null ? "null" : currentData.getName()));
            }

            if (actionId == ACTION_OPEN_APP) {
                // A LabelNode is returned when openApp reports failure.
                if (!openApp(currentData, instance)) {
                    return new LabelNode();
                }
            } else if (actionId == ACTION_APP_INFO) {
                // The payload is null when the input is neither an AppItem nor a readable APK
                // file.
                controller.payload = resolveAppInfo(currentData);
            } else if (actionId == ACTION_INSTALL) {
                installApp(currentData);
            } else if (actionId == ACTION_UNINSTALL) {
                uninstallApp(currentData);
            } else if (actionId == ACTION_BACKUP) {
                backup(currentData);
            } else if (actionId == ACTION_CURRENT_APP) {
                // Takes the text before the first comma as the package; for example, "p,q" gives
                // "p", while a comma at index 0 or no comma keeps the whole string.
                String url1 = FooApp.WebWidgetHelper.getCurrentPath();
                if (url1 != null) {
                    int idx = url1.indexOf(",");
                    String pkg = idx > 0 ? url1.substring(0, idx) : url1;
                    AppCache.AppItem item = AppCache.findItemByKeyPrefix(pkg);
                    if (item != null) {
                        controller.payload = new AppItem(item.packageName, item.label);
                    }
                }
            } else if (actionId == ACTION_OPEN_SHORTCUT) {
                // Only a ShortcutItem with a shortcut is launched; parse or start failures are
                // ignored and the payload stays null.
                if (currentData instanceof ShortcutItem && ((ShortcutItem) currentData).shortcut != null) {
                    try {
                        Intent intent = Intent.parseUri(((ShortcutItem) currentData).shortcut.uri, 0);
                        AndroidUtils.refreshFloatingView();
                        AndroidUtils.startActivitySafe(FooApp.context, intent);
                    } catch (Exception e) {
                    }
                }
            } else {
                try {
                    // Uses the text after the first comma as the page. A null path or one without
                    // a comma throws, the exception is caught, and the payload stays null.
                    if (actionId == ACTION_CURRENT_PAGE) {
                        String url1 = FooApp.WebWidgetHelper.getCurrentPath();
                        String[] parts = url1.split(",");
                        if (!AndroidUtils.isEmpty(parts[1])) {
                            controller.payload = new Text(parts[1]);
                        }
                    }
                } catch (Exception e) {
                }
            }
        } finally {
            // controller here is always the StartNode, so its payload is what gets logged.
            if (task.logActivity) {
                TaskUtils.appendLog(task, getActionName(actionId) + " execution end, return:" + (controller.payload == null ? "null" : controller.payload.getName()));
            }
        }
        return controller;
    }

    /**
     * Caches the action name in label the first time it is empty.
     */
    @Override
    public String getLabel() {
        if (AndroidUtils.isEmpty(label))
            label = getActionName(actionId);
        return label;
    }

    /**
     * Returns descriptors for the typeIds entries not yet in dynArgTypes, in typeIds order; for
     * example, with types 1 and 3 present, it returns uri, mime type, extra, show when locked and
     * freeform.
     */
    @Override
    public List getSubItems() {
        if (argTypeList == null)
            argTypeList = new ArrayList<>();

        argTypeList.clear();

        // Works on a copy, because matched ids are overwritten with -1 and the static typeIds must
        // stay intact.
        int[] ids = new int[typeIds.length];
        System.arraycopy(typeIds, 0, ids, 0, typeIds.length);

        for (int i = 0; i < ids.length; i++) {
            if (dynArgTypes != null) {
                for (int j = 0; j < dynArgTypes.size(); j++) {
                    if (ids[i] == ((Integer) dynArgTypes.get(j)).intValue()) {
                        ids[i] = -1;
                        break;
                    }
                }
            }

            if (ids[i] == -1)
                continue;

            argTypeList.add(getArgType(ids[i]));
        }

        return argTypeList;
    }

    /**
     * Action ids 3, 4 and 5 give data type 5, id 7 gives 1, and every other id gives 0.
     */
    @Override
    public int getDataType() {
        return actionId == 4 || actionId == 3 || actionId == 5 ? 5 :
        actionId == 7 ? 1 : 0;
    }

    /**
     * For open app, a positive argId is a 1-based position in dynArgs, null when out of range;
     * every other case returns the main argument.
     */
    @Override
    public WfData createArg(int argId) {
        if (actionId == ACTION_OPEN_APP && argId > 0) {
            if (dynArgs == null || argId - 1 >= dynArgs.size())
                return null;
            return (WfData) dynArgs.get(argId - 1);
        } else
            return arg;
    }

    /**
     * Returns the input descriptors for the current action; every list except the open-app one is
     * built once and cached statically. Current app and current page have no input and return
     * null.
     */
    @Override
    public List getItems() {
        // App info accepts inputs of indices 5 and 8.
        if (actionId == 4) {
            if (actionInputArgs == null) {
                actionInputArgs = new ArrayList(1);
                ActivityArg arg = new ActivityArg();
                arg.indices = new int[]{5, 8};
                arg.name = ResourceUtil.getString(StringResources.action_input);
                actionInputArgs.add(arg);
            }

            return actionInputArgs;
        }

        if (actionId == 3) {
            if (fileArgs == null) {
                fileArgs = new ArrayList(1);
                ActivityArg arg = new ActivityArg();
                arg.indices = new int[]{8};
                arg.name = ResourceUtil.getString(StringResources.file);
                fileArgs.add(arg);
            }

            return fileArgs;
        }

        if (actionId == ACTION_CURRENT_APP)
            return null;

        if (actionId == ACTION_OPEN_SHORTCUT) {
            if (shortcutArgs == null) {
                shortcutArgs = new ArrayList(1);
                ActivityArg arg = new ActivityArg();
                arg.indices = new int[]{25};
                arg.editable = false;
                arg.showLabel = false;
                arg.name = ResourceUtil.getString(StringResources.shortcut);
                shortcutArgs.add(arg);
            }

            return shortcutArgs;
        }

        // Lists the app descriptor first, then one descriptor per dynamic argument in dynArgTypes
        // order, matching positions 1 and up used by setArg and createArg.
        if (actionId == ACTION_OPEN_APP) {
            if (dynArgDefaults == null) {
                dynArgDefaults = new ArrayList(1);
            }

            // The static list is cleared each call, so an earlier caller's list changes too.
            dynArgDefaults.clear();

            dynArgDefaults.add(getArgType(appType));

            if (dynArgTypes != null)
                for (int i = 0; i < dynArgTypes.size(); i++) {
                    // getArgType returns cached shared descriptors, so setting defaultValue below
                    // changes the one activity descriptor for every instance.
                    ActivityArg arg = getArgType((int) (Integer) dynArgTypes.get(i));
                    // count holds the type id, so this matches the activity descriptor and gives
                    // it the main argument as its default.
                    if (arg.count == activityType)
                        arg.defaultValue = this.arg;

                    dynArgDefaults.add(arg);
                }

            return dynArgDefaults;
        }

        // Backup and uninstall take a single app input.
        if (actionId == ACTION_BACKUP|| actionId == ACTION_UNINSTALL) {
            if (appPluginArgs == null) {
                appPluginArgs = new ArrayList(1);
                ActivityArg arg = new ActivityArg();
                arg.indices = new int[]{appPluginType};
                arg.name = ResourceUtil.getString(StringResources.app_plugin_name);
                appPluginArgs.add(arg);
            }

            return appPluginArgs;
        }
        return null;
    }
}
