/*
 * Maps bookmarks and bookmark groups between in-memory items and two SQLite tables, "bookmark" and
 * "bookmark_group", opened through the BookmarkDatabase helper. In memory a group id is held as a
 * negative number. Group ids are made positive before they are written, and stored group ids are
 * negated on read, so group ids stay apart from bookmark ids. Reads walk a cursor row by row and
 * look up each bookmark's parent in BookmarkManager to fill in its group title. Batched writes
 * follow beginTransaction, then insert or update calls given the returned database, then
 * endTransaction. Each read deletes the whole database on a disk I/O error and returns an empty,
 * zero or negative result.
 */
package app.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.text.TextUtils;

import app.task.CancelChecker;

import bookmark.BookmarkManager;

import com.galnono.android.FooApp;

import file.filter.FileFilter;

import app.item.BookmarkItem;
import app.item.BookmarkRecord;

import java.util.ArrayList;
import java.util.List;

import app.util2.ArrayUtils;

public class BookmarkDao {
   /**
    * Created on the first getInstance call and reused after that.
    */
   private static BookmarkDao instance;

   private BookmarkDao(Context context) {
   }

   /**
    * Removes one bookmark row by its positive row id. Returns the number of rows deleted: 0 when
    * nothing matched or when any exception was printed and swallowed.
    */
   private int deleteBookmarkById(long bookmarkId) {
      int count = 0;

      try {
         BookmarkDatabase dbHelper = BookmarkDatabase.getInstance();
         SQLiteDatabase db = dbHelper.getWritableDatabase();
         count = db.delete("bookmark", "_id = ?", new String[]{bookmarkId + ""});
      } catch (Exception e) {
         e.printStackTrace();
      }

      return count;
   }

   /**
    * Builds the column values for a bookmark row. The insert and update paths both use it, and
    * neither sets _id. The field mapping is lastModified to createTime, lastUsed to usage, and
    * usageCount to selOrder.
    */
   private ContentValues toBookmarkValues(BookmarkItem bookmark) {
      ContentValues values = new ContentValues();
      values.put("type", bookmark.type);
      values.put("title", bookmark.title);
      values.put("path", bookmark.path);
      // Only "web" bookmarks get path2, the normalized path that keyword and prefix searches match
      // with LIKE. Rows of other types leave path2 unset, so those searches never find them by
      // path.
      if ("web".equals(bookmark.type)) {
         values.put("path2", ArrayUtils.normalizePath(bookmark.path, "/"));
      }

      long parentId = bookmark.parentId;
      // A parent group id held negated in memory is stored positive: -7 is written as 7. Zero, the
      // root, stays 0.
      if (parentId < 0L) {
         parentId = -parentId;
      }

      values.put("group_id", parentId);
      values.put("createTime", bookmark.lastModified);
      values.put("usage", bookmark.lastUsed);
      values.put("selOrder", bookmark.usageCount);
      return values;
   }

   /**
    * Group counterpart of toBookmarkValues. g_id is left out, so an insert gets a new id from the
    * database and an update keeps the existing one.
    */
   private ContentValues toGroupValues(BookmarkRecord group) {
      ContentValues values = new ContentValues();
      values.put("g_name", group.title);
      values.put("g_createTime", group.lastModified);
      long parentId = group.parentId;
      if (parentId < 0L) {
         parentId = -parentId;
      }

      values.put("g_parentGroupId", parentId);
      values.put("g_selOrder", group.usageCount);
      return values;
   }

   public static BookmarkDao getInstance() {
      if (instance == null) {
         instance = new BookmarkDao(FooApp.context);
      }

      return instance;
   }

