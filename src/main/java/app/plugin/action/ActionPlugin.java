/*
 * Maps numeric gesture action ids to menu entries (PluginItem) and back through string keys of the
 * form "action____<id>". Each entry is built once and then reused from a static cache shared by
 * every instance in the process. getOrCreateAction picks the entry type and expandability from the
 * id, and takes the label, icon and sort order from GestureConfig and ShortcutItem. The instance
 * side only stores the exit listener and supplies a HomeViewPlugin as its view.
 */
package app.plugin.action;

import android.view.ViewGroup;

import com.galnono.android.FooApp;
import com.galnono.android.plugin.HomeViewPlugin;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginContent;

import app.config.GestureConfig;
import app.items.ShortcutItem;
import app.util2.AndroidUtils;
import app.util2.LocaleUtils;
import app.util2.TypedMap;
import app.view.ExitListener;

import java.util.HashMap;

public class ActionPlugin extends PluginBase {
    /**
     * Keyed by the boxed int action id; nothing in this class removes entries, so they live for
     * the whole process.
     */
    private static HashMap cache = new HashMap<>();
    ExitListener pluginHost;
    private int actionId;

    public ActionPlugin(int action) {
        actionId = action;
    }

    public static final String toActionKey(int actionId) {
        return "action____" + actionId;
    }

    public static PluginItem getOrCreateAction(int actionId) {
        if (cache.containsKey(actionId))
            return (PluginItem) cache.get(actionId);

        // Ids 13, 15 and 17 get type 6, and so does 35, but only when both the Chinese-locale
        // check and the installed-app check pass; every other id gets type 2.
        int type = 2;
        if (actionId == 13 || actionId == 17 || actionId == 15 ||
                (actionId == 35 && LocaleUtils.isChineseLocale() && AndroidUtils.isWeChatInstalled())) {
            type = 6;
        }


        // Otherwise, create and cache a new PluginItem instance
        PluginItem item = new PluginItem(type);
        item.id = toActionKey(actionId);
        item.label = GestureConfig.getDescription(actionId);
        item.enabled = false;
        item.checkable = true;
        item.viewType = actionId;
        item.autoHide = false;
        item.hidden = true;
        ShortcutItem shortcutItem = new ShortcutItem();
        shortcutItem.action = actionId;
        shortcutItem.setAction(actionId);
        item.bgColor = shortcutItem.getSortOrder();
        item.iconRes = shortcutItem.iconResId;

        // The item is cached before expandable is set, but the cache holds the same object, so the
        // cached entry still carries the flag for ids 15, 16, 17 and 18.
        cache.put(actionId, item);
        if (actionId == 17 || actionId == 15 || actionId == 18 || actionId == 16)
            item.expandable = true;
        return item;
    }

    public static final boolean isActionKey(String key) {
        return key.startsWith("action____");
    }

    /**
     * Inverse of toActionKey, so "action____7" gives 7; a suffix that is not an integer makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static final int parseActionId(String key) {
        return Integer.parseInt(key.substring("action____".length()));
    }

    @Override
    public void setExitListener(ExitListener exitListener) {
        pluginHost = exitListener;
    }

    @Override
    public int openWithArgs(TypedMap param) {
        return 0;
    }

    @Override
    public ExitListener getExitListener() {
        return pluginHost;
    }

    @Override
    public PluginItem getItemInfo() {
        return PluginBase.getPluginInfo(FooApp.context);
    }

    @Override
    public PluginContent createPluginView(ViewGroup parent) {
        HomeViewPlugin view = new HomeViewPlugin();
        view.setParentView(parent);
        return view;
    }

}
