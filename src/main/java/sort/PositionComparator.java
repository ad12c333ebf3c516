package sort;

import app.grouping.DateGrouper;
import app.grouping.Grouper;
import app.item.AppEntry;
import app.item.FileItem2;
import app.util2.AppCache;

/**
 * Orders app entries by their AppCache usage record: rank first, then time, then title.
 */
public class PositionComparator extends BaseComparator {
    public PositionComparator(boolean z) {
        super(z);
    }

    @Override
    public Grouper createGrouper() {
        return new DateGrouper();
    }

    @Override
    public int compare(Object obj, Object obj2) {
        return compareByPosition((FileItem2) obj, (FileItem2) obj2);
    }

    public int compareByPosition(FileItem2 fileItem2, FileItem2 fileItem22) {
        // Anything that is not an AppEntry pair compares as equal.
        if (fileItem2 == null || !(fileItem2 instanceof AppEntry) || !(fileItem22 instanceof AppEntry)) {
            return 0;
        }
        AppCache.UsageStat usage = AppCache.getUsage(((AppEntry) fileItem2).getAppInfo().getKey(), 0);
        AppCache.UsageStat usage2 = AppCache.getUsage(((AppEntry) fileItem22).getAppInfo().getKey(), 0);
        // An app without a usage record sorts before one that has a record in ascending order.
        if (usage == null && usage2 != null) {
            return this.direction * -1;
        }
        if (usage != null && usage2 == null) {
            return this.direction;
        }
        if (usage != null && usage2 != null) {
            int i = usage.rank;
            int i2 = usage2.rank;
            if (i > i2) {
                return this.direction;
            }
            if (i < i2) {
                return this.direction * -1;
            }
            long j = usage.time;
            long j2 = usage2.time;
            if (j > j2) {
                return this.direction;
            }
            if (j < j2) {
                return this.direction * -1;
            }
        }
        // This fallback uses plain String.compareTo, not the collator, and ignores direction.
        return fileItem2.getTitle2().compareTo(fileItem22.getTitle2());
    }
}
