/*
 * Keeps a process-wide, static catalog of the device's apps and builds ordered lists from it for
 * search, suggestions and "open with" choices. init fills the lists from package manager queries:
 * home activities first, then launcher activities, then package-only entries for packages with no
 * launcher activity. After that, the broadcast receiver keeps them current as packages are added,
 * removed, changed or suspended. Ordering comes from AppItem.compareWith, which reads static flags
 * (sortByName, searchMode, sortByUsage, sortByTime, sortMode), so every caller sets those flags
 * just before Collections.sort and resets them right after. Preferred handlers (PreferEntry) are
 * kept in a map that is read lazily from a text file in the app's files directory and rewritten in
 * full whenever it changes.
 */
package app.util2;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.SparseArray;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooActionReceiver;
import com.galnono.android.FooApp;

import callback.DataCallback;
import callback.ReceiverCallback;

import app.config.AutoSleepApps;
import app.config.PinStore;
import app.workflow3.Event;
import workflow.WorkflowManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static, so one catalog is shared by the whole process. The monitor of
 * installedApps also guards appByKey and packageCounts, while homeApps, usageMap, listeners and
 * prefs each use their own monitor.
 */
public abstract class AppCache {
    /**
     * Set to true only at the end of a successful init. release sets it back to false to force a
     * full rebuild, and a failed init leaves it false so that the next init call tries again.
     */
    private static boolean loaded = false;
    /**
     * Holds two kinds of item: launcher activities with key "package,activity", and package-only
     * items with activityName "" and key equal to the package name. The second kind covers
     * installed packages that have no launcher entry.
     */
    private static List<AppItem> installedApps = new ArrayList<>();
    /**
     * Replaced as a whole by setExtraApps. It is merged into search results when includeExtra is
     * set, and buildAppList places its items by mode-0 usage time.
     */
    private static List<AppItem> extraApps = new ArrayList<>();
    /**
     * Package names of up to 40 recent tasks, captured once in init. compareWith uses it only as a
     * late tie-breaker.
     */
    private static ArrayList<String> recentPackages = new ArrayList<>();
    /**
     * Activities answering the HOME category. init fills it before the launcher pass so that
     * isHomeActivity can mark launcher entries belonging to home apps as not exported.
     */
    private static List<AppItem> homeApps = new ArrayList<>();
    /**
     * Maps an item key to its item. The receiver uses it to find an existing entry with the same
     * key when a package is added again; findItemByKey scans installedApps instead.
     */
    private static HashMap<String, AppItem> appByKey = new HashMap<>();
    /**
     * Number of cached items per package name. Its keys are what hasPackage and
     * getCaseInsensitivePackage treat as the set of known packages. For example, a package with
     * two launcher activities ends at a count of 2.
     */
    private static HashMap<String, Integer> packageCounts = new HashMap<>();
    /**
     * Told onData(true, package) after a launcher entry is added and onData(false, package) once
     * per removed item on uninstall. Register and unregister through addListener/removeListener,
     * which lock the list.
     */
    public static ArrayList<DataCallback> listeners = new ArrayList<>();

    /**
     * Usage records grouped by mode. Each inner map is keyed either by an item key or by a bare
     * package name. The receiver, buildAppList and the default sort all use mode 0.
     */
    private static SparseArray<HashMap<String, UsageStat>> usageMap = new SparseArray<>();

    /**
     * compareWith ranks a larger time or rank first. group records the mode under which the entry
     * was first created.
     */
    public static class UsageStat {
        public long time;
        public int rank;
        public int group = 0;
    }

