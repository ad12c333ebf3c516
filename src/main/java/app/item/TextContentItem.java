/*
 * Wraps an in-memory string as a read-only file item that is not a directory, kept under a given
 * name. That name serves as identifier, title, location and URL. Reading streams the content's
 * bytes, while writing, listing, renaming and deleting are not supported.
 */
package app.item;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import app.util2.TypedMap;
import file.filter.FileFilter;

public class TextContentItem extends FileItem2 {
    private String content;
    private String name;

    public TextContentItem(String content, String name) {
        this.content = content;
        this.name = name;
    }

    @Override
    public String getPath2() {
        return null;
    }

    @Override
    public boolean isDirectory2() {
        return false;
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public long getSize() {
        // Counts chars, not bytes. For non-ASCII text this can differ from the length of the
        // stream openInputStream3 returns, which encodes with the platform default charset.
        return this.content.length();
    }

    @Override
    public boolean loadDir() {
        return false;
    }

    @Override
    public boolean reload() {
        return false;
    }

    @Override
    public boolean rename(String newName) {
        return false;
    }

    @Override
    public void setLastModified(long time) {
    }

    @Override
    public void setTitle(String title) {
    }

    @Override
    public long getLastModified() {
        return 0L;
    }

    @Override
    public boolean loadMetadata() {
        return false;
    }

    @Override
    public List list(FileFilter filter, TypedMap params) {
        // Returns null rather than an empty list, since the item is not a directory.
        return null;
    }

    @Override
    public boolean delete3(DeleteCallback listener) {
        return false;
    }

    @Override
    public boolean loadFromCache() {
        return true;
    }

    @Override
    public String getIdentifier() {
        return this.name;
    }

    @Override
    public long getTimestamp() {
        return 0L;
    }

    @Override
    public String toUrl() {
        return this.getIdentifier();
    }

    @Override
    public InputStream openInputStream3(TypedMap params) {
        try {
            // Each call makes a new stream over a fresh byte copy. Null content throws inside the
            // try and ends in null.
            return new ByteArrayInputStream(this.content.getBytes());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public long getModifiedTime() {
        return 0L;
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public String getTitle2() {
        return this.name;
    }

    @Override
    public OutputStream openOutputStream2(TypedMap params) {
        return null;
    }

    @Override
    public String getLocation() {
        return this.name;
    }
}
