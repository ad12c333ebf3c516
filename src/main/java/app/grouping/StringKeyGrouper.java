/*
 * Base for groupers that bucket items by a string from labelOf, which subclasses supply. Items are
 * collected in a HashMap keyed by the raw label, and each group's shown label is normalizeKey of
 * that label. Groups are then sorted by a numeric rank: web site 1, folder 2, ordinary labels 50
 * and other 1000. Ties are broken by normalized text, and the ascending flag reverses both the
 * rank order and the text order.
 */
package app.grouping;

import app.item.ExtraItem;
import app.util2.ResourceUtil;
import app.util2.StringResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class StringKeyGrouper implements Grouper {

    boolean ascending;

    // URL group has the highest priority, then folder, other is the lowest.
    protected final String webSiteLabel = ResourceUtil.getString(StringResources.web_site);
    protected final String folderLabel = ResourceUtil.getString(StringResources.folder);
    protected final String otherLabel = ResourceUtil.getString(StringResources.permission_other);

    public StringKeyGrouper(boolean asc) {
        ascending = asc;
    }

    @Override
    public boolean isAscending() {
        return ascending;
    }

    protected String normalizeKey(String key) {
        return key;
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
            String label = labelOf(tl);
            Group tlg = groupHash.get(label);
            if (tlg == null) {
                // hashKey uses the raw label captured here, not the normalized text later stored
                // in label, so it stays tied to the map key.
                tlg = new Group() {
                    @Override
                    public long hashKey() {
                        return label.hashCode();
                    }
                };
                groupHash.put(label, tlg);
                tlg.label = normalizeKey(label);
            }

            tlg.items.add(tl);
        }
        groups.addAll(groupHash.values());

        Collections.sort(groups, new Comparator<Group>() {
            @Override
            public int compare(Group o1, Group o2) {
                String label1 = o1.label;
                String label2 = o2.label;

                if (label1.equals(label2)) {
                    return 0;
                }

                // Example: when ascending, folder (2) against an ordinary label (50) gives 2 - 50
                // = -48, so the folder group comes first; when descending the sign flips and it
                // comes after.
                int type1 = webSiteLabel.equals(label1) ? 1 : (folderLabel.equals(label1) ? 2 : (otherLabel.equals(label1) ? 1000 : 50));
                int type2 = webSiteLabel.equals(label2) ? 1 : (folderLabel.equals(label2) ? 2 : (otherLabel.equals(label2) ? 1000 : 50));

                if (type1 != type2) {
                    return (ascending ? 1 : -1) * (type1 - type2);
                } else {
                    // Within one rank the text is compared with String.compareTo, which is
                    // case-sensitive and ignores locale.
                    return normalizeKey(label1).compareTo(normalizeKey(label2)) * (ascending ? 1 : -1);
                }
            }
        });
        return groups;
    }

    protected abstract String labelOf(ExtraItem f);
}
