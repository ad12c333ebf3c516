/*
 * A FileItem2 entry for keyword results that also serves as a tag and a sortable child, with its
 * location taken from the path field. The kind field chooses behavior: kind 4 reports isFolder,
 * kind 2 reports isDirectory2, and for those two kinds delete is passed to a FileItem2 built from
 * the path. Kind 1 shows its stored title, other kinds show a name derived from the path. The
 * remaining file operations return null, false or 0, and the setters do nothing.
 */
package com.galnono.android.keywords;

import app.sort.ChildItem;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import me.gujun.android.taggroup.Tag;

import app.util2.PathUtils2;
import app.util2.TypedMap;

import app.item.FileItem2;
import app.item.DeleteCallback;

import file.filter.FileFilter;

public class KeywordResultItem extends FileItem2 implements Tag, ChildItem {
    public String title;
    public String path;
    public int kind;
    public int depth;
    public int index;
    public int position;
    /**
     * Fields are public and set directly; the setters below do not store anything.
     */
    public int count;
    public boolean hidden;
    /** Action run when a URL keyword is opened; 0 = none (the url database's rows set none). */
    public int actionId;

    public int getKind() {
        return kind;
    }

    public boolean isFolder() {
        return kind == 4;
    }

    @Override
    public long getChildId() {
        // The sum is done in int, so it wraps before being widened to long; entries sharing a path
        // stay distinct through index.
        return getLocation().hashCode() + index;
    }

    @Override
    public String getLocation() {
        return path;
    }

    @Override
    public String getPath2() {
        return null;
    }

    @Override
    public String getIdentifier() {
        return getLocation();
    }

    @Override
    public boolean delete3(DeleteCallback callback) {
        // Only kinds 4 and 2 reach storage; any other kind returns false without deleting
        // anything.
        if (kind == 4 || kind == 2) {
            FileItem2 item = FileItem2.create(getLocation());
            return item.delete3(callback);
        }
        return false;
    }

    @Override
    public boolean loadFromCache() {
        // Reports success because all data lives in the fields and there is nothing to load.
        return true;
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public String toUrl() {
        return getLocation();
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public long getSize() {
        return 0;
    }

    @Override
    public List list(FileFilter filter, TypedMap param) {
        return null;
    }

    @Override
    public List listFiltered(FileFilter filter) {
        return null;
    }

    @Override
    public List listAll() {
        return null;
    }

    @Override
    public boolean loadDir() {
        return false;
    }

    @Override
    public InputStream openInputStream3(TypedMap param) {
        return null;
    }

    @Override
    public OutputStream openOutputStream2(TypedMap param) {
        return null;
    }

    @Override
    public boolean isDirectory2() {
        // Uses kind 2, while isFolder uses kind 4, so the two checks never agree for the same
        // entry.
        return kind == 2;
    }

    @Override
    public CharSequence getTagText() {
        // Always the raw title field, even for kinds where getTitle shows the path name instead.
        return title;
    }

    @Override
    public long getLastModified() {
        return 0;
    }

    @Override
    public long getModifiedTime() {
        return 0;
    }

    @Override
    public void setLastModified(long time) {

    }

    @Override
    public String getText() {
        return getLocation();
    }

    @Override
    public String getTitle() {
        // Kind 1 entries show their stored title; every other kind shows the name
        // PathUtils2.getName takes from the location.
        if (kind == 1) {
            return title;
        }
        return PathUtils2.getName(getLocation());
    }

    @Override
    public void setTitle(String title) {

    }

    @Override
    public String getTitle2() {
        return getTitle();
    }

    @Override
    public boolean rename(String name) {
        return false;
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public boolean loadMetadata() {
        return false;
    }

    @Override
    public boolean reload() {
        return false;
    }
}
