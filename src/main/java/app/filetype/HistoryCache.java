/*
 * Keeps the visit history in HistoryManager's database, plus an in-memory, newest-first copy of
 * today's query result. addVisit and addFileVisit go through saveItem under writeLock. saveItem
 * either moves an existing entry with the same type and path to the front and updates it, or
 * inserts a new one. loadHistory reloads the cached list lazily; the list is dropped when the day
 * changes or when HistoryManager reports a delete or clear, and it is guarded by listLock.
 */
package app.filetype;

import app.history.HistoryManager;
import app.talretro.StringIds;
import app.item.FileItem2;
import app.item.HistoryFile;
import app.item.RemoteException2;
import app.util2.AndroidUtils;
import app.util2.DateUtils;
import app.util2.FileUtils;
import app.util2.ResourceUtil;

import com.galnono.android.StoragePaths;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HistoryCache {
    private static HistoryCache instance;
    /**
     * Serializes saves and clears with one another.
     */
    private Object writeLock = new Object();
    /**
     * Seven bucket labels, in order from today to over a year ago.
     */
    private final List<String> dateLabels = new ArrayList<String>();
    private List<HistoryFile> cachedList = null;
    /**
     * Day start the cached list was loaded for; it is 0 until the first load, so the first call
     * always reloads.
     */
    private long cacheDay = 0L;
    private Object listLock = new Object();

    // never populated
    private List listeners = null;
    private HistoryCache() {
        dateLabels.add(ResourceUtil.getString(StringIds.today));
        dateLabels.add(ResourceUtil.getString(StringIds.yesterday));
        dateLabels.add(ResourceUtil.getString(StringIds.date_in_1week));
        dateLabels.add(ResourceUtil.getString(StringIds.date_in_2week));
        dateLabels.add(ResourceUtil.getString(StringIds.date_in_1month));
        dateLabels.add(ResourceUtil.getString(StringIds.date_in_1year));
        dateLabels.add(ResourceUtil.getString(StringIds.date_ago_1year));
        // Insert and update events leave the cache as it is, since saveItem edits the cached list
        // itself. Deletes and clears drop the list, and the next loadHistory reloads it.
        HistoryManager.getInstance().addListener(new HistoryManager.HistoryListener() {
                    @Override
                    public void onInserted(HistoryFile h) {}

                    @Override
                    public void onUpdated(HistoryFile h) {}

                    @Override
                    public void onDeleted(HistoryFile h) {
                        synchronized (listLock) {
                            cachedList = null;
                        }
                    }

                    @Override
                    public void onCleared() {
                        synchronized (listLock) {
                            cachedList = null;
                        }
                    }
                });
    }

    public static HistoryCache getInstance() {
        if (instance == null)
            instance = new HistoryCache();
        return instance;
    }


    /**
     * Resets when the day start has moved on since the last load. The list is then filled under
     * listLock with a second null check, so two threads that both see null query the database only
     * once.
     */
    private List<HistoryFile> loadHistory() {
        if (cacheDay != DateUtils.getDayStartMillis()) {
            cacheDay = DateUtils.getDayStartMillis();
            cachedList = null;
        }
        if (cachedList == null) {
            synchronized (listLock) {
                if (cachedList == null) {
                    cachedList = HistoryManager.getInstance().search(null, -1, cacheDay);
                    return cachedList;
                }
                return cachedList;
            }
        }
        return cachedList;
    }
    public void addVisit(String type, String title, String path) {
        // Visits to local loopback addresses are not recorded.
        if (path != null && (
                path.startsWith("http://127.0.0.1") || path.startsWith("http://localhost")))
            return;
        final HistoryFile item = new HistoryFile(type, title, path);
        synchronized (writeLock) {
            saveItem(item);
            if (listeners != null) {
                Iterator iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    ((HistoryManager.HistoryListener) iterator.next()).onInserted(item);
                }
            }
        }
    }

    public void addFileVisit(FileItem2 file) {
        // Directories are recorded as "folder" and everything else as "file", keyed by the item's
        // identifier.
        addVisit(file.isDirectory2() ? "folder" : "file", file.getTitle2(), file.getIdentifier());
    }

    public void clear() {
        synchronized (writeLock) {
            HistoryManager.getInstance().clearAll();
            // The page icon cache and data folders are also deleted, each only if loadFromCache
            // returns true; a RemoteException2 from the first folder skips the second.
            try {
                FileItem2 pageIconDir = FileItem2.create(StoragePaths.pageIconsCacheDir);
                if (pageIconDir.loadFromCache())
                    FileUtils.deleteEntry(pageIconDir);
                pageIconDir = FileItem2.create(StoragePaths.pageIconsDataDir);
                if (pageIconDir.loadFromCache())
                    FileUtils.deleteEntry(pageIconDir);
            } catch (RemoteException2 e) {
                e.printStackTrace();
            }
            if (listeners != null)
                AndroidUtils.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                Iterator iterator = listeners.iterator();
                                while (iterator.hasNext()) {
                                    ((HistoryManager.HistoryListener) iterator.next()).onCleared();
                                }
                            }
                        });
        }
    }

    protected void saveItem(HistoryFile item) {
        // A null path becomes empty, so entries saved here never hold a null path for the
        // h.path.equals comparison below.
        if (item.path == null)
            item.path = "";
        List<HistoryFile> cache = loadHistory();
        synchronized (listLock) {
            // If loadHistory returned null, the item still goes to the database, but this local
            // list is not kept as the cache.
            if (cache == null)
                cache = new ArrayList<HistoryFile>();
            HistoryFile f = null;
            // Example: with [A, B, C] cached, visiting B again gives [B, A, C] with B's title and
            // timestamp refreshed, while a new D gives [D, A, B, C].
            for (HistoryFile h : cache) {
                if (h.type.equals(item.getType()) && h.path.equals(item
                        .getLocation())) {
                    f = h;
                    break;
                }
            }
            if (f != null) {
                cache.remove(f);
                f.title = item.getTitle();
                f.timestamp = System.currentTimeMillis();
                cache.add(0, f);
                HistoryManager.getInstance().update(f);
            } else {
                cache.add(0, item);
                // Whatever insert returns is stored on the item through setLastAccessed.
                item.setLastAccessed(HistoryManager.getInstance().insert(item));
            }
        }
    }

    public int getCount() {
        // Counts rows in the database, not entries in the cached list.
        return HistoryManager.getInstance().count();
    }
}
