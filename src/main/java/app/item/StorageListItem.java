/*
 * App entry whose listing wraps each shortcut activity from AppCache in a new StorageListItem
 * child.
 */
package app.item;

import java.util.ArrayList;
import java.util.List;

import app.util2.AppCache;
import app.util2.TypedMap;
import file.filter.FileFilter;

public class StorageListItem extends AppEntry {
    public StorageListItem(String uri) {
        super(uri);
    }

    public StorageListItem(AppCache.AppItem item) {
        super(item);
    }

    @Override
    public List list(final FileFilter filter, TypedMap map) {
        List<AppCache.AppItem> items = AppCache.getShortcutActivities();
        List rst = new ArrayList();
        for (AppCache.AppItem item : items) {
            rst.add(new StorageListItem(item));
        }
        return rst;
    }
}
