package callback;

import java.util.List;

import app.util2.AppCache;

/**
 * Told which app the user picked from an app list (both null when the pick was cancelled). Filter
 * decides which apps are listed and Sorter orders them.
 */
public interface ItemList {
    void onSelect(String url, AppCache.PreferEntry entry);

    interface Filter {
        boolean accept(AppCache.AppItem item);
    }

    interface Sorter {
        List<AppCache.AppItem> sort(List<AppCache.AppItem> list);
    }
}
