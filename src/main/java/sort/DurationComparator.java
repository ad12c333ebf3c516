/*
 * Orders media files by duration, scaled by direction, and pairs them with a DurationGrouper.
 */
package sort;

import app.grouping.DurationGrouper;
import app.grouping.Grouper;
import app.item.FileItem2;
import app.media.MediaStoreFile;

public class DurationComparator extends BaseComparator {
    public DurationComparator(boolean ascending) {
        super(ascending);
    }

    @Override
    public Grouper createGrouper() {
        return new DurationGrouper(isAscending());
    }

    @Override
    public int compare(Object first, Object second) {
        return compareByDuration((FileItem2) first, (FileItem2) second);
    }

    /**
     * Duration is read only when both items are MediaStoreFile; otherwise both count as 0. When
     * both durations are 0, last-modified time decides instead. Equal keys give 0.
     */
    public int compareByDuration(FileItem2 first, FileItem2 second) {
        long firstDuration;
        long secondDuration;
        // A mixed pair, such as one MediaStoreFile and one other file, skips durations entirely
        // and is ordered by last-modified time.
        if (first instanceof MediaStoreFile && second instanceof MediaStoreFile) {
            firstDuration = ((MediaStoreFile) first).getDuration();
            secondDuration = ((MediaStoreFile) second).getDuration();
        } else {
            firstDuration = 0;
            secondDuration = 0;
        }
        // This also covers two media files that both report 0. For example, modified times 50 and
        // 40 return direction, so first sorts after second when ascending.
        if (secondDuration == 0 && firstDuration == 0) {
            long firstModified = first.getLastModified();
            long secondModified = second.getLastModified();
            if (firstModified > secondModified) {
                return this.direction;
            }
            if (firstModified == secondModified) {
                return 0;
            }
            return this.direction * -1;
        } else if (firstDuration == secondDuration) {
            return 0;
        } else if (firstDuration > secondDuration) {
            return this.direction;
        } else {
            return this.direction * -1;
        }
    }
}
