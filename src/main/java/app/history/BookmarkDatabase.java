/*
 * Keeps one process-wide SQLiteOpenHelper over the database file at DB_PATH, which holds the
 * history, bookmark and bookmark_group tables. onCreate builds the version 6 schema in one go,
 * while onUpgrade carries an older file forward one version step at a time, so the two must end
 * with the same columns. getInstance hands out the shared helper. release flushes the write-ahead
 * log and closes the connection but keeps the helper. deleteDatabase also drops the singleton and
 * removes the file, so the next getInstance starts an empty database.
 */
package app.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import bookmark.BookmarkManager;

import com.galnono.android.FooApp;

import java.io.File;

import app.util2.PathUtils2;

public class BookmarkDatabase extends SQLiteOpenHelper {
    /**
     * Class.toString prefixes the name with "class ", so the tag reads "class
     * app.history.BookmarkDatabase".
     */
    public static final String TAG = BookmarkDatabase.class.toString();

    private static final String DB_PATH = PathUtils2.getAppDir() + "/app/foo.db";

    /**
     * Volatile so that the unlocked read in getInstance sees a fully built helper once
     * createInstance has published it.
     */
    private static volatile BookmarkDatabase instance = null;

    private BookmarkDatabase(Context context) {
        // The helper compares this version 6 with the one stored in the file to choose between
        // onCreate and onUpgrade, so any schema change needs a higher number here, a new upgrade
        // step, and the same change in onCreate.
        super(context, DB_PATH, null, 6);
    }


    /**
     * Moves every bookmark of the given type that has no group (group_id 0 or NULL) into a new
     * top-level group named by BookmarkManager's label for that type. For example, if three "web"
     * bookmarks are ungrouped and the insert returns id 7, one group row 7 is created and those
     * three rows get group_id=7. If there are none, no group is created.
     */
    private void groupTypeBookmarks(SQLiteDatabase db, String type) {
        int count = 0;
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM bookmark WHERE (type='" + type + "' AND (group_id=0 OR group_id IS NULL))", null);
        if (c != null) {
            c.moveToFirst();
            count = c.getInt(0);
            c.close();
        }
        if (count > 0) {
            String groupName = BookmarkManager.getInstance().getTypeLabel(type);
            ContentValues cv = new ContentValues();
            cv.put("g_name", groupName);
            cv.put("g_createTime", System.currentTimeMillis());
            cv.put("g_parentGroupId", 0);
            // insert returns -1 on failure, so the check below leaves the bookmarks ungrouped
            // rather than pointing them at a group id that does not exist.
            long retid = db.insert("bookmark_group", null, cv);
            if (retid > 0) {
                db.execSQL("UPDATE bookmark SET group_id=" + retid + " WHERE (type='" + type + "' AND (group_id=0 OR group_id IS NULL))");
            }
        }
    }

    public static BookmarkDatabase getInstance() {
        BookmarkDatabase db = instance;
        if (db == null) {
            synchronized (BookmarkDatabase.class) {
                // createInstance locks the same class monitor again (re-entrantly) and checks for
                // null once more, so two threads that both saw null still create only one helper.
                createInstance();
                db = instance;
            }
        }

        return db;
    }

    public synchronized static void createInstance() {
        if (instance == null) {
            instance = new BookmarkDatabase(FooApp.context);
        }
    }

    public static void release() {
        if (instance == null) {
            return;
        }

        // The checkpoint must come first because it needs the open connection that closeDatabase
        // then closes.
        instance.checkpoint();
        instance.closeDatabase();
    }

    public void closeDatabase() {
        try {
            SQLiteDatabase db = instance.getReadableDatabase();
            db.close();
        } catch (Exception e) {

        }

    }

    public void deleteDatabase() {
        try {
            SQLiteDatabase db = instance.getReadableDatabase();
            db.close();
            // Cleared under the same lock that getInstance takes, so the next caller builds a new
            // helper instead of reusing the closed one.
            synchronized (BookmarkDatabase.class) { instance = null; }
            File f = new File(DB_PATH);
            f.delete();
        } catch (Exception e) {

        }
    }

    public void checkpoint() {
        try {
            SQLiteDatabase db = instance.getReadableDatabase();
            // Copies pages from the write-ahead log into the main database file. Any failure is
            // ignored.
            db.execSQL("pragma wal_checkpoint;");
        } catch (Throwable e) {

        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates the final schema directly. Its columns must match what the onUpgrade steps
        // produce from version 1.
        String CREATE_HISTORY_TABLE = "CREATE TABLE history (" + "_id INTEGER PRIMARY KEY,"
                + "title TEXT," + "path TEXT," + "path2 TEXT," + "type TEXT,"
                + "createTime INTEGER" + ");";
        db.execSQL(CREATE_HISTORY_TABLE);

        String CREATE_BOOKMARK_TABLE = "CREATE TABLE bookmark (" + "_id INTEGER PRIMARY KEY,"
                + "title TEXT," + "path TEXT," + "path2 TEXT," + "type TEXT," + "folder TEXT,"
                + "group_id INTEGER," + "usage INTEGER,"
                + "createTime INTEGER," + "selOrder INTEGER"
                + ");";
        db.execSQL(CREATE_BOOKMARK_TABLE);


        CREATE_BOOKMARK_TABLE = "CREATE TABLE bookmark_group (" + "g_id INTEGER PRIMARY KEY,"
                + "g_name TEXT,"
                + "g_createTime INTEGER,"
                + "g_parentGroupId INTEGER,"
                + "g_selOrder INTEGER"
                + ");";
        db.execSQL(CREATE_BOOKMARK_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // One try wraps all the steps, so a failing statement skips every later step, and the
        // exception is only printed.
        try {
            // Each guard runs when the old version is at or below the step's starting version, so
            // the steps chain. For example, an upgrade from 3 to 6 runs the steps for 4, 5 and 6
            // in that order.
            if (oldVersion == 1 && newVersion >= 2) {
                db.execSQL("ALTER TABLE bookmark ADD usage INTEGER");
            }
            if (oldVersion <= 2 && newVersion >= 3) {
                db.execSQL("ALTER TABLE bookmark ADD group_id INTEGER");
                db.execSQL("CREATE TABLE bookmark_group (g_id INTEGER PRIMARY KEY,g_name TEXT,g_createTime INTEGER);");
            }
            if (oldVersion <= 3 && newVersion >= 4) {
                db.execSQL("ALTER TABLE bookmark_group ADD g_parentGroupId INTEGER");
                db.execSQL("UPDATE bookmark_group SET g_parentGroupId=0");
            }

            // Has to run after the version 4 step, because groupTypeBookmarks writes
            // g_parentGroupId, which only exists from that step on.
            if (oldVersion <= 4 && newVersion >= 5) {
                groupTypeBookmarks(db, "app");
                groupTypeBookmarks(db, "file");
                groupTypeBookmarks(db, "folder");
                groupTypeBookmarks(db, "web");
            }

            if (oldVersion <= 5 && newVersion >= 6) {
                db.execSQL("ALTER TABLE bookmark ADD selOrder INTEGER");
                db.execSQL("ALTER TABLE bookmark_group ADD g_selOrder INTEGER");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The empty override makes a downgrade leave the schema untouched instead of throwing, as the
     * base class does by default.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
