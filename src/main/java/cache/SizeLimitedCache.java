/*
 * Adds a size budget on top of ReferenceCache. Each bitmap smaller than the limit is also kept in
 * a strong list whose total sizeOf is tracked, and the oldest are evicted through the subclass to
 * make room. Subclasses supply sizeOf and evictOldest, and a bitmap too large for the budget is
 * stored only through the reference map.
 */
package cache;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.nostra13.universalimageloader.utils.L;

public abstract class SizeLimitedCache extends ReferenceCache {
    private final List bitmaps = Collections.synchronizedList(new LinkedList());
    private final AtomicInteger currentSize;
    private final int sizeLimit;

    public SizeLimitedCache(int sizeLimit) {
        this.sizeLimit = sizeLimit;
        this.currentSize = new AtomicInteger();
        // 16777216 is 16 × 1024 × 1024, the 16 MB named in the warning; larger limits are still
        // accepted.
        if (sizeLimit > 16777216) {
            L.w("You set too large memory cache size (more than %1$d Mb)", 16);
        }
    }

    protected abstract Bitmap evictOldest();

    protected int getSizeLimit() {
        return this.sizeLimit;
    }

    @Override
    public Bitmap remove(String key) {
        // The bitmap is read before removal so its size can be taken off currentSize, which
        // happens only when it was in the strong list.
        Bitmap bitmap = super.get(key);
        if (bitmap != null && this.bitmaps.remove(bitmap)) {
            this.currentSize.addAndGet(-sizeOf(bitmap));
        }
        return super.remove(key);
    }

    protected abstract int sizeOf(Bitmap bitmap);

    @Override
    public boolean put(String key, Bitmap bitmap) {
        int sizeOf = sizeOf(bitmap);
        int sizeLimit = getSizeLimit();
        int used = this.currentSize.get();
        boolean counted;
        // Example: limit 100, used 80 and a new bitmap of 30. Evictions run until used + 30 ≤ 100,
        // so dropping a 20 leaves 60 and the loop stops. A bitmap of size ≥ limit is not counted,
        // and put returns false.
        if (sizeOf < sizeLimit) {
            while (used + sizeOf > sizeLimit) {
                Bitmap evicted = evictOldest();
                if (this.bitmaps.remove(evicted)) {
                    used = this.currentSize.addAndGet(-sizeOf(evicted));
                }
            }
            counted = true;
            this.bitmaps.add(bitmap);
            this.currentSize.addAndGet(sizeOf);
        } else {
            counted = false;
        }
        super.put(key, bitmap);
        return counted;
    }
}