   /**
    * Reads the row the cursor is on, so the caller must position it first. A stored group_id of 7
    * becomes parentId -7, and 0 stays 0.
    */
   private BookmarkItem readBookmark(Cursor cursor) {
      int id = cursor.getInt(cursor.getColumnIndex("_id"));
      String type = cursor.getString(cursor.getColumnIndex("type"));
      String title = cursor.getString(cursor.getColumnIndex("title"));
      String path = cursor.getString(cursor.getColumnIndex("path"));
      long createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
      int selOrder = cursor.getInt(cursor.getColumnIndex("selOrder"));
      BookmarkItem item = new BookmarkItem(type, title, path);
      item.bookmarkId = id;
      // Group ids are kept negated in memory and stored positive in the database
      item.parentId = -cursor.getLong(cursor.getColumnIndex("group_id"));
      // When the manager knows the parent group, its title fills parentTitle and its lastModified
      // fills extraId. BookmarkGrouper uses extraId as the section order. An unknown parent leaves
      // both unset.
      BookmarkRecord parent = BookmarkManager.getInstance().getNode(item.parentId);
      if (parent != null) {
         item.parentTitle = parent.title;
         item.extraId = parent.lastModified;
      }

      item.lastModified = createTime;
      item.lastUsed = cursor.getLong(cursor.getColumnIndex("usage"));
      item.usageCount = selOrder;
      return item;
   }

   /**
    * Reads the current row as a group. g_id is negated, so row 5 becomes bookmarkId -5.
    */
   private BookmarkRecord readGroup(Cursor cursor) {
      BookmarkRecord group = new BookmarkRecord();
      group.bookmarkId = -cursor.getInt(cursor.getColumnIndex("g_id"));
      group.title = cursor.getString(cursor.getColumnIndex("g_name"));
      group.lastModified = cursor.getLong(cursor.getColumnIndex("g_createTime"));
      group.usageCount = cursor.getInt(cursor.getColumnIndex("g_selOrder"));

      // A NULL parent column, or any exception while reading it, puts the group at the root (0). A
      // stored parent of 3 becomes -3.
      try {
         int idx = cursor.getColumnIndex("g_parentGroupId");
         if (cursor.isNull(idx)) {
            group.parentId = 0L;
         } else {
            group.parentId = -cursor.getLong(idx);
         }
      } catch (Exception e) {
         group.parentId = 0L;
      }

      return group;
   }

   /**
    * Builds and runs a SELECT over the bookmark table. It has optional keyword and group filters
    * joined by AND, is sorted newest first, and has an optional row limit. Returns null if
    * building or running the query throws. Otherwise the caller owns the cursor and must close it.
    */
   private Cursor buildBookmarkQuery(SQLiteDatabase db, String keyword, int limit, boolean sortByUsage, List<Integer> groupIds) {
      Cursor cursor = null;

      try {
         StringBuilder querySql = new StringBuilder();
         querySql.append("SELECT ");
         querySql.append("*");
         querySql.append(" FROM ");
         querySql.append("bookmark");
         List<String> args = new ArrayList<>();
         // A keyword of only whitespace splits into no words, so no keyword filter is applied.
         boolean hasKeywordFilter = !TextUtils.isEmpty(keyword) && keyword.split("\\s+").length > 0;
         boolean hasGroupFilter = groupIds != null && groupIds.size() > 0;
         if (hasKeywordFilter || hasGroupFilter) {
            querySql.append(" WHERE ");
         }

         if (hasKeywordFilter) {
            querySql.append("(");
            String[] keywords = keyword.split("\\s+");

            // Each word adds two placeholders, "title LIKE ? OR path2 LIKE ?", and the words are
            // joined by OR. For "foo bar" that gives four placeholders inside one pair of
            // parentheses.
            for (int i = 0; i < keywords.length; i++) {
               if (i > 0) {
                  querySql.append(" OR ");
               }

               querySql.append("title");
               querySql.append(" LIKE ?");
               querySql.append(" OR ");
               querySql.append("path2");
               querySql.append(" LIKE ?");
            }

            // Arguments are added in the same order as the placeholders. For each word that is
            // "%word%" for the title, then "%/" plus the normalized word plus "%" for path2.
            for (String kw : keywords) {
               args.add("%" + kw + "%");
               args.add("%/" + ArrayUtils.normalizePath(kw, "/") + "%");
            }

            querySql.append(")");
         }

         if (groupIds != null && groupIds.size() > 0) {
            if (hasKeywordFilter) {
               querySql.append(" AND ");
            }

            // Group 0 stands for the root. Including it also matches rows whose group_id is NULL:
            // for ids [0, -3] the clause is "(group_id IN (0,3) OR group_id IS NULL)".
            boolean root = groupIds.contains(0);
            if (root) {
               querySql.append("(");
            }

            querySql.append("group_id");
            querySql.append(" IN (");

            for (int i = 0; i < groupIds.size(); i++) {
               if (i > 0) {
                  querySql.append(",");
               }

               // Negative in-memory ids are flipped and appended as plain numbers, not as bound
               // arguments.
               long gid = groupIds.get(i);
               if (gid < 0L) {
                  gid = -gid;
               }

               querySql.append(gid);
            }

            querySql.append(")");
            if (root) {
               querySql.append(" OR ");
               querySql.append("group_id");
               querySql.append(" IS NULL)");
            }
         }

         // Sorts by last-used time or by creation time, newest first.
         if (sortByUsage) {
            querySql.append(" ORDER BY ");
            querySql.append("usage");
            querySql.append(" DESC");
         } else {
            querySql.append(" ORDER BY ");
            querySql.append("createTime");
            querySql.append(" DESC");
         }

         // A negative limit means no LIMIT clause, so every matching row is returned.
         if (limit >= 0) {
            querySql.append(" LIMIT ");
            querySql.append(limit);
         }

         cursor = db.rawQuery(querySql.toString(), args.toArray(new String[args.size()]));
      } catch (Exception e) {
         e.printStackTrace();
      }

      return cursor;
   }

