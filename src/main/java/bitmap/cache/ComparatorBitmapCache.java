package bitmap.cache;

import android.graphics.Bitmap;

import cache.BitmapCache;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Decorates a cache by invoking a comparator during put() operations.
 * The comparator is used to find and remove an entry with a matching key.
 */
public class ComparatorBitmapCache implements BitmapCache {

    private final BitmapCache delegate;
    private final Comparator keyComparator;

    public ComparatorBitmapCache(BitmapCache delegate, Comparator keyComparator) {
        this.delegate = delegate;
        this.keyComparator = keyComparator;
    }

    /**
     * Removes duplicate entry before delegating put()
     */
    @Override
    public boolean put(String key, Bitmap value) {
        String duplicate = null;
        synchronized (delegate) {
            for (Object entryKeyObj : delegate.keys()) {
                String entryKey = (String) entryKeyObj;
                if (keyComparator.compare(key, entryKey) == 0) {
                    duplicate = entryKey;
                    break;
                }
            }
            if (duplicate != null) {
                delegate.remove(duplicate);
            }
        }
        return delegate.put(key, value);
    }

    @Override
    public Bitmap get(String key) {
        return delegate.get(key);
    }

    @Override
    public Collection keys() {
        return delegate.keys();
    }

    @Override
    public Bitmap remove(String key) {
        return delegate.remove(key);
    }
}
