/*
 * Keeps one OrmDatabase per database file path in a static map, so every caller asking for the
 * same path shares one object. getInstance creates the object lazily and does not open anything.
 * openDatabase then opens or creates the SQLite file, retrying once after deleting a corrupted
 * file, and records the names of tables with the GALNONO_ORM_ prefix. hasTable checks that list,
 * and addTableName extends it. The map is guarded by synchronizing on the map itself, while the
 * handle and table list of each instance are guarded by that instance's own monitor.
 */
package com.galnono.android.simpleorm;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.util2.PathUtils2;
import app.util2.AndroidUtils;

public class OrmDatabase {

    /**
     * Keyed by file path; a null or empty path is stored under defaultPath, so both share that
     * entry.
     */
    private static HashMap<String, OrmDatabase> instances = new HashMap<String, OrmDatabase>();
    private static String defaultPath = PathUtils2.getAppDir() + "/data/fooSimpleORM.db";

    /**
     * Checkpoints before closing so write-ahead-log content reaches the main file; each close is
     * wrapped separately so one failure does not stop the rest.
     */
    public static void closeAll() {
        try {
            checkpointAll();
            synchronized (instances) {
                for (OrmDatabase db : instances.values()) {
                    if (db.database != null) {
                        try {
                            db.database.close();
                        } catch (Exception e) {
                        }
                    }
                }
                // After clearing, getInstance builds fresh objects for the same paths.
                instances.clear();
            }
        } catch (Exception ignored) {
        }
    }

    public static void checkpointAll() {
        try {
            synchronized (instances) {
                for (OrmDatabase db : instances.values()) {
                    if (db.database != null) {
                        try {
                            // Asks SQLite to copy write-ahead-log pages into the main database
                            // file.
                            db.database.execSQL("pragma wal_checkpoint;");
                        } catch (Throwable e) {
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Example: getInstance(null) and getInstance("") both return the instance stored under
     * defaultPath, creating it on the first call.
     */
    public static OrmDatabase getInstance(String path) {
        if (AndroidUtils.isEmpty(path)) {
            path = defaultPath;
        }
        synchronized (instances) {
            OrmDatabase ret = instances.get(path);
            if (ret == null) {
                ret = new OrmDatabase();
                ret.path = path;
                instances.put(path, ret);
            }
            return ret;
        }
    }

    /**
     * Overwritten by getInstance with the key the instance is stored under.
     */
    String path = defaultPath;
    /**
     * Stays null until openDatabase succeeds; deleteDatabaseFile sets it back to null.
     */
    SQLiteDatabase database = null;
    /**
     * Null means no ORM tables are known yet.
     */
    ArrayList<String> tableNames = null;

    /**
     * Only tables whose names start with the GALNONO_ORM_ prefix are recorded. tableNames stays
     * null if there are none.
     */
    private void loadTableNames() {
        String query = "SELECT name FROM sqlite_master WHERE type='table'";
        // A null cursor leaves tableNames unchanged.
        Cursor cursor = database.rawQuery(query, null);
        if (cursor == null)
            return;
        // 遍历游标
        boolean hasData = cursor.moveToFirst();
        while (hasData) {
            String name = cursor.getString(0);
            if (name.startsWith("GALNONO_ORM_")) {
                if (tableNames == null) {
                    tableNames = new ArrayList<>();
                }
                tableNames.add(name);
            }
            hasData = cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Duplicates are not checked; hasTable uses contains, so a repeated name does no harm.
     */
    public synchronized void addTableName(String name) {
        if (this.tableNames == null) {
            this.tableNames = new ArrayList<>();
        }
        this.tableNames.add(name);
    }

    /**
     * Clears both the handle and the table list so the next openDatabase creates the file again
     * and reloads the table names.
     */
    public synchronized void deleteDatabaseFile() {
        database = null;
        tableNames = null;
        new File(path).delete();
    }

    /**
     * Makes at most two attempts and returns the existing handle without retrying if one is open.
     * A corruption error deletes the file and tries again; any other error sets tryTime to 3,
     * which becomes 4, and the loop ends with null. Example: corruption on the first try deletes
     * the file (tryTime 1) and the second try creates a new one; corruption twice returns null.
     */
    public synchronized SQLiteDatabase openDatabase() {
        int tryTime = 0;
        while (database == null && tryTime < 2) {
            boolean deleteDb = false;
            try {
                // The parent directory must exist before openOrCreateDatabase can create the file.
                File dir = new File(PathUtils2.getParentPath(path));
                if (!dir.exists())
                    dir.mkdirs();
                database = SQLiteDatabase.openOrCreateDatabase(path, null);
            } catch (Exception e) {
                if (AndroidUtils.isSqliteCorruption(e)) {
                    deleteDb = true;
                } else {
                    // not a corrupted file: give up retrying
                    tryTime = 3;
                }
            }
            if (deleteDb)
                new File(path).delete();
            tryTime++;

            // Runs once per successful open, since the loop stops as soon as database is non-null.
            if (database != null) {
                loadTableNames();
            }
        }
        return database;
    }

    public synchronized boolean hasTable(String name) {
        return tableNames != null && tableNames.contains(name);
    }
}
