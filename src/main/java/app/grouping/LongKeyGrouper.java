/*
 * Base for groupers that bucket items by a long value from sortKey, which subclasses supply. Each
 * item's key is the upper-cased DateUtils.formatDate text of that value plus whether isFolder
 * marks it, so folders and other items from the same date fall into separate groups. The label
 * comes from formatRelativeDay of the first item in each group. Groups are sorted with folder
 * groups first, then by key text in the chosen direction.
 */
package app.grouping;

import app.item.ExtraItem;
import app.util2.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class LongKeyGrouper implements Grouper {
    boolean ascending;

    public LongKeyGrouper(boolean asc) {
        ascending = asc;
    }

    abstract long sortKey(ExtraItem f);

    private String formatKey(ExtraItem f) {
        return DateUtils.formatDate(sortKey(f));
    }

    @Override
    public boolean isAscending() {
        return ascending;
    }

    @Override
    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public List<Group> group(List<?> list) {
        List<Group> groups = new ArrayList<>();

        Map<String, Group> groupHash = new HashMap<>();
        for (ExtraItem tl : (List<ExtraItem>) list) {
            boolean directory = isFolder(tl);
            String key = formatKey(tl).toUpperCase();
            // Example: a folder and a file from the same date get keys ending in _true and _false,
            // which gives two groups.
            key = key + "_" + directory;
            Group tlg = groupHash.get(key);
            if (tlg == null) {
                tlg = new Group();
                tlg.label = DateUtils.formatRelativeDay(sortKey(tl));
                tlg.directory = directory;
                tlg.key = key + tlg.directory;
                if (tlg.directory) tlg.label = "📁 " + tlg.label;
                groupHash.put(key, tlg);
            }

            tlg.items.add(tl);
        }
        groups.addAll(groupHash.values());

        Collections.sort(groups, new Comparator<Group>() {
            @Override
            public int compare(Group o1, Group o2) {

                boolean o1d = o1.directory;
                boolean o2d = o2.directory;

                if (o1d == o2d) {
                    return o1.key.compareTo(o2.key) * (ascending ? 1 : -1);
                }

                if (o1d) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });
        return groups;
    }

    /**
     * Returns false by default, so unless a subclass overrides it every group is a non-folder
     * group and ordering depends on the key alone.
     */
    protected boolean isFolder(ExtraItem tl) {
        return false;
    }
}
