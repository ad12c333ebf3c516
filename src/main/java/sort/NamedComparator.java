package sort;

import android.text.TextUtils;

import app.item.ExtraItem;
import app.item.FileItem2;
import app.item.MusicFile;

/**
 * Orders music files by a subclass-chosen name using natural digit order. Any other item falls
 * back to the folder-first natural order.
 */
public abstract class NamedComparator extends NaturalComparator {
    public NamedComparator(boolean z) {
        super(z);
    }

    @Override
    public int compare(Object obj, Object obj2) {
        return compareByName((FileItem2) obj, (FileItem2) obj2);
    }

    @Override
    public int compareFolderFirst(ExtraItem extraItem, ExtraItem extraItem2) {
        return compareByName((FileItem2) extraItem, (FileItem2) extraItem2);
    }

    /**
     * An empty name sorts after a non-empty one in ascending order and before it in descending
     * order. Equal names, or two empty ones, fall back to the folder-first comparison.
     */
    public int compareByName(FileItem2 fileItem2, FileItem2 fileItem22) {
        int i = -1;
        if (!(fileItem2 instanceof MusicFile) || !(fileItem22 instanceof MusicFile)) {
            return super.compareFolderFirst(fileItem2, fileItem22);
        }
        MusicFile musicFile = (MusicFile) fileItem2;
        MusicFile musicFile2 = (MusicFile) fileItem22;
        String sortName2 = getSortName(musicFile);
        String sortName3 = getSortName(musicFile2);
        boolean isEmpty = TextUtils.isEmpty(sortName2);
        boolean isEmpty2 = TextUtils.isEmpty(sortName3);
        if (!isEmpty && !isEmpty2) {
            if (sortName2.equals(sortName3)) {
                return super.compareFolderFirst(fileItem2, fileItem22);
            }
            return compareNatural(sortName2, sortName3);
        }
        if (isEmpty) {
            if (isEmpty2) {
                return super.compareFolderFirst(fileItem2, fileItem22);
            }
            i = 1;
        }
        return i * (isAscending() ? 1 : -1);
    }

    protected abstract String getSortName(MusicFile musicFile);
}
