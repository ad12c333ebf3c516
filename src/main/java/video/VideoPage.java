package video;

import android.content.Context;
import android.graphics.Bitmap;

import app.album.VideoAlbum;
import app.backup.FileSelectionPlugin;
import app.browser.AdapterProvider;
import app.browser.ItemViewFactory;
import app.browser.PathActionListener;
import app.file.ui.FileBrowserView;
import app.history.HistoryManager;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.item.HistoryFile;
import app.item.VideoItem;
import app.media.MediaMetadataReader;
import app.sort.ViewSortUtil;
import app.util2.DurationFormatter;
import app.util2.PathUtils2;
import app.util2.TypedMap;
import app.util2.ViewDimens;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.modules.filemgr.FileDetailViewHolder;
import com.galnono.android.modules.filemgr.FileViewHolder;
import com.galnono.android.modules.fs.ui.BaseViewHolder;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;
import com.galnono.android.modules.fs.ui.widget.FileContentWidget;
import com.galnono.android.modules.fs.ui.widget.FileToolbarWidget;
import com.galnono.android.modules.fs.ui.widget.ImageFileModeItemViewFactory;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.modules.fs.ui.widget.PinnedSectionWidget;
import com.galnono.android.modules.fs.ui.widget.PreviewWidget;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.widget.FVActionBarWidget;
import com.galnono.android.widget.FVMediaFloatWidget;
import com.galnono.android.widget.FVVideoWidget;

import file.filter.FileFilter;

import fileview.adapter.ImageItemAdapter;
import fileview.adapter.VideoDetailAdapter;

import image.ImageLoader;

import java.util.Iterator;
import java.util.List;

import music.MediaFloatController;
import com.galnono.android.galnono.fvvideoplayer.R;

public class VideoPage extends FileBrowserView implements MediaMetadataReader.Listener {

    private boolean initialized = false;
    /**
     * Holds the callback from the latest openWithParams so it can be removed before a new one is
     * added, keeping a single active callback.
     */
    private VideoListCallback fileListener;
    MediaFloatController floatHelper;

    public VideoPage(Context context) {
        super(context);
    }

