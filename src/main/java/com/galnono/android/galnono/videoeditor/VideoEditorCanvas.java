/*
 * Keeps an ordered list of annotation shapes over a zoomable image view, draws them onto video
 * frames, and gives them a revision-numbered undo and redo history. Edits (addObject,
 * commitObject, removeObject, eraseRegion) first call refreshObjects and then increment revision.
 * They record the touched shapes at the new revision and set lastChangeRevision, which ends any
 * pending redo. Undo and redo only move revision and restore every shape to it. drawToCanvas walks
 * the list front to back, so later shapes paint over earlier ones, while findObjectAt walks it
 * backwards so the topmost shape is picked. Listener callbacks report selection, additions,
 * changes, undo, redo, text edits and crops to the host.
 */
package com.galnono.android.galnono.videoeditor;

import app.annotation.BitmapShape;
import app.annotation.TextShape;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.galnono.android.widget.imgwidget.LargeZoomImageView;

import java.util.ArrayList;
import java.util.Stack;

import app.util2.DisplayItem;
import app.util2.GraphicsUtils;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.ViewDimens;

import app.media2.FrameDrawer;

import editor.CropEditor;

public class VideoEditorCanvas implements CropEditor, FrameDrawer {
    /**
     * Paint order, bottom first. addObject keeps BitmapShapes at the front, and removeObject
     * leaves shapes in the list hidden, so undo can bring them back.
     */
    public ArrayList<app.annotation.BaseShape> objects = new ArrayList<>();
    /**
     * Current history position. Undo and redo restore every shape to this value, and erase paths
     * with a greater depth are not drawn.
     */
    int revision = 0;
    /**
     * Running counter handed to each added shape's setBackgroundColor; it starts at 0 and clear
     * resets it.
     */
    int sequence = 0;
    /**
     * Highest revision written by an edit; while revision is below it, canRedo is true.
     */
    int lastChangeRevision = 0;
    app.annotation.BaseShape selected = null;
    boolean changed = false;
    /**
     * Set by undo so that the next edit first saves every shape at the current revision through
     * refreshObjects; redo clears it once no redo remains.
     */
    boolean needsRefresh = false;
    private EditListener listener = null;
    /**
     * When true, drawToCanvas paints only the selected shape.
     */
    private boolean selectedOnly = false;
    /**
     * Scratch objects are shared by applyObjectTransform, getRotatedRect, hitTestHandle and
     * scaleObject, and every call overwrites their contents.
     */
    private RectF tmpRect = new RectF();
    private Matrix matrix = new Matrix();
    float[] tmpPoint = new float[2];
    float[] mappedPoint = new float[2];
    RectF hitRect = new RectF();
    /**
     * Offscreen layer for shapes with erase paths, reused and resized across shapes and frames.
     */
    private Bitmap layerBitmap = null;
    LargeZoomImageView view;
    /**
     * Returned by getSize and refilled on each call, so earlier callers see the new values.
     */
    Point viewSize = new Point();

    /**
     * Host callbacks; every call site checks the listener for null first, and saveEdited ignores
     * the onCrop result.
     */
    public interface EditListener {
        void onObjectSelected(app.annotation.BaseShape o);
        void onObjectAdded(app.annotation.BaseShape o);
        void onChanged();
        void onUndo();
        void onItemEdited(callback.DataCallback callback, int start, int end, int layerId);
        void onRedo();

        boolean onCrop(RectF srcRect, Path path, RectF dstRect, Path path1);
    }

    public VideoEditorCanvas(LargeZoomImageView view) {
        this.view = view;
    }

    /**
     * Inclusive overlap test: [0,100] and [100,200] overlap because max(0,100)=100 <=
     * min(100,200)=100.
     */
    private boolean rangesOverlap(long start1, long end1, long start2, long end2) {
        return Math.max(start1, start2) <= Math.min(end1, end2);
    }

    /**
     * After an undo, saves every shape's state at the current revision once, before the next edit
     * increments revision; otherwise it does nothing.
     */
    private void refreshObjects() {
        if (this.needsRefresh) {
            this.needsRefresh = false;
            for (int i = this.objects.size() - 1; i >= 0; i--) {
                this.objects.get(i).saveState(this.revision);
            }
        }
    }

