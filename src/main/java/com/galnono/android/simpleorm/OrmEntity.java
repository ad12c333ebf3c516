/*
 * Base class for persisted models, routing every operation by entity class to a BlockController
 * instance that runs the SQL. Instance methods save, update and delete rely on id, where -1 marks
 * an object not yet stored. Query helpers obtain a ResultCursor, turn its rows into objects
 * through readAll, and close the cursor afterward. Most static helpers catch and print exceptions,
 * then return -1 or null.
 */
package com.galnono.android.simpleorm;

import android.content.ContentValues;

import app.task.CancelChecker;
import callback.ChannelInit;

import java.util.ArrayList;
import java.util.List;

import app.util2.AndroidUtils;

public abstract class OrmEntity {
    /**
     * Set from the insert result by save and update, and written straight from the "id" column by
     * ResultCursor.readRow.
     */
    protected long id = -1;

    /**
     * ResultCursor.readRow builds rows with Class.getConstructor(), which finds only public
     * constructors, so each subclass needs a public no-argument constructor.
     */
    protected OrmEntity() {
    }

    public static void addDataChangeListener(Class<?> entityClass, ChannelInit listener) {
        BlockController mgr = BlockController.getInstance(entityClass);
        if (mgr == null) return;
        mgr.addListener(listener);
    }

    /**
     * Every exception is caught and logged, including a missing manager.
     */
    public static void batchDelete(Class<?> entityClass, String selection, String[] whereArgs) {
        try {
            BlockController mgr = BlockController.getInstance(entityClass);
            mgr.delete2(selection, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void batchUpdate(Class<?> entityClass, ContentValues values, String selection, String[] whereArgs) {
        try {
            BlockController mgr = BlockController.getInstance(entityClass);
            mgr.update2(values, selection, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when the manager is null or the call throws, so callers can tell a failure apart
     * from a real count of zero.
     */
    public static long count(Class<? extends OrmEntity> entityClass, String selection, String[] whereArgs) {
        try {
            BlockController mgr = BlockController.getInstance(entityClass);
            if (mgr != null) return mgr.count(selection, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns null on a missing manager or an exception; otherwise the caller owns the
     * ResultCursor and must close it.
     */
    public static ResultCursor cursorQuery(Class<? extends OrmEntity> entityClass, boolean distinct, String selection,
            String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        try {
            BlockController mgr = BlockController.getInstance(entityClass);
            if (mgr != null)
                return mgr.query(distinct, selection, selectionArgs, groupBy, having, orderBy, limit);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Checks for cancellation before each row and returns the rows read so far. readRow runs
     * before moveToNext because it reads the current position. Rows that readRow returns as null
     * are skipped: with 3 rows and a null second row, the list has 2 items.
     */
    private static List readAll(ResultCursor cursor, CancelChecker cancel) {
        ArrayList list = new ArrayList();
        boolean next = cursor.moveToFirst();
        while (next) {
            if (!(cancel != null && cancel.isCancelled())) {
                Object item = cursor.readRow();
                next = cursor.moveToNext();
                if (item != null) {
                    list.add(item);
                }
            } else {
                break;
            }
        }

        return list;
    }

    /**
     * Returns null when cursorQuery fails; on cancellation the list is partial. The finally block
     * closes the cursor even if readAll throws.
     */
    public static List query(Class<? extends OrmEntity> entityClass, boolean distinct, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit, CancelChecker cancel) {
        ResultCursor cursor = null;
        cursor = cursorQuery(entityClass, distinct, selection, selectionArgs, groupBy, having, orderBy, limit);

        if (cursor == null) return null;

        try {
            return readAll(cursor, cancel);
        } finally {
            cursor.close();
        }
    }

    /**
     * The id is bound as a string argument; returns the first matching row, or null if there is
     * none or the query fails.
     */
    public static OrmEntity queryById(Class<? extends OrmEntity> entityClass, long id) {
        List list = query(entityClass, false, "id = ?", new String[] { id + "" }, null, null, null, null, null);

        if (list != null && list.size() > 0) {
            return (OrmEntity) list.get(0);
        }
        return null;
    }

    /**
     * Any exception, including one from readAll, is printed and gives null; the cursor is closed
     * in every case where one was obtained.
     */
    public static List rawQuery(Class<? extends OrmEntity> entityClass, String sql, String[] selectionArgs) {
        ResultCursor cursor = null;
        try {
            BlockController mgr = BlockController.getInstance(entityClass);
            if (mgr == null) return null;
            cursor = mgr.rawQuery(sql, selectionArgs);
            return readAll(cursor, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    public static void removeDataChangeListener(Class<?> entityClass, ChannelInit listener) {
        BlockController mgr = BlockController.getInstance(entityClass);
        if (mgr == null) return;
        mgr.removeListener(listener);
    }

    /**
     * An empty path is ignored; otherwise the manager is rebound to the shared OrmDatabase for
     * that path, which is created but not opened here.
     */
    public static void setDbPath(Class<?> entityClass, String path) {
        if (AndroidUtils.isEmpty(path)) return;
        BlockController mgr = BlockController.getInstance(entityClass);
        mgr.dbHelper = OrmDatabase.getInstance(path);
    }

    /**
     * Does nothing for an object that was never stored.
     */
    public void delete() {
        if (this.id == -1) return;
        BlockController tbMgr = BlockController.getInstance(this.getClass());
        tbMgr.deleteById(this.id, this);
    }

    public long getId() {
        return this.id;
    }

    /**
     * Always inserts a new row. id is overwritten even on failure, so a failed save leaves the
     * object marked as unsaved (-1).
     */
    public boolean save() {
        BlockController tbMgr = BlockController.getInstance(this.getClass());
        this.id = tbMgr.insert(this);
        return this.id != -1;
    }

    /**
     * Same as save(), but goes through insertRow and passes the flag on.
     */
    public boolean save(boolean replaceNullValue) {
        BlockController tbMgr = BlockController.getInstance(this.getClass());
        this.id = tbMgr.insertRow(this, replaceNullValue);
        return this.id != -1;
    }

    /**
     * An unsaved object is inserted instead; a stored one is updated by its id, and the manager's
     * result is returned.
     */
    public boolean update() {
        BlockController tbMgr = BlockController.getInstance(this.getClass());
        if (this.id == -1) {
            this.id = tbMgr.insert(this);
            return this.id != -1;
        }
        return tbMgr.updateById(this, this.id);
    }
}
