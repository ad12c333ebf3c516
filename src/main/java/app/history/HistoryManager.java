/*
 * Reads and writes the history table of the shared BookmarkDatabase and tells registered
 * HistoryListeners about each change. Every operation gets a connection from
 * BookmarkDatabase.getInstance. A HistoryFile record is stored through toContentValues and rebuilt
 * by readRecord, which puts the row _id into lastAccessed; delete and update then use that field
 * as the key. Searches go through query, which builds its SQL in buildQuery and can hand an early
 * batch of results to a callback. If the disk fails or the file is corrupt, the read paths delete
 * the whole database file.
 */
package app.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.text.TextUtils;

import app.task.CancelChecker;

import com.galnono.android.FooApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util2.ArrayUtils;

import app.item.HistoryFile;

import callback.ListCallback;

public class HistoryManager {
    final char separator = '|';

    /**
     * Guarded by its own monitor in addListener and in every notify method. Listeners run
     * synchronously on the caller's thread while that lock is held.
     */
    private List listeners = new ArrayList();


    private HistoryManager(Context context) {

    }

    private static HistoryManager instance;


    /**
     * Leaves out _id, so insert gets a fresh row id and update keeps the row's id. path2 is filled
     * only for "web" records, so for other types it stays NULL after an insert and is left as it
     * is by an update. Searches on path2 therefore match only web entries.
     */
    private ContentValues toContentValues(HistoryFile rec) {
        ContentValues cv = new ContentValues();
        cv.put("type", rec.type);
        cv.put("title", rec.title);
        cv.put("path", rec.path);
        if ("web".equals(rec.type)) {
            cv.put("path2", ArrayUtils.normalizePath(rec.path, "/"));
        }
        cv.put("createTime", Long.valueOf(rec.timestamp));
        return cv;
    }


    public static HistoryManager getInstance() {
        if (instance == null) instance = new HistoryManager(FooApp.context);
        return instance;
    }

