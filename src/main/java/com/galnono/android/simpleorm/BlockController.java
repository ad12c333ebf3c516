/*
 * Maps a Java class onto a SQLite table by reflection, with one shared controller per class name.
 * Every data operation first calls ensureTable, which creates the table through createTable when
 * the database lacks it and then runs syncColumns once to add missing columns and indexes. Inserts
 * and id-based updates read the class's non-static fields that lack IgnoreMarker into
 * ContentValues, and queries wrap the cursor in a ResultCursor. After a write that changed rows,
 * each registered ChannelInit listener is called while the listener list is locked. When SQLite
 * reports corruption, the database file is deleted and tableReady is cleared, so the next
 * operation builds the table again.
 */
package com.galnono.android.simpleorm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import callback.AdHelper;
import callback.ChannelInit;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.util2.AndroidUtils;

public class BlockController {
    /**
     * Keyed by the entity class's full name and guarded by locking the map itself in getInstance.
     */
    private static HashMap instances = new HashMap();

    String className = null;
    OrmDatabase dbHelper = null;
    Class modelClass = null;
    /**
     * Set by ensureTable and createTable, and cleared when a corrupt database file is deleted,
     * which makes the next ensureTable check for the table and create it again.
     */
    boolean tableReady = false;
    boolean columnsSynced = false;

    String tableName = null;

    /**
     * Holds ChannelInit listeners; every read or change of the list happens inside synchronized on
     * the list.
     */
    ArrayList listeners = new ArrayList();
    ArrayList pendingList = new ArrayList();

    /**
     * Protected, so callers go through getInstance to share the one controller per class name.
     */
    protected BlockController(Class entityClass) {
        this.className = entityClass.getName();
        this.dbHelper = OrmDatabase.getInstance(null);
        this.modelClass = entityClass;
        // The class name is turned into the table name. For example, com.a.B becomes
        // GALNONO_ORM_com_a_B.
        this.tableName = "GALNONO_ORM_" + this.className.replace(".", "_");
    }

    /**
     * Returns true once the table exists and its columns are synced. On the first call tableReady
     * is false, so hasTable is asked; if the table is missing, createTable sets tableReady only on
     * success, and syncColumns then runs once. Returns false only when the table could not be
     * created.
     */
    private boolean ensureTable() {
        if (this.tableReady) {
            // columnsSynced is cleared whenever ensureTable creates the table, so syncColumns runs
            // again after a reset has cleared tableReady and the table is recreated.
            if (!this.columnsSynced) {
                syncColumns();
                this.columnsSynced = true;
            }
            return true;
        }
        this.dbHelper.openDatabase();
        // The hasTable result is stored in tableReady inside the condition, so an existing table
        // skips createTable and goes straight to the column sync.
        if (!(this.tableReady = this.dbHelper.hasTable(this.tableName))) {
            createTable();
            // createTable's return value is not used; tableReady holds the same outcome because
            // createTable sets it only after the CREATE statement runs.
            if (!this.tableReady) {
                return false;
            }
            this.columnsSynced = false;
        }
        if (!this.columnsSynced) {
            syncColumns();
            this.columnsSynced = true;
        }
        return true;
    }

    /**
     * Uses the same type mapping as createTable. For an int field named count it yields "ALTER
     * TABLE <table> ADD COLUMN count INTEGER". Booleans become INTEGER to match the 1 or 0 written
     * by insertRow and updateById, and any other field type yields null.
     */
    private String alterAddColumnSql(Field f) {
        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ");
        sb.append(this.tableName);
        sb.append(" ADD COLUMN ");
        sb.append(f.getName());
        sb.append(" ");
        Class ft = f.getType();
        if (ft == Long.class || ft == Long.TYPE || ft == Integer.class || ft == Integer.TYPE) {
            sb.append("INTEGER");
        } else if (ft == String.class) {
            sb.append("TEXT");
        } else if (ft == Float.class || ft == Float.TYPE) {
            sb.append("REAL");
        } else if (ft == Boolean.class || ft == Boolean.TYPE) {
            sb.append("INTEGER");
        } else {
            return null;
        }
        return sb.toString();
    }

