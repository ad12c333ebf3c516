/*
 * Template for comparators that order items by a numeric key from getSortKey, applying direction.
 * Equal keys are broken by collated sort text, and folders come before non-folders in both
 * directions.
 */
package sort;

import app.item.ExtraItem;
import app.item.FileItem2;

public abstract class KeyedComparator extends BaseComparator {
    public KeyedComparator(boolean ascending) {
        super(ascending);
    }

    @Override
    public int compare(Object first, Object second) {
        return compareByKey((ExtraItem) first, (ExtraItem) second);
    }

    public int compareByKey(ExtraItem first, ExtraItem second) {
        // A null first item compares equal to anything, including a non-null second.
        if (first == null) {
            return 0;
        }
        boolean secondIsFolder = false;
        boolean firstIsFolder = false;
        // Folder status is read only when first is a FileItem2, and second is then cast too;
        // otherwise both count as non-folders.
        if (first instanceof FileItem2) {
            firstIsFolder = isFolder((FileItem2) first);
            secondIsFolder = isFolder((FileItem2) second);
        }
        if (firstIsFolder && secondIsFolder || !firstIsFolder && !secondIsFolder) {
            long firstKey = getSortKey(first);
            long secondKey = getSortKey(second);
            if (firstKey == secondKey) {
                return compareStrings(getSortText(first), getSortText(second));
            }
            if (firstKey > secondKey) {
                return this.direction;
            }
            return this.direction * -1;
        } else if (!firstIsFolder && secondIsFolder) {
            return 1;
        } else {
            return -1;
        }
    }

    abstract long getSortKey(ExtraItem extraItem);
}
