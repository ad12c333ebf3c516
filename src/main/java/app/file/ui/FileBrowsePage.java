/*
 * Builds the general file browsing page, a FileListWidget title bar over a PreviewWidget content
 * list, both created through the base class factory methods and wired together once in initViews.
 * openFromParams is the entry point: it runs initViews, resolves a target url with the sdcard path
 * as fallback, and navigates there. For a file url it opens the parent folder and then opens the
 * file a moment later, and it records the visit either way. A MediaFloatController built at the
 * end of initViews shows a floating mini-player for the current video or music and pads the list
 * bottom while shown. Plugin events reach that controller before the base class handles them.
 */
package app.file.ui;

import android.content.Context;

import app.backup.FileActionMenu;
import app.browser.LifecycleCallback;
import app.browser.PathActionListener;
import app.filetype.HistoryCache;
import app.item.FileItem2;
import app.playlist.ui.MusicPlugin;
import app.sort.ViewSortUtil;
import app.util2.PathUtils2;
import app.util2.TypedMap;
import app.util2.ViewDimens;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;
import com.galnono.android.modules.fs.ui.widget.FileContentWidget;
import com.galnono.android.modules.fs.ui.widget.FileToolbarWidget;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.modules.fs.ui.widget.PinnedSectionWidget;
import com.galnono.android.modules.fs.ui.widget.PreviewWidget;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.widget.FVActionBarWidget;
import com.galnono.android.widget.FVMediaFloatWidget;
import com.galnono.android.widget.FVVideoWidget;

import music.MediaFloatController;

