package sort;

import app.grouping.Grouper;
import app.grouping.NameGrouper;
import app.item.FileItem2;

public class ExtensionComparator extends BaseComparator {
    public ExtensionComparator(boolean z) {
        super(z);
    }

    @Override
    public Grouper createGrouper() {
        return new NameGrouper(isAscending());
    }

    @Override
    public int compare(Object obj, Object obj2) {
        return compareByExtension((FileItem2) obj, (FileItem2) obj2);
    }

    /**
     * Null text becomes empty. Folders come before files in ascending order and after them in
     * descending order, and folders among themselves are ordered by full name.
     */
    public int compareByExtension(FileItem2 fileItem2, FileItem2 fileItem22) {
        String sortText = getSortText(fileItem2);
        String sortText2 = getSortText(fileItem22);
        if (sortText == null) {
            sortText = "";
        }
        if (sortText2 == null) {
            sortText2 = "";
        }
        boolean isFolder = isFolder(fileItem2);
        boolean isFolder2 = isFolder(fileItem22);
        if (isFolder && isFolder2) {
            return compareStrings(sortText, sortText2);
        }
        if (!isFolder && !isFolder2) {
            String str = null;
            // 46 is '.'. The extension runs from the last dot and includes it: "a.tar.gz" gives
            // ".gz". Matching extensions fall back to the full name.
            int lastIndexOf = sortText.lastIndexOf(46);
            String substring = lastIndexOf != -1 ? sortText.substring(lastIndexOf) : null;
            int lastIndexOf2 = sortText2.lastIndexOf(46);
            if (lastIndexOf2 != -1) {
                str = sortText2.substring(lastIndexOf2);
            }
            if (substring != null && str != null) {
                if (substring.equals(str)) {
                    return compareStrings(sortText, sortText2);
                }
                return compareStrings(substring, str);
            } else if (substring != null && str == null) {
                return this.direction;
            } else {
                if (substring != null || str == null) {
                    return compareStrings(sortText, sortText2);
                }
                return this.direction * -1;
            }
        } else if (!isFolder && isFolder2) {
            return this.direction;
        } else {
            return this.direction * -1;
        }
    }
}
