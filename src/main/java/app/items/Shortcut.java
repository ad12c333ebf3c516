/*
 * Base type for launcher items stored in a BinaryBundle, where a type code picks the subclass.
 * create reads that code, builds the matching subclass and lets its readFrom fill the fields. Each
 * shown subclass's writeTo stores its own keys and then calls its parent's, ending at this class's
 * type key. The base methods return empty defaults for subclasses to override.
 */
package app.items;

import android.graphics.Bitmap;

import app.util2.BinaryBundle;

public class Shortcut {
    public int type = 0;

    public static Shortcut create(BinaryBundle bb) {
        // A missing type reads as 0, which gives a plain Shortcut.
        int type = (int) bb.get("type", 0);
        Shortcut shortcut = null;

        try {
            switch (type) {
                case 1:
                // Codes 1 and 3 both build an AppItem.
                case 3:
                    shortcut = new AppItem();
                    break;
                case 2:
                    shortcut = new PathItem();
                    break;
                case 4:
                    shortcut = new LinkShortcut();
                    break;
                case 5:
                    shortcut = new BookmarkItem();
                    break;
                case 6:
                    shortcut = new ShortcutItem();
                    break;
                case 7:
                    shortcut = new WidgetShortcut();
                    break;
                // Type 0 returns directly and skips readFrom, which would only read the same 0
                // again.
                case 0:
                    return new Shortcut();
            }

            // Any unlisted code leaves shortcut null, so create returns null, as it also does when
            // readFrom throws.
            if (shortcut != null) {
                shortcut.readFrom(bb);
            }
            return shortcut;

        } catch (Exception e) {
            return null;
        }
    }

    public boolean isEditable() {
        return false;
    }

    public int getCount() {
        return 0;
    }

    public Bitmap getBitmap() {
        return getBitmap(false);
    }

    public Bitmap getBitmap(boolean getMaxSize) {
        return null;
    }

    public int getSortOrder() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Shortcut))
            return false;
        Shortcut tmp = (Shortcut) obj;
        // Base equality compares only the type code; subclasses add their own fields.
        return type == tmp.type;
    }

    public String getTitle() {
        return null;
    }

    protected void readFrom(BinaryBundle bb) {
        type = (int) bb.get("type", 0);
    }

    public void writeTo(BinaryBundle bb) {
        bb.putInt("type", type);
    }
}
