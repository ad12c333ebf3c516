package app.clip;

import android.content.Context;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import w4.PathIcon;
import w4.PathIconLoader;
import app.util2.StreamUtils;

/**
 * a simple resource cache where resources are loaded from an InputStream.
 */
public abstract class ResourceCache {

    /**
     * The cache is keyed by raw resource id. Two threads that miss at the same time may both load
     * the resource, and the later put wins.
     */
    private static final Map cache = new ConcurrentHashMap();

    /**
     * if the resource isn't loaded yet it is loaded now, otherwise the cached contents are returned.
     */
    public static final PathIcon loadResource(Context context, int id) {
        PathIcon contents = (PathIcon) cache.get(id);
        if (contents == null) {
            InputStream in = null;
            try {
                in = context.getResources().openRawResource(id);
                // The stream is closed even when loading throws. A failed load caches nothing and
                // the exception propagates.
                contents = PathIconLoader.load(in);
                cache.put(id, contents);
            } finally {
                StreamUtils.closeQuietly(in);
            }
        }
        return contents;
    }
}
