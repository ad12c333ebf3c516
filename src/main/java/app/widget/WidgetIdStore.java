/*
 * Persists lists of widget ids as space-separated strings in AppSettings2 string prefs, with one
 * pref for all widgets and one for home widgets. Reads split the pref into a list of id strings,
 * and the home list is cached until removeFromHome clears the cache.
 */
package app.widget;

import com.galnono.android.AppSettings2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util2.AndroidUtils;

public abstract class WidgetIdStore {
    /**
     * Cache of the home list; only removeFromHome resets it.
     */
    private static List cachedHomeIds = null;

    public static void addToAllWidgets(int widgetId) {
        addWidgetId("widget_in_all", widgetId);
    }

    private static void addWidgetId(String key, int widgetId) {
        // Ids are stored as text, so the check compares decimal strings. An id already in the
        // all-widgets list is not added again.
        if (getAllWidgetIds().contains("" + widgetId)) {
            return;
        }
        String idPref = AppSettings2.getInstance().getStringPref(key, "");
        // Example: stored "3 7" plus id 12 becomes "3 7 12". A blank value takes the id with no
        // space before it.
        AppSettings2.getInstance().setStringPref(key, AndroidUtils.isBlank(idPref) ? idPref + widgetId : idPref + " " + widgetId);
    }

    public static List getHomeWidgetIds() {
        if (cachedHomeIds == null) {
            cachedHomeIds = readIdList("widget_in_home");
        }
        return cachedHomeIds;
    }

    public static List getAllWidgetIds() {
        return readIdList("widget_in_all");
    }

    private static List readIdList(String key) {
        ArrayList widgetIds = new ArrayList();
        String idPref = AppSettings2.getInstance().getStringPref(key, "");
        if (AndroidUtils.isBlank(idPref)) {
            return widgetIds;
        }
        // Returns a fixed-size list of Strings, not Integers, so ids must be compared by their
        // text.
        return Arrays.asList(idPref.split(" "));
    }

    public static void removeFromHome(int widgetId) {
        cachedHomeIds = null;
        removeWidgetId("widget_in_home", widgetId);
    }

    public static void removeWidgetId(String key, int widgetId) {
        String idPref = AppSettings2.getInstance().getStringPref(key, "");
        if (AndroidUtils.isBlank(idPref)) {
            return;
        }
        String idStr = "" + widgetId;
        // Rebuilds the string from every part that does not equal the id, joined by single spaces,
        // so every copy of the id is dropped. For example, removing 7 from "3 7 12" gives "3 12".
        String joined = "";
        String[] parts = idPref.split(" ");
        boolean isFirst = true;
        for (int idx = 0; idx < parts.length; idx++) {
            if (!parts[idx].equals(idStr)) {
                if (!isFirst) {
                    joined = joined + " ";
                }
                joined = joined + parts[idx];
                isFirst = false;
            }
        }
        AppSettings2.getInstance().setStringPref(key, joined);
    }
}