    private void notifyCleared() {
        try {
            synchronized (listeners) {
                // An exception from one listener ends the loop, so later listeners are not told
                // about that change.
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    ((HistoryManager.HistoryListener) it.next()).onCleared();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyDeleted(HistoryFile tag) {
        try {
            synchronized (listeners) {
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    ((HistoryManager.HistoryListener) it.next()).onDeleted(tag);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyInserted(HistoryFile tag) {
        try {
            synchronized (listeners) {
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    ((HistoryManager.HistoryListener) it.next()).onInserted(tag);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyUpdated(HistoryFile tag) {
        try {
            synchronized (listeners) {
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    ((HistoryManager.HistoryListener) it.next()).onUpdated(tag);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private HistoryFile readRecord(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        String type = cursor.getString(cursor.getColumnIndex("type"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String path = cursor.getString(cursor.getColumnIndex("path"));
        long time = cursor.getLong(cursor.getColumnIndex("createTime"));

        HistoryFile o = new HistoryFile(type, title, path);
        // lastAccessed holds the row _id, which delete and update use in their WHERE clause.
        o.lastAccessed = id;
        o.timestamp = time;

        return o;
    }

    /**
     * Returns a cursor over the history rows, newest first, or null if building or running the
     * query throws.
     */
    private Cursor buildQuery(SQLiteDatabase cdb, String query, int limit, long startT, boolean distinctPath) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ");
            sb.append("history");

            List filters = new ArrayList();

            boolean extraWhere = false;

            // A query made only of whitespace splits to an empty array (for example, "
            // ".split("\\s+") has length 0), so it adds no filter.
            if (!TextUtils.isEmpty(query) && query.split("\\s+").length > 0) {
                extraWhere = true;
                // The parentheses keep the OR terms together, so a later AND createTime filter
                // applies to the whole group. For "foo bar", the clause is (title LIKE ? OR path2
                // LIKE ? OR title LIKE ? OR path2 LIKE ?).
                sb.append(" WHERE (");
                String[] keys = query.split("\\s+");
                for (int i = 0; i < keys.length; i++) {
                    if (i > 0) sb.append(" OR ");
                    sb.append("title");
                    sb.append(" LIKE ?");
                    sb.append(" OR ");
                    sb.append("path2");
                    sb.append(" LIKE ?");
                }
                sb.append(")");

                // Adds two arguments per key, title first and path2 second, which is the same
                // order as the placeholders above. Changing one loop without the other would bind
                // the wrong values.
                for (String key : keys) {
                    filters.add("%" + key + "%");
                    filters.add("%" + ArrayUtils.normalizePath(key, "/") + "%");
                }
            }

            // startT is a number and is written straight into the SQL. A value of 0 or below means
            // no time filter.
            if (startT > 0) {
                sb.append(extraWhere ? " AND " : " WHERE ");
                sb.append("createTime");
                sb.append(" >= ");
                sb.append(startT);
            }

            // Merges rows that share a path into one result row.
            if (distinctPath) {
                sb.append(" GROUP BY ");
                sb.append("path");
            }

            sb.append(" ORDER BY ");
            sb.append("createTime");
            sb.append(" DESC");

            // A negative limit, as passed by search, means no LIMIT clause.
            if (limit >= 0) {
                sb.append(" LIMIT ");
                sb.append(limit);
            }

            return cdb.rawQuery(sb.toString(), (String[]) filters.toArray(new String[filters.size()]));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void addListener(HistoryManager.HistoryListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    /**
     * Returns the number of rows deleted. Listeners are told even when the table was already
     * empty, but not when the delete throws, in which case the result is 0.
     */
    public int clearAll() {
        int r = 0;
        try {
            SQLiteDatabase db = BookmarkDatabase.getInstance().getWritableDatabase();
            r = db.delete("history", null, null);
            notifyCleared();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * Deletes the row whose _id equals tag.lastAccessed and returns how many rows went. Listeners
     * are told even when nothing matched.
     */
    public int delete(HistoryFile tag) {
        int r = 0;
        long _id = tag.lastAccessed;

        try {
            SQLiteDatabase db = BookmarkDatabase.getInstance().getWritableDatabase();

            r = db.delete("history", "_id = ?", new String[]{"" + _id});
            notifyDeleted(tag);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return r;
    }

    /**
     * Returns -1 if no connection can be opened. It returns -2 after a disk, corruption or
     * cannot-open error, in which case the database file has also been deleted. Other exceptions
     * reach the caller.
     */
    public int count() {

        SQLiteDatabase cdb = null;
        try {
            cdb = BookmarkDatabase.getInstance().getReadableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        int count = 0;


        try {
            Cursor cursor = cdb.rawQuery("SELECT COUNT(*) FROM " + "history", null);
            if (cursor != null) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
                cursor.close();
            }
        } catch (SQLiteDiskIOException | SQLiteDatabaseCorruptException |
                 SQLiteCantOpenDatabaseException e) {
            BookmarkDatabase.getInstance().deleteDatabase();
            return -2;
        }

        return count;
    }

    /**
     * Returns the new row id, or -1 on any failure, and listeners hear only of a successful
     * insert. The new id is not written back into tag, so a later delete or update needs a record
     * read back through query.
     */
    public long insert(HistoryFile tag) {
        long r = -1;

        try {
            SQLiteDatabase db = BookmarkDatabase.getInstance().getWritableDatabase();

            // If every value were null, "path" would be inserted as NULL so that SQLite still
            // accepts the row.
            r = db.insert("history", "path", toContentValues(tag));
            if (r <= 0) {
                throw new SQLException("Failed to insert row into " + "history");
            }
            notifyInserted(tag);
        } catch (Exception e) {
            e.printStackTrace();
            r = -1;
        }

        return r;
    }

    /**
     * Returns every history row, newest first, with no limit and no time filter.
     */
    public List listAll() {
        return search(null);
    }

    public List search(String query) {
        return search(query, -1, -1);
    }

    public List search(String query, int limit, long startT) {
        return query(query, limit, startT, false, null, null);
    }

    /**
     * Builds a list of HistoryFile records. If the connection cannot be opened or the query
     * returns null, the list is empty.
     */
    public List query(String query, int limit, long startT, boolean distinctPath, ListCallback l, CancelChecker cancel) {
        SQLiteDatabase cdb = null;
        List tagList = new ArrayList();

        try {
            cdb = BookmarkDatabase.getInstance().getReadableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            return tagList;
        }

        Cursor cursor = null;
        try {
            cursor = buildQuery(cdb, query, limit, startT, distinctPath);
            if (cursor != null) {
                cursor.moveToFirst();
                int total = cursor.getCount();
                for (int i = 0; i < total; i++) {
                    tagList.add(readRecord(cursor));
                    cursor.moveToNext();

                    // Checked after each row, so a cancel returns the records read so far.
                    if (cancel != null && cancel.isCancelled()) {
                        break;
                    }
                    // Only when there are more than 500 rows, the callback gets a copy of the
                    // first 500 once, and the full list is still returned at the end. For example,
                    // with 1200 rows it gets 500, then query returns all 1200. With exactly 500
                    // rows it is never called. The copy keeps the callback's list from growing
                    // while reading goes on.
                    if (l != null && i == 499 && total > 500) {
                        // call to update now
                        List newList = new ArrayList();
                        newList.addAll(tagList);
                        l.accept(newList);
                    }

                }
            }
        } catch (SQLiteDiskIOException | SQLiteDatabaseCorruptException |
                 SQLiteCantOpenDatabaseException e) {
            // Deletes the database file and returns whatever was read before the error.
            BookmarkDatabase.getInstance().deleteDatabase();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tagList;
    }

    /**
     * Rewrites the row whose _id equals tag.lastAccessed and returns the number of rows changed.
     * Listeners are told even when no row matched.
     */
    public int update(HistoryFile tag) {
        int r = 0;

        try {
            long id = tag.lastAccessed;
            SQLiteDatabase db = BookmarkDatabase.getInstance().getWritableDatabase();
            r = db.update("history", toContentValues(tag), "_id = ?", new String[]{"" + id});
            notifyUpdated(tag);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return r;
    }

    public interface HistoryListener {
        public void onCleared();

        public void onDeleted(HistoryFile tag);

        public void onInserted(HistoryFile tag);

        public void onUpdated(HistoryFile tag);
    }
}
