/*
 * Supplies the "app" search category. search fetches the app list from AppCache and keeps each app
 * that matches any word of the query, wrapping it as an AppSearchItem for display. Those items
 * expose only the app label, as title and sort key, plus a hash-based id; their other members
 * return null or 0. The toolbar menu is built once and reused.
 */
package app.search2;

import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.FooApp;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;

import app.item.ExtraItem;
import app.sort.ChildItem;
import app.util2.AppCache;
import app.util2.ResourceUtil;
import app.util2.TypedMap;

import app.task.CancelChecker;
import file.filter.FileFilter;

import java.util.ArrayList;
import java.util.List;

public abstract class AppSearchProvider extends BaseCategory {

    /**
     * Wraps one cached app as a search result with no children and no extras.
     */
    public class AppSearchItem implements ChildItem, ExtraItem {
        public AppCache.AppItem item;
        /**
         * -1 marks an id that has not been computed yet.
         */
        int cachedId = -1;

        protected AppSearchItem(AppCache.AppItem item) {
            this.item = item;
        }


        @Override
        public String getText() {
            return null;
        }

        @Override
        public String getTitle() {
            return item.label;
        }

        @Override
        public String getTextForFilter() {
            return null;
        }

        @Override
        public String getTextForOrder() {
            return getTitle();
        }

        @Override
        public long getLastModified() {
            return 0;
        }

        @Override
        public long getChildId() {
            // Hashes key, label and source dir joined together. A string whose hash is exactly -1
            // is recomputed on each call but gives the same value.
            if (cachedId == -1)
                cachedId = (item.getKey() + item.label + item.sourceDir).hashCode();
            return cachedId;
        }

        @Override
        public List list(FileFilter filter, TypedMap pathOption) {
            return null;
        }

        @Override
        public Object getExtra(String key) {
            return null;
        }

        @Override
        public Object putExtra(String key, Object val) {
            return null;
        }

    }

    public AppSearchProvider(int categoryId) {
        super(categoryId);
    }


    /**
     * Returns null when list or key is null. The key is split on whitespace, and an item is added
     * once if it matches any word.
     */
    private List filterItems(List list, String key) {
        if (list != null && key != null) {
            List result = new ArrayList();

            // "cam  edit" splits into "cam" and "edit". Leading whitespace yields an empty first
            // word, and an empty key gives the single word "".
            String[] keys = key.split("\\s+");
            for (int i = 0; i < list.size(); i++) {
                for (String k : keys) {
                    // The break adds each app at most once. After 100 results the loop keeps
                    // scanning but adds nothing more.
                    if (result.size() < 100 && AppCache.isWorkflowEntry((AppCache.AppItem) list.get(i), k)) {
                        result.add(new AppSearchItem((AppCache.AppItem) list.get(i)));
                        break;
                    }
                }
            }
            return result;
        }
        return null;
    }

    @Override
    public AbsMultiMenuWidget getMenu() {
        if (menu != null) {
            return menu;
        }
        // Built with the application context on the first call and kept in menu afterwards.
        return menu = new AppToolbar(FooApp.context);
    }

    @Override
    public String getKey() {
        return "app";
    }

    @Override
    public String getLabel(int count) {
        // Appends the formatted count in parentheses after the plugin's name string.
        return ResourceUtil.getString(R.string.app_plugin_name) + " (" + formatCount(count) + ")";
    }

    @Override
    public List search(String key, CancelChecker cancelChecker) {
        // The app list is fetched again on every search and filtered locally; cancelChecker is not
        // consulted.
        List list = AppCache.search(null, false, null, true, false, false, false);
        return filterItems(list, key);
    }


}
