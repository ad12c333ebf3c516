/*
 * Plugin entry for pictures that lazily creates one PictureBrowser and forwards lifecycle, insets,
 * data callbacks and path queries to it. openWithArgs either hands off to the pictureviewer plugin
 * for pluginAction 1 or opens the browser with the given params after adding FILE progress. Most
 * forwarding methods do nothing while the browser is null, and onDestroy hides it and drops it so
 * the next open builds a new one.
 */
package app.picture;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.ViewGroup;

import com.galnono.android.FooApp;
import com.galnono.android.modules.fs.ui.widget.FileContentWidget;
import com.galnono.android.plugin.PluginContent;

import app.monitor.ActionHandler;
import app.file.ui.FileBrowserView;
import app.file.ui.FilePluginBase;
import app.talretro.TalreTroViewHelper;
import app.talretro.StringIds;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import app.view.ExitListener;

import callback.DataCallback;

import honor.HonorManager;
import com.galnono.android.galnono.fvvideoplayer.R;

public class PicturePlugin extends FilePluginBase {
    private static PluginItem cachedInfo = null;
    PictureBrowser browser = null;
    ExitListener host;
    /**
     * Used to build the browser and read labels and strings.
     */
    private Context context;

    public PicturePlugin(Context context) {
        this.context = context;
    }

    @Override
    public void setExitListener(ExitListener l) {
        // Creates the browser first because setCallback below needs it.
        ensureBrowser();
        this.host = l;
        browser.setCallback(l);
    }

    private void ensureBrowser() {
        if (browser == null) {
            browser = new PictureBrowser(context);
        }
    }

    @Override
    public boolean isViewerActive() {
        if (browser == null) return false;
        // Asks the browser to handle back, which also runs its thumbnail caching; false when no
        // browser exists.
        return browser.onBackPressed();
    }

    @Override
    public void setDataCallback(DataCallback callback) {
        if (browser != null) {
            FileContentWidget fcw = browser.contentWidget;
            if (fcw != null) {
                fcw.deliverCallback(callback);
                return;
            }
        }
        // With no browser or content widget the callback is answered directly with two nulls.
        callback.onData(null, null);
    }

    @Override
    public String getCurrentPath() {
        // Assumes the browser exists, created by setExitListener, openWithArgs or getViewInfo with
        // type 0.
        return browser.getCurrentPath();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (browser != null)
            browser.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        if (browser != null)
            browser.onPause();
    }

    @Override
    public void onResume() {
        // Resume is mapped to the browser's onShow, which also resets the title cast state.
        if (browser != null)
            browser.onShow();
    }

    @Override
    public void onDestroy() {
        if (browser != null) {
            browser.onHide();
            // Dropping the reference makes the next ensureBrowser build a fresh browser.
            browser = null;
        }
    }

    public static PluginItem getPluginInfo(Context context) {
        if (cachedInfo == null) {
            cachedInfo = new PluginItem(3);
            cachedInfo.id = "picture";
            cachedInfo.hidden = true;
            cachedInfo.iconRes = R.drawable.home_pic;
            cachedInfo.order = 3;
            cachedInfo.bgColor = ThemeColorMap.getThemeColor(cachedInfo.iconRes);
        }
        cachedInfo.label = context.getString(StringIds.picture_plugin_name);
        return cachedInfo;
    }

    @Override
    public int openWithArgs(TypedMap params) {
        int action = 0;
        if (params != null) {
            action = params.getIntOr("pluginAction", 0);
        }
        // Action 1 skips the browser: it performs action 16, opens pictureviewer and returns 2
        // without creating a browser.
        if (action == 1) {
            ActionHandler ah = FooApp.actionHandler;
            if (ah != null) {
                ah.performAction(16);
            }
            FooApp.WebWidgetHelper.openPlugin("pictureviewer", null);
            return 2;
        }
        ensureBrowser();
        // Progress is added on every open that reaches the browser.
        HonorManager.getInstance().addHonorProgress("FILE", 1);
        // The browser's result, 0, is returned.
        return browser.openWithParams(params);
    }

    @Override
    public void onInsetsChanged(Rect insets) {
        if (browser != null) {
            FileContentWidget fcw = browser.contentWidget;
            if (fcw != null) {
                fcw.onPaddingChanged(insets);
            }
        }
    }

    @Override
    public FileBrowserView getContentView() {
        return browser;
    }

    @Override
    public PluginContent createPluginView(ViewGroup container) {
        TalreTroViewHelper helper = new TalreTroViewHelper(FooApp.context, container);
        helper.setPluginType(1);
        return helper.getPluginView();
    }

    @Override
    public ExitListener getExitListener() {
        return host;
    }

    @Override
    public PluginItem getItemInfo() {
        return getPluginInfo(context);
    }

    @Override
    public ViewInfo getViewInfo(int viewType) {
        // Type 2 and any type other than 0 get null.
        if (viewType == 2) return null;
        if (viewType == 0) {
            ensureBrowser();
            // The inherited dataPath is set to the picture keyword string before the shared
            // viewInfo is filled.
            dataPath = context.getString(StringIds.picture_plugin_keyword);
            return browser.fillAction(viewType, viewInfo);
        }
        return null;
    }

    @Override
    public boolean isTouchable() {
        if (browser != null) {
            FileContentWidget fcw = browser.contentWidget;
            if (fcw != null) {
                // Touchable state follows the content widget's editable state; false when there is
                // no browser or widget.
                return fcw.isEditable();
            }
        }
        return false;
    }

    @Override
    public boolean isArgsAccepted(TypedMap params) {
        // Accepted only when a browser exists and its current path equals the requested url; a
        // missing url is compared as "".
        String url = "";
        if (params != null) {
            url = params.getStringOr("url", "");
        }
        if (browser != null) {
            return url.equals(browser.getCurrentPath());
        }
        return false;
    }
}