    /**
     * Passes -1 so drawToCanvas skips its time filter and draws every shape.
     */
    public void draw(Canvas canvas, Rect viewRect, Matrix viewMatrix) {
        drawToCanvas(canvas, viewRect, viewMatrix, (long)-1);
    }

    public void setSelectedOnly(boolean selectedOnly) {
        this.selectedOnly = selectedOnly;
    }

    @Override
    public void setDrawingEnabled(boolean drawBaseToCache) {
        view.drawBaseToCache = drawBaseToCache;
    }

    @Override
    public void invalidateView() {
        view.postInvalidate();
    }

    /**
     * Paints each shape in list order through viewMatrix. Shapes without erase paths draw straight
     * onto the canvas. Shapes with erase paths are drawn into layerBitmap, get their erase strokes
     * cleared out of it, and are then copied back.
     */
    @Override
    public void drawToCanvas(Canvas canvas, Rect viewRect, Matrix viewMatrix, long filterTime) {
        float[] center = new float[2];
        Matrix objectMatrix = new Matrix();
        RectF srcRect = new RectF();
        Path srcPath = new Path();
        RectF layerRect = new RectF();
        RectF visibleRect = new RectF();
        visibleRect.set(viewRect);
        // Layers are cut to this mapped view area, so the off-screen part of a shape gets no
        // bitmap memory.
        viewMatrix.mapRect(visibleRect);
        Canvas layerCanvas = null;
        Paint paint = null;
        for (int i = 0; i < this.objects.size(); i++) {
            app.annotation.BaseShape baseShape = this.objects.get(i);
            if (!this.selectedOnly || baseShape == this.selected) {
                // With a non-negative filterTime, a shape tied to a DisplayItem is drawn only when
                // modifyTime <= filterTime <= createTime; shapes without a callback are always
                // drawn. With modifyTime 1000 and createTime 5000, time 3000 draws and 6000 skips.
                if (filterTime >= 0 && baseShape.callback != null) {
                    DisplayItem fileItem = baseShape.callback;
                    long time = filterTime;
                    if (fileItem.modifyTime > time || fileItem.createTime < time)
                        continue;
                }
                app.annotation.ShapeStyle shapeStyle = baseShape.getStyle();
                if (!shapeStyle.isHidden()) {
                    Canvas drawCanvas = canvas;
                    int saveCount = -1;
                    try {
                        float offsetX = 0.0F;
                        float offsetY = 0.0F;
                        if (baseShape.pathStack == null) {
                            // The canvas is rotated below about the center of the mapped bounds,
                            // so the matrix here leaves rotation out.
                            applyObjectTransform(baseShape, objectMatrix, viewMatrix, false);
                            srcRect.set(baseShape.getBounds());
                            objectMatrix.mapRect(srcRect);
                            center[0] = srcRect.left + srcRect.width() / 2.0F;
                            center[1] = srcRect.top + srcRect.height() / 2.0F;
                        } else {
                            // Objects with erase paths are drawn into an offscreen layer so the paths can clear its pixels
                            applyObjectTransform(baseShape, objectMatrix, viewMatrix, true);
                            srcRect.set(baseShape.getBounds());
                            // Padding by the stroke width keeps strokes on the edges inside the
                            // layer.
                            float strokePadding = baseShape.getStyle().getStrokeWidth();
                            srcRect.left -= strokePadding;
                            srcRect.right += strokePadding;
                            srcRect.top -= strokePadding;
                            srcRect.bottom += strokePadding;
                            objectMatrix.mapRect(srcRect);
                            layerRect.set(srcRect);
                            if (!layerRect.intersect(visibleRect))
                                continue;
                            // The intersection can only shrink the rect, so the offsets are zero
                            // or negative: srcRect.left -50 against a visible left of 0 gives
                            // layerRect.left 0 and offsetX -50.
                            offsetX = srcRect.left - layerRect.left;
                            offsetY = srcRect.top - layerRect.top;
                            // Rounds to the nearest pixel: a width of 100.4 gives 100 and 100.6
                            // gives 101.
                            this.layerBitmap = ImageUtils.ensureSize(this.layerBitmap, (int) (layerRect.width() + 0.5D), (int) (layerRect.height() + 0.5D), false);
                            if (this.layerBitmap == null)
                                continue;
                            if (layerCanvas == null)
                                layerCanvas = new Canvas();
                            layerCanvas.setBitmap(this.layerBitmap);
                            drawCanvas = layerCanvas;
                            // The layer still holds the previous shape's pixels, so it is cleared
                            // before drawing.
                            drawCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                            // Center of the shape in layer coordinates, used as the rotation
                            // pivot.
                            center[0] = offsetX + srcRect.width() / 2.0F;
                            center[1] = srcRect.height() / 2.0F + offsetY;
                            // Rebuilt without rotation because the canvas supplies it. The
                            // translation equals -layerRect.left and -layerRect.top, so the
                            // layer's top-left becomes (0,0).
                            applyObjectTransform(baseShape, objectMatrix, viewMatrix, false);
                            objectMatrix.postTranslate(-srcRect.left + offsetX, -srcRect.top + offsetY);
                        }
                        // The style rotation is applied negated, and saveCount lets finally undo
                        // it even if drawing throws.
                        if (shapeStyle.getRotation() != 0) {
                            saveCount = drawCanvas.save();
                            drawCanvas.rotate(-shapeStyle.getRotation(), center[0], center[1]);
                        }
                        baseShape.draw(drawCanvas, viewRect, objectMatrix);
                        if (baseShape.pathStack != null) {
                            if (paint == null) {
                                paint = new Paint();
                                paint.setStyle(Paint.Style.STROKE);
                                paint.setAntiAlias(true);
                                paint.setStrokeJoin(Paint.Join.ROUND);
                                paint.setStrokeCap(Paint.Cap.ROUND);
                                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                            }
                            for (app.annotation.BaseShape.PathEntry pathEntry : (Stack<app.annotation.BaseShape.PathEntry>) baseShape.pathStack) {
                                // Entries are read in stack order, and reading stops at the first
                                // one newer than revision, so erases that were undone stay hidden
                                // while later entries are skipped.
                                if (pathEntry.depth > getRevision())
                                    break;
                                srcPath.set(pathEntry.path);
                                srcPath.transform(objectMatrix);
                                // Maps a strokeWidth square to get the stroke in layer pixels: a
                                // width of 10 under a 2x transform clears a 20 px stroke.
                                float strokeWidth = pathEntry.strokeWidth;
                                layerRect.set(0.0F, 0.0F, strokeWidth, strokeWidth);
                                objectMatrix.mapRect(layerRect);
                                float width = layerRect.width();
                                // The clip is the padded shape rect in layer coordinates, grown by
                                // one scaled stroke width on each side.
                                layerRect.set(srcRect);
                                layerRect.offset(-srcRect.left + offsetX, -srcRect.top + offsetY);
                                layerRect.left -= width;
                                layerRect.top -= width;
                                layerRect.right += width;
                                layerRect.bottom += width;
                                paint.setStrokeWidth(width);
                                drawCanvas.save();
                                drawCanvas.clipRect(layerRect);
                                drawCanvas.drawPath(srcPath, paint);
                                drawCanvas.restore();
                            }
                            // Copies the layer back at layerRect's origin, because srcRect.left -
                            // offsetX equals it; layerRect itself was overwritten by the erase
                            // loop.
                            objectMatrix.reset();
                            objectMatrix.preTranslate(srcRect.left - offsetX, srcRect.top - offsetY);
                            canvas.drawBitmap(this.layerBitmap, objectMatrix, null);
                        }
                    } catch (Exception exception) {
                        // A shape that throws is logged and skipped so the rest still draw.
                        LogUtil.logErrorThrowable("EEE", "onDrawObject exception", exception);
                    } finally {
                        if (saveCount != -1)
                            drawCanvas.restoreToCount(saveCount);
                    }
                }
            }
        }
    }

