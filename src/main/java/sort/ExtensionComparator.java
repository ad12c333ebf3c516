/*
 * Orders files by extension, meaning the lower-cased text from the last separator on, and breaks
 * ties by the full collated text. It pairs with a NameGrouper. Folders sort among themselves by
 * name and come before files when ascending. Files without an extension come before files with
 * one.
 */
package sort;

import app.grouping.Grouper;
import app.grouping.NameGrouper;
import app.item.FileItem2;

public class ExtensionComparator extends BaseComparator {
    public ExtensionComparator(boolean ascending) {
        super(ascending);
    }

    @Override
    public Grouper createGrouper() {
        return new NameGrouper(isAscending());
    }

    @Override
    public int compare(Object first, Object second) {
        return compareByExtension((FileItem2) first, (FileItem2) second);
    }

    public int compareByExtension(FileItem2 first, FileItem2 second) {
        String firstText = getSortText(first);
        String secondText = getSortText(second);
        // Missing sort text becomes empty, which has no separator and so counts as having no
        // extension.
        if (firstText == null) {
            firstText = "";
        }
        if (secondText == null) {
            secondText = "";
        }
        boolean firstIsFolder = isFolder(first);
        boolean secondIsFolder = isFolder(second);
        if (firstIsFolder && secondIsFolder) {
            return compareStrings(firstText, secondText);
        }
        if (!firstIsFolder && !secondIsFolder) {
            String secondExtension = null;
            // The last occurrence is used and the substring keeps that character, so only the
            // final suffix counts as the extension.
            int firstDot = firstText.lastIndexOf(46);
            String firstExtension = firstDot != -1 ? firstText.substring(firstDot) : null;
            int secondDot = secondText.lastIndexOf(46);
            if (secondDot != -1) {
                secondExtension = secondText.substring(secondDot);
            }
            if (firstExtension != null && secondExtension != null) {
                // Files with the same extension fall back to the whole sort text, so ties within
                // one type are ordered by name.
                if (firstExtension.equals(secondExtension)) {
                    return compareStrings(firstText, secondText);
                }
                return compareStrings(firstExtension, secondExtension);
            } else if (firstExtension != null && secondExtension == null) {
                return this.direction;
            } else {
                // This branch holds only two cases. If both extensions are null, names decide. If
                // only first lacks one, -direction puts it before second when ascending.
                if (firstExtension != null || secondExtension == null) {
                    return compareStrings(firstText, secondText);
                }
                return this.direction * -1;
            }
        } else if (!firstIsFolder && secondIsFolder) {
            return this.direction;
        } else {
            return this.direction * -1;
        }
    }
}
