/*
 * Maps file type codes to icon drawables. It builds FormatEntry objects on demand and keeps them
 * in a static cache guarded by locking on that cache. A fixed static table gives icons for
 * specific codes; other codes fall back to a category icon (image, audio, video, text, archive)
 * and otherwise to the unknown-format entry. The singleton is built on the first getInstance call
 * with the application context, and its constructor seeds the cache with the folder entry (code 1)
 * and the unknown entry (code -1). It also decides whether a path, file or clipboard item counts
 * as media or image.
 */
package image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.galnono.android.FooApp;
import com.galnono.android.clipboard.FVClipboardItem;

import app.item.ExtraItem;
import app.item.FileItem2;
import app.util2.FileTypes;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FormatIconCache {
    /**
     * Keys are type codes and values are FormatEntry objects; every read and write is inside
     * synchronized(entryCache).
     */
    private static SparseArray entryCache = new SparseArray(); // format info cache

    static private FormatIconCache instance = null;
    static private Context context = null;
    /**
     * Values are drawable resource ids, not drawables; entries are built from them on demand.
     */
    private static SparseArray formatIconMap = new SparseArray(); // format -> drawable map

    public static class FormatEntry {
        public FormatEntry(int f, Drawable i) {
            format = f;
            icon = i;
        }

        public int format;
        public Drawable icon;
    }

    static {
        formatIconMap.put(0, R.drawable.file_format_apk);
        int word = R.drawable.file_format_word;
        // Several codes share the same word, xls and ppt resource ids.
        formatIconMap.put(262144, word);
        int xls = R.drawable.file_format_xls;
        formatIconMap.put(262145, xls);
        int ppt = R.drawable.file_format_ppt;
        formatIconMap.put(262147, ppt);
        formatIconMap.put(327680, word);
        formatIconMap.put(327685, xls);
        formatIconMap.put(327683, ppt);
        formatIconMap.put(327682, word);
        formatIconMap.put(327686, xls);
        formatIconMap.put(327684, ppt);
        formatIconMap.put(262148, R.drawable.file_format_chm);
        formatIconMap.put(262146, R.drawable.file_format_html);
        formatIconMap.put(458754, R.drawable.file_format_pdf);
        formatIconMap.put(458753, R.drawable.file_format_ebook);
        formatIconMap.put(458758, R.drawable.file_format_torrent);
        formatIconMap.put(196625, R.drawable.file_format_flash);
        formatIconMap.put(-1, R.drawable.file_format_unknow);

        formatIconMap.put(458764, R.drawable.file_format_task);
        formatIconMap.put(458765, R.drawable.file_format_fcc);
        formatIconMap.put(458766, R.drawable.file_format_fic);
    }

    private FormatIconCache(Context ctx) {
        context = ctx;
        initCache();
    }

    /**
     * The entry's format field receives the resource id passed here, not the type code it is
     * cached under.
     */
    private FormatEntry newEntry(int iconId) {
        return new FormatEntry(iconId, ResourceUtil.getDrawable(iconId));
    }

    static public FormatIconCache getInstance() {
        if (instance == null)
            instance = new FormatIconCache(FooApp.context);

        return instance;
    }

    private int getFormatCode(FileItem2 item) {

        // Directories map to 1, the seeded folder entry. Other items use the code from the
        // identifier; when that is negative the title is tried, e.g. an identifier with no
        // extension and a title ending in .mp3.
        if (item.isDirectory2()) {
            return 1;
        }

        int ret = FileTypes.getTypeCode(item.getIdentifier());
        if (ret < 0) {
            ret = FileTypes.getTypeCode(item.getTitle2());
        }
        return ret;
    }

    private Integer getCategoryIcon(int type) {
        Integer ret = null;
        if (FileTypes.isImage(type))
            ret = R.drawable.file_format_pic;
        else if (FileTypes.isAudio(type))
            ret = R.drawable.file_format_music;
        else if (FileTypes.isVideo(type))
            ret = R.drawable.file_format_video;
        else if (FileTypes.isText(type))
            ret = R.drawable.file_format_txt;
        else if (FileTypes.isArchive(type))
            ret = R.drawable.file_format_zip;
        return ret;
    }

    private void initCache() {
        synchronized (entryCache) {
            entryCache.clear();
            entryCache.put(1, newEntry(R.drawable.file_format_folder));
            entryCache.put(-1, newEntry(R.drawable.file_format_unknow));
        }
    }

    /**
     * The first read takes the lock only briefly. The re-read under the lock stops two threads from
     * building the same entry.
     */
    public FormatEntry getEntry(int format) {
        FormatEntry entry;
        synchronized (entryCache) {
            entry = (FormatEntry) entryCache.get(format);
        }
        if (entry != null)
            return entry;

        // The table and category icons are consulted only while the singleton exists; otherwise
        // the lookup falls through to the unknown entry.
        synchronized (entryCache) {
            entry = (FormatEntry) entryCache.get(format);
            if (entry != null)
                return entry;

            if (instance != null) {
                // A code present in the fixed table takes precedence over its category icon.
                if(formatIconMap.indexOfKey(format) >= 0) {
                    entry = newEntry((Integer) formatIconMap.get(format));
                } else {
                    try {
                        Integer iconId = getCategoryIcon(format);
                        if(iconId != null ) {
                            entry = newEntry(iconId);
                        }
                    } catch (NumberFormatException e) {

                    }
                }
            }

            // Misses are not cached, so an unmatched code is looked up again on each call and gets
            // the entry stored under -1.
            if (entry != null) {
                entryCache.put(format, entry);
                return entry;
            }
            return (FormatEntry) entryCache.get(-1);
        }
    }

    public FormatEntry getEntryForFile(FileItem2 item) {
        return getEntry(getFormatCode(item));
    }


    public FormatEntry getEntryForPath(String path) {
        int format = FileTypes.getTypeCode(path);
        return getEntry(format);
    }


    public void clearCache() {
        synchronized (entryCache) {
            entryCache.clear();
            // initCache clears again and reseeds folder and unknown; the nested synchronized is
            // allowed because Java monitors are reentrant.
            initCache();
        }
    }

    public boolean isMediaPath(String path) {
        int type = FileTypes.getTypeCode(path);
        // APK type codes count as media here alongside image, audio and video.
        return FileTypes.isImage(type) || FileTypes.isAudio(type) || FileTypes.isVideo(type) ||
                FileTypes.isApk(type);
    }

    public boolean isImage2(ExtraItem item) {
        // Dispatches on the concrete item type; any other ExtraItem, and null, gives false.
        if (item instanceof FileItem2) {
            return isImageFile((FileItem2) item);
        } else if (item instanceof FVClipboardItem) {
            return ((FVClipboardItem) item).isImage();
        } else return false;
    }

    public boolean isImageFile(FileItem2 f) {
        if (f == null || f.isDirectory2()) return false;
        // A file counts as an image when its location is a picture path or its identifier or title
        // is any media type, so audio, video and APK files also pass.
        return PathUtils2.isPicturePath(f.getLocation()) || isMediaPath(f.getIdentifier()) || isMediaPath(f.getTitle2());
    }
}