    @Override
    public void setRotation(int rotation) {

    }

    @Override
    public Rect getRotatedRect() {
        // With no EXIF rotation, returns the view's own display Rect rather than a copy.
        if (this.view.exifRotation == 0) {
            return getDisplayRect();
        }
        Rect rect = new Rect(getDisplayRect());
        Point viewSize = getSize();
        int i = view.exifRotation;
        // At 90 or 270 degrees, width and height trade places before rotating.
        boolean swapped = true;
        if (i != 90) {
            if (i != 270) {
                swapped = false;
            }
        }
        matrix.reset();
        // Centers the rotated frame on the origin, rotates, then recenters in the view. For a
        // 1080x1920 view at 90 degrees it translates by (-960,-540), rotates, then adds (540,960).
        // The halves use integer division.
        matrix.preTranslate(-((swapped ? viewSize.y : viewSize.x) / 2), -((swapped ? viewSize.x : viewSize.y) / 2));
        matrix.postRotate(view.exifRotation, 0.0f, 0.0f);
        matrix.postTranslate((float) (viewSize.x / 2), (float) (viewSize.y / 2));
        RectF rectF = new RectF();
        rectF.set(rect);
        matrix.mapRect(rectF);
        // Rounds outward-mapped float edges back to integer pixels in the copied Rect.
        rectF.round(rect);
        return rect;
    }

