/*
 * Turns touch gestures on a CropEditor into drawn objects: freehand or straight lines, geometric
 * shapes, rectangular copies of the image, mosaic strokes and eraser cuts, plus a fill toggle for
 * an existing object. attach wires in the editor, restores the saved colour, width and sub-types,
 * and hooks the seven menu views, whose tag is the tool mode they select. During a gesture
 * onEditTouch collects points in view coordinates, and onDrawOver/onDrawContent preview them from
 * the same fields. On ACTION_UP the points are mapped through editor.getMatrix() and turned into a
 * shape that goes to editor.addObject. attach must run before any touch, draw or menu call,
 * because those use editor and menuViews, which it sets.
 */
package com.galnono.android.widget.imgwidget;

import app.annotation.BaseShape;
import app.annotation.BitmapCopyShape;
import app.annotation.BitmapShape;
import app.annotation.CurveShape;
import app.annotation.EllipseShape;
import app.annotation.LineShape;
import app.annotation.OvalShape;
import app.annotation.RectShape;
import app.annotation.RoundRectShape;
import app.annotation.SmoothPolylineShape;
import app.annotation.TriangleShape;
import app.clip.ShapePaths;
import app.model.FloatWindowManager;
import app.util2.GraphicsUtils;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ViewDimens;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.galnono.android.FooApp;
import com.galnono.android.AppSettings2;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.ColorSizeDialog;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.fooclasses.SelfDrawView;

import java.util.ArrayList;
import java.util.List;

