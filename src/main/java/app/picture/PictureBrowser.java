package app.picture;

import android.content.Context;
import android.graphics.Bitmap;

import com.galnono.android.AppSettings2;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;
import com.galnono.android.modules.fs.ui.widget.FileContentWidget;
import com.galnono.android.modules.fs.ui.widget.FileToolbarWidget;
import com.galnono.android.modules.fs.ui.widget.ImageFileModeItemViewFactory;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.modules.fs.ui.widget.PinnedSectionWidget;
import com.galnono.android.plugin.PluginBase.ViewInfo;
import com.galnono.android.widget.FVActionBarWidget;

import fileview.adapter.ImageDetailAdapter;
import fileview.adapter.ListItemAdapter;
import app.album.LocalAlbumFile;
import app.backup.FileSelectionPlugin;
import app.browser.AdapterProvider;
import app.browser.ItemViewFactory;
import app.browser.PathActionListener;
import app.file.ui.FileBrowserView;
import image.ImageLoader;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.sort.ViewSortUtil;
import app.util2.PathUtils2;
import app.util2.TypedMap;
import file.filter.FileFilter;

import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Picture album browser.
 * Caches the thumbnail of an album folder and reacts to loaded paths.
 */
public class PictureBrowser extends FileBrowserView {
    /**
     * Listener from the latest openWithParams; kept so the next call can remove it first, leaving
     * one active listener of this kind.
     */
    private PictureQueryListener listener;
    /**
     * Makes initViews do its setup once; later calls return at once.
     */
    private boolean initialized = false;

    public PictureBrowser(Context context) {
        super(context);
    }

    @Override
    protected AbsMultiMenuWidget createMenuProvider() {
        return new FileSelectionPlugin(getContext(), 1);
    }

    @Override
    protected void initViews() {
        if (initialized) return;
        initialized = true;

        // The casts below assume contentWidget and fileWidget are the widgets made by
        // createContentWidget and createFileWidget.
        super.initViews();

        ((PicturePreviewWidget) contentWidget).setPendingShow(true);
        contentWidget.setViewMode(
                ViewSortUtil.getViewType("VIEW_VIEW_PICTURE"));
        // The title widget hears each load, so its onEntriesSelected updates the title for every
        // folder shown.
        contentWidget.addLoadListener((PictureTitleWidget) fileWidget);
        ((PinnedSectionWidget) contentWidget).setGroupMode(
                ViewSortUtil.getBoolSetting("VIEW_GROUP_DISPLAY_PICTURE", true));
        // Id 1 gives list rows, 3 the image-mode factory, and any other id, such as 2, the detail
        // adapter.
        contentWidget.setItemFactory(new AdapterProvider() {
            @Override
            public ItemViewFactory getAdapter(int viewTypeId) {
                if (viewTypeId == 1) {
                    return new ListItemAdapter(getContext());
                } else if (viewTypeId == 3) {
                    return new ImageFileModeItemViewFactory(getContext());
                } else {
                    return new ImageDetailAdapter(getContext());
                }
            }
        });

        fileWidget.initCastTitle();
    }

    @Override
    protected FileToolbarWidget createFileWidget() {
        return new PictureTitleWidget(
                (FVActionBarWidget) rootView.findViewById(R.id.title_bar),
                (MultiTitleLayout) rootView.findViewById(R.id.multi_title));
    }

    @Override
    protected FileContentWidget createContentWidget() {
        return new PicturePreviewWidget(context);
    }

    @Override
    public boolean onBackPressed() {
        // The thumbnail is cached before the back press is handled; the base view, then the
        // content widget, may consume it, and false means neither did.
        cacheThumbnail();
        if (super.onBackPressed()) return true;
        if (contentWidget.onBackPressed()) return true;
        return false;
    }

