/*
 * Bitmap cache on a size-limited base that keeps a list of the bitmaps whose put succeeded, in
 * that order, so eviction takes the earliest one. The base class is given weak references to
 * store.
 */
package bitmap.cache;

import android.graphics.Bitmap;

import cache.SizeLimitedCache;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the added bitmaps in insertion order and evicts the oldest one first.
 * Cached entries are held through weak references.
 */
public class WeakBitmapCache extends SizeLimitedCache
{
  /**
   * Synchronized so that adds from put and removals from evictOldest and remove don't interleave.
   * The head is the earliest successfully put bitmap, and the list holds each bitmap directly.
   */
  private final List<Bitmap> bitmaps = Collections.synchronizedList(new LinkedList<>());

  public WeakBitmapCache(int maxSize)
  {
    super(maxSize);
  }

  @Override
  public boolean put(String key, Bitmap bitmap)
  {
    if (super.put(key, bitmap)) {
      bitmaps.add(bitmap);
      return true;
    }

    return false;
  }

  @Override
  protected Reference<Bitmap> createReference(Bitmap bitmap)
  {
    return new WeakReference<>(bitmap);
  }

  @Override
  protected int sizeOf(Bitmap bitmap)
  {
    // Byte size is row stride times height; for example, 400 bytes per row by 100 rows gives
    // 40000.
    return bitmap.getRowBytes() * bitmap.getHeight();
  }

  @Override
  protected Bitmap evictOldest()
  {
    // LinkedList throws IndexOutOfBoundsException here when the list is empty.
    return bitmaps.remove(0);
  }

  @Override
  public Bitmap remove(String key)
  {
    // The lookup runs before super.remove so that the bitmap can still be found and dropped from
    // the order list.
    Bitmap bitmap = super.get(key);
    if (bitmap != null) {
      bitmaps.remove(bitmap);
    }
    return super.remove(key);
  }
}
