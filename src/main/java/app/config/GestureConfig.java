/*
 * Keeps one shared table of gesture bindings and stores it in a single BinaryBundle file under the
 * app data folder. Each binding is a GestureItem that pairs a gesture id with an action code and
 * only the fields that action needs. findItem, updateItem, removeItem, clearBinding and
 * renameBinding each load the file first if nothing has been loaded yet, then work on the static
 * gestures list while holding its lock. Changes set the shared dirty flag, and save writes the
 * whole list only while that flag is set. fromEntry and toEntry convert between bindings and the
 * Shortcut item types, and two text tables give display names for action codes and gesture ids.
 */
package app.config;

import app.util2.AndroidVersion;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.items.AppItem;
import app.items.BookmarkItem;
import app.items.LinkShortcut;
import app.items.PathItem;
import app.items.Shortcut;
import app.items.ShortcutItem;
import app.items.WidgetShortcut;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.BinaryBundle;
import app.util2.DeviceUtils;
import app.util2.FileUtils;
import app.util2.ImageUtils;
import app.util2.LocaleUtils;
import app.util2.LogUtil;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.document.DocumentRWUtil;
import app.widget.SysWidgetManager;
import com.galnono.android.StoragePaths;
import com.galnono.android.FooApp;
import com.galnono.android.plugin.MainInterface;

/**
 * Declared abstract and given only static members, so the shared state lives on the class itself
 * and it is never instantiated directly.
 */
public abstract class GestureConfig {
    
    /**
     * One binding: id names the gesture slot and action selects what it does; fromEntry fills only
     * the fields that action uses, e.g. pkg and activity for action 1, fileUrl for 22, appWidgetId
     * for 38.
     */
    public static class GestureItem
    {
        /**
         * Gesture slot this binding belongs to; lookups match on it, and removeItem never deletes
         * ids below 1000.
         */
        public int id;
        /**
         * Action code; toEntry treats 6 as no entry, and clearBinding resets a binding to 6.
         */
        public int action;
        /**
         * Stays 0 unless a widget is bound; toStorage writes it only when positive, and updateItem
         * releases the old id when it changes.
         */
        public int appWidgetId = 0;
        public int luckyType;
        public String pkg;
        public String activity;
        public String intentUri;
        public String shortcutTitle;
        public String shortcutIconPath;
        public String actionSetName;
        public String workflowName;
        public String fileUrl;
        public String bookmarkTitle;
        public String bookmarkType;
        public String shortcutGroupName;
        public String tag;

        /**
         * The display state from here on is never written by toStorage, so it does not survive a
         * reload, and updateItem does not compare it.
         */
        public Drawable icon = null;
        public int iconColor = 0;
        public int iconSize = 0;
        public Bitmap iconBitmap = null;

        public GestureItem() {
            luckyType = 0;
        }

        public void setIconColor(int color) {
            iconColor = color;
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        public void setIconAndSize(Drawable icon, int size) {
            setIconInfo(icon, size, null);
        }

        /**
         * Replaces drawable, size and bitmap together; setIconAndSize passes a null bitmap, so it
         * also drops any earlier one.
         */
        public void setIconInfo(Drawable icon, int size, Bitmap bitmap) {
            this.icon = icon;
            iconSize = size;
            iconBitmap = bitmap;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }
    }

    /**
     * A binding with action 6, which toEntry turns into null.
     */
    public static GestureItem defaultItem;
    /**
     * Display text keyed by action code, filled by initDescriptions and read by getDescription.
     */
    private static final HashMap<Integer, String> descriptions = new HashMap<Integer, String>();
    /**
     * Display names keyed by gesture ids 1 to 8, the same ids as basicIds.
     */
    private static final HashMap<Integer, String> shortNames = new HashMap<Integer, String>();

    static {
        // Static initializers run in text order, so this block sees the two maps above but not
        // gestures or the paths below; initDescriptions must use only members declared before it.
        defaultItem = new GestureItem();
        defaultItem.action = 6;
        initDescriptions();
    }

    /**
     * Shared unsaved-change flag, set and read inside blocks synchronized on gestures; save does
     * nothing while it is false.
     */
    static boolean dirty = false;


    /**
     * All loaded bindings in file order; every access in this class locks on this list, and load
     * clears and refills it instead of replacing it.
     */
    static ArrayList<GestureItem> gestures = new ArrayList<GestureItem>();
    /**
     * Records whether the file existed at the last load; loadIfFileAppeared uses it to notice a
     * file that appears later.
     */
    public static boolean cfgExists = false;

