/*
 * Adapts a lazily created ClipboardPage2 presenter to the FilePluginBase plugin contract. Pause,
 * resume and destroy calls go to the presenter when it exists. openWithArgs checks the clipboard
 * on the main thread and then passes its arguments to the presenter's handleAction.
 * setExitListener, openWithArgs and getViewInfo(0) create the presenter on demand, and onStart
 * discards any existing one, so the next of those calls builds a fresh presenter. Plugin metadata
 * is one static PluginItem built once and shared, with only its label refreshed on each request.
 */
package com.galnono.android.galnono.ui;

import android.content.Context;
import android.view.ViewGroup;

import com.galnono.android.FooApp;
import com.galnono.android.clipboard.ClipboardMonitor;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.plugin.HomeViewPlugin;
import com.galnono.android.plugin.PluginBase.PluginItem;
import com.galnono.android.plugin.PluginBase.ViewInfo;
import com.galnono.android.plugin.PluginContent;

import app.file.ui.FileBrowserView;
import app.file.ui.FilePluginBase;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import app.view.ExitListener;

public class ClipboardPlugin extends FilePluginBase {
    private ClipboardPage2 presenter;

    /**
     * Creates the presenter only when none exists; each caller that then dereferences presenter
     * depends on this running first.
     */
    protected void ensurePresenter() {
        if (presenter == null) {
            presenter = new ClipboardPage2(FooApp.context);
        }
    }

    /**
     * Shared by every instance and filled on the first getPluginInfo call.
     */
    static PluginItem pluginItem = null;

    /**
     * The context argument is not read; all fields but label are set only once, while label is
     * looked up again from resources on every call.
     */
    public static PluginItem getPluginInfo(Context context) {
        if (pluginItem == null) {
            pluginItem = new PluginItem(6);
            pluginItem.id = "clipboard";
            pluginItem.hidden = true;
            pluginItem.bgColor = ThemeColorMap.getThemeColor(R.drawable.foo_clipboard);
            pluginItem.enabled = true;
            pluginItem.iconRes = R.drawable.foo_clipboard;
        }

        pluginItem.label = ResourceUtil.getString(R.string.clipboard);

        return pluginItem;
    }

    @Override
    public boolean isViewerActive() {
        if (presenter == null)
            return false;
        return presenter.onBackPressed();
    }

    ExitListener callback;

    @Override
    public void onStart() {
        super.onStart();
        if (presenter != null) {
            presenter.unregisterListener();
            presenter = null;
            try {
                AndroidUtils.forceGc();
            }catch (Exception e){}
        }
    }

    @Override
    public void onPause() {
        if (presenter != null) {
            presenter.onPause();
        }
    }

    @Override
    public void onResume() {
        if (presenter != null) {
            presenter.onShow();
        }
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.onHide();
        }
    }

    @Override
    public void setExitListener(ExitListener callback) {
        ensurePresenter();
        this.callback = callback;
        presenter.setCallback(callback);
    }

    @Override
    public int openWithArgs(TypedMap data) {
        ensurePresenter();
        try {
            ClipboardMonitor.getInstance().checkClipboardOnMainThread();
        }catch (Exception e){
            e.printStackTrace();
        }
        return presenter.handleAction(data);
    }

    @Override
    public FileBrowserView getContentView() {
        return presenter;
    }

    @Override
    public PluginContent createPluginView(ViewGroup parent) {
        HomeViewPlugin sv = new HomeViewPlugin();
        sv.setParentView(parent);
        return sv;
    }

    @Override
    public ExitListener getExitListener() {
        return callback;
    }

    @Override
    public PluginItem getItemInfo() {
        return getPluginInfo(FooApp.context);
    }

    @Override
    public String getPluginName() {
        return getPluginInfo(FooApp.context).label;
    }

    @Override
    public ViewInfo getViewInfo(int type) {
        ViewInfo pInfo = null;
        if (type == 0) {
            ensurePresenter();
            viewInfo.viewType = type;
            viewInfo.view = presenter.getRootView();
            viewInfo.layoutParams = null;
            pInfo = viewInfo;
        }

        return pInfo;
    }
}
