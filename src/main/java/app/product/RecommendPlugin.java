/*
 * Registers a hidden plugin entry whose view is a HomeRecommendView. getPluginInfo builds one
 * shared PluginItem lazily and refreshes its label on each call. Opening only reports action 82
 * and leaves full screen, and createPluginView supplies the panel.
 */
package app.product;

import android.content.Context;
import android.view.ViewGroup;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginContent;

import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import app.view.ExitListener;

public class RecommendPlugin extends PluginBase {
    /**
     * Shared by every instance and every getPluginInfo caller, so a change to its fields is seen
     * everywhere.
     */
    private static PluginItem cachedItem;
    private Context context;


    public static void reportOpen() {
        FooApp.actionHandler.performAction(82);
        FooApp.WebWidgetHelper.setFullScreen(false);
    }

    public static PluginItem getPluginInfo(Context context) {
        if (cachedItem == null) {
            cachedItem = new PluginItem(3);
            cachedItem.id = "recommend";
            cachedItem.hidden = true;
            cachedItem.iconRes = R.drawable.home_moreapp;
            cachedItem.bgColor = ThemeColorMap.getThemeColor(R.drawable.home_related);
            cachedItem.visibleByDefault = false;
        }
        // The label is re-read from the given context on every call, outside the null check, so it
        // follows that context's string resources.
        cachedItem.label = context.getString(R.string.developer_home);
        return cachedItem;
    }

    public RecommendPlugin(Context context) {
        this.context = context;
    }

    @Override
    public PluginItem getItemInfo() {
        return getPluginInfo(context);
    }


    @Override
    public int openWithArgs(TypedMap args) {
        reportOpen();

        return 2;
    }

    @Override
    public void setExitListener(ExitListener exitListener) {

    }

    @Override
    public ExitListener getExitListener() {
        return null;
    }

    @Override
    public PluginContent createPluginView(ViewGroup parent) {
        // Each call builds a new view, which also replaces HomeRecommendView.instance.
        HomeRecommendView recommendView = new HomeRecommendView();
        recommendView.setParentView(parent);
        return recommendView;
    }
}