    public static final int[] basicIds = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Action codes isSupported accepts, checked by a linear scan, so their order has no effect.
     */
    public static final int[] supportedIds = new int[]{12, 13, 16, 17, 18, 19, 20, 21, 22, 23, 27, 44, 55, 54, 57, 32, 33, 39, 42, 43, 45, 46, 47, 48, 49, 58};

    /**
     * Single file that holds every binding; load reads it, and save overwrites it or deletes it.
     */
    public static final String cfgFilePath = PathUtils2.getAppDir() + "/data/gestureCfg";
    /**
     * Folder for PNG icons written by saveIcon, one file per call.
     */
    public static final String iconDirPath = PathUtils2.getAppDir() + "/data/gestureIcons";
    /**
     * Set at the start of any load that passes the storage check, even if reading then fails, so
     * later unforced loads do not try again.
     */
    public static boolean loaded = false;

    /**
     * Builds a binding from a Shortcut, choosing the action by the shortcut's runtime type, and
     * leaves id at 0. Returns null for types it does not handle. For a link or widget shortcut
     * whose icon path is empty or points to no file, it saves the bitmap first and then copies in
     * the new path.
     */
    public static GestureItem fromEntry(Shortcut shortcut) {
        GestureItem gi = new GestureItem();
        // Widget shortcuts are tested before link shortcuts, and this branch also reaches the
        // LinkShortcut icon field through a cast.
        if (shortcut instanceof WidgetShortcut) {
            gi.action = 38;
            WidgetShortcut ws = (WidgetShortcut) shortcut;
            gi.pkg = ws.pkg;
            gi.appWidgetId = ws.widgetId;
            gi.shortcutTitle = ws.title;
            gi.shortcutIconPath = ws.icon;
            // Without a bitmap, saveIcon changes nothing, so the stale or empty path is copied
            // back unchanged.
            if (AndroidUtils.isEmpty(gi.shortcutIconPath) || !new File(gi.shortcutIconPath).exists()) {
                saveIcon((LinkShortcut) shortcut);
                gi.shortcutIconPath = ((LinkShortcut)shortcut).icon;
            }
        } else if (shortcut instanceof LinkShortcut) {
            gi.action = 11;
            LinkShortcut se = (LinkShortcut) shortcut;
            gi.pkg = se.pkg;
            gi.activity = se.activity;
            gi.luckyType = se.luckyType;
            gi.intentUri = se.uri;
            gi.shortcutTitle = se.title;
            gi.shortcutIconPath = se.icon;
            if (AndroidUtils.isEmpty(gi.shortcutIconPath) || !new File(gi.shortcutIconPath).exists()) {
                saveIcon((LinkShortcut) shortcut);
                gi.shortcutIconPath = ((LinkShortcut)shortcut).icon;
            }
        } else if (shortcut instanceof AppItem) {
            gi.action = 1;
            AppItem ae = (AppItem) shortcut;
            // This marker package name turns an app item into action 7 with no package or activity
            // stored; toEntry later returns a ShortcutItem with action 7, not an AppItem.
            if ("###FAKE##LAST##APP##PKG###".equals(ae.pkg)) {
                gi.action = 7;
            } else {
                gi.pkg = ae.pkg;
                gi.activity = ae.activity;
                gi.luckyType = ae.luckyType;
            }
        } else if (shortcut instanceof PathItem) {
            PathItem pe = (PathItem) shortcut;
            gi.fileUrl = pe.url;
            gi.action = 22;
        } else if (shortcut instanceof BookmarkItem) {
            gi.action = 21;
            BookmarkItem be = (BookmarkItem) shortcut;
            gi.bookmarkTitle = be.title;
            gi.bookmarkType = be.bookmarkType;
            gi.fileUrl = be.path;
        } else if (shortcut instanceof ShortcutItem) {
            // Generic actions keep their one argument in a field picked by code: 20 goes to
            // actionSetName, 23 to shortcutGroupName, 32 to workflowName; for any other code arg1
            // is dropped.
            ShortcutItem se = (ShortcutItem) shortcut;
            gi.action = se.action;
            if(gi.action == 20) {
                gi.actionSetName = se.arg1;
            } else if(gi.action == 23) {
                gi.shortcutGroupName = se.arg1;
            } else if(gi.action == 32) {
                gi.workflowName = se.arg1;
            }
        } else {
            return null;
        }
        return gi;
    }

