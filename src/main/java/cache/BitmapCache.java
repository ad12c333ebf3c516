/*
 * Contract for a bitmap cache keyed by string, with lookup, insert, removal and key listing.
 */
package cache;

import android.graphics.Bitmap;

import java.util.Collection;

public interface BitmapCache {

    boolean put(String url, Bitmap bitmap);

    Bitmap get(String url);

    Collection keys();

    Bitmap remove(String key);
}
