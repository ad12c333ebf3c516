/*
 * Display item for one GIF frame, with its duration and an index that starts at -1.
 */
package app.gif;

import app.item.FileItem2;
import app.util2.DisplayItem;

public class GifImageItem extends DisplayItem {

    public long duration;
    public long index = -1;

    public GifImageItem(FileItem2 file) {
        super(file);
    }

}
