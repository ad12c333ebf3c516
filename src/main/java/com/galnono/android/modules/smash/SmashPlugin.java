/*
 * Plugin entry for the smash game. It lazily inflates one FooSmashUI, forwards opening, view
 * requests and exits to it, and publishes a shared static descriptor with a label read from
 * resources. Opening switches FooApp.WebWidgetHelper into game mode, and gameModeActive records
 * whether this plugin did so, so that closing or exiting turns game mode off only in that case.
 * createPluginView builds a home item that shows the best score saved by the game.
 */
package com.galnono.android.modules.smash;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.plugin.HomeViewPlugin;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginContent;

import app.talretro.StringIds;
import app.theme.ThemeLayoutInflater;
import app.util2.LocaleUtils;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import app.view.ExitListener;

import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class SmashPlugin extends PluginBase {
    FooSmashUI smashUi = null;
    private Context context;
    private boolean gameModeActive = false;

    public SmashPlugin(Context context) {
        this.context = context;
    }

    /**
     * Inflates the layout at most once, casts its root to FooSmashUI and hands it the item entry
     * and this plugin; entry points that use smashUi without a null check call this first.
     */
    private void ensureUi() {
        if (smashUi == null) {
            smashUi = (FooSmashUI)ThemeLayoutInflater.from(context).inflate(R.layout.foo_smash, null);
            smashUi.setThumbnailInfo(getItemInfo().entry);
            smashUi.setPlugin(this);
        }
    }

    /**
     * Shared by all instances: the fixed fields are set once, while the label is re-read through
     * the passed context on every getPluginInfo call.
     */
    private static PluginItem cachedInfo;

    public static PluginItem getPluginInfo(Context context) {
        if (cachedInfo == null) {
            cachedInfo = new PluginItem();
            cachedInfo.id = "smash";
            cachedInfo.hidden = true;
            cachedInfo.enabled = false;
            cachedInfo.iconRes = R.drawable.home_game;
            cachedInfo.toggleState.enabled = false;
            cachedInfo.bgColor = ThemeColorMap.getThemeColor(cachedInfo.iconRes);
        }
        cachedInfo.label = context.getString(StringIds.smash_plugin_name);
        return cachedInfo;
    }

    @Override
    public boolean isViewerActive() {
        if (smashUi != null)
            smashUi.onBackPressed();

        if (gameModeActive) {
            FooApp.WebWidgetHelper.setGameMode(false);
            gameModeActive = false;
        }

        return false;
    }

    @Override
    public void onDestroy() {
        if (smashUi != null)
            smashUi.resetWallpaper();
    }

    ExitListener exitCallback;

    @Override
    public void setExitListener(final ExitListener listener) {
        ensureUi();
        this.exitCallback = listener;

        smashUi.setOnExitListener(new ExitListener() {
            @Override
            public void onExit() {
                listener.onExit();
                if (gameModeActive) {
                    FooApp.WebWidgetHelper.setGameMode(false);
                    gameModeActive = false;
                }

            }
        });
    }

    @Override
    public int openWithArgs(TypedMap data) {
        ensureUi();

        String actname = context.getString(StringIds.smash_plugin_keyword);
        // dataPath is replaced only when the keyword string is non-empty; otherwise the inherited
        // value stays.
        if (actname != null && actname.length() > 0) {
            dataPath = actname;
        }

        // If game mode was turned off elsewhere, ownership is cleared first; then, when game mode
        // is off, this plugin turns it on and claims it. If game mode was already on from another
        // source, the flag stays false, so closing here leaves it on.
        gameModeActive = gameModeActive && FooApp.WebWidgetHelper.isGameMode();
        if (!FooApp.WebWidgetHelper.isGameMode()) {
            gameModeActive = true;
            FooApp.WebWidgetHelper.setGameMode(true);
        }


        return smashUi.show(data);
    }


    @Override
    public PluginContent createPluginView(ViewGroup parent) {
        final HomeViewPlugin pv = new HomeViewPlugin();
        // A one-element array lets the anonymous listener store the inflated TextView; updateData
        // needs refreshItems to have run first, or tvScore[0] is still null.
        final TextView[] tvScore = new TextView[1];
        pv.setListener(new HomeViewPlugin.ItemListener() {
            @Override
            public List getSubItems() {
                return null;
            }

            @Override
            public void refreshItems() {
                View v2 = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.home_smash_plugin_item, null);
                tvScore[0] = v2.findViewById(R.id.tv_score);

                pv.addToRightLayout(v2, null);

                updateData(null);

            }

            @Override
            public void updateData(TypedMap data) {
                // Same preference key that FooSmashUI writes when a run beats or ties the best; 0
                // when unset.
                int score = AppSettings2.getInstance().getIntPref("smash_best_score", 0);
                tvScore[0].setText(LocaleUtils.formatNumber(score));
            }
        });
        pv.setParentView(parent);
        return pv;
    }

    @Override
    public ExitListener getExitListener() {
        return exitCallback;
    }

    @Override
    public PluginItem getItemInfo() {
        return getPluginInfo(context);
    }

    @Override
    public ViewInfo getViewInfo(int type) {
        ensureUi();
        return smashUi.prepareView(type, viewInfo);

    }
}