    @Override
    public int hitTestHandle(app.annotation.BaseShape obj, int pickX, int pickY, int handleRes) {
        Rect rect = obj.getBounds();
        app.annotation.ShapeStyle shapeStyle = obj.getStyle();
        applyObjectTransform(obj, matrix, view.drawMatrix, false);
        tmpPoint[0] = rect.left + rect.width() / 2;
        tmpPoint[1] = rect.top + rect.height() / 2;
        this.matrix.mapPoints(this.tmpPoint);
        this.hitRect.set(rect);
        this.matrix.mapRect(this.hitRect);
        // Converts a 32 dp screen target into shape units: bounds 200 wide shown 400 wide on
        // screen give half of dpToPx(32).
        float sf2 = (((float) rect.width()) / this.hitRect.width()) * ((float) ViewDimens.dpToPx(32));
        computeHandleRect(handleRes - obj.density, true, this.hitRect, rect, sf2);
        // A null base gives only the shape's translate and scale, without the view matrix.
        applyObjectTransform(obj, this.matrix, null, false);
        this.matrix.mapRect(this.hitRect);
        this.mappedPoint[0] = (float) pickX;
        this.mappedPoint[1] = (float) pickY;
        if (shapeStyle.getRotation() != 0) {
            // For rotated shapes, the pick point is mapped through the shape's matrix before the
            // containment tests.
            obj.getMatrix().mapPoints(this.mappedPoint);
        }
        if (this.hitRect.contains(this.mappedPoint[0], this.mappedPoint[1])) {
            return 1;
        }
        computeHandleRect(handleRes - obj.density, false, this.hitRect, rect, sf2);
        this.matrix.mapRect(this.hitRect);
        if (this.hitRect.contains(this.mappedPoint[0], this.mappedPoint[1])) {
            return 2;
        }
        return 0;
    }

    /**
     * Sets handleRect to a touchPadding-sized square just outside one corner of the rect. With
     * insideAnchor true, 0 picks top-right, 90 top-left, 180 bottom-left and any other value
     * bottom-right. With insideAnchor false, each case uses the next corner clockwise from that
     * one.
     */
    public void computeHandleRect(int rotationAngle, boolean insideAnchor, RectF handleRect, Rect effectiveStyle, float touchPadding) {
        int centerX,centerY;
        if (insideAnchor) {
            switch (rotationAngle) {
                case 0:
                    centerX = effectiveStyle.right;
                    centerY = effectiveStyle.top;
                    handleRect.set(centerX, centerY - touchPadding, centerX + touchPadding, centerY);
                    return;
                case 90:
                    centerX = effectiveStyle.left;
                    centerY = effectiveStyle.top;
                    handleRect.set(centerX - touchPadding, centerY - touchPadding, centerX, centerY);
                    return;
                case 180:
                    centerX = effectiveStyle.left;
                    centerY = effectiveStyle.bottom;
                    handleRect.set(centerX - touchPadding, centerY, centerX, centerY + touchPadding);
                    return;
                default:
                    centerX = effectiveStyle.right;
                    centerY = effectiveStyle.bottom;
                    handleRect.set(centerX, centerY, centerX + touchPadding, centerY + touchPadding);
                    return;
            }
        } else {
            switch (rotationAngle) {
                case 0:
                    centerX = effectiveStyle.right;
                    centerY = effectiveStyle.bottom;
                    handleRect.set(centerX, centerY, centerX + touchPadding, centerY + touchPadding);
                    return;
                case 90:
                    centerX = effectiveStyle.right;
                    centerY = effectiveStyle.top;
                    handleRect.set(centerX, centerY - touchPadding, centerX + touchPadding, centerY);
                    return;
                case 180:
                    centerX = effectiveStyle.left;
                    centerY = effectiveStyle.top;
                    handleRect.set(centerX - touchPadding, centerY - touchPadding, centerX, centerY);
                    return;
                default:
                    centerX = effectiveStyle.left;
                    centerY = effectiveStyle.bottom;
                    handleRect.set(centerX - touchPadding, centerY, centerX, centerY + touchPadding);
                    return;
            }
        }
    }

