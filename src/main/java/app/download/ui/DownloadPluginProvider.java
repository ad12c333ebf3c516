/*
 * Connects DownloadPanel to the plugin host. The panel is created lazily, pause, resume and
 * destroy are forwarded to it, and the plugin is described by one static PluginItem.
 * setExitListener, openWithArgs and getViewInfo(0) each create the panel if it is missing. Until
 * one of them has run, the lifecycle calls do nothing and getContentView returns null. onDestroy
 * drops the panel, so the next of those calls builds a fresh one.
 */
package app.download.ui;

import android.content.Context;
import android.view.ViewGroup;

import app.file.ui.FileBrowserView;
import app.file.ui.FilePluginBase;
import app.talretro.StringIds;
import app.util2.ResourceUtil;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import app.view.ExitListener;

import com.galnono.android.FooApp;
import com.galnono.android.plugin.HomeViewPlugin;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginContent;
import com.galnono.android.galnono.fvvideoplayer.R;

public class DownloadPluginProvider extends FilePluginBase {
    protected DownloadPanel panel;
    ExitListener pageInfo;

    @Override
    public boolean isViewerActive() {
        if (panel == null)
            return false;
        // Returns whatever the panel's own back handling reports, so true means the back press was
        // consumed there.
        return panel.onBackPressed();
    }

    /**
     * Shared by every provider instance. It is built on the first call; later calls only refresh
     * the label.
     */
    static PluginBase.PluginItem cachedPlugin;

    public static PluginBase.PluginItem getPluginInfo(Context c) {
        if (cachedPlugin == null) {
            cachedPlugin = new PluginBase.PluginItem();
            cachedPlugin.builtIn = true;
            cachedPlugin.id = "DOWNLOAD_MGR";
            cachedPlugin.visibleByDefault = true;
            int drawableRes = R.drawable.home_download;
            // The background color is looked up from the same drawable used as the icon.
            cachedPlugin.bgColor = ThemeColorMap.getThemeColor(drawableRes);
            cachedPlugin.iconRes = drawableRes;
        }
        // Sits outside the null check, so the label follows the current language strings on every
        // call.
        cachedPlugin.label = ResourceUtil.getString(StringIds.download_manager);
        return cachedPlugin;
    }

    @Override
    public void onPause() {
        if (panel != null)
            panel.onPause();
    }

    @Override
    public void onResume() {
        if (panel != null)
            panel.onShow();
    }

    @Override
    public void onDestroy() {
        if (panel != null) {
            // The panel is hidden before the reference is dropped; a later ensurePanel builds a
            // new one.
            panel.onHide();
            panel = null;
        }
    }

    @Override
    public void setExitListener(ExitListener listener) {
        ensurePanel();
        pageInfo = listener;
        // The panel exists by now, so the listener always reaches a live panel.
        panel.setCallback(pageInfo);
    }

    @Override
    public int openWithArgs(TypedMap params) {
        ensurePanel();
        // The panel's return value is dropped; this always reports 0.
        panel.openDownloads(params);
        return 0;
    }

    protected void ensurePanel() {
        if (panel == null)
            panel = new DownloadPanel(FooApp.context);
    }

    @Override
    public FileBrowserView getContentView() {
        // Null until ensurePanel has run, and again after onDestroy.
        return panel;
    }

    @Override
    public PluginContent createPluginView(ViewGroup parent) {
        // Each call creates a new HomeViewPlugin attached to the given parent.
        HomeViewPlugin plugin = new HomeViewPlugin();
        plugin.setParentView(parent);
        return plugin;
    }

    @Override
    public ExitListener getExitListener() {
        return pageInfo;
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
    public PluginBase.ViewInfo getViewInfo(int type) {
        if (type == 0) {
            ensurePanel();
            // Fills the inherited viewInfo in place; other types return null without creating the
            // panel.
            return panel.fillPluginInfo(type, viewInfo);
        }
        return null;
    }
}
