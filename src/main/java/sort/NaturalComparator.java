package sort;

import app.grouping.Grouper;
import app.grouping.InitialLetterGrouper;
import app.item.ExtraItem;
import app.item.FileItem2;

/**
 * Folder-first order by order text, with runs of digits compared by numeric value.
 */
public class NaturalComparator extends BaseComparator {
    public NaturalComparator(boolean z) {
        super(z);
    }

    @Override
    public Grouper createGrouper() {
        return new InitialLetterGrouper(isAscending());
    }

    @Override
    public int compare(Object obj, Object obj2) {
        return compareFolderFirst((ExtraItem) obj, (ExtraItem) obj2);
    }

    /** Compares strings so that runs of digits are ordered by their numeric value. */
    public int compareNatural(String str, String str2) {
        int length = str.length();
        int length2 = str2.length();
        int i = 0;
        int i3 = 0;
        int i4 = 0;
        while (i == 0 && i4 < length && i3 < length2) {
            char charAt = str.charAt(i4);
            char charAt2 = str2.charAt(i3);
            boolean isDigit = Character.isDigit(charAt);
            boolean isDigit2 = Character.isDigit(charAt2);
            if (isDigit && isDigit2) {
                // Find the end of each digit run and skip its leading zeros. A longer run of
                // significant digits is the larger number: "100" vs "99" gives 3 - 2 = 1.
                int i5 = i4;
                while (i5 < length && Character.isDigit(str.charAt(i5))) {
                    i5++;
                }
                int i6 = i5 - i4;
                while (i4 < i5 && str.charAt(i4) == '0') {
                    i4++;
                }
                int i7 = i3;
                while (i7 < length2 && Character.isDigit(str2.charAt(i7))) {
                    i7++;
                }
                int i8 = i7 - i3;
                while (i3 < i7 && str2.charAt(i3) == '0') {
                    i3++;
                }
                int i9 = (i5 - i4) - (i7 - i3);
                if (i9 != 0) {
                    return this.direction * i9;
                }
                // For runs of the same length, the first differing digit decides.
                while (i4 < i5 && i3 < i7) {
                    int i10 = str.charAt(i4) - str2.charAt(i3);
                    if (i10 != 0) {
                        return this.direction * i10;
                    }
                    i4++;
                    i3++;
                }
                // equal numbers: the one with more leading zeros comes first
                i = i8 - i6;
                // Points at the last digit of each run; the i4++ and i3++ below step past it. The
                // loop ends once i is non-zero.
                i4 = i5 - 1;
                i3 = i7 - 1;
            } else if (isDigit || isDigit2) {
                // A digit facing a non-digit, or two different characters, hands the remainder of
                // both strings to the case-insensitive collator.
                return compareStrings(str.substring(i4), str2.substring(i3));
            } else if (charAt != charAt2) {
                return compareStrings(str.substring(i4), str2.substring(i3));
            }
            i4++;
            i3++;
        }
        // When every compared part matches, the shorter string comes first: "a1" sorts before
        // "a1b".
        if (i == 0) {
            return this.direction * (length - length2);
        }
        return this.direction * i;
    }

    /**
     * Folders come first whatever the direction. Both order texts must be non-null, because
     * compareNatural calls length() on them.
     */
    public int compareFolderFirst(ExtraItem extraItem, ExtraItem extraItem2) {
        String textForOrder = extraItem.getTextForOrder();
        String textForOrder2 = extraItem2.getTextForOrder();
        boolean z = false;
        boolean z2 = extraItem instanceof FileItem2 && ((FileItem2) extraItem).isDirectory2();
        if ((extraItem2 instanceof FileItem2) && ((FileItem2) extraItem2).isDirectory2()) {
            z = true;
        }
        if (z2 && z) {
            return compareNatural(textForOrder, textForOrder2);
        }
        if (!z2 && !z) {
            return compareNatural(textForOrder, textForOrder2);
        }
        if (!z2 && z) {
            return 1;
        }
        return -1;
    }
}
