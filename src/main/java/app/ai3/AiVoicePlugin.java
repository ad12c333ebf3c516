/*
 * Describes a hidden launcher entry with id AI_VOICE and, when opened, places a HomeViewPlugin in
 * the given container. The exit listener from the host is only stored and returned, and the
 * descriptor is created once per process.
 */
package app.ai3;

import android.content.Context;
import android.view.ViewGroup;

import com.galnono.android.FooApp;
import com.galnono.android.plugin.HomeViewPlugin;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginContent;

import app.util2.ThemeColorMap;
import app.util2.TypedMap;

import app.talretro.StringIds;

import app.view.ExitListener;
import com.galnono.android.galnono.fvvideoplayer.R;

public class AiVoicePlugin extends PluginBase {
    /**
     * Shared by all instances; created lazily, after which only the label field changes.
     */
    private static PluginItem cachedInfo = null;
    ExitListener host;

    public static PluginItem getPluginInfo(Context context) {
        if (cachedInfo == null) {
            cachedInfo = new PluginItem(0);
            cachedInfo.id = "AI_VOICE";
            cachedInfo.hidden = true;
            cachedInfo.pinnedOnTop = false;
            cachedInfo.iconRes = R.drawable.ai_logo_search;
            cachedInfo.bgColor = ThemeColorMap.getThemeColor(cachedInfo.iconRes);
        }
        // Refreshed on every call so the label comes from whichever Context is passed, while icon
        // and color stay fixed.
        cachedInfo.label = context.getString(StringIds.ai_search);
        return cachedInfo;
    }

    @Override
    public void setExitListener(ExitListener l) { this.host = l; }

    /**
     * Ignores the map and returns 2 every time.
     */
    @Override
    public int openWithArgs(TypedMap d) { return 2; }

    @Override
    public PluginContent createPluginView(ViewGroup container) {
        HomeViewPlugin homeView = new HomeViewPlugin();
        homeView.setParentView(container);
        return homeView;
    }

    @Override
    public ExitListener getExitListener() { return host; }

    @Override
    public PluginItem getItemInfo() { return getPluginInfo(FooApp.context); }

    /**
     * Returns null for any view type.
     */
    @Override
    public ViewInfo getViewInfo(int viewType) { return null; }
}
