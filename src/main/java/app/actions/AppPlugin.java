/*
 * Exposes the app manager as a plugin: static plugin metadata, a home-screen item view, and
 * lifecycle and argument forwarding to an AppPluginController. The controller is created lazily by
 * ensureController when a listener is set, arguments are opened or the main view is requested.
 * onDestroy hides the controller and drops it so the next use builds a fresh one. The lifecycle
 * forwarders do nothing while no controller exists, and the boolean queries return false.
 */
package app.actions;

import android.content.Context;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnono.android.FooApp;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginContent;

import app.file.ui.FileBrowserView;
import app.file.ui.FilePluginBase;
import app.talretro.TalreTroViewHelper;
import app.talretro.StringIds;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import app.view.ExitListener;
import com.galnono.android.galnono.fvvideoplayer.R;

public class AppPlugin extends FilePluginBase {
    /**
     * Shared by all instances and built once; only its label is refreshed on each getPluginInfo
     * call, so it follows the context's current string resources.
     */
    private static PluginBase.PluginItem pluginInfo;
    ExitListener pageInfo;
    AppPluginController controller = null;
    private Context context;

    public AppPlugin(Context ctx) {
        this.context = ctx;
    }

    private void ensureController() {
        if (this.controller == null) {
            this.controller = new AppPluginController(this.context);
        }
    }

    public static PluginBase.PluginItem getPluginInfo(Context context) {
        if (pluginInfo == null) {
            pluginInfo = new PluginBase.PluginItem(6);
            PluginBase.PluginItem pluginItem = pluginInfo;
            pluginItem.id = "app";
            pluginItem.hidden = true;
            pluginItem.iconRes = R.drawable.home_app;
            pluginItem.order = 3;
            pluginItem.bgColor = ThemeColorMap.getThemeColor(pluginItem.iconRes);
        }
        pluginInfo.label = context.getString(StringIds.app_plugin_name);
        return pluginInfo;
    }

    @Override
    public boolean isViewerActive() {
        // With no controller there is nothing to handle back, so false is returned; otherwise the
        // controller's onBackPressed result is passed up.
        AppPluginController appPluginController = this.controller;
        if (appPluginController == null) {
            return false;
        }
        return appPluginController.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AppPluginController appPluginController = this.controller;
        if (appPluginController != null) {
            appPluginController.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onPause() {
        AppPluginController appPluginController = this.controller;
        if (appPluginController != null) {
            appPluginController.onPause();
        }
    }

    @Override
    public void onResume() {
        AppPluginController appPluginController = this.controller;
        if (appPluginController != null) {
            appPluginController.onShow();
        }
    }

    @Override
    public void onDestroy() {
        AppPluginController appPluginController = this.controller;
        if (appPluginController != null) {
            appPluginController.onHide();
            // Clearing the field after onHide makes a later ensureController create a new
            // controller instead of reusing the hidden one.
            this.controller = null;
        }
    }

    @Override
    public void setExitListener(ExitListener listener) {
        ensureController();
        this.pageInfo = listener;
        this.controller.setCallback(listener);
    }

    @Override
    public int openWithArgs(TypedMap data) {
        ensureController();
        return this.controller.applyAction(data);
    }

    @Override
    public FileBrowserView getContentView() {
        // Returns null until something has called ensureController.
        return this.controller;
    }

    @Override
    public String getCurrentPath() {
        // Precondition: a controller must exist, created by setExitListener, openWithArgs or
        // getViewInfo(0).
        return this.controller.getCurrentPath();
    }

    @Override
    public PluginContent createPluginView(ViewGroup container) {
        // These two-slot arrays are shared with AppPluginView: slot 0 holds the installed-app text
        // and count, and slot 1 holds the apk ones.
        TextView[] views = new TextView[2];
        int[] counts = new int[2];
        TalreTroViewHelper helper = new TalreTroViewHelper(FooApp.context, container, new AppPluginView(this, views, counts), "app");
        helper.setPluginType(13);
        return helper.getPluginView();
    }

    @Override
    public ExitListener getExitListener() {
        return this.pageInfo;
    }

    @Override
    public PluginBase.PluginItem getItemInfo() {
        return getPluginInfo(this.context);
    }

    @Override
    public PluginBase.ViewInfo getViewInfo(int viewType) {
        if (viewType == 2) {
            return null;
        }
        // Only view type 0 produces a view: it builds the controller, sets dataPath to the
        // plugin's label and lets the controller fill the shared viewInfo.
        if (viewType == 0) {
            ensureController();
            this.dataPath = this.context.getString(StringIds.app_plugin_name);
            return this.controller.fillPluginInfo(viewType, this.viewInfo);
        }
        return null;
    }

    @Override
    public boolean isArgsAccepted(TypedMap data) {
        String path = "app://";
        if (data != null) {
            path = data.getStringOr("url", "app://");
        }
        AppPluginController appPluginController = this.controller;
        if (appPluginController == null) {
            return false;
        }
        return path.equals(appPluginController.getCurrentPath());
    }
}
