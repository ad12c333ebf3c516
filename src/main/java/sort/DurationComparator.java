package sort;

import app.grouping.DurationGrouper;
import app.grouping.Grouper;
import app.item.FileItem2;
import app.media.MediaStoreFile;

public class DurationComparator extends BaseComparator {
    public DurationComparator(boolean z) {
        super(z);
    }

    @Override
    public Grouper createGrouper() {
        return new DurationGrouper(isAscending());
    }

    @Override
    public int compare(Object obj, Object obj2) {
        return compareByDuration((FileItem2) obj, (FileItem2) obj2);
    }

    /**
     * Duration is read only when both items are MediaStoreFile; otherwise both count as 0. When
     * both durations are 0, last-modified time decides instead. Equal keys give 0.
     */
    public int compareByDuration(FileItem2 fileItem2, FileItem2 fileItem22) {
        long j;
        long j2;
        if (fileItem2 instanceof MediaStoreFile && fileItem22 instanceof MediaStoreFile) {
            j = ((MediaStoreFile) fileItem2).getDuration();
            j2 = ((MediaStoreFile) fileItem22).getDuration();
        } else {
            j = 0;
            j2 = 0;
        }
        if (j2 == 0 && j == 0) {
            long lastModified = fileItem2.getLastModified();
            long lastModified2 = fileItem22.getLastModified();
            int i = this.direction;
            if (lastModified > lastModified2) {
                return i;
            }
            if (lastModified == lastModified2) {
                return 0;
            }
            return i * -1;
        } else if (j == j2) {
            return 0;
        } else if (j > j2) {
            return this.direction;
        } else {
            return this.direction * -1;
        }
    }
}
