/*
 * Orders items with folders before non-folders in both directions and compares names within each
 * kind in natural order. In that order, digit runs compare by numeric value and other differing
 * text falls back to the collator, with direction scaling the result. It pairs with an
 * InitialLetterGrouper, and NamedComparator and DefaultNaturalComparator build on it.
 */
package sort;

import app.grouping.Grouper;
import app.grouping.InitialLetterGrouper;
import app.item.ExtraItem;
import app.item.FileItem2;

public class NaturalComparator extends BaseComparator {
    public NaturalComparator(boolean ascending) {
        super(ascending);
    }

    @Override
    public Grouper createGrouper() {
        return new InitialLetterGrouper(isAscending());
    }

    @Override
    public int compare(Object first, Object second) {
        return compareFolderFirst((ExtraItem) first, (ExtraItem) second);
    }

    /** Compares strings so that runs of digits are ordered by their numeric value. */
    public int compareNatural(String first, String second) {
        int firstLength = first.length();
        int secondLength = second.length();
        int result = 0;
        int secondPos = 0;
        int firstPos = 0;
        // The loop stops at the first difference or at the end of the shorter string; result
        // carries a leading-zero tie-break out of a digit run.
        while (result == 0 && firstPos < firstLength && secondPos < secondLength) {
            char firstChar = first.charAt(firstPos);
            char secondChar = second.charAt(secondPos);
            boolean firstIsDigit = Character.isDigit(firstChar);
            boolean secondIsDigit = Character.isDigit(secondChar);
            if (firstIsDigit && secondIsDigit) {
                // Scans to the end of each digit run and then skips its leading zeros, keeping the
                // full run length for the tie-break.
                int firstRunEnd = firstPos;
                while (firstRunEnd < firstLength && Character.isDigit(first.charAt(firstRunEnd))) {
                    firstRunEnd++;
                }
                int firstRunLength = firstRunEnd - firstPos;
                while (firstPos < firstRunEnd && first.charAt(firstPos) == '0') {
                    firstPos++;
                }
                int secondRunEnd = secondPos;
                while (secondRunEnd < secondLength && Character.isDigit(second.charAt(secondRunEnd))) {
                    secondRunEnd++;
                }
                int secondRunLength = secondRunEnd - secondPos;
                while (secondPos < secondRunEnd && second.charAt(secondPos) == '0') {
                    secondPos++;
                }
                // Once leading zeros are dropped, a longer run is a larger number: "file12"
                // against "file9" gives lengthDiff 1, so file12 sorts after when ascending.
                int lengthDiff = (firstRunEnd - firstPos) - (secondRunEnd - secondPos);
                if (lengthDiff != 0) {
                    return this.direction * lengthDiff;
                }
                // Runs of equal length compare digit by digit, so "304" against "310" stops at 0
                // versus 1 and returns -direction.
                while (firstPos < firstRunEnd && secondPos < secondRunEnd) {
                    int digitDiff = first.charAt(firstPos) - second.charAt(secondPos);
                    if (digitDiff != 0) {
                        return this.direction * digitDiff;
                    }
                    firstPos++;
                    secondPos++;
                }
                // equal numbers: the one with more leading zeros comes first
                result = secondRunLength - firstRunLength;
                // Points at the last digit of each run; the firstPos++ and secondPos++ below step
                // past it. The loop ends once result is non-zero.
                firstPos = firstRunEnd - 1;
                secondPos = secondRunEnd - 1;
            } else if (firstIsDigit || secondIsDigit) {
                // A digit against a non-digit hands the remaining suffixes to the collator, which
                // applies direction once.
                return compareStrings(first.substring(firstPos), second.substring(secondPos));
            } else if (firstChar != secondChar) {
                // Differing characters also hand the remaining suffixes to the collator, which
                // ignores case and accents, so suffixes that differ only that way give 0.
                return compareStrings(first.substring(firstPos), second.substring(secondPos));
            }
            firstPos++;
            secondPos++;
        }
        if (result == 0) {
            // When no difference is found, the longer string sorts after when ascending: "ab"
            // against "abc" gives -1.
            return this.direction * (firstLength - secondLength);
        }
        return this.direction * result;
    }

    /**
     * Folder status comes from FileItem2.isDirectory2, so any other ExtraItem counts as a
     * non-folder. The folder-against-file result is fixed at 1 or -1 and ignores direction.
     */
    public int compareFolderFirst(ExtraItem first, ExtraItem second) {
        String firstText = first.getTextForOrder();
        String secondText = second.getTextForOrder();
        boolean secondIsFolder = false;
        boolean firstIsFolder = first instanceof FileItem2 && ((FileItem2) first).isDirectory2();
        if ((second instanceof FileItem2) && ((FileItem2) second).isDirectory2()) {
            secondIsFolder = true;
        }
        // Both texts must be non-null, since compareNatural reads their lengths.
        if (firstIsFolder && secondIsFolder) {
            return compareNatural(firstText, secondText);
        }
        if (!firstIsFolder && !secondIsFolder) {
            return compareNatural(firstText, secondText);
        }
        if (!firstIsFolder && secondIsFolder) {
            return 1;
        }
        return -1;
    }
}
