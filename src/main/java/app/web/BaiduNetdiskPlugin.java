/*
 * Adapts the generic web-drive plugin to one cloud drive site and adds a user-agent override that
 * the user picks from a dialog and that is saved in app settings. ensureViewCreated builds the
 * view once, reads the saved agent and the widget's default agent, and installs a BaiduWebCallback
 * that reads videoPattern, baiduUserAgent and defaultUserAgent straight from this object.
 * getExtraList puts a menu entry that opens the agent dialog into the inherited menu, replacing
 * any entry with the same label.
 */
package app.web;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.galnono.android.AppSettings2;
import com.galnono.android.plugin.PluginMenuItem;

import app.config.UserAgentDialog;

import java.util.List;
import java.util.regex.Pattern;

import app.util2.ResourceUtil;
import app.util2.ThemeColorMap;

import app.talretro.StringIds;
import app.model.FloatWindowManager;
import com.galnono.android.galnono.fvvideoplayer.R;

public class BaiduNetdiskPlugin extends WebNetdiskPlugin {
    /**
     * Stays null until ensureViewCreated first builds the view.
     */
    Pattern videoPattern = null;
    /**
     * Agent the widget reports before any override is applied, captured once so both the dialog
     * handler and the login-page handling can revert to it.
     */
    String defaultUserAgent = null;
    /**
     * The saved user choice; null or empty means no override, and only then does BaiduWebCallback
     * switch agents on its own.
     */
    String baiduUserAgent = null;

    public BaiduNetdiskPlugin(Context context) {
        super(context);
    }

    @Override
    protected int getIconId() {
        return ThemeColorMap.getThemeColor(R.drawable.home_baiduyun);
    }

    @Override
    protected String getName() {
        return ResourceUtil.getString(StringIds.netdisk_baidu);
    }

    @Override
    protected int getNameResId() {
        return R.drawable.home_baiduyun;
    }

    @Override
    protected String getPluginKey() {
        return "baidu_pan_web";
    }

    @Override
    public String getHomeUrl() {
        return "https://pan.baidu.com";
    }

    /**
     * Drops the inherited title handling, so a subclass's super.onReceivedTitle does nothing.
     * Being an inner class, each subclass needs an enclosing plugin instance, which
     * BaiduWebCallback supplies through plugin.super().
     */
    public abstract class BaiduWebClient extends WebPluginCallback {
        @Override
        public void onReceivedTitle(WebView view, String title) {}
    }

    /**
     * Built during field initialisation; it only becomes active when ensureViewCreated installs it
     * in place of the base class's callback2.
     */
    BaiduWebClient webCallback2 = new BaiduWebCallback(this);

    @Override
    public List getExtraList() {
        // Starts from the parent's list, which already holds the delete entry added by
        // WebNetdiskPlugin.
        List ret = super.getExtraList();
        String itemLabel = ResourceUtil.getString(StringIds.setting_web_user_agent);

        UserAgentDialog.UserAgentListener listener = new UserAgentDialog.UserAgentListener() {
            @Override
            public void onSelected(String name, String agent, int position) {
                // Both name and agent are persisted before the agent is applied, so the choice
                // survives even when no view exists yet.
                AppSettings2.getInstance().setStringPref("baidu_useragent_name", name);
                AppSettings2.getInstance().setStringPref("baidu_useragent", agent);
                baiduUserAgent = agent;

                // Before the view exists the choice is only saved, and ensureViewCreated picks it
                // up later.
                if (webWidget == null) {
                    return;
                }

                // An empty choice means "no override" and restores the agent captured at view
                // creation.
                if (!TextUtils.isEmpty(baiduUserAgent)) {
                    webWidget.setUserAgent(baiduUserAgent);
                } else {
                    webWidget.setUserAgent(defaultUserAgent);
                }

                // Reloads so the current page is fetched again with the new agent.
                webWidget.reloadWeb();
            }

            @Override
            public void onRemoved(String name, String agent, int position) {

            }

            @Override
            public void onAdded(String name, String agent, int position) {

            }
        };

        PluginMenuItem agentItem = new PluginMenuItem(itemLabel, new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View view, String action) {
                // Passes the current agent, or null when there is no view yet, for the dialog to
                // preselect.
                String ua = webWidget == null ? null : webWidget.getUserAgent();
                UserAgentDialog dialog = new UserAgentDialog(FloatWindowManager.getUICreatorOf(webWidget), true, ua);
                dialog.show(listener);
            }
        });

        // Matches by title so repeated calls replace the entry instead of adding a duplicate; e.g.
        // if index 1 already has the label itemLabel, index 1 is swapped and the list size stays
        // the same.
        for (int i = 0; i < ret.size(); i++) {
            PluginMenuItem item = (PluginMenuItem) ret.get(i);
            if (item.getTitle(null).equals(itemLabel)) {
                ret.set(i, agentItem);
                return ret;
            }
        }

        ret.add(agentItem);
        return ret;
    }

    @Override
    protected void ensureViewCreated() {
        // Only the first call does the setup, so later calls never reset the agent or the
        // callback.
        if (rootView == null) {
            super.ensureViewCreated();
            defaultUserAgent = webWidget.getDefaultUserAgent();
            baiduUserAgent = AppSettings2.getInstance().getStringPref("baidu_useragent", null);
            webWidget.setUserAgent(baiduUserAgent);
            // Runs after super.ensureViewCreated, so it replaces the callback2 that the base class
            // installed there.
            webWidget.setCallback(webCallback2);

            // Matches a whole title that contains a video extension directly followed by a literal
            // '|', ignoring case; e.g. "clip.MKV|x" matches, but "clip.mkv" alone does not.
            videoPattern = Pattern.compile(".*\\.(mp4|asf|asx|wmv|rm|rmvb|mkv|mov|3gp|3gpp|avi|m4v|f4v|mpg|ts|mpeg|flv|vob|webm|ogv|3g2|m2ts|trp|mts|divx|swf)\\|.*", Pattern.CASE_INSENSITIVE);
        }
    }
}