    /**
     * Only for an album path whose first listed item is a LocalAlbumFile with no cached thumbnail:
     * it loads that item's bitmap, falls back to the album location, and stores the result under
     * the folder path at full size and at thumbWidth by thumbHeight. Any exception, such as get(0)
     * on an empty list, is printed and ignored.
     */
    private void cacheThumbnail() {
        try {
            String path = getCurrentPath();
            FileItem2 first = (FileItem2) contentWidget.getAdapterList().get(0);
            if (PathUtils2.isAlbumPath(path) && first instanceof LocalAlbumFile) {
                String firstPath = first.getPathOrDefault(null);
                if (PathUtils2.findCachedThumbnail(firstPath) == null) {
                    Bitmap bmp = ImageLoader.loadBitmapSync(firstPath, null);
                    if (bmp == null) {
                        bmp = ImageLoader.loadBitmapSync(
                                ((LocalAlbumFile) first).getLocation(), null);
                    }
                    if (bmp != null) {
                        // Both entries are keyed by the folder path, not by the first item's path.
                        ImageLoader.cacheBitmap(path, bmp);
                        ImageLoader.cacheBitmapSized(path, bmp,
                                ImageLoader.thumbWidth,
                                ImageLoader.thumbHeight);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        fileWidget.resetCast();
    }

    public String getCurrentPath() {
        return contentWidget.getCurrentPath2();
    }

    /**
     * Only view type 0 is filled: vi gets the root view, its type and no layout params, and the
     * same object is returned; other types return null and leave vi untouched.
     */
    public ViewInfo fillAction(int viewType, ViewInfo vi) {
        if (viewType == 0) {
            initViews();
            vi.viewType = viewType;
            vi.view = rootView;
            vi.layoutParams = null;
            return vi;
        }
        return null;
    }

    public int openWithParams(TypedMap params) {
        initViews();
        String url = "pic://";
        if (AppSettings2.getInstance().getBoolean("show_folder_pic", false)) {
            url = LocalAlbumFile.topAlbumUri();
        }
        int action = 0;
        String keyword = null;
        if (params != null) {
            // The caller's url overrides the default; pluginAction and keyword fall back to 0 and
            // null when absent or when params is null.
            url = params.getStringOr("url", url);
            action = params.getIntOr("pluginAction", 0);
            keyword = params.getStringOr("keyword", null);
        }
        // Drops the previous listener so an earlier keyword or action no longer fires on later
        // loads.
        if (listener != null) {
            contentWidget.removeLoadListener(listener);
        }
        listener = new PictureQueryListener(action, keyword);
        contentWidget.addLoadListener(listener);
        contentWidget.applyFilter(FileFilter.IMAGE_FILES);
        contentWidget.setComparator(
                ViewSortUtil.createSortByKey("VIEW_SORT_PICTURE"), false);
        contentWidget.navigateTo(url);
        fileWidget.resetCast();
        // Returns 0 for every input.
        return 0;
    }

    /**
     * Holds the action and keyword of one openWithParams call; only entry-selected events do work,
     * the other callbacks are empty.
     */
    private class PictureQueryListener implements PathActionListener {
        public String keyword;
        public int action;

        public PictureQueryListener(int action, String keyword) {
            this.action = action;
            this.keyword = keyword;
        }

        @Override
        public void onEntryAction(String path, int changedCount) {}

        @Override
        public void onEntryDeleted(String path) {}

        @Override
        public void onEntriesSelected(String dir, ExtraItem folderItem,
                                      List ops) {
            onLoaded(dir, (FileItem2) folderItem, ops);
        }

        public void onLoaded(String dir, FileItem2 folderItem,
                             List ops) {
            // A search starts only for a non-empty keyword with action 2; for example keyword
            // "cat" with action 0 just loads the folder.
            if (keyword != null && keyword.length() > 0) {
                if (action == 2) {
                    fileWidget.startSearch(keyword, true);
                }
            }
            // Runs after every load, so a newly opened album gets a thumbnail without a back
            // press.
            cacheThumbnail();
            if (folderItem instanceof LocalAlbumFile) {
                LocalAlbumFile af = (LocalAlbumFile) folderItem;
                // Only the others album item has its children cleared.
                if (af.isOthersItem()) {
                    af.clearChildren();
                }
            }
        }
    }
}
