package sort;

import app.item.ExtraItem;
import app.item.FileItem2;

/**
 * Folders come before other entries whatever the direction. Inside each group, items are ordered
 * by a subclass-supplied long key, and equal keys fall back to the lower-cased order text.
 */
public abstract class KeyedComparator extends BaseComparator {
    public KeyedComparator(boolean z) {
        super(z);
    }

    @Override
    public int compare(Object obj, Object obj2) {
        return compareByKey((ExtraItem) obj, (ExtraItem) obj2);
    }

    public int compareByKey(ExtraItem extraItem, ExtraItem extraItem2) {
        ExtraItem extraItem3 = extraItem;
        ExtraItem extraItem4 = extraItem2;
        // A null first item compares as equal.
        if (extraItem3 == null) {
            return 0;
        }
        boolean z = false;
        boolean z3 = false;
        // Folder status is read only when the first item is a FileItem2, and the second item is
        // then assumed to be one too. Otherwise both count as non-folders.
        if (extraItem3 instanceof FileItem2) {
            z3 = isFolder((FileItem2) extraItem3);
            z = isFolder((FileItem2) extraItem4);
        }
        if (z3 && z || !z3 && !z) {
            long sortKey = getSortKey(extraItem);
            long sortKey2 = getSortKey(extraItem4);
            if (sortKey == sortKey2) {
                return compareStrings(getSortText(extraItem), getSortText(extraItem2));
            }
            if (sortKey > sortKey2) {
                return this.direction;
            }
            return this.direction * -1;
        } else if (!z3 && z) {
            return 1;
        } else {
            return -1;
        }
    }

    abstract long getSortKey(ExtraItem extraItem);
}
