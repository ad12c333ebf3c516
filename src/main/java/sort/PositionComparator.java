/*
 * Orders app entries by usage statistics from AppCache. Entries with stats sort after those
 * without when ascending, then entries are ordered by rank and then by time, each scaled by
 * direction, with title order as the last tie-break. A pair that is not two AppEntry items
 * compares as equal, and the grouper is a DateGrouper built without a direction.
 */
package sort;

import app.grouping.DateGrouper;
import app.grouping.Grouper;
import app.item.AppEntry;
import app.item.FileItem2;
import app.util2.AppCache;

public class PositionComparator extends BaseComparator {
    public PositionComparator(boolean ascending) {
        super(ascending);
    }

    @Override
    public Grouper createGrouper() {
        return new DateGrouper();
    }

    @Override
    public int compare(Object first, Object second) {
        return compareByPosition((FileItem2) first, (FileItem2) second);
    }

    public int compareByPosition(FileItem2 first, FileItem2 second) {
        if (first == null || !(first instanceof AppEntry) || !(second instanceof AppEntry)) {
            return 0;
        }
        AppCache.UsageStat firstUsage = AppCache.getUsage(((AppEntry) first).getAppInfo().getKey(), 0);
        AppCache.UsageStat secondUsage = AppCache.getUsage(((AppEntry) second).getAppInfo().getKey(), 0);
        if (firstUsage == null && secondUsage != null) {
            return this.direction * -1;
        }
        if (firstUsage != null && secondUsage == null) {
            return this.direction;
        }
        if (firstUsage != null && secondUsage != null) {
            int firstRank = firstUsage.rank;
            int secondRank = secondUsage.rank;
            if (firstRank > secondRank) {
                return this.direction;
            }
            if (firstRank < secondRank) {
                return this.direction * -1;
            }
            long firstTime = firstUsage.time;
            long secondTime = secondUsage.time;
            if (firstTime > secondTime) {
                return this.direction;
            }
            if (firstTime < secondTime) {
                return this.direction * -1;
            }
        }
        // The title tie-break uses String.compareTo without direction, so titles stay in
        // ascending, case-sensitive order either way. This line is also reached when both stats
        // are null.
        return first.getTitle2().compareTo(second.getTitle2());
    }
}
