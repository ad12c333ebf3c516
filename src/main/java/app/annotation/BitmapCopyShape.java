/*
 * Bitmap shape that reports itself visible, so containsPoint falls through to BaseShape's bounds
 * test, and exposes its bitmap.
 */
package app.annotation;

import android.graphics.Bitmap;
import android.graphics.Rect;

import editor.CropEditor;

public class BitmapCopyShape extends BitmapShape {

    public BitmapCopyShape(CropEditor editor, Bitmap bitmap, Rect rect) {
        super(editor, bitmap, rect);
        this.density = editor.getRotation();
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }
}
