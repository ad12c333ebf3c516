/*
 * Keeps a process-wide registry of close-style tag actions and answers text queries against it.
 * query strips one leading verb taken from string resources, then collects registered actions
 * whose type is 0, 1 or 2 and whose matcher accepts the remaining text, in that type order.
 * Registration, removal and each lookup synchronize on the shared list, so they may run on
 * different threads. Subclasses supply execute.
 */
package app.action;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.galnono.android.FooApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ViewDimens;

public abstract class ActionClose extends TagAction {
    /**
     * Shared by all instances; every read and write of it synchronizes on this list.
     */
    private static List<ActionClose> registeredActions = new ArrayList();
    private static List<String> prefixes = new ArrayList();
    private int iconColor;
    private int iconRes;
    private String label;
    private ActionMatcher matcher;
    private String registeredKey = null;
    private int type;

    static {
        // Filled once at class load from the current locale's strings and lowercased, so
        // findPrefix can compare them with lowercased input.
        prefixes.add(ResourceUtil.getString(StringResources.action_close).toLowerCase());
        prefixes.add(ResourceUtil.getString(StringResources.action_hide).toLowerCase());
        prefixes.add(ResourceUtil.getString(StringResources.action_stop).toLowerCase());
        prefixes.add(ResourceUtil.getString(StringResources.button_exit).toLowerCase());
    }

    /**
     * The label is the matcher's keyword, which ActionMatcher stores lowercased. With a null
     * matcher the label stays null and matches always returns false.
     */
    public ActionClose(int type2, ActionMatcher m) {
        this.matcher = m;
        this.type = type2;
        if (this.matcher != null) {
            this.label = this.matcher.getKeyword();
        }
    }

    private static List<ActionClose> findByTypeAndQuery(int type2, String query) {
        List<ActionClose> ret = new ArrayList();
        synchronized (registeredActions) {
            for (ActionClose action : registeredActions) {
                if (action.getType() == type2 && action.matches(query)) {
                    ret.add(action);
                }
            }
        }
        return ret;
    }

    /**
     * Returns the first prefix, in insertion order, that the lowercased text starts with, or null.
     */
    private static String findPrefix(String text) {
        String textLower = text.toLowerCase();
        for (String s : prefixes) {
            if (textLower.startsWith(s)) {
                return s;
            }
        }
        return null;
    }

    public static List<ActionClose> query(String text) {
        List<ActionClose> ret = new ArrayList();
        if (text == null) {
            return ret;
        }
        String prefix = findPrefix(text);
        if (prefix != null) {
            // findPrefix checked startsWith, so indexOf finds the prefix at position 0. For
            // example, with a prefix "close", "Close  WiFi" becomes "WiFi".
            text = text.substring(text.toLowerCase().indexOf(prefix) + prefix.length()).trim();
        }
        // Types outside 0 to 2 are never returned, and a text with no prefix is matched whole.
        ret.addAll(findByTypeAndQuery(0, text));
        ret.addAll(findByTypeAndQuery(1, text));
        ret.addAll(findByTypeAndQuery(2, text));
        return ret;
    }

    public static void register(ActionClose item) {
        synchronized (registeredActions) {
            // Duplicates are skipped by equals, so registering the same action twice keeps one
            // entry.
            if (!registeredActions.contains(item)) {
                registeredActions.add(item);
            }
        }
    }

    public static void unregister(String key) {
        if (key == null) {
            return;
        }
        LogUtil.logError("ActionClose", "unRegisterAction key " + key);
        synchronized (registeredActions) {
            Iterator it = registeredActions.iterator();
            while (it.hasNext()) {
                ActionClose item = (ActionClose) it.next();
                // Only the first action with this key is removed. The break ends iteration right
                // after the list changes, because calling next on this iterator afterwards would
                // throw ConcurrentModificationException.
                if (item.registeredKey != null && item.registeredKey.equals(key)) {
                    registeredActions.remove(item);
                    break;
                }
            }
        }
    }

    public int getType() {
        return this.type;
    }

    @Override
    public String getLabel() {
        return this.label;
    }

    @Override
    public Drawable getIcon() {
        // A zero resource id means no icon. Otherwise a new 20 dp circle bitmap is built on every
        // call.
        if (this.iconRes == 0) {
            return null;
        }
        return new BitmapDrawable(FooApp.context.getResources(), ImageUtils.createCircleIcon(this.iconRes, ViewDimens.dpToPx(20), ViewDimens.dpToPx(20), this.iconColor));
    }

    public boolean matches(String query) {
        return this.matcher != null && this.matcher.matches(query);
    }

    public void setIconRes(int res, int color) {
        this.iconRes = res;
        this.iconColor = color;
    }

    public void setKey(String key) {
        this.registeredKey = key;
    }
}
