/*
 * Hosts the disk-usage browser: a FileBrowsePage whose content is a DiskUsageFileList and whose
 * selection menu is an ActionToolbar. openFromParams must run first, since it calls initViews
 * before sorting and navigating. The title widget turns off multi-select, preview, header and
 * footer, and adds view-style, sort, hidden-file and favorite menu items. The list's finish
 * callback is forwarded to this page's exitListener.
 */
package diskusage;

import android.content.Context;
import android.view.View;

import com.galnono.android.StoragePaths;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;
import com.galnono.android.modules.fs.ui.widget.FileContentWidget;
import com.galnono.android.modules.fs.ui.widget.FileToolbarWidget;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.widget.FVActionBarWidget;

import app.file.ui.FileBrowsePage;
import app.file.ui.FileListWidget;
import app.filetype.HistoryCache;
import app.talretro.StringIds;
import app.item.FileItem2;
import app.model.FloatWindowManager;
import app.sort.ViewSortUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.TypedMap;
import app.view.ExitListener;

import bookmark.BookmarkManager;

import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class DiskUsageViewWrapper extends FileBrowsePage {

    public DiskUsageViewWrapper(Context context) {
        super(context);
    }

    @Override
    protected AbsMultiMenuWidget createMenuProvider() {
        return new ActionToolbar(getContext());
    }

    @Override
    public int openFromParams(TypedMap params) {
        initViews();

        // With no params, or no url entry, it starts at the sdcard path.
        String startPath = params == null ? StoragePaths.sdcardPath : params.getStringOr("url", StoragePaths.sdcardPath);
        // The sort is set before navigating, so the first listing is already ordered by disk
        // usage.
        contentWidget.setComparator(ViewSortUtil.createSortByKey("VIEW_SORT_DISK_USAGE"), false);
        String normalized = PathUtils2.normalizePath(startPath);
        // If the start path cannot be normalized, it falls back to the normalized sdcard path.
        if (normalized == null) {
            normalized = PathUtils2.normalizePath(StoragePaths.sdcardPath);
        }
        contentWidget.navigateTo(normalized);
        // Records the visit in history under the normalized path.
        HistoryCache.getInstance().addFileVisit(FileItem2.create(normalized));
        return 0;
    }

    @Override
    protected boolean supportsGroupDisplay() {
        return false;
    }

    @Override
    protected FileToolbarWidget createFileWidget() {
        return new FileListWidget((FVActionBarWidget) rootView.findViewById(R.id.title_bar),
                (MultiTitleLayout) rootView.findViewById(R.id.multi_title)) {
            @Override
            protected boolean isMultiSelectEnabled() {
                return false;
            }

            @Override
            protected boolean isPreviewEnabled() {
                return false;
            }

            @Override
            protected boolean isHeaderVisible() {
                return false;
            }

            @Override
            protected boolean isFooterVisible() {
                return false;
            }

            @Override
            protected List createExtraMenuItems() {
                List<Object> items = new ArrayList<>();
                items.add(createViewStyleItem("VIEW_VIEW_FILE"));
                items.add(createDefaultSortItem("VIEW_SORT_DISK_USAGE"));
                items.add(createHiddenFileItem());
                // Bookmarks the directory currently shown, not the selection.
                items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.favorite),
                        new PluginMenuItem.ActionCallback() {
                            @Override
                            public void onAction(View view, String label) {
                                BookmarkManager.getInstance().addEntry(FloatWindowManager.getUICreatorOf(view),
                                        FileItem2.create(DiskUsageViewWrapper.this.getCurrentPath()));
                            }
                        }));
                return items;
            }
        };
    }

    @Override
    protected FileContentWidget createContentWidget() {
        DiskUsageFileList fileList = new DiskUsageFileList(context);
        // Relays the list's exit, sent after a failed scan, to this page's listener when one is
        // set.
        fileList.setFinishCallback(new ExitListener() {
            @Override
            public void onExit() {
                // exitListener may be unset, so the call is guarded.
                if (exitListener != null) {
                    exitListener.onExit();
                }
            }
        });
        return fileList;
    }
}
