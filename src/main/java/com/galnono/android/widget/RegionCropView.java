/*
 * Full-view overlay for choosing a crop region: it dims everything outside a shape path, outlines
 * the region's bounding rect, and lets the user move or resize it with touch handles. setRegion
 * stores the limits and initial bounds and builds the path, whose bounds become cropRect.
 * dispatchDraw paints everything into an offscreen bitmap and copies it onto the view canvas.
 * onTouchEvent picks a handle on ACTION_DOWN, snapshots the path and rect, and on each later event
 * rescales that snapshot into currentPath and cropRect. Releasing over the centre done icon passes
 * cropRect to the registered DataCallback, and releasing over the label box toggles checked.
 */
package com.galnono.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import callback.DataCallback;
import app.util2.ImageUtils;
import app.util2.ResourceUtil;
import app.util2.AndroidUtils;
import app.util2.ViewDimens;
import app.clip.ShapePaths;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class RegionCropView extends FrameLayout {
    /**
     * Half the side of each handle's square touch target, so a target spans 32dp centred on its
     * handle point.
     */
    private static final int handleRadius = ViewDimens.dpToPx(16);

    private int shapeType = 0; // 0..4 select the shape path, -1 draws nothing
    /**
     * The current region in view pixels. rebuildShapePath sets it from the path bounds, and a drag
     * replaces it with dragRect; the outline, handles, done icon and label are all placed from it.
     */
    RectF cropRect = new RectF();
    /**
     * Shared scratch rect: the done icon's destination while drawing, and the candidate region on
     * each drag event.
     */
    RectF dragRect = new RectF();
    Paint paint;
    Paint textPaint;
    Canvas maskCanvas;
    Rect bounds;
    /**
     * Within one draw pass this holds the measured label size, then the label box, and finally the
     * checkbox icon box.
     */
    Rect textBounds = new Rect();
    /**
     * A copy of the whole label box from the last draw, used for touch hits; until a label has
     * been drawn it stays empty and matches no touch.
     */
    Rect checkboxRect = new Rect();

    // Path cached for different shapes
    Path shapePathRect;
    Path shapePathEllipse;
    Path shapePathRoundRect;
    Path shapePathCircle;
    Path shapePathPolygon;

    // Reusable objects to avoid allocations in onDraw
    PathEffect dashEffect = new DashPathEffect(new float[]{15, 15, 15, 15}, 1);

    // cached path used for drawing current shape
    Path currentPath;

    /**
     * The right and bottom limit, used only when the whole region is moved; left and top are
     * clamped to 0.
     */
    Point maxSize = null;
    boolean showCorners = false;
    String label = null;
    boolean checked = false;

    /**
     * Scratch rect for hit tests during ACTION_DOWN. After the down it holds cropRect as it was
     * when the gesture started, and every later move is measured from it.
     */
    private RectF touchRect = new RectF();

    /**
     * Position of the ACTION_DOWN; each move uses the total offset from here, not the change since
     * the previous event.
     */
    private int downX, downY;
    /**
     * Copy of currentPath taken at ACTION_DOWN; each move transforms this copy afresh, so scaling
     * does not build up across events.
     */
    private Path savedPath = null;
    private int activeHandle = 0; // 0=none, 1=topLeft, 2=top, 3=bottom, 4=left, 5=right, 6=bottomRight, 7=move whole rect, 8=done button, 9=checkbox
    private Matrix transform = new Matrix();
    int cornerLength = ViewDimens.dpToPx(10);
    int cornerInset = ViewDimens.dpToPx(4);
    int handleSize = ViewDimens.dpToPx(40);

    Bitmap doneIcon = null;

    /**
     * Multiplies every colour channel by 0 and adds white, so a bitmap drawn with it comes out
     * white while keeping its own alpha.
     */
    LightingColorFilter tintFilter = new LightingColorFilter(0x00000000, 0xFFFFFFFF);

    Bitmap buffer = null, checkedIcon = null, uncheckedIcon = null;

    // create paths for each shape according to current rect
    private void rebuildShapePath() {
        // Each branch builds its path from bounds through the ShapePaths singleton, stores it in a
        // field and makes it currentPath. The triangle, star and heart are stored in the fields
        // named shapePathRoundRect, shapePathCircle and shapePathPolygon.
        if (shapeType == 0) { // rectangle
            shapePathRect = ShapePaths.getInstance().createRectangle(bounds);
            currentPath = shapePathRect;
            currentPath.close();
        } else if (shapeType == 1) { // circle
            shapePathEllipse = ShapePaths.getInstance().createCircle(bounds, 1);
            currentPath = shapePathEllipse;
            currentPath.close();
        } else if (shapeType == 2) { // triangle
            shapePathRoundRect = ShapePaths.getInstance().createTriangle(bounds, 1f, false);
            currentPath = shapePathRoundRect;
            currentPath.close();
        } else if (shapeType == 3) { // star
            shapePathCircle = ShapePaths.getInstance().createStar(bounds, 1f);
            currentPath = shapePathCircle;
            currentPath.close();
        } else if (shapeType == 4) { // heart
            shapePathPolygon = ShapePaths.getInstance().createHeart(bounds, 1f);
            currentPath = shapePathPolygon;
            currentPath.close();
        }

        // With -1, currentPath and cropRect are left as they were. Otherwise cropRect is replaced
        // by the path's own bounds, so it follows the shape's real extent rather than bounds.
        if (shapeType == -1)
            return;

        // set rect to path bounds if it's a valid shape
        currentPath.computeBounds(cropRect, false);
    }

    public RegionCropView(Context context) {
        super(context);
    }

    // set the bounds and options; always resets to the rectangle shape
    public void setRegion(Point maxSize, Rect bounds, boolean showCorner, String label, boolean checked ) {
        this.shapeType = 0;
        this.maxSize = maxSize;
        this.bounds = bounds;
        showCorners = showCorner;
        this.label = label;
        this.checked = checked;

        // This sets currentPath and cropRect, which drawing and the ACTION_DOWN snapshot both
        // read.
        rebuildShapePath();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {

        if (shapeType == -1)
            return;

        // lazy init paints/canvas
        if (paint == null) {
            // The paints and the offscreen canvas are created on the first frame and reused after
            // that.
            paint = new Paint();
            textPaint = new Paint();
            maskCanvas = new Canvas();
            textPaint.setColor(0xFFFFFFFF);
            textPaint.setTextSize(ViewDimens.dpToPx(16));
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        // The offscreen bitmap is kept in a field and passed to ImageUtils.ensureSize each frame
        // with the view's current size, then bound to maskCanvas.
        buffer = ImageUtils.ensureSize(buffer, getWidth(), getHeight(), true);
        maskCanvas.setBitmap(buffer);

        // Clearing to transparent stops the previous frame's mask and handles from showing
        // through.
        maskCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

        if (currentPath != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xB2000000);
            // INVERSE_WINDING fills everything outside the shape, so the region stays clear while
            // the rest is covered with 0xB2-alpha black, about 70%.
            currentPath.setFillType(Path.FillType.INVERSE_WINDING);
            maskCanvas.drawPath(currentPath, paint);

            // A dark disc of diameter handleSize sits behind the done icon at the region's centre.
            maskCanvas.drawCircle(cropRect.left + cropRect.width() / 2, cropRect.top + cropRect.height() / 2, handleSize / 2, paint);

            if (doneIcon == null)
                doneIcon = ResourceUtil.getBitmap(R.drawable.toolbar_done);

            // dragRect becomes the handleSize square centred on cropRect; onTouchEvent uses the
            // same square as the done button's touch area.
            dragRect.set(cropRect.left + (cropRect.width() - handleSize) / 2, cropRect.top + (cropRect.height() - handleSize) / 2,
                    cropRect.left + (cropRect.width() + handleSize) / 2, cropRect.top + (cropRect.height() + handleSize) / 2);

            paint.setColorFilter(tintFilter);
            maskCanvas.drawBitmap(doneIcon, null, dragRect, paint);
            paint.setColorFilter(null);

            // draw checkbox + label below the done icon
            if (!AndroidUtils.isEmpty(label)) {
                // Label box layout, for example at 1px per dp with a label 60px wide: padding is
                // 12, totalWidth is 5×12+60+2 = 122 and totalHeight is 36. The box is centred
                // horizontally on the region and starts margin below the done icon.
                int padding = ViewDimens.dpToPx(12);
                int margin = ViewDimens.dpToPx(8);

                textPaint.getTextBounds(label, 0, label.length(), textBounds);
                int textWidth = textBounds.width();
                int textHeight = textBounds.height();

                int checkboxSize = padding * 2;
                int totalWidth = padding * 5 + textWidth + ViewDimens.dpToPx(2);
                int totalHeight = padding * 3;

                textBounds.left = (int) (cropRect.left + (cropRect.width() - totalWidth) / 2f);
                textBounds.top = (int) (cropRect.top + cropRect.height() / 2f + handleSize / 2 + margin);
                textBounds.right = textBounds.left + totalWidth;
                textBounds.bottom = textBounds.top + totalHeight;

                // The box is filled with the dim paint, and its full extent becomes checkboxRect,
                // so a tap anywhere on the label counts, not only on the icon.
                maskCanvas.drawRect(textBounds, paint);
                checkboxRect.set(textBounds);

                // draw label text
                maskCanvas.drawText(label, textBounds.left + padding * 4 + (textWidth / 2), textBounds.top + totalHeight / 2 + (textHeight / 3), textPaint);

                // draw checkbox icon
                if (checkedIcon == null) {
                    // Both checkbox bitmaps are loaded together the first time a label is drawn.
                    checkedIcon = ResourceUtil.getBitmap(R.drawable.checkbox_selected);
                    uncheckedIcon = ResourceUtil.getBitmap(R.drawable.checkbox_unselected);
                }

                // The checkbox square is 2×padding on a side, padding in from the box's left edge
                // and 6dp down. The text is centre-aligned at left + 4×padding + textWidth/2, so
                // in the 60px example the icon covers 12..36 and the text 48..108 from the box's
                // left edge.
                textBounds.left += padding;
                textBounds.top += ViewDimens.dpToPx(6);
                textBounds.right = textBounds.left + checkboxSize;
                textBounds.bottom = textBounds.top + checkboxSize;
                maskCanvas.drawBitmap(checked ? checkedIcon : uncheckedIcon, null, textBounds, null);
            }

            // The dashed outline traces the region's bounding rect, not the shape, so for other
            // shapes the dashes enclose the path.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setColor(0xFFFFFFFF);
            paint.setPathEffect(dashEffect);

            maskCanvas.drawRect(cropRect, paint);
            // Solid black tick marks, cornerLength long and cornerInset inside the outline, are
            // drawn only under the same flag that enables handles 1 to 5.
            if (showCorners) {
                paint.setPathEffect(null);
                paint.setColor(0xFF000000);
                paint.setStrokeWidth(8f);
                maskCanvas.drawLine(cropRect.left + cornerInset, cropRect.top + cornerInset, cropRect.left + cornerInset, cropRect.top + cornerInset + cornerLength, paint); // top left vertical
                maskCanvas.drawLine(cropRect.left + cornerInset, cropRect.top + cornerInset, cropRect.left + cornerInset + cornerLength, cropRect.top + cornerInset, paint); // top left horizontal
                maskCanvas.drawLine(cropRect.right - cornerInset, cropRect.bottom - cornerInset, cropRect.right - cornerInset, cropRect.bottom - cornerInset - cornerLength, paint); // bottom right vertical
                maskCanvas.drawLine(cropRect.right - cornerInset, cropRect.bottom - cornerInset, cropRect.right - cornerInset - cornerLength, cropRect.bottom - cornerInset, paint); // bottom right horizontal

                maskCanvas.drawLine(cropRect.left + (cropRect.width() - cornerLength) / 2, cropRect.top + cornerInset, cropRect.left + (cropRect.width() + cornerLength) / 2, cropRect.top + cornerInset, paint); // top
                maskCanvas.drawLine(cropRect.left + (cropRect.width() - cornerLength) / 2, cropRect.bottom - cornerInset, cropRect.left + (cropRect.width() + cornerLength) / 2, cropRect.bottom - cornerInset, paint); // bottom

                maskCanvas.drawLine(cropRect.left + cornerInset, cropRect.top + (cropRect.height() - cornerLength) / 2, cropRect.left + cornerInset, cropRect.top + (cropRect.height() + cornerLength) / 2, paint); // left
                maskCanvas.drawLine(cropRect.right - cornerInset, cropRect.top + (cropRect.height() - cornerLength) / 2, cropRect.right - cornerInset, cropRect.top + (cropRect.height() + cornerLength) / 2, paint); // right
            }
            // The finished frame is copied onto the view canvas in one call; when currentPath is
            // null nothing is drawn.
            canvas.drawBitmap(buffer, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Events with a nonzero action index, such as a second finger going down or up, are
        // consumed and ignored.
        if (ev.getActionIndex() != 0)
            return true;

        // Hit tests run in a fixed order and the first match wins: edge handles (only with
        // showCorners), the bottom-right corner, the centre done button, the label box, then
        // anywhere inside the region. A touch in a handle target that is also inside the region
        // therefore resizes rather than moves.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = (int) ev.getX();
            downY = (int) ev.getY();
            activeHandle = 0;

            try {
                // check handles first
                // top left
                if (showCorners) {
                    // Each handle target is a 2×handleRadius square centred on a corner or edge
                    // midpoint of cropRect, so it reaches handleRadius outside the region as well.
                    touchRect.set(cropRect.left - handleRadius, cropRect.top - handleRadius, cropRect.left + handleRadius, cropRect.top + handleRadius);
                    if (touchRect.contains(downX, downY)) {
                        activeHandle = 1;
                        return true;
                    }
                    // top
                    touchRect.set(cropRect.left + cropRect.width() / 2 - handleRadius, cropRect.top - handleRadius, cropRect.left + cropRect.width() / 2 + handleRadius, cropRect.top + handleRadius);
                    if (touchRect.contains(downX, downY)) {
                        activeHandle = 2;
                        return true;
                    }
                    // bottom
                    touchRect.set(cropRect.left + cropRect.width() / 2 - handleRadius, cropRect.bottom - handleRadius, cropRect.left + cropRect.width() / 2 + handleRadius, cropRect.bottom + handleRadius);
                    if (touchRect.contains(downX, downY)) {
                        activeHandle = 3;
                        return true;
                    }
                    // left
                    touchRect.set(cropRect.left - handleRadius, cropRect.top + cropRect.height() / 2 - handleRadius, cropRect.left + handleRadius, cropRect.top + cropRect.height() / 2 + handleRadius);
                    if (touchRect.contains(downX, downY)) {
                        activeHandle = 4;
                        return true;
                    }
                    // right
                    touchRect.set(cropRect.right - handleRadius, cropRect.top + cropRect.height() / 2 - handleRadius, cropRect.right + handleRadius, cropRect.top + cropRect.height() / 2 + handleRadius);
                    if (touchRect.contains(downX, downY)) {
                        activeHandle = 5;
                        return true;
                    }
                }

                // bottom right
                touchRect.set(cropRect.right - handleRadius, cropRect.bottom - handleRadius, cropRect.right + handleRadius, cropRect.bottom + handleRadius);
                // The bottom-right handle is tested even when showCorners is false, so the region
                // can always be resized from that corner.
                if (touchRect.contains(downX, downY)) {
                    activeHandle = 6;
                    return true;
                }

                // done button in the center
                touchRect.set(cropRect.left + (cropRect.width() - handleSize) / 2, cropRect.top + (cropRect.height() - handleSize) / 2
                        , cropRect.left + (cropRect.width() + handleSize) / 2, cropRect.top + (cropRect.height() + handleSize) / 2);
                if (touchRect.contains(downX, downY)) {
                    activeHandle = 8;
                    return true;
                }

                // checkbox + label area
                if (!AndroidUtils.isEmpty(label) && checkboxRect.contains(downX, downY)) {
                    activeHandle = 9;
                    return true;
                }

                // central: check if inside rect
                touchRect.set(cropRect);
                if (touchRect.contains(downX, downY)) {
                    activeHandle = 7; // dragging the whole rect
                    return true;
                }
            } finally {
                // The finally block runs on every return above and on a miss. Each down therefore
                // stores a fresh copy of currentPath and makes touchRect the gesture's starting
                // rect.
                savedPath = new Path(currentPath);
                touchRect.set(cropRect);
            }

            // touch outside every area
            return true;
        }

        // continue handling move/up/cancel
        if (ev.getAction() == MotionEvent.ACTION_MOVE || ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
            // Handles 8 and 9 are buttons and 0 means the down hit nothing, so only 1 to 7 reshape
            // the region. ACTION_UP and ACTION_CANCEL also take this path and apply the final
            // offset.
            if (activeHandle != 0 && activeHandle != 8 && activeHandle != 9) {
                int curX = (int) ev.getX();
                int curY = (int) ev.getY();

                int dx = curX - downX;
                int dy = curY - downY;

                // Each event starts again from the gesture's starting rect, so dx and dy are total
                // offsets from the down point.
                dragRect.set(touchRect);

                // Example with handleSize 120: a start left of 100 and right of 300, dragged by dx
                // 150, gives left 250. Since 250 + 120 >= 300, left is held at 180, keeping the
                // region at least handleSize wide. The same minimum applies to every edge.
                if (activeHandle == 4 || activeHandle == 1) {
                    dragRect.left += dx;
                    if (dragRect.left + handleSize >= dragRect.right)
                        dragRect.left = dragRect.right - handleSize;
                }
                if (activeHandle == 5 || activeHandle == 6) {
                    dragRect.right += dx;
                    if (dragRect.left + handleSize >= dragRect.right)
                        dragRect.right = dragRect.left + handleSize;
                }
                if (activeHandle == 2 || activeHandle == 1) {
                    dragRect.top += dy;
                    if (dragRect.top + handleSize >= dragRect.bottom)
                        dragRect.top = dragRect.bottom - handleSize;
                }
                if (activeHandle == 3 || activeHandle == 6) {
                    dragRect.bottom += dy;
                    if (dragRect.top + handleSize >= dragRect.bottom)
                        dragRect.bottom = dragRect.top + handleSize;
                }
                if (activeHandle == 7) {
                    // dragging the whole rect: calculate translation from touchRect
                    dragRect.offset(dx, dy);
                    // A move keeps the size and shifts the rect back inside 0..maxSize on each
                    // axis; for example, a left of -20 is offset by 20. A rect wider or taller
                    // than maxSize ends with its right or bottom on the limit.
                    if(dragRect.left < 0)
                        dragRect.offset(-dragRect.left, 0);
                    if(dragRect.top < 0)
                        dragRect.offset(0, -dragRect.top);
                    if(dragRect.right > maxSize.x)
                        dragRect.offset(maxSize.x - dragRect.right, 0);
                    if(dragRect.bottom > maxSize.y)
                        dragRect.offset(0, maxSize.y - dragRect.bottom);
                }

                // compute scale factors
                float sx = activeHandle == 7 ? 1 : dragRect.width() / touchRect.width();
                float sy = activeHandle == 7 ? 1 : dragRect.height() / touchRect.height();

                // build transform: scale about the center of touchRect then map to center of dragRect
                transform.reset();
                // translate so touchRect center is origin, scale, then move to dragRect center
                transform.preTranslate(-(touchRect.left + touchRect.width() / 2f), -(touchRect.top + touchRect.height() / 2f));
                transform.postScale(sx, sy);
                transform.postTranslate(dragRect.left + dragRect.width() / 2, dragRect.top + dragRect.height() / 2);

                // apply transform to saved path (avoid accumulating transforms)
                savedPath.transform(transform, currentPath);

                // update cropRect and repaint
                cropRect.set(dragRect);
                // currentPath now holds the transformed copy of savedPath, which stays unchanged,
                // and cropRect matches dragRect.
                postInvalidate();
                return true;
            }

            // The button handles act only on release and only if the finger is still over the
            // control, so a press that slides off does nothing.
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                if (activeHandle == 8) {
                    touchRect.set(cropRect.left + (cropRect.width() - handleSize) / 2, cropRect.top + (cropRect.height() - handleSize) / 2
                            , cropRect.left + (cropRect.width() + handleSize) / 2, cropRect.top + (cropRect.height() + handleSize) / 2);
                    // The done area is recomputed from cropRect; a release outside it returns
                    // without a redraw.
                    if (!touchRect.contains((int)ev.getX(), (int)ev.getY()))
                        return true;

                    // update cropped result
                    dragRect.set(cropRect);
                    if (regionListener != null) {
                        regionListener.onData(null, cropRect);
                    }
                }

                // checkbox + label area
                if (activeHandle == 9 && checkboxRect.contains((int)ev.getX(), (int)ev.getY())) {
                    checked = !checked;
                }

                postInvalidate();
            }
            return true;
        }
        // Every path returns true, so the view consumes each event it receives.
        return true;
    }

    /**
     * Told about the region when the done button is released over it; when null, no one is
     * notified.
     */
    DataCallback regionListener = null;
    public void setRegionSelected(DataCallback listener) {
        regionListener = listener;
    }

}