    /**
     * The lookup and the construction both happen inside the lock, so two threads asking for the
     * same class get the same controller.
     */
    public static BlockController getInstance(Class entityClass) {
        BlockController bc;
        synchronized (instances) {
            bc = (BlockController) instances.get(entityClass.getName());
            if (bc == null) {
                bc = new BlockController(entityClass);
                instances.put(entityClass.getName(), bc);
            }
        }
        return bc;
    }

    private void onDataChanged() {
    }

    /**
     * A listener already in the list, by equals, is not added a second time.
     */
    protected void addListener(ChannelInit l) {
        synchronized (this.listeners) {
            if (!this.listeners.contains(l)) {
                this.listeners.add(l);
            }
        }
    }

    /**
     * Returns false when the database cannot be opened, the field type has no column type, or the
     * ALTER fails. syncColumns ignores the result, so a column that fails to add is tried again on
     * the next sync.
     */
    protected boolean addColumn(Field field) {
        SQLiteDatabase db = this.dbHelper.openDatabase();
        if (db == null) {
            return false;
        }
        String sql = alterAddColumnSql(field);
        if (sql == null) {
            return false;
        }
        try {
            db.execSQL(sql);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // After a corrupt file is deleted, tableReady is cleared so the next ensureTable
            // recreates the table.
            if (AndroidUtils.isSqliteCorruption(e)) {
                this.dbHelper.deleteDatabaseFile();
                this.tableReady = false;
            }
            return false;
        }
    }

    protected void delete2(String whereClause, String[] whereArgs) {
        // Like the id-based operations, this calls ensureTable first. Listeners get null,
        // because the affected rows are not known here, and they are only called when at least one
        // row changed.
        if (!ensureTable()) {
            return;
        }
        SQLiteDatabase db = this.dbHelper.openDatabase();
        if (db == null) {
            return;
        }
        // db.delete returns the number of rows removed, so zero matches skips notification.
        if (db.delete(this.tableName, whereClause, whereArgs) > 0) {
            onDataChanged();
            synchronized (this.listeners) {
                for (int i = 0; i < this.listeners.size(); i++) {
                    ((ChannelInit) this.listeners.get(i)).onDelete((Object) null);
                }
            }
        }
    }

    /**
     * Unlike updateById, the values come straight from the caller rather than from an object's
     * fields, and listeners receive null through onUpdate once at least one row changed.
     */
    protected void update2(ContentValues values, String whereClause, String[] whereArgs) {
        if (!ensureTable()) {
            return;
        }
        SQLiteDatabase db = this.dbHelper.openDatabase();
        if (db == null) {
            return;
        }
        if (db.update(this.tableName, values, whereClause, whereArgs) > 0) {
            onDataChanged();
            synchronized (this.listeners) {
                for (int i = 0; i < this.listeners.size(); i++) {
                    ((ChannelInit) this.listeners.get(i)).onUpdate((Object) null);
                }
            }
        }
    }

    protected void syncColumns() {
        Field[] fields = this.modelClass.getDeclaredFields();
        SQLiteDatabase db = this.dbHelper.openDatabase();
        Cursor cursor = db.rawQuery("PRAGMA table_info('" + this.tableName + "')", null);
        List<String> dbCols = new ArrayList<>();
        cursor.moveToFirst();
        // getColumnIndex returns -1 when the result has no name column; the method then returns
        // before adding columns or indexes.
        int nameIndex = cursor.getColumnIndex("name");
        if (nameIndex < 0) {
            return;
        }
        do {
            dbCols.add(cursor.getString(nameIndex));
        } while (cursor.moveToNext());
        for (Field field : fields) {
            // Uses the same filter as createTable and insertRow, so the table's columns and the
            // written values cover the same fields.
            if (!Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(IgnoreMarker.class)) {
                if (!dbCols.contains(field.getName())) {
                    addColumn(field);
                }
                // The index is named after the field plus _index; TableMarker gives an ascending
                // index, FieldMarker a descending one, and a field with both gets only the
                // ascending one.
                if (field.isAnnotationPresent(TableMarker.class)) {
                    db.execSQL("CREATE INDEX IF NOT EXISTS '" + field.getName() + "_index' ON '" + this.tableName + "' ('" + field.getName() + "')");
                } else if (field.isAnnotationPresent(FieldMarker.class)) {
                    db.execSQL("CREATE INDEX IF NOT EXISTS '" + field.getName() + "_index' ON '" + this.tableName + "' ('" + field.getName() + "' DESC)");
                }
            }
        }
        cursor.close();
    }