    /**
     * Registered at the end of init and removed in release. Each broadcast is bracketed by
     * onTaskStart and onTaskEnd of the progress handle, and the finally block keeps that pair
     * intact on early returns and exceptions.
     */
    static ReceiverCallback receiver = new ReceiverCallback() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (FooApp.progressHandle != null) FooApp.progressHandle.onTaskStart();
                LogUtil.logError("EEE", "onReceive TYPE_INSTALL " + intent.getAction() + ", isFileActivity:" + FooApp.isFileActivity);
                // A package with a launch intent gets a launcher entry from the first resolved
                // activity. Its usage is recorded, listeners are told and an event is dispatched.
                // Without a launch intent the code falls back to a package-only entry, or, if an
                // item of the same package already exists, only updates its disabled flag.
                if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                    String packageName = intent.getData().getSchemeSpecificPart();
                    // One hard-coded package name drives a boolean setting that mirrors whether
                    // that package is installed. Removal clears it, and init reconciles it against
                    // the cache.
                    if ("com.tencent.mm".equalsIgnoreCase(packageName)) {
                        if (!AppSettings2.getInstance().getBoolean("wechat_installed", false)) {
                            AppSettings2.getInstance().setBooleanPref("wechat_installed", true);
                        }
                    }
                    PackageManager pm = context.getPackageManager();
                    Intent i = pm.getLaunchIntentForPackage(packageName);
                    int count;
                    if (i != null) {
                        // On API 23 and later MATCH_ALL is passed so the query does not drop
                        // matches it would otherwise filter. Older versions pass 0.
                        List<ResolveInfo> rs = pm.queryIntentActivities(i, AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : 0);
                        if ((rs != null) && rs.size() > 0) {
                            LogUtil.logError("EEE", "get install info");
                            ResolveInfo r = rs.get(0);
                            synchronized (installedApps) {
                                String key = AndroidUtils.joinWithComma(r.activityInfo.packageName, r.activityInfo.name);
                                final AppItem oldItem = appByKey.get(key);
                                // Removing any entry with the same key first keeps a reinstalled
                                // activity from showing twice in installedApps. appByKey needs no
                                // removal because put overwrites the key.
                                if (oldItem != null) {
                                    installedApps.remove(oldItem);
                                }

                                final AppItem newItem = AppItem.fromResolveInfo(pm, r, true);
                                if (newItem != null) {
                                    installedApps.add(newItem);
                                    appByKey.put(newItem.getKey(), newItem);

                                    // getIntFrom falls back to 0 when the package is new, so a
                                    // first launcher entry stores 1, and a second activity of that
                                    // package raises it to 2.
                                    count = TypedMap.getIntFrom(packageCounts, newItem.packageName, 0);
                                    packageCounts.put(newItem.packageName, count + 1);

                                    // Records usage in mode 0 through the action handler, so the
                                    // new launcher entry has a usage record.
                                    recordUsage(newItem.packageName, newItem.activityName, 0);

                                    Event installEvent = new Event(6, new workflow3.AppItem(newItem.packageName, newItem.label));

                                    synchronized (listeners) {
                                        for (DataCallback cb : listeners) {
                                            cb.onData(true, newItem.packageName);
                                        }
                                    }

                                    WorkflowManager.getInstance().dispatchEvent(installEvent);

                                }
                            }
                        }
                        // This return also runs when the query found nothing or fromResolveInfo
                        // returned null, so a package with a launch intent never reaches the
                        // package-only path below.
                        return;
                    }
                    // Package-only path. The same check appears in init: an existing item of the
                    // package (case-insensitive) only has its disabled flag raised, otherwise a
                    // new item is added with its count incremented.
                    try {
                        PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                        if (packageInfo != null) {
                            synchronized (installedApps) {
                                boolean update = false;
                                for (AppItem appItem : installedApps) {
                                    if (packageInfo.packageName.equalsIgnoreCase(appItem.packageName)) {
                                        update = true;
                                        if (!packageInfo.applicationInfo.enabled) {
                                            appItem.disabled = true;
                                        }
                                        break;
                                    }
                                }
                                if (!update) {
                                    // Packages whose name starts with this prefix are never
                                    // cached, here or in init.
                                    if (!packageInfo.packageName.startsWith("com.samsung.festival.chinadefault.theme")) {
                                        final AppItem installingItem = AppItem.fromPackage(pm, packageInfo);
                                        if (installingItem != null) {
                                            installedApps.add(installingItem);
                                            appByKey.put(installingItem.getKey(), installingItem);
                                            count = TypedMap.getIntFrom(packageCounts, installingItem.packageName, 0);
                                            packageCounts.put(installingItem.packageName, count + 1);
                                            if (!packageInfo.applicationInfo.enabled) {
                                                installingItem.disabled = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    return;
                }
                // Collects every cached item of the package (case-insensitive) under the list lock
                // first. It then either drops them for a real uninstall or refreshes them in place
                // when EXTRA_REPLACING marks the removal as part of an update.
                if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                    int i;
                    final String packageName = intent.getData().getSchemeSpecificPart();

                    if ("com.tencent.mm".equalsIgnoreCase(packageName)) {
                        if (AppSettings2.getInstance().getBoolean("wechat_installed", false)) {
                            AppSettings2.getInstance().setBooleanPref("wechat_installed", false);
                        }
                    }
                    final ArrayList<AppItem> aiList = new ArrayList<>();
                    PackageManager pm = context.getPackageManager();
                    synchronized (installedApps) {
                        for (AppItem ap : installedApps) {
                            if (ap != null && ap.packageName.equalsIgnoreCase(packageName)) {
                                aiList.add(ap);
                            }
                        }
                    }
                    // Each item is removed from the list, the key map, the package counts and the
                    // mode-0 usage keyed by item key. Listeners are then told and an event is
                    // dispatched. The package-level usage entry and the package's pin and
                    // auto-sleep records are dropped after the loop.
                    if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) { //uninstall
                        LogUtil.logError("EEE", "package removed " + packageName + " " + aiList.size());
                        synchronized (installedApps) {
                            // Locks are taken as installedApps then usageMap, the same nesting
                            // every other path here uses when it holds both.
                            synchronized (usageMap) {
                                HashMap<String, UsageStat> usageData = usageMap.get(0);
                                if (usageData == null) {
                                    usageData = new HashMap<String, UsageStat>();
                                    usageMap.put(0, usageData);
                                }
                                for (AppItem ai : aiList) {
                                    if (ai == null) continue;
                                    installedApps.remove(ai);
                                    appByKey.remove(ai.getKey());
                                    packageCounts.remove(ai.packageName);
                                    usageData.remove(ai.getKey());
                                    synchronized (listeners) {
                                        for (DataCallback cb : listeners) {
                                            cb.onData(false, ai.packageName);
                                        }
                                    }
                                    Event event = new Event(7, new workflow3.AppItem(ai.packageName, ai.label));
                                    WorkflowManager.getInstance().dispatchEvent(event);
                                }
                                // Also drops the usage entry stored under the bare package name,
                                // which compareWith consults first while sortByUsage is set.
                                usageData.remove(packageName);
                            }
                        }
                        PinStore.removePackage(packageName);
                        AutoSleepApps.removeApp(packageName);
                    } else { // update
                        // fillFromPackage resets activityName to "" and key to the package name,
                        // so the old activity name is put back and the key recomputed. Example:
                        // key "a.b,a.b.Main" becomes "a.b" after the fill, the activity is
                        // restored, the key is nulled, and getKey returns "a.b,a.b.Main" again.
                        // The event is dispatched for each item even when the package lookup
                        // fails.
                        for (i = 0; i < aiList.size(); i++) {
                            try {
                                PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                                if (packageInfo != null) {
                                    AppItem ap = aiList.get(i);
                                    String oldActivityName = ap.activityName;
                                    AppItem.fillFromPackage(pm, packageInfo, ap);
                                    ap.activityName = oldActivityName;
                                    ap.key = null;
                                    ap.key = ap.getKey();
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            Event event = new Event(23, new workflow3.AppItem(aiList.get(i).packageName, aiList.get(i).label));
                            WorkflowManager.getInstance().dispatchEvent(event);
                        }
                    }
                } else if (Intent.ACTION_PACKAGE_CHANGED.equals(intent.getAction())) {
                    // Copies the enabled state to every item whose package name matches exactly. A
                    // re-enabled item with an empty activity name takes the class of the launch
                    // intent's component and becomes exported. If the application lookup throws,
                    // applicationInfo stays null and nothing is changed.
                    String packageName = intent.getData().getSchemeSpecificPart();
                    PackageManager pm = context.getPackageManager();
                    ApplicationInfo applicationInfo = null;
                    try {
                        applicationInfo = pm.getApplicationInfo(packageName, AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : 0);
                    } catch (Exception e) {
                    }
                    Intent launchIntent = null;
                    try {
                        launchIntent = pm.getLaunchIntentForPackage(packageName);
                    } catch (Exception e) {
                    }
                    if (applicationInfo != null) {
                        synchronized (installedApps) {
                            for (AppItem appItem : installedApps) {
                                if (appItem.packageName.equals(packageName)) {
                                    appItem.disabled = !applicationInfo.enabled;
                                    if (!appItem.disabled) {
                                        if (AndroidUtils.isEmpty(appItem.activityName)) {
                                            if (launchIntent != null) {
                                                ComponentName componentName = launchIntent.getComponent();
                                                if (componentName != null) {
                                                    appItem.activityName = componentName.getClassName();
                                                    appItem.exported = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (Intent.ACTION_PACKAGES_SUSPENDED.equals(intent.getAction())) {
                    // Cached items are not modified here. One event is dispatched per item of the
                    // package (case-insensitive match).
                    final String packageName = intent.getData().getSchemeSpecificPart();
                    final ArrayList<AppItem> aiList = new ArrayList<>();
                    synchronized (installedApps) {
                        for (AppItem ap : installedApps) {
                            if (ap != null && ap.packageName.equalsIgnoreCase(packageName)) {
                                aiList.add(ap);
                            }
                        }
                    }
                    for (int i = 0; i < aiList.size(); i++) {
                        Event event = new Event(22, new workflow3.AppItem(aiList.get(i).packageName, aiList.get(i).label));
                        WorkflowManager.getInstance().dispatchEvent(event);
                    }
                }
            } finally {
                if (FooApp.progressHandle != null) {
                    FooApp.progressHandle.onTaskEnd();
                }
            }
        }
    };

    /**
     * A stored preferred handler: the target package and class, a type, optional extra text, a Y/N
     * flag and a checked state. Entries whose type is "N" are left out of getIntentPrefs and
     * getAppPrefs.
     */
    public static class PreferEntry {
        public String key;
        public String type;
        public String pkg;
        public String cls;
        public String extra;
        public String flag = "N";
        public boolean checked = false;

        public PreferEntry(String type, String pkg, String cls, String extra, String flag) {
            this.type = type;
            this.pkg = pkg;
            this.cls = cls;
            this.extra = extra;
            // A null flag keeps the default "N", so entries read from lines without a flag field
            // stay unflagged.
            if (flag != null)
                this.flag = flag;
        }

        /**
         * Compares type, pkg and cls ignoring case, flag null-tolerantly, and checked exactly.
         * extra and key are not compared. setPref uses this to skip rewriting the file when
         * nothing relevant changed.
         */
        public boolean sameAs(PreferEntry entry) {
            if (type.equalsIgnoreCase(entry.type)
                    && pkg.equalsIgnoreCase(entry.pkg)
                    && cls.equalsIgnoreCase(entry.cls)
                    && AndroidUtils.equalsIgnoreCaseNullable(flag, entry.flag)
                    && checked == entry.checked)
                return true;
            return false;
        }

        /**
         * Only "Y", in any case, counts as flagged. Null and every other value do not.
         */
        public boolean isFlagged() {
            return flag != null && flag.equalsIgnoreCase("Y");
        }
    }

    /**
     * Serializes the body of init. The unsynchronized loaded check in init avoids taking this lock
     * once the catalog is built.
     */
    private static Object loadLock = new Object();

    /**
     * Read by compareWith while Collections.sort runs. searchInternal and buildAppList switch
     * sortByUsage (and sortByTime) on for their sort and back off after it. sortLock guards the
     * sortMode and searchMode changes made in toAppItems and getSuggestions.
     */
    private static boolean sortByUsage = false;
    private static boolean sortByTime = false;
    public static boolean sortByName = false;
    public static boolean searchMode = false;
    public static int sortMode = 0;
    public static Object sortLock = new Object();

    /**
     * Double-checked on loaded. A call that finds loaded already set inside the lock returns
     * without the setting reconciliation at the end; a call that built the catalog, or whose build
     * threw, still runs it.
     */
    public static void init(final Context context) {
        if (!loaded) {

            synchronized (loadLock) {
                if (loaded)
                    return;
                try {
                    synchronized (installedApps) {
                        // All six collections are cleared together so that a rebuild after release
                        // starts from empty.
                        installedApps.clear();
                        recentPackages.clear();
                        homeApps.clear();
                        extraApps.clear();
                        appByKey.clear();
                        packageCounts.clear();
                    }
                    ActivityManager mngr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    // Asks for at most 40 recent tasks. Entries whose base intent is null are
                    // skipped.
                    List<ActivityManager.RecentTaskInfo> taskList = mngr.getRecentTasks(40, 0);
                    if (taskList != null) {
                        for (int i = 0; i < taskList.size(); i++) {
                            ActivityManager.RecentTaskInfo t = taskList.get(i);
                            if (t != null && t.baseIntent != null) {
                                recentPackages.add(t.baseIntent.getComponent().getPackageName());
                            }
                        }
                    }
                    PackageManager mPackageManager = context.getPackageManager();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    List<ResolveInfo> resolves = mPackageManager.queryIntentActivities(
                            intent, AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : 0);
                    // Home activities are loaded first because the launcher pass below calls
                    // isHomeActivity.
                    synchronized (homeApps) {
                        for (ResolveInfo r : resolves) {
                            AppItem ai = AppItem.fromResolveInfo(mPackageManager, r, r.activityInfo.exported);
                            if (ai != null)
                                homeApps.add(ai);
                        }
                    }

                    intent = new Intent();
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    resolves = mPackageManager.queryIntentActivities(
                            intent, AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : 0);

                    synchronized (installedApps) {
                        for (ResolveInfo r : resolves) {
                            // The exported flag is false for non-exported activities and for
                            // activities that are also home activities, so search hides both
                            // unless includeHidden is passed.
                            AppItem ai = AppItem.fromResolveInfo(mPackageManager, r,
                                    r.activityInfo.exported && (!isHomeActivity(r.activityInfo.packageName, r.activityInfo.name)));
                            if (ai != null) {
                                installedApps.add(ai);
                                appByKey.put(ai.getKey(), ai);
                                int count = TypedMap.getIntFrom(packageCounts, ai.packageName, 0);
                                packageCounts.put(ai.packageName, count + 1);
                            }
                        }
                    }

                    // For each installed package, a case-insensitive match against any cached item
                    // sets only the disabled flag; otherwise a package-only item is added.
                    // Example: a package that already has a launcher entry is skipped, while a
                    // package with no launcher activity gets an item keyed by its package name.
                    List<PackageInfo> ps = mPackageManager.getInstalledPackages(0);

                    synchronized (installedApps) {
                        for (PackageInfo pi : ps) {
                            boolean update = false;
                            for (AppItem appItem : installedApps) {
                                if (pi.packageName.equalsIgnoreCase(appItem.packageName)) {
                                    update = true;
                                    if (!pi.applicationInfo.enabled)
                                        appItem.disabled = true;
                                    break;
                                }
                            }

                            if (update)
                                continue;

                            if (pi.packageName.startsWith("com.samsung.festival.chinadefault.theme"))
                                continue;

                            if (!update) {

                                AppItem item = AppItem.fromPackage(mPackageManager, pi);
                                if (item != null) {
                                    installedApps.add(item);
                                    appByKey.put(item.getKey(), item);
                                    int count = TypedMap.getIntFrom(packageCounts, item.packageName, 0);
                                    packageCounts.put(item.packageName, count + 1);
                                    if (!pi.applicationInfo.enabled)
                                        item.disabled = true;
                                }
                            }
                        }
                    }
                    // Registered only after the lists are filled, so broadcasts handled by the
                    // receiver update a complete catalog.
                    FooActionReceiver.addListener(6, receiver);
                    // Also runs when the build throws. In that case loaded stays false and the
                    // next init call rebuilds from scratch.
                    AndroidUtils.forceGc();
                    loaded = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    AndroidUtils.forceGc();
                }
            }
            // hasPackage consults packageCounts, so the setting follows what the cache holds
            // rather than a fresh package manager lookup.
            boolean wechatInstalled = hasPackage("com.tencent.mm");
            if (wechatInstalled != AppSettings2.getInstance().getBoolean("wechat_installed", false)) {
                AppSettings2.getInstance().setBooleanPref("wechat_installed", wechatInstalled);
            }
        }

    }

    /**
     * Case-insensitive scan over the package-count keys, held under the installedApps lock.
     */
    public static boolean hasPackage(String pa) {
        synchronized (installedApps) {
            for (String key : packageCounts.keySet()) {
                if (key.equalsIgnoreCase(pa))
                    return true;
            }
        }
        return false;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Both the package name and the activity name must match, ignoring case.
     */
    public static boolean isHomeActivity(String packageName, String activityName) {
        synchronized (homeApps) {
            for (AppItem ai : homeApps) {
                if (ai.packageName.equalsIgnoreCase(packageName) && ai.activityName.equalsIgnoreCase(activityName))
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns false the first time a package is seen and true on every later call with the same
     * map. With excludeHidden, only the first item of each package survives. For example, a
     * package with activities A and B keeps A and skips B.
     */
    private static boolean isHiddenOnce(TypedMap hiddenMap, String packageName) {
        if (hiddenMap.getBooleanOr(packageName, false)) {
            return true;
        }
        hiddenMap.putValue(packageName, true);
        return false;
    }

    /**
     * First tries the label and initials through ArrayUtils.contains with its flag set to true.
     * Otherwise the ideographic full stop is turned into '.', and a dot that is neither first nor
     * last qualifies the query for the prefix test. "com.ex" qualifies; ".com" and "com." do not.
     */
    public static boolean isWorkflowEntry(AppItem aItem, String search) {
        boolean found = false;
        if (ArrayUtils.contains(aItem.initials, search, true)
                || ArrayUtils.contains(aItem.label, search, true)) {
            found = true;
        }
        if (!found) {
            search = search.replaceAll("。", ".");
            int idx = search.indexOf(".");
            if (idx > 0 && idx < search.length() - 1) {
                // a dotted query is matched as a package name prefix
                found = aItem.packageName.startsWith(search);
            }
        }

        return found;
    }

    /**
     * Same as searchInternal with home activities left out.
     */
    public static List<AppItem> search(String search, boolean rightToLeft, int[] size,
                                       boolean includeSelf, boolean includeExtra, boolean excludeHidden, boolean includeHidden) {

        return searchInternal(search, rightToLeft, size, includeSelf, includeExtra, excludeHidden, includeHidden, false);
    }

    /**
     * The result has up to three parts: pinned items prepended at the front, sorted matches, then,
     * when rightToLeft is set, the sorted non-matching items. An empty or null query matches every
     * item that passes the filters; a single character is matched against initials only; longer
     * queries are matched as substrings of the lowercased label, pinyin or initials.
     */
    public static List<AppItem> searchInternal(String search, boolean rightToLeft, int[] size,
                                               boolean includeSelf, boolean includeExtra, boolean excludeHidden, boolean includeHidden, boolean includeHomeApps) {
        List<AppItem> apps = new ArrayList<>();
        TypedMap hiddenPackages = new TypedMap();
        ArrayList<AppItem> caredApps = new ArrayList<>();
        List<AppItem> candidates;
        String selfPackageName = FooApp.context.getPackageName();

        // sortByUsage is switched on for this call unless name sorting is active, and switched
        // back off before returning. It also decides whether pinned items are held aside.
        if (!sortByName) {
            sortByUsage = true;
        }

        List<AppItem> hiddenApps = null;

        synchronized (installedApps) {
            if (search == null || search.length() == 0) {
                for (AppItem appItem : installedApps) {
                    if (excludeHidden && isHiddenOnce(hiddenPackages, appItem.packageName))
                        continue;
                    if (!includeSelf) {
                        if (appItem.packageName.equals(selfPackageName))
                            continue;
                    }
                    if (!includeHidden) {
                        if (!appItem.exported)
                            continue;
                    }

                    // Items that PinStore finds pinned in mode 0 go to caredApps. They skip
                    // sorting and are put at the front at the end.
                    if (sortByUsage && (PinStore.findAppPinId(appItem.packageName, appItem.activityName, 0) >= 0)) {
                        caredApps.add(appItem);
                    } else
                        apps.add(appItem);
                    // Scores are cleared so that a value left over from an earlier scored search
                    // cannot affect this sort.
                    appItem.score = 0;
                }
                if (includeExtra) {
                    for (AppItem appItem : extraApps) {
                        if (sortByUsage && (PinStore.findAppPinId(appItem.packageName, appItem.activityName, 0) >= 0)) {
                            caredApps.add(appItem);
                        } else
                            apps.add(appItem);
                        appItem.score = 0;
                    }
                }
            } else {
                // A new list is built when extra apps are wanted, so installedApps itself is never
                // modified. Otherwise the cached list is read directly under its lock.
                if (includeExtra) {
                    candidates = new ArrayList<>();
                    candidates.addAll(installedApps);
                    candidates.addAll(extraApps);
                } else
                    candidates = installedApps;

                search = search.toLowerCase();
                int searchLen = search.length();
                hiddenApps = new ArrayList<>();
                for (AppItem appItem : candidates) {
                    // Example: in searchMode, query "w" gives an item with initials "wx" score 100
                    // and one with initials "xw" score 50. An item without a "w" in its initials
                    // can only land in the non-matching tail.
                    if (searchLen == 1) {
                        if (appItem.initials != null && appItem.initials.contains(search)) {
                            if (excludeHidden && isHiddenOnce(hiddenPackages, appItem.packageName))
                                continue;
                            if (!includeSelf) {
                                if (appItem.packageName.equals(selfPackageName))
                                    continue;
                            }
                            if (!includeHidden) {
                                if (!appItem.exported)
                                    continue;
                            }
                            if (searchMode) {
                                if (appItem.initials != null && appItem.initials.startsWith(search))
                                    appItem.score = 100;
                                else
                                    appItem.score = 50;
                            } else
                                appItem.score = 0;
                            apps.add(appItem);
                            continue;
                        }
                        // The filters are evaluated in order, so isHiddenOnce is reached only when
                        // rightToLeft is set and excludeHidden is true. Any package it sees there
                        // counts as already seen for later items.
                        if (rightToLeft && (!excludeHidden || !isHiddenOnce(hiddenPackages, appItem.packageName))
                                && (includeSelf || !appItem.packageName.equals(selfPackageName))
                                && (includeHidden || appItem.exported)) {
                            appItem.score = 0;
                            hiddenApps.add(appItem);
                        }
                        continue;
                    }

                    boolean matched = false;
                    if (appItem.lowerLabel.contains(search) ||
                            (appItem.pinyin != null && appItem.pinyin.contains(search))
                            || (appItem.initials != null && appItem.initials.contains(search)))
                        matched = true;
                    if (!matched) {
                        // unmatched apps are appended after the matches
                        if (rightToLeft && (!excludeHidden || !isHiddenOnce(hiddenPackages, appItem.packageName))
                                && (includeSelf || !appItem.packageName.equals(selfPackageName))
                                && (includeHidden || appItem.exported)) {
                            appItem.score = 0;
                            hiddenApps.add(appItem);
                        }
                        continue;
                    }

                    // The filters run after the match test, so isHiddenOnce only records packages
                    // whose items matched.
                    if (excludeHidden && isHiddenOnce(hiddenPackages, appItem.packageName))
                        continue;
                    if (!includeSelf) {
                        if (appItem.packageName.equals(selfPackageName))
                            continue;
                    }
                    if (!includeHidden) {
                        if (!appItem.exported)
                            continue;
                    }

                    // Example: query "ca" against label "Calendar" scores 100 through the
                    // lowercased-label prefix, while "Pocket Cal" contains "ca" but starts with
                    // none of the three forms and scores 50. Outside searchMode every score is 0
                    // and usage decides the order.
                    if (searchMode) {
                        if (appItem.initials != null && appItem.initials.startsWith(search))
                            appItem.score = 100;
                        else if (appItem.pinyin != null && appItem.pinyin.startsWith(search)) {
                            appItem.score = 100;
                        } else if (appItem.lowerLabel != null && appItem.lowerLabel.startsWith(search))
                            appItem.score = 100;
                        else
                            appItem.score = 50;
                    } else
                        appItem.score = 0;
                    apps.add(appItem);
                }
            }
        }

        // Home activities are appended with score 0 and bypass every filter, including the query.
        if (includeHomeApps) {
            synchronized (homeApps) {
                for (AppItem item : homeApps) {
                    item.score = 0;
                    apps.add(item);
                }
            }
        }

        // Any exception thrown while sorting is ignored, and the list is returned in whatever
        // order it is left.
        try {
            Collections.sort(apps);
        } catch (Exception e) {
        }
        // size[0] counts only the sorted matches, home activities included. It leaves out the
        // non-matching tail and the pinned items.
        if (size != null)
            size[0] = apps.size();

        if (hiddenApps != null && hiddenApps.size() > 0 && rightToLeft) {
            try {
                Collections.sort(hiddenApps);
            } catch (Exception e) {
            }

            for (AppItem h : hiddenApps) {
                apps.add(h);
            }
        }

        if (!sortByName)
            sortByUsage = false;

        // Each pinned item is inserted at index 0, so their order is reversed at the front:
        // caredApps [p1, p2] yields p2, p1, then the rest.
        for (int i = 0; i < caredApps.size(); i++) {
            apps.add(0, caredApps.get(i));
        }

        return apps;
    }

    /**
     * A new list holding the same AppItem objects, so changes to an item are visible to the cache.
     */
    public static List<AppItem> getAllApps() {
        ArrayList<AppItem> list = new ArrayList<>();
        list.addAll(installedApps);
        return list;
    }

    /**
     * Resolves an explicit component with flags 0 and returns whatever the package manager gives.
     */
    public static ResolveInfo resolveActivity2(Context context, String packageName, String className) {
        Intent intent = new Intent();
        intent.setClassName(packageName, className);
        PackageManager pm = context.getPackageManager();
        return pm.resolveActivity(intent, 0);
    }

    /**
     * The swap and the usage loading run later on the main handler's thread, not in the caller.
     * Usage for each extra item is loaded into the map of the given mode, and the passed list
     * itself becomes extraApps.
     */
    public static void setExtraApps(final List<AppItem> apps, final int mode) {
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                extraApps = apps;
                for (int i = 0; i < apps.size(); i++) {
                    loadUsage(apps.get(i).getKey(), mode);
                }
            }
        });
    }

    /**
     * Exported installed items other than this app are sorted by usage with time first. Extra apps
     * are inserted by mode-0 usage time. The leading items of the first package, excluded items
     * and "Workflow____" activities are then dropped.
     */
    public static List<AppItem> buildAppList(List<AppItem> excludeList, String firstPackage, String preferPackage) {
        List<AppItem> appListInternal = new ArrayList<>();
        String selfPackageName = FooApp.context.getPackageName();

        synchronized (installedApps) {
            for (AppItem ai : installedApps) {
                if (ai.exported && !ai.packageName.equals(selfPackageName)) {
                    appListInternal.add(ai);
                }
            }
        }
        // With both flags on, compareWith ignores favorites and compares time before rank. Both
        // flags are cleared right after the sort.
        sortByUsage = true;
        sortByTime = true;
        try {
            Collections.sort(appListInternal);
        } catch (Exception e) {
        }
        sortByTime = false;
        sortByUsage = false;

        synchronized (extraApps) {
            for (AppItem item : extraApps) {
                HashMap<String, UsageStat> usageData;
                synchronized (usageMap) {
                    usageData = usageMap.get(0);
                    if (usageData == null) {
                        usageData = new HashMap<String, UsageStat>();
                        usageMap.put(0, usageData);
                    }
                }
                // Extra items without a mode-0 entry under their package name are left out. Others
                // go before the first item that has no usage or an older time. Example: an extra
                // with time 500 and list times 900 and 300 is inserted at index 1.
                UsageStat extraUsage = usageData.get(item.packageName);
                if (extraUsage == null)
                    continue;
                int i = 0;
                for (i = 0; i < appListInternal.size(); i++) {
                    UsageStat usage = usageData.get(appListInternal.get(i).packageName);
                    if (usage == null || extraUsage.time > usage.time) {
                        appListInternal.add(i, item);
                        break;
                    }
                }
                // Reached only when no insertion happened in the loop, so the extra item goes to
                // the end.
                if (i >= appListInternal.size()) {
                    appListInternal.add(item);
                }
            }
        }

        List<AppItem> list = new ArrayList<>();
        // A non-empty preferPackage takes the place of firstPackage.
        if (!AndroidUtils.isEmpty(preferPackage)) {
            firstPackage = preferPackage;
        }
        // Only the leading run of items from that package is skipped; after the first other
        // package, later items of it are kept. Example: packages [A, A, B, A] with firstPackage A
        // give [B, A].
        boolean first = true;
        for (AppItem item : appListInternal) {
            boolean found = false;
            if (first) {
                if (item.packageName.equalsIgnoreCase(firstPackage)) {
                    continue;
                }
                first = false;
            }
            if (excludeList != null) {
                for (AppItem el : excludeList) {
                    if (item.packageName.equalsIgnoreCase(el.packageName)
                            && item.activityName.equalsIgnoreCase(el.activityName)) {
                        found = true;
                        break;
                    }
                }
            }

            // Activities whose name starts with "Workflow____" are always excluded, whatever
            // excludeList holds.
            if (item.activityName.startsWith("Workflow____"))
                found = true;
            if (!found)
                list.add(item);
        }
        return list;
    }

    /**
     * Keeps at most one item per package and drops items PinStore marks hidden in mode 0. The
     * literal "fvpluginpkgname_app" package is kept only as the first entry. The list stops at 38
     * items.
     */
    public static List<AppItem> buildLimitedList(List<AppItem> excludeList, String firstPackage, String preferPackage) {
        List<AppItem> appListInternal = buildAppList(excludeList, firstPackage, preferPackage);
        List<AppItem> list = new ArrayList<>();
        HashMap<String, Boolean> hiddenPackages = new HashMap<>();
        int count = 0;
        for (AppItem item : appListInternal) {

            if (PinStore.isAppHidden(item.packageName, item.activityName, 0)) {
                continue;
            }

            if (item.packageName.equals("fvpluginpkgname_app") && list.size() > 0) {
                continue;
            }

            // The cap is checked before the duplicate test, and count grows only when an item is
            // added, so exactly the first 38 distinct packages that pass are kept.
            if (count >= 38) {
                break;
            }
            if (TypedMap.getBooleanFrom(hiddenPackages, item.packageName, false)) {
                continue;
            }
            hiddenPackages.put(item.packageName, true);
            list.add(item);
            count++;
        }

        hiddenPackages.clear();

        return list;
    }

    /**
     * Returns null, not an empty list, when no activity answers the create-shortcut action or none
     * yields an item.
     */
    public static List<AppItem> getShortcutActivities() {
        Intent shortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        PackageManager pm = FooApp.context.getPackageManager();
        ArrayList<AppItem> items = null;
        int flags = AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : 0;
        for (ResolveInfo res : pm.queryIntentActivities(shortcutIntent, flags)) {
            AppItem aItem = AppItem.fromResolveInfo(pm, res, res.activityInfo.exported);
            if (aItem != null) {
                if (items == null)
                    items = new ArrayList<>();
                items.add(aItem);
            }
        }
        return items;
    }

    private static Uri toUri(String path) {
        Uri uri;
        // A path starting with "/" becomes a file URI, anything else is parsed as a URI string.
        if (path != null && path.startsWith("/"))
            uri = Uri.fromFile(new File(path));
        else
            uri = Uri.parse(path);
        return uri;
    }

    public static final String getPreferKey(Intent intent, String path) {
        // share intents are keyed by mime type with a "---" prefix
        if (intent != null && (Intent.ACTION_SEND.equals(intent.getAction())
                || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))) {
            return "---" + intent.getType();
        }
        if (path != null && path.startsWith("market://details?id=")) {
            return "market://";
        }
        return FileTypes.getExtension(path);
    }

    /**
     * An empty mime type is derived from the path. A wildcard type with an empty path returns the
     * full app list instead (search with no query, rightToLeft set, self included).
     */
    private static List<AppItem> queryByAction(Context context, String path, String action, String mimeType) {
        if (AndroidUtils.isEmpty(mimeType))
            mimeType = FileTypes.getMimeType(path);

        if ("*/*".equals(mimeType) && AndroidUtils.isEmpty(path)) {
            return search(null, true, null, true, false, false, false);
        }

        Intent intent = new Intent();
        intent.setAction(action);
        intent.setDataAndType(toUri(path), mimeType);
        PackageManager pm = context.getPackageManager();
        int flags = AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : 0;
        List<ResolveInfo> resolves = pm.queryIntentActivities(intent, flags);
        // The action string is stored as each item's category.
        return toAppItems(context, resolves, action, false, 0);
    }

    /**
     * Unless hiddenProcess is set, non-exported activities are skipped. Usage for each item is
     * loaded into the map of the given mode before sorting, so compareWith can rank by it.
     * sortMode is set to the mode under sortLock and restored to 0 after the sort.
     */
    private static List<AppItem> toAppItems(Context context, List<ResolveInfo> resolves, String key, boolean hiddenProcess, int mode) {
        List<AppItem> list = new ArrayList<>();
        for (ResolveInfo r : resolves) {
            if (!hiddenProcess && !r.activityInfo.exported)
                continue;
            PackageManager pm = context.getPackageManager();
            AppItem ai = AppItem.fromResolveInfo(pm, r, r.activityInfo.exported);
            if (ai != null) {
                if (key != null) {
                    ai.category = key;
                }

                list.add(ai);
                loadUsage(ai.getKey(), mode);
            }
        }
        synchronized (sortLock) {
            sortMode = mode;
            try {
                Collections.sort(list);
            } catch (Exception e) {
            }
            sortMode = 0;
        }
        return list;
    }

    /**
     * Same resolution and sort as queryByAction but for a caller-built intent, and no category is
     * assigned.
     */
    public static List<AppItem> queryIntent(Context context, Intent intent, int mode) {
        PackageManager pm = context.getPackageManager();
        int flags = AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : 0;
        List<ResolveInfo> resolves = pm.queryIntentActivities(intent, flags);
        return toAppItems(context, resolves, null, false, mode);
    }

    public static List<AppItem> getViewActivities(Context context, String path, String mimeType) {
        return queryByAction(context, path, Intent.ACTION_VIEW, mimeType);
    }

    public static List<AppItem> getEditActivities(Context context, String path, String mimeType) {
        return queryByAction(context, path, Intent.ACTION_EDIT, mimeType);
    }

    /**
     * Returns items flagged disabled, whether set by init or by the change broadcasts.
     */
    public static List<AppItem> getHiddenApps() {
        List<AppItem> list = new ArrayList<>();
        synchronized (installedApps) {
            for (AppItem ai : installedApps) {
                if (ai.disabled) {
                    list.add(ai);
                }
            }
        }
        return list;
    }

    /**
     * One entry per line, fields joined by "______": key, type, pkg, cls, then optional extra,
     * flag and checked.
     */
    static private String prefsFileName = "PreferActivity";
    static private HashMap<String, PreferEntry> prefs = new HashMap<>();
    static private boolean prefsLoaded = false;

    /**
     * A missing file counts as success and leaves the map as it is. Lines with 4 to 7 fields are
     * parsed and others skipped. Since split drops only trailing empty fields, a saved line
     * "k______t______p______c____________N______0" yields 7 fields with extra "". Any exception
     * returns false, so callers try again on their next call.
     */
    private static boolean loadPrefs(Context context) {
        try {
            File dir = context.getFilesDir();

            if (dir == null)
                return false;

            File configFile = new File(dir.getAbsolutePath() + "/" + prefsFileName);
            if (!configFile.exists())
                return true;
            FileInputStream fstream = new FileInputStream(configFile);
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            synchronized (prefs) {
                prefs.clear();
                while ((strLine = br.readLine()) != null) {
                    String[] data = strLine.split("______");
                    PreferEntry entry = null;
                    if (4 == data.length) {
                        entry = new PreferEntry(data[1], data[2], data[3], null, null);
                    } else if (5 == data.length) {
                        entry = new PreferEntry(data[1], data[2], data[3], data[4], null);
                    } else if (6 == data.length) {
                        entry = new PreferEntry(data[1], data[2], data[3], data[4], data[5]);
                    } else if (7 == data.length) {
                        entry = new PreferEntry(data[1], data[2], data[3], data[4], data[5]);
                        // Only "1", in the seventh field, marks the entry checked.
                        entry.checked = (data[6].equalsIgnoreCase("1"));
                    }
                    if (entry != null) {
                        entry.key = data[0];
                        prefs.put(entry.key, entry);
                    }
                }
            }

            in.close();
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unregisters the receiver, then re-runs init, which clears and rebuilds every list and
     * registers the receiver again. Exceptions are ignored.
     */
    public static void release() {
        try {
            loaded = false;
            FooActionReceiver.removeListener(6, receiver);
            init(FooApp.context);
        } catch (Exception e) {
        }
    }

    /**
     * Synchronized on the class. The activity name is stored in the action handler under the
     * package name for the given mode.
     */
    public static synchronized void recordUsage(String packageName, String activityName, int usageMode) {
        FooApp.actionHandler.putStringOption(packageName, activityName, usageMode);
    }

    /**
     * Loads the file on first use. The key is lowercased with the default locale, the same way
     * setPref stores it. An entry whose target package is not in the cache is returned as null,
     * for example after that package has been uninstalled.
     */
    public static PreferEntry getPref(Context context, String key) {
        if (!prefsLoaded)
            if (loadPrefs(context))
                prefsLoaded = true;

        if (key == null)
            return null;

        key = key.toLowerCase(Locale.getDefault());
        PreferEntry p = null;
        synchronized (prefs) {
            p = prefs.get(key);
        }
        // The entry is kept only when its package is still in the cache.
        return p != null && !hasPackage(p.pkg) ? null : p;
    }

    /**
     * Returns share-intent entries, keyed with the "---" prefix, whose type is not "N" and whose
     * pkg matches a cached item key. Returns null rather than an empty list when none qualify.
     */
    public static List<PreferEntry> getIntentPrefs() {
        List<PreferEntry> entriesList = null;
        if (!prefsLoaded) {
            if (loadPrefs(FooApp.context))
                prefsLoaded = true;
        }

        synchronized (prefs) {
            for (String key : prefs.keySet()) {
                if (!key.startsWith("---"))
                    continue;
                PreferEntry e = prefs.get(key);
                if ("N".equalsIgnoreCase(e.type))
                    continue;
                if (findItemByKeyPrefix(e.pkg) == null) {
                    continue;
                }

                if (entriesList == null)
                    entriesList = new ArrayList<>();
                entriesList.add(e);
            }
        }
        return entriesList;
    }

    /**
     * The counterpart of getIntentPrefs, for keys without the "---" prefix, with the same type and
     * cached-item checks and the same null result.
     */
    public static List<PreferEntry> getAppPrefs() {
        List<PreferEntry> entriesList = null;
        if (!prefsLoaded) {
            if (loadPrefs(FooApp.context))
                prefsLoaded = true;
        }
        synchronized (prefs) {
            for (String key : prefs.keySet()) {
                if (key.startsWith("---"))
                    continue;
                PreferEntry e = prefs.get(key);
                if ("N".equalsIgnoreCase(e.type))
                    continue;
                if (findItemByKeyPrefix(e.pkg) == null) {
                    continue;
                }

                if (entriesList == null)
                    entriesList = new ArrayList<>();
                entriesList.add(e);
            }
        }
        return entriesList;
    }

    /**
     * Deletes the file and rewrites the whole map. extra is always written, as "" when null; the
     * flag only when non-null; checked always, as 1 or 0. Write errors are ignored.
     */
    private static void savePrefs(Context context) {
        File dir = context.getFilesDir();

        if (dir == null)
            return;

        File configFile = new File(dir.getAbsolutePath() + "/" + prefsFileName);
        if (configFile.exists()) {
            configFile.delete();
        }

        try {
            FileWriter fw = new FileWriter(configFile);
            BufferedWriter bw = new BufferedWriter(fw);
            synchronized (prefs) {
                Set<java.util.Map.Entry<String, PreferEntry>> entries = prefs.entrySet();
                for (Map.Entry<String, PreferEntry> entry : entries) {
                    String key = entry.getKey();
                    PreferEntry pref = entry.getValue();
                    bw.write(key + "______" + pref.type + "______" + pref.pkg + "______" + pref.cls);
                    bw.write("______" + (pref.extra != null ? pref.extra : ""));
                    if (pref.flag != null)
                        bw.write("______" + pref.flag);
                    bw.write("______" + (pref.checked ? "1" : "0"));
                    bw.write("\r\n");
                }
            }
            bw.flush();
            bw.close();
        } catch (Exception e) {
        }
    }

    /**
     * Lowercases the key under the prefs lock. A null pref removes the entry; an entry that sameAs
     * finds equal to the stored one returns before anything is written; otherwise the key is set
     * on the entry, it is stored, and the file is rewritten.
     */
    public static void setPref(Context context, String key, PreferEntry pref) {
        if (key == null || key.length() == 0)
            return;

        synchronized (prefs) {
            key = key.toLowerCase(Locale.getDefault());
            if (pref == null) {
                prefs.remove(key);
            } else {
                PreferEntry old = prefs.get(key);
                if (old != null) {
                    if (old.sameAs(pref))
                        return;
                }
                pref.key = key;
                prefs.put(key, pref);
            }
            savePrefs(context);
        }
    }

    /**
     * Sorts by the usage map of the given mode, then puts sortMode back to 0.
     */
    public static void sortList(List<AppItem> list, int mode) {
        sortMode = mode;
        try {
            Collections.sort(list);
        } catch (Exception e) {
        }
        sortMode = 0;
    }

    /**
     * Creates the mode's map and the key's entry when missing. group is set only when the entry is
     * created, and time and rank are always overwritten.
     */
    public static void setUsage(String key, long time, int rank, int mode) {
        synchronized (usageMap) {
            HashMap<String, UsageStat> usageData = usageMap.get(mode);
            if (usageData == null) {
                usageData = new HashMap<String, UsageStat>();
                usageMap.put(mode, usageData);
            }
            UsageStat usageStat = usageData.get(key);
            if (usageStat == null) {
                usageStat = new UsageStat();
                usageStat.group = mode;
                usageData.put(key, usageStat);
            }
            usageStat.time = time;
            usageStat.rank = rank;
        }
    }

    /**
     * Creates entries the same way setUsage does, then reads time and rank from the action handler
     * under the item key. If a read throws, the entry keeps its earlier values, which are zeros
     * for a new entry.
     */
    private static void loadUsage(String key, int mode) {
        synchronized (usageMap) {
            HashMap<String, UsageStat> usageData = usageMap.get(mode);
            if (usageData == null) {
                usageData = new HashMap<String, UsageStat>();
                usageMap.put(mode, usageData);
            }
            UsageStat usageStat = usageData.get(key);
            if (usageStat == null) {
                usageStat = new UsageStat();
                usageStat.group = mode;
                usageData.put(key, usageStat);
            }
            try {
                usageStat.time = FooApp.actionHandler.getLongOption(key, mode);
                usageStat.rank = FooApp.actionHandler.getIntOption(key, mode);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns null when the mode has no map or the key has no entry. Unlike the other usage
     * methods it creates nothing.
     */
    public static final UsageStat getUsage(String key, int mode) {
        synchronized (usageMap) {
            HashMap<String, UsageStat> usageData = usageMap.get(mode);
            if (usageData == null) {
                return null;
            }

            return usageData.get(key);
        }
    }

    public static void addListener(DataCallback cb) {
        synchronized (listeners) {
            listeners.add(cb);
        }
    }

    public static void removeListener(DataCallback cb) {
        synchronized (listeners) {
            listeners.remove(cb);
        }
    }

    /**
     * Matches exported items whose lowercased label contains the name or, in a Chinese locale,
     * whose pinyin equals the name's pinyin ignoring case. The prefix and suffix pass runs only
     * when nothing matched. A package with several matching items appears once per item.
     */
    public static List<String> findPackagesByName(String name) {
        if (name == null)
            return null;

        String pyName = null;
        if (LocaleUtils.isChineseLocale()) {
            pyName = OnOpenFileChooserListener.toPinyin(name).pinyin;
        }
        List<String> list = new ArrayList<>();
        synchronized (installedApps) {
            for (AppItem appItem : installedApps) {
                if (appItem.lowerLabel.contains(name.toLowerCase()) && appItem.exported) {
                    list.add(appItem.packageName);
                } else if (pyName != null && appItem.pinyin != null && pyName.toLowerCase().equalsIgnoreCase(appItem.pinyin.toLowerCase()) && appItem.exported) {
                    list.add(appItem.packageName);
                }
            }

            if (list.size() == 0) {
                for (AppItem appItem : installedApps) {
                    if ((appItem.lowerLabel.startsWith(name.toLowerCase()) || appItem.lowerLabel.endsWith(name.toLowerCase())) && appItem.exported) {
                        list.add(appItem.packageName);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Empties the in-memory map and deletes the file under the prefs lock. prefsLoaded is not
     * changed.
     */
    public static void clearPrefs(Context context) {
        synchronized (prefs) {
            prefs.clear();
            File dir = context.getFilesDir();

            if (dir == null)
                return;

            File configFile = new File(dir.getAbsolutePath() + "/" + prefsFileName);
            if (configFile.exists()) {
                configFile.delete();
            }

        }
    }

    /**
     * searchMode is on only for non-empty text. The search runs with rightToLeft set, extra apps
     * included and self left out. Every use of the shared flags happens under sortLock.
     */
    public static List<AppItem> getSuggestions(String text, int[] size, int mode) {
        List<AppItem> list = null;
        synchronized (sortLock) {
            searchMode = !AndroidUtils.isEmpty(text);
            sortMode = mode;
            list = searchInternal(text, true, size, false, true, false, false, false);
            sortMode = 0;
            searchMode = false;
        }

        List<AppItem> suggestions = new ArrayList<>();
        HashMap<String, Boolean> hiddenPackages = new HashMap<>();
        int count = 0;
        int fvPluginCount = 0;
        for (int i = 0; i < list.size(); i++) {
            AppItem ai = list.get(i);
            // Items of packages starting with "fvpluginpkgname_" that are "Workflow____"
            // activities are skipped. Unpinned ones are counted, and once the count passes 3 every
            // further item of such packages is dropped, pinned or not.
            if (ai.packageName != null && ai.packageName.startsWith("fvpluginpkgname_")) {
                if (ai.activityName.startsWith("Workflow____"))
                    continue;

                if (PinStore.findAppPinId(ai.packageName, ai.activityName, 0) < 0) {
                    fvPluginCount++;
                }
                if (fvPluginCount > 3)
                    continue;
            }
            // Then hidden items are dropped, and only the first item of each package is kept.
            if (PinStore.isAppHidden(ai.packageName, ai.activityName, 0))
                continue;
            if (TypedMap.getBooleanFrom(hiddenPackages, ai.packageName, false))
                continue;
            count++;
            // count rises before the check, so the loop stops at the 39th qualifying item and
            // returns at most 38.
            if (count > 38) {
                break;
            }
            hiddenPackages.put(ai.packageName, true);
            suggestions.add(ai);
        }
        hiddenPackages.clear();
        return suggestions;
    }

    /**
     * Returns the spelling stored in the cache for a case-insensitive match, or the argument
     * unchanged when there is none.
     */
    public static String getCaseInsensitivePackage(String packageName) {
        String result = packageName;
        synchronized (installedApps) {
            for (String pk : packageCounts.keySet()) {
                if (pk.equalsIgnoreCase(packageName)) {
                    result = pk;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns the activity name of the first exported item with an exact package match, or null.
     * For an exported package-only item that name is "".
     */
    public static String getActivityClass(String packageName) {
        String clsName = null;
        synchronized (installedApps) {
            for (AppItem appItem : installedApps) {
                if (appItem.packageName.equals(packageName)) {
                    if (appItem.exported) {
                        clsName = appItem.activityName;
                        break;
                    }
                }
            }
        }

        return clsName;
    }

    /**
     * Checks the cache for key "package,class", ignoring case, before resolving the explicit
     * component. A resolved item is returned but not added to the cache.
     */
    public static AppItem getItem(PackageManager pm, String packageName, String className) {
        AppItem item = findItemByKey(AndroidUtils.joinWithComma(packageName, className));
        if (item != null)
            return item;
        Intent intent = new Intent();
        intent.setClassName(packageName, className);
        int flags = AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : 0;
        List<ResolveInfo> result = pm.queryIntentActivities(intent, flags);
        if (result != null && result.size() > 0) {
            item = AppItem.fromResolveInfo(pm, result.get(0), result.get(0).activityInfo.exported);
        }
        return item;
    }

    /**
     * Linear, case-insensitive scan. getKey computes and caches a missing key along the way.
     */
    public static AppItem findItemByKey(String itemKey) {
        AppItem found = null;
        synchronized (installedApps) {
            for (AppItem aItem : installedApps) {
                if (aItem.getKey().equalsIgnoreCase(itemKey)) {
                    found = aItem;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * The prefix check is case-sensitive and anchored by a comma, while the equality check ignores
     * case. Example: "com.a" matches "com.a,com.a.Main" and "com.a" but not "com.ab,X".
     */
    public static AppItem findItemByKeyPrefix(String itemKeyPrefix) {
        if (AndroidUtils.isEmpty(itemKeyPrefix))
            return null;

        AppItem found = null;
        synchronized (installedApps) {
            for (AppItem aItem : installedApps) {
                String key = aItem.getKey();
                if (key != null && (key.startsWith(itemKeyPrefix + ",") || key.equalsIgnoreCase(itemKeyPrefix))) {
                    found = aItem;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Ordering depends on AppCache's static sort flags and usage maps, so the same two items can
     * compare differently from one call to the next.
     */
    public static final class AppItem implements Comparable, Cloneable {
        public String packageName;
        public String activityName;
        public String displayName;
        public String label;
        public String versionName;
        public String category;
        public String pinyin;
        public String initials;
        public String lowerLabel;
        public String sourceDir;
        public String[] tokens;
        public int versionCode;
        public boolean favorite = false;
        public boolean disabled = false;
        /**
         * True when the application has FLAG_SYSTEM or its source path lies under /system.
         */
        boolean system;
        /**
         * Set by searchInternal: 100 for prefix matches and 50 for other matches in search mode,
         * otherwise 0. Only compared while searchMode is on.
         */
        public int score = 0;
        public boolean selected = false;
        public boolean exported;
        /** The user profile the app belongs to; the cache lists the current user's apps (0). */
        public int profileId;
        /**
         * Set directly by the factories and recomputed by getKey only when empty, so code that
         * changes activityName must clear it.
         */
        private String key;
        /**
         * PRIMARY strength makes label comparison ignore differences such as case and accents.
         */
        private static Collator collator = Collator.getInstance();

        static {
            collator.setStrength(Collator.PRIMARY);
        }

        public AppItem() {
            packageName = null;
            label = null;
        }

        /**
         * Builds a package-only item. Returns null when fillFromPackage does.
         */
        public static AppItem fromPackage(PackageManager pm, PackageInfo packageInfo) {
            return fillFromPackage(pm, packageInfo, new AppItem());
        }

        /**
         * Returns null for a null info or when no non-empty label can be loaded. A failed pinyin
         * conversion leaves pinyin and initials null. Display name and version come from separate
         * lookups whose failures are ignored.
         */
        public static AppItem fromResolveInfo(PackageManager pm, ResolveInfo info, boolean exported) {
            if (info == null)
                return null;

            AppItem aItem = new AppItem();
            aItem.packageName = info.activityInfo.packageName;
            aItem.activityName = info.activityInfo.name;

            PackageInfo pkgInfo = PackageUtils.getPackageInfo2(pm, aItem.packageName);
            if (pkgInfo != null) {
                aItem.versionName = pkgInfo.versionName;
                aItem.versionCode = pkgInfo.versionCode;
            }
            try {
                ApplicationInfo ai = pm.getApplicationInfo(aItem.packageName, 0);
                aItem.displayName = ai.loadLabel(pm).toString();
            } catch (Exception e) {
            }
            aItem.sourceDir = info.activityInfo.applicationInfo.sourceDir;
            aItem.system = (info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0
                    || aItem.sourceDir != null && aItem.sourceDir.startsWith("/system");
            aItem.key = aItem.packageName + "," + aItem.activityName;
            aItem.exported = exported;
            try {
                aItem.label = info.loadLabel(pm).toString();
                aItem.lowerLabel = aItem.label.toLowerCase();

                OnOpenFileChooserListener.PinyinResult result = OnOpenFileChooserListener.toPinyin(aItem.label);
                if (result != null) {
                    aItem.pinyin = result.pinyin != null ? result.pinyin.toLowerCase() : null;
                    aItem.initials = result.initials.toLowerCase();
                } else {
                    aItem.pinyin = null;
                    aItem.initials = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (aItem.label == null || aItem.label.length() == 0)
                return null;

            return aItem;
        }

        /**
         * Writes into the given item and returns it. The key is set to the package name and
         * activityName to "", which is why the update path restores the activity afterwards. If
         * loading the label fails, an existing non-empty label is kept; otherwise null is
         * returned.
         */
        public static AppItem fillFromPackage(PackageManager pm, PackageInfo packageInfo, AppItem aItem) {
            aItem.sourceDir = packageInfo.applicationInfo.sourceDir;
            aItem.packageName = packageInfo.packageName;
            aItem.versionName = packageInfo.versionName;
            aItem.versionCode = packageInfo.versionCode;
            aItem.activityName = "";
            aItem.key = aItem.packageName;
            aItem.system = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0
                    || aItem.sourceDir != null && aItem.sourceDir.startsWith("/system");
            try {
                aItem.label = pm.getApplicationLabel(packageInfo.applicationInfo).toString();
                aItem.displayName = aItem.label;
            } catch (Exception e) {
                if (AndroidUtils.isEmpty(aItem.label))
                    return null;
            }
            aItem.lowerLabel = aItem.label.toLowerCase();
            try {
                OnOpenFileChooserListener.PinyinResult result = OnOpenFileChooserListener.toPinyin(aItem.label);
                aItem.pinyin = result.pinyin != null ? result.pinyin.toLowerCase() : null;
                aItem.initials = result.initials.toLowerCase();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return aItem;
        }

        @Override
        public AppItem clone() throws CloneNotSupportedException {
            return (AppItem) super.clone();
        }

        /**
         * Copies most fields. favorite, tokens and profileId keep their defaults.
         */
        public AppItem(AppItem ai) {
            this.label = ai.label;
            this.packageName = ai.packageName;
            this.activityName = ai.activityName;
            this.displayName = ai.displayName;
            this.versionName = ai.versionName;
            this.versionCode = ai.versionCode;
            this.system = ai.system;
            this.pinyin = ai.pinyin;
            this.initials = ai.initials;
            this.lowerLabel = ai.lowerLabel;
            this.sourceDir = ai.sourceDir;
            this.key = ai.key;
            this.exported = ai.exported;
            this.category = ai.category;
            this.disabled = ai.disabled;
            this.score = ai.score;
            this.selected = ai.selected;
        }

        /**
         * Order of precedence: the same object or the same package and activity (ignoring case)
         * compare equal; name sort uses only labels; otherwise score in search mode, favorites
         * when not sorting by usage or time, presence of usage, time and rank, recent tasks,
         * non-system before system, then label. Any exception is logged and gives -1.
         */
        public int compareWith(AppItem another) {
            if (another == null)
                return 1;

            try {
                // AppItem does not override hashCode, so this checks Object's hash code as a quick
                // test for the same instance.
                if (hashCode() == another.hashCode())
                    return 0;

                if (packageName.equalsIgnoreCase(another.packageName)
                        && activityName.equalsIgnoreCase(another.activityName)) {
                    return 0;
                }


                if (sortByName) {
                    return collator.compare(label, another.label);
                } else {
                    // A higher score sorts first; equal scores fall through to the next rules.
                    if (searchMode) {
                        final int score = this.score;
                        final int a_score = another.score;
                        if (score > a_score) {
                            return -1;
                        } else if (score < a_score) {
                            return 1;
                        }
                    }
                    if (!sortByUsage && !sortByTime) {
                        if (!this.favorite && another.favorite)
                            return 1;
                        if (this.favorite && !another.favorite)
                            return -1;
                    }

                    HashMap<String, UsageStat> usageData;
                    synchronized (usageMap) {
                        // Looks up the map of the current sortMode and creates an empty one if
                        // missing, so sorting can add a map as a side effect.
                        usageData = usageMap.get(sortMode);
                        if (usageData == null) {
                            usageData = new HashMap<String, UsageStat>();
                            usageMap.put(sortMode, usageData);
                        }
                    }

                    UsageStat dataA = usageData.get(getKey());
                    UsageStat dataB = usageData.get(another.getKey());

                    if (sortByUsage) {
                        // usage per package takes precedence over usage per activity
                        synchronized (usageData) {
                            dataA = usageData.get(packageName);
                            if (dataA == null)
                                dataA = usageData.get(getKey());
                            dataB = usageData.get(another.packageName);
                            if (dataB == null)
                                dataB = usageData.get(another.getKey());
                        }
                    }

                    // An item with a usage record sorts before one without.
                    if (dataA == null && dataB != null)
                        return 1;
                    if (dataA != null && dataB == null)
                        return -1;

                    if (dataA != null && dataB != null) {

                        // With sortByTime, time is compared before rank; otherwise rank comes
                        // first. Example: A with rank 5 and time 100 and B with rank 3 and time
                        // 200 give A first by default but B first with sortByTime.
                        if (sortByTime) {
                            if (dataA.time > dataB.time)
                                return -1;
                            if (dataA.time < dataB.time)
                                return 1;
                        }

                        if (dataA.rank > dataB.rank)
                            return -1;
                        if (dataA.rank < dataB.rank)
                            return 1;

                        if (!sortByTime) {
                            if (dataA.time > dataB.time)
                                return -1;
                            if (dataA.time < dataB.time)
                                return 1;
                        }
                    }

                    // Apps seen in the recent tasks captured at init rank ahead of the others.
                    boolean aAppUsed = recentPackages.contains(packageName);
                    boolean bAppUsed = recentPackages.contains(another.packageName);
                    if (aAppUsed && !bAppUsed)
                        return -1;
                    else if (!aAppUsed && bAppUsed)
                        return 1;

                    // User apps come before system apps, and the collator on labels settles the
                    // rest.
                    if (system && !another.system)
                        return 1;
                    if (!system && another.system)
                        return -1;
                    return collator.compare(label, another.label);
                }
            } catch (Exception e) {
                FileLogger.logException(e);
            }
            return -1;
        }

        /**
         * Computed once: "package,activity", or the bare package name when the activity is empty.
         * Setting key to null or "" makes the next call rebuild it.
         */
        public String getKey() {
            if (AndroidUtils.isEmpty(this.key)) {
                if (AndroidUtils.isEmpty(activityName))
                    this.key = packageName;
                else
                    this.key = packageName + "," + activityName;
            }
            return this.key;
        }

        @Override
        public int compareTo(Object another) {
            // Casts the argument, so comparing with anything other than an AppItem throws
            // ClassCastException.
            return compareWith((AppCache.AppItem) another);
        }

        public boolean isSystem() {
            return system;
        }
    }
}
