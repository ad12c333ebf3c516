/*
 * Describes a hidden "new" entry that opens no viewer of its own and creates a home view when
 * asked. The item description is built once into a static cache and shared by every instance.
 * applyArgs raises a refresh flag after the base class applies the arguments, and isViewerActive,
 * onDestroy and onStart each lower it again.
 */
package app.plugin.newitem;

import android.content.Context;
import android.view.ViewGroup;

import app.talretro.StringIds;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import app.view.ExitListener;

import com.galnono.android.plugin.HomeViewPlugin;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginContent;
import com.galnono.android.galnono.fvvideoplayer.R;

public class NewItemPlugin extends PluginBase {
    Context context;
    ExitListener callback;
    boolean needsRefresh = false;
    /**
     * Shared by every instance and filled on the first getPluginInfo call. Only the label changes
     * on later calls.
     */
    private static PluginItem cachedItem;
    private static HomeViewPlugin cachedView;

    public NewItemPlugin(Context c){
        context = c;
    }

    private void resetRefresh(){
        needsRefresh = false;
    }

    public static PluginItem getPluginInfo(Context c){
        if(cachedItem == null){
            cachedItem = new PluginBase.PluginItem();
            cachedItem.id = "newPlugin";
            cachedItem.hidden = true;
            cachedItem.pinnedOnTop = false;
            cachedItem.iconRes = R.drawable.foo_add;
            cachedItem.bgColor = ThemeColorMap.getThemeColor(cachedItem.iconRes);
        }
        // Unlike the fields set above, the label is read again on every call, so it follows the
        // string resources of the context that is passed in.
        cachedItem.label = c.getString(StringIds.action_new);
        return cachedItem;
    }

    @Override
    public boolean isViewerActive() {
        // Asking whether the viewer is active also resets the refresh flag. The answer is always
        // false.
        resetRefresh();
        return false;
    }

    @Override
    public void setExitListener(ExitListener l) {
        callback = l;
    }

    @Override
    public ExitListener getExitListener() {
        return callback;
    }

    public PluginItem getItemInfo() {
       return getPluginInfo(context);
    }

    public ViewInfo getViewInfo(int t) {
        return null;
    }

    public void onDestroy() {
        resetRefresh();
    }

    @Override
    public int openWithArgs(TypedMap intent) {
        return 2;
    }

    @Override
    public PluginContent createPluginView(ViewGroup parent) {
        // Each call replaces the static reference, so only the most recently created view is kept.
        cachedView = new HomeViewPlugin();
        cachedView.setParentView(parent);
        return cachedView;
    }

    public void applyArgs(TypedMap intent) {
        super.applyArgs(intent);
        // The flag is set only after the base class has handled the arguments.
        needsRefresh = true;
    }

    public void onStart(){
        resetRefresh();
    }
}
