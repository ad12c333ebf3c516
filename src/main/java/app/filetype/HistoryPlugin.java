/*
 * Plugin entry for the history view. It wraps a lazily created HistoryPage and forwards lifecycle,
 * back and argument calls to it. getPluginInfo keeps one descriptor shared by all instances.
 * ensurePluginView creates the page on first need, so setExitListener, openWithArgs and
 * getViewInfo work before anything else has built it.
 */
package app.filetype;

import android.content.Context;
import android.view.ViewGroup;

import app.file.ui.FileBrowserView;
import app.file.ui.FilePluginBase;
import app.talretro.TalreTroViewHelper;
import app.talretro.StringIds;
import app.util2.ResourceUtil;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import app.view.ExitListener;
import bookmark.ui.HistoryPage;

import com.galnono.android.FooApp;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginContent;
import com.galnono.android.galnono.fvvideoplayer.R;

public class HistoryPlugin extends FilePluginBase {
    protected HistoryPage pluginView;
    /**
     * Exit listener last set, returned by getExitListener.
     */
    ExitListener pluginData;
    static PluginBase.PluginItem historyPlugin;
    protected String keyword = null;

    public static PluginBase.PluginItem getPluginInfo(Context context) {
        // The descriptor's id, hidden flag, color and icon are set once; the label is read from
        // resources again on every call.
        if (historyPlugin == null) {
            historyPlugin = new PluginBase.PluginItem(6);
            historyPlugin.id = "HISTORY";
            historyPlugin.hidden = true;
            historyPlugin.bgColor = ThemeColorMap.getThemeColor(R.drawable.home_history);
            historyPlugin.iconRes = R.drawable.home_history;
        }
        historyPlugin.label = ResourceUtil.getString(StringIds.history);
        return historyPlugin;
    }

    @Override
    public boolean isViewerActive() {
        if (pluginView == null) return false;
        // Reports whatever the page's onBackPressed returns, or false when there is no page.
        return pluginView.onBackPressed();
    }

    @Override
    public void onPause() {
        if (pluginView != null)
            pluginView.onPause();
    }

    @Override
    public void onResume() {
        if (pluginView != null)
            pluginView.onShow();
    }

    @Override
    public void onDestroy() {
        if (pluginView != null) {
            // After destroy the page is dropped, and the next ensurePluginView builds a new one.
            pluginView.onHide();
            pluginView = null;
        }
    }

    @Override
    public void setExitListener(ExitListener l) {
        ensurePluginView();
        pluginData = l;
        pluginView.setCallback(l);
    }

    @Override
    public int openWithArgs(TypedMap intent) {
        if (intent != null) {
            // The keyword is remembered only when it is non-empty and pluginAction is 2; the full
            // arguments go to the page either way. Null arguments are ignored, and the method
            // always returns 0.
            int pluginAction = intent.getIntOr("pluginAction", 0);
            String keyword = intent.getStringOr("keyword", null);
            if (keyword != null && keyword.length() > 0 && pluginAction == 2) {
                this.keyword = keyword;
            }
            ensurePluginView();
            pluginView.handlePluginAction(intent);
        }
        return 0;
    }

    @Override
    public FileBrowserView getContentView() {
        return pluginView;
    }

    protected void ensurePluginView() {
        if (pluginView == null)
            pluginView = new HistoryPage(FooApp.context);
    }

    @Override
    public PluginContent createPluginView(ViewGroup parent) {
        TalreTroViewHelper helper= new TalreTroViewHelper(FooApp.context, parent);
        helper.setPluginType(11);
        return helper.getPluginView();
    }

    @Override
    public ExitListener getExitListener() {
        return pluginData;
    }

    @Override
    public PluginBase.PluginItem getItemInfo() {
        return getPluginInfo(FooApp.context);
    }

    @Override
    public String getPluginName() {
        return getPluginInfo(FooApp.context).label;
    }

    @Override
    public PluginBase.ViewInfo getViewInfo(int viewType) {
        // Only view type 0 is answered: it creates the page if needed and fills the inherited
        // viewInfo. Any other type gives null.
        if (viewType == 0) {
            ensurePluginView();
            return this.pluginView.fillPluginResult(viewType, this.viewInfo);
        }
        return null;
    }
}
