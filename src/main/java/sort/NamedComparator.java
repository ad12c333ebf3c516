/*
 * Sorts music files by a name that subclasses supply through getSortName, using digit-aware
 * natural comparison. When either item is not a MusicFile, or the names tie, it falls back to
 * NaturalComparator's folder-first ordering. compareFolderFirst is overridden to route here, so
 * the fallback must call the parent version through super to avoid looping back.
 */
package sort;

import android.text.TextUtils;

import app.item.ExtraItem;
import app.item.FileItem2;
import app.item.MusicFile;

public abstract class NamedComparator extends NaturalComparator {
    public NamedComparator(boolean ascending) {
        super(ascending);
    }

    @Override
    public int compare(Object first, Object second) {
        return compareByName((FileItem2) first, (FileItem2) second);
    }

    @Override
    public int compareFolderFirst(ExtraItem first, ExtraItem second) {
        return compareByName((FileItem2) first, (FileItem2) second);
    }

    public int compareByName(FileItem2 first, FileItem2 second) {
        int order = -1;
        if (!(first instanceof MusicFile) || !(second instanceof MusicFile)) {
            return super.compareFolderFirst(first, second);
        }
        MusicFile firstMusic = (MusicFile) first;
        MusicFile secondMusic = (MusicFile) second;
        String firstName = getSortName(firstMusic);
        String secondName = getSortName(secondMusic);
        boolean firstEmpty = TextUtils.isEmpty(firstName);
        boolean secondEmpty = TextUtils.isEmpty(secondName);
        // Two different names go straight to compareNatural, which applies direction itself.
        if (!firstEmpty && !secondEmpty) {
            if (firstName.equals(secondName)) {
                return super.compareFolderFirst(first, second);
            }
            return compareNatural(firstName, secondName);
        }
        if (firstEmpty) {
            if (secondEmpty) {
                return super.compareFolderFirst(first, second);
            }
            order = 1;
        }
        // With one empty name, order is -1 when only second is empty and 1 when only first is, so
        // empty names end up last in ascending order.
        return order * (isAscending() ? 1 : -1);
    }

    protected abstract String getSortName(MusicFile musicFile);
}