    @Override
    public void flipHorizontal() {

    }

    /**
     * Moves one revision forward and restores every shape to it. The caller is expected to check
     * canRedo first, because nothing here bounds revision.
     */
    public void redo() {
        this.revision++;
        for (int i = this.objects.size() - 1; i >= 0; i--) {
            this.objects.get(i).restoreToDepth(this.revision);
        }
        this.changed = true;
        if (this.listener != null) {
            this.listener.onRedo();
        }
        // Once redo reaches lastChangeRevision, no snapshot of restored state is needed before the
        // next edit.
        if (!canRedo()) {
            this.needsRefresh = false;
        }
        this.selected = null;
    }

    public void undo() {
        // Nothing here stops revision from going below zero, so callers decide when undo is
        // allowed.
        this.revision--;
        for (int i = this.objects.size() - 1; i >= 0; i--) {
            this.objects.get(i).restoreToDepth(this.revision);
        }
        this.changed = true;
        if (this.listener != null) {
            this.listener.onUndo();
        }
        // The next edit must first save all shapes at this restored revision.
        this.needsRefresh = true;
        this.selected = null;
    }

    @Override
    public void flipVertical() {

    }

    @Override
    public void commitObject(app.annotation.BaseShape obj) {
        refreshObjects();
        this.revision++;
        obj.saveState(this.revision);
        this.lastChangeRevision = this.revision;
        this.changed = true;
        if (this.listener != null) {
            this.listener.onChanged();
        }
    }

    /**
     * Builds in dst the base matrix (identity when base is null, as Matrix.set(null) resets), then
     * the style's translation and its scale about the bounds center. Rotation by the negated style
     * angle is added only when includeRotation is set, pivoting on the center of the mapped
     * bounds.
     */
    public void applyObjectTransform(app.annotation.BaseShape obj, Matrix dst, Matrix base, boolean includeRotation) {
        dst.set(base);
        Rect rect = obj.getBounds();
        app.annotation.ShapeStyle shapeStyle = obj.getStyle();
        shapeStyle.applyTranslate(dst);
        shapeStyle.applyScale(dst, rect.left + (rect.width() / 2), rect.top + (rect.height() / 2));
        if (includeRotation && shapeStyle.getRotation() != 0) {
            this.tmpRect.set(rect);
            dst.mapRect(this.tmpRect);
            float cx = this.tmpRect.left + (this.tmpRect.width() / 2.0f);
            float cy = this.tmpRect.top + (this.tmpRect.height() / 2.0f);
            dst.postRotate(-shapeStyle.getRotation(), cx, cy);
        }
    }

    @Override
    public void addObject(app.annotation.BaseShape obj) {
        refreshObjects();
        this.revision++;
        obj.saveState(this.revision);
        int sequence = this.sequence;
        this.sequence = sequence + 1;
        obj.setBackgroundColor(sequence);
        // Class equality is exact, so subclasses of BitmapShape do not count. Adding a BitmapShape
        // to [B, B, T] inserts at index 2, giving [B, B, B, T].
        if (obj.getClass().equals(BitmapShape.class)) {
            int index = 0;
            while (index < this.objects.size() && this.objects.get(index).getClass().equals(BitmapShape.class)) {
                index++;
            }
            this.objects.add(index, obj);
        } else {
            this.objects.add(obj);
        }
        this.lastChangeRevision = this.revision;
        this.changed = true;
        // Hidden shapes and SmoothPolylineShape strokes are added without becoming selected.
        if (obj.isVisible() && !(obj instanceof app.annotation.SmoothPolylineShape)) {
            this.selected = obj;
        }
        if (this.listener != null) {
            this.listener.onObjectAdded(obj);
            this.listener.onChanged();
        }
    }

