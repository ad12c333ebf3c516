/*
 * Hosts at most one plugin's main view in this SwipeRefreshLayout subclass and forwards lifecycle,
 * configuration, back and command events to the current view's plugin. openPlugin gets a view
 * through getOrLoadPluginView, which reuses the current plugin when its id matches or loads one
 * from PluginManager. showPluginView then swaps that view in, closing the previous plugin if it
 * differs. The methods that read currentView do nothing, or return null or false, when it is null.
 */
package com.galnono.android.galnono;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.FooApp;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginManager;

import app.model.WindowContent;
import app.view.ExitListener;
import app.util2.AndroidUtils;
import app.util2.TypedMap;

import java.lang.reflect.Field;

public class ContentContainerUI extends FVSwipeRefreshLayout implements WindowContent {
    private PluginBase.ViewInfo currentView = null;
    private boolean pausedByWindowList = false;
    private Context context;
    private boolean isCurrent = false;
    /**
     * Plugins get this proxy rather than the listener itself, so the listener used at exit is
     * whatever setOnExitListener last stored, or none.
     */
    ExitListener exitListenerProxy = new ExitListener() {

        @Override
        public void onExit() {
            ExitListener el = onExitListener;
            if (el != null) {
                el.onExit();
            }
        }
    };

    Field targetField = null;
    ExitListener onExitListener = null;

    public ContentContainerUI(Context context) {
        super(context);
        this.context = context;

    }

