/*
 * Wraps a file, a bitmap or a plain text as a list entry, and holds display state plus a free-form
 * extras map. The name comes from the file title or the text. The filter and order text always
 * come from the text field, so it is null for items built from a file or a bitmap.
 */
package app.util2;

import android.graphics.Bitmap;

import app.item.ExtraItem;
import app.item.FileItem2;
import file.filter.FileFilter;

import java.util.HashMap;
import java.util.List;

public class DisplayItem implements ExtraItem {
    public FileItem2 file;
    public Bitmap bitmap;
    public String name;
    public long createTime;
    public long modifyTime;
    public long size;
    public boolean selected;
    public Bitmap thumbnail;
    public float scale = 1.0f;
    /**
     * Untyped map behind the ExtraItem extras calls; keys are strings, and a repeated key replaces
     * the earlier value.
     */
    private HashMap extras = new HashMap();
    public String text;

    public DisplayItem(FileItem2 file) {
        this.file = file;
        if (file != null) {
            name = file.getTitle2();
        }
    }

    public DisplayItem(Bitmap bitmap) {
        this.bitmap = bitmap;
        // The same bitmap serves as both the full image and the thumbnail.
        this.thumbnail = bitmap;
    }

    public DisplayItem(String text) {
        this.text = text;
        this.name = text;
    }

    public boolean hasExtra(String key) {
        return extras.containsKey(key);
    }

    @Override
    public Object putExtra(String key, Object value) {
        // Returns the value that was replaced, or null if the key was new.
        return extras.put(key, value);
    }

    @Override
    public Object getExtra(String key) {
        return extras.get(key);
    }

    @Override
    public List list(FileFilter filter, TypedMap params) {
        // An item has no children here, so filtering or listing always yields null.
        return null;
    }

    @Override
    public long getLastModified() {
        return 0;
    }

    @Override
    public String getTextForFilter() {
        return text;
    }

    @Override
    public String getTextForOrder() {
        return text;
    }
}
