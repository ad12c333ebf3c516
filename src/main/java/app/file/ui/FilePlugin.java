/*
 * Exposes the file browser as a plugin. It describes the plugin entry, lazily creates one
 * FileBrowsePage, and forwards lifecycle, insets, configuration and back events to it. ensureView
 * must run before the page is used, so openWithArgs, setExitListener and getViewInfo call it
 * first, while the other forwarders do nothing when no page exists. onDestroy hides and drops the
 * page, and a later ensureView builds a fresh one. The first open also schedules a one-time guide
 * that polls until the preview header is laid out.
 */
package app.file.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.GuideInternalUI;
import com.galnono.android.plugin.PluginBase.PluginItem;
import com.galnono.android.plugin.PluginBase.ViewInfo;
import com.galnono.android.plugin.PluginContent;

import app.talretro.TalreTroViewHelper;
import app.talretro.TalreTroViewHelper.PluginItemView;
import app.talretro.StringIds;
import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import app.view.ExitListener;
import callback.DataCallback;
import honor.HonorManager;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FilePlugin extends FilePluginBase {
    protected FileBrowsePage view;
    /**
     * Shared by every FilePlugin and built only once, but its label is reread from resources on
     * each getPluginInfo call.
     */
    protected static PluginItem sharedPluginInfo;
    protected Context context;
    ExitListener host;

    public FilePlugin(Context context) {
        view = null;
        this.context = context;
    }
    
    public static PluginItem getPluginInfo(Context context) {
        if (sharedPluginInfo == null) {
            sharedPluginInfo = new PluginItem(3);
            sharedPluginInfo.id = "file";
            sharedPluginInfo.hidden = true;
            sharedPluginInfo.iconRes = R.drawable.home_file;
            sharedPluginInfo.bgColor = ThemeColorMap.getThemeColor(sharedPluginInfo.iconRes);
        }

        sharedPluginInfo.label = context.getString(StringIds.file_plugin_name);
        return sharedPluginInfo;
    }

    @Override
    public PluginItem getItemInfo() {
        return getPluginInfo(context);
    }

    @Override
    public FileBrowserView getContentView() {
        return (FileBrowserView) view;
    }

    @Override
    public String getCurrentPath() {
        return view != null ? view.getCurrentPath() : null;
    }

    @Override
    public void setDataCallback(DataCallback cb) {
        // Without a content widget the callback still gets an answer, onData(null, null), so
        // callers are not left waiting.
        if (view != null && ((FileBrowserView) view).contentWidget != null) {
            ((FileBrowserView) view).contentWidget.deliverCallback(cb);
        } else {
            cb.onData(null, null);
        }
    }

    @Override
    public boolean isTouchable() {
        if (view != null && ((FileBrowserView) view).contentWidget != null) {
            return ((FileBrowserView) view).contentWidget.isEditable();
        }
        return false;
    }

    /**
     * Polls every 50 ms until the preview header has a non-zero right edge, then shows the switch
     * guide and stops. It keeps polling while the header view is missing and stops once the page
     * is gone.
     */
    private Runnable guideRunnable = new Runnable() {
        @Override
        public void run() {
            if (view != null) {
                Rect r = new Rect();
                View v = view.rootView.findViewById(R.id.v_file_preview_header);
                if (v != null) {
                    v.getGlobalVisibleRect(r);
                    if (r.right != 0) {
                        GuideInternalUI guide = GuideInternalUI.inflate2(context);
                        guide.showSwitchGuide(r);
                        FloatWindow floatWindow = FloatWindowManager.getWindowOf(view.rootView);
                        if (floatWindow != null)
                            floatWindow.showInternalUI(guide);
                        return;
                    }
                }

                FooApp.mainHandler.postDelayed(guideRunnable, 50);
            }
        }
    };

    @Override
    public ExitListener getExitListener() {
        return host;
    }

    @Override
    public void setExitListener(ExitListener l) {
        // ensureView runs first, so the listener always reaches a page and is also kept in host
        // for getExitListener.
        ensureView();
        this.host = l;
        view.setCallback(l);
    }

    @Override
    public boolean isViewerActive() {
        if (view == null) {
            return false;
        }
        // Returns whether the page handled a back press; false when no page exists.
        return view.onBackPressed();
    }

    @Override
    public void onInsetsChanged(Rect safeInsets) {
        if (view != null && view.contentWidget != null) {
            view.contentWidget.onPaddingChanged(safeInsets);
        }
    }

    @Override
    public int openWithArgs(TypedMap data) {
        ensureView();
        dataPath = context.getString(StringIds.file_plugin_keyword);
        HonorManager.getInstance().addHonorProgress("FILE", 1); 
        // The flag is set before the guide is posted, so the guide is scheduled on the first open
        // only, even if polling never finds the header.
        if (!AppSettings2.getInstance().getBooleanPref("guide_internal_file_preview")) {
            AppSettings2.getInstance().setFlag("guide_internal_file_preview");
            FooApp.mainHandler.postDelayed(guideRunnable, 100);
        }
        return view.openFromParams(data);
    }

    @Override
    public PluginContent createPluginView(ViewGroup parent) {
        // The card view is built on the application context and refreshed both on load and on
        // every getView call.
        final FileTalreTroView v = new FileTalreTroView(FooApp.context);
        TalreTroViewHelper helper = new TalreTroViewHelper(FooApp.context, parent, new PluginItemView() {
            
            @Override
            public void load(TypedMap data) {
                v.refresh2();
            }
            
            @Override
            public View getView() {
                v.refresh2();
                return v.getView();
            }
            
            @Override
            public FrameLayout.LayoutParams getItemLayoutParams() {
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                p.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                return p;
            }
        }, "file");
        helper.setPluginType(21);
        return helper.getPluginView();
    }

    @Override
    public ViewInfo getViewInfo(int index) {
        // Only index 0 has view info; any other index returns null without creating the page.
        if (index == 0) {
            ensureView();
            dataPath = context.getString(StringIds.file_plugin_keyword);
            return view.fillPluginInfo(index, viewInfo);
        }
        return null;
    }

    @Override
    public void onResume() {
        if (view != null) {
            view.onShow();
        }
    }

    @Override
    public void onPause() {
        if (view != null) {
            view.onPause();
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (view != null) {
            view.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onDestroy() {
        // The page is hidden before the reference is dropped; the next ensureView then creates a
        // new page.
        if (view != null) {
            view.onHide();
            view = null;
        }
    }

    protected void ensureView() {
        if (view == null) {
            view = new FileBrowsePage(context);
        }
    }
}
