package sort;

import app.grouping.Grouper;
import app.item.ExtraItem;
import app.item.FileItem2;
import java.text.Collator;
import java.util.Comparator;

/**
 * Base for the list sort orders. direction is 1 for ascending and -1 for descending, and each
 * subclass supplies the grouper that matches its order.
 */
public abstract class BaseComparator<T> implements Comparator<T> {
    protected final Collator collator;
    protected int direction;

    public BaseComparator(boolean z) {
        Collator collator = Collator.getInstance();
        this.collator = collator;
        this.direction = 1;
        setAscending(z);
        // Strength 0 is Collator.PRIMARY, so differences in case and accents are ignored.
        collator.setStrength(0);
    }

    protected int compareStrings(String str, String str2) {
        return compareNullable(str, str2, this.direction);
    }

    /**
     * Non-null strings use the collator, scaled by i. A null sorts before a non-null value when i
     * is 1, and two nulls are equal.
     */
    protected int compareNullable(String str, String str2, int i) {
        if (str != null && str2 != null) {
            return this.collator.compare(str, str2) * i;
        }
        if (str == null && str2 != null) {
            return i * -1;
        }
        if (str == null || str2 != null) {
            return 0;
        }
        return i;
    }

    /**
     * Returns null when the item has no order text, so callers must handle null.
     */
    protected String getSortText(ExtraItem extraItem) {
        if (extraItem.getTextForOrder() != null) {
            return extraItem.getTextForOrder().toLowerCase();
        }
        return null;
    }

    public boolean isAscending() {
        return this.direction == 1;
    }

    protected boolean isFolder(FileItem2 fileItem2) {
        return fileItem2.isDirectory2();
    }

    public void setAscending(boolean z) {
        this.direction = z ? 1 : -1;
    }

    public abstract Grouper createGrouper();
}
