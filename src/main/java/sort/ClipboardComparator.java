package sort;

import app.util2.AndroidUtils;
import app.grouping.Grouper;
import app.grouping.TypeGrouper;
import app.item.ExtraItem;
import app.util2.ArrayUtils;
import com.galnono.android.clipboard.FVClipboardItem;

public class ClipboardComparator extends BaseComparator {
    public ClipboardComparator(boolean z) {
        super(z);
    }

    @Override
    public Grouper createGrouper() {
        return new TypeGrouper(isAscending());
    }

    @Override
    public int compare(Object obj, Object obj2) {
        return compareClipboardItems((ExtraItem) obj, (ExtraItem) obj2);
    }

    /**
     * Each item gets a class: 0 for empty order text, 1 for non-empty text, and 2 for a clipboard
     * item of type 2. Lower classes come first in ascending order. Within a class, the newer
     * lastModified comes first whatever the direction, and equal times fall to text.
     */
    public int compareClipboardItems(ExtraItem extraItem, ExtraItem extraItem2) {
        int i;
        String textForOrder = extraItem.getTextForOrder();
        String textForOrder2 = extraItem2.getTextForOrder();
        int i2 = 1;
        if (AndroidUtils.isEmpty(textForOrder)) {
            i = 0;
        } else {
            i = 1;
        }
        if (AndroidUtils.isEmpty(textForOrder2)) {
            i2 = 0;
        }
        if (extraItem instanceof FVClipboardItem) {
            if (((FVClipboardItem) extraItem).type == 2) {
                i = 2;
            }
            // When the first item is an FVClipboardItem, the second is assumed to be one too.
            if (((FVClipboardItem) extraItem2).type == 2) {
                i2 = 2;
            }
        }
        if (i == i2) {
            long lastModified = extraItem.getLastModified();
            long lastModified2 = extraItem2.getLastModified();
            if (lastModified == lastModified2) {
                return compareStrings(textForOrder, textForOrder2);
            }
            if (lastModified <= lastModified2) {
                return 1;
            }
            return -1;
        } else if (i < i2) {
            return this.direction * -1;
        } else {
            return this.direction;
        }
    }
}
