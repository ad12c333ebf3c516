package sort;

import app.grouping.Grouper;
import app.grouping.SizeBucketGrouper;
import app.item.FileItem2;

public class FolderFirstDateComparator extends BaseComparator {
    public FolderFirstDateComparator(boolean z) {
        super(z);
    }

    @Override
    public Grouper createGrouper() {
        return new SizeBucketGrouper(isAscending());
    }

    @Override
    public int compare(Object obj, Object obj2) {
        return compareByFolderThenDate((FileItem2) obj, (FileItem2) obj2);
    }

    /**
     * Folders come first, ordered by text ascending whatever the direction. Files are ordered by
     * size following direction, and equal sizes fall back to text.
     */
    public int compareByFolderThenDate(FileItem2 fileItem2, FileItem2 fileItem22) {
        boolean isDirectory2 = fileItem2.isDirectory2();
        boolean isDirectory22 = fileItem22.isDirectory2();
        int i = 1;
        if (isDirectory2 && isDirectory22) {
            // Passing 1 instead of direction keeps folders in ascending order.
            return compareNullable(getSortText(fileItem2), getSortText(fileItem22), 1);
        }
        if (isDirectory2 || isDirectory22) {
            if (isDirectory2 && !isDirectory22) {
                i = -1;
            }
            return i;
        }
        long size = fileItem2.getSize();
        long size2 = fileItem22.getSize();
        if (size == size2) {
            return compareStrings(getSortText(fileItem2), getSortText(fileItem22));
        }
        int i2 = this.direction;
        if (size > size2) {
            return i2;
        }
        return i2 * -1;
    }
}
