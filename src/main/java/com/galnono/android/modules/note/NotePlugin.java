/*
 * Plugin that hosts the notes page in the file browser frame. ensureNoteView lazily creates a
 * single NoteMainPage; the plugin forwards lifecycle calls to it and exposes it both as the
 * content view and as view 0. The exit listener is remembered so that a page created later still
 * receives it. onStart drops any existing page, so the next access builds a fresh one.
 */
package com.galnono.android.modules.note;

import android.content.Context;
import android.view.ViewGroup;

import app.file.ui.FileBrowserView;
import app.file.ui.FilePluginBase;
import app.talretro.StringIds;
import app.util2.ResourceUtil;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import app.view.ExitListener;

import com.galnono.android.FooApp;
import com.galnono.android.plugin.HomeViewPlugin;
import com.galnono.android.plugin.PluginBase.PluginItem;
import com.galnono.android.plugin.PluginBase.ViewInfo;
import com.galnono.android.plugin.PluginContent;
import com.galnono.android.galnono.fvvideoplayer.R;

public class NotePlugin extends FilePluginBase {

    /**
     * Shared descriptor built once per process. Only its label is refreshed on each getPluginInfo
     * call, so the label follows the current string resources.
     */
    static PluginItem notePlugin = null;

    public static PluginItem getPluginInfo(Context context) { 
        if (notePlugin == null) {
            // The fixed fields are set only on first creation; the context argument is not used.
            notePlugin = new PluginItem(6);
            notePlugin.id = "note";
            notePlugin.hidden = true;
            int drawableRes = R.drawable.home_note;
            notePlugin.bgColor = ThemeColorMap.getThemeColor(drawableRes);
            notePlugin.enabled = true;
            notePlugin.iconRes = drawableRes;            
        }
        notePlugin.label = ResourceUtil.getString(StringIds.note);
        return notePlugin;
    }

    private NoteMainPage noteView;

    ExitListener hostInfo;

    @Override
    public boolean isViewerActive() {
        if (noteView == null)
            return false;
        // Reports whatever the page's onBackPressed returns; with no page it reports false.
        return noteView.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The old page's data listener is unregistered before the reference is dropped.
        // ensureNoteView then builds a new page on the next access.
        if (noteView != null) {
            noteView.unregisterDataListener();
            noteView = null;
        }

    }

    @Override
    public void onPause() {
        // Lifecycle calls map onto the page as pause to onPause, resume to onShow and destroy to
        // onHide. Each is skipped while no page exists.
        if (noteView != null) {
            noteView.onPause();
        }
    }

    @Override
    public void onResume() {
        if (noteView != null) {
            noteView.onShow();
        }
    }

    @Override
    public void onDestroy() {
        if (noteView != null) {
            noteView.onHide();
        }
    }

    @Override
    public void setExitListener(ExitListener callback) {
        ensureNoteView();
        this.hostInfo = callback;
        noteView.setCallback(callback);
    }

    @Override
    public int openWithArgs(TypedMap map) {
        ensureNoteView();
        return noteView.onPluginAction(map);
    }


    @Override
    public FileBrowserView getContentView() {
        ensureNoteView();
        return noteView;
    }

    protected void ensureNoteView() {
        if (noteView == null) {
            noteView = new NoteMainPage(FooApp.context);
            // Reapplies a listener stored earlier, for example one set before onStart discarded
            // the previous page.
            if (hostInfo != null) {
                noteView.setCallback(hostInfo);
            }
        }
    }

    @Override
    public PluginContent createPluginView(ViewGroup root) {
        HomeViewPlugin hostView = new HomeViewPlugin();
        hostView.setParentView(root);

        return hostView;
    }


    @Override
    public ExitListener getExitListener() {
        return hostInfo;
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
    public ViewInfo getViewInfo(int viewId) {
        // Only view id 0 is served. The inherited viewInfo object is reused and overwritten on
        // each call.
        if (viewId != 0)
            return null;

        ensureNoteView();
        viewInfo.viewType = viewId;
        viewInfo.view = noteView.getRootView();
        viewInfo.layoutParams = null;

        return viewInfo;
    }
}
