/*
 * Reacts to titles and finished page loads for the cloud drive plugin. When a title looks like a
 * video file name it shows a long toast built from several localised strings. While no user agent
 * is saved, it switches the widget to a fixed netdisk agent on listing pages and back to the
 * default agent on login pages, and it reloads only when the agent actually changes.
 */
package app.web;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import app.util2.AndroidUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

import app.talretro.StringIds;

class BaiduWebCallback extends BaiduNetdiskPlugin.BaiduWebClient {
    final BaiduNetdiskPlugin plugin;

    BaiduWebCallback(BaiduNetdiskPlugin plugin) {
        // The qualified superclass call binds the inner BaiduWebClient to this plugin instance.
        plugin.super();
        this.plugin = plugin;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // videoPattern is set in ensureViewCreated, the same place that installs this callback.
        if (plugin.started && plugin.videoPattern.matcher(title).matches()) {
            ToastUtils.show(ResourceUtil.getString(StringIds.netdisk_baidu) + "-" + ResourceUtil.getString(StringIds.guide_action_require) + " " + ResourceUtil.getString(StringIds.colon) + " " + ResourceUtil.getString(StringIds.action_rename) + " " + ResourceUtil.getString(StringIds.extension_name), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url, int errorCode) {
        Uri uri = Uri.parse(url);
        String path = uri.getEncodedPath() != null ? uri.getEncodedPath() : "";
        // Any saved user agent turns off the automatic switching, so a user's choice is never
        // overwritten.
        if (TextUtils.isEmpty(plugin.baiduUserAgent)) {
            if (path.endsWith("/home") || url.contains("#list/path")) {
                // Compares first to avoid a reload loop: after the reload the agent already
                // matches and nothing more happens.
                if (!plugin.webWidget.getUserAgent().equals("netdisk;6.5.0.3;PC;PC-Windows;10.0.16299;WindowsBaiduYunGuanJia")) {
                    plugin.webWidget.setUserAgent("netdisk;6.5.0.3;PC;PC-Windows;10.0.16299;WindowsBaiduYunGuanJia");
                    plugin.webWidget.reloadWeb();
                }
            } else if (path.equals("/") || url.contains("wappass.baidu.com/passport")) { // 登录界面
                String curUserAgent = plugin.webWidget.getUserAgent();
                String newUserAgent = plugin.baiduUserAgent;
                // Falls back to the agent captured before any override.
                if (AndroidUtils.isBlank(newUserAgent)) {
                    newUserAgent = plugin.defaultUserAgent;
                }
                if (!curUserAgent.equals(newUserAgent)) {
                    LogUtil.logError("BaiduWebPlugin", "passport reset useragent " + newUserAgent);
                    plugin.webWidget.setUserAgent(newUserAgent);
                    plugin.webWidget.reloadWeb();
                }
            }
        }

        // Runs the parent's pending-task, title and stats handling after the agent check.
        super.onPageFinished(view, url, errorCode);
    }
}
