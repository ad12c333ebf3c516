/*
 * A DisplayItem built from a path, a Bitmap or a FileItem2, with an optional BaseShape in info
 * that starts as null.
 */
package app.util2;

import android.graphics.Bitmap;

import app.annotation.BaseShape;
import app.item.FileItem2;

public class MediaItem extends DisplayItem {
    public BaseShape info = null;
    public MediaItem(String path) {
        super(path);
    }

    public MediaItem(Bitmap b) {
        super(b);
    }

    public MediaItem(FileItem2 item){
        super(item);
    }
}
