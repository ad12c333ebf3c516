package app.torririx;

import android.content.Context;

import com.galnono.android.FooApp;
import com.galnono.android.plugin.PluginBase;

import app.talretro.StringIds;
import app.util2.ResourceUtil;
import app.util2.ThemeColorMap;
import app.web.WebPlugin;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * The web page that the lucky set opens with a "url" (and "luckShowWebVideo") argument.
 */
public class LuckyWebPlugin extends WebPlugin {
    private static PluginBase.PluginItem pluginInfo;

    public static PluginBase.PluginItem getPluginInfo(Context context) {
        if (pluginInfo == null) {
            pluginInfo = new PluginBase.PluginItem();
            pluginInfo.id = "luckyweb";
            pluginInfo.enabled = false;
            pluginInfo.iconRes = R.drawable.home_lucky_web;
            pluginInfo.bgColor = ThemeColorMap.getThemeColor(pluginInfo.iconRes);
        }
        pluginInfo.label = ResourceUtil.getString(StringIds.lucky_plugin_web);
        return pluginInfo;
    }

    public LuckyWebPlugin(Context context) {
        super(context);
    }

    @Override
    public PluginBase.PluginItem getItemInfo() {
        return getPluginInfo(FooApp.context);
    }
}
