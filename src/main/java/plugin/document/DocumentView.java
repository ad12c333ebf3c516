/*
 * File browser view for office documents. initViews runs once and sets up the content widget:
 * preview mode, the office-file filter, the saved view mode and grouping, and an adapter per view
 * mode. It also registers the title widget as a load listener so the title can update. applySearch
 * is the entry point for each open: it swaps in a fresh DocumentCallback carrying the action and
 * keyword. It then navigates either to the book root or to the bucket top URI, depending on the
 * show_folder_book setting.
 */
package plugin.document;

import android.content.Context;

import com.galnono.android.AppSettings2;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;
import com.galnono.android.modules.fs.ui.widget.FileContentWidget;
import com.galnono.android.modules.fs.ui.widget.FileToolbarWidget;
import com.galnono.android.modules.fs.ui.widget.ImageFileModeItemViewFactory;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.modules.fs.ui.widget.PinnedSectionWidget;
import com.galnono.android.modules.fs.ui.widget.PreviewWidget;
import com.galnono.android.plugin.PluginBase.ViewInfo;
import com.galnono.android.widget.FVActionBarWidget;

import app.album.BucketItem;
import app.backup.FileSelectionPlugin;
import app.browser.AdapterProvider;
import app.browser.ItemViewFactory;
import app.browser.PathActionListener;
import app.file.ui.FileBrowserView;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.sort.ViewSortUtil;
import app.util2.TypedMap;

import file.filter.FileFilter;

import fileview.adapter.DetailItemAdapter;
import fileview.adapter.ListItemAdapter;

import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class DocumentView extends FileBrowserView {

    /**
     * The callback from the last applySearch, kept so it can be removed before the next one is
     * added and only one is ever listening.
     */
    private DocumentCallback pendingSort;
    private boolean initialized = false;

    public DocumentView(Context context) {
        super(context);
    }

    @Override
    protected AbsMultiMenuWidget createMenuProvider() {
        return new FileSelectionPlugin(getContext(), 4);
    }

    @Override
    protected void initViews() {
        // This guard makes initViews idempotent; both fillViewInfo and applySearch call it.
        if (initialized)
            return;
        initialized = true;

        // The casts below rely on createContentWidget returning a PreviewWidget and
        // createFileWidget returning a DocumentWidget.
        super.initViews();
        ((PreviewWidget) contentWidget).setPendingShow(true);
        contentWidget.addLoadListener((DocumentWidget) this.fileWidget);
        contentWidget.applyFilter(FileFilter.OFFICE_FILES);
        // The view mode is read from the key that DocumentWidget's style toggle writes; grouping
        // defaults to true when unset.
        contentWidget.setViewMode(ViewSortUtil.getViewType("VIEW_VIEW_DOCUMENT"));
        ((PinnedSectionWidget) contentWidget).setGroupMode(ViewSortUtil.getBoolSetting("VIEW_GROUP_DISPLAY_DOCUMENT", true));

        contentWidget.setItemFactory(new AdapterProvider() {
            @Override
            public ItemViewFactory getAdapter(int viewType) {
                // Mode 1 gets the list adapter and mode 3 the image-mode factory; any other value,
                // such as 2, gets the detail adapter.
                switch (viewType) {
                    case 1:
                        return new ListItemAdapter(DocumentView.this.getContext());
                    case 3:
                        return new ImageFileModeItemViewFactory(DocumentView.this.getContext());
                    default:
                        return new DetailItemAdapter(DocumentView.this.getContext());
                }
            }
        });
    }

    public ViewInfo fillViewInfo(int type, ViewInfo viewInfo) {
        // Only type 0 is supported: it fills the passed object with the root view and null layout
        // params. Any other type returns null and leaves the object untouched.
        switch (type) {
            case 0:
                initViews();
                viewInfo.viewType = type;
                viewInfo.view = rootView;
                viewInfo.layoutParams = null;
                return viewInfo;
            default:
                break;
        }
        return null;
    }

    public int applySearch(final TypedMap params) {
        initViews();
        // Removing the previous callback keeps repeated opens from stacking listeners.
        if (pendingSort != null) {
            contentWidget.removeLoadListener(pendingSort);
        }

        int action = 0;
        String searchText = null;
        if (params != null) {
            // If params is null, the action stays 0 and there is no keyword.
            action = params.getIntOr("pluginAction", 0);
            searchText = params.getStringOr("keyword", null);
        }

        pendingSort = new DocumentCallback(action, searchText);
        contentWidget.addLoadListener(pendingSort);

        boolean showFolderBook = AppSettings2.getInstance().getBoolean("show_folder_book", false);
        String targetPath = "book://";
        if (showFolderBook) {
            targetPath = BucketItem.topUri();
        }
        contentWidget.setComparator(ViewSortUtil.createSortByKey("VIEW_SORT_DOCUMENT"), false);
        contentWidget.navigateTo(targetPath);
        // Always returns 0.
        return 0;
    }

    private class DocumentCallback implements PathActionListener {
        /**
         * Holds the pluginAction value passed in by applySearch.
         */
        public int sortMode;
        public String keyword;

        public DocumentCallback(int sortMode, String keyword) {
            this.sortMode = sortMode;
            this.keyword = keyword;
        }

        @Override
        public void onEntryAction(String path, int action) {

        }

        @Override
        public void onEntryDeleted(String path) {

        }

        public void onResult(String path, FileItem2 result, List children) {
            // The keyword becomes the subtitle only when it is non-empty and the action is 2.
            if (keyword != null && keyword.length() > 0) {
                if (sortMode == 2) {
                    fileWidget.setSubtitle(keyword, true);
                }
            }

            if (result instanceof BucketItem) {
                BucketItem topItem = (BucketItem) result;
                // For the bucket's others item, the children are cleared on each result.
                if (topItem.isOthersItem()) {
                    topItem.clearChildren();
                }
            }
        }

        @Override
        public void onEntriesSelected(String path, ExtraItem result, List children) {
            // Called by the content widget with the loaded entries; the ExtraItem must be a
            // FileItem2 for the cast to succeed.
            onResult(path, (FileItem2) result, children);
        }
    }

    @Override
    protected FileToolbarWidget createFileWidget() {
        return new DocumentWidget((FVActionBarWidget) rootView.findViewById(R.id.title_bar),
                (MultiTitleLayout) rootView.findViewById(R.id.multi_title));
    }

    @Override
    protected FileContentWidget createContentWidget() {
            return new PreviewWidget(context) {
                @Override
                protected String previewSettingKey() {
                    return "ducument_preview";
                }
            };
    }
}