    private void initFloatHelper() {
        floatHelper = new MediaFloatController(this.contentContainer) {
            @Override
            public boolean shouldShow() {
                try {
                    // Only a current video widget counts here; music playback does not show the
                    // mini-player on this page.
                    return FVVideoWidget.sCurrentWidget != null
                            && !contentWidget.getAdapter().isMultiSelect();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            public FVMediaFloatWidget.MediaInfo2 getWidgetInfo() {
                return MediaFloatController.buildWidgetInfo(FVVideoWidget.sCurrentWidget);
            }

            @Override
            public void onWidgetAdded(FVMediaFloatWidget widget) {
                int paddingDp = ViewDimens.dpToPx(48);
                contentWidget.setBottomPadding(paddingDp);
            }

            @Override
            public void onWidgetRemoved(FVMediaFloatWidget widget) {
                contentWidget.setBottomPadding(0);
            }
        };
    }

    // caches a bitmap of the first listed album's video under the current path
    private void updateCover() {
        try {
            // Uses the first adapter entry, so an empty list throws and the exception is caught.
            // It returns unless the path is an album path, that entry is a VideoAlbum, and the
            // thumbnail is not cached yet. It tries the thumbnail, then the album location, and
            // caches the bitmap under the current path at full and at thumbnail size.
            String path = this.contentWidget.getCurrentPath2();
            FileItem2 item2 = (FileItem2) this.contentWidget.getAdapterList().get(0);
            if (!PathUtils2.isAlbumPath(path) || !(item2 instanceof VideoAlbum)) return;
            String thumbnail = item2.getPathOrDefault(null);
            if (PathUtils2.findCachedThumbnail(thumbnail) != null) return;

            Bitmap bitmap = ImageLoader.loadBitmapSync(thumbnail, null);
            if (bitmap == null) {
                bitmap = ImageLoader.loadBitmapSync(((VideoAlbum) item2).getLocation(), null);
            }
            if (bitmap != null) {
                ImageLoader.cacheBitmap(path, bitmap);
                ImageLoader.cacheBitmapSized(path, bitmap, ImageLoader.thumbWidth, ImageLoader.thumbHeight);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected AbsMultiMenuWidget createMenuProvider() {
        return new FileSelectionPlugin(getContext(), 3);
    }

    @Override
    protected void initViews() {
        if (initialized) return;
        initialized = true;
        super.initViews();

        ((PreviewWidget) this.contentWidget).setPendingShow(true);
        this.contentWidget.addLoadListener((VideoListWidget) this.fileWidget);
        // View mode comes from "VIEW_VIEW_VIDEO"; group mode comes from "VIEW_GROUP_DISPLAY_VIDEO"
        // with default true, unlike the file page's false.
        this.contentWidget.setViewMode(ViewSortUtil.getViewType("VIEW_VIEW_VIDEO"));
        ((PinnedSectionWidget) this.contentWidget).setGroupMode(
                ViewSortUtil.getBoolSetting("VIEW_GROUP_DISPLAY_VIDEO", true));

        this.contentWidget.setDataListener(new ItemViewFactory.ViewHolderBinder() {
            @Override
            public void bind(BaseViewHolder holder, Object item) {
                bindItem((FileViewHolder) holder, (FileItem2) item);
            }

            public void bindItem(FileViewHolder holder, FileItem2 item) {
                // Only detail rows get a duration. Non-video entries such as albums get an empty
                // text so a recycled row does not keep a stale duration.
                if (holder instanceof FileDetailViewHolder) {
                    if (item instanceof VideoItem) {
                        ((FileDetailViewHolder) holder).countText.setText(
                                new DurationFormatter().format(((VideoItem) item).getDuration()));
                    } else {
                        ((FileDetailViewHolder) holder).countText.setText("");
                    }
                }
            }
        });

        this.contentWidget.setItemFactory(new AdapterProvider() {
            @Override
            public ItemViewFactory getAdapter(int viewType) {
                // View type 1 uses ImageItemAdapter, 3 uses ImageFileModeItemViewFactory, and
                // every other type uses VideoDetailAdapter.
                if (viewType == 1) {
                    return new ImageItemAdapter(VideoPage.this.getContext());
                }
                return viewType == 3
                        ? new ImageFileModeItemViewFactory(VideoPage.this.getContext())
                        : new VideoDetailAdapter(VideoPage.this.getContext());
            }
        });

        initFloatHelper();
        this.fileWidget.initCastTitle();
    }

    @Override
    public boolean onBackPressed() {
        // Caches the cover of the listing being left before the base class handles the back step.
        updateCover();
        return super.onBackPressed();
    }

    @Override
    public void dispatchEvent(int event, TypedMap params) {
        if (floatHelper != null) {
            floatHelper.onPluginAction(event, params);
        }
        super.dispatchEvent(event, params);
    }

    @Override
    public void onShow() {
        super.onShow();
        this.fileWidget.resetCast();
    }

    @Override
    public void onHide() {
        super.onHide();
        // Undoes the addListener in openWithParams so a hidden page stops receiving metadata
        // callbacks.
        MediaMetadataReader.getInstance().removeListener(this);
    }

    public PluginBase.ViewInfo fillPluginInfo(int viewType, PluginBase.ViewInfo viewInfo) {
        if (viewType == 0) {
            initViews();
            viewInfo.viewType = viewType;
            viewInfo.view = rootView;
            viewInfo.layoutParams = null;
            return viewInfo;
        }
        return null;
    }

    public int openWithParams(TypedMap params) {
        initViews();
        int action = 0;
        String keyword = null;
        String posFile = null;

        if (params != null) {
            // pluginAction and keyword go into the VideoListCallback, where action 2 with a
            // non-empty keyword starts a search after loading.
            action = params.getIntOr("pluginAction", 0);
            keyword = params.getStringOr("keyword", null);
        }
        if (params != null) {
            posFile = params.getStringOr("url_pos_file", null);
        }
        if (posFile != null && contentWidget instanceof PreviewWidget) {
            ((PreviewWidget) contentWidget).setPendingPreview(true, posFile);
        }

        // Removes the previous callback so repeated opens do not stack listeners and rerun
        // searches.
        if (this.fileListener != null) {
            this.contentWidget.removeLoadListener(this.fileListener);
        }
        this.fileListener = new VideoListCallback(action, keyword);
        this.contentWidget.addLoadListener(this.fileListener);
        this.contentWidget.applyFilter(FileFilter.VIDEO_FILES);
        this.contentWidget.setComparator(ViewSortUtil.createSortByKey("VIEW_SORT_VIDEO"), false);

        String path = (posFile != null || !AppSettings2.getInstance().getBoolean("show_folder_video", false))
                ? "video://" : VideoAlbum.topAlbumUri();
        this.contentWidget.navigateTo(path);

        MediaMetadataReader.getInstance().addListener(this);
        // Posting runs event 501 after the current message, through dispatchEvent, so the float
        // helper also sees it.
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatchEvent(501, null);
            }
        });

        this.floatHelper.refresh();
        this.fileWidget.resetCast();
        return 0;
    }

    @Override
    protected FileToolbarWidget createFileWidget() {
        return new VideoListWidget((FVActionBarWidget) rootView.findViewById(R.id.title_bar),
                (MultiTitleLayout) rootView.findViewById(R.id.multi_title));
    }

    @Override
    protected FileContentWidget createContentWidget() {
        return new PreviewWidget(context) {
            @Override
            protected String previewSettingKey() {
                // A separate preview setting key keeps this list's preview choice apart from the
                // plain file browser's.
                return "video_preview";
            }
        };
    }

    /**
     * Per-open load listener carrying the pluginAction (as viewMode) and keyword given to
     * openWithParams.
     */
    private class VideoListCallback implements PathActionListener {
        public int viewMode;
        public String keyword;

        public VideoListCallback(int viewMode, String keyword) {
            this.viewMode = viewMode;
            this.keyword = keyword;
        }

        @Override
        public void onEntryAction(String path, int action) {
        }

        @Override
        public void onEntriesSelected(String path, ExtraItem item, List items) {
            onFilesLoaded(path, (FileItem2) item, items);
        }

        @Override
        public void onEntryDeleted(String path) {
        }

        public void onFilesLoaded(String path, FileItem2 location, List items) {
            // Search starts only for viewMode 2 with a non-empty keyword, and it runs again on
            // every load this callback receives.
            if (this.keyword != null && this.keyword.length() > 0 && this.viewMode == 2) {
                fileWidget.startSearch(this.keyword, true);
            }
            try {
                // The bucket listing is skipped. For each item the whole history is scanned and
                // the first entry with an equal identifier sets its created time, so the cost
                // grows with items times history entries. The list is then re-sorted with the
                // saved video sort.
                if (!path.equals("album://video/buckets/") && items != null && items.size() > 0) {
                    // copy the history time of each listed video, then re-sort
                    List historyList = HistoryManager.getInstance().listAll();
                    for (int i = 0; i < items.size(); i++) {
                        FileItem2 fileItem2 = (FileItem2) items.get(i);
                        Iterator it = historyList.iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            HistoryFile hf = (HistoryFile) it.next();
                            if (hf.getIdentifier().equals(fileItem2.getIdentifier())) {
                                fileItem2.setCreatedTime(hf.timestamp);
                                break;
                            }
                        }
                    }
                    contentWidget.applyComparator(
                            ViewSortUtil.createSortByKey("VIEW_SORT_VIDEO"), true, false);
                }

                updateCover();

                // When the loaded location is a VideoAlbum that reports isOthersItem, its children
                // are cleared after the listing has used them.
                if (location instanceof VideoAlbum && ((VideoAlbum) location).isOthersItem()) {
                    ((VideoAlbum) location).clearChildren();
                }
            } catch (Exception e) {
                // Any failure in the history merge, cover caching or clearing is printed and not
                // rethrown, so the load callback always returns.
                e.printStackTrace();
            }
        }
    }
}
