/*
 * Plugin entry that owns one lazily created VideoPage and forwards host lifecycle calls to it.
 * openWithArgs either hands off to the "fvvideoplayer" plugin when pluginAction is 1, returning 2,
 * or creates the page, adds honor progress and delegates to it. getPluginInfo fills a static
 * PluginItem shared by all instances and refreshes only its label on each call. onDestroy hides
 * and drops the page; the next open recreates it, and ensurePage reattaches the stored exit
 * listener.
 */
package video;

import android.content.Context;
import android.content.res.Configuration;
import android.view.ViewGroup;

import app.file.ui.FileBrowserView;
import app.file.ui.FilePluginBase;
import app.talretro.TalreTroViewHelper;
import app.talretro.StringIds;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import app.view.ExitListener;
import honor.HonorManager;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginContent;
import com.galnono.android.galnono.fvvideoplayer.R;

public class VideoPlugin extends FilePluginBase {
    private Context context;
    VideoPage videoPage = null;
    /**
     * Static, so it is built once and then shared; fields other than label keep the values from
     * the first call.
     */
    private static PluginBase.PluginItem pluginItem;
    ExitListener exitListener = null;

    public VideoPlugin(Context context) {
        this.context = context;
    }

    private void ensurePage() {
        // Creates the page only when absent and reattaches any stored exit listener, so a page
        // rebuilt after onDestroy keeps its callback.
        if (this.videoPage == null) {
            this.videoPage = new VideoPage(this.context);
            if (this.exitListener != null) {
                this.videoPage.setCallback(this.exitListener);
            }
        }
    }

    public static PluginBase.PluginItem getPluginInfo(Context context) {
        if (pluginItem == null) {
            pluginItem = new PluginBase.PluginItem();
            if (FooApp.customHomeLayout) {
                // A custom home layout replaces the default item with a typed one: 2 in E-ink
                // mode, otherwise 3.
                int type = AppSettings2.getInstance().isEInkMode() ? 2 : 3;
                pluginItem = new PluginBase.PluginItem(type);
            }
            pluginItem.id = "video";
            pluginItem.hidden = true;
            pluginItem.iconRes = R.drawable.home_video;
            pluginItem.category = 3;
            pluginItem.bgColor = ThemeColorMap.getThemeColor(pluginItem.iconRes);
        }
        // Set on every call so the label follows the resources of the context passed in.
        pluginItem.label = context.getString(StringIds.video_plugin_name);
        return pluginItem;
    }

    @Override
    public boolean isViewerActive() {
        // Returns the page's back handling result, so calling this also performs that back step on
        // the page; with no page it is false.
        if (this.videoPage == null) {
            return false;
        }
        return this.videoPage.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (videoPage != null) {
            videoPage.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onPause() {
        if (videoPage != null) {
            videoPage.onPause();
        }
    }

    @Override
    public void onResume() {
        // Resume maps to onShow, which also resets the cast title.
        if (videoPage != null) {
            videoPage.onShow();
        }
    }

    @Override
    public void onDestroy() {
        if (this.videoPage != null) {
            this.videoPage.onHide();
            this.videoPage = null;
        }
    }

    @Override
    public void setExitListener(ExitListener listener) {
        ensurePage();
        // Stored as well as applied so ensurePage can give it to a page recreated later.
        this.exitListener = listener;
        this.videoPage.setCallback(listener);
    }

    @Override
    public int openWithArgs(TypedMap params) {
        int action = 0;
        if (params != null) {
            action = params.getIntOr("pluginAction", 0);
        }
        // Action 1 never creates the page: it optionally runs action 15 on the host handler and
        // opens the video player plugin.
        if (action == 1) {
            if (FooApp.actionHandler != null) {
                FooApp.actionHandler.performAction(15);
            }
            FooApp.WebWidgetHelper.openPlugin("fvvideoplayer", null);
            return 2;
        }
        ensurePage();
        this.dataPath = this.context.getString(StringIds.video_plugin_keyword);
        HonorManager.getInstance().addHonorProgress("FILE", 1);
        return this.videoPage.openWithParams(params);
    }

    @Override
    public FileBrowserView getContentView() {
        return this.videoPage;
    }

    @Override
    public PluginContent createPluginView(ViewGroup parent) {
        TalreTroViewHelper helper = new TalreTroViewHelper(FooApp.context, parent);
        helper.setPluginType(3);
        return helper.getPluginView();
    }

    @Override
    public ExitListener getExitListener() {
        return this.exitListener;
    }

    @Override
    public PluginBase.PluginItem getItemInfo() {
        return getPluginInfo(this.context);
    }

    @Override
    public PluginBase.ViewInfo getViewInfo(int viewType) {
        // View type 2 has no view; other types create the page and delegate, where only type 0
        // yields info.
        if (viewType == 2) {
            return null;
        }
        ensurePage();
        return this.videoPage.fillPluginInfo(viewType, this.viewInfo);
    }
}