    /**
     * The plugin is destroyed, then released, and the view is forgotten; an exception from either
     * call is printed and leaves currentView set.
     */
    public void closeCurrentPlugin() {
        try {
            if (currentView != null && currentView.plugin != null) {
                currentView.plugin.onDestroy();
                PluginManager.releasePlugin(currentView.plugin);
                currentView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public PluginBase.ViewInfo getOrLoadPluginView(String pluginId, TypedMap initParams) {
        PluginBase plugin;
        PluginBase.ViewInfo vi;
        // The current plugin is reused when its item id matches; otherwise the plugin is loaded
        // from the "plugin_info" entry of initParams, so initParams must be non-null on that path.
        if (currentView != null && currentView.plugin.getItemInfo().id.equals(pluginId)) {
            vi = currentView;
            plugin = currentView.plugin;
        } else {
            plugin = PluginManager.loadPlugin(pluginId, (PluginBase.PluginItem) initParams.get("plugin_info"));
            if (plugin == null) {
                return null;
            }

            plugin.setExitListener(exitListenerProxy);
            vi = plugin.getViewInfo(0);
        }
        // With no view yet, openWithArgs runs and its returned value picks which view info to
        // fetch; null is returned if there is still no view.
        if (vi == null || vi.view == null) {
            int cmd = plugin.openWithArgs(initParams);
            vi = plugin.getViewInfo(cmd);
            if (vi == null || vi.view == null) {
                return null;
            }
        }

        // The owning plugin is stamped on the view info, and showPluginView and the forwarding
        // methods rely on it.
        vi.plugin = plugin;
        return vi;
    }

    public boolean isCurrent() {
        return isCurrent;
    }

    public boolean isPausedByWindowList() {
        return pausedByWindowList;
    }

    public View getContentView() {
        if (currentView == null) {
            return null;
        }
        // Only a view of type 0, the main view, counts as content.
        if (currentView.viewType == 0) {
            return currentView.view;
        }
        return null;
    }

    public PluginBase getCurrPlugin() {
        if (currentView != null) {
            return currentView.plugin;
        }
        return null;
    }

    public PluginBase.ViewInfo getCurrentFloatView() {
        if (currentView == null) return null;
        return currentView.plugin.getViewInfo(1);
    }

    public ExitListener getOnExitListener() {
        return onExitListener;
    }

    /**
     * The result is the title bar's window position with y reduced by the main UI's top padding,
     * or {0, 0} when there is no title bar.
     */
    public int[] getTitleBarOffset() {
        View vTitle = findViewById(R.id.title_bar);
        int[] offset = new int[]{0, 0};
        if (vTitle != null) {
            vTitle.getLocationInWindow(offset);
            offset[1] -= GalnoNoMainUI.getInstance().getTopPaddingBlank();
        }

        return offset;
    }

    @Override
    public void onConfigurationChanged2(Configuration newConfig, boolean soft) {
        if (currentView != null) {
            currentView.plugin.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean handleBack() {
        // Back is reported as handled while the plugin's viewer is active; no other action is
        // taken here.
        if (currentView != null && currentView.plugin != null && currentView.plugin.isViewerActive()) {
            return true;
        }
        return false;
    }

    public void sendCommand(int cmd, TypedMap params) {
        if (currentView != null) {
            currentView.plugin.onEvent(cmd, params);
        }
    }


    public void onPluginShow() {
        if (currentView != null && currentView.viewType == 0) {
            currentView.plugin.onPause();
        }

    }

    public void onPluginVisible() {
        // The plugin is resumed only when the app-wide openPluginAfterLock flag is set.
        if (currentView != null && FooApp.openPluginAfterLock) {
            currentView.plugin.onResume();
        }

    }


    public void showPluginView(PluginBase.ViewInfo vi, TypedMap initParams) {
        // Views of any other type are ignored.
        if (vi.viewType == 0) { //MAIN_VIEW
            // Clear SwipeRefreshLayout's cached target so it is looked up again for the new content
            if (targetField == null) {
                try {
                    targetField = (SwipeRefreshLayout.class).getDeclaredField("mTarget");
                    targetField.setAccessible(true);
                } catch (Exception e) {
                }
            }

            // A failed lookup leaves targetField null, so this reset is skipped rather than
            // stopping the switch.
            if (targetField != null) {
                try {
                    if (targetField.get(this) != null) {
                        targetField.set(this, null);
                    }

                } catch (Exception e) {
                }
            }

            if (currentView == null) {
                // A view can have only one parent, so it is detached before it is added; index 0
                // puts it first in child order, which is drawn beneath later children.
                AndroidUtils.removeFromParent(vi.view);
                if (vi.layoutParams != null) {
                    addView(vi.view, 0, vi.layoutParams);
                } else {
                    addView(vi.view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            } else if (vi != currentView) {
                // Switching between views of the same plugin keeps that plugin alive; a different
                // plugin is destroyed and released first.
                AndroidUtils.removeFromParent(currentView.view);
                if (currentView.plugin != vi.plugin) {
                    closeCurrentPlugin();
                }
                AndroidUtils.removeFromParent(vi.view);
                if (vi.layoutParams != null) {
                    addView(vi.view, 0, vi.layoutParams);
                } else {
                    addView(vi.view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }

            }

            // Unless the caller marks the open as from_main_ui, the plugin gets initParams again,
            // even when null; the bottom block then follows the plugin's toggle state, and the
            // plugin is passed to setDragRefreshInterface.
            currentView = vi;
            if (initParams == null || !initParams.getBooleanOr("from_main_ui", false)) {
                currentView.plugin.openWithArgs(initParams);
            }
            GalnoNoMainUI.getInstance().setBottomBlockVisibility(vi.plugin.getItemInfo().toggleState);
            setDragRefreshInterface(currentView.plugin);
        }

    }

    public void openPlugin(String pluginId, TypedMap initParams) {
        PluginBase.ViewInfo vi = getOrLoadPluginView(pluginId, initParams);
        if (vi == null) return;
        showPluginView(vi, initParams);
    }

    @Override
    public void onDestroy() {
        closeCurrentPlugin();
    }

    public void setCurrent(boolean isCurrent) {
        this.isCurrent = isCurrent;
    }


    public void setOnExitListener(ExitListener l) {
        onExitListener = l;
    }

    public void setPauseByWindowList(boolean pause) {
        pausedByWindowList = pause;
    }

    @Override
    public View getView() {
        return this;
    }
}
