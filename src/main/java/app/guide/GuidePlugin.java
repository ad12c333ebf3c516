/*
 * Supplies a hidden home-screen plugin entry for the guide, whose view shows how many guide
 * animations have been played as "played/total". getPluginInfo builds one shared PluginItem
 * lazily, and getItemInfo returns it. createPluginView builds a HomeViewPlugin whose listener
 * recounts the played animations from a bit-flag preference on each refresh. The exit listener is
 * only stored so the host can read it back.
 */
package app.guide;

import app.util2.AndroidVersion;
import android.content.Context;
import android.os.Build;
import android.view.ViewGroup;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.plugin.HomeViewPlugin;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginContent;

import app.view.ExitListener;

import app.util2.PathUtils2;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;

import app.talretro.StringIds;

import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class GuidePlugin extends PluginBase {
    /**
     * Shared by all instances and built on the first call; after that only the label is rewritten.
     */
    private static PluginItem guidePluginInfo = null;
    ExitListener host;

    public static PluginItem getPluginInfo(Context context) {
        if (guidePluginInfo == null) {
            guidePluginInfo = new PluginItem(4);
            guidePluginInfo.id = "guide";
            guidePluginInfo.hidden = true;
            guidePluginInfo.pinnedOnTop = false;
            guidePluginInfo.iconRes = R.drawable.home_guideline;
            guidePluginInfo.bgColor = ThemeColorMap.getThemeColor(guidePluginInfo.iconRes);
        }
        // Set on every call, not just on creation, so the label follows the string resource for
        // the context passed in, for example after a locale change.
        guidePluginInfo.label = context.getString(StringIds.guideline_plugin_name);
        return guidePluginInfo;
    }

    @Override
    public void setExitListener(ExitListener exitListener) {
        this.host = exitListener;

    }

    @Override
    public int openWithArgs(TypedMap c) {
        // Returns the constant 2 for any argument, which is not read.
        return 2;
    }

    @Override
    public PluginContent createPluginView(ViewGroup parent) {
        HomeViewPlugin homeViewPlugin = new HomeViewPlugin();
        homeViewPlugin.setParentView(parent);
        homeViewPlugin.setListener(new HomeViewPlugin.ItemListener() {
            // Kept across refreshes by the listener; once every counted animation has been played,
            // the recount is skipped.
            int total = 0;
            int played = 0;
            @Override
            public void updateData(TypedMap extra) {
                // Stops recounting only when played equals total exactly; on the first call total
                // is 0, so the count always runs.
                if (total > 0 && played == total) {
                    return;
                }
                // Seven guide animations are counted on Lollipop and later, five before it.
                total = AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP ? 7 : 5;
                // one bit per guide animation that has been played
                int guidePlayedFlag = AppSettings2.getInstance().getIntPref("guide_anim_played_flag", 0);
                // Counts the set bits among the lowest seven of the flag, whatever total is. For
                // example, a flag of 0x0B has bits 0x1, 0x2 and 0x8 set, so played is 3 and on
                // Lollipop the text reads "3/7".
                played = 0;
                if ((guidePlayedFlag & 0x1) == 0x1) {
                    played += 1;
                }
                if ((guidePlayedFlag & 0x2) == 0x2) {
                    played += 1;
                }
                if ((guidePlayedFlag & 0x4) == 0x4) {
                    played += 1;
                }
                if ((guidePlayedFlag & 0x8) == 0x8) {
                    played += 1;
                }
                if ((guidePlayedFlag & 0x10) == 0x10) {
                    played += 1;
                }
                if ((guidePlayedFlag & 0x20) == 0x20) {
                    played += 1;
                }
                if ((guidePlayedFlag & 0x40) == 0x40) {
                    played += 1;
                }
                homeViewPlugin.setRightText(played + "/" + total);
            }

            @Override
            public List getSubItems() {
                return null;
            }

            @Override
            public void refreshItems() {
                // Passes null because updateData does not read its argument.
                updateData(null);
            }
        });
        return homeViewPlugin;
    }

    @Override
    public ExitListener getExitListener() {
        return host;
    }

    @Override
    public PluginItem getItemInfo() {
        // Goes through getPluginInfo with the app context, so the label is refreshed on each call.
        return getPluginInfo(FooApp.context);
    }

    @Override
    public ViewInfo getViewInfo(int type) {
        return null;
    }
}