import editor.CropEditor;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FVImageEditDrawModule extends FrameLayout implements ImageEditPlugin {
    /**
     * Menu slot 0 shows the current colour and width through setValues; tapping it opens the
     * colour/size dialog instead of selecting a tool.
     */
    private SelfDrawView sizeColorView;
    /**
     * Indexed by tool mode; attach stores each index as the view's tag, so the click and
     * long-click handlers recover the mode from the tag.
     */
    protected View[] menuViews = new View[7];
    /**
     * Selection bubble that positionBubbleTask moves under the selected tool once applyIconColors
     * has switched to filter styling.
     */
    CircleImageView roundSelectBg = null;
    // 0: none, 1: copy, 2: line, 3: shape, 4: mosaic, 5: fill, 6: eraser
    protected int toolMode = 2;
    // 0: curve, 1: straight
    private int lineType = 0;
    // 0: rectangle, 1: oval, 2: square, 3: circle, 4: triangle, 5: star, 6: heart, 7: arrow
    private int shapeType = 0;
    private boolean enabled = false;
    /**
     * drawColor and lineWidth are loaded from preferences in attach and changed by the colour/size
     * dialog; lineWidth is in view pixels and is scaled through the editor matrix before it
     * becomes a shape's stroke width.
     */
    private int drawColor = 0;
    private int lineWidth = 0;
    /**
     * When true, the colour dialog gets an outside-click handler that opens the editor's position
     * picker and then reopens the dialog with the picked colour.
     */
    protected boolean showApplyAll = true;

    /**
     * Long-press opens a ChoiceDialog of sub-types for the line tool (tag 2) and the shape tool
     * (tag 3); any other tool consumes the long-press and does nothing. The chosen index is stored
     * directly as lineType or shapeType, so the icon order here must match the numbering in the
     * field comments above (curve 0, straight 1; rectangle 0 through arrow 7).
     */
    private View.OnLongClickListener toolLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View v) {
            final int toolMode = (Integer) v.getTag();
            List<Integer> icon = new ArrayList<>();
            List<String> desc = new ArrayList<>();
            int curMode;
            if (toolMode == 2) {
                icon.add(R.drawable.toolbar_curve);
                desc.add("");
                icon.add(R.drawable.toolbar_straight);
                desc.add("");
                // The current sub-type is passed as the item the dialog starts on.
                curMode = lineType;
            } else if (toolMode == 3) {
                icon.add(R.drawable.toolbar_rectangle);
                desc.add("");
                icon.add(R.drawable.toolbar_oval);
                desc.add("");

                icon.add(R.drawable.toolbar_square);
                desc.add("");
                icon.add(R.drawable.toolbar_circular);
                desc.add("");

                icon.add(R.drawable.toolbar_sharp);
                desc.add("");
                icon.add(R.drawable.toolbar_star);
                desc.add("");

                icon.add(R.drawable.toolbar_heart);
                desc.add("");
                icon.add(R.drawable.toolbar_arrow);
                desc.add("");
                curMode = shapeType;
            } else {
                return true;
            }
            final ChoiceDialog dialog = new ChoiceDialog(FooApp.context, null, FloatWindowManager.getUICreatorOf(FVImageEditDrawModule.this));
            dialog.setChoiceItems(desc, icon, curMode, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog1, int which) {
                    if (toolMode == 2) {
                        // The choice updates the sub-type, redraws the tool's icon for it and is
                        // saved so attach restores it next time.
                        lineType = which;
                        ((SelfDrawView) v).setShape(which, true, iconSize);
                        AppSettings2.getInstance().setIntPref("edit_img_draw_line_type", lineType);
                    } else if (toolMode == 3) {
                        shapeType = which;
                        ((SelfDrawView) v).setShape(which, false, iconSize);
                        AppSettings2.getInstance().setIntPref("edit_img_draw_shape_type", shapeType);
                    }
                    dialog.dismiss();

                    // Picking a sub-type for a tool that is not active also activates it by
                    // replaying the click. The guard matters: clicking the already active tool
                    // again would turn it off in selectTool.
                    if (FVImageEditDrawModule.this.toolMode != toolMode) {
                        toolClickListener.onClick(v);
                    }
                }
            });
            dialog.setIconScaleType(ImageView.ScaleType.CENTER_INSIDE);
            dialog.show();
            return true;
        }
    };

    protected int normalIconColor = ResourceUtil.getColor2(R.color.icon_filter_ff666666);
    protected int selectedIconColor = ResourceUtil.getColor2(R.color.filter_icon_select);
    /**
     * Set by applyIconColors; filterApplied switches setMenuItemSelected from ToggleIcons to the
     * bubble plus colour-filter styling.
     */
    private ColorFilter unselectedColorFilter = null;
    boolean filterApplied = false;
    /**
     * Centres roundSelectBg horizontally under the selected tool. Until that view is laid out
     * (width 0) it re-posts itself every 100 ms. Example: a tool at window x 300 and 80 wide, a
     * 60-wide bubble and this layout at window x 20 give leftMargin = 300 + 40 - 30 - 20 = 290.
     * Any exception is swallowed.
     */
    Runnable positionBubbleTask = new Runnable() {
        @Override
        public void run() {
            try {
                View selectedView = menuViews[toolMode];
                if (selectedView.getWidth() == 0) {
                    selectedView.postDelayed(positionBubbleTask, 100);
                    return;
                }

                FrameLayout.LayoutParams bgLp = (FrameLayout.LayoutParams) roundSelectBg.getLayoutParams();
                int w2 = selectedView.getWidth();
                // location is reused: first it holds the tool's window position, then this
                // layout's, and subtracting the second makes the margin relative to this layout.
                selectedView.getLocationInWindow(location);
                bgLp.leftMargin = location[0] + w2 / 2 - roundSelectBg.getWidth() / 2;
                getLocationInWindow(location);
                bgLp.leftMargin -= location[0];
                roundSelectBg.setLayoutParams(bgLp);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Scratch array for getLocationInWindow, shared by positionBubbleTask.
     */
    int[] location = new int[2];

    private OnClickListener toolClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int toolMode = (Integer) v.getTag();
            selectTool(toolMode);
        }
    };

    /**
     * Does no setup of its own; tools, listeners and settings are wired in attach.
     */
    public FVImageEditDrawModule(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Icon stroke size for setShape: dpToPx(2) plus half of dpToPx(1) in integer division. For
     * example, if dpToPx(1) is 3 and dpToPx(2) is 6, the size is 6 + 1 = 7.
     */
    int iconSize = ViewDimens.dpToPx(2) + ViewDimens.dpToPx(1) / 2;
    /**
     * Opens the colour/size dialog prefilled with w and color. Confirm stores the colour (with
     * alpha) and the width, refreshes slot 0, saves both, and restyles the editor's selected
     * object unless it is a BitmapCopyShape or a BitmapShape. The outside-click path can re-enter
     * this method with a picked colour.
     */
    private void showSizeColorDialog(int w, int color) {
        final ColorSizeDialog dialog = new ColorSizeDialog(FooApp.context, null, FloatWindowManager.getUICreatorOf(FVImageEditDrawModule.this));
        dialog.setDefaultNegativeButton();
        dialog.setPositiveButton(StringResources.button_confirm, new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                drawColor = dialog.getColorWithAlpha();
                lineWidth = dialog.getLineWidth();
                sizeColorView.setValues(drawColor, lineWidth, null);
                AppSettings2.getInstance().setIntPref("edit_img_draw_color", drawColor);
                AppSettings2.getInstance().setIntPref("edit_img_draw_line_width", lineWidth);
                BaseShape selectedObject = editor.getSelectedObject();
                // Colour, scale and commit are applied in that order, then the view is
                // invalidated, so the change is both recorded and shown.
                if (selectedObject != null && !(selectedObject instanceof BitmapCopyShape) && !(selectedObject instanceof BitmapShape)) {
                    selectedObject.setColor(drawColor);
                    editor.scaleObject(selectedObject, lineWidth);
                    editor.commitObject(selectedObject);
                    editor.invalidateView();
                }
            }
        });
        dialog.setSmallBottomBtnStyle();
        dialog.setTextMode(false);
        dialog.setLineWidth(w);
        dialog.setColor(color);

        if (showApplyAll) {
            dialog.setOutsizeClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Width and colour are captured in finals before the picker runs, so the
                    // reopened dialog keeps the chosen width and can fall back to the dialog's
                    // colour.
                    final int w = dialog.getLineWidth();
                    final int defaultColor = dialog.getColorWithAlpha();
                    editor.showPositionPicker(new callback.DataCallback() {

                        @Override
                        public void onData(Object key, Object data) {
                            int c = (Integer) data;
                            // A picked value of 0 is replaced by the colour the dialog held.
                            if (c == 0) {
                                c = defaultColor;
                            }
                            showSizeColorDialog(w, c);
                        }
                    });
                }
            });
        }

        dialog.show();
    }

    @Override
    public boolean setActive(boolean active, final Runnable onClear) {

        boolean suc = true;
        if (!active || toolMode == 0) {
            editor.setDrawMode(false);
            try {
                mosaicBitmap = null;
            } catch (Throwable e) {
            }
        } else {
            editor.setDrawMode(true);
        }
        return suc;
    }

    /**
     * startPoint and endPoint track straight-line, shape and copy drags. They hold view
     * coordinates while dragging and are overwritten with matrix-mapped coordinates at ACTION_UP.
     * points tracks freehand, mosaic and eraser strokes.
     */
    Point startPoint, endPoint;
    ArrayList<Point> points = new ArrayList<>();
    /**
     * Reused for previews and final strokes; every builder resets it first.
     */
    Path path = new Path();
    /**
     * Timestamp of ACTION_DOWN, compared at ACTION_UP against the 120 ms threshold.
     */
    long pressTime = 0;


    /**
     * Scratch rectangles reused by both touch handling and preview drawing; their contents only
     * hold meaning right after being set.
     */
    RectF bounds = new RectF();
    Rect clipRect = new Rect();

    @Override
    public boolean onEditTouch(MotionEvent event) {
        try {
            if (toolMode == 0) {
                return false;
            }

            // A cancelled gesture is discarded, and invalidating clears its preview.
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                endPoint = startPoint = null;
                points.clear();
                editor.invalidateView();
                return true;
            }

            if (event.getActionIndex() != 0) {
                return true; // multi-finger events are not handled
            }

            BaseShape newShape = null;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                pressTime = System.currentTimeMillis();
                // && binds tighter than ||, so this means a curve line, or mosaic, or eraser.
                if (toolMode == 2 && lineType == 0 || toolMode == 4 || toolMode == 6) {
                    points.clear();
                    points.add(new Point((int) event.getX(), (int) event.getY()));
                    if (toolMode == 4) {
                        try {
                            // The mosaic tool renders the editor into mosaicBitmap at the editor's
                            // size, reusing the bitmap through ensureSize; the preview shader and
                            // the final stroke both sample it. If this fails, mosaicBitmap keeps
                            // its previous value, and a null value skips the mosaic branch at
                            // ACTION_UP.
                            Point s = editor.getSize();
                            mosaicBitmap = ImageUtils.ensureSize(mosaicBitmap, s.x, s.y, true);
                            editor.renderToBitmap(mosaicBitmap);
                        } catch (Throwable e) {
                        }
                    }
                } else if (toolMode == 3 || toolMode == 1 || (toolMode == 2 && lineType == 1)) {
                    startPoint = new Point((int) event.getX(), (int) event.getY());
                    if (toolMode == 1) {
                        // The copy tool enables drawing at press; it is disabled again after the
                        // region is captured at ACTION_UP.
                        editor.setDrawingEnabled(true);
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (toolMode == 2 && lineType == 0 || toolMode == 4 || toolMode == 6) {
                    points.add(new Point((int) event.getX(), (int) event.getY()));
                } else if (toolMode == 3 || toolMode == 1 || (toolMode == 2 && lineType == 1)) {
                    endPoint = new Point((int) event.getX(), (int) event.getY());
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                long now = System.currentTimeMillis();
                // Maps view touch coordinates into the coordinates that stored shapes use.
                Matrix m = editor.getMatrix();
                RectF bound = new RectF();
                GraphicsUtils.getBounds(points, bound);

                // a short tap still counts when the stroke has moved far enough
                boolean isKeepShape = now - pressTime > 120;
                // Example: a 80 ms tap is still kept when it recorded more than two points
                // spanning more than the touch slop on either axis.
                if (!isKeepShape && points.size() > 2 && (bound.width() > ViewDimens.getTouchSlop() || bound.height() > ViewDimens.getTouchSlop())) {
                    isKeepShape = true;
                }
                // For curves and the eraser, the last point is appended and all points are mapped
                // through m in one mapPoints call. Mapped values feed the path and are written
                // back (truncated to int) into the Point objects. A curve becomes a
                // SmoothPolylineShape from those points. The eraser passes the path bounds as the
                // clip and a width of 4×lineWidth scaled by the matrix: lineWidth 5 at scale 2
                // gives a 20×20 box mapped to 40.
                if ((toolMode == 2 && lineType == 0 || toolMode == 6) && isKeepShape) {
                    points.add(new Point((int) event.getX(), (int) event.getY()));
                    float[] pointf = new float[points.size() * 2];
                    float[] pointmatrixf = new float[points.size() * 2];

                    for (int i = 0; i < points.size(); i++) {
                        pointf[i * 2] = points.get(i).x;
                        pointf[i * 2 + 1] = points.get(i).y;
                    }
                    m.mapPoints(pointmatrixf, pointf);
                    path.reset();
                    for (int i = 0; i < points.size(); i++) {
                        if (i == 0) {
                            path.moveTo(pointmatrixf[i * 2], pointmatrixf[i * 2 + 1]);
                        } else {
                            path.lineTo(pointmatrixf[i * 2], pointmatrixf[i * 2 + 1]);
                        }
                        points.get(i).x = (int) pointmatrixf[i * 2];
                        points.get(i).y = (int) pointmatrixf[i * 2 + 1];
                    }
                    if (toolMode == 2) {
                        newShape = new SmoothPolylineShape(editor, points);
                    } else if (toolMode == 6) {
                        path.computeBounds(bounds, true);
                        bounds.round(clipRect);
                        bounds.set(0, 0, lineWidth * 4, lineWidth * 4);
                        m.mapRect(bounds);
                        editor.eraseRegion(clipRect, path, bounds.width());
                    }
                    points.clear();
                } else if (toolMode == 4 && isKeepShape && mosaicBitmap != null) {
                    points.add(new Point((int) event.getX(), (int) event.getY()));
                    // Stroke width is 6×lineWidth, the same as the mosaic preview.
                    int w = lineWidth * (toolMode == 4 ? 6 : 4);
                    GraphicsUtils.getBounds(points, bounds);
                    bounds.round(clipRect);
                    // grow the clip by the stroke width on each side, limited by the bitmap edges
                    int padLeft = clipRect.left < w ? clipRect.left : w;
                    int padTop = clipRect.top < w ? clipRect.top : w;
                    // Example with w 30 on a 1000-wide bitmap: left 12 gives padLeft 12 (left
                    // becomes 0), and right 990 gives padRight 10 (right becomes 1000).
                    int padRight = mosaicBitmap.getWidth() - clipRect.right < w ? mosaicBitmap.getWidth() - clipRect.right : w;
                    int padBottom = mosaicBitmap.getHeight() - clipRect.bottom < w ? mosaicBitmap.getHeight() - clipRect.bottom : w;
                    clipRect.left -= padLeft;
                    clipRect.top -= padTop;
                    clipRect.right += padRight;
                    clipRect.bottom += padBottom;

                    // At 90 or 270 degrees the output bitmap swaps width and height.
                    boolean isRotated = editor.getRotation() == 90 || editor.getRotation() == 270;

                    Bitmap b = Bitmap.createBitmap(isRotated ? clipRect.height() : clipRect.width(),
                            isRotated ?  clipRect.width() : clipRect.height(),
                            Bitmap.Config.ARGB_4444);
                    // b1 is the snapshot cropped to the padded clip; the CLAMP shader over it
                    // paints snapshot pixels wherever the stroke passes.
                    Bitmap b1 = Bitmap.createBitmap(mosaicBitmap, clipRect.left, clipRect.top, clipRect.width(), clipRect.height());

                    Canvas newCanvas = new Canvas(b);
                    // The canvas is turned about its centre by the negative editor rotation, then
                    // shifted back by half of the unrotated clip size, which is swapped at 90/270.
                    // Example: a 100×40 clip at 90 gives a 40×100 bitmap; translate (20,50),
                    // rotate -90, translate (-50,-20) centres the clip drawing in it.
                    if (editor.getRotation() != 0) {
                        newCanvas.translate( newCanvas.getWidth() / 2, newCanvas.getHeight() / 2);
                        newCanvas.rotate(-editor.getRotation(), 0, 0);
                        if (isRotated) {
                            newCanvas.translate(-newCanvas.getHeight() / 2, -newCanvas.getWidth() / 2);
                        } else {
                            newCanvas.translate(-newCanvas.getWidth() / 2, -newCanvas.getHeight() / 2);
                        }
                    }
                    Paint p = new Paint();
                    p.setStrokeWidth(w);
                    p.setShader(new BitmapShader(b1, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                    p.setStyle(Paint.Style.STROKE);
                    p.setAntiAlias(true);
                    p.setStrokeJoin(Paint.Join.ROUND);
                    p.setStrokeCap(Paint.Cap.ROUND);

                    path.reset();
                    // The stroke uses the unmapped view points offset by the clip origin, so it
                    // lines up with b1's pixels.
                    path.moveTo(points.get(0).x - clipRect.left, points.get(0).y - clipRect.top);
                    for (int i = 1; i < points.size(); i++) {
                        path.lineTo(points.get(i).x - clipRect.left, points.get(i).y - clipRect.top);
                    }
                    newCanvas.drawPath(path, p);

                    // The clip is then mapped through the matrix to give the destination rectangle
                    // of the BitmapShape.
                    bounds.set(clipRect);
                    m = editor.getMatrix();
                    m.mapRect(bounds);
                    bounds.round(clipRect);

                    newShape = new BitmapShape(editor, b, clipRect);
                } else if (toolMode == 3 || toolMode == 1 || (toolMode == 2 && lineType == 1)) {
                    endPoint = new Point((int) event.getX(), (int) event.getY());
                    // Unlike freehand strokes, a drag here must both last over 120 ms and move at
                    // least the touch slop on one axis; a quick tap never makes a shape.
                    boolean hasValidRect = now - pressTime > 120 && (Math.abs(endPoint.x - startPoint.x) >= ViewDimens.getTouchSlop() || Math.abs(endPoint.y - startPoint.y) >=  ViewDimens.getTouchSlop());
                    Bitmap b = null;
                    if (m != null && hasValidRect) {
                        float[] pointf = new float[4];
                        float[] pointmatrixf = new float[4];

                        if (toolMode == 3) {
                            // square, circle, star and heart keep equal width and height
                            if (shapeType == 2 || shapeType == 3 || shapeType == 5 || shapeType == 6) {
                                // Example: start (10,10), end (110,50): offsetx 100 > offsety 40,
                                // so end.x becomes 50, giving a 40×40 box in the drag's direction.
                                int offsetx = Math.abs(endPoint.x - startPoint.x);
                                int offsety = Math.abs(endPoint.y - startPoint.y);
                                if (offsetx > offsety) {
                                    endPoint.x = endPoint.x > startPoint.x ? startPoint.x + offsety : startPoint.x - offsety;
                                } else {
                                    endPoint.y = endPoint.y > startPoint.y ? startPoint.y + offsetx : startPoint.y - offsetx;
                                }
                            }
                        }
                        if (toolMode == 1) {
                            // the copy area is ordered top-left to bottom-right whatever the drag direction
                            Rect sorted = new Rect(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
                            sorted.sort();
                            startPoint.set(sorted.left, sorted.top);
                            endPoint.set(sorted.right, sorted.bottom);
                        }
                        pointf[0] = startPoint.x;
                        pointf[1] = startPoint.y;
                        pointf[2] = endPoint.x;
                        pointf[3] = endPoint.y;

                        if (toolMode == 1) {
                            // The capture rectangle is inset by lineWidth on each side in view
                            // coordinates, before mapping. A drag from (0,0) to (100,80) with
                            // lineWidth 5 captures (5,5,95,75).
                            Rect rect = new Rect(startPoint.x + lineWidth, startPoint.y + lineWidth, endPoint.x - lineWidth, endPoint.y - lineWidth);
                            b = editor.getEditBitmap(rect);
                            editor.setDrawingEnabled(false);
                        }

                        m.mapPoints(pointmatrixf, pointf);
                        // Arrows (7) and straight lines keep their start-to-end order because
                        // direction matters. Other shapes and copies are reordered to min/max
                        // after mapping, since a rotating or flipping matrix can swap corner
                        // order.
                        if ((toolMode == 3 && shapeType != 7) || toolMode == 1) {
                            startPoint.x = (int) (pointmatrixf[0] < pointmatrixf[2] ? pointmatrixf[0] : pointmatrixf[2]);
                            startPoint.y = (int) (pointmatrixf[1] < pointmatrixf[3] ? pointmatrixf[1] : pointmatrixf[3]);
                            endPoint.x = (int) (pointmatrixf[0] < pointmatrixf[2] ? pointmatrixf[2] : pointmatrixf[0]);
                            endPoint.y = (int) (pointmatrixf[1] < pointmatrixf[3] ? pointmatrixf[3] : pointmatrixf[1]);
                        } else {
                            startPoint.x = (int) pointmatrixf[0];
                            startPoint.y = (int) pointmatrixf[1];
                            endPoint.x = (int) pointmatrixf[2];
                            endPoint.y = (int) pointmatrixf[3];
                        }
                    }

                    if (hasValidRect) {

                        if (toolMode == 3 || toolMode == 1) {
                            if (toolMode == 1) {
                                // The copy's rectangle is inset by lineWidth scaled through the
                                // matrix, matching the inset used for the capture in view
                                // coordinates.
                                RectF bound2 = new RectF(0, 0, lineWidth, lineWidth);
                                m.mapRect(bound2);
                                int w = (int) bound2.width();
                                Rect rect = new Rect(startPoint.x + w, startPoint.y + w, endPoint.x - w, endPoint.y - w);
                                newShape = new BitmapCopyShape(editor, b, rect);
                                newShape.setRotation(editor.getRotation());
                            } else if (shapeType == 0 || shapeType == 2) {
                                newShape = new RectShape(editor, startPoint.x, startPoint.y, endPoint.x, endPoint.y);
                            } else if (shapeType == 1 || shapeType == 3) {
                                newShape = new OvalShape(editor, startPoint.x, startPoint.y, endPoint.x, endPoint.y);
                            } else if (shapeType == 4) {
                                newShape = new TriangleShape(editor, startPoint.x, startPoint.y, endPoint.x, endPoint.y);
                            } else if (shapeType == 5) {
                                newShape = new RoundRectShape(editor, new Rect(startPoint.x, startPoint.y, endPoint.x, endPoint.y));
                            } else if (shapeType == 6) {
                                newShape = new EllipseShape(editor,new Rect(startPoint.x, startPoint.y, endPoint.x, endPoint.y));
                            } else if (shapeType == 7) {
                                newShape = new CurveShape(editor, startPoint, endPoint);
                            }
                        } else {
                            newShape = new LineShape(editor, startPoint, endPoint);
                        }
                    }
                }


                // Each new shape gets the current colour, plus a stroke width equal to lineWidth
                // scaled by the matrix: lineWidth 6 at scale 0.5 becomes 3.
                if (newShape != null) {
                    newShape.setColor(drawColor);
                    RectF bound2 = new RectF(0, 0, lineWidth, lineWidth);
                    editor.getMatrix().mapRect(bound2);
                    newShape.setStrokeWidth(bound2.width());

                    editor.addObject(newShape);
                }
                // Gesture state is reset whether or not a shape was made.
                points.clear();
                path.reset();
                startPoint = endPoint = null;
            }
            // Invalidating after every handled event keeps the preview following the finger.
            editor.invalidateView();
        } catch (Exception e) {
            LogUtil.logErrorThrowable("EEE", "draw module exception", e);
        }

        return true;
    }

    /**
     * Set by attach; null until then.
     */
    CropEditor editor;
    @Override
    public void attach(CropEditor layer) {
        editor = layer;

        lineType = AppSettings2.getInstance().getIntPref("edit_img_draw_line_type", 0);
        shapeType = AppSettings2.getInstance().getIntPref("edit_img_draw_shape_type", 0);
        drawColor = AppSettings2.getInstance().getIntPref("edit_img_draw_color", ResourceUtil.getColor2(R.color.text_warning));
        lineWidth = AppSettings2.getInstance().getIntPref("edit_img_draw_line_width", ViewDimens.dpToPx(3));

        roundSelectBg = (CircleImageView) findViewById(R.id.foo_widget_image_menu_edit_round_select_bg);

        menuViews[0] = sizeColorView = (SelfDrawView) findViewById(R.id.foo_widget_image_menu_edit_size_color_setting);
        menuViews[1] = findViewById(R.id.foo_widget_image_menu_edit_selcopy);
        menuViews[2] = findViewById(R.id.foo_widget_image_menu_edit_draw_line);
        ((SelfDrawView) menuViews[2]).setShape(lineType, true, iconSize);
        ((SelfDrawView) menuViews[2]).setCornerMark(true, normalIconColor);
        menuViews[3] = findViewById(R.id.foo_widget_image_menu_edit_draw_shape);
        ((SelfDrawView) menuViews[3]).setShape(shapeType, false, iconSize);
        ((SelfDrawView) menuViews[3]).setCornerMark(true, normalIconColor);
        menuViews[4] = findViewById(R.id.foo_widget_image_menu_edit_mosaic);
        menuViews[5] = findViewById(R.id.foo_widget_image_menu_edit_fill);
        menuViews[6] = findViewById(R.id.foo_widget_image_menu_edit_eraser);
        // The tag is the menu index, which the click handlers read back as the tool mode.
        for (int i = 0; i < this.menuViews.length; i++) {
            menuViews[i].setTag(i);
            menuViews[i].setOnClickListener(toolClickListener);
            menuViews[i].setOnLongClickListener(toolLongClickListener);
        }
        toolMode = 2;
        setMenuItemSelected(this.menuViews[toolMode], true);
        editor.setDrawMode(true);
        sizeColorView.setValues(drawColor, lineWidth, null);
    }

    @Override
    public void onRelease() {
        try {
            mosaicBitmap = null;
        } catch (Throwable e) {
        }
    }

    /**
     * Created on first draw; width, colour, xfermode and shader are set again on every call
     * because the paint is shared by all tools.
     */
    Paint previewPaint = null;
    PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    /**
     * True only inside onDrawContent, so the mosaic preview appears only from that entry point,
     * while other tools preview from both.
     */
    boolean drawingPreview = false;

    @Override
    public void onDrawContent(Canvas canvas) {
        drawingPreview = true;
        onDrawOver(canvas);
        drawingPreview = false;
    }

    @Override
    public void onDrawOver(Canvas canvas) {
        if (previewPaint == null) {
            previewPaint = new Paint();
            previewPaint.setStyle(Paint.Style.STROKE);
            previewPaint.setAntiAlias(true);
        }
        previewPaint.setStrokeWidth(lineWidth);
        previewPaint.setColor(drawColor);

        previewPaint.setXfermode(null);
        if (toolMode != 4) {
            previewPaint.setShader(null);
        }

        if ((toolMode == 2 && lineType == 0) || (toolMode == 4 && drawingPreview)
                || toolMode == 6) {
            previewPaint.setStrokeJoin(Paint.Join.ROUND);
            previewPaint.setStrokeCap(Paint.Cap.ROUND);

            // With two or fewer points nothing is drawn and the shader is cleared, so it is
            // rebuilt from the current snapshot early in each stroke.
            if (toolMode == 4 && mosaicBitmap != null) {
                if (points.size() <= 2) {
                    previewPaint.setShader(null);
                    previewPaint.setStrokeWidth(lineWidth);
                    return;
                }

                if (previewPaint.getShader() == null) {
                    previewPaint.setShader(new BitmapShader(mosaicBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                }
                int w = lineWidth * (toolMode == 4 ? 6 : 4);
                previewPaint.setStrokeWidth(w);
            } else if (toolMode == 6) {
                // The eraser preview clears pixels at 4×lineWidth, the same unscaled width the
                // eraser passes to eraseRegion.
                previewPaint.setXfermode(clearMode);
                previewPaint.setStrokeWidth(lineWidth * 4);
            }

            if (points.size() > 1) {
                path.reset();
                path.moveTo(points.get(0).x, points.get(0).y);
                for (int i = 1; i < points.size(); i++) {
                    path.lineTo(points.get(i).x, points.get(i).y);
                }
                canvas.drawPath(path, previewPaint);
            }
        } else if ((toolMode == 3 || toolMode == 1 || (toolMode == 2 && lineType == 1))
                && startPoint != null && endPoint != null) {
            previewPaint.setStrokeJoin(Paint.Join.MITER);
            previewPaint.setStrokeCap(Paint.Cap.SQUARE);
            if (toolMode == 3 || toolMode == 1) {
                if (shapeType == 0 || toolMode == 1) {
                    GraphicsUtils.setClampedRectF(bounds, startPoint.x, startPoint.y, endPoint.x, endPoint.y);
                    canvas.drawRect(bounds, previewPaint);
                } else if (shapeType == 1) {
                    GraphicsUtils.setClampedRectF(bounds, startPoint.x, startPoint.y, endPoint.x, endPoint.y);
                    canvas.drawOval(bounds, previewPaint);
                } else if (shapeType == 2 || shapeType == 3 || shapeType == 5) {
                    int offsetx = Math.abs(endPoint.x - startPoint.x);
                    int offsety = Math.abs(endPoint.y - startPoint.y);
                    if (offsetx > offsety) {
                        endPoint.x = endPoint.x > startPoint.x ? startPoint.x + offsety : startPoint.x - offsety;
                    } else {
                        endPoint.y = endPoint.y > startPoint.y ? startPoint.y + offsetx : startPoint.y - offsetx;
                    }
                    GraphicsUtils.setClampedRectF(bounds, startPoint.x, startPoint.y, endPoint.x, endPoint.y);
                    if (shapeType == 2) {
                        canvas.drawRect(bounds, previewPaint);
                    } else if (shapeType == 3) {
                        canvas.drawOval(bounds, previewPaint);
                    } else if (shapeType == 5) {
                        bounds.round(clipRect);
                        Path p = ShapePaths.getInstance().createStar(clipRect, 1);
                        canvas.drawPath(p, previewPaint);
                    }
                } else if (shapeType == 4) {
                    GraphicsUtils.setClampedRectF(bounds, startPoint.x, startPoint.y, endPoint.x, endPoint.y);
                    // Triangle outline: the apex is at the top centre and the base runs along the
                    // bottom edge.
                    canvas.drawLine(bounds.left + bounds.width() / 2, bounds.top, bounds.left, bounds.bottom, previewPaint);
                    canvas.drawLine(bounds.left + bounds.width() / 2, bounds.top, bounds.right, bounds.bottom, previewPaint);
                    canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, previewPaint);
                } else if (shapeType == 6) {
                    GraphicsUtils.setClampedRectF(bounds, startPoint.x, startPoint.y, endPoint.x, endPoint.y);
                    bounds.round(clipRect);
                    Path p = ShapePaths.getInstance().createHeart(clipRect, 1);
                    canvas.drawPath(p, previewPaint);
                } else if (shapeType == 7) {
                    Path p = ShapePaths.getInstance().createArrow(startPoint, endPoint);
                    canvas.drawPath(p, previewPaint);
                }

            } else {
                // Straight-line tool preview.
                canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, previewPaint);
            }
        }
    }

    Paint bitmapPaint = new Paint();
    /**
     * Snapshot of the edited image for the mosaic tool; made at ACTION_DOWN and dropped on
     * deactivation, on release and when switching to another tool.
     */
    Bitmap mosaicBitmap = null;

    /**
     * Acts only in fill mode: toggles the object's fill, commits it and redraws.
     */
    public void fillObject(BaseShape dstObj) {
        if (toolMode == 5) {
            dstObj.toggleFilled();
            editor.commitObject(dstObj);
            editor.invalidateView();
        }
    }

    /**
     * Index 0 opens the colour dialog without changing tools. Choosing the active tool again turns
     * it off (mode 0, draw mode off). Otherwise the highlight moves and draw mode turns on. The
     * selection is cleared when there was one or when the eraser is chosen. The mosaic snapshot is
     * dropped unless mosaic is chosen. Choosing fill toggles the fill of the selected object at
     * once.
     */
    public void selectTool(int index) {
        if (index == 0) {
            showSizeColorDialog(lineWidth, drawColor);
            return;
        }

        if (toolMode == index) {
            setMenuItemSelected(menuViews[toolMode], false);
            toolMode = 0;
            editor.setDrawMode(false);
            return;
        }
        editor.setDrawMode(true);
        if (toolMode != 0) {
            setMenuItemSelected(menuViews[toolMode], false);
        }
        toolMode = index;
        setMenuItemSelected(this.menuViews[toolMode], true);

        if (editor.getSelectedObject() != null || toolMode == 6) {
            editor.selectAt(-1, -1);
            editor.invalidateView();
        }
        if (toolMode != 4) {
            if (mosaicBitmap != null) {
                try {
                    mosaicBitmap = null;
                } catch (Throwable e) {
                }
            }
        }
        LogUtil.logError("EEE", "onTouch, current sel:" + toolMode);

        if (toolMode == 5) {
            if (editor.getSelectedObject() != null) {
                LogUtil.logError("EEE", "selectObject fill");
                editor.getSelectedObject().toggleFilled();
            } else {
                LogUtil.logError("EEE", "no selectObject to fill");
            }
        }
    }


    /**
     * Switches to filter styling: all items are unselected, the bubble is shown and themed, and
     * the current tool is reselected so the bubble moves under it.
     */
    public void applyIconColors(int selected, int unselected) {
        this.selectedIconColor = selected;
        this.normalIconColor = unselected;
        unselectedColorFilter = new PorterDuffColorFilter(unselected, PorterDuff.Mode.SRC_IN);
        filterApplied = true;

        for (int i = 0; i < this.menuViews.length; i++) {
            setMenuItemSelected(this.menuViews[i], false);
        }

        roundSelectBg.setVisibility(VISIBLE);
        roundSelectBg.setBgByTheme(true, 0xff0288d1);
        setMenuItemSelected(this.menuViews[toolMode], true);
    }

    /**
     * Without applied filters, selection is shown by ToggleIcons. With them, the background is
     * cleared and the bubble is placed under the selected item; SelfDrawView items also get
     * selection colours and, when filtered, the colour filter and corner mark.
     */
    protected void setMenuItemSelected(final View view, boolean selected) {
        if (!filterApplied) {
            ToggleIcons.setToggled(view, selected);
        } else {
            view.setBackgroundColor(0);
            if (selected) {
                // Runs at once; it re-posts itself if the view has not been laid out yet.
                positionBubbleTask.run();
            }
        }
        if (view instanceof SelfDrawView) {
            ((SelfDrawView) view).setSelectionColors(selected, selectedIconColor, normalIconColor);
            if (filterApplied) {
                ((SelfDrawView) view).setUnselectedColorFilter(unselectedColorFilter);
                ((SelfDrawView) view).setCornerMark(true, selectedIconColor);
            }
        }
        view.invalidate();
    }

}
