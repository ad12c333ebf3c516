/*
 * Orders files by modified time, scaled by direction, and pairs them with a RawValueGrouper.
 */
package sort;

import app.grouping.Grouper;
import app.grouping.RawValueGrouper;
import app.item.FileItem2;

public class ValueComparator extends BaseComparator {
    public ValueComparator(boolean ascending) {
        super(ascending);
    }

    @Override
    public Grouper createGrouper() {
        return new RawValueGrouper(isAscending());
    }

    @Override
    public int compare(Object first, Object second) {
        return compareByValue((FileItem2) first, (FileItem2) second);
    }

    /**
     * A modified time of 0 is replaced per item by getLastModified. Equal times give
     * 0.
     */
    public int compareByValue(FileItem2 first, FileItem2 second) {
        long firstTime = first.getModifiedTime();
        long secondTime = second.getModifiedTime();
        // The fallback is applied per item, so one item may use getModifiedTime and the other
        // getLastModified. For example, 0 and 500 become 900 and 500 when first's last-modified
        // time is 900, which returns direction.
        if (firstTime == 0) {
            firstTime = first.getLastModified();
        }
        if (secondTime == 0) {
            secondTime = second.getLastModified();
        }
        if (firstTime == secondTime) {
            return 0;
        }
        if (firstTime > secondTime) {
            return this.direction;
        }
        return this.direction * -1;
    }
}
