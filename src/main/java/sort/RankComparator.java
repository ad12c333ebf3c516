package sort;

import app.grouping.Grouper;
import app.item.FileItem2;

public class RankComparator extends BaseComparator {
    public RankComparator(boolean z) {
        super(z);
    }

    @Override
    public Grouper createGrouper() {
        // This order has no grouper.
        return null;
    }

    @Override
    public int compare(Object obj, Object obj2) {
        return compareByRank((FileItem2) obj, (FileItem2) obj2);
    }

    /**
     * Orders by getIconRes. Equal values give 0.
     */
    public int compareByRank(FileItem2 fileItem2, FileItem2 fileItem22) {
        if (fileItem2.getIconRes() > fileItem22.getIconRes()) {
            return this.direction;
        }
        if (fileItem2.getIconRes() == fileItem22.getIconRes()) {
            return 0;
        }
        return this.direction * -1;
    }
}
