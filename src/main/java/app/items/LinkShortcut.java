/*
 * A Shortcut of type 4 carrying an icon file path, a link uri, a title and an optional in-memory
 * bitmap. It is persisted through BinaryBundle under the icon, uri and title keys, ahead of the
 * parent's fields.
 */
package app.items;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;

public class LinkShortcut extends AppItem {

    public String icon;
    public String uri;
    public Bitmap bitmap;
    public String title;

    public LinkShortcut() {
        type = 4;
    }

    @Override
    public Bitmap getBitmap(boolean getMaxSize) {
        // Icons are tried in order: the cached bitmap, then the icon file decoded from disk, then
        // the parent's icon. The decoded file is not cached, so each call reads it again.
        if (bitmap != null)
            return bitmap;

        if (!AndroidUtils.isEmpty(icon) && (new File(icon)).exists())
            return BitmapFactory.decodeFile(icon);

        return super.getBitmap(getMaxSize);
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) return false;
        // Once the parent's checks pass, two links whose uris differ only in letter case are
        // equal.
        return AndroidUtils.equalsIgnoreCaseNullable(uri, ((LinkShortcut) obj).uri);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    protected void readFrom(BinaryBundle bb) {
        // These keys must match the ones writeTo uses; a key that is absent leaves its field null.
        icon = (String) bb.get("icon", null);
        uri = (String) bb.get("uri", null);
        title = (String) bb.get("title", null);
        super.readFrom(bb); // ensure parent fields are read
    }

    @Override
    public void writeTo(BinaryBundle bb) {
        bb.putString("icon", icon);
        bb.putString("uri", uri);
        bb.putString("title", title);
        super.writeTo(bb);
    }
}
