/*
 * Bitmap cache that stores each bitmap inside a Reference made by the subclass, so how long a
 * bitmap stays reachable depends on that reference kind.
 */
package cache;

import android.graphics.Bitmap;

import java.lang.ref.Reference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public abstract class ReferenceCache implements BitmapCache {
    private final Map map = Collections.synchronizedMap(new HashMap());

    protected abstract Reference createReference(Bitmap bitmap);

    @Override
    public boolean put(String key, Bitmap bitmap) {
        // Always returns true, and a later put with the same key replaces the earlier reference.
        this.map.put(key, createReference(bitmap));
        return true;
    }

    @Override
    public Bitmap get(String key) {
        Reference reference = (Reference) this.map.get(key);
        // Returns null both for an unknown key and for a reference whose bitmap has been cleared.
        return reference != null ? (Bitmap) reference.get() : null;
    }

    @Override
    public Collection keys() {
        HashSet hashSet;
        // Iterating a synchronized map's key set needs the map's own lock, so the keys are copied
        // under it and the copy is returned.
        synchronized (this.map) {
            hashSet = new HashSet(this.map.keySet());
        }
        return hashSet;
    }

    @Override
    public Bitmap remove(String key) {
        Reference reference = (Reference) this.map.remove(key);
        return reference == null ? null : (Bitmap) reference.get();
    }
}
