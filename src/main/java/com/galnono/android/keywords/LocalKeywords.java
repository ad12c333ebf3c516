/*
 * Keyword rows with a process-wide cache: the first lookup loads every row once, and every later
 * lookup scans that in-memory list. addKeyword saves a new row and appends it to the cache, so
 * lookups see it without reloading. All access goes through methods synchronized on the class, so
 * the cache is shared by every caller in the process.
 */
package com.galnono.android.keywords;

import com.galnono.android.simpleorm.OrmEntity;

import java.util.List;

import me.gujun.android.taggroup.Tag;

public class LocalKeywords extends OrmEntity implements Tag {
    public String keyword;

    /**
     * Null until the first lookup; read it only after getAllKeywords has run.
     */
    static List<LocalKeywords> allKeywords;

    static synchronized List<LocalKeywords> getAllKeywords() {
        if (allKeywords == null) {
            allKeywords = query(LocalKeywords.class, false, null, null, null, null, null, null, null);
        }
        return allKeywords;
    }

    public static synchronized LocalKeywords getItem(String keyword) {
        getAllKeywords();
        // Linear scan with an exact, case-sensitive match on the text.
        for (LocalKeywords l : allKeywords) {
            if (l.keyword.equals(keyword)) {
                return l;
            }
        }
        return null;
    }

    public static synchronized LocalKeywords getItemById(long id) {
        getAllKeywords();
        for (LocalKeywords l : allKeywords) {
            if (l.id == id) {
                return l;
            }
        }
        return null;
    }

    /**
     * Returns the cached row when the text already exists, so repeated calls never create
     * duplicates.
     */
    public static synchronized LocalKeywords addKeyword(String keyword) {
        getAllKeywords();
        for (LocalKeywords k : allKeywords) {
            if (k.keyword.equals(keyword)) {
                return k;
            }
        }

        LocalKeywords item = new LocalKeywords();
        item.keyword = keyword;
        item.save();
        // Appending keeps the cache in step with the table without another query.
        allKeywords.add(item);
        return item;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LocalKeywords))
            return false;
        return id == ((LocalKeywords) obj).id;
    }

    public int getTagId() {
        // The long id is narrowed to int.
        return (int) id;
    }

    @Override
    public CharSequence getTagText() {
        return keyword;
    }
}
