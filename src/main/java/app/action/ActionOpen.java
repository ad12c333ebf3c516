/*
 * Turns an "open" request into launch actions. parse strips one leading open or show verb, then
 * gathers in order: registered actions of type 0, installed apps found by name through the main UI
 * listener, and registered actions of types 1 and 2. Every result is marked prefixed when a verb
 * was stripped. App results come from the (label, package) constructor and launch that package on
 * execute, while registered actions are selected by their ActionMatcher. The registry is a shared
 * list guarded by its own monitor.
 */
package app.action;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.galnono.android.FooApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util2.ArrayUtils;
import app.util2.DeviceUtils;
import app.util2.ImageUtils;
import app.util2.LocaleUtils;
import app.util2.LogUtil;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ViewDimens;

public class ActionOpen extends TagAction {
    /**
     * Shared registry; all access to it synchronizes on this list.
     */
    private static List<ActionOpen> openActions = new ArrayList();
    private static List<String> openPrefixes = new ArrayList();
    private int iconRes;
    private int iconColor;
    private String key;
    private String label;
    private ActionMatcher matcher;
    private String packageName;
    private boolean prefixed;
    private int type;

    static {
        openPrefixes.add(ResourceUtil.getString(StringResources.action_open).toLowerCase());
        openPrefixes.add(ResourceUtil.getString(StringResources.action_show).toLowerCase());
    }

    /**
     * Package-backed action of type 1 with no matcher. Its matches always returns false, so it
     * never comes out of a registry lookup even if registered.
     */
    public ActionOpen(String label, String pkgName) {
        this.type = 1;
        this.prefixed = false;
        this.key = null;
        this.label = label;
        this.packageName = pkgName;
    }

    private static List<ActionOpen> findByTypeAndQuery(int type, String query) {
        List<ActionOpen> ret = new ArrayList();
        synchronized (openActions) {
            for (ActionOpen action : openActions) {
                if (action.getType() == type && action.matches(query)) {
                    ret.add(action);
                }
            }
        }
        return ret;
    }

    private static String findPrefix(String text) {
        String lc = text.toLowerCase();
        for (String s : openPrefixes) {
            if (lc.startsWith(s)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Returns a rewritten query only on the two device makers DeviceUtils checks for, in a Chinese
     * locale, and only when replacing that one Chinese character with "i" changed the text.
     * Otherwise it returns null, which tells parse not to retry.
     */
    private static String normalizeQuery(String query) {
        if (!(DeviceUtils.isOppo() || DeviceUtils.isVivo()) || !LocaleUtils.isChineseLocale()) {
            return null;
        }
        String query1 = query.replace("爱", "i");
        if (query1.equalsIgnoreCase(query)) {
            return null;
        }
        return query1;
    }

    /**
     * Builds the example text shown to users: the open verb followed by a placeholder, then the
     * screenshot word, each in quotes.
     */
    public static String getHelpText() {
        return "\"" + ResourceUtil.getString(StringResources.action_open) + "xxx"
                + "\"; \"" + ResourceUtil.getString(StringResources.screenshot) + "\"";
    }

    /**
     * Queries the text as given. Only when that finds nothing does it query again with all
     * whitespace removed, so "my app" is also tried as "myapp".
     */
    private static List<String> searchPackages(String txt) {
        List<String> engines = FooApp.mainUiListener.queryList(txt);
        if (engines != null && engines.size() != 0) {
            return engines;
        }
        return FooApp.mainUiListener.queryList(txt.replaceAll("\\s+", ""));
    }

    public static List<ActionOpen> parse(String text) {
        List<ActionOpen> openActionList = new ArrayList();
        if (text == null) {
            return openActionList;
        }
        String prefix = findPrefix(text);
        if (prefix != null) {
            // findPrefix matched with startsWith on the lowercased text, so the prefix's length is
            // cut from the front. For example, with prefix "open", "Open camera" leaves "camera".
            text = text.substring(prefix.length()).trim();
        }
        openActionList.addAll(findByTypeAndQuery(0, text));
        // The package search uses this cleaned copy, while the registry lookups use the text as
        // stripped.
        String cleanedText = ArrayUtils.removeChars(text, "").trim();
        List<String> pkgs = searchPackages(cleanedText);
        // The normalized retry runs only when the direct search found no package.
        if (pkgs == null || pkgs.size() <= 0) {
            String normalizedQuery = normalizeQuery(cleanedText);
            if (normalizedQuery != null) {
                pkgs = searchPackages(normalizedQuery);
                if (pkgs != null && pkgs.size() > 0) {
                    for (String pkg : pkgs) {
                        openActionList.add(new ActionOpen(PackageUtils.getAppName(pkg), pkg));
                    }
                }
            }
        } else {
            for (String pkg2 : pkgs) {
                openActionList.add(new ActionOpen(PackageUtils.getAppName(pkg2), pkg2));
            }
        }
        openActionList.addAll(findByTypeAndQuery(1, text));
        openActionList.addAll(findByTypeAndQuery(2, text));
        // The flag records whether a verb was given. It is set on every result, including shared
        // registered instances, so a later parse overwrites it on those.
        for (ActionOpen action2 : openActionList) {
            action2.setPrefixed(prefix != null);
        }
        return openActionList;
    }

    public static void register(ActionOpen item) {
        synchronized (openActions) {
            if (!openActions.contains(item)) {
                openActions.add(item);
            }
        }
    }

    public static void unregister(String key) {
        if (key == null) {
            return;
        }
        LogUtil.logError("ActionOpen", "unRegisterAction key " + key);
        synchronized (openActions) {
            Iterator it = openActions.iterator();
            while (it.hasNext()) {
                ActionOpen action = (ActionOpen) it.next();
                if (action.key != null && action.key.equals(key)) {
                    openActions.remove(action);
                    break;
                }
            }
        }
    }

    @Override
    public boolean execute() {
        LogUtil.logError("ActionOpen", "######open action execute packageName " + this.packageName);
        // Matcher-based actions have no package name, so they return false here.
        if (this.packageName == null) {
            return false;
        }
        FooApp.WebWidgetHelper.launchIntent(FooApp.context, FooApp.context.getPackageManager().getLaunchIntentForPackage(this.packageName), true);
        return true;
    }

    public int getType() {
        return this.type;
    }

    public boolean isPrefixed() {
        return this.prefixed;
    }

    @Override
    public String getLabel() {
        return this.label;
    }

    @Override
    public Drawable getIcon() {
        // An app's own icon takes precedence over a resource icon.
        if (this.packageName != null) {
            return PackageUtils.getAppIcon(FooApp.context, this.packageName, null);
        }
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

    public void setPrefixed(boolean p) {
        this.prefixed = p;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Matcher-based registry action. Its label is the matcher's lowercased keyword and its package
     * name stays null.
     */
    public ActionOpen(int type, ActionMatcher m) {
        this.prefixed = false;
        this.key = null;
        this.matcher = m;
        this.type = type;
        if (m != null) {
            this.label = m.getKeyword();
        }
    }
}
