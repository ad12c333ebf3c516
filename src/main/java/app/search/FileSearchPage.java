/*
 * Search results page. It builds the file browser views and then, when opened with a search action
 * and a keyword, opens a source listing the matches and shows the keyword in the title and search
 * bars. It swaps in FileSearchTitle and SearchResultWidget as its title and content widgets and
 * takes compress and decompress out of the action menu. SearchResultWidget is handed this page so
 * that its callbacks can check the page's file widget.
 */
package app.search;

import android.content.Context;

import app.backup.FileActionMenu;
import app.file.ui.FileBrowsePage;
import app.talretro.StringIds;
import app.item.FileItem2;
import app.source.LocalSearchAllSource;
import app.source.MediaFileSource;
import app.util2.ResourceUtil;
import app.util2.TypedMap;

import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;
import com.galnono.android.modules.fs.ui.widget.FileContentWidget;
import com.galnono.android.modules.fs.ui.widget.FileToolbarWidget;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.widget.FVActionBarWidget;

import file.filter.FileFilter;

import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FileSearchPage extends FileBrowsePage {

    public FileSearchPage(Context context) {
        super(context);
    }

    @Override
    protected AbsMultiMenuWidget createMenuProvider() {
        // Anonymous menu that keeps the base actions but reports compress and decompress as
        // unavailable for any selection.
        return new FileActionMenu(getContext()) {
            @Override
            protected boolean canCompress(List items) {
                return false;
            }

            @Override
            protected boolean canDecompress(List items) {
                return false;
            }
        };
    }

    @Override
    public int openFromParams(TypedMap data) {
        // Views are built before the params are read, so the page is initialised even when no
        // search is opened.
        initViews();
        if (data != null) {
            int action = data.getIntOr( "pluginAction", 0);
            String keyword = data.getStringOr( "keyword", null);
            if (keyword != null && keyword.length() > 0) {
                // Only action 2 with a non-empty keyword opens results; any other combination, or
                // null data, leaves the page without results, and every path returns 0.
                if (action == 2) {
                    // Wraps the media source so each listing request carries the keyword and a cap
                    // of 2000 entries; a null data map is replaced with a new one before the
                    // values are put in.
                    FileItem2 item = new MediaFileSource() {
                        @Override
                        public List list(FileFilter filter, TypedMap data) {
                            if (data == null) {
                                data = new TypedMap();
                            }
                            data.putValue("keywords", keyword);
                            data.putValue("limit", 2000);
                            return super.list(filter, data);
                        }
                    };

                    TypedMap params = new TypedMap();
                    params.putValue("keywords", keyword);

                    // With search_all set, the whole-storage source is used instead, which is the
                    // only source for which SearchResultWidget starts its deep folder search.
                    if(data.getBooleanOr("search_all", false)){
                        item = new LocalSearchAllSource();
                    }

                    contentWidget.openItem(item);

                    // Applied after the item is opened; a changed keyword also schedules the deep
                    // search in SearchResultWidget.
                    contentWidget.filterByKeyword(keyword);
                    fileWidget.setTitle(ResourceUtil.getString(StringIds.action_search) + ": " + keyword);
                    fileWidget.setInputVisible(true);
                    fileWidget.setSearchBarVisible(true);
                    fileWidget.setSubtitle(keyword, false);
                    return 0;
                }
            }
        }
        return 0;
    }

    @Override
    protected boolean supportsGroupDisplay() {
        return false;
    }

    @Override
    protected FileToolbarWidget createFileWidget() {
        // Wraps the title_bar and multi_title views found in rootView.
        return new FileSearchTitle((FVActionBarWidget) rootView.findViewById(R.id.title_bar),
                (MultiTitleLayout) rootView.findViewById(R.id.multi_title));
    }

    @Override
    protected FileContentWidget createContentWidget() {
        return new SearchResultWidget(this, context);
    }
}
