/*
 * Contract for items with a keyed extras map, a last-modified time, texts for filtering and
 * ordering, and child listing; LinkChecker reports whether a linked target exists.
 */
package app.item;

import java.util.List;

import app.util2.TypedMap;
import file.filter.FileFilter;

public interface ExtraItem {
    Object getExtra(String key);

    long getLastModified();

    String getTextForFilter();

    String getTextForOrder();

    List list(FileFilter fileFilter, TypedMap typedMap) throws RemoteException2;

    Object putExtra(String key, Object value);

    interface LinkChecker {
        boolean isLinkedFileExists();
    }
}
