/*
 * Holds query parameters attached to a ResultCursor; every field starts unset, and distinct starts
 * false.
 */
package com.galnono.android.simpleorm;

public class QueryOptions {
    boolean distinct = false;
    String selection = null;
    String[] selectionArgs = null;
    String groupBy = null;
    String having = null;
    String orderBy = null;
    String limit = null;

}
