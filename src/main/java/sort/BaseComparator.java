/*
 * Shared base for the comparators in this package. It holds a primary-strength collator and a
 * direction of 1 for ascending or -1 for descending, which subclasses use to flip their results.
 * It also supplies null-aware string comparison, lower-cased sort text and folder checks, and
 * subclasses choose the Grouper that createGrouper builds.
 */
package sort;

import app.grouping.Grouper;
import app.item.ExtraItem;
import app.item.FileItem2;
import java.text.Collator;
import java.util.Comparator;

public abstract class BaseComparator<T> implements Comparator<T> {
    protected final Collator collator;
    /**
     * Only 1 or -1, because setAscending is the only place that sets it.
     */
    protected int direction;

    public BaseComparator(boolean ascending) {
        Collator collator = Collator.getInstance();
        this.collator = collator;
        this.direction = 1;
        setAscending(ascending);
        // Primary strength ignores differences in case and accents.
        collator.setStrength(Collator.PRIMARY);
    }

    protected int compareStrings(String first, String second) {
        return compareNullable(first, second, this.direction);
    }

    /**
     * Non-null strings use the collator, scaled by sign. A null sorts before a non-null value
     * when sign is 1, and two nulls are equal.
     */
    protected int compareNullable(String first, String second, int sign) {
        if (first != null && second != null) {
            return this.collator.compare(first, second) * sign;
        }
        if (first == null && second != null) {
            return sign * -1;
        }
        if (first == null || second != null) {
            return 0;
        }
        // Reached only when first is non-null and second is null.
        return sign;
    }

    /**
     * Returns the order text in lower case, or null when the item has none; compareStrings accepts
     * that null.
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

    protected boolean isFolder(FileItem2 fileItem) {
        return fileItem.isDirectory2();
    }

    public void setAscending(boolean ascending) {
        this.direction = ascending ? 1 : -1;
    }

    public abstract Grouper createGrouper();
}