    /**
     * Reverse of fromEntry: returns null for a null binding or action 6, builds the matching item
     * type for actions 1, 21, 22, 11 and 38, and a ShortcutItem for every other code. For action 1
     * the app label is looked up again from the package, because bindings do not store it.
     */
    public static Shortcut toEntry(GestureItem gi) {
        if (gi == null || gi.action == 6)
            return null;

        Shortcut sc;
        if (gi.action == 1) {
            sc = new AppItem();
            ((AppItem) sc).type = 1;
            ((AppItem) sc).pkg = gi.pkg;
            ((AppItem) sc).activity = gi.activity;
            ((AppItem) sc).luckyType = gi.luckyType;
            ((AppItem) sc).label = PackageUtils.getAppName(gi.pkg);
        } else if (gi.action == 21) {
            sc = new BookmarkItem();
            ((BookmarkItem) sc).bookmarkType = gi.bookmarkType;
            ((BookmarkItem) sc).title = gi.bookmarkTitle;
            ((BookmarkItem) sc).path = gi.fileUrl;
        } else if (gi.action == 22) {
            sc = new PathItem();
            ((PathItem) sc).url = gi.fileUrl;
        } else if (gi.action == 11) {
            sc = new LinkShortcut();
            ((LinkShortcut) sc).pkg = gi.pkg;
            ((LinkShortcut) sc).activity = gi.activity;
            ((LinkShortcut) sc).luckyType = gi.luckyType;
            ((LinkShortcut) sc).uri = gi.intentUri;
            ((LinkShortcut) sc).title = gi.shortcutTitle;
            ((LinkShortcut) sc).icon = gi.shortcutIconPath;
        } else if (gi.action == 38) {
            sc = new WidgetShortcut();
            ((WidgetShortcut) sc).pkg = gi.pkg;
            ((WidgetShortcut) sc).widgetId = gi.appWidgetId;
            ((WidgetShortcut) sc).title = gi.shortcutTitle;
            ((WidgetShortcut) sc).icon = gi.shortcutIconPath;
        } else {
            // Fallback for every other code, including 7 and 9; arg1 comes from the same field
            // fromEntry used, e.g. action 32 takes workflowName.
            sc = new ShortcutItem();
            ((ShortcutItem) sc).action = gi.action;
            if(gi.action == 20) {
                ((ShortcutItem) sc).arg1 = gi.actionSetName;
            } else if(gi.action == 23) {
                ((ShortcutItem) sc).arg1 = gi.shortcutGroupName;
            } else if(gi.action == 32) {
                ((ShortcutItem) sc).arg1 = gi.workflowName;
            }

            ((ShortcutItem) sc).setAction(gi.action);
        }
        return sc;
    }