    /**
     * Hides the shape and saves that state rather than taking it out of the list, so undo can show
     * it again.
     */
    public void removeObject(app.annotation.BaseShape obj) {
        refreshObjects();
        this.revision++;
        obj.hide();
        obj.saveState(this.revision);
        this.selected = null;
        this.lastChangeRevision = this.revision;
        this.changed = true;
        if (this.listener != null) {
            this.listener.onChanged();
        }
    }

    public int getRevision() {
        return this.revision;
    }

    @Override
    public app.annotation.BaseShape getSelectedObject() {
        return this.selected;
    }

    @Override
    public Point getSize() {
        this.viewSize.x = this.view.getWidth();
        this.viewSize.y = this.view.getHeight();
        return this.viewSize;
    }

    public boolean canRedo() {
        // After three edits and two undos, 3 > 1, so redo is possible.
        return this.lastChangeRevision > this.revision;
    }

    public boolean isChanged() {
        return this.changed;
    }

    public void setListener(EditListener cb) {
        this.listener = cb;
    }

    /**
     * Empties the list and restarts revision, sequence and lastChangeRevision at zero, then asks
     * the view to redraw.
     */
    public void clear() {
        this.selected = null;
        this.revision = 0;
        this.sequence = 0;
        this.lastChangeRevision = 0;
        this.objects.clear();
        this.changed = false;
        invalidateView();
    }

    public Matrix getDrawMatrix() {
        return this.view.drawMatrix;
    }

    @Override
    public Matrix getMatrix() {
        return this.view.tileMatrix;
    }

    @Override
    public Bitmap getEditBitmap(Rect bound) {
        return this.view.cacheBitmap;
    }

    @Override
    public void scaleObject(app.annotation.BaseShape obj, int strokeWidth) {
        applyObjectTransform(obj, this.matrix, this.view.drawMatrix, false);
        float objStrokeWidth = obj.getStyle().getStrokeWidth();
        RectF rect = new RectF();
        rect.set(0.0f, 0.0f, objStrokeWidth, objStrokeWidth);
        this.matrix.mapRect(rect);
        obj.setStrokeWidth((objStrokeWidth * ((float) strokeWidth)) / rect.width());
    }

    @Override
    public int getVersion() {
        return this.revision;
    }

    @Override
    public void eraseRegion(Rect crop, Path path, float strokeWidth) {
        refreshObjects();
        Matrix m = new Matrix();
        Matrix inv = new Matrix();
        RectF sc = new RectF();
        this.revision++;
        boolean modified = false;

        for (app.annotation.BaseShape obj : objects) {
            if (obj.intersects(crop)) {
                // The inverse of the rotated transform brings the path into the shape's own
                // coordinates.
                applyObjectTransform(obj, m, null, true);
                m.invert(inv);
                Path boundPath = new Path(path);
                boundPath.transform(inv);

                sc.set(0, 0, strokeWidth, strokeWidth);
                // The stroke width is converted without rotation, so sc.width() is the stroke in
                // shape units.
                applyObjectTransform(obj, m, null, false);
                m.invert(inv);
                inv.mapRect(sc);

                obj.addPath(boundPath, sc.width(), this.revision);
                modified = true;
            }
        }
        // When no shape was touched, the revision is taken back and nothing is recorded or
        // reported.
        if (!modified) {
            this.revision--;
            return;
        }
        if (this.listener != null) {
            this.listener.onChanged();
        }
        this.changed = true;
        this.lastChangeRevision = this.revision;
    }

    public void setSelected(app.annotation.BaseShape o) {
        this.selected = o;
        if (o != null && o instanceof TextShape && this.listener != null) {
            this.listener.onObjectSelected(o);
        }
        invalidateView();
    }

    @Override
    public app.annotation.BaseShape selectAt(int x, int y) {
        if (x < 0 && y < 0) {
            this.selected = null;
        } else {
            this.selected = findObjectAt(x, y);
            if (this.selected != null && (this.selected instanceof TextShape) && this.listener != null) {
                this.listener.onObjectSelected(selected);
            }
        }

        return selected;
    }