    /**
     * Returns -1 when the table is unavailable or the database cannot be opened. A null where
     * counts every row; otherwise where and args filter the count.
     */
    protected long count(String where, String[] args) {
        if (!ensureTable()) {
            return -1;
        }
        SQLiteDatabase db = this.dbHelper.openDatabase();
        if (db == null) {
            return -1;
        }
        if (where == null) {
            return DatabaseUtils.queryNumEntries(db, this.tableName);
        }
        return DatabaseUtils.queryNumEntries(db, this.tableName, where, args);
    }

    /**
     * Builds the whole CREATE statement before touching the database, so one field of an
     * unsupported type returns false without running any SQL. A class with fields long time and
     * String name gives "CREATE TABLE IF NOT EXISTS <table> (id INTEGER PRIMARY KEY,time
     * INTEGER,name TEXT)".
     */
    protected boolean createTable() {
        int failCount = 0;
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(this.tableName);
        sb.append(" (id INTEGER PRIMARY KEY");
        Field[] fields = this.modelClass.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if (!Modifier.isStatic(fields[i].getModifiers()) && !fields[i].isAnnotationPresent(IgnoreMarker.class)) {
                sb.append(",");
                sb.append(fields[i].getName());
                sb.append(" ");
                Class ft = fields[i].getType();
                if (ft == Long.class || ft == Long.TYPE || ft == Integer.class || ft == Integer.TYPE) {
                    sb.append("INTEGER");
                } else if (ft == String.class) {
                    sb.append("TEXT");
                } else if (ft == Float.class || ft == Float.TYPE) {
                    sb.append("REAL");
                } else if (ft == Boolean.class || ft == Boolean.TYPE) {
                    sb.append("INTEGER");
                } else {
                    return false;
                }
            }
        }
        sb.append(")");
        // Retry once after a corrupted database has been reset; other errors give up at once
        while (true) {
            SQLiteDatabase db = this.dbHelper.openDatabase();
            if (db == null) {
                return false;
            }
            try {
                db.execSQL(sb.toString());
                // When hasTable does not report the new table, its name is passed to addTableName.
                if (!this.dbHelper.hasTable(this.tableName)) {
                    this.dbHelper.addTableName(this.tableName);
                }
                this.tableReady = true;
                return true;
            } catch (Exception e) {
                // On corruption failCount goes from 0 to 1 and the loop runs again on a freshly
                // opened database; a second corruption brings it to 2 and the method returns
                // false.
                if (AndroidUtils.isSqliteCorruption(e)) {
                    this.dbHelper.deleteDatabaseFile();
                    this.tableReady = false;
                } else {
                    // Any other error sets 4, which the increment makes 5, so the check below
                    // returns false at once.
                    failCount = 4;
                }
                failCount++;
                if (failCount >= 2) {
                    return false;
                }
            }
        }
    }

    /**
     * A null column list selects every column. The arguments are also copied into QueryOptions,
     * which goes to ResultCursor together with the model class and nullListener.
     */
    protected ResultCursor query(boolean distinct, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        if (!ensureTable()) {
            return null;
        }
        SQLiteDatabase db = this.dbHelper.openDatabase();
        if (db == null) {
            return null;
        }
        Cursor cursor = db.query(distinct, this.tableName, null, selection, selectionArgs, groupBy, having, orderBy, limit);
        if (cursor == null) {
            return null;
        }
        QueryOptions queryOptions = new QueryOptions();
        queryOptions.distinct = distinct;
        queryOptions.selection = selection;
        queryOptions.selectionArgs = selectionArgs;
        queryOptions.groupBy = groupBy;
        queryOptions.having = having;
        queryOptions.orderBy = orderBy;
        queryOptions.limit = limit;
        return new ResultCursor(cursor, this.modelClass, queryOptions, this.nullListener);
    }

    /**
     * The SQL runs as given and may name any table, but ensureTable still runs first; the
     * ResultCursor gets empty QueryOptions because no parts of the query are known.
     */
    protected ResultCursor rawQuery(String sql, String[] selectionArgs) {
        if (!ensureTable()) {
            return null;
        }
        SQLiteDatabase db = this.dbHelper.openDatabase();
        if (db == null) {
            return null;
        }
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        if (cursor == null) {
            return null;
        }
        return new ResultCursor(cursor, this.modelClass, new QueryOptions(), this.nullListener);
    }

    /**
     * The id is a long, so the clause is built as text, for example "id=42". A corruption error
     * deletes the database file and the method returns false.
     */
    protected boolean deleteById(long id, Object entity) {
        boolean deleted;
        int i = 0;
        if (!ensureTable()) {
            return false;
        }
        SQLiteDatabase db = this.dbHelper.openDatabase();
        try {
            // Success means exactly one row matched. Listeners receive entity, not the id.
            deleted = db.delete(this.tableName, "id=" + id, null) == 1;
        } catch (Exception e) {
            if (AndroidUtils.isSqliteCorruption(e)) {
                this.dbHelper.deleteDatabaseFile();
                this.tableReady = false;
                onDataChanged();
            }
            deleted = false;
        }
        if (deleted) {
            onDataChanged();
            synchronized (this.listeners) {
                while (i < this.listeners.size()) {
                    ((ChannelInit) this.listeners.get(i)).onDeleteById(entity);
                    i++;
                }
            }
        }
        return deleted;
    }

    public String getTableName() {
        return this.tableName;
    }

    protected void removeListener(ChannelInit l) {
        synchronized (this.listeners) {
            this.listeners.remove(l);
        }
    }

    /**
     * Same as insertRow with listeners notified.
     */
    protected long insert(Object insertObj) {
        return insertRow(insertObj, true);
    }

    /**
     * Copies each persisted field of insertObj into ContentValues and inserts one row, returning
     * the new row id or -1. Primitive fields are read with typed getters and boxed fields with
     * get, so a null boxed value is stored as NULL. A field of an unsupported type, or a
     * reflection error, returns -1 before anything is written.
     */
    protected long insertRow(Object insertObj, boolean notifyData) {
        if (!ensureTable()) {
            return -1;
        }
        SQLiteDatabase db = this.dbHelper.openDatabase();
        ContentValues values = new ContentValues();
        boolean isAllOk = true;
        Field[] fields = this.modelClass.getDeclaredFields();
        int i = 0;
        while (true) {
            if (i >= fields.length) {
                break;
            } else if (Modifier.isStatic(fields[i].getModifiers()) || fields[i].isAnnotationPresent(IgnoreMarker.class)) {
                i++;
            } else {
                // Needed so private fields can be read by reflection.
                fields[i].setAccessible(true);
                String name = fields[i].getName();
                Class ft = fields[i].getType();
                try {
                    if (ft == Long.TYPE) {
                        values.put(name, Long.valueOf(fields[i].getLong(insertObj)));
                    } else if (ft == String.class) {
                        values.put(name, (String) fields[i].get(insertObj));
                    } else if (ft == Float.TYPE) {
                        values.put(name, Float.valueOf(fields[i].getFloat(insertObj)));
                    } else if (ft == Integer.TYPE) {
                        values.put(name, Integer.valueOf(fields[i].getInt(insertObj)));
                    } else if (ft == Long.class) {
                        Long v = (Long) fields[i].get(insertObj);
                        values.put(name, v);
                    } else if (ft == Float.class) {
                        Float v2 = (Float) fields[i].get(insertObj);
                        values.put(name, v2);
                    } else if (ft == Integer.class) {
                        Integer v3 = (Integer) fields[i].get(insertObj);
                        values.put(name, v3);
                    } else if (ft == Boolean.class) {
                        Boolean v4 = (Boolean) fields[i].get(insertObj);
                        // A null Boolean is stored as NULL, true as 1 and false as 0.
                        values.put(name, v4 == null ? null : Integer.valueOf(v4.booleanValue() ? 1 : 0));
                    } else if (ft == Boolean.TYPE) {
                        values.put(name, Integer.valueOf(fields[i].getBoolean(insertObj) ? 1 : 0));
                    } else {
                        isAllOk = false;
                        break;
                    }
                    i++;
                } catch (Exception e) {
                    isAllOk = false;
                    break;
                }
            }
        }
        if (!isAllOk) {
            return -1;
        }
        long id = -1;
        try {
            // SQLiteDatabase.insert returns -1 when the row could not be inserted, which leaves id
            // below zero and skips notification.
            id = db.insert(this.tableName, (String) null, values);
        } catch (Exception e2) {
            if (AndroidUtils.isSqliteCorruption(e2)) {
                this.dbHelper.deleteDatabaseFile();
                this.tableReady = false;
                onDataChanged();
            }
        }
        // With notifyData false the row is written but listeners are not told, and the same id is
        // returned.
        if (id >= 0 && notifyData) {
            onDataChanged();
            synchronized (this.listeners) {
                for (int j = 0; j < this.listeners.size(); j++) {
                    ((ChannelInit) this.listeners.get(j)).onInsert(insertObj);
                }
            }
        }
        return id;
    }

    /**
     * Writes every persisted field of updateObj, including null ones, to the row whose id is
     * given; the id comes from the parameter, not from the object. Returns true only when exactly
     * one row changed, and then passes updateObj to each listener's onUpdateById.
     */
    protected boolean updateById(Object updateObj, long id) {
        boolean isAllOk;
        int i = 0;
        if (!ensureTable()) {
            return false;
        }
        SQLiteDatabase db = this.dbHelper.openDatabase();
        ContentValues values = new ContentValues();
        isAllOk = true;
        Field[] fields = this.modelClass.getDeclaredFields();
        int fieldIndex = 0;
        while (true) {
            if (fieldIndex >= fields.length) {
                break;
            } else if (Modifier.isStatic(fields[fieldIndex].getModifiers()) || fields[fieldIndex].isAnnotationPresent(IgnoreMarker.class)) {
                fieldIndex++;
            } else {
                fields[fieldIndex].setAccessible(true);
                String name = fields[fieldIndex].getName();
                Class ft = fields[fieldIndex].getType();
                try {
                    if (ft == Long.TYPE) {
                        values.put(name, Long.valueOf(fields[fieldIndex].getLong(updateObj)));
                    } else if (ft == String.class) {
                        values.put(name, (String) fields[fieldIndex].get(updateObj));
                    } else if (ft == Float.TYPE) {
                        values.put(name, Float.valueOf(fields[fieldIndex].getFloat(updateObj)));
                    } else if (ft == Integer.TYPE) {
                        values.put(name, Integer.valueOf(fields[fieldIndex].getInt(updateObj)));
                    } else if (ft == Long.class) {
                        values.put(name, (Long) fields[fieldIndex].get(updateObj));
                    } else if (ft == Float.class) {
                        values.put(name, (Float) fields[fieldIndex].get(updateObj));
                    } else if (ft == Integer.class) {
                        values.put(name, (Integer) fields[fieldIndex].get(updateObj));
                    } else if (ft == Boolean.class) {
                        Boolean bv = (Boolean) fields[fieldIndex].get(updateObj);
                        values.put(name, bv == null ? null : Integer.valueOf(bv.booleanValue() ? 1 : 0));
                    } else if (ft == Boolean.TYPE) {
                        values.put(name, Integer.valueOf(fields[fieldIndex].getBoolean(updateObj) ? 1 : 0));
                    } else {
                        isAllOk = false;
                        break;
                    }
                    fieldIndex++;
                } catch (Exception e) {
                    isAllOk = false;
                    break;
                }
            }
        }
        // A field that cannot be read or mapped aborts the whole update, so the row is never
        // partly written.
        if (!isAllOk) {
            return false;
        }
        boolean updated = false;
        try {
            updated = db.update(this.tableName, values, "id=" + id, null) == 1;
        } catch (Exception e2) {
            if (AndroidUtils.isSqliteCorruption(e2)) {
                this.dbHelper.deleteDatabaseFile();
                this.tableReady = false;
                onDataChanged();
            }
        }
        if (updated) {
            onDataChanged();
            synchronized (this.listeners) {
                while (i < this.listeners.size()) {
                    ((ChannelInit) this.listeners.get(i)).onUpdateById(updateObj);
                    i++;
                }
            }
        }
        return updated;
    }

    /**
     * Handed to every ResultCursor this controller creates; its onEvent does nothing.
     */
    AdHelper nullListener = new AdHelper() {
        @Override
        public void onEvent(Object obj) {
        }
    };
}
