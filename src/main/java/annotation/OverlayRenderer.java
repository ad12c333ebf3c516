package annotation;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import app.util2.WatermarkHelper;
import editor.CropEditor;

/**
 * The image watermark of the picture being edited: drawn over the preview, and burned into the
 * picture when it is saved. It sits in the bottom-right corner of the picture, whose width and
 * height are given in picture pixels (swapped when the picture is turned a quarter).
 */
public class OverlayRenderer {
    private final RectF bounds = new RectF();

    public OverlayRenderer(CropEditor editor, int imageWidth, int imageHeight, int rotation) {
        boolean quarter = rotation == 90 || rotation == 270;
        bounds.set(0, 0, quarter ? imageHeight : imageWidth, quarter ? imageWidth : imageHeight);
    }

    /** rect: the part of the picture drawn; matrix: picture pixels to canvas pixels. */
    public void draw(Canvas canvas, Rect rect, Matrix matrix) {
        RectF mapped = new RectF(bounds);
        if (matrix != null) {
            matrix.mapRect(mapped);
        }
        WatermarkHelper.getInstance().drawWatermark(canvas, mapped, 0);
    }

    /** The same watermark, drawn into a strip of the picture being saved. */
    public void drawMask(Canvas canvas, Rect rect, Matrix matrix) {
        draw(canvas, rect, matrix);
    }
}
