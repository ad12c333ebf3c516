/*
 * Supplies the single plugin item that the widget card uses for its visible, locked and enabled
 * state, and creates HomeWidgetView as its content. Opening the plugin does nothing; the item is
 * built on the first request and then shared by every caller.
 */
package homewidget;

import android.view.ViewGroup;

import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginContent;

import app.talretro.StringIds;
import app.util2.ResourceUtil;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import app.view.ExitListener;
import com.galnono.android.galnono.fvvideoplayer.R;

public class SysWidgetSettingsPlugin extends PluginBase {


    private static PluginItem settingsItem;
    ExitListener host;


    /**
     * The label is re-read from resources on every call, while the other fields are set only when
     * the item is first created.
     */
    public static PluginItem getSettingsItem() {
        if (settingsItem == null) {
            settingsItem = new PluginItem(2);
            settingsItem.favorite = true;
            settingsItem.hidden = true;
            settingsItem.pinnedOnTop = false;
            settingsItem.iconRes = R.drawable.home_widget;
            settingsItem.bgColor = ThemeColorMap.getThemeColor(settingsItem.iconRes);
            settingsItem.id = "syswidgetset";
            settingsItem.showInLauncher = false;
            settingsItem.setPinned(false);
        }
        settingsItem.label = ResourceUtil.getString(StringIds.widget);
        return settingsItem;
    }

    @Override
    public void setExitListener(ExitListener l) {
        host = l;
    }

    @Override
    public int openWithArgs(TypedMap m) {

        return 0;
    }

    @Override
    public PluginContent createPluginView(ViewGroup parent) {

        return new HomeWidgetView(parent);
    }


    @Override
    public ExitListener getExitListener() {
        return host;
    }

    @Override
    public PluginItem getItemInfo() {
        return getSettingsItem();
    }

}
