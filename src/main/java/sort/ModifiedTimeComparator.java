/*
 * Plugs last-modified time into KeyedComparator's key ordering, so newer items come after older
 * ones when ascending, and groups them by modified date.
 */
package sort;

import app.grouping.Grouper;
import app.grouping.ModifiedDateGrouper;
import app.item.ExtraItem;

public class ModifiedTimeComparator extends KeyedComparator {
    public ModifiedTimeComparator(boolean ascending) {
        super(ascending);
    }

    @Override
    public Grouper createGrouper() {
        return new ModifiedDateGrouper(isAscending());
    }

    @Override
    long getSortKey(ExtraItem extraItem) {
        return extraItem.getLastModified();
    }
}