    @Override
    public void renderToBitmap(Bitmap dst) {
        LogUtil.logError("EEE", "start render mosaic");
        Canvas canvas = new Canvas(dst);
        // cacheValid is raised only for this draw call and lowered right after.
        this.view.cacheValid = true;
        this.view.draw(canvas);
        this.view.cacheValid = false;

        int width = dst.getWidth();
        int height = dst.getHeight();
        int[] pixels = new int[width * height];
        dst.getPixels(pixels, 0, width, 0, 0, width, height);

        int avgColor = 0;
        // Only rows that are multiples of the block size are averaged, and each average is reused
        // for the following columns of its block. The other rows copy the row above, so with a
        // size of 10, rows 1 to 9 repeat row 0.
        for (int y = 0; y < height; y++) {
            if (y % BitmapShape.HANDLE_SIZE == 0) {
                for (int x = 0; x < width; x++) {
                    if (x % BitmapShape.HANDLE_SIZE == 0) {
                        avgColor = GraphicsUtils.averageColor(pixels, x, y, width, height, BitmapShape.HANDLE_SIZE);
                    }
                    pixels[y * width + x] = avgColor;
                }
            } else {
                System.arraycopy(pixels, (y - 1) * width, pixels, y * width, width);
            }
        }
        dst.setPixels(pixels, 0, width, 0, 0, width, height);
        LogUtil.logError("EEE", "end render mosaic");
    }

    @Override
    public boolean saveEdited(RectF originBound, Path originPath, RectF newBound, Path newPath, boolean add) {
        LogUtil.logError("VideoEditor", "VideoEditor crop Image " + newBound.toString() + ", " + newPath);
        if (this.listener != null) {
            this.listener.onCrop(originBound, originPath, newBound, newPath);
        }
        return false;
    }

    @Override
    public boolean isFlippedX() {
        return false;
    }

    @Override
    public app.annotation.BaseShape findObjectAt(int x, int y) {
        for (int i = this.objects.size() - 1; i >= 0; i--) {
            app.annotation.BaseShape obj = this.objects.get(i);
            if (obj.containsPoint(x, y)) {
                return obj;
            }
        }
        return null;
    }

    @Override
    public void setObjectSelectable(boolean enabled) {
        view.setAttacherEnabled(enabled);
        view.postInvalidate();
    }

    @Override
    public void showTextInput(callback.DataCallback item, int start, int end, int lineIndex, Typeface typeface) {
        if (this.listener != null) {
            this.listener.onItemEdited(item, start, end, lineIndex);
        }
    }

    @Override
    public void resetViewZoom() {

    }

    @Override
    public void updateSaveButton() {

    }

    @Override
    public void setDrawMode(boolean draw) {

    }

    @Override
    public void setToolbarEnabled(boolean zoomable) {
        this.view.setZoomable(zoomable);
    }

    @Override
    public void setTextColorByFlag(boolean isEditing) {
    }

    @Override
    public int getRotation() {
        return view.exifRotation;
    }

    @Override
    public void setTextColor(int color) {
    }

    @Override
    public boolean isFlippedY() {
        return false;
    }

    @Override
    public Rect getDisplayRect() {
        return view.viewRect;
    }

    @Override
    public void showPositionPicker(callback.DataCallback callback) {

    }

    @Override
    public void showSaveSettings(int layerId, Runnable onLoaded) {

    }

    @Override
    public boolean shouldDrawAt(long pos) {
        for (app.annotation.BaseShape obj : objects) {
            if (obj.callback != null && obj.callback.modifyTime <= pos && obj.callback.createTime >= pos) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getUserRotation() {
        return 0;
    }

    public boolean isObjectRemovable(app.annotation.BaseShape obj) {
        return false;
    }

    public boolean hasObjectInRange(long startPos, long endPos) {
        // True when any timed shape's inclusive [modifyTime, createTime] window touches [startPos,
        // endPos].
        for (app.annotation.BaseShape obj : objects) {
            if (obj.callback != null && rangesOverlap(obj.callback.modifyTime, obj.callback.createTime, startPos, endPos)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setProgress(boolean visible) {
    }

    /** The video frame has no fixed crop size. */
    @Override
    public Point getCropSize() {
        return null;
    }

    @Override
    public void setCropSize(int width, int height) {
    }
}
