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
        // 16777216 bytes is 16 MiB; a larger limit is accepted and only logs a warning.
        if (sizeLimit > 16777216) {
            L.w("You set too large memory cache size (more than %1$d Mb)", 16);
        }
    }

    protected abstract Bitmap evictOldest();

    protected int getSizeLimit() {
        return this.sizeLimit;
    }

    @Override
    public Bitmap remove(String str) {
        Bitmap bitmap = super.get(str);
        // Size is subtracted only while the bitmap is still tracked, so a second remove never
        // subtracts twice.
        if (bitmap != null && this.bitmaps.remove(bitmap)) {
            this.currentSize.addAndGet(-sizeOf(bitmap));
        }
        return super.remove(str);
    }

    protected abstract int sizeOf(Bitmap bitmap);

    @Override
    public boolean put(String str, Bitmap bitmap) {
        int sizeOf = sizeOf(bitmap);
        int sizeLimit = getSizeLimit();
        int i = this.currentSize.get();
        boolean z2;
        // A bitmap as large as the limit is stored uncounted and put returns false. Otherwise
        // evict until it fits: limit 100, used 80, new 30 evicts down to 70 or less.
        if (sizeOf < sizeLimit) {
            while (i + sizeOf > sizeLimit) {
                Bitmap evictOldest = evictOldest();
                if (this.bitmaps.remove(evictOldest)) {
                    i = this.currentSize.addAndGet(-sizeOf(evictOldest));
                }
            }
            z2 = true;
            this.bitmaps.add(bitmap);
            this.currentSize.addAndGet(sizeOf);
        } else {
            z2 = false;
        }
        super.put(str, bitmap);
        return z2;
    }
}
