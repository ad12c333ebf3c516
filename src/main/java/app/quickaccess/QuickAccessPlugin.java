/*
 * Registers a hidden, non-removable quick-access entry and builds its content view through
 * TalreTroViewHelper. Item metadata comes from one lazily built static PluginItem. The exit
 * listener is only stored and handed back, and opening with arguments does nothing beyond
 * returning 0.
 */
package app.quickaccess;

import android.content.Context;
import android.view.ViewGroup;

import com.galnono.android.FooApp;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginContent;

import app.util2.ThemeColorMap;
import app.util2.TypedMap;

import com.galnono.android.galnono.fvvideoplayer.R;
import app.talretro.TalreTroViewHelper;
import app.talretro.StringIds;

import app.view.ExitListener;

public class QuickAccessPlugin extends PluginBase {
    /**
     * Set by setExitListener and returned unchanged by getExitListener; this class never calls it
     * itself.
     */
    ExitListener pluginHost;
    /**
     * Static, so every instance shares it; it is built on the first getPluginInfo call.
     */
    protected static PluginBase.PluginItem sharedItem;

    /**
     * Returns one shared PluginItem that is built on the first call only. The label is set again
     * on every call, so it always comes from the context passed in most recently.
     */
    public static PluginBase.PluginItem getPluginInfo(Context context) {
        if (sharedItem == null) {
            sharedItem = new PluginBase.PluginItem(3);
            sharedItem.id = "QuickAccess";
            sharedItem.hidden = true;
            sharedItem.removable = false;
            sharedItem.iconRes = R.drawable.home_quickaccess;
            sharedItem.bgColor = ThemeColorMap.getThemeColor(sharedItem.iconRes);
            sharedItem.hiddenInList = true;
        }
        sharedItem.label = context.getString(StringIds.quick_access);
        return sharedItem;
    }

    @Override
    public void setExitListener(ExitListener listener) {
        pluginHost = listener;
    }

    @Override
    public int openWithArgs(TypedMap option) {
        return 0;
    }

    @Override
    public ExitListener getExitListener() {
        return pluginHost;
    }

    @Override
    public PluginBase.PluginItem getItemInfo() {
        // Uses the application-wide context, so the label is read again on each call.
        return getPluginInfo(FooApp.context);
    }

    @Override
    public PluginContent createPluginView(ViewGroup parent) {
        // The tag string matches the item id set in getPluginInfo; the parent and the null
        // argument are passed through as given.
        TalreTroViewHelper pluginView = new TalreTroViewHelper(FooApp.context,
                parent, null, "QuickAccess");
        pluginView.setPluginType(31);
        return pluginView.getPluginView();
    }
}
