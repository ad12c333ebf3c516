/*
 * A LinkShortcut of type 7 that also stores a widget id, which takes part in equality and is
 * persisted under the widgetid key.
 */
package app.items;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;

public class WidgetShortcut extends LinkShortcut {

    public int widgetId;

    public WidgetShortcut() {
        type = 7;
    }

    @Override
    public Bitmap getBitmap(boolean getMaxSize) {
        if (bitmap != null)
            return bitmap;

        // Falls back to LinkShortcut.getBitmap, which repeats the same bitmap and icon checks
        // before reaching the parent's icon.
        if (!AndroidUtils.isEmpty(icon) && (new File(icon)).exists())
            return BitmapFactory.decodeFile(icon);

        return super.getBitmap(getMaxSize);
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) return false;
        return widgetId == ((WidgetShortcut) obj).widgetId;
    }

    @Override
    protected void readFrom(BinaryBundle bb) {
        // icon and title are read here and again by LinkShortcut.readFrom from the same keys, so
        // they end with the same values. A missing widgetid gives -1.
        icon = (String) bb.get("icon", null);
        title = (String) bb.get("title", null);
        widgetId = (int) bb.get("widgetid", -1);
        super.readFrom(bb);
    }

    @Override
    public void writeTo(BinaryBundle bb) {
        bb.putString("icon", icon);
        bb.putString("title", title);
        bb.putInt("widgetid", widgetId);
        super.writeTo(bb);
    }
}
