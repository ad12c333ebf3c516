package editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * One square of a large picture, decoded on its own at a finer sample size than the whole
 * picture when the view is zoomed in. rect is in picture pixels.
 */
public class ImageTile {
    public final Rect rect;
    public Bitmap bitmap;
    public int sampleSize;
    private final CropEditor editor;
    private final RectF dst = new RectF();

    public ImageTile(CropEditor editor, int x, int y, int width, int height) {
        this.editor = editor;
        this.rect = new Rect(x, y, x + width, y + height);
    }

    public boolean intersects(Rect r) {
        return Rect.intersects(rect, r);
    }

    /** Replaces the decoded bitmap; the old one is recycled. */
    public synchronized void setBitmap(Bitmap b, int sampleSize) {
        if (bitmap != null && bitmap != b) {
            bitmap.recycle();
        }
        bitmap = b;
        this.sampleSize = sampleSize;
    }

    /** Draws the tile where tileMatrix (picture pixels to view pixels) puts it. */
    public synchronized void draw(Canvas canvas, Rect visibleRect, Matrix tileMatrix) {
        if (bitmap == null || bitmap.isRecycled() || !intersects(visibleRect)) {
            return;
        }
        dst.set(rect);
        tileMatrix.mapRect(dst);
        canvas.drawBitmap(bitmap, null, dst, null);
    }
}
