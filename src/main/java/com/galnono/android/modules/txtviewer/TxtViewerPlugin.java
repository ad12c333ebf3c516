/*
 * Shows text files inside the plugin host by building one viewer view on first need and forwarding
 * host calls to it. The static item info is built once and shared by every instance. The viewer
 * and its action-bar presenter are created together by setExitListener, openWithArgs or
 * getViewInfo, whichever runs first. Lifecycle calls reach the viewer only once it exists, and
 * destroying the plugin also starts a background cleanup of text segment files. openWithArgs reads
 * a "url" argument and hands the path, plus an optional remote origin path, to the viewer.
 */
package com.galnono.android.modules.txtviewer;

import android.content.Context;
import android.content.res.Configuration;

import app.talretro.ActionBarPresenter;
import com.galnono.android.galnono.fvvideoplayer.R;
import app.theme.ThemeLayoutInflater;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import app.view.ExitListener;
import app.view.PageView;

import com.galnono.android.FooApp;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.widget.textwidget.TextSegmentManager;

public class TxtViewerPlugin extends PluginBase {
    /**
     * Shared by all instances and filled on the first getPluginInfo call; later calls return the
     * same object unchanged.
     */
    private static PluginItem pluginInfo;
    ActionBarPresenter controller;
    ExitListener exitListener;
    FVTxtViewerUI viewer;

    public TxtViewerPlugin(Context context) {
        super();
    }

    /**
     * Inflates with the application context rather than a passed one and wraps the viewer's title
     * bar in the presenter; both are made once and then kept for the plugin's lifetime.
     */
    private void ensureViewer() {
        if (this.viewer == null) {
            this.viewer = (FVTxtViewerUI) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_txt_viewer, null);
            this.viewer.initViews();
            this.controller = new ActionBarPresenter(FooApp.context, this.viewer.titleBar);
        }
    }

    /**
     * The context argument is never read, which is why getItemInfo can pass null.
     */
    public static PluginItem getPluginInfo(Context context) {
        if (pluginInfo == null) {
            PluginItem info = new PluginItem();
            pluginInfo = info;
            info.id = "txtviewer";
            info.hidden = false;
            pluginInfo.iconRes = R.drawable.home_book;
            int color = ThemeColorMap.getThemeColor(pluginInfo.iconRes);
            pluginInfo.bgColor = color;
            pluginInfo.visibleByDefault = false;
            pluginInfo.label = ResourceUtil.getString(R.string.galnono_viewer);
        }
        return pluginInfo;
    }

    @Override
    public boolean isViewerActive() {
        // Before the viewer exists there is nothing to handle, so false is returned; otherwise the
        // viewer's onBackPressed result is passed through.
        if (this.viewer != null) {
            return this.viewer.onBackPressed();
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onFocusChanged(boolean focused) {
        // Overrides the base version without calling it, so losing focus pauses the viewer but
        // leaves startedByActivity as it was.
        if (this.viewer != null) {
            if (focused) {
                this.viewer.onResume();
            } else {
                this.viewer.onPause();
            }
        }
    }

    @Override
    public void onPause() {
        if (this.viewer != null) {
            this.viewer.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (this.viewer != null) {
            this.viewer.onResume();
        }
        super.onResume();
    }

    @Override
    public void applyArgs(TypedMap data) {
        super.applyArgs(data);
    }

    @Override
    public void onDestroy() {
        if (this.viewer != null) {
            this.viewer.onDestroy();
        }
        // Orphan segment files are cleaned on a separate thread so the caller does not wait on
        // file work; the thread may still be running after this method returns.
        new Thread() {
            @Override
            public void run() {
                TextSegmentManager.cleanupOrphanFiles();
            }
        }.start();
        super.onDestroy();
    }

    @Override
    public void setExitListener(ExitListener exitListener) {
        // Builds the viewer first so the listener reaches it; the listener is also kept for
        // getExitListener.
        ensureViewer();
        this.exitListener = exitListener;
        if (this.viewer != null) {
            this.viewer.setOnExitListener(exitListener);
        }
    }

    @Override
    public int openWithArgs(TypedMap data) {
        // Returns 2 when there are no args or no "url" value, and 0 once the path from
        // PathUtils2.removeFileScheme has been passed to loadFile.
        if (data == null) {
            return 2;
        }

        String fileName = data.getStringOr("url", (String) null);
        if (fileName == null) {
            return 2;
        }

        ensureViewer();
        String path = PathUtils2.removeFileScheme(fileName);
        String remoteOriginPath = data.getStringOr("remote_origin_path", (String) null);
        this.viewer.loadFile(path, remoteOriginPath);
        return 0;
    }

    @Override
    public String getCurrentPath() {
        // Null until the viewer has been built.
        return this.viewer != null ? this.viewer.getCurrentPath() : null;
    }

    @Override
    public ExitListener getExitListener() {
        return this.exitListener;
    }

    @Override
    public PageView getActionHandler() {
        return this.controller;
    }

    @Override
    public PluginItem getItemInfo() {
        return getPluginInfo(null);
    }

    @Override
    public int getIconHideOption() {
        // Until the viewer exists the base value, -1, is returned.
        if (this.viewer == null) {
            return super.getIconHideOption();
        }
        return this.viewer.getIconHideOption();
    }

    @Override
    public ViewInfo getViewInfo(int viewType) {
        // Only view type 0 is served; the inherited viewInfo object is refilled and returned, so
        // every call hands back the same instance.
        if (viewType != 0) {
            return null;
        }
        ensureViewer();
        ViewInfo vi = this.viewInfo;
        vi.viewType = viewType;
        vi.view = this.viewer;
        vi.layoutParams = null;
        return vi;
    }
}
