package editor;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.annotation.BaseShape;
import callback.DataCallback;

/**
 * What the image editor (FVImageWidget's EditController) offers its edit modules, the shapes they
 * draw and the zoom view: the shapes on the image with their undo history, the view's matrices
 * and rects, flips and rotation, and saving.
 */
public interface CropEditor {
    void setDrawingEnabled(boolean enabled);

    void invalidateView();

    boolean isFlippedX();

    boolean isFlippedY();

    void flipHorizontal();

    void flipVertical();

    Bitmap getEditBitmap(Rect rect);

    void commitObject(BaseShape baseShape);

    void addObject(BaseShape baseShape);

    void setRotation(int rotation);

    int getRotation();

    int getUserRotation();

    /** Turns the picture a quarter turn. */
    void resetViewZoom();

    void setObjectSelectable(boolean selectable);

    BaseShape selectAt(int x, int y);

    BaseShape getSelectedObject();

    BaseShape findObjectAt(int x, int y);

    int hitTestHandle(BaseShape baseShape, int x, int y, int rotation);

    void renderToBitmap(Bitmap bitmap);

    void setDrawMode(boolean drawMode);

    void scaleObject(BaseShape baseShape, int width);

    int getVersion();

    Rect getRotatedRect();

    Rect getDisplayRect();

    Matrix getMatrix();

    Point getSize();

    void setTextColorByFlag(boolean flag);

    void setTextColor(int color);

    void updateSaveButton();

    void showSaveSettings(int style, Runnable runnable);

    void showPositionPicker(DataCallback callback);

    void setProgress(boolean visible);

    void showTextInput(DataCallback dataCallback, int textSize, int color, int styleFlags, Typeface typeface);

    boolean saveEdited(RectF rectF, Path path, RectF cropRect, Path cropPath, boolean forcePng);

    void eraseRegion(Rect rect, Path path, float width);

    /** A fixed crop size, or null when the frame is free. */
    Point getCropSize();

    void setCropSize(int width, int height);

    void setToolbarEnabled(boolean enabled);
}