    /**
     * Reloads only when the file was missing at the last load and exists now, and returns true
     * only in that case. Once the file has been seen, or when an exception occurs, it returns
     * false.
     */
    public static boolean loadIfFileAppeared() {
        try {
            if (cfgExists)
                return false;

            boolean exists = new File(cfgFilePath).exists();
            if (exists != cfgExists && exists) {
                // Forced, because loaded is already set and an unforced load would return at once.
                load(true);
                return true;
            }
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    public static void ensureLoaded() {
        load(false);
    }

    /**
     * Replaces the in-memory list with the file's content. Without force it runs once per process;
     * with force it always reads the file again. An unreadable file leaves the list empty, and a
     * parse error keeps the items added before it.
     */
    public static void load(boolean force) {
        String path = cfgFilePath;
        LogUtil.logError("GestureConfig", "load gesture cfg cfgFile:" + path+", force "+force);    
        // Returns before loaded is set, so later calls try again once full storage access exists.
        if (AndroidVersion.isScopedStorage() && !DocumentRWUtil.hasFullStorageAccess())
            return;

        if (loaded && !force)
            return;
        loaded = true;

        synchronized (gestures) {
            // Creates the data folder before the file is read, so the location exists for later
            // writes.
            new File(PathUtils2.getAppDir() + "/data").mkdirs();
            gestures.clear();
            try {
                cfgExists = new File(path).exists();
                if (cfgExists) {

                    byte[] s = null;
                    try {
                        s = FileUtils.readFileBytes(path);
                    } catch (Exception e) {
                        // A file that exists but cannot be read is treated as missing.
                        cfgExists = false;
                    }
                    if (s != null) {
                        BinaryBundle data = BinaryBundle.parse(s);
                        BinaryBundle[] items = (BinaryBundle[]) data.get("items", null);
                        // A missing items array gives an empty list, because the null check is
                        // part of the loop condition.
                        for (int i = 0; items != null && i < items.length; i++) {
                            GestureItem g = fromStorage(items[i]);
                            if(g != null) {
                                LogUtil.logError("GestureConfig", "   gesture action:" + g.action + ", id:" + g.id);
                                gestures.add(g);
                            }
                        }
                    }

                }
            } catch (Exception e) {
                Log.e("EEE", "load gesture exception", e);
            }
            // Cleared after the items are read, which also clears any flag fromStorage set while
            // converting them.
            dirty = false;
        }
    }


    /**
     * Flattens a binding into a bundle. id, action and luckyType are always written; each string
     * is written only when AndroidUtils.isEmpty is false for it; appWidgetId is written only when
     * positive. Keys left out are covered by the fallbacks in fromStorage.
     */
    private static BinaryBundle toStorage(GestureItem g) {
        BinaryBundle b = new BinaryBundle();
        b.putInt("id", g.id);
        b.putInt("action", g.action);        
        if (!AndroidUtils.isEmpty(g.pkg)) {
            b.putString("pkg", g.pkg);
        }
        if (!AndroidUtils.isEmpty(g.activity)) {
            b.putString("activity", g.activity);
        }
        if (!AndroidUtils.isEmpty(g.intentUri)) {
            b.putString("intentUri", g.intentUri);
        }
        if (!AndroidUtils.isEmpty(g.shortcutTitle)) {
            b.putString("shortcutTitle", g.shortcutTitle);
        }
        if (!AndroidUtils.isEmpty(g.actionSetName)) {
            b.putString("actionSetName", g.actionSetName);
        }
        if (!AndroidUtils.isEmpty(g.fileUrl)) {
            b.putString("fileUrl", g.fileUrl);
        }
        if (!AndroidUtils.isEmpty(g.bookmarkTitle)) {
            b.putString("bookmarkTitle", g.bookmarkTitle);
        }
        if (!AndroidUtils.isEmpty(g.bookmarkType)) {
            b.putString("bookmarkType", g.bookmarkType);
        }
        b.putInt("luckyType", g.luckyType);
        if(!AndroidUtils.isEmpty(g.shortcutGroupName)) {
            b.putString("shortcutGroupName", g.shortcutGroupName);
        }
        if(!AndroidUtils.isEmpty(g.shortcutIconPath)) {
            b.putString("shortcutIconPath", g.shortcutIconPath);
        }
        if(!AndroidUtils.isEmpty(g.workflowName)) {
            b.putString("workflowName", g.workflowName);
        }
        if(g.appWidgetId > 0) {
            b.putInt("appWidgetId", g.appWidgetId);
        }
        return b;

    }

    /**
     * Reads every key with a fallback of 0 or null, so a file that lacks some keys still loads. It
     * then moves gesture 1 between action 1 aimed at this app's own package and action 9,
     * depending on whether the device runs API 23 (Android M) or later.
     */
    private static GestureItem fromStorage(BinaryBundle b) {
        GestureItem g = new GestureItem();
        g.id = (int) b.get("id", 0);
        g.action = (int) b.get("action", 0);        
        g.pkg = (String) b.get("pkg", null);
        g.activity = (String) b.get("activity", null);
        g.intentUri = (String) b.get("intentUri", null);
        g.shortcutTitle = (String) b.get("shortcutTitle", null);
        g.actionSetName = (String) b.get("actionSetName", null);
        g.fileUrl = (String) b.get("fileUrl", null);
        g.bookmarkTitle = (String) b.get("bookmarkTitle", null);
        g.bookmarkType = (String) b.get("bookmarkType", null);
        g.luckyType = (int) b.get("luckyType", 0);
        g.shortcutGroupName = (String) b.get("shortcutGroupName", null);
        g.shortcutIconPath = (String) b.get("shortcutIconPath", null);
        g.workflowName = (String) b.get("workflowName", null);
        g.appWidgetId = (int) b.get("appWidgetId", 0);

        // fix the old id and pkg info
        if (g.id == 1 && g.action == 1 && FooApp.context.getPackageName().equals(g.pkg) && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M) {
            // Example: on API 23 or later, id 1 with action 1 and this app's package becomes
            // action 9, and pkg and activity stay as read.
            g.action = 9;
            dirty = true;
        } else if (g.id == 1 && g.action == 9 && AndroidVersion.getSdkInt() < Build.VERSION_CODES.M) {
            g.action = 1;
            g.pkg = FooApp.context.getPackageName();
            g.activity = "main";
            dirty = true;
        }
        return g;
    }


    /**
     * Rebuilds both text tables from string resources, so calling it again picks up the current
     * strings. shortNames is cleared first; descriptions is overwritten key by key, and the same
     * fixed keys are put each time. Both tables are written under the shortNames lock, while
     * getDescription and getShortName read them without a lock.
     */
    public static void initDescriptions() {
        synchronized (shortNames) {
            shortNames.clear();
            shortNames.put(1, ResourceUtil.getString(StringResources.gesture_up));
            shortNames.put(2, ResourceUtil.getString(StringResources.gesture_down_short));
            shortNames.put(3, ResourceUtil.getString(StringResources.gesture_down_long));
            shortNames.put(4, ResourceUtil.getString(StringResources.gesture_side_long));
            shortNames.put(5, ResourceUtil.getString(StringResources.gesture_side_short));
            shortNames.put(6, ResourceUtil.getString(StringResources.action_click));
            shortNames.put(7, ResourceUtil.getString(StringResources.action_db_click));
            shortNames.put(8, ResourceUtil.getString(StringResources.action_long_press));

            descriptions.put(1, ResourceUtil.getString(StringResources.gesture_open_app));
            descriptions.put(2, ResourceUtil.getString(StringResources.action_back));
            descriptions.put(3, ResourceUtil.getString(StringResources.action_home));
            descriptions.put(6, ResourceUtil.getString(StringResources.action_none));
            descriptions.put(7, ResourceUtil.getString(StringResources.gesture_open_last_app_desc));
            descriptions.put(4, ResourceUtil.getString(StringResources.gesture_recent_desc));
            descriptions.put(5, ResourceUtil.getString(StringResources.gesture_notify_desc));
            descriptions.put(8, ResourceUtil.getString(StringResources.app_switcher));
            // Action 9 reuses getMainWindowLabel, whose spacing depends on the locale.
            descriptions.put(9, getMainWindowLabel());
            descriptions.put(10, ResourceUtil.getString(StringResources.lock_screen));
            descriptions.put(11, ResourceUtil.getString(StringResources.shortcut));
            descriptions.put(12, ResourceUtil.getString(StringResources.action_mode_paste));
            descriptions.put(13, ResourceUtil.getString(StringResources.action_open)+"/" + ResourceUtil.getString(StringResources.action_close) + StoragePaths.separator + ResourceUtil.getString(StringResources.clipboard));
            descriptions.put(39, ResourceUtil.getString(StringResources.action_open)+"/" + ResourceUtil.getString(StringResources.action_close) + StoragePaths.separator + ResourceUtil.getString(StringResources.note));
            descriptions.put(14, ResourceUtil.getString(StringResources.action_hide) + "/" + ResourceUtil.getString(StringResources.action_show) + ResourceUtil.getString(StringResources.setting_main_icon));
            descriptions.put(15, ResourceUtil.getString(StringResources.menu_fullscreen) + StoragePaths.separator + ResourceUtil.getString(StringResources.screenshot));

            descriptions.put(16, ResourceUtil.getString(StringResources.long_screenshot));
            descriptions.put(17, ResourceUtil.getString(StringResources.screenrecorder));
            descriptions.put(18, ResourceUtil.getString(StringResources.region_screenrecorder));
            descriptions.put(44, ResourceUtil.getString(StringResources.voice));

            descriptions.put(19, ResourceUtil.getString(StringResources.show_last_notification));

            descriptions.put(23, ResourceUtil.getString(StringResources.permission_group));
            descriptions.put(24, ResourceUtil.getString(StringResources.action_open) + "/" + ResourceUtil.getString(StringResources.action_close) + StoragePaths.separator + ResourceUtil.getString(StringResources.flashlight));

            descriptions.put(25, ResourceUtil.getString(StringResources.action_open) + StoragePaths.separator + DeviceUtils.getControlCenterName());
            descriptions.put(26, ResourceUtil.getString(StringResources.action_close) + StoragePaths.separator + DeviceUtils.getControlCenterName());
            descriptions.put(27, ResourceUtil.getString(StringResources.action_open) + StoragePaths.separator + ResourceUtil.getString(StringResources.menu_setting));

            descriptions.put(28, ResourceUtil.getString(StringResources.music_plugin_name) + " - " + ResourceUtil.getString(StringResources.action_next));
            descriptions.put(29, ResourceUtil.getString(StringResources.music_plugin_name) + " - " + ResourceUtil.getString(StringResources.action_prev));
            descriptions.put(30, ResourceUtil.getString(StringResources.music_plugin_name) + " - " + ResourceUtil.getString(StringResources.action_pause) + "/" + ResourceUtil.getString(StringResources.action_resume));
            descriptions.put(31, ResourceUtil.getString(StringResources.music_plugin_name) + " - " + ResourceUtil.getString(StringResources.action_stop));

            descriptions.put(32, ResourceUtil.getString(StringResources.custom_task));
            descriptions.put(34, ResourceUtil.getString(StringResources.setting_set_icon_pos));
            descriptions.put(35, ResourceUtil.getString(StringResources.wf_screen_op_wechat_scan));
            descriptions.put(36, ResourceUtil.getString(StringResources.alipay_pay_code));
            descriptions.put(37, ResourceUtil.getString(StringResources.alipay_scan));
            descriptions.put(41, ResourceUtil.getString(StringResources.gesture_long_press_power));
            descriptions.put(40, ResourceUtil.getString(StringResources.gesture_split_screen));

            descriptions.put(42, ResourceUtil.getString(StringResources.action_click_screen_under_icon));
            descriptions.put(43, ResourceUtil.getString(StringResources.switch_inputmethod));

            descriptions.put(45, ResourceUtil.getString(StringResources.action_stop) + StoragePaths.separator + ResourceUtil.getString(StringResources.all) + StoragePaths.separator + ResourceUtil.getString(StringResources.custom_task));
            descriptions.put(46, ResourceUtil.getString(StringResources.action_close) + StoragePaths.separator + ResourceUtil.getString(StringResources.all_float_window));
            descriptions.put(47, ResourceUtil.getString(StringResources.action_hide) + StoragePaths.separator + ResourceUtil.getString(StringResources.all_float_window));
            descriptions.put(48, ResourceUtil.getString(StringResources.action_close) + StoragePaths.separator + ResourceUtil.getString(StringResources.all_window));

            descriptions.put(49, ResourceUtil.getString(StringResources.action_search));
            descriptions.put(50, ResourceUtil.getString(StringResources.action_open) + StoragePaths.separator + ResourceUtil.getString(StringResources.audio_volume) + StoragePaths.separator + ResourceUtil.getString(StringResources.menu_setting));

            descriptions.put(51, ResourceUtil.getString(StringResources.cast_title));

            descriptions.put(52, ResourceUtil.getString(StringResources.action_doodle));
            descriptions.put(53, ResourceUtil.getString(StringResources.action_show) + StoragePaths.separator + ResourceUtil.getString(StringResources.version));
            descriptions.put(54, ResourceUtil.getString(StringResources.ai_search));
            descriptions.put(55, ResourceUtil.getString(StringResources.ai_image_reco));

            descriptions.put(56, ResourceUtil.getString(StringResources.pick_color));
            descriptions.put(57, ResourceUtil.getString(StringResources.ai_chat_hint));
            descriptions.put(58, ResourceUtil.getString(StringResources.clipboard)+StoragePaths.separator+ResourceUtil.getString(StringResources.audio_type_notification));
        }
    }

    /**
     * Returns false whenever simple mode is off; otherwise returns true only for codes in
     * supportedIds, e.g. 12 is accepted and 9 is not.
     */
    public static boolean isSupported(int action) {

        if (!FooApp.simpleMode)
            return false;

        for (int i = 0; i < supportedIds.length; i++) {
            if (action == supportedIds[i])
                return true;
        }
        return false;
    }

    // default action bound to a built-in gesture id
    public static int getDefaultAction(int id) {
        // Gives the starting action for gesture ids 1 to 8, e.g. id 2 gives 4 and id 5 gives 2;
        // ids outside 1 to 8 fall through to 6.
        if (id == 1) {
            return 9;
        }
        if (id == 2) {
            return 4;
        }
        if (id == 3) {
            return 5;
        }
        if (id == 5) {
            return 2;
        }
        if (id == 4) {
            return 3;
        }
        // Id 6 depends on runtime state: 9 in simple mode, otherwise 42 when the plugin exists and
        // reports search enabled, otherwise the final 6.
        if (id == 6) {
            if (FooApp.simpleMode) {
                return 9;
            }
            MainInterface plugin = FooApp.WebWidgetHelper;
            if (plugin != null && plugin.isSearchEnabled()) {
                return 42;
            }
        } else {
            if (id == 7) {
                return 7;
            }
            if (id == 8) {
                return 8;
            }
        }
        return 6;
    }


    /**
     * Returns an empty string, not null, for codes that have no description.
     */
    public static String getDescription(int action) {
        if (descriptions.containsKey(action))
            return descriptions.get(action);
        return "";
    }

    /**
     * Returns the stored object itself, so any change the caller makes to it changes the list;
     * returns null when no binding has the id or an exception occurs.
     */
    public static GestureItem findItem(int id) {
        try {

            // Loads the file on first use; once loaded is set, later calls skip this step.
            if (!loaded) {
                ensureLoaded();
            }

            synchronized (gestures) {
                for (int i = 0; i < gestures.size(); i++) {
                    if (gestures.get(i).id == id) {
                        return gestures.get(i);
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Deletes the binding with this id and saves at once. Missing ids and ids below 1000 are left
     * alone, e.g. removeItem(3) never changes anything.
     */
    public static void removeItem(int id) {
        if (!loaded) {
            ensureLoaded();
        }
        synchronized (gestures) {
            // find old
            int old = -1;
            for (int i = 0; i < gestures.size(); i++) {
                if (gestures.get(i).id == id) {
                    old = i;
                    break;
                }
            }

            if (old < 0 || id < 1000) {
                //cant delete default item
                return;
            }

            gestures.remove(old);
            // Must be set before save, because save returns early while the flag is false.
            dirty = true;
            save();
        }
    }

    /**
     * Returns an empty string for ids outside 1 to 8.
     */
    public static String getShortName(int action) {
        if (shortNames.containsKey(action)) {
            return shortNames.get(action);
        }
        return "";
    }

    /**
     * Joins the open, slash, minimum and main-window strings, with a space before the last part
     * unless the current language is written without spaces.
     */
    public static String getMainWindowLabel() {
        return ResourceUtil.getString(StringResources.action_open) + "/" + ResourceUtil.getString(StringResources.minimum) + (LocaleUtils.isNoSpaceLanguage() ? "" : " ") + ResourceUtil.getString(StringResources.main_window);
    }

    /**
     * Unbinds every binding whose action is 20, 23 or 32 and whose matching name equals item: it
     * clears that name and resets the action to 6. Other action codes change nothing. The result
     * and the save depend on the shared dirty flag, so an earlier unsaved change also makes it
     * save and return true.
     */
    public static boolean clearBinding(String item, int action) {
        if (!loaded) {
            ensureLoaded();
        }

        synchronized (gestures) {
            for(int i=0; i<gestures.size(); i++) {
                GestureItem g = gestures.get(i);
                if(g.action == action) {
                    // equals on the stored name is case-sensitive, unlike the comparisons in
                    // updateItem.
                    if(action == 20 && g.actionSetName.equals(item)) {
                        g.actionSetName = null;
                        g.action = 6;
                        dirty = true;
                        
                    } else if(action == 23 && g.shortcutGroupName.equals(item)) {
                        g.shortcutGroupName = null;
                        g.action = 6;
                        dirty = true;
                    } else if(action == 32 && g.workflowName.equals(item)) {
                        g.workflowName = null;
                        g.action = 6;
                        dirty = true;
                    }
                }
            }
            if(!dirty) {
                return false;
            }
            save();
        }
        return true;

    }

    /**
     * Replaces the linked name with newItem in every binding that has this action and whose name
     * equals oldItem, and keeps the action. Returns true only if at least one binding changed.
     */
    public static boolean renameBinding(String oldItem, String newItem, int action) {
        // This local flag hides the class field, so unrelated unsaved changes cannot affect the
        // result; the field is set further down, and only when a rename happened.
        boolean dirty = false;
        if (!loaded) {
            ensureLoaded();
        }
        synchronized (gestures) {
            for(int i=0; i<gestures.size(); i++) {
                GestureItem g = gestures.get(i);
                if(g.action == action) {
                    if(20 == action && g.actionSetName.equals(oldItem)) {
                        g.actionSetName = newItem;
                        dirty = true;
                    } else if(23 == action && g.shortcutGroupName.equals(oldItem)) {
                        g.shortcutGroupName = newItem;
                        dirty = true;
                    } else if(32 == action && g.workflowName.equals(oldItem)) {
                        g.workflowName = newItem;
                        dirty = true;
                    }
                }
            }
            if(dirty) {
                GestureConfig.dirty = true;
                save();
            }
        }
        return dirty;
    }

    /**
     * Empties the list and deletes the file at once, without going through save. loaded, cfgExists
     * and dirty keep their values, so a later ensureLoaded does not read the file again.
     */
    public static void clearAll() {
        synchronized (gestures) {
            gestures.clear();
            File f = new File(cfgFilePath);
            f.delete();
        }
    }

    /**
     * Writes the whole list as one items array, or deletes the file when the list is empty; does
     * nothing while dirty is false.
     */
    public static void save() {
        LogUtil.logError("GestureConfig", "save gesture");

        synchronized (gestures) {
            if (!dirty)
                return;
            // Cleared before writing, so after a failed write the next save does nothing unless
            // something sets the flag again.
            dirty = false;
            try {
                if (gestures.size() > 0) {
                    BinaryBundle[] items = new BinaryBundle[gestures.size()];
                    for (int i = 0; i < gestures.size(); i++) {
                        items[i] = toStorage(gestures.get(i));
                    }
                    BinaryBundle bdl = new BinaryBundle();
                    bdl.putObjectArray("items", items);

                    FileUtils.writeBytesToPath(cfgFilePath, bdl.toBytes());
                } else {
                    File f = new File(cfgFilePath);
                    f.delete();
                }

            } catch (Exception e) {
                Log.e("EEE", "save gesture exception", e);
            }
        }
    }
    
    /**
     * Writes the shortcut's bitmap as a PNG into iconDirPath and points item.icon at the new file;
     * with no bitmap, icon is left unchanged.
     */
    private static void saveIcon(LinkShortcut item) {
        if (item.bitmap == null)
            return;
        String path = iconDirPath;
        if (!new File(path).exists()) {
            new File(path).mkdirs();
        }

        // The file name is the current time in milliseconds, with no extension.
        path += "/" + System.currentTimeMillis();
        ImageUtils.saveBitmap(item.bitmap, path, Bitmap.CompressFormat.PNG, 90);
        item.icon = path;
    }

    /**
     * Stores a binding by id. If nothing differs from the stored binding it returns without
     * saving; if a binding with that id exists its fields are overwritten in place; otherwise the
     * given object is appended. Icon files and widget ids that are replaced get released.
     */
    public static void updateItem(GestureItem newGi) {
        Log.e("EEE", "enter set Gesture cfg");
        if (!loaded) {
            ensureLoaded();
        }

        synchronized (gestures) {

            // find old
            GestureItem oldGi = null;
            for (int i = 0; i < gestures.size(); i++) {
                if (gestures.get(i).id == newGi.id) {
                    oldGi = gestures.get(i);
                    break;
                }
            }

            // String fields are compared with AndroidUtils.equalsIgnoreCaseNullable, and luckyType
            // and appWidgetId exactly; drawable, bitmap, colour, size and tag are not compared.
            if (oldGi != null &&
                    oldGi.action == newGi.action &&
                    AndroidUtils.equalsIgnoreCaseNullable(newGi.pkg, oldGi.pkg) &&
                    AndroidUtils.equalsIgnoreCaseNullable(newGi.activity, oldGi.activity) &&
                    AndroidUtils.equalsIgnoreCaseNullable(newGi.intentUri, oldGi.intentUri) &&
                    AndroidUtils.equalsIgnoreCaseNullable(newGi.shortcutTitle, oldGi.shortcutTitle) &&
                    AndroidUtils.equalsIgnoreCaseNullable(newGi.actionSetName, oldGi.actionSetName) &&
                    AndroidUtils.equalsIgnoreCaseNullable(newGi.fileUrl, oldGi.fileUrl) &&
                    AndroidUtils.equalsIgnoreCaseNullable(newGi.bookmarkTitle, oldGi.bookmarkTitle) &&
                    AndroidUtils.equalsIgnoreCaseNullable(newGi.bookmarkType, oldGi.bookmarkType) &&
                    AndroidUtils.equalsIgnoreCaseNullable(newGi.shortcutGroupName, oldGi.shortcutGroupName) &&
                    AndroidUtils.equalsIgnoreCaseNullable(newGi.shortcutIconPath, oldGi.shortcutIconPath) &&
                    AndroidUtils.equalsIgnoreCaseNullable(newGi.workflowName, oldGi.workflowName) &&
                    oldGi.luckyType == newGi.luckyType &&
                    oldGi.appWidgetId == newGi.appWidgetId) {
                Log.e("EEE", "    gesture not changed");
                return;
            }

            // Copies into the stored object instead of replacing it, so references that findItem
            // handed out earlier see the new values.
            if (oldGi != null) {
                oldGi.action = newGi.action;
                oldGi.pkg = newGi.pkg;
                oldGi.activity = newGi.activity;
                oldGi.intentUri = newGi.intentUri;
                oldGi.shortcutTitle = newGi.shortcutTitle;
                oldGi.actionSetName = newGi.actionSetName;
                oldGi.fileUrl = newGi.fileUrl;
                oldGi.bookmarkTitle = newGi.bookmarkTitle;
                oldGi.bookmarkType = newGi.bookmarkType;
                oldGi.luckyType = newGi.luckyType;
                oldGi.shortcutGroupName = newGi.shortcutGroupName;
                oldGi.workflowName = newGi.workflowName;
                // Deletes the old icon file only when a path was set and the new path differs, so
                // an unchanged path keeps its file.
                if (!AndroidUtils.isEmpty(oldGi.shortcutIconPath) && !AndroidUtils.equalsIgnoreCaseNullable(oldGi.shortcutIconPath, newGi.shortcutIconPath)) {
                    new File(oldGi.shortcutIconPath).delete();
                }
                oldGi.shortcutIconPath = newGi.shortcutIconPath;
                // A positive old widget id that is being replaced is deleted through
                // SysWidgetManager; 0 means no widget was bound.
                if(oldGi.appWidgetId != newGi.appWidgetId && oldGi.appWidgetId > 0) {
                    SysWidgetManager.getInstance().deleteWidgetId(oldGi.appWidgetId);
                }
                oldGi.appWidgetId = newGi.appWidgetId;
            
            } else {
                // A new id puts the caller's own object into the list, so the caller's later
                // changes to it reach the list.
                gestures.add(newGi);

            }

            dirty = true;
        }

        // Called after the lock is released; save takes the lock again and writes, because dirty
        // was just set.
        save();
    }

}
