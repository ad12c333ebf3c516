/*
 * Keeps a list of package-name strings in memory and stores it in the "auto_sleep_apps" preference
 * as one string joined by "@@@". The list starts empty, so load must run before isAutoSleepApp can
 * find anything. The add and remove methods change the list while holding its lock, and they call
 * save only when something actually changed.
 */
package app.config;

import java.util.ArrayList;
import java.util.List;

import app.util2.AndroidUtils;
import com.galnono.android.AppSettings2;

public abstract class AutoSleepApps {
    private static ArrayList sleepApps = new ArrayList();

    /**
     * Skips strings already present, including repeats within the input; for example, list [a]
     * with input [a, b, b] becomes [a, b] and the method returns true.
     */
    public static boolean addApps(List apps) {
        boolean dirty = false;
        synchronized (sleepApps) {
            for (String f : (List<String>) apps) {
                if (sleepApps.contains(f)) {
                    continue;
                }
                sleepApps.add(f);
                dirty = true;
            }
        }

        if (dirty) {
            save();
        }

        return dirty;
    }

    public static boolean isAutoSleepApp(String f) {
        synchronized (sleepApps) {
            return sleepApps.contains(f);
        }
    }

    public static void load() {
        synchronized (sleepApps) {
            sleepApps.clear();
            // When the preference is missing the default is "", so the list stays empty.
            String sleepAppStr = AppSettings2.getInstance().getStringPref("auto_sleep_apps", "");
            if (!AndroidUtils.isEmpty(sleepAppStr)) {
                // stored as package names joined with "@@@"
                String[] items = sleepAppStr.split("@@@");
                for (int i = 0; i < items.length; i++)
                    sleepApps.add(items[i]);
            }
        }
    }

    /**
     * Returns false when the string is absent, and in that case nothing is written.
     */
    public static boolean removeApp(String f) {
        boolean dirty = false;
        synchronized (sleepApps) {
            if (sleepApps.contains(f)) {
                sleepApps.remove(f);
                dirty = true;
            }
        }

        if (dirty) {
            save();
        }
        return dirty;
    }

    public static boolean removeApps(List files) {
        boolean dirty = false;
        synchronized (sleepApps) {
            for (String f: (List<String>) files) {
                if (!sleepApps.contains(f)) {
                    continue;
                }
                sleepApps.remove(f);
                dirty = true;
            }
        }

        if (dirty) {
            save();
        }
        return dirty;
    }

    private static void save() {
        synchronized (sleepApps) {
            StringBuilder sleeppAppPkgs = new StringBuilder();
            for (int i= 0; i < sleepApps.size(); i++) {
                if (i > 0)
                    sleeppAppPkgs.append("@@@");
                sleeppAppPkgs.append((String)sleepApps.get(i));
            }
            AppSettings2.getInstance().setStringPref("auto_sleep_apps", sleeppAppPkgs.toString());
        }
    }
}
