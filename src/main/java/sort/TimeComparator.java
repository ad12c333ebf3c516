/*
 * Gives KeyedComparator a key chosen by type: a count for Countable items, else a timestamp for
 * FileItem2, else last-modified time. It groups with a TimestampGrouper.
 */
package sort;

import app.grouping.Grouper;
import app.grouping.TimestampGrouper;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.sort.Countable;

public class TimeComparator extends KeyedComparator {
    public TimeComparator(boolean ascending) {
        super(ascending);
    }

    @Override
    public Grouper createGrouper() {
        return new TimestampGrouper(isAscending());
    }

    @Override
    long getSortKey(ExtraItem extraItem) {
        // Countable is checked first, so an item that is both Countable and FileItem2 uses its
        // count.
        if (extraItem instanceof Countable) {
            return ((Countable) extraItem).getCount();
        }
        if (extraItem instanceof FileItem2) {
            return ((FileItem2) extraItem).getTimestamp();
        }
        return extraItem.getLastModified();
    }
}
