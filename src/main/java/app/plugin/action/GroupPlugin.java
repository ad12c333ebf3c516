/*
 * Represents a named group as a menu entry keyed "group_____<name>", built once per name and kept
 * in a static cache, so every caller shares the same PluginItem. renameGroup rewrites that shared
 * item in place and moves it to a new cache slot. The instance uses its stored group name to look
 * up its entry and to build a TalreTroViewHelper view scoped to the group key.
 */
package app.plugin.action;

import android.view.ViewGroup;

import com.galnono.android.FooApp;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginContent;

import app.talretro.TalreTroViewHelper;
import app.items.ShortcutItem;
import app.util2.TypedMap;
import app.view.ExitListener;

import java.util.HashMap;
import com.galnono.android.galnono.fvvideoplayer.R;

public class GroupPlugin extends PluginBase {
    private static HashMap cache = new HashMap<>();
    ExitListener pluginHost;
    String groupName;

    public GroupPlugin(String groupName) {
        this.groupName = groupName;
    }

    public static PluginItem getOrCreateGroup(String groupName) {
        if (cache.containsKey(groupName))
            return (PluginItem) cache.get(groupName);


        // Unlike action entries, groups are always type 2, enabled and not checkable, and they use
        // view type 23 with a fixed icon.
        PluginItem item = new PluginItem(2);
        item.id = toGroupKey(groupName);
        item.label = groupName;
        item.enabled = true;
        item.checkable = false;
        item.hasSubmenu = false;
        item.viewType = 23;
        item.autoHide = false;
        item.hidden = true;
        ShortcutItem shortcutItem = new ShortcutItem();
        shortcutItem.action = 23;
        shortcutItem.setAction(item.viewType);
        item.bgColor = shortcutItem.getSortOrder();
        item.iconRes = R.drawable.foo_icon;

        cache.put(groupName, item);
        return item;
    }

    public static final boolean isGroupKey(String key) {
        return key.startsWith("group_____");
    }

    public static final String toGroupName(String key) {
        return key.substring("group_____".length());
    }

    public static final String toGroupKey(String name) {
        return "group_____" + name;
    }

    /**
     * Creates the old entry first if it was not cached yet, then changes it in place, so anyone
     * already holding the object sees the new id and label. An entry already cached under newName
     * is replaced.
     */
    public static void renameGroup(String oldName, String newName) {
        PluginItem item = getOrCreateGroup(oldName);
        item.id = toGroupKey(newName);
        item.label = newName;
        item.renamePlugin(toGroupKey(oldName), item.id);
        cache.remove(oldName);
        cache.put(newName, item);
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
        return getOrCreateGroup(groupName);
    }

    @Override
    public PluginContent createPluginView(ViewGroup parent) {
        // The helper is scoped to the group key; for a group named Work that key is
        // "group_____Work".
        TalreTroViewHelper helper = new TalreTroViewHelper(FooApp.context, parent, null, toGroupKey(groupName));
        helper.setPluginType(51);
        return helper.getPluginView();
    }

}
