package sort;

import app.grouping.Grouper;
import app.grouping.RawValueGrouper;
import app.item.FileItem2;

public class ValueComparator extends BaseComparator {
    public ValueComparator(boolean z) {
        super(z);
    }

    @Override
    public Grouper createGrouper() {
        return new RawValueGrouper(isAscending());
    }

    @Override
    public int compare(Object obj, Object obj2) {
        return compareByValue((FileItem2) obj, (FileItem2) obj2);
    }

    /**
     * A modified time of 0 is replaced per item by getLastModified. Equal times give
     * 0.
     */
    public int compareByValue(FileItem2 fileItem2, FileItem2 fileItem22) {
        long modifiedTime = fileItem2.getModifiedTime();
        long modifiedTime2 = fileItem22.getModifiedTime();
        if (modifiedTime == 0) {
            modifiedTime = fileItem2.getLastModified();
        }
        if (modifiedTime2 == 0) {
            modifiedTime2 = fileItem22.getLastModified();
        }
        if (modifiedTime == modifiedTime2) {
            return 0;
        }
        if (modifiedTime > modifiedTime2) {
            return this.direction;
        }
        return this.direction * -1;
    }
}
