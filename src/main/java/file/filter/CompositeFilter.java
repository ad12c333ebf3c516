/*
 * Combines filters with a logical AND. accept checks them in insertion order, stops at the first
 * rejection, and accepts everything when no filter was added.
 */
package file.filter;

import java.util.ArrayList;
import java.util.List;

import app.item.ExtraItem;

public class CompositeFilter implements FileFilter {
    private List<FileFilter> filters = new ArrayList<>();

    @Override
    public boolean accept(ExtraItem item) {
        for (int i = 0; i < filters.size(); i++) {
            FileFilter filter = filters.get(i);
            if (!filter.accept(item))
                return false;
        }
        return true;
    }

    public void addFilter(FileFilter filter) {
        // Null and filters already present (by equals) are ignored, so each filter is checked at
        // most once per item.
        if (filter != null && !filters.contains(filter)) {
            filters.add(filter);
        }
    }

    public void removeFilter(FileFilter filter) {
        if (filter == null) {
            return;
        }
        filters.remove(filter);
    }
}
