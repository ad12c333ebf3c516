/*
 * Wraps an Android Cursor for one entity class and turns the current row into an instance through
 * reflection. Each built object is cached by row position in an array sized to the row count at
 * construction. Callers move with moveToFirst and moveToNext, then call readRow. close releases
 * the cursor, drops the cache and notifies the close listener. readRow and release are
 * synchronized on the instance, so a read cannot overlap a release.
 */
package com.galnono.android.simpleorm;

import android.database.Cursor;

import callback.AdHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public class ResultCursor {
    Class modelClass = null;
    Cursor cursor = null;
    Object[] cache = null;
    QueryOptions options = null;
    /**
     * Receives this wrapper through onEvent when it is released with removeCache true.
     */
    AdHelper closeListener = null;

    protected ResultCursor(Cursor cursor, Class entityClass, QueryOptions query, AdHelper listener) {
        this.cursor = cursor;
        this.modelClass = entityClass;
        // Needs this.cursor to be set first, because getCount reads it; a null cursor gives an
        // empty cache.
        cache = new Object[getCount()];
        this.options = query;
        closeListener = listener;
    }

    public void close() {
        release(true);
    }

    /**
     * The cache is dropped either way; the flag only decides whether the listener is told.
     * Afterwards cursor is null, so readRow returns null and the move methods return false.
     */
    protected synchronized void release(boolean removeCache) {
        try {
            cache = null;
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
            if (closeListener != null && removeCache) {
                closeListener.onEvent(this);
            }
            cursor = null;
        } catch (Exception ignored) {
        }
    }

    public int getCount() {
        if (cursor == null) return 0;
        return cursor.getCount();
    }

    /**
     * Returns the cached object for the current position if there is one. Otherwise it builds a
     * new instance and copies each column into the declared field of the same name on modelClass,
     * skipping columns with no such field. Any failure prints the stack trace and returns null; a
     * cursor still before its first row makes cache[-1] throw, which also ends in null.
     */
    public synchronized Object readRow() {
        try {
            if (cursor == null) return null;
            int index = cursor.getPosition();
            Object e = cache[index];
            if (e != null) return e;

            // Never true here, because a null cursor has already returned above.
            if (cursor == null && modelClass != null) return e;
            String[] columns = cursor.getColumnNames();
            Constructor constructor = modelClass.getConstructor();
            e = constructor.newInstance();
            Field field = null;

            // getDeclaredField finds only fields declared on modelClass itself, not on its
            // superclasses.
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].equals("id")) {
                    ((OrmEntity) e).id = cursor.getInt(i);
                } else {
                    try {
                        field = modelClass.getDeclaredField(columns[i]);
                        Class fieldType = field.getType();
                        field.setAccessible(true);
                        if (fieldType == Long.class || fieldType == long.class) {
                            field.set(e, cursor.getLong(i));
                        } else if (fieldType == Integer.class || fieldType == int.class) {
                            field.set(e, cursor.getInt(i));
                        } else if (fieldType == String.class) {
                            field.set(e, cursor.getString(i));
                        } else if (fieldType == Float.class || fieldType == float.class) {
                            field.set(e, cursor.getFloat(i));
                        } else if (fieldType == Boolean.class) {
                            // Only a stored 1 becomes true; 0, 2 or any other value becomes false.
                            field.set(e, cursor.getInt(i) == 1 ? true : false);
                        } else if (fieldType == boolean.class) {
                            field.set(e, cursor.getInt(i) == 1 ? true : false);
                        } else {
                            // A matching field of any other type, for example double, gives null
                            // for the whole row, so the row is neither cached nor returned.
                            return null;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            // Caches the object so that reading the same position again returns the same instance.
            if (e != null) {
                cache[index] = e;
            }
            return e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected boolean moveToFirst() {
        if (cursor != null) {
            return cursor.moveToFirst();
        }
        return false;
    }

    protected boolean moveToNext() {
        if (cursor != null) {
            return cursor.moveToNext();
        }
        return false;
    }

}
