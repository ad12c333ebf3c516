/*
 * Orders files by their getIconRes value, scaled by direction; createGrouper returns null, so no
 * grouper is supplied.
 */
package sort;

import app.grouping.Grouper;
import app.item.FileItem2;

public class RankComparator extends BaseComparator {
    public RankComparator(boolean ascending) {
        super(ascending);
    }

    @Override
    public Grouper createGrouper() {
        return null;
    }

    @Override
    public int compare(Object first, Object second) {
        return compareByRank((FileItem2) first, (FileItem2) second);
    }

    /**
     * Orders by getIconRes. Equal values give 0.
     */
    public int compareByRank(FileItem2 first, FileItem2 second) {
        // Values 5 against 3 return direction, placing 5 after 3 when ascending.
        if (first.getIconRes() > second.getIconRes()) {
            return this.direction;
        }
        if (first.getIconRes() == second.getIconRes()) {
            return 0;
        }
        return this.direction * -1;
    }
}