   /**
    * Writes the group's fields to its existing row outside any transaction. Returns rows updated,
    * or 0 on failure.
    */
   public int saveGroup(BookmarkRecord group) {
      try {
         return this.updateGroupRow(BookmarkDatabase.getInstance().getWritableDatabase(), group);
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * Opens the writable database and starts a transaction. Returns null on failure. The returned
    * handle must be passed to endTransaction exactly once.
    */
   public SQLiteDatabase beginTransaction() {
      SQLiteDatabase db = null;

      try {
         db = BookmarkDatabase.getInstance().getWritableDatabase();
         db.beginTransaction();
         return db;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Deletes the group row and the bookmarks whose group_id equals it. Subgroups are not touched.
    * It returns only the count of group rows removed. Exceptions are not caught here and reach the
    * caller.
    */
   public int deleteGroupWithBookmarks(SQLiteDatabase db, BookmarkRecord group) {
      long groupId = group.bookmarkId;
      if (groupId < 0L) {
         groupId = -groupId;
      }

      int count = db.delete("bookmark_group", "g_id = ?", new String[]{groupId + ""});
      BookmarkDatabase dbHelper = BookmarkDatabase.getInstance();
      dbHelper.getWritableDatabase().delete("bookmark", "group_id = ?", new String[]{groupId + ""});
      return count;
   }

   /**
    * Group entries, type "bookmarkgrp" in any case, are removed through BookmarkManager.removeNode
    * and always report 1. Other entries are deleted by row id.
    */
   public int deleteBookmark(BookmarkItem bookmark) {
      if ("bookmarkgrp".equalsIgnoreCase(bookmark.type)) {
         BookmarkRecord group = BookmarkManager.getInstance().getNode(bookmark.bookmarkId);
         BookmarkManager.getInstance().removeNode(group);
         return 1;
      } else {
         return this.deleteBookmarkById(bookmark.bookmarkId);
      }
   }

   /**
    * With success false the transaction is rolled back when it ends. Otherwise it is marked
    * successful and committed.
    */
   public void endTransaction(boolean success, SQLiteDatabase db) {
      if (success) {
         db.setTransactionSuccessful();
      }

      db.endTransaction();
   }

   /**
    * The keyword is used as a raw WHERE clause with no bound arguments, so it must be a complete
    * SQL condition. Null returns every group.
    */
   public List<BookmarkRecord> queryGroups(String keyword) {
      List<BookmarkRecord> result = new ArrayList<>();

      try {
         BookmarkDatabase dbHelper = BookmarkDatabase.getInstance();
         SQLiteDatabase db = dbHelper.getReadableDatabase();
         Cursor cursor = db.query("bookmark_group", null, keyword, null, null, null, null);
         if (cursor != null) {
            // Reads exactly getCount rows from the first. An empty cursor adds nothing.
            cursor.moveToFirst();
            int count = cursor.getCount();

            for (int i = 0; i < count; i++) {
               result.add(this.readGroup(cursor));
               cursor.moveToNext();
            }

            cursor.close();
         }
      } catch (SQLiteDiskIOException e) {
         // The database file is removed and the result stays empty.
         BookmarkDatabase.getInstance().deleteDatabase();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   /**
    * Returns -1 when the database cannot be opened and -2 after a disk I/O error and database
    * deletion. Other exceptions from the query reach the caller.
    */
   public int countBookmarks() {
      int count = 0;
      SQLiteDatabase db = null;

      try {
         BookmarkDatabase dbHelper = BookmarkDatabase.getInstance();
         db = dbHelper.getReadableDatabase();
      } catch (Exception e) {
         e.printStackTrace();
         return -1;
      }

      try {
         String sql = "SELECT COUNT(*) FROM " + "bookmark";
         Cursor cursor = db.rawQuery(sql, null);
         if (cursor != null) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
         }
      } catch (SQLiteDiskIOException e) {
         BookmarkDatabase dbHelper = BookmarkDatabase.getInstance();
         dbHelper.deleteDatabase();
         return -2;
      }

      return count;
   }

   /**
    * Inserts into the caller's database, which may be inside a transaction. Returns the new row
    * id. A zero or negative id counts as a failure, so the thrown exception is caught below and -1
    * is returned.
    */
   public long insertBookmark(SQLiteDatabase db, BookmarkItem bookmark) {
      long newId = -1L;

      try {
         newId = db.insert("bookmark", "path", this.toBookmarkValues(bookmark));
         if (newId <= 0L) {
            throw new SQLException("Failed to insert row into " + "bookmark");
         }
      } catch (Exception e) {
         e.printStackTrace();
         newId = -1L;
      }

      return newId;
   }

   /**
    * Same pattern as insertBookmark for the group table, returning the new g_id or -1.
    */
   public long insertGroup(SQLiteDatabase db, BookmarkRecord group) {
      long newId = -1L;

      try {
         newId = db.insert("bookmark_group", null, this.toGroupValues(group));
         if (newId <= 0L) {
            throw new SQLException("Failed to insert row into " + "bookmark");
         }
      } catch (Exception e) {
         e.printStackTrace();
         newId = -1L;
      }

      return newId;
   }

   /**
    * Single insert on the writable database, outside any transaction. Returns -1 on failure.
    */
   public long addBookmark(BookmarkItem bookmark) {
      long result = -1L;

      try {
         BookmarkDatabase dbHelper = BookmarkDatabase.getInstance();
         SQLiteDatabase db = dbHelper.getWritableDatabase();
         result = this.insertBookmark(db, bookmark);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   public long addGroup(BookmarkRecord group) {
      long result = -1L;

      try {
         BookmarkDatabase dbHelper = BookmarkDatabase.getInstance();
         SQLiteDatabase db = dbHelper.getWritableDatabase();
         result = this.insertGroup(db, group);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   /**
    * Like queryGroups: the keyword is a raw WHERE clause and null returns every bookmark, read
    * through readBookmark in table order.
    */
   public List<BookmarkItem> queryBookmarks(String keyword) {
      List<BookmarkItem> result = new ArrayList<>();

      try {
         BookmarkDatabase dbHelper = BookmarkDatabase.getInstance();
         SQLiteDatabase db = dbHelper.getReadableDatabase();
         Cursor cursor = db.query("bookmark", null, keyword, null, null, null, null);
         if (cursor != null) {
            cursor.moveToFirst();
            int count = cursor.getCount();

            for (int i = 0; i < count; i++) {
               result.add(this.readBookmark(cursor));
               cursor.moveToNext();
            }

            cursor.close();
         }
      } catch (SQLiteDiskIOException e) {
         BookmarkDatabase dbHelper = BookmarkDatabase.getInstance();
         dbHelper.deleteDatabase();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   /**
    * Counts bookmarks directly in one group. A negative in-memory id is flipped first: -4 queries
    * group_id = 4. Returns 0 on any error.
    */
   public int countBookmarksInGroup(long groupId) {
      int count = 0;

      try {
         BookmarkDatabase dbHelper = BookmarkDatabase.getInstance();
         SQLiteDatabase db = dbHelper.getReadableDatabase();
         StringBuilder querySql = new StringBuilder();
         querySql.append("SELECT ");
         querySql.append("count(*)");
         querySql.append(" FROM ");
         querySql.append("bookmark");
         List<String> args = new ArrayList<>();
         querySql.append(" WHERE ");
         querySql.append("group_id");
         querySql.append(" = ?");
         if (groupId < 0L) {
            groupId = -groupId;
         }

         args.add(groupId + "");
         Cursor cursor = db.rawQuery(querySql.toString(), args.toArray(new String[args.size()]));
         if (cursor != null) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
         }
      } catch (SQLiteDiskIOException e) {
         BookmarkDatabase dbHelper = BookmarkDatabase.getInstance();
         dbHelper.deleteDatabase();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return count;
   }

   /**
    * Counts rows that exactly match type and path inside one group. The positive group id is
    * appended to the SQL, and type and path are bound.
    */
   public int countBookmarksByPath(String type, String path, long groupId) {
      int count = 0;

      try {
         BookmarkDatabase dbHelper = BookmarkDatabase.getInstance();
         SQLiteDatabase db = dbHelper.getReadableDatabase();
         long gid = groupId;
         if (groupId < 0L) {
            gid = -groupId;
         }

         List<String> args = new ArrayList<>();
         String groupCondition = "=" + gid;
         args.add(type);
         args.add(path);
         String sql = "SELECT count(*) FROM bookmark WHERE type = ? AND path = ? AND group_id" + groupCondition;
         Cursor cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
         if (cursor != null) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
         }
      } catch (SQLiteDiskIOException e) {
         BookmarkDatabase dbHelper = BookmarkDatabase.getInstance();
         dbHelper.deleteDatabase();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return count;
   }

   /**
    * Counts rows of the type whose normalized path starts with the normalized given path, across
    * all groups. path2 is only set for web rows, so other types match only if path2 happens to be
    * filled.
    */
   public int countBookmarksByPathPrefix(String type, String path) {
      int count = 0;

      try {
         BookmarkDatabase dbHelper = BookmarkDatabase.getInstance();
         SQLiteDatabase db = dbHelper.getReadableDatabase();
         StringBuilder querySql = new StringBuilder();
         querySql.append("SELECT ");
         querySql.append("count(*)");
         querySql.append(" FROM ");
         querySql.append("bookmark");
         List<String> args = new ArrayList<>();
         querySql.append(" WHERE ");
         querySql.append("type");
         querySql.append(" = ?");
         querySql.append(" AND ");
         querySql.append("path2");
         querySql.append(" LIKE ?");
         args.add(type);
         args.add(ArrayUtils.normalizePath(path, "/") + "%");
         Cursor cursor = db.rawQuery(querySql.toString(), args.toArray(new String[args.size()]));
         if (cursor != null) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
         }
      } catch (SQLiteDiskIOException e) {
         BookmarkDatabase dbHelper = BookmarkDatabase.getInstance();
         dbHelper.deleteDatabase();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return count;
   }

   /**
    * Search with no group filter and no cancellation.
    */
   public List<BookmarkItem> searchBookmarks(String keyword, int limit, boolean sortByUsage, FileFilter filter) {
      return searchBookmarksFiltered(keyword, limit, sortByUsage, filter, null, null);
   }

   /**
    * The filter runs after the SQL LIMIT, so fewer than limit items can come back.
    */
   public List<BookmarkItem> searchBookmarksFiltered(String keyword, int limit, boolean sortByUsage, FileFilter filter, List<Integer> groupIds, CancelChecker checker) {
      List<BookmarkItem> result = new ArrayList<>();

      try {
         BookmarkDatabase dbHelper = BookmarkDatabase.getInstance();
         SQLiteDatabase db = dbHelper.getReadableDatabase();
         Cursor cursor = this.buildBookmarkQuery(db, keyword, limit, sortByUsage, groupIds);
         if (cursor != null) {
            cursor.moveToFirst();
            int count = cursor.getCount();

            for (int i = 0; i < count; i++) {
               // Cancellation is checked before each row. A cancelled search returns the rows
               // gathered so far.
               if (checker != null && checker.isCancelled()) {
                  break;
               }

               BookmarkItem bookmark = this.readBookmark(cursor);
               if (filter == null || filter.accept(bookmark)) {
                  result.add(bookmark);
               }

               cursor.moveToNext();
            }

            cursor.close();
         }
      } catch (SQLiteDiskIOException e) {
         BookmarkDatabase dbHelper = BookmarkDatabase.getInstance();
         dbHelper.deleteDatabase();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   /**
    * A group entry is applied to the manager's live node: id, time, parent, title from getTitle2
    * and usage count. Then its row is rewritten. The result is 0 when the manager has no node for
    * the id.
    */
   public int updateBookmarkInDb(SQLiteDatabase db, BookmarkItem bookmark) {
      if ("bookmarkgrp".equalsIgnoreCase(bookmark.type)) {
         BookmarkRecord group = BookmarkManager.getInstance().getNode(bookmark.bookmarkId);
         if (group != null) {
            group.bookmarkId = bookmark.bookmarkId;
            group.lastModified = bookmark.lastModified;
            group.parentId = bookmark.parentId;
            group.title = bookmark.getTitle2();
            group.usageCount = bookmark.usageCount;
            return this.updateGroupRow(db, group);
         } else {
            return 0;
         }
      } else {
         try {
            // Other entries are updated in place by row id. The result is rows changed, or 0 on
            // error.
            int rows = db.update("bookmark", this.toBookmarkValues(bookmark), "_id = ?", new String[]{bookmark.bookmarkId + ""});
            return rows;
         } catch (Exception e) {
            e.printStackTrace();
            return 0;
         }
      }
   }

   /**
    * The group's negated id is flipped to find its row, so -5 updates g_id 5. Returns rows
    * changed, or 0 on error.
    */
   public int updateGroupRow(SQLiteDatabase db, BookmarkRecord group) {
      try {
         long rowId = group.bookmarkId;
         if (rowId < 0L) {
            rowId = -rowId;
         }

         BookmarkDatabase dbHelper = BookmarkDatabase.getInstance();
         int rows = dbHelper.getWritableDatabase().update("bookmark_group", this.toGroupValues(group), "g_id = ?", new String[]{rowId + ""});
         return rows;
      } catch (Exception e) {
         e.printStackTrace();
         return 0;
      }
   }

   /**
    * Updates outside any transaction, on the writable database.
    */
   public int updateBookmark(BookmarkItem bookmark) {
      BookmarkDatabase dbHelper = BookmarkDatabase.getInstance();
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      return this.updateBookmarkInDb(db, bookmark);
   }
}
