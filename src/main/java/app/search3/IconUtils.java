/*
 * Supplies the default engine icon, which is null for every engine.
 */
package app.search3;

import android.graphics.Bitmap;

abstract public class IconUtils
{
    public static Bitmap getDefaultIcon(SearchEngine engine) {
        return null;
    }
}
