/*
 * Orders clipboard entries in three classes: empty text, non-empty text, and FVClipboardItem
 * entries of type 2. Lower classes come first when ascending. Within a class, newer last-modified
 * times come first whatever the direction, and equal times fall back to collated text.
 */
package sort;

import app.util2.AndroidUtils;
import app.grouping.Grouper;
import app.grouping.TypeGrouper;
import app.item.ExtraItem;
import app.util2.ArrayUtils;
import com.galnono.android.clipboard.FVClipboardItem;

public class ClipboardComparator extends BaseComparator {
    public ClipboardComparator(boolean ascending) {
        super(ascending);
    }

    @Override
    public Grouper createGrouper() {
        return new TypeGrouper(isAscending());
    }

    @Override
    public int compare(Object first, Object second) {
        return compareClipboardItems((ExtraItem) first, (ExtraItem) second);
    }

    public int compareClipboardItems(ExtraItem first, ExtraItem second) {
        int firstClass;
        String firstText = first.getTextForOrder();
        String secondText = second.getTextForOrder();
        int secondClass = 1;
        if (AndroidUtils.isEmpty(firstText)) {
            firstClass = 0;
        } else {
            firstClass = 1;
        }
        if (AndroidUtils.isEmpty(secondText)) {
            secondClass = 0;
        }
        // The check casts second as well, so when first is an FVClipboardItem, second must be one
        // too.
        if (first instanceof FVClipboardItem) {
            if (((FVClipboardItem) first).type == 2) {
                firstClass = 2;
            }
            if (((FVClipboardItem) second).type == 2) {
                secondClass = 2;
            }
        }
        if (firstClass == secondClass) {
            long firstModified = first.getLastModified();
            long secondModified = second.getLastModified();
            if (firstModified == secondModified) {
                return compareStrings(firstText, secondText);
            }
            // Direction is not applied here. Times 200 against 100 return -1, so the newer first
            // item sorts ahead.
            if (firstModified <= secondModified) {
                return 1;
            }
            return -1;
        } else if (firstClass < secondClass) {
            return this.direction * -1;
        } else {
            return this.direction;
        }
    }
}
