/*
 * Plugin entry for the settings page. getPluginInfo builds one static PluginItem on first use with
 * the id "setting", hidden, not pinned, and the settings icon and theme color; every call
 * refreshes its label from the given Context. openWithArgs ignores its arguments and returns 2,
 * and createPluginView wraps the parent view in a HomeViewPlugin.
 */
package app.picker;

import android.content.Context;
import android.view.ViewGroup;

import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import app.view.ExitListener;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.plugin.HomeViewPlugin;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginContent;

public class SettingPluginProvider extends PluginBase {
    private static PluginBase.PluginItem cachedSettingItem;

    /**
     * Opens settings page 100 (the main settings page) in the main UI.
     */
    public static void notifyPluginChanged() {
        FooApp.WebWidgetHelper.showDialogFor(100, null, null);
    }

    public static PluginItem getPluginInfo(Context context) {
        if (cachedSettingItem == null) {
            cachedSettingItem = new PluginItem(5);
            cachedSettingItem.id = "setting";
            cachedSettingItem.hidden = true;
            cachedSettingItem.pinnedOnTop = false;
            cachedSettingItem.iconRes = R.drawable.foo_setting;
            cachedSettingItem.bgColor = ThemeColorMap.getThemeColor(R.drawable.foo_setting);
        }

        // Reset on every call, so the label follows the resources of whichever Context is passed,
        // even though the item itself is cached.
        cachedSettingItem.label = context.getString(R.string.menu_setting);
        return cachedSettingItem;
    }

    @Override
    public void setExitListener(ExitListener exitListener) {

    }

    @Override
    public int openWithArgs(TypedMap params) {
        return 2;
    }

    @Override
    public PluginContent createPluginView(ViewGroup parent) {
        HomeViewPlugin plugin = new HomeViewPlugin();
        plugin.setParentView(parent);
        return plugin;

    }

    @Override
    public ExitListener getExitListener() {
        return null;
    }

    @Override
    public PluginItem getItemInfo() {

        return getPluginInfo(FooApp.context);
    }

}