import java.util.Objects;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FileBrowsePage extends FileBrowserView {

    /**
     * Guards initViews so that calls from both fillPluginInfo and openFromParams add listeners and
     * create the float helper only once.
     */
    private boolean initialized = false;
    /**
     * Stays null until initViews reaches initVideoFloatHelper, which is why dispatchEvent checks
     * it before use.
     */
    MediaFloatController videoFloatHelper;

    public FileBrowsePage(Context context) {
        super(context);
    }

    private void initVideoFloatHelper() {
        videoFloatHelper = new MediaFloatController(this.contentContainer) {
            @Override
            public boolean shouldShow() {
                // Shows the mini-player only while a video widget or the music plugin is active
                // and the list is not in multi-select mode; any exception, such as a missing
                // adapter, hides it instead of propagating.
                try {
                    return (FVVideoWidget.sCurrentWidget != null || (MusicPlugin.instance != null))
                            && !contentWidget.getAdapter().isMultiSelect();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            public FVMediaFloatWidget.MediaInfo2 getWidgetInfo() {
                // When both are active, the current video widget wins over the music widget; null
                // tells the controller there is nothing to show.
                if (FVVideoWidget.sCurrentWidget != null) {
                    return MediaFloatController.buildWidgetInfo(FVVideoWidget.sCurrentWidget);
                } else if (MusicPlugin.instance != null) {
                    return MediaFloatController.buildWidgetInfo(MusicPlugin.instance.musicWidget);
                }
                return null;
            }

            @Override
            public void onWidgetAdded(FVMediaFloatWidget widget) {
                // Reserves 48dp at the bottom of the list so the floating widget does not cover
                // the last rows; onWidgetRemoved restores 0.
                int paddingDp = ViewDimens.dpToPx(48);
                contentWidget.setBottomPadding(paddingDp);
            }

            @Override
            public void onWidgetRemoved(FVMediaFloatWidget widget) {
                contentWidget.setBottomPadding(0);
            }
        };
    }

    @Override
    protected AbsMultiMenuWidget createMenuProvider() {
        return new FileActionMenu(getContext());
    }

    @Override
    protected void initViews() {
        if (initialized) return;
        initialized = true;
        super.initViews();

        this.contentWidget.setViewMode(getTitleId());

        // Lets the title bar widget follow folder loads when it implements PathActionListener;
        // otherwise it gets no load callbacks.
        if (this.fileWidget instanceof PathActionListener) {
            this.contentWidget.addLoadListener((PathActionListener) this.fileWidget);
        }

        // Group display is read from the "VIEW_GROUP_DISPLAY_FILE" setting with default false, and
        // is applied only when supportsGroupDisplay allows it and the content widget supports
        // pinned sections.
        if (supportsGroupDisplay() && this.contentWidget instanceof PinnedSectionWidget) {
            ((PinnedSectionWidget) this.contentWidget).setGroupMode(
                    ViewSortUtil.getBoolSetting("VIEW_GROUP_DISPLAY_FILE", false));
        }

        if (Objects.nonNull(this.fileWidget)) {
            // Load start and finish are posted to the main handler so the title bar's loading
            // state is changed on the UI thread, whichever thread reports the load.
            this.contentWidget.setStateListener(new LifecycleCallback() {
                @Override
                public void onStart() {
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            fileWidget.setLoading(true);
                            if (fileWidget.hasMultiTitle()) {
                                fileWidget.setLoading(true);
                            }
                        }
                    });
                }

                @Override
                public void onFinish() {
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            fileWidget.setLoading(false);
                            if (fileWidget.hasMultiTitle()) {
                                fileWidget.setLoading(false);
                            }
                        }
                    });
                }
            });
        }

        // Created after super.initViews because the controller needs contentContainer and
        // contentWidget to exist.
        initVideoFloatHelper();
        this.fileWidget.initCastTitle();
    }

    @Override
    public boolean onBackPressed() {
        // The base view gets the first chance at a back press, then the content widget; false
        // leaves the back press to the caller.
        if (super.onBackPressed()) return true;
        if (this.contentWidget.onBackPressed()) return true;
        return false;
    }

    @Override
    public void dispatchEvent(int event, TypedMap params) {
        // The float helper sees every plugin event before the base class does; before initViews it
        // is null and only the base class runs.
        if (videoFloatHelper != null) {
            videoFloatHelper.onPluginAction(event, params);
        }
        super.dispatchEvent(event, params);
    }

    @Override
    public void onShow() {
        super.onShow();
        this.fileWidget.resetCast();
    }

    public String getCurrentPath() {
        return this.contentWidget.getCurrentPath2();
    }

    protected int getTitleId() {
        return ViewSortUtil.getViewType("VIEW_VIEW_FILE");
    }

    public PluginBase.ViewInfo fillPluginInfo(int viewType, PluginBase.ViewInfo viewInfo) {
        // Only view type 0 is served: views are built on demand and the root view is handed out
        // without layout params. Any other type returns null.
        if (viewType == 0) {
            initViews();
            viewInfo.viewType = viewType;
            viewInfo.view = rootView;
            viewInfo.layoutParams = null;
            return viewInfo;
        }
        return null;
    }

    public int openFromParams(TypedMap params) {
        initViews();
        // Missing params or a missing "url" key both fall back to the sdcard path; "url_pos_file"
        // names a file to preview once the listing is shown.
        String url = params == null ? StoragePaths.sdcardPath : params.getStringOr("url", StoragePaths.sdcardPath);
        String posFile = params == null ? null : params.getStringOr("url_pos_file", null);

        this.contentWidget.setComparator(ViewSortUtil.createSortByKey("VIEW_SORT_FILE"), false);
        if (posFile != null && contentWidget instanceof PreviewWidget) {
            ((PreviewWidget) contentWidget).setPendingPreview(true, posFile);
        }

        // A url that cannot be turned into an item falls back to the sdcard root before
        // navigating.
        FileItem2 item2 = FileItem2.create(url);
        if (item2 == null) {
            url = StoragePaths.sdcardPath;
            item2 = FileItem2.create(url);
        }
        try {
            // A directory is opened directly. For a file that loads from cache, the parent folder
            // is opened and the file 400 ms later; if it does not load, nothing is navigated.
            // Errors are printed and the visit is still recorded below.
            if (item2.isDirectory2()) {
                this.contentWidget.navigateTo(url);
            } else if (item2.loadFromCache()) {
                this.contentWidget.navigateTo(PathUtils2.getParentPath(item2.getIdentifier()));
                final FileItem2 fileToOpen = item2;
                // open the file once its folder has been shown
                FooApp.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        contentWidget.openFile(fileToOpen);
                    }
                }, 400L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        HistoryCache.getInstance().addFileVisit(item2);
        // Recomputes the mini-player now that the list and its multi-select state may have
        // changed.
        this.videoFloatHelper.refresh();
        this.fileWidget.resetCast();
        return 0;
    }

    /**
     * Hook for subclasses; returning false skips the group display setting in initViews.
     */
    protected boolean supportsGroupDisplay() {
        return true;
    }

    @Override
    protected FileToolbarWidget createFileWidget() {
        // Both views come from the root layout, so rootView must already be inflated when the base
        // class calls this.
        return new FileListWidget((FVActionBarWidget) rootView.findViewById(R.id.title_bar),
                (MultiTitleLayout) rootView.findViewById(R.id.multi_title));
    }

    @Override
    protected FileContentWidget createContentWidget() {
        return new PreviewWidget(context);
    }
}
