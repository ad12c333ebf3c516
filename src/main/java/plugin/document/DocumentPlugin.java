/*
 * Plugin entry for the document browser. It lazily creates one DocumentView and forwards
 * lifecycle, configuration, back-press and open requests to it. Its PluginItem is a single static
 * object shared by every instance, built once and relabelled on each lookup. The home-screen card
 * comes from TalreTroViewHelper and is separate from the DocumentView.
 */
package plugin.document;

import android.content.Context;
import android.content.res.Configuration;
import android.view.ViewGroup;

import com.galnono.android.FooApp;
import com.galnono.android.plugin.PluginBase.PluginItem;
import com.galnono.android.plugin.PluginBase.ViewInfo;
import com.galnono.android.plugin.PluginContent;

import app.file.ui.FileBrowserView;
import app.file.ui.FilePluginBase;
import app.talretro.TalreTroViewHelper;
import app.talretro.StringIds;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import app.view.ExitListener;
import com.galnono.android.galnono.fvvideoplayer.R;

public class DocumentPlugin extends FilePluginBase {
    private Context context;

    /**
     * Null until ensureView runs, and set back to null by onDestroy so the next request builds a
     * fresh view.
     */
    DocumentView pluginView = null;
    ExitListener currentHost;

    private static PluginItem sharedPluginInfo;

    private int unusedCounter = 0;


    public DocumentPlugin(Context context) {
        this.context = context;
    }

    private void ensureView() {
        if (pluginView == null) {
            pluginView = new DocumentView(context);
        }
    }

    public static PluginItem getPluginInfo(Context context) {
        // Built only on the first call. Later calls reuse the same object and only refresh the
        // label, so a change of language shows up.
        if (sharedPluginInfo == null) {
            PluginItem book = new PluginItem();
            sharedPluginInfo = book;
            book.id = "document";
            book.hidden = true;
            book.iconRes = R.drawable.home_book;
            book.displayType = 2;
            book.bgColor = ThemeColorMap.getThemeColor(book.iconRes);
        }
        sharedPluginInfo.label = context.getString(StringIds.document_plugin_name);
        return sharedPluginInfo;
    }

    @Override
    public boolean isViewerActive() {
        // Returns false when no view exists; otherwise the back press is forwarded to the view and
        // its result returned.
        return pluginView == null ? false : pluginView.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (pluginView != null) {
            pluginView.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onPause() {
        if (pluginView != null) {
            pluginView.onPause();
        }
    }

    @Override
    public void onResume() {

        if (pluginView != null) {
            pluginView.onShow();
        }
    }

    @Override
    public void onDestroy() {
        if (pluginView != null) {
            pluginView.onHide();
            pluginView = null;
        }
    }

    @Override
    public void setExitListener(ExitListener exitListener) {
        ensureView();
        this.currentHost = exitListener;
        pluginView.setCallback(exitListener);
    }

    @Override
    public int openWithArgs(final TypedMap params) {
        ensureView();
        // The inherited dataPath is set to the localized document keyword before the search runs.
        this.dataPath = context.getString(StringIds.document_plugin_keyword);
        return pluginView.applySearch(params);
    }

    @Override
    public FileBrowserView getContentView() {
        // Returns null until a method that calls ensureView has run.
        return pluginView;
    }

    @Override
    public PluginContent createPluginView(final ViewGroup parent) {
        // Builds a new helper view on each call and leaves pluginView untouched.
        TalreTroViewHelper helper = new TalreTroViewHelper(FooApp.context, parent);
        helper.setPluginType(4);
        return helper.getPluginView();
    }

    @Override
    public ExitListener getExitListener() {
        return currentHost;
    }

    @Override
    public PluginItem getItemInfo() {
        return getPluginInfo(context);
    }

    @Override
    public ViewInfo getViewInfo(int type) {
        ensureView();
        // Fills the inherited viewInfo object; fillViewInfo returns null for any type other than
        // 0.
        return pluginView.fillViewInfo(type, viewInfo);
    }
}
