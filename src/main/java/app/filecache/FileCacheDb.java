/*
 * Stores cached file records in an SQLite database with two linked tables: remote_server maps
 * server path strings to ids, and file_cache rows point to their server through server_id and to
 * their directory through parent_id. open must succeed before the other calls; until then most
 * methods return 0, false or null. Server ids are memoized in idCache, which getServerId and
 * getServerPath fill and deleteServer clears per path. Reads build CacheEntry objects, or provider
 * subclasses where the server path names one, and syncChildren reconciles a directory's stored
 * children with a fresh listing through updateFile, deleteFile and addFile.
 */
package app.filecache;

import app.util2.AndroidUtils;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.util2.ArrayUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;

public class FileCacheDb {

    private String dbPath = null;
    private SQLiteDatabase database = null;
    /**
     * Maps server path strings to Integer ids so repeated lookups skip the remote_server query;
     * writes lock on the map.
     */
    private HashMap idCache = new HashMap();

    /**
     * id is written only when non-zero, so inserts of new entries let SQLite assign the primary
     * key; serverPath is not stored because rows refer to servers by id.
     */
    private ContentValues toValues(CacheEntry entry) {
        if (entry == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        if (entry.entryId != 0) {
            values.put("id", Integer.valueOf(entry.entryId)); //$NON-NLS-1$
        }
        values.put("server_id", Integer.valueOf(entry.serverId)); //$NON-NLS-1$
        values.put("parent_id", Integer.valueOf(entry.parentId)); //$NON-NLS-1$
        values.put("path", entry.path); //$NON-NLS-1$
        values.put("name", entry.name); //$NON-NLS-1$
        values.put("isdir", Integer.valueOf(entry.isDir)); //$NON-NLS-1$
        values.put("created_time", Long.valueOf(entry.createdTime)); //$NON-NLS-1$
        values.put("modified_time", Long.valueOf(entry.modifiedTime)); //$NON-NLS-1$
        values.put("accessed_time", Long.valueOf(entry.accessedTime)); //$NON-NLS-1$
        values.put("size", Long.valueOf(entry.size)); //$NON-NLS-1$
        values.put("dir_type", Integer.valueOf(entry.dirType)); //$NON-NLS-1$
        values.put("thumb_url", entry.thumbUrl); //$NON-NLS-1$
        values.put("share_url", entry.shareUrl); //$NON-NLS-1$
        values.put("reserved_content", entry.reservedContent); //$NON-NLS-1$
        return values;
    }

    /**
     * Reverse lookup from server id to path. A hit is also put in idCache, so a later getServerId
     * for that path skips the query. Returns null when the id is unknown or the query fails.
     */
    private String getServerPath(int servId) {
        if (database == null) {
            return null;
        }

        Cursor c = null;
        try {
            c = database.query("remote_server", new String[]{"server"}, "id=" + servId, null, null, null, null); //$NON-NLS-1$ //$NON-NLS-2$

            if (c == null || c.getCount() == 0) {
                return null;
            }

            c.moveToFirst();
            String ret = c.getString(0);
            synchronized (idCache) {
                idCache.put(ret, Integer.valueOf(servId));
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private CacheEntry readEntry(int servId, Cursor c) {
        return buildEntry(servId, null, c);
    }

    /**
     * Reads the cursor's current row. When servPath is not given, the server path comes from
     * servId, or from the row's server_id column if servId is not positive. An id with no
     * remote_server row aborts with null. If the id is 0, no path is looked up and a plain
     * CacheEntry is built.
     */
    private CacheEntry buildEntry(int servId, String servPath, Cursor c) {
        if (servPath == null) {
            if (servId <= 0) {
                servId = c.getInt(c.getColumnIndex("server_id")); //$NON-NLS-1$
            }
            if (servId != 0) {
                servPath = getServerPath(servId);
                if (servPath == null) {
                    LogUtil.logErrorForce("FileCacheDB", "fail to get the server path by id " + servId); //$NON-NLS-1$ //$NON-NLS-2$
                    return null;
                }
            }
        }

        CacheEntry item = CacheEntry.forServer(servPath);
        if (item == null) {
            item = new CacheEntry();
        }
        // serverId is the argument, or the row's value when the argument was not positive, so the
        // entry and the row agree.
        item.serverId = servId;
        item.entryId = c.getInt(c.getColumnIndex("id")); //$NON-NLS-1$
        item.parentId = c.getInt(c.getColumnIndex("parent_id")); //$NON-NLS-1$
        item.path = c.getString(c.getColumnIndex("path")); //$NON-NLS-1$
        item.name = c.getString(c.getColumnIndex("name")); //$NON-NLS-1$
        item.isDir = c.getInt(c.getColumnIndex("isdir")); //$NON-NLS-1$
        item.createdTime = c.getLong(c.getColumnIndex("created_time")); //$NON-NLS-1$
        item.modifiedTime = c.getLong(c.getColumnIndex("modified_time")); //$NON-NLS-1$
        item.accessedTime = c.getLong(c.getColumnIndex("accessed_time")); //$NON-NLS-1$
        item.size = c.getLong(c.getColumnIndex("size")); //$NON-NLS-1$
        item.dirType = c.getInt(c.getColumnIndex("dir_type")); //$NON-NLS-1$
        item.thumbUrl = c.getString(c.getColumnIndex("thumb_url")); //$NON-NLS-1$
        item.shareUrl = c.getString(c.getColumnIndex("share_url")); //$NON-NLS-1$
        item.reservedContent = c.getString(c.getColumnIndex("reserved_content")); //$NON-NLS-1$
        // The hook is skipped for rows without reserved content.
        if (item.reservedContent != null) {
            item.afterLoad();
        }
        return item;
    }

    /**
     * Returns the new row id, or 0 on any failure, including a missing database, entry or path.
     */
    public int addFile(CacheEntry entry) {
        if (database == null || entry == null || entry.path == null) {
            return 0;
        }
        // Without either an id or a path the server cannot be resolved, so the insert is refused.
        if (entry.serverId <= 0 && entry.serverPath == null) {
            LogUtil.logErrorForce("FileCacheDB",
                    "addFile failed, server id and server path is null");
            return 0;
        }
        // Paths are normalized before writing, as in the other write methods, so stored paths
        // match normalized lookups.
        entry.normalizePath();
        // A missing server id is looked up from serverPath; if the server is not yet known it is
        // registered and the id is read back, because addServer returns only success.
        if (entry.serverId <= 0) {
            entry.serverId = getServerId(entry.serverPath);
            if (entry.serverId <= 0) {
                addServer(entry.serverPath);
                entry.serverId = getServerId(entry.serverPath);
            }
        }
        // beforeSave runs before toValues reads the fields, so a subclass can update them first.
        entry.beforeSave();
        try {
            long id = database.insert("file_cache", null, toValues(entry));
            // Android's insert returns -1 on error, and this method maps that to 0.
            return id > 0 ? (int) id : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Because the server column is UNIQUE, adding a path that is already present throws inside
     * execSQL and returns false.
     */
    public boolean addServer(String path) {
        if (database == null) {
            return false;
        }
        path = PathUtils2.normalizePath(path);
        try {
            database.execSQL("INSERT INTO remote_server (server) values(?)", new Object[]{path});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * IF NOT EXISTS lets open run every create step without error on an existing database.
     */
    protected void createFileTable() {
        final String CREATE_FILE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS file_cache (" +
                "id INTEGER PRIMARY KEY," +
                "server_id INTEGER," +
                "name  TEXT," +
                "path TEXT," +
                "isdir INTEGER," +
                "created_time  INTEGER," +
                "modified_time  INTEGER," +
                "accessed_time  INTEGER," +
                "parent_id  INTEGER," +
                "size INTEGER," +
                "dir_type TEXT," +
                "thumb_url TEXT," +
                "share_url TEXT," +
                "web_conent_url TEXT," +
                "reserved_content TEXT" + ")";
        this.database.execSQL(CREATE_FILE_TABLE_SQL);
    }

    protected void createServerTable() {
        final String CREATE_SERVER_TABLE_SQL = "CREATE TABLE IF NOT EXISTS remote_server (" +
                "id INTEGER PRIMARY KEY," +
                "server TEXT UNIQUE" + ")";
        this.database.execSQL(CREATE_SERVER_TABLE_SQL);
    }

    protected void createTables() {
        createServerTable();
        createVersionTable();
        createFileTable();
    }

    protected void createVersionTable() {
        final String CREATE_VERSION_TABLE_SQL = "CREATE TABLE IF NOT EXISTS version (" +
                "version INTEGER UNIQUE)";
        this.database.execSQL(CREATE_VERSION_TABLE_SQL);
    }

    /**
     * Removes the server row and all file rows under its id, then drops the path from idCache so a
     * later getServerId queries again instead of returning the removed id. Returns false for an
     * unknown server.
     */
    public boolean deleteServer(String path) {
        if (database == null) {
            return false;
        }
        path = PathUtils2.normalizePath(path);
        int serverId = getServerId(path);
        if (serverId == 0) {
            return false;
        }

        try {
            String sql = "DELETE FROM remote_server WHERE id=" + serverId; //$NON-NLS-1$
            database.execSQL(sql);

            sql = "DELETE FROM file_cache WHERE server_id=" + serverId; //$NON-NLS-1$
            database.execSQL(sql);
            synchronized (idCache) {
                idCache.remove(path);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * delete the file cache, including its children and subdirectories
     */
    public boolean deleteFile(CacheEntry entry) {
        // Entries with no stored row (entryId 0 or less) are refused. For a directory, the
        // subdirectories are deleted first by recursion, each removing its own row and its direct
        // children. The final statement then removes this row and its direct children, files
        // included, by matching id or parent_id. A failing subdirectory stops the walk and returns
        // false, and rows already deleted stay deleted.
        if (entry.entryId <= 0) {
            return false;
        }
        entry.normalizePath();
        if (entry.isDir == 1) {
            List children = listChildren(entry);
            if (children != null) {
                Iterator iter = children.iterator();
                while (iter.hasNext()) {
                    CacheEntry child = (CacheEntry) iter.next();
                    if (child.isDir == 1) {
                        if (!deleteFile(child))
                            return false;
                    }
                }
            }
        }
        try {
            String sql = "server_id=" + entry.serverId +
                    " AND (id=" + entry.entryId + " OR parent_id=" + entry.entryId + ")";
            database.delete("file_cache", sql, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void close() {
        try {
            database.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Finds a row by full path: the server part gives the server id, and the local part must equal
     * the stored path column exactly. Returns null for a null or unsplittable path, an
     * unregistered server or no match, and uses the first row if several match. Query errors are
     * not caught here and reach the caller.
     */
    public CacheEntry getFile(String path) {
        Cursor c = null;
        if (path == null) {
            return null;
        }
        path = PathUtils2.normalizePath(path);
        String server_path = PathUtils2.getServerPath(path);
        String local_path = CacheManager.toLocalPath(path);
        if (server_path == null || local_path == null) {
            LogUtil.logErrorForce("FileCacheDB", "get file invalid path " + path); //$NON-NLS-1$
            return null;
        }

        int serverId = getServerId(server_path);
        if (serverId <= 0) {
            LogUtil.logErrorForce("FileCacheDB", "get file invalid server path " + server_path); //$NON-NLS-1$
            return null;
        }
        try {
            String sql = "server_id = ? AND path = ?";
            String[] values = new String[]{serverId + "", local_path + ""};
            c = database.query("file_cache", null, sql, values, null, null, null);

            if (c == null || c.getCount() == 0) {
                return null;
            }

            c.moveToFirst();
            return buildEntry(serverId, server_path, c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Checks idCache first; on a miss it queries remote_server and caches a hit. The path is
     * matched exactly as given. Misses are not cached, so a server added later is found on the
     * next call. Returns 0 when there is no database, the path is unknown or the query fails.
     */
    public int getServerId(String path) {
        if (database == null) {
            return 0;
        }

        Integer id = (Integer) idCache.get(path);
        if (id == null) {
            Cursor c = null;
            try {
                c = database.query("remote_server", new String[]{"id"}, "server=?", new String[]{path}, null, null, null); //$NON-NLS-1$ //$NON-NLS-2$

                if (c == null || c.getCount() == 0) {
                    return 0;
                }

                c.moveToFirst();
                int serverId = c.getInt(0);
                Integer serverIdInteger = Integer.valueOf(serverId);
                synchronized (idCache) {
                    idCache.put(path, serverIdInteger);
                }
                return serverId;
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        } else {
            return id.intValue();
        }
    }

    /**
     * Creates missing parent directories, opens or creates the database and ensures the tables
     * exist. On any exception the handle is closed and the database file is deleted, so the next
     * open starts with a new file.
     */
    public boolean open(String path) {
        dbPath = path;
        File file = null;
        try {
            file = new File(dbPath);
            File f = file.getParentFile();
            if (f == null) {
                // getParentFile returns null for a bare file name, so the parent is then derived
                // with PathUtils2.
                f = new File(PathUtils2.getParentPath(dbPath));
                f.mkdirs();
            } else if (!f.exists()) {
                f.mkdirs();
            }
            database = SQLiteDatabase.openOrCreateDatabase(path, null);
            if (database == null) {
                return false;
            }
            createTables();
            return true;
        } catch (Exception e) {
            if (database != null) {
                database.close();
                database = null;
            }
            file.delete();
            e.printStackTrace();
            return false;
        }
    }

    // 子文件不支持递归查询
    public List listChildren(CacheEntry entry) {
        // Returns only direct children, one level under entry's id and within its server. Returns
        // null for an unsaved entry or when there are no children, but an empty or partial list if
        // the query or a read throws. Rows whose server path cannot be resolved are skipped.
        if (entry == null || entry.entryId <= 0) {
            return null;
        }
        List result = new ArrayList();
        Cursor c = null;

        entry.normalizePath();
        try {
            String sql = "server_id = ? AND parent_id = ?";
            String[] values = new String[]{entry.serverId + "", entry.entryId + ""};
            c = database.query("file_cache", null, sql, values, null, null, null);

            if (c == null || c.getCount() == 0) {
                return null;
            }

            boolean hasNext = c.moveToFirst();
            while (hasNext) {
                CacheEntry file = readEntry(entry.serverId, c);
                if (file != null) {
                    result.add(file);
                }
                hasNext = c.moveToNext();
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return result;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    // move the file
    public boolean moveFiles(String oldpath, String newpath) {
        // Works in two steps within one server. First every row whose path starts with the old
        // path plus "/" gets that prefix replaced, which moves all descendants. Then the row for
        // the old path itself gets the new name and path, and also the new parent's id when that
        // parent is cached. Example: old "/a/b", new "/a/c": for "/a/b/x", substr(path,
        // length("/a/b/")+1) is "x", giving "/a/c/x", and row "/a/b" becomes "/a/c".
        String server_path = PathUtils2.getServerPath(oldpath);
        if (database == null) {
            return false;
        }
        // The server id comes from oldpath only, so both paths must be on the same server.
        int serverId = getServerId(server_path);
        if (serverId == 0) {
            return false;
        }

        String old_name = PathUtils2.getRelativePath(oldpath);
        String new_name = PathUtils2.getRelativePath(newpath);

        // The trailing slash makes the LIKE prefix match whole segments, so moving "/a/b" leaves
        // "/a/bc" untouched.
        if (!old_name.endsWith("/")) {
            old_name = old_name + "/";
        }
        if (!new_name.endsWith("/")) {
            new_name = new_name + "/";
        }

        try {
            String sql = "UPDATE file_cache SET path=? || substr(path,length(?)+1) WHERE server_id=" + serverId
                    + " AND path LIKE ?";
            database.execSQL(sql, new String[]{new_name, old_name, old_name + "%"});

            String orig_name = old_name.substring(0, old_name.length() - 1);
            String real_name = new_name.substring(0, new_name.length() - 1);
            // The parent is looked up after the descendants are moved; if it is not cached,
            // parent_id keeps its old value.
            CacheEntry parent = getFile(PathUtils2.getParentPath(newpath));
            if (parent != null) {
                sql = "UPDATE file_cache SET name=?,path=?,parent_id=" + parent.entryId; //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                sql = "UPDATE file_cache SET name=?,path=?"; //$NON-NLS-1$
            }
            sql += " WHERE path=?" + " AND server_id=" + serverId; //$NON-NLS-1$ //$NON-NLS-2$
            database.execSQL(sql, new String[]{PathUtils2.getName(real_name), real_name,
                    orig_name});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // updates changed children, deletes the ones no longer present and adds the new ones
    public boolean syncChildren(CacheEntry parent, List update_children) {
        // Matches each stored child to a new entry by parent id, server id and normalized path. A
        // match is rewritten only if differsFrom reports a change, reusing the stored row id, and
        // is then removed from the pending list. Stored children with no match are deleted,
        // directories with their subtrees, and the new entries left over are inserted. Example:
        // stored {a, b}, new {b', c}: a is deleted, b is updated if b' differs, and c is added. An
        // exception returns false and keeps the changes made so far.
        try {
            List orig_children = listChildren(parent);
            // The copy lets matched entries be removed without changing the caller's list, though
            // the entries themselves are still normalized and may get entryId set.
            List new_children = new ArrayList(update_children);
            Iterator orig_iter = orig_children == null ? null : orig_children.iterator();
            while (orig_iter != null && orig_iter.hasNext()) {
                boolean bInnew = false;
                CacheEntry orig = (CacheEntry) orig_iter.next();
                Iterator iter = new_children.iterator();
                while (iter.hasNext()) {
                    CacheEntry newEntry = (CacheEntry) iter.next();
                    newEntry.normalizePath();
                    if (orig.parentId == newEntry.parentId && orig.serverId == newEntry.serverId
                            && AndroidUtils.objectsEqual(orig.path, newEntry.path)) {
                        // beforeSave runs before differsFrom, so the comparison sees the new entry
                        // as it would be saved.
                        newEntry.beforeSave();
                        if (orig.differsFrom(newEntry)) {
                            newEntry.entryId = orig.entryId;
                            updateFile(newEntry);
                        }

                        iter.remove();
                        bInnew = true;
                        break;
                    }
                }

                if (!bInnew) {
                    deleteFile(orig);
                }
                orig_iter.remove();
            }

            Iterator iter = new_children.iterator();
            while (iter.hasNext()) {
                CacheEntry item = (CacheEntry) iter.next();
                addFile(item);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Updates by row id, or, when entryId is 0, by server id, parent id and path together. Returns
     * true whenever no exception occurs, even if no row matched.
     */
    public boolean updateFile(CacheEntry entry) {
        if (database == null || entry == null || entry.path == null) {
            return false;
        }
        entry.normalizePath();
        entry.beforeSave();

        ContentValues initialValues = toValues(entry);
        String sql = "id=?";
        String[] values = new String[]{entry.entryId + ""};
        if (entry.entryId == 0) {
            sql = "server_id=? AND parent_id=? AND path=?";
            values = new String[]{entry.serverId + "", entry.parentId + "", entry.path + ""};
        }

        try {
            database.update("file_cache", initialValues, sql, values);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
