/*
 * Puts folders before files in both directions, and orders folders among themselves by text,
 * ascending only. Files are ordered by size with direction applied, and equal sizes are broken by
 * collated text. It pairs with a SizeBucketGrouper.
 */
package sort;

import app.grouping.Grouper;
import app.grouping.SizeBucketGrouper;
import app.item.FileItem2;

public class FolderFirstDateComparator extends BaseComparator {
    public FolderFirstDateComparator(boolean ascending) {
        super(ascending);
    }

    @Override
    public Grouper createGrouper() {
        return new SizeBucketGrouper(isAscending());
    }

    @Override
    public int compare(Object first, Object second) {
        return compareByFolderThenDate((FileItem2) first, (FileItem2) second);
    }

    public int compareByFolderThenDate(FileItem2 first, FileItem2 second) {
        boolean firstIsFolder = first.isDirectory2();
        boolean secondIsFolder = second.isDirectory2();
        int order = 1;
        if (firstIsFolder && secondIsFolder) {
            // The sign is fixed at 1, so folders stay in ascending name order even when direction
            // is -1.
            return compareNullable(getSortText(first), getSortText(second), 1);
        }
        if (firstIsFolder || secondIsFolder) {
            if (firstIsFolder && !secondIsFolder) {
                order = -1;
            }
            // Folder against file ignores direction: a folder first gives -1, and a file first
            // keeps the initial 1.
            return order;
        }
        long firstSize = first.getSize();
        long secondSize = second.getSize();
        if (firstSize == secondSize) {
            return compareStrings(getSortText(first), getSortText(second));
        }
        if (firstSize > secondSize) {
            return this.direction;
        }
        return this.direction * -1;
    }
}
