/*
 * Home-page plugin: exposes a cached descriptor with id "HOME", builds the home view and its
 * action-bar presenter the first time getViewInfo(0) runs, and routes numbered events to that
 * view. Back handling and openWithArgs go through titleController, and onEvent uses homeUi, so
 * getViewInfo(0) has to come first.
 */
package com.galnono.android.galnono;

import android.content.Context;
import android.text.TextUtils;

import app.talretro.ActionBarPresenter;
import app.model.FloatWindowManager;
import app.plugin.action.GroupPlugin;
import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import app.view.ExitListener;
import app.view.PageView;

import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.FooApp;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.widget.FVActionBarWidget;

import java.util.ArrayList;
import java.util.List;

public class TalreTro extends PluginBase {
    /**
     * Static, so every instance shares one descriptor. Its fixed fields are set only on first
     * creation.
     */
    static PluginItem homeInfo = null;

    FvMainHomeUI homeUi;
    ExitListener pluginHost;
    ActionBarPresenter titleController;

    public static PluginItem getPluginInfo(Context context) {
        if (homeInfo == null) {
            homeInfo = new PluginItem();
            homeInfo.id = "HOME";
            homeInfo.hidden = true;
            // The background color is looked up in the theme color map using the same drawable as
            // the icon.
            homeInfo.bgColor = ThemeColorMap.getThemeColor(R.drawable.foo_home);
            homeInfo.iconRes = R.drawable.foo_home;
            homeInfo.removable = false;
        }
        // The label is re-read on every call, unlike the other fields, so it follows the current
        // string resources.
        homeInfo.label = ResourceUtil.getString(R.string.main_window);
        return homeInfo;
    }

    @Override
    public boolean isViewerActive() {
        // Reports active only when the title controller consumed the back press.
        if (getActionHandler().handleBack()) {
            return true;
        }
        return false;
    }

    @Override
    public void onEvent(int eventID, TypedMap params) {
        // Runs later on FooApp.mainHandler. homeUi is used without a null check, so the home view
        // must already exist.
        if (eventID == 201) {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    TypedMap m = new TypedMap();
                    List<String> pluginKeys = new ArrayList<String>();
                    pluginKeys.add("QuickAccess");
                    pluginKeys.add("Workflow");
                    m.putValue("pluginKeys", pluginKeys);
                    homeUi.refreshPlugins(true, m);
                }
            });

        } else if (eventID == 501 || eventID == 502) {
            homeUi.notifyMediaChanged(eventID);
        } else if (eventID == 600) {
            homeUi.updateBackground();
        } else if (eventID == 800 || eventID == 801) {

            // Same refresh as event 201 but synchronous. Event 800 passes false and 801 passes
            // true as the first argument.
            TypedMap m = new TypedMap();
            List<String> pluginKeys = new ArrayList<String>();
            pluginKeys.add("QuickAccess");
            pluginKeys.add("Workflow");
            m.putValue("pluginKeys", pluginKeys);
            homeUi.refreshPlugins(eventID == 801, m);
        } else if (eventID == 1101) {
            // Without params or with an empty group name, all plugins are refreshed with a null
            // map. Otherwise only that group's key is refreshed, with false.
            String groupName = null;
            if (params != null) {
                groupName = params.getString("shortcut_group_name");
            }
            if (TextUtils.isEmpty(groupName)) {
                homeUi.refreshPlugins(true, null);
            } else {
                TypedMap m = new TypedMap();
                m.putValue("pluginKey", GroupPlugin.toGroupKey(groupName));
                homeUi.refreshPlugins(false, m);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume also asks the main UI singleton to update the home view.
        GalnoNoMainUI.getInstance().updateHome();
    }

    @Override
    public void setExitListener(ExitListener listener) {
        pluginHost = listener;
    }

    @Override
    public int openWithArgs(TypedMap params) {
        // Always returns 0 after making the back button visible.
        titleController.setBackVisible(true);
        return 0;
    }

    public void refreshHome() {
        // Does nothing until the home view has been built.
        if (homeUi != null)
            homeUi.importPlugin(FloatWindowManager.getUICreatorOf(homeUi));
    }

    @Override
    public ExitListener getExitListener() {
        return pluginHost;
    }

    @Override
    public PageView getActionHandler() {
        return titleController;
    }

    @Override
    public PluginItem getItemInfo() {
        return getPluginInfo(FooApp.context);
    }

    @Override
    public PluginBase.ViewInfo getViewInfo(int orientation) {
        // Only orientation 0 gets a view; any other value returns null. Each call builds a fresh
        // ViewInfo but reuses the same homeUi.
        if (orientation == 0) {
            ViewInfo ret = new ViewInfo(this);

            if (homeUi == null) {

                homeUi = (FvMainHomeUI) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.block_home_ui, null);
                FVActionBarWidget titleBar = homeUi.findViewById(R.id.title_bar);
                titleBar.setPluginSeparable(false);
                // The presenter is created together with the view, so getActionHandler returns
                // null before the first getViewInfo(0).
                titleController = new ActionBarPresenter(FooApp.context, titleBar);
                titleBar.setAccessIconAndText(R.drawable.toolbar_access, ResourceUtil.getString(R.string.sidebar));
                titleBar.setMenuBtnVisibility(false);

                // Needs FooApp.WebWidgetHelper to be set before the first getViewInfo(0).
                titleBar.setTitleBarCallback(FooApp.WebWidgetHelper.createViewHolder(this));
            }
            ret.view = homeUi;
            return ret;

        } else {
            return null;
        }
    }
}
