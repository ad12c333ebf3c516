/*
 * Shows a zoomable image and hosts an editor over it, with lazily inflated edit modules, shapes
 * drawn on the image, undo and redo, and saving back to a file. Touches on the image go to
 * editTouchListener, which lets the active module act first and otherwise moves, rotates, scales
 * or deletes the selected shape. editDrawListener paints the module layers, the shapes in
 * drawObjects with their eraser strokes, the selection frame with its handles, and an optional
 * overlay. EditController holds the shared edit state (a step counter with a redo mark, the
 * selected shape, a dirty flag) and is the interface the modules call back into. Saving either
 * streams the source file in strips through a native JPEG or PNG writer on the work thread, or
 * redraws the in-memory bitmap, then clears the edits on the main thread; initViews must run
 * before any other call, and enterPaintMode needs the draw module that setEditMode(true) creates.
 */
package com.galnono.android.widget.imgwidget;

import app.annotation.BaseShape;
import app.annotation.BitmapShape;
import app.annotation.CurveShape;
import app.annotation.EllipseShape;
import app.annotation.LineShape;
import app.annotation.OvalShape;
import annotation.OverlayRenderer;
import app.annotation.RectShape;
import app.annotation.RoundRectShape;
import app.annotation.ShapeStyle;
import app.annotation.SmoothPolylineShape;
import app.annotation.TextShape;
import app.annotation.TextStyle;
import app.annotation.TriangleShape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import callback.DataCallback;
import callback.DismissListener;
import callback.LocationListener2;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.fooclasses.MenuFrameLayout;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.fooclasses.SelfDrawView;
import com.galnono.android.utils.FVJpgWriter;
import com.galnono.android.utils.FVPngWriter;
import com.galnono.android.utils.NativeUtils;
import com.galnono.android.utils.OpenCV;
import com.galnono.android.widget.Destroyable;
import com.galnono.android.widget.PositionPicker;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import app.media.FileScanner;

import app.util2.AndroidUtils;
import app.util2.FileTypes;
import app.util2.GraphicsUtils;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import app.util2.WatermarkHelper;

import app.theme.ThemeLayoutInflater;
import app.monitor.ActionHandler;
import app.item.FileItem2;
import app.view.ExitListener;
import app.model.FloatWindow;
import app.model.FloatWindowManager;
import editor.CropEditor;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FVImageWidget extends FrameLayout implements Destroyable {
    LargeZoomImageView imageView;
    private View progressView;
    private View editTitleLine;
    private boolean initialized;
    private LinearLayout editMenus;
    private LinearLayout editTitleBar;
    private LinearLayout inputContainer;
    private LinearLayout paintTitleBar;
    private FrameLayout subMenus;
    MenuImageView undoButton;
    MenuImageView redoButton;
    MenuImageView saveButton;
    private MenuImageView settingButton;
    private MenuImageView backButton;
    private CircleImageView bkSwitch;
    private CircleImageView paintBackButton;
    private CircleImageView paintRedoButton;
    private CircleImageView paintUndoButton;
    private CircleImageView paintClearButton;
    private CircleImageView minWindowButton;
    CircleImageView menuSwitch;
    ImageView aiExplainImage;
    private ImageView inputDoneButton;
    TextView filenameView;
    private EditText inputEditText = null;
    private TextView inputMeasureText = null;
    /**
     * Bit flags read with TextStyle.hasFlag while the text input is edited; set from the
     * styleFlags argument of showTextInput.
     */
    private int textStyleFlags = 0;
    /**
     * Receives the placed rect and the typed text when input is confirmed, or an empty Rect and ""
     * when a touch outside the input closes it. It is not cleared after use.
     */
    DataCallback textInputCallback = null;
    /**
     * True while a save started from confirmExit or its dialog is running; failure, discarding or
     * loading a new image sets it back to false.
     */
    public boolean pendingSave = false;
    /**
     * Set to true each time saveEdited starts a save.
     */
    public boolean contentDirty = false;
    public boolean exitPending = false;
    /**
     * Set when the explain image is tapped in paint mode, just before the exit path runs through
     * the back button.
     */
    public boolean aiExplainRequested = false;
    /**
     * Created by refreshOverlay only while WatermarkHelper allows it; drawOverlay paints it on
     * screen and doSave paints its mask into every saved strip.
     */
    OverlayRenderer overlayRenderer = null;
    /**
     * Each menu icon carries its own slot index as an Integer tag, set in initViews, so one
     * listener serves all six icons.
     */
    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int index = (Integer) view.getTag();
            FVImageWidget.this.switchModule(index);
        }
    };
    /**
     * -1 until switchModule runs for the first time; afterwards it indexes both modules and
     * menuIcons.
     */
    private int activeModuleIndex = -1;
    /**
     * Six slots kept in step with modules: the icon at an index opens the module at the same
     * index.
     */
    private ImageView[] menuIcons = new ImageView[6];
    /**
     * Filled lazily by createModule; slot 2 stays null because createModule has no layout for it
     * and its icon is hidden.
     */
    private ImageEditPlugin[] modules = new ImageEditPlugin[6];
    /**
     * Scratch array for the image view's screen position, filled in showPositionPicker.
     */
    int[] location = new int[2];
    int fileMultiMenuHeight = (int) ResourceUtil.getDimension2(R.dimen.file_multi_menu_height);
    int toolbarTopHeight = (int) ResourceUtil.getDimension2(R.dimen.toolbar_top_height);
    /**
     * True when the loaded path is a PNG or WebP file; the save paths then prefer the PNG writer
     * if it is ready.
     */
    boolean useAltSave = false;
    /**
     * Receives taps on the image only while edit mode is off.
     */
    View.OnClickListener pictureClickListener = null;
    public boolean destroyed = false;
    /**
     * Keeps the start values of a gesture between ACTION_DOWN and the following MOVE, UP or CANCEL
     * events, so each move is computed from the start, not from the last move.
     */
    private EditTouchListener editTouchListener = new EditTouchListener() {
        int startX;
        int startY;
        int startRotation;
        float startScale;
        float startStrokeWidth;
        float startWidth;
        float[] downPoint = new float[2];
        float[] movePoint = new float[2];
        float[] centerPoint = new float[2];
        RectF r = new RectF();
        Matrix tmpMatrix = new Matrix();

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent, int mode) {
            FVImageWidget widget = FVImageWidget.this;
            // In paint mode the first touch while the expanded menus are showing collapses them
            // back to the menu switch and explain image, the same state enterPaintMode sets up.
            if (widget.paintMode && motionEvent.getAction() == MotionEvent.ACTION_DOWN && widget.menuSwitch.getVisibility() == View.GONE) {
                widget.menuSwitch.setVisibility(View.VISIBLE);
                widget.aiExplainImage.setVisibility(View.VISIBLE);
                widget.paintRedoButton.setVisibility(View.GONE);
                widget.paintUndoButton.setVisibility(View.GONE);
                widget.paintClearButton.setVisibility(View.GONE);
                widget.bkSwitch.setVisibility(View.GONE);
                widget.editMenus.setVisibility(View.INVISIBLE);
            }
            // Closes the text input when the touch falls outside it, before anything else handles
            // the touch.
            widget.editController.dismissInputOnTouch(motionEvent);
            // With mode 0 the active module gets the event first; if it declines, mode 0 is still
            // consumed below without touching the selection.
            if (widget.activeModuleIndex != -1 && mode == 0
                    && widget.modules[widget.activeModuleIndex].onEditTouch(motionEvent)) {
                return true;
            }
            if (mode == 0) {
                return true;
            }
            // getSelectedObject returns null while selection is disabled, so no shape can be
            // dragged then.
            BaseShape selectedObject = widget.editController.getSelectedObject();
            if (selectedObject != null && !selectedObject.getStyle().isHidden()) {
                // The down point is mapped through the image view's draw matrix so it lives in the
                // same space as the shape's translate values.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    this.downPoint[0] = motionEvent.getX();
                    this.downPoint[1] = motionEvent.getY();
                    widget.editController.getMatrix().mapPoints(this.downPoint);
                    this.startX = selectedObject.getStyle().getTranslateX();
                    this.startY = selectedObject.getStyle().getTranslateY();
                    // Mode 2 also records the rotation, scale and stroke width at the start, plus
                    // the stroke width as it appears on screen.
                    if (mode == 2) {
                        this.startRotation = selectedObject.getStyle().getRotation();
                        this.startScale = selectedObject.getStyle().getScale();
                        this.startStrokeWidth = selectedObject.getStyle().getStrokeWidth();
                        widget.applyObjectMatrix(selectedObject, this.tmpMatrix, widget.imageView.tileMatrix, false);
                        // Mapping a square with the stroke width as its side through the shape's
                        // matrix gives the stroke's on-screen width.
                        this.r.set(0.0f, 0.0f, this.startStrokeWidth, this.startStrokeWidth);
                        this.tmpMatrix.mapRect(this.r);
                        this.startWidth = this.r.width();
                        // The shape's center is the pivot for both the angle and the distance
                        // ratio during the drag.
                        selectedObject.getCenter(this.centerPoint);
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE || motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Only modes 2 and 3 follow the finger; any other mode acts only on release.
                    if (mode != 3 && mode != 2) {
                        // Mode 1 hit-tests the release point against the shape's handles, mapped
                        // into image space like the down point.
                        if (motionEvent.getAction() != MotionEvent.ACTION_MOVE && mode == 1) {
                            this.movePoint[0] = motionEvent.getX();
                            this.movePoint[1] = motionEvent.getY();
                            widget.editController.getMatrix().mapPoints(this.movePoint);
                            int hit = widget.editController.hitTestHandle(selectedObject, (int) this.movePoint[0],
                                    (int) this.movePoint[1], widget.imageView.getBmpRotationDegree());
                            // A tap on the close handle removes the object
                            if (hit == 1) {
                                widget.editController.removeObject(selectedObject);
                            }
                        }
                    } else {
                        this.movePoint[0] = motionEvent.getX();
                        this.movePoint[1] = motionEvent.getY();
                        widget.editController.getMatrix().mapPoints(this.movePoint);
                        if (mode == 3) {
                            // Translation is the start offset plus the finger's travel, e.g. start
                            // 100, down at 50 and finger at 80 give 130.
                            selectedObject.setTranslate(this.startX + (int) (this.movePoint[0] - this.downPoint[0]),
                                    this.startY + (int) (this.movePoint[1] - this.downPoint[1]));
                        } else if (mode == 2) {
                            // New rotation is the swept angle around the center plus the start
                            // rotation, wrapped with % 360, e.g. start 350 plus 30 gives 20.
                            selectedObject.setRotation((GraphicsUtils.getAngle(this.centerPoint[0], this.centerPoint[1],
                                    this.downPoint[0], this.downPoint[1], this.movePoint[0], this.movePoint[1])
                                    + this.startRotation) % 360);
                            // Scale follows the ratio of the finger's distance from the center now
                            // and at the down point, e.g. start scale 1.5 with ratio 2 gives 3.
                            float ratio = GraphicsUtils.getDistanceRatio(this.centerPoint[0], this.centerPoint[1],
                                    this.downPoint[0], this.downPoint[1], this.movePoint[0], this.movePoint[1]);
                            selectedObject.setScale(this.startScale * ratio);
                            // For stroke shapes the stroke width is rescaled so its on-screen
                            // width stays at startWidth, e.g. stroke 4 shown 8 wide now maps to
                            // 16, so it becomes 8 * 4 / 16 = 2.
                            if (widget.editController.isEditable(selectedObject)) {
                                widget.applyObjectMatrix(selectedObject, this.tmpMatrix, widget.imageView.tileMatrix, false);
                                this.r.set(0.0f, 0.0f, this.startStrokeWidth, this.startStrokeWidth);
                                this.tmpMatrix.mapRect(this.r);
                                selectedObject.setStrokeWidth(this.startWidth * this.startStrokeWidth / this.r.width());
                            }
                        }
                        widget.editController.invalidateView();
                        // Committing only on ACTION_UP makes one whole drag a single undo step.
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            widget.editController.commitObject(selectedObject);
                        }
                    }
                    // Up and cancel always redraw, also in mode 1 where a handle tap may have
                    // removed the shape.
                    if (motionEvent.getAction() != MotionEvent.ACTION_MOVE) {
                        widget.editController.invalidateView();
                    }
                }
            }
            return true;
        }
    };
    private RectF objectRect = new RectF();
    public ArrayList drawObjects = new ArrayList<>();
    private Bitmap tempBitmap = null;
    /**
     * Drawing callbacks the image view uses for the edit layers; the fields are reused scratch
     * objects and lazily built paints, so the listener holds no state between frames apart from
     * them.
     */
    private ObjectDrawListener editDrawListener = new ObjectDrawListener() {
        float[] center = new float[2];
        Paint dashPaint = null;
        Matrix matrix = new Matrix();
        RectF rect = new RectF();
        Bitmap closeIcon = ResourceUtil.getBitmap(R.drawable.pic_edit_close);
        Bitmap dragIcon = ResourceUtil.getBitmap(R.drawable.pic_edit_drag);
        Path strokePath = new Path();
        Paint strokePaint = null;
        Canvas tempCanvas = null;
        RectF tempRectA = new RectF();
        RectF tempRectB = new RectF();

        @Override
        public void drawBelow(Canvas canvas) {
            // The active module draws its own content through onDrawContent; nothing is drawn with
            // no module active.
            if (FVImageWidget.this.activeModuleIndex != -1) {
                FVImageWidget.this.modules[FVImageWidget.this.activeModuleIndex].onDrawContent(canvas);
            }
        }

        @Override
        public void drawObjects(Canvas canvas, Rect rect, Matrix matrix) {
            // The area being drawn, mapped into canvas coordinates; shapes with eraser strokes
            // only get a temporary bitmap for their overlap with it.
            this.tempRectB.set(rect);
            matrix.mapRect(this.tempRectB);
            for (int i = 0; i < FVImageWidget.this.drawObjects.size(); i++) {
                BaseShape baseShape = (BaseShape) FVImageWidget.this.drawObjects.get(i);
                ShapeStyle style = baseShape.getStyle();
                if (style.isHidden()) {
                    continue;
                }
                // target switches to the temporary canvas for shapes with eraser strokes; the
                // finally block restores whichever canvas was rotated.
                Canvas target = canvas;
                int saveCount = -1;
                try {
                    float offsetX;
                    float offsetY;
                    // Shapes without eraser strokes draw straight onto the canvas, and the center
                    // of their mapped bounds is the rotation pivot.
                    if (baseShape.pathStack == null) {
                        FVImageWidget.this.applyObjectMatrix(baseShape, this.matrix, matrix, false);
                        this.rect.set(baseShape.getBounds());
                        this.matrix.mapRect(this.rect);
                        this.center[0] = this.rect.left + this.rect.width() / 2.0f;
                        this.center[1] = this.rect.top + this.rect.height() / 2.0f;
                        offsetX = 0.0f;
                        offsetY = 0.0f;
                    } else {
                        // Shapes with eraser strokes are drawn into a temporary bitmap so the strokes can clear them
                        FVImageWidget.this.applyObjectMatrix(baseShape, this.matrix, matrix, true);
                        this.rect.set(baseShape.getBounds());
                        // The bounds grow by the stroke width on every side so strokes along the
                        // edge are not cut off by the temporary bitmap.
                        float strokeWidth = baseShape.getStyle().getStrokeWidth();
                        this.rect.left -= strokeWidth;
                        this.rect.right += strokeWidth;
                        this.rect.top -= strokeWidth;
                        this.rect.bottom += strokeWidth;
                        this.matrix.mapRect(this.rect);
                        this.tempRectA.set(this.rect);
                        // A shape that lies entirely outside the drawn area is skipped.
                        if (!this.tempRectA.intersect(this.tempRectB)) {
                            continue;
                        }
                        // The offsets are how far the shape's rect starts before the visible part,
                        // e.g. a shape at left -50 cut at 0 gives offsetX -50; they are 0 when the
                        // shape lies fully inside.
                        offsetX = this.rect.left - this.tempRectA.left;
                        offsetY = this.rect.top - this.tempRectA.top;
                        // The same tempBitmap is reused for every shape and frame, sized to the
                        // visible overlap rounded to whole pixels; a null result skips the shape.
                        FVImageWidget.this.tempBitmap = ImageUtils.ensureSize(FVImageWidget.this.tempBitmap,
                                (int) (this.tempRectA.width() + 0.5), (int) (this.tempRectA.height() + 0.5), false);
                        if (FVImageWidget.this.tempBitmap == null) {
                            continue;
                        }
                        if (this.tempCanvas == null) {
                            this.tempCanvas = new Canvas();
                        }
                        this.tempCanvas.setBitmap(FVImageWidget.this.tempBitmap);
                        target = this.tempCanvas;
                        // Clears whatever the previous shape left in the reused bitmap.
                        target.drawColor(0, PorterDuff.Mode.CLEAR);
                        // The pivot is the shape center expressed in temporary bitmap coordinates.
                        this.center[0] = this.rect.width() / 2.0f + offsetX;
                        this.center[1] = offsetY + this.rect.height() / 2.0f;
                        // The matrix is rebuilt without rotation, because rotation is applied by
                        // rotating the canvas, and then shifted so the visible part starts at the
                        // bitmap origin.
                        FVImageWidget.this.applyObjectMatrix(baseShape, this.matrix, matrix, false);
                        this.matrix.postTranslate(-this.rect.left + offsetX, -this.rect.top + offsetY);
                    }
                    // Rotation turns the canvas by the negative style rotation around the center;
                    // saveCount remembers the save so finally can undo it.
                    if (style.getRotation() != 0) {
                        saveCount = target.save();
                        target.rotate(0 - style.getRotation(), this.center[0], this.center[1]);
                    }
                    baseShape.draw(target, rect, this.matrix);
                    // Eraser strokes are drawn with a CLEAR transfer mode on the temporary bitmap,
                    // cutting holes into the shape before it is copied onto the real canvas.
                    if (baseShape.pathStack != null) {
                        if (this.strokePaint == null) {
                            this.strokePaint = new Paint();
                            this.strokePaint.setStyle(Paint.Style.STROKE);
                            this.strokePaint.setAntiAlias(true);
                            this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
                            this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
                            this.strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                        }
                        for (BaseShape.PathEntry pathEntry : (Stack<BaseShape.PathEntry>) baseShape.pathStack) {
                            // Strokes recorded at a step beyond the current step have been undone
                            // and are not drawn; the loop stops at the first such entry.
                            if (pathEntry.depth > FVImageWidget.this.editController.getStepCount()) {
                                break;
                            }
                            this.strokePath.set(pathEntry.path);
                            this.strokePath.transform(this.matrix);
                            // The eraser width in canvas pixels is found by mapping a square with
                            // the stroke width as its side.
                            this.tempRectA.set(0.0f, 0.0f, pathEntry.strokeWidth, pathEntry.strokeWidth);
                            if (FVImageWidget.this.editController != null) {
                                this.matrix.mapRect(this.tempRectA);
                            }
                            float width = this.tempRectA.width();
                            // Each stroke is clipped to the shape's area in temporary bitmap
                            // coordinates, widened by that stroke's own width.
                            this.tempRectA.set(this.rect);
                            this.tempRectA.offset(-this.rect.left + offsetX, -this.rect.top + offsetY);
                            this.tempRectA.left -= width;
                            this.tempRectA.top -= width;
                            this.tempRectA.right += width;
                            this.tempRectA.bottom += width;
                            this.strokePaint.setStrokeWidth(width);
                            target.save();
                            target.clipRect(this.tempRectA);
                            target.drawPath(this.strokePath, this.strokePaint);
                            target.restore();
                        }
                        // The bitmap goes back at rect.left - offsetX and rect.top - offsetY,
                        // which is the top left of the visible overlap.
                        this.matrix.reset();
                        this.matrix.preTranslate(this.rect.left - offsetX, this.rect.top - offsetY);
                        canvas.drawBitmap(FVImageWidget.this.tempBitmap, this.matrix, null);
                    }
                } catch (Exception e) {
                    // A failing shape is logged and the loop moves on to the next shape.
                    LogUtil.logErrorThrowable("EEE", "onDrawObject exception", e);
                } finally {
                    if (saveCount != -1) {
                        target.restoreToCount(saveCount);
                    }
                }
            }
        }

        @Override
        public void drawSelection(Canvas canvas, Rect rect, Matrix matrix, int rotation) {
            // Draws a dashed frame around the selected shape with a close icon and a drag icon at
            // two of its corners; nothing is drawn when no shape is selected or it is hidden.
            BaseShape selectedObject = FVImageWidget.this.editController.getSelectedObject();
            if (selectedObject == null) {
                return;
            }
            ShapeStyle style = selectedObject.getStyle();
            if (style.isHidden()) {
                return;
            }
            if (style.getRotation() != 0) {
                canvas.save();
            }
            try {
                if (this.dashPaint == null) {
                    this.dashPaint = new Paint();
                    this.dashPaint.setColor(-65536);
                    this.dashPaint.setStyle(Paint.Style.STROKE);
                    this.dashPaint.setStrokeWidth(ViewDimens.dpToPx(1));
                    this.dashPaint.setPathEffect(new DashPathEffect(new float[]{15.0f, 15.0f, 15.0f, 15.0f}, 1.0f));
                    this.dashPaint.setColor(-65536);
                }
                Rect bounds = selectedObject.getBounds();
                FVImageWidget.this.applyObjectMatrix(selectedObject, this.matrix, matrix, false);
                // A rotated shape's frame turns the canvas around the mapped center of its bounds,
                // the same pivot drawObjects uses.
                if (style.getRotation() != 0) {
                    this.center[0] = bounds.left + bounds.width() / 2;
                    this.center[1] = bounds.top + bounds.height() / 2;
                    this.matrix.mapPoints(this.center);
                    canvas.rotate(0 - style.getRotation(), this.center[0], this.center[1]);
                }
                this.rect.set(bounds);
                this.matrix.mapRect(this.rect);
                canvas.drawRect(this.rect, this.dashPaint);
                // scale is image units per screen pixel, so a handle of 32 dp times scale maps
                // back to 32 dp on screen, e.g. bounds 200 wide shown 400 wide give scale 0.5.
                float scale = bounds.width() / this.rect.width();
                float handleSize = ViewDimens.dpToPx(32) * scale;
                // The view rotation minus the shape's density (the rotation it was made at) keeps each handle at the same
                // screen corner when the image is turned.
                FVImageWidget.this.computeHandleRect(rotation - selectedObject.density, true, this.rect, bounds, handleSize);
                this.matrix.mapRect(this.rect);
                canvas.drawBitmap(this.closeIcon, null, this.rect, null);
                // The drag handle is placed at the corner computeHandleRect picks for it at the
                // same rotation.
                FVImageWidget.this.computeHandleRect(rotation - selectedObject.density, false, this.rect, bounds, handleSize);
                this.matrix.mapRect(this.rect);
                canvas.drawBitmap(this.dragIcon, null, this.rect, null);
            } catch (Exception e) {
                LogUtil.logErrorThrowable("EEE", "onDrawObject exception", e);
            } finally {
                if (selectedObject.getRotation() != 0) {
                    canvas.restore();
                }
            }
        }

        @Override
        public void drawOverlay(Canvas canvas, Rect rect, Matrix matrix) {
            // The overlay exists only after refreshOverlay created it.
            if (FVImageWidget.this.overlayRenderer != null) {
                FVImageWidget.this.overlayRenderer.draw(canvas, rect, matrix);
            }
        }

        @Override
        public void drawAbove(Canvas canvas) {
            // The active module paints last over everything through onDrawOver.
            if (FVImageWidget.this.activeModuleIndex != -1) {
                FVImageWidget.this.modules[FVImageWidget.this.activeModuleIndex].onDrawOver(canvas);
            }
        }
    };
    /**
     * Style id applied to pixels while saving: 0 means none, 1 and 2 go to
     * NativeUtils.applyImgStyle and any other value to OpenCV.stylize. Every save path sets it
     * back to 0.
     */
    int selectedStyle = 0;
    /**
     * Runs after the save button's save succeeds; showSaveSettings sets it and the save result
     * clears it.
     */
    Runnable pendingAction = null;
    EditController editController = new EditController();
    public ExitListener exitListener = null;
    /**
     * When true, confirmExit saves straight away instead of asking.
     */
    private boolean quickAutoSave = false;
    /**
     * Set by the back button just before confirmExit, which clears it again at its start.
     */
    private boolean exitFromBack = false;
    boolean cropMode = false;
    /**
     * Temporary file written by the last save in crop mode; setCropMode(true) clears it.
     */
    String cropImagePath = null;
    private int[] contentLocation = new int[2];
    String displayName = null;
    /**
     * Toggled by bkSwitch in paint mode and decides the image view's background color.
     */
    public boolean transparentBackground = true;
    boolean paintMode = false;
    private Context context;

    public FVImageWidget(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
    }

    /**
     * Inflates the module layout for a slot into subMenus and takes the newly added last child as
     * the module, then attaches it to the shared controller. Slots 0, 1, 3, 4 and 5 have layouts;
     * any other index returns null, which switchModule treats as a no-op.
     */
    private ImageEditPlugin createModule(int index) {
        ImageEditPlugin module;
        if (index == 4) {
            ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.image_widget_edit_draw_module, this.subMenus, true);
            module = (ImageEditPlugin) this.subMenus.getChildAt(this.subMenus.getChildCount() - 1);
        } else if (index == 3) {
            ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.image_widget_edit_edittext_module, this.subMenus, true);
            module = (ImageEditPlugin) this.subMenus.getChildAt(this.subMenus.getChildCount() - 1);
        } else if (index == 5) {
            ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.image_widget_edit_emoji_module, this.subMenus, true);
            module = (ImageEditPlugin) this.subMenus.getChildAt(this.subMenus.getChildCount() - 1);
        } else if (index == 0) {
            ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.image_widget_edit_crop_module, this.subMenus, true);
            module = (ImageEditPlugin) this.subMenus.getChildAt(this.subMenus.getChildCount() - 1);
        } else if (index == 1) {
            ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.image_widget_edit_style_module, this.subMenus, true);
            module = (ImageEditPlugin) this.subMenus.getChildAt(this.subMenus.getChildCount() - 1);
        } else {
            module = null;
        }
        if (module != null) {
            module.attach(this.editController);
        }
        return module;
    }

    /**
     * Places a square handle of the given size outside a corner of rect, chosen by the rotation so
     * the handle stays at the same screen corner. The close handle sits above right at 0, above
     * left at 90, below left at 180 and below right for any other value; the drag handle sits
     * below right at 0, above right at 90, above left at 180 and below left otherwise. Example:
     * rect (10,20,110,70), size 32, rotation 0, close handle gives (110,-12,142,20).
     */
    private void computeHandleRect(int rotation, boolean closeHandle, RectF rectF, Rect rect, float size) {
        if (closeHandle) {
            if (rotation == 0) {
                int right = rect.right;
                int top = rect.top;
                rectF.set(right, top - size, right + size, top);
                return;
            }
            if (rotation == 90) {
                int left = rect.left;
                int top = rect.top;
                rectF.set(left - size, top - size, left, top);
                return;
            }
            if (rotation == 180) {
                int left = rect.left;
                int bottom = rect.bottom;
                rectF.set(left - size, bottom, left, bottom + size);
                return;
            }
            int right = rect.right;
            int bottom = rect.bottom;
            rectF.set(right, bottom, right + size, bottom + size);
            return;
        }
        if (rotation == 0) {
            int right = rect.right;
            int bottom = rect.bottom;
            rectF.set(right, bottom, right + size, bottom + size);
            return;
        }
        if (rotation == 90) {
            int right = rect.right;
            int top = rect.top;
            rectF.set(right, top - size, right + size, top);
            return;
        }
        if (rotation == 180) {
            int left = rect.left;
            int top = rect.top;
            rectF.set(left - size, top - size, left, top);
            return;
        }
        int left = rect.left;
        int bottom = rect.bottom;
        rectF.set(left - size, bottom, left, bottom + size);
    }

    /**
     * Builds a shape's matrix: parentMatrix, then the style's translation, then its scale about
     * the bounds center, and optionally a rotation by the negated style rotation about the center
     * of the mapped bounds. A null parentMatrix starts from identity, which is how hitTestHandle
     * and eraseRegion get shape-only matrices.
     */
    private void applyObjectMatrix(BaseShape baseShape, Matrix matrix, Matrix parentMatrix, boolean withRotation) {
        matrix.set(parentMatrix);
        Rect bounds = baseShape.getBounds();
        ShapeStyle style = baseShape.getStyle();
        style.applyTranslate(matrix);
        style.applyScale(matrix, bounds.left + bounds.width() / 2, bounds.top + bounds.height() / 2);
        if (withRotation && style.getRotation() != 0) {
            this.objectRect.set(bounds);
            matrix.mapRect(this.objectRect);
            float centerX = this.objectRect.left + this.objectRect.width() / 2.0f;
            float centerY = this.objectRect.top + this.objectRect.height() / 2.0f;
            matrix.postRotate(-style.getRotation(), centerX, centerY);
        }
    }

    /**
     * Creates the overlay renderer once, with the image size and rotation at that moment, while
     * watermark editing is enabled, and drops it otherwise. Any exception is swallowed and leaves
     * the renderer as it was.
     */
    final void refreshOverlay() {
        try {
            if (WatermarkHelper.isImageEditEnabled()) {
                if (this.overlayRenderer == null) {
                    this.overlayRenderer = new OverlayRenderer(this.editController, this.imageView.imageWidth,
                            this.imageView.imageHeight, this.imageView.getBmpRotationDegree());
                }
                return;
            }
            this.overlayRenderer = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * Reports whether a pixel style is chosen, refreshing selectedStyle from the style module when
     * that module is active. With another module active the previous selectedStyle value decides;
     * exceptions give false.
     */
    private boolean hasStyleSelection() {
        boolean result = false;
        try {
            int index = this.activeModuleIndex;
            if (index == -1) {
                return false;
            }
            ImageEditPlugin module = this.modules[index];
            if (module instanceof FVImageEditStyleModule) {
                this.selectedStyle = ((FVImageEditStyleModule) module).getCurrentSelStyle();
            }
            if (this.selectedStyle > 0) {
                result = true;
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Saves for confirmExit: the result callback runs on the main thread, reloads the saved file
     * and clears the edits, then leaves through exitListener or turns edit mode off.
     */
    private void saveEdits() {
        DataCallback callback = new DataCallback() {
            @Override
            public void onData(Object result, Object path) {
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FVImageWidget.this.setProgressVisible(false);
                        // On failure the widget stays in edit mode and pendingSave goes back to
                        // false.
                        if (!(Boolean) result) {
                            ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
                            FVImageWidget.this.pendingSave = false;
                            return;
                        }
                        AndroidUtils.setImageEnabled(FVImageWidget.this.saveButton, false);
                        if (!AndroidUtils.isEmpty((String) path)) {
                            // The edits are cleared only after the reload finishes, since by then
                            // they are part of the reloaded file.
                            FVImageWidget.this.imageView.reloadImage((String) path, new Runnable() {
                                @Override
                                public void run() {
                                    FVImageWidget.this.editController.clearEdits();
                                    FVImageWidget.this.refreshOverlay();
                                    AndroidUtils.setImageEnabled(FVImageWidget.this.undoButton, false);
                                    AndroidUtils.setImageEnabled(FVImageWidget.this.redoButton, false);
                                }
                            });
                        } else {
                            // An empty path comes from saveRegion, which already showed the new
                            // bitmap, so only the edit history is cleared.
                            FVImageWidget.this.editController.clearEdits();
                            AndroidUtils.setImageEnabled(FVImageWidget.this.undoButton, false);
                            AndroidUtils.setImageEnabled(FVImageWidget.this.redoButton, false);
                        }
                        FVImageWidget widget = FVImageWidget.this;
                        ExitListener exitListener = widget.exitListener;
                        if (exitListener != null) {
                            exitListener.onExit();
                            return;
                        }
                        widget.setEditMode(false);
                    }
                });
            }
        };
        setProgressVisible(true);
        // PNG is chosen when the source was PNG or WebP and the PNG writer is ready, or when the
        // JPEG writer is not ready; otherwise JPEG. E.g. useAltSave with PNG not ready but JPEG
        // ready falls through to JPEG, and neither ready shows a toast and ends the save.
        if (!AndroidUtils.isEmpty(this.imageView.getImagePath())) {
            boolean jpgReady = FVJpgWriter.load(FloatWindowManager.getUICreatorOf(this));
            boolean pngReady = FVPngWriter.load(FloatWindowManager.getUICreatorOf(this));
            if ((this.useAltSave && pngReady) || !jpgReady) {
                if (pngReady) {
                    this.editController.saveImage(false, null, null, callback, true);
                    return;
                }
                setProgressVisible(false);
                this.pendingSave = false;
                ToastUtils.show(ResourceUtil.getString(StringResources.msg_lib_not_ready), Toast.LENGTH_LONG);
                return;
            }
            this.editController.saveImage(true, null, null, callback, true);
            return;
        }
        // With no image path the shown bitmap is edited in memory instead of a file.
        this.editController.saveRegion(null, null, callback);
    }

    /**
     * Makes the module at index the active one, creating it on first use. Picking the active
     * module again only re-activates it. The previous module may refuse to close by returning
     * false from setActive; it then gets a Runnable that retries this switch later.
     */
    private void switchModule(final int index) {
        int current = this.activeModuleIndex;
        ImageEditPlugin previous;
        if (current != -1) {
            if (index == current) {
                ImageEditPlugin active = this.modules[current];
                if (active != null) {
                    active.setActive(true, null);
                }
                return;
            }
            previous = this.modules[current];
        } else {
            previous = null;
        }
        ImageEditPlugin module = this.modules[index];
        if (module == null) {
            module = createModule(index);
            this.modules[index] = module;
            // A new module starts hidden (GONE) so only the activation below makes it visible.
            AndroidUtils.setVisibilitySafe((View) module, 8);
        }
        if (module != null) {
            if (previous != null) {
                if (!previous.setActive(false, new Runnable() {
                    @Override
                    public void run() {
                        FVImageWidget.this.switchModule(index);
                    }
                })) {
                    return;
                }
                // The previous module's view is hidden and its icon deselected only after it
                // agreed to close.
                AndroidUtils.setVisibilitySafe((View) previous, 8);
                this.menuIcons[this.activeModuleIndex].setSelected(false);
            }
            module.setActive(true, null);
            AndroidUtils.setVisibilitySafe((View) module, 0);
            this.activeModuleIndex = index;
            this.menuIcons[index].setSelected(true);
            // Passing -1, -1 clears the selection, so no shape stays selected across modules.
            this.editController.selectAt(-1, -1);
            this.editController.invalidateView();
        }
    }

    /**
     * Switches the widget into a full-screen drawing layout: the paint title bar replaces the edit
     * title, the paint buttons forward clicks to the edit buttons, and the menus start collapsed
     * behind the menu switch. It casts modules[4], so setEditMode(true) or switchModule(4) must
     * have created the draw module first.
     */
    public void enterPaintMode() {
        this.paintMode = true;
        setBackgroundColor(0);
        this.editTitleBar.setVisibility(View.GONE);
        this.paintTitleBar.setVisibility(View.VISIBLE);
        int black80 = R.color.black_80;
        this.paintBackButton.setBgByTheme(true, ResourceUtil.getColor2(black80));
        this.paintBackButton.setImageDrawable(ResourceUtil.getDrawable(R.drawable.toolbar_close));
        // Paint back, redo and undo simply click the hidden edit title buttons, so both bars share
        // one code path.
        this.paintBackButton.setOnClickListener(view -> this.backButton.callOnClick());
        this.paintBackButton.setFilterColor(-1);
        this.paintRedoButton.setBgByTheme(true, ResourceUtil.getColor2(black80));
        this.paintRedoButton.setImageDrawable(ResourceUtil.getDrawable(R.drawable.toolbar_redo));
        this.paintRedoButton.setOnClickListener(view -> this.redoButton.callOnClick());
        this.paintRedoButton.setFilterColor(-1);
        this.paintUndoButton.setBgByTheme(true, ResourceUtil.getColor2(black80));
        this.paintUndoButton.setImageDrawable(ResourceUtil.getDrawable(R.drawable.toolbar_undo));
        this.paintUndoButton.setFilterColor(-1);
        this.paintUndoButton.setOnClickListener(view -> this.undoButton.callOnClick());
        this.paintClearButton.setBgByTheme(true, ResourceUtil.getColor2(black80));
        this.paintClearButton.setImageDrawable(ResourceUtil.getDrawable(R.drawable.toolbar_delete));
        this.paintClearButton.setFilterColor(-1);
        this.paintClearButton.setOnClickListener(view -> {
            this.editController.clearAll();
            this.editController.invalidateView();
        });
        this.bkSwitch.setImageDrawable(ResourceUtil.getDrawable(R.drawable.toolbar_pic));
        this.bkSwitch.setFilterColor(-1);
        this.bkSwitch.setBgByTheme(true, ResourceUtil.getColor2(
                this.transparentBackground ? R.color.t_black_location_set_window_select : black80));
        // The switch flips transparentBackground and repaints its own background from the old
        // value, so the selected color shows while the background is transparent.
        this.bkSwitch.setOnClickListener(view -> {
            boolean wasTransparent = this.transparentBackground;
            this.transparentBackground = !wasTransparent;
            this.bkSwitch.setBgByTheme(true, ResourceUtil.getColor2(
                    !wasTransparent ? R.color.t_black_location_set_window_select : R.color.black_80));
            this.imageView.setBackgroundColor(this.transparentBackground ? 0 : -1);
        });
        this.editTitleLine.setVisibility(View.GONE);
        // The bottom menus and separator lines are hidden for the whole paint session; nothing
        // here shows them again.
        findViewById(R.id.foo_widget_image_bottom_menus).setVisibility(View.GONE);
        findViewById(R.id.foo_widget_image_menu_sep_line2).setVisibility(View.GONE);
        findViewById(R.id.foo_widget_image_menu_sep_line).setVisibility(View.GONE);
        this.subMenus.setBackgroundResource(R.drawable.record_button_bg);
        FrameLayout.LayoutParams menusParams = (FrameLayout.LayoutParams) this.editMenus.getLayoutParams();
        menusParams.bottomMargin = ViewDimens.dpToPx(16);
        this.editMenus.setLayoutParams(menusParams);
        FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) this.imageView.getLayoutParams();
        imageParams.rightMargin = 0;
        imageParams.leftMargin = 0;
        imageParams.bottomMargin = 0;
        imageParams.topMargin = 0;
        this.imageView.setLayoutParams(imageParams);
        LinearLayout.LayoutParams subMenusParams = (LinearLayout.LayoutParams) this.subMenus.getLayoutParams();
        subMenusParams.height = ViewDimens.dpToPx(64);
        subMenusParams.leftMargin = subMenusParams.rightMargin = ViewDimens.dpToPx(16);
        this.subMenus.setLayoutParams(subMenusParams);
        this.subMenus.findViewById(R.id.foo_widget_image_menu_edit_mosaic).setVisibility(View.GONE);
        ((MenuImageView) this.subMenus.findViewById(R.id.foo_widget_image_menu_edit_selcopy)).setIconAndTextFilterColor(-1);
        ((MenuFrameLayout) this.subMenus.findViewById(R.id.foo_widget_image_menu_edit_draw_line_container))
                .setIconAndTextFilterColor(-1);
        ((MenuFrameLayout) this.subMenus.findViewById(R.id.foo_widget_image_menu_edit_draw_shape_container))
                .setIconAndTextFilterColor(-1);
        ((MenuImageView) this.subMenus.findViewById(R.id.foo_widget_image_menu_edit_eraser)).setIconAndTextFilterColor(-1);
        ((MenuImageView) this.subMenus.findViewById(R.id.foo_widget_image_menu_edit_fill)).setIconAndTextFilterColor(-1);
        ((MenuFrameLayout) this.subMenus.findViewById(R.id.foo_widget_image_menu_edit_size_color_setting_container))
                .setIconAndTextFilterColor(-1);
        // The draw module's height is pinned to 64 dp to match the resized subMenus.
        final FVImageEditDrawModule drawModule = (FVImageEditDrawModule) this.modules[4];
        FrameLayout.LayoutParams drawParams = (FrameLayout.LayoutParams) drawModule.getLayoutParams();
        drawParams.height = ViewDimens.dpToPx(64);
        drawModule.setLayoutParams(drawParams);
        this.menuSwitch.setBgByTheme(true, -4056997);
        this.menuSwitch.setImageDrawable(ResourceUtil.getDrawable(R.drawable.foo_draw));
        // Tapping the menu switch expands the menus and paint buttons and hides itself and the
        // explain image.
        this.menuSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FVImageWidget.this.menuSwitch.setVisibility(View.GONE);
                FVImageWidget.this.aiExplainImage.setVisibility(View.GONE);
                FVImageWidget.this.editMenus.setVisibility(View.VISIBLE);
                FVImageWidget.this.paintRedoButton.setVisibility(View.VISIBLE);
                FVImageWidget.this.paintUndoButton.setVisibility(View.VISIBLE);
                FVImageWidget.this.paintClearButton.setVisibility(View.VISIBLE);
                FVImageWidget.this.bkSwitch.setVisibility(View.VISIBLE);
            }
        });
        // The explain image leaves paint mode through the same path as the back button, with
        // aiExplainRequested set first.
        this.aiExplainImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FVImageWidget widget = FVImageWidget.this;
                widget.aiExplainRequested = true;
                widget.paintBackButton.callOnClick();
            }
        });
        this.menuSwitch.setVisibility(View.VISIBLE);
        this.aiExplainImage.setVisibility(View.VISIBLE);
        this.paintRedoButton.setVisibility(View.GONE);
        this.paintUndoButton.setVisibility(View.GONE);
        this.paintClearButton.setVisibility(View.GONE);
        this.bkSwitch.setVisibility(View.GONE);
        this.editMenus.setVisibility(View.INVISIBLE);
        // Posted so the blank canvas bitmap is made later on the UI thread from the image view's
        // size at that time, then drawing starts with tool 2 of the draw module.
        post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(FVImageWidget.this.imageView.getWidth(),
                        FVImageWidget.this.imageView.getHeight(), Bitmap.Config.ARGB_8888);
                FVImageWidget.this.setBitmap(bitmap);
                FVImageWidget.this.imageView.setBackgroundColor(FVImageWidget.this.transparentBackground ? 0 : -1);
                drawModule.selectTool(2);
            }
        });
    }

    /**
     * Answers with the image view's isScrolledPastTop result.
     */
    public boolean isContentReady() {
        return this.imageView.isScrolledPastTop();
    }

    /**
     * Turning edit mode on shows the edit chrome, shrinks the image to fit between title and
     * menus, and opens the last active module or the draw module. Turning it off restores the
     * full-size image, clears the selection and style, and lets every created module release
     * itself.
     */
    public void setEditMode(boolean edit) {
        if (edit) {
            ActionHandler actionHandler = FooApp.actionHandler;
            if (actionHandler != null) {
                actionHandler.performAction(64);
            }
            if (!isEditMode()) {
                AndroidUtils.setVisibilitySafe(this.editMenus, 0);
                AndroidUtils.setVisibilitySafe(this.editTitleBar, 0);
                AndroidUtils.setVisibilitySafe(this.editTitleLine, 0);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.imageView.getLayoutParams();
                int bottomMargin = layoutParams.bottomMargin;
                int menuHeight = this.fileMultiMenuHeight;
                // The bottom margin is one menu height in crop mode and two otherwise, e.g. 48 px
                // menus give 48 or 96; the top margin is the toolbar height plus 1.
                if (bottomMargin != menuHeight * (this.cropMode ? 1 : 2)) {
                    layoutParams.bottomMargin = menuHeight * (this.cropMode ? 1 : 2);
                }
                if (layoutParams.topMargin != this.toolbarTopHeight + 1) {
                    layoutParams.topMargin = this.toolbarTopHeight + 1;
                }
                this.imageView.setLayoutParams(layoutParams);
            }
            this.imageView.setEditMode(true);
            int index = this.activeModuleIndex;
            if (index == -1) {
                switchModule(4);
            } else {
                switchModule(index);
            }
            // Loads the native writers up front; their results are ignored here because each save
            // calls load again.
            FVJpgWriter.load(FloatWindowManager.getUICreatorOf(this));
            FVPngWriter.load(FloatWindowManager.getUICreatorOf(this));
            return;
        }
        // Leaving edit mode does nothing if it is already off.
        if (isEditMode()) {
            AndroidUtils.setVisibilitySafe(this.editMenus, 8);
            AndroidUtils.setVisibilitySafe(this.editTitleBar, 8);
            AndroidUtils.setVisibilitySafe(this.editTitleLine, 8);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.imageView.getLayoutParams();
            if (layoutParams.bottomMargin != 0) {
                layoutParams.bottomMargin = 0;
            }
            if (layoutParams.topMargin != 0) {
                layoutParams.topMargin = 0;
            }
            this.imageView.setLayoutParams(layoutParams);
            this.imageView.setEditMode(false);
            this.editController.selectAt(-1, -1);
            // Drops the reference to the temporary shape bitmap used by drawObjects; it is made
            // again when needed.
            if (this.tempBitmap != null) {
                this.tempBitmap = null;
            }
            this.selectedStyle = 0;
            // Modules stay in their slots after release, so the next edit session reuses them.
            for (int i = 0; i < this.modules.length; i++) {
                ImageEditPlugin module = this.modules[i];
                if (module != null) {
                    module.onRelease();
                }
            }
        }
    }

    public void setZoomLocked(boolean locked) {
        this.imageView.setFitWidth(locked);
    }

    public void recycle() {
        this.imageView.release();
    }

    public void resetContent() {
        this.imageView.flipHorizontal();
    }

    public void finishMove() {
        this.imageView.flipVertical();
    }

    /**
     * Returns the visible image part as a bitmap and writes its screen position into position,
     * which must have room for 2 values. Any exception gives null.
     */
    public Bitmap captureBitmap(int[] position) {
        try {
            this.imageView.getLocationOnScreen(position);
            Rect displayRect = this.imageView.viewRect;
            // The view's screen position plus the viewRect offset gives the top left of the shown
            // image.
            position[0] = position[0] + displayRect.left;
            position[1] = position[1] + displayRect.top;
            return ImageUtils.captureView(this.imageView, displayRect, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * When the text input is open, back empties it and confirms, so the input callback receives an
     * empty string; returns true when it consumed back.
     */
    public boolean handleBack() {
        if (this.inputContainer.getVisibility() == View.VISIBLE) {
            this.inputEditText.setText("");
            this.inputDoneButton.callOnClick();
            return true;
        }
        return false;
    }

    /**
     * Returns false when the widget left edit mode without saving, true when a save or the save
     * dialog has started. Paint mode leaves without saving unless back was pressed with steps to
     * undo; otherwise unchanged edits leave, quickAutoSave or paint mode save at once, and
     * anything else asks.
     */
    public boolean confirmExit() {
        // exitFromBack is read once here and cleared right away, so only the call right after the
        // back button sees it.
        boolean skipSave = this.paintMode && (!this.exitFromBack || !this.editController.canUndo());
        this.exitFromBack = false;
        // hasStyleSelection also refreshes selectedStyle, which the save below uses.
        if (skipSave || !(hasStyleSelection() || this.editController.hasChanges())) {
            this.pendingSave = false;
            this.editController.clearEdits();
            ExitListener exitListener = this.exitListener;
            if (exitListener != null) {
                exitListener.onExit();
            } else {
                setEditMode(false);
            }
            return false;
        }
        if (this.quickAutoSave || this.paintMode) {
            this.pendingSave = true;
            saveEdits();
        } else {
            // The dialog's Yes saves like the quick path; No discards the edits and leaves the
            // same way as an unchanged exit.
            MessageDialog messageDialog = new MessageDialog(FooApp.context,
                    ResourceUtil.getString(StringResources.action_save),
                    ResourceUtil.getString(StringResources.txt_save_msg), FloatWindowManager.getUICreatorOf(this));
            messageDialog.setEnableOutsideDismiss(true);
            messageDialog.setPositiveButton(StringResources.button_yes, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    messageDialog.dismiss();
                    FVImageWidget widget = FVImageWidget.this;
                    widget.pendingSave = true;
                    widget.saveEdits();
                }
            });
            messageDialog.setNegativeButton(StringResources.button_no, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    messageDialog.dismiss();
                    FVImageWidget.this.editController.clearEdits();
                    FVImageWidget widget = FVImageWidget.this;
                    widget.pendingSave = false;
                    ExitListener exitListener = widget.exitListener;
                    if (exitListener != null) {
                        exitListener.onExit();
                    } else {
                        widget.setEditMode(false);
                    }
                }
            });
            messageDialog.show();
        }
        return true;
    }

    /**
     * Converts a rect given in screen coordinates into image view coordinates and tests whether
     * viewRect fully contains it; any exception gives false.
     */
    public boolean isInsideContent(int left, int top, int right, int bottom) {
        try {
            this.imageView.getLocationOnScreen(this.contentLocation);
            int offsetX = this.contentLocation[0];
            int offsetY = this.contentLocation[1];
            return this.imageView.viewRect.contains(left - offsetX, top - offsetY, right - offsetX, bottom - offsetY);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Paint mode counts as edit mode even while its menus are hidden, since they are INVISIBLE
     * rather than VISIBLE then.
     */
    public boolean isEditMode() {
        return this.paintMode || this.editMenus.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // A touch outside the image cancels a pending color pick
        if (isEditMode() && this.editController.positionCallback != null && motionEvent.getAction() == MotionEvent.ACTION_DOWN
                && !AndroidUtils.isPointInView((int) motionEvent.getRawX(), (int) motionEvent.getRawY(), this.imageView)) {
            this.editController.positionCallback = null;
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    /**
     * Finds the child views, wires all buttons and listeners, and optionally enters edit mode. A
     * flag makes every call after the first a no-op, so views are bound once.
     */
    public void initViews(boolean startEdit) {
        if (this.initialized) {
            return;
        }
        this.initialized = true;
        this.imageView = (LargeZoomImageView) findViewById(R.id.foo_widget_image_content);
        this.progressView = findViewById(R.id.progress);
        this.subMenus = (FrameLayout) findViewById(R.id.foo_widget_image_sub_menus);
        // An empty click listener makes the root clickable, so taps on empty areas stop here
        // instead of reaching views behind the widget.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        this.imageView.setTileProvider(this.editController);
        this.editMenus = (LinearLayout) findViewById(R.id.foo_widget_image_edit_menus);
        this.editTitleBar = (LinearLayout) findViewById(R.id.foo_widget_edit_title);
        this.paintTitleBar = (LinearLayout) findViewById(R.id.foo_widget_paint_title_bar);
        this.editTitleLine = findViewById(R.id.foo_widget_edit_title_line);
        this.undoButton = (MenuImageView) this.editTitleBar.findViewById(R.id.foo_widget_title_undo);
        this.bkSwitch = (CircleImageView) this.paintTitleBar.findViewById(R.id.foo_widget_paint_bk_switch);
        this.paintRedoButton = (CircleImageView) this.paintTitleBar.findViewById(R.id.foo_widget_title_paint_redo);
        this.paintUndoButton = (CircleImageView) this.paintTitleBar.findViewById(R.id.foo_widget_title_paint_undo);
        this.paintBackButton = (CircleImageView) this.paintTitleBar.findViewById(R.id.foo_widget_title_paint_back);
        this.minWindowButton = (CircleImageView) this.paintTitleBar.findViewById(R.id.foo_widget_title_paint_min_window);
        this.paintClearButton = (CircleImageView) this.paintTitleBar.findViewById(R.id.foo_widget_paint_clear);
        this.menuSwitch = (CircleImageView) findViewById(R.id.menu_switch);
        this.aiExplainImage = (ImageView) findViewById(R.id.image_ai_explain);
        this.minWindowButton.setImageDrawable(ResourceUtil.getDrawable(R.drawable.toolbar_mini_window));
        this.minWindowButton.setBgByTheme(true, ResourceUtil.getColor2(R.color.black_80));
        this.minWindowButton.setFilterColor(-1);
        // The mini window button relayouts the FloatWindow holding this view, if any.
        this.minWindowButton.setOnClickListener(view -> {
            FloatWindow floatWindow = FloatWindowManager.getWindowOf(view);
            if (floatWindow != null) {
                floatWindow.updateLayout();
            }
        });
        // Undo, redo and save start disabled; the controller enables them as steps are added.
        AndroidUtils.setImageEnabled(this.undoButton, false);
        this.undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Undo is guarded by canUndo because undoStep itself does not check the step
                // count.
                if (FVImageWidget.this.editController.canUndo()) {
                    FVImageWidget.this.editController.undoStep();
                    FVImageWidget.this.editController.invalidateView();
                }
            }
        });
        this.redoButton = (MenuImageView) this.editTitleBar.findViewById(R.id.foo_widget_title_redo);
        AndroidUtils.setImageEnabled(this.redoButton, false);
        this.redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (FVImageWidget.this.editController.canRedo()) {
                    FVImageWidget.this.editController.redoStep();
                    FVImageWidget.this.editController.invalidateView();
                }
            }
        });
        this.settingButton = (MenuImageView) this.editTitleBar.findViewById(R.id.foo_widget_title_setting);
        this.settingButton.setOnClickListener(new ExportClickListener(this));
        this.saveButton = (MenuImageView) this.editTitleBar.findViewById(R.id.foo_widget_title_save);
        AndroidUtils.setImageEnabled(this.saveButton, false);
        // The save button saves only when hasChanges reports edits, and after success reloads the
        // file, clears the edits and runs pendingAction.
        this.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!FVImageWidget.this.editController.hasChanges()) {
                    return;
                }
                final FVImageEditStyleModule styleModule = (FVImageEditStyleModule) FVImageWidget.this.modules[1];
                // A chosen but unapplied style from the style module is picked up so the save
                // applies it.
                if (FVImageWidget.this.activeModuleIndex == 1 && styleModule != null && styleModule.selectedIndex > 0) {
                    FVImageWidget.this.selectedStyle = styleModule.getCurrentSelStyle();
                }
                DataCallback callback = new DataCallback() {
                    @Override
                    public void onData(Object result, Object path) {
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                FVImageWidget.this.setProgressVisible(false);
                                if ((Boolean) result) {
                                    AndroidUtils.setImageEnabled(FVImageWidget.this.saveButton, false);
                                    // After a successful save with the style module active, its
                                    // selection is cleared so the style is not applied a second
                                    // time.
                                    if (FVImageWidget.this.activeModuleIndex == 1) {
                                        if (styleModule != null && styleModule.selectedIndex > 0) {
                                            styleModule.selectedIndex = 0;
                                            View selectedView = styleModule.selectedView;
                                            if (selectedView != null) {
                                                ((SelfDrawView) selectedView).setSelectionColors(false, 0, 0);
                                            }
                                        }
                                    }
                                    if (!AndroidUtils.isEmpty((String) path)) {
                                        FVImageWidget.this.imageView.reloadImage((String) path, new Runnable() {
                                            @Override
                                            public void run() {
                                                FVImageWidget.this.editController.clearEdits();
                                                if (AndroidUtils.isEmpty(FVImageWidget.this.displayName)) {
                                                    FVImageWidget.this.filenameView.setText(PathUtils2.getName((String) path));
                                                } else {
                                                    FVImageWidget.this.filenameView.setText(FVImageWidget.this.displayName);
                                                }
                                                FVImageWidget.this.refreshOverlay();
                                                AndroidUtils.setImageEnabled(FVImageWidget.this.undoButton, false);
                                                AndroidUtils.setImageEnabled(FVImageWidget.this.redoButton, false);
                                            }
                                        });
                                    } else {
                                        FVImageWidget.this.editController.clearEdits();
                                        AndroidUtils.setImageEnabled(FVImageWidget.this.undoButton, false);
                                        AndroidUtils.setImageEnabled(FVImageWidget.this.redoButton, false);
                                    }
                                    // pendingAction runs only after a successful save.
                                    Runnable runnable = FVImageWidget.this.pendingAction;
                                    if (runnable != null) {
                                        runnable.run();
                                    }
                                }
                                // Flips and user rotation are reset whether or not the save
                                // worked, and selectedStyle and pendingAction are cleared too.
                                FVImageWidget widget = FVImageWidget.this;
                                widget.pendingAction = null;
                                widget.selectedStyle = 0;
                                widget.imageView.flipHorizontal = false;
                                widget.imageView.flipVertical = false;
                                widget.imageView.userRotation = 0;
                            }
                        });
                    }
                };
                FVImageWidget.this.setProgressVisible(true);
                // Same JPEG or PNG choice as saveEdits, but failure here leaves pendingSave
                // untouched.
                if (!AndroidUtils.isEmpty(FVImageWidget.this.imageView.getImagePath())) {
                    boolean jpgReady = FVJpgWriter.load(FloatWindowManager.getUICreatorOf(view));
                    boolean pngReady = FVPngWriter.load(FloatWindowManager.getUICreatorOf(view));
                    if ((FVImageWidget.this.useAltSave && pngReady) || !jpgReady) {
                        if (pngReady) {
                            FVImageWidget.this.editController.saveImage(false, null, null, callback, true);
                            return;
                        }
                        FVImageWidget.this.setProgressVisible(false);
                        ToastUtils.show(ResourceUtil.getString(StringResources.msg_lib_not_ready), Toast.LENGTH_LONG);
                        return;
                    }
                    FVImageWidget.this.editController.saveImage(true, null, null, callback, true);
                    return;
                }
                FVImageWidget.this.editController.saveRegion(null, null, callback);
            }
        });
        this.backButton = (MenuImageView) this.editTitleBar.findViewById(R.id.foo_widget_title_edit_back);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the exit as coming from back so confirmExit can tell it from other
                // callers.
                FVImageWidget.this.exitFromBack = true;
                FVImageWidget.this.confirmExit();
            }
        });
        this.filenameView = (TextView) findViewById(R.id.foo_widget_title_filename);
        // Icon indexes match the module slots that createModule knows: 0 crop, 1 style, 3 text, 4
        // edit, 5 emoji; slot 2 is hidden.
        this.menuIcons[0] = (ImageView) findViewById(R.id.foo_widget_image_menu_crop);
        this.menuIcons[1] = (ImageView) findViewById(R.id.foo_widget_image_menu_style);
        this.menuIcons[2] = (ImageView) findViewById(R.id.foo_widget_image_menu_setting);
        this.menuIcons[2].setVisibility(View.GONE);
        this.menuIcons[3] = (ImageView) findViewById(R.id.foo_widget_image_menu_text);
        this.menuIcons[4] = (ImageView) findViewById(R.id.foo_widget_image_menu_edit);
        this.menuIcons[5] = (ImageView) findViewById(R.id.foo_widget_image_menu_emoji);
        for (int i = 0; i < 6; i++) {
            this.menuIcons[i].setTag(Integer.valueOf(i));
            this.menuIcons[i].setOnClickListener(this.toolbarClickListener);
        }
        this.imageView.setEditOnTouchListener(this.editTouchListener);
        this.imageView.setEditOnDrawListener(this.editDrawListener);
        // Taps in edit mode select the topmost shape under the tap, mapped into image space;
        // outside edit mode taps go to pictureClickListener.
        this.imageView.setOnClickListener(new PointClickListener() {
            float[] point = new float[2];

            @Override
            public void onPointClick(View view, float x, float y) {
                if (FVImageWidget.this.isEditMode()) {
                    BaseShape previous = FVImageWidget.this.editController.getSelectedObject();
                    Matrix matrix = FVImageWidget.this.editController.getMatrix();
                    this.point[0] = x;
                    this.point[1] = y;
                    matrix.mapPoints(this.point);
                    BaseShape current = FVImageWidget.this.editController.selectAt((int) this.point[0], (int) this.point[1]);
                    if (current != null) {
                        current.minDepth = (int) x;
                        current.maxDepth = (int) y;
                    }
                    // Redraws only when the selection changed, e.g. two taps on empty image leave
                    // both null and skip the redraw.
                    if ((previous != null || current != null) && previous != current) {
                        FVImageWidget.this.editController.invalidateView();
                    }
                } else {
                    View.OnClickListener onClickListener = FVImageWidget.this.pictureClickListener;
                    if (onClickListener != null) {
                        onClickListener.onClick(view);
                    }
                }
            }
        });
        this.inputContainer = (LinearLayout) findViewById(R.id.foo_widget_image_edit_input_container);
        // The empty listener keeps taps on the input bar from reaching the image below.
        this.inputContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        this.inputEditText = (EditText) findViewById(R.id.foo_widget_image_edit_input_edittext);
        this.inputMeasureText = (TextView) findViewById(R.id.foo_widget_image_edit_input_text_measure);
        // After each change the style spans are laid over the whole text, and the plain text is
        // copied to the hidden measuring view whose size later places the text.
        this.inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Flag 0 adds bold, 1 italic, 2 underline and 3 strikethrough, each spanning the
                // full text.
                if (TextStyle.hasFlag(FVImageWidget.this.textStyleFlags, 0)) {
                    editable.setSpan(new StyleSpan(1), 0, editable.length(), 33);
                }
                if (TextStyle.hasFlag(FVImageWidget.this.textStyleFlags, 1)) {
                    editable.setSpan(new StyleSpan(2), 0, editable.length(), 33);
                }
                if (TextStyle.hasFlag(FVImageWidget.this.textStyleFlags, 2)) {
                    editable.setSpan(new UnderlineSpan(), 0, editable.length(), 33);
                }
                if (TextStyle.hasFlag(FVImageWidget.this.textStyleFlags, 3)) {
                    editable.setSpan(new StrikethroughSpan(), 0, editable.length(), 33);
                }
                FVImageWidget.this.inputMeasureText.setText(FVImageWidget.this.inputEditText.getText().toString());
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
        });
        this.inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard's action key confirms the input through the done button; returning
                // false leaves the default handling in place.
                if ((actionId & 6) != 0) {
                    FVImageWidget.this.inputDoneButton.callOnClick();
                }
                return false;
            }
        });
        this.inputDoneButton = (ImageView) findViewById(R.id.foo_widget_image_edit_input_done);
        // Closing the input hides the bar and the soft keyboard, then hands the text and its
        // measured rect to the waiting callback.
        this.inputDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AndroidUtils.setVisibilitySafe(FVImageWidget.this.inputContainer, 8);
                ((InputMethodManager) FVImageWidget.this.context.getSystemService("input_method"))
                        .hideSoftInputFromWindow(FVImageWidget.this.inputEditText.getWindowToken(), 2);
                if (FVImageWidget.this.textInputCallback != null) {
                    Rect rect = new Rect();
                    Rect rotatedRect = FVImageWidget.this.editController.getRotatedRect();
                    // The rect is the measured text size centered in the rotated display rect,
                    // e.g. display (0,0,1000,600) and text 200x50 give (400,275,600,325).
                    rect.left = rotatedRect.left + (rotatedRect.width() - FVImageWidget.this.inputMeasureText.getWidth()) / 2;
                    rect.top = rotatedRect.top + (rotatedRect.height() - FVImageWidget.this.inputMeasureText.getHeight()) / 2;
                    rect.right = rect.left + FVImageWidget.this.inputMeasureText.getWidth();
                    rect.bottom = rect.top + FVImageWidget.this.inputMeasureText.getHeight();
                    FVImageWidget widget = FVImageWidget.this;
                    widget.textInputCallback.onData(rect, widget.inputEditText.getText().toString());
                    // Clearing the text resets the measure view for the next input.
                    FVImageWidget.this.inputEditText.setText("");
                }
            }
        });
        if (startEdit) {
            setEditMode(true);
        }
    }

    public int getBmpRotation() {
        return this.imageView.getBmpRotationDegree();
    }

    public String getCropImagePath() {
        return this.cropImagePath;
    }

    /**
     * Prefers the displayed bitmap and falls back to the source bitmap when none is displayed.
     */
    public Bitmap getCurrentBitmap() {
        LargeZoomImageView largeZoomImageView = this.imageView;
        Bitmap bitmap = largeZoomImageView.displayBitmap;
        if (bitmap != null) {
            return bitmap;
        }
        return largeZoomImageView.sourceBitmap;
    }

    public String getImagePath() {
        return this.imageView.getImagePath();
    }

    public float getScale() {
        return this.imageView.getScale();
    }

    public Bitmap getShownBitmap() {
        return this.imageView.displayBitmap;
    }

    /**
     * Crop mode hides undo, redo, save, settings and the bottom menus, opens the crop module and
     * reserves a single menu height under the image. Turning it off only clears the flag and
     * changes no views.
     */
    public void setCropMode(boolean crop) {
        this.cropMode = crop;
        if (crop) {
            AndroidUtils.setVisibilitySafe(this.undoButton, 8);
            AndroidUtils.setVisibilitySafe(this.redoButton, 8);
            setSaveVisible(false);
            setSettingVisible(false);
            AndroidUtils.setVisibilitySafe(findViewById(R.id.foo_widget_image_bottom_menus), 8);
            switchModule(0);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.imageView.getLayoutParams();
            int bottomMargin = layoutParams.bottomMargin;
            int menuHeight = this.fileMultiMenuHeight;
            if (bottomMargin != menuHeight) {
                layoutParams.bottomMargin = menuHeight;
            }
            this.imageView.setLayoutParams(layoutParams);
            this.cropImagePath = null;
            // Posted so the crop module created by switchModule(0) above is set to ratio mode 1
            // and shape 0 after the current UI work.
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    FVImageEditCropModule cropModule = (FVImageEditCropModule) FVImageWidget.this.modules[0];
                    cropModule.setRatioMode(1);
                    cropModule.setShapeType(0);
                }
            });
        }
    }

    public void resetZoom() {
        this.imageView.rotate90();
    }

    /**
     * Shows a bitmap or, for null, the placeholder picture and background. The controller's dirty
     * flag is cleared, and resetSave also clears pendingSave.
     */
    public void showBitmap(Bitmap bitmap, boolean resetView, boolean resetSave) {
        if (this.editTitleBar != null) {
            this.backButton.setImageResource(R.drawable.toolbar_back);
            this.backButton.setDrawText(ResourceUtil.getString(StringResources.action_back));
        }
        EditController controller = this.editController;
        if (controller != null) {
            controller.dirty = false;
        }
        if (resetSave) {
            this.pendingSave = false;
        }
        if (bitmap != null) {
            this.imageView.setBackground(null);
            this.imageView.setBitmap(bitmap, true, resetView);
            return;
        }
        this.imageView.setImageResource(R.drawable.ic_home_picture);
        this.imageView.setBackground(ResourceUtil.getDrawable(R.drawable.cb_picture_bg));
    }

    /**
     * Loads a file into the image view with the progress view showing, then refreshes the overlay
     * and runs callback on the main thread. An empty path shows the placeholder and posts callback
     * at once.
     */
    public void loadImage(String path, final Runnable callback) {
        if (this.editTitleBar != null) {
            this.backButton.setImageResource(R.drawable.toolbar_back);
            this.backButton.setDrawText(ResourceUtil.getString(StringResources.action_back));
        }
        EditController controller = this.editController;
        if (controller != null) {
            controller.dirty = false;
        }
        this.pendingSave = false;
        this.useAltSave = false;
        if (!AndroidUtils.isEmpty(path)) {
            this.progressView.setVisibility(View.VISIBLE);
            this.imageView.loadNewImage(path, new Runnable() {
                @Override
                public void run() {
                    // The completion Runnable may be called on another thread; it then reposts
                    // itself so the UI work always runs on the main thread.
                    if (AndroidUtils.isMainThread()) {
                        FVImageWidget.this.progressView.setVisibility(View.GONE);
                        FVImageWidget.this.refreshOverlay();
                        if (callback != null) {
                            callback.run();
                        }
                        return;
                    }
                    FooApp.mainHandler.post(this);
                }
            });
            // useAltSave is set after the load starts and before it finishes, so any later save
            // prefers PNG for PNG and WebP files.
            this.useAltSave = FileTypes.isPngFile(path) || FileTypes.isWebpFile(path);
        } else {
            this.imageView.setImageResource(R.drawable.ic_home_picture);
            this.imageView.setBackground(ResourceUtil.getDrawable(R.drawable.cb_picture_bg));
            if (callback != null) {
                FooApp.mainHandler.post(callback);
            }
        }
        // A set displayName wins over the file name as the title.
        if (AndroidUtils.isEmpty(this.displayName)) {
            this.filenameView.setText(PathUtils2.getName(path));
            return;
        }
        this.filenameView.setText(this.displayName);
    }

    public void setScaleValue(float scale, boolean animate) {
        this.imageView.setScale(scale, animate);
    }

    /**
     * Hiding uses INVISIBLE, so the progress view keeps its space in the layout.
     */
    public void setProgressVisible(boolean visible) {
        View view = this.progressView;
        if (view == null) {
            return;
        }
        if (visible) {
            view.setVisibility(View.VISIBLE);
            return;
        }
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        // The flag is set before the image view is released.
        this.destroyed = true;
        recycle();
    }

    public void setSaveVisible(boolean visible) {
        AndroidUtils.setVisibilitySafe(this.saveButton, visible ? 0 : 8);
    }

    public void setSettingVisible(boolean visible) {
        AndroidUtils.setVisibilitySafe(this.settingButton, visible ? 0 : 8);
    }

    /**
     * Also resets the view position and clears pendingSave, which showBitmap does only on request.
     */
    public void setBitmap(Bitmap bitmap) {
        showBitmap(bitmap, true, true);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEditModeExitListener(ExitListener exitListener) {
        this.exitListener = exitListener;
    }

    public void setGifFrameListener(DataCallback dataCallback) {
        this.imageView.setGifFrameListener(dataCallback);
    }

    public void setImage(String path) {
        loadImage(path, null);
    }

    public void setOnMatrixChangedListener(MatrixChangeListener matrixChangeListener) {
        this.imageView.setOnMatrixChangedListener(matrixChangeListener);
    }

    public void setPictureClickListener(View.OnClickListener onClickListener) {
        this.pictureClickListener = onClickListener;
    }

    public void setQuickAutoSaveExit(boolean quickAutoSave) {
        this.quickAutoSave = quickAutoSave;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.imageView.setAttacherScaleType(scaleType);
    }

    /**
     * Hands the position to the image view and asks for a redraw from any thread.
     */
    public void setTextPos(int[] textPos) {
        LargeZoomImageView largeZoomImageView = this.imageView;
        largeZoomImageView.textPos = textPos;
        largeZoomImageView.postInvalidate();
    }

    /**
     * A set displayName wins over the title given here.
     */
    public void setTitle(String title) {
        if (AndroidUtils.isEmpty(this.displayName)) {
            this.filenameView.setText(title);
            return;
        }
        this.filenameView.setText(this.displayName);
    }

    /**
     * Drawing hooks the image view calls while rendering in edit mode; rect and matrix give the
     * area being drawn and its mapping into the canvas.
     */
    public interface ObjectDrawListener {
        void drawBelow(Canvas canvas);

        void drawObjects(Canvas canvas, Rect rect, Matrix matrix);

        void drawSelection(Canvas canvas, Rect rect, Matrix matrix, int rotation);

        void drawOverlay(Canvas canvas, Rect rect, Matrix matrix);

        void drawAbove(Canvas canvas);
    }

    /**
     * mode comes from the image view: 0 lets the module handle the touch, 1 hit-tests handles on
     * release, 2 rotates and scales, 3 moves the selected shape.
     */
    public interface EditTouchListener {
        boolean onTouch(View view, MotionEvent motionEvent, int mode);
    }

    /**
     * Edit state and actions the modules call. stepCount is the current step and undoneMark the
     * highest step redo can reach; each new action bumps stepCount, saves the changed shape's
     * state at that step and sets undoneMark to it, which drops the redo history.
     */
    class EditController implements CropEditor {
        /**
         * Waiting color pick callback; dispatchTouchEvent clears it on a touch outside the image,
         * and notifySelection after a pick.
         */
        public DataCallback positionCallback;
        int pickedColor;
        /**
         * Current undo step; 0 means nothing to undo.
         */
        int stepCount = 0;
        /**
         * Running counter handed to each added shape's setBackgroundColor; reset by clearEdits.
         */
        int objectCount = 0;
        int undoneMark = 0;
        BaseShape selectedObject = null;
        boolean dirty = false;
        /**
         * True after an undo until the next new action, which must first re-save every shape at
         * the current step.
         */
        boolean pendingCommit = false;
        boolean selectable = true;
        private Matrix tmpMatrix = new Matrix();
        float[] tmpPointA = new float[2];
        float[] tmpPointB = new float[2];
        RectF handleRect = new RectF();
        Point tmpPoint = new Point();

        /**
         * Example: three actions then one undo leave stepCount 2 and undoneMark 3, so redo is
         * possible.
         */
        private boolean canRedo() {
            return this.undoneMark > this.stepCount;
        }

        private boolean canUndo() {
            return this.stepCount > 0;
        }

        /**
         * Edits, a chosen style in the active style module, a user rotation above 0 or either flip
         * all count as changes.
         */
        private boolean hasChanges() {
            return this.dirty
                    || FVImageWidget.this.activeModuleIndex == 1
                            && ((FVImageEditStyleModule) FVImageWidget.this.modules[1]).selectedIndex > 0
                    || getUserRotation() > 0 || isFlippedX() || isFlippedY();
        }

        /**
         * A touch outside the open text input closes it and hands the waiting callback an empty
         * Rect and "", so the pending text is dropped; exceptions are ignored.
         */
        private void dismissInputOnTouch(MotionEvent motionEvent) {
            if (FVImageWidget.this.inputContainer != null && FVImageWidget.this.inputContainer.getVisibility() == View.VISIBLE
                    && !AndroidUtils.isPointInView((int) motionEvent.getRawX(), (int) motionEvent.getRawY(),
                            FVImageWidget.this.inputContainer)) {
                try {
                    Rect rect = new Rect();
                    AndroidUtils.setVisibilitySafe(FVImageWidget.this.inputContainer, 8);
                    ((InputMethodManager) FVImageWidget.this.context.getSystemService("input_method"))
                            .hideSoftInputFromWindow(FVImageWidget.this.inputEditText.getWindowToken(), 2);
                    DataCallback callback = FVImageWidget.this.textInputCallback;
                    if (callback != null) {
                        callback.onData(rect, "");
                    }
                } catch (Exception ignored) {
                }
            }
        }

        private int getStepCount() {
            return this.stepCount;
        }

        /**
         * Builds a free name next to path: the path with its extension stripped by PathUtils2,
         * then _1, _2 and so on plus the extension, taking the first name with no existing file.
         * An empty path gives null.
         */
        private String makeUniqueFile(String path, String extension) {
            if (PathUtils2.isEmptyPath(path)) {
                return null;
            }
            String base = PathUtils2.stripExtension(path);
            String candidate = base + "_1" + extension;
            int index = 1;
            while (new File(candidate).exists()) {
                index++;
                candidate = base + "_" + index + extension;
            }
            return candidate;
        }

        /**
         * Moves one step forward and restores every shape to that step. Callers check canRedo
         * first; once the last undone step is back, pendingCommit is dropped because the shapes
         * already match their saved states.
         */
        private void redoStep() {
            this.stepCount++;
            for (int i = FVImageWidget.this.drawObjects.size() - 1; i >= 0; i--) {
                ((BaseShape) FVImageWidget.this.drawObjects.get(i)).restoreToDepth(this.stepCount);
            }
            this.dirty = true;
            AndroidUtils.setImageEnabled(FVImageWidget.this.saveButton, true);
            AndroidUtils.setImageEnabled(FVImageWidget.this.undoButton, true);
            if (!canRedo()) {
                AndroidUtils.setImageEnabled(FVImageWidget.this.redoButton, false);
                this.pendingCommit = false;
            }
            this.selectedObject = null;
        }

        /**
         * Saves at the full size, with scale 1.
         */
        private void saveImage(boolean jpeg, RectF cropRect, Path clipPath, DataCallback callback, boolean showSuccess) {
            doSave(jpeg, cropRect, clipPath, callback, showSuccess, 1.0f);
        }

        /**
         * Writes the edited image to a file on the work thread, in horizontal strips so only one
         * strip is in memory. Each strip is cut from the source, turned and flipped like the view,
         * painted with the shapes and overlay mask, optionally styled and scaled, and passed to
         * the native writer. callback gets success and the saved path (the temp path in crop mode)
         * on the worker thread after the progress view has been asked to hide.
         */
        final void doSave(final boolean jpeg, final RectF cropRect, final Path clipPath, final DataCallback callback,
                final boolean showSuccess, final float scale) {
            setProgress(true);
            FooApp.workHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean success = true;
                    String imagePath = null;
                    String tmpPath = null;
                    int handle = -1;
                    BitmapRegionDecoder decoder = null;
                    try {
                        String path = FVImageWidget.this.imageView.getImagePath();
                        Bitmap bitmap;
                        try {
                            // A region decoder reads only the needed part of the file; if it
                            // cannot be made, the whole file is decoded and strips are cut from
                            // that bitmap.
                            decoder = BitmapRegionDecoder.newInstance(path, false);
                            bitmap = null;
                        } catch (Exception e) {
                            bitmap = BitmapFactory.decodeFile(path);
                            decoder = null;
                        }
                        // When the view's isLoaded is false the save goes to a new file name next
                        // to the source instead of replacing it.
                        if (!FVImageWidget.this.imageView.isLoaded()) {
                            path = EditController.this.makeUniqueFile(path, jpeg ? ".jpg" : ".png");
                        }
                        imagePath = path;
                        // The image is first written to a .tmp sibling; a leftover temp file is
                        // deleted first.
                        tmpPath = imagePath + ".tmp";
                        if (new File(tmpPath).exists()) {
                            FileItem2.create(tmpPath).deleteQuietly();
                        }
                        LargeZoomImageView view = FVImageWidget.this.imageView;
                        // For 90 and 270 the output width and height swap; a crop rect is capped
                        // at the image size, e.g. a crop 5000 wide on a 4000 high turned image
                        // gives width 4000.
                        boolean rotated = view.getBmpRotationDegree() == 90 || view.getBmpRotationDegree() == 270;
                        int width;
                        int height;
                        if (rotated) {
                            if (cropRect == null) {
                                width = view.imageHeight;
                                height = view.imageWidth;
                            } else {
                                width = (int) cropRect.height();
                                if (width > view.imageHeight) {
                                    width = view.imageHeight;
                                }
                                height = (int) cropRect.width();
                                if (height > view.imageWidth) {
                                    height = view.imageWidth;
                                }
                            }
                        } else if (cropRect == null) {
                            width = view.imageWidth;
                            height = view.imageHeight;
                        } else {
                            width = (int) cropRect.width();
                            if (width > view.imageWidth) {
                                width = view.imageWidth;
                            }
                            height = (int) cropRect.height();
                            if (height > view.imageHeight) {
                                height = view.imageHeight;
                            }
                        }
                        // The image is encoded in horizontal strips of about 1M pixels to limit memory use
                        int stripHeight = 1048576 / width;
                        // Example: width 4000 gives 262 rows; width 3000 gives 349, made even as
                        // 350; a 100-row image gives 102 because the whole height fits in one
                        // strip.
                        if (stripHeight > height) {
                            stripHeight = height + 2;
                        }
                        if (stripHeight % 2 == 1) {
                            stripHeight++;
                        }
                        // For a scaled save the strip height rounds up to the next hundred, e.g.
                        // 350 to 400 and 300 to 400.
                        if (scale != 1.0f) {
                            stripHeight = (stripHeight / 100 + 1) * 100;
                        }
                        // Final file height; the scaled strips are trimmed below to exactly this
                        // many rows.
                        int outHeight = (int) (scale * height);
                        Bitmap strip = Bitmap.createBitmap(width, stripHeight, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(strip);
                        // Flips are applied by mirroring the strip canvas about its center.
                        if (isFlippedY() || isFlippedX()) {
                            canvas.scale(isFlippedX() ? -1.0f : 1.0f, isFlippedY() ? -1.0f : 1.0f,
                                    canvas.getWidth() / 2, canvas.getHeight() / 2);
                        }
                        // The strip canvas is rotated about its center; for 90 and 270 the back
                        // shift uses the swapped sides.
                        if (view.getBmpRotationDegree() != 0) {
                            canvas.translate(width / 2, stripHeight / 2);
                            canvas.rotate(view.getBmpRotationDegree(), 0.0f, 0.0f);
                            if (rotated) {
                                canvas.translate(-stripHeight / 2, -width / 2);
                            } else {
                                canvas.translate(-width / 2, -stripHeight / 2);
                            }
                        }
                        Rect rect = new Rect();
                        RectF region = new RectF();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 1;
                        Matrix matrix = new Matrix();
                        Matrix sourceMatrix = new Matrix();
                        // sourceMatrix maps strip-space rects back into source image coordinates,
                        // undoing the rotation and then the flips.
                        if (view.getBmpRotationDegree() != 0) {
                            sourceMatrix.reset();
                            int sourceHeight = rotated ? view.imageWidth : view.imageHeight;
                            sourceMatrix.preTranslate(rotated ? -view.imageHeight / 2 : -view.imageWidth / 2,
                                    -sourceHeight / 2);
                            sourceMatrix.postRotate(-view.getBmpRotationDegree(), 0.0f, 0.0f);
                            sourceMatrix.postTranslate(view.imageWidth / 2, view.imageHeight / 2);
                        }
                        if (isFlippedY() || isFlippedX()) {
                            sourceMatrix.postTranslate(-view.imageWidth / 2, -view.imageHeight / 2);
                            sourceMatrix.postScale(isFlippedX() ? -1.0f : 1.0f, isFlippedY() ? -1.0f : 1.0f);
                            sourceMatrix.postTranslate(view.imageWidth / 2, view.imageHeight / 2);
                        }
                        // A crop rect given in source coordinates is mapped into output
                        // orientation here, flips first and rotation second, and the rect object
                        // is changed in place.
                        if (cropRect != null) {
                            if (view.getBmpRotationDegree() != 0 || isFlippedY() || isFlippedX()) {
                                matrix.reset();
                                if (isFlippedY() || isFlippedX()) {
                                    matrix.postTranslate(-view.imageWidth / 2, -view.imageHeight / 2);
                                    matrix.postScale(isFlippedX() ? -1.0f : 1.0f, isFlippedY() ? -1.0f : 1.0f);
                                    matrix.postTranslate(view.imageWidth / 2, view.imageHeight / 2);
                                }
                                if (view.getBmpRotationDegree() != 0) {
                                    matrix.postTranslate(-view.imageWidth / 2, -view.imageHeight / 2);
                                    matrix.postRotate(view.getBmpRotationDegree());
                                    if (rotated) {
                                        matrix.postTranslate(view.imageHeight / 2, view.imageWidth / 2);
                                    } else {
                                        matrix.postTranslate(view.imageWidth / 2, view.imageHeight / 2);
                                    }
                                }
                                matrix.mapRect(cropRect);
                            }
                        }
                        // Strip regions start at the crop's top left, clamped to 0.
                        float left = 0.0f;
                        float top = 0.0f;
                        if (cropRect != null) {
                            left = cropRect.left;
                            if (left < 0.0f) {
                                left = 0.0f;
                            }
                            top = cropRect.top;
                            if (top < 0.0f) {
                                top = 0.0f;
                            }
                        }
                        // The clip path is copied once so each strip can restart from the original
                        // before shifting it.
                        Path clipCopy = clipPath != null ? new Path(clipPath) : null;
                        int y = 0;
                        ByteBuffer buffer = null;
                        int written = 0;
                        while (y < height) {
                            // copyPixelsToBuffer advances the buffer position, so it goes back to
                            // 0 before each strip reuses it.
                            if (buffer != null) {
                                ((Buffer) buffer).position(0);
                            }
                            int next = y + stripHeight;
                            // Every strip has stripHeight rows except the last, e.g. height 1000
                            // and strip 262 give 262, 262, 262 and 214.
                            int rows = next >= height ? height - y : stripHeight;
                            float regionTop = y + top;
                            // The strip's area in output coordinates, mapped to source coordinates
                            // only when rotation or flips are set.
                            region.set(left, regionTop, width + left, rows + regionTop);
                            if (view.getBmpRotationDegree() != 0 || isFlippedY() || isFlippedX()) {
                                sourceMatrix.mapRect(region);
                            }
                            region.round(rect);
                            Bitmap part;
                            if (decoder != null) {
                                part = decoder.decodeRegion(rect, options);
                            } else if (bitmap != null) {
                                part = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
                            } else {
                                part = null;
                            }
                            // matrix shifts source coordinates into the strip, so drawObjects
                            // below places shapes at their strip positions.
                            matrix.reset();
                            matrix.preTranslate(-rect.left, -rect.top);
                            // With a clip path the strip is cleared and clipped to the path,
                            // leaving the outside transparent.
                            if (clipCopy != null) {
                                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                                clipPath.set(clipCopy);
                                clipPath.transform(matrix);
                                canvas.save();
                                canvas.clipPath(clipPath);
                            }
                            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                            canvas.drawBitmap(part, 0.0f, 0.0f, null);
                            FVImageWidget.this.editDrawListener.drawObjects(canvas, rect, matrix);
                            if (FVImageWidget.this.overlayRenderer != null) {
                                FVImageWidget.this.overlayRenderer.drawMask(canvas, rect, matrix);
                            }
                            if (clipCopy != null) {
                                canvas.restore();
                            }
                            Bitmap output;
                            // A scaled save writes a scaled copy of the strip; the strip bitmap
                            // itself stays full size.
                            if (scale != 1.0f) {
                                output = Bitmap.createScaledBitmap(strip, (int) (strip.getWidth() * scale),
                                        (int) (strip.getHeight() * scale), true);
                            } else {
                                output = strip;
                            }
                            // The direct buffer is allocated once for the first output strip,
                            // which keeps the same size every loop.
                            if (buffer == null) {
                                buffer = ByteBuffer.allocateDirect(output.getWidth() * output.getHeight() * 4);
                            }
                            output.copyPixelsToBuffer(buffer);
                            // The writer opens on the first strip, because the output width is
                            // known only after scaling.
                            if (handle == -1) {
                                if (jpeg) {
                                    handle = FVJpgWriter.openFile(tmpPath, output.getWidth(), outHeight, 90);
                                } else {
                                    handle = FVPngWriter.openFile(tmpPath, output.getWidth(), outHeight);
                                }
                                // The return still runs the finally block, so the callback reports
                                // failure and progress is hidden.
                                if (handle == -1) {
                                    ToastUtils.show(ResourceUtil.getString(StringResources.msg_create_file_failed), Toast.LENGTH_LONG);
                                    success = false;
                                    return;
                                }
                            }
                            // A shorter last strip lies at the end of the buffer when the output is turned upside down
                            int skipRows;
                            // Example: strip 262 with a 214-row last strip on an image turned 180
                            // skips 48 rows.
                            if (rows != stripHeight && (isFlippedY() ^ (view.getBmpRotationDegree() >= 180))) {
                                skipRows = stripHeight - rows;
                            } else {
                                skipRows = 0;
                            }
                            int style = FVImageWidget.this.selectedStyle;
                            // Styles apply to the rows that are actually written, from skipRows to
                            // skipRows + rows.
                            if (style != 0) {
                                if (style != 1 && style != 2) {
                                    OpenCV.stylize(buffer, output.getWidth(), output.getHeight(), 0, skipRows,
                                            output.getWidth(), skipRows + rows, FVImageWidget.this.selectedStyle, 1);
                                } else {
                                    NativeUtils.applyImgStyle(buffer, output.getWidth(), output.getHeight(),
                                            FVImageWidget.this.selectedStyle, 1);
                                }
                            }
                            // Scaled rows are capped so the total reaches outHeight exactly, e.g.
                            // outHeight 500 with 400 written and a 300-row strip writes 100.
                            if (scale != 1.0f) {
                                if (written + output.getHeight() >= outHeight) {
                                    rows = outHeight - written;
                                } else {
                                    rows = output.getHeight();
                                }
                                written += rows;
                            }
                            if (jpeg) {
                                FVJpgWriter.writeData(handle, buffer, rows, skipRows);
                            } else {
                                FVPngWriter.writeData(handle, buffer, rows, skipRows);
                            }
                            LogUtil.logDebug("FVImageWidget", "save() bmpBuffer length " + buffer.limit() + ", " + rows
                                    + ", " + written + ", " + next + "," + outHeight);
                            y = next;
                        }
                        if (jpeg) {
                            FVJpgWriter.closeFile(handle);
                        } else {
                            FVPngWriter.closeFile(handle);
                        }
                        EditController.this.dirty = false;
                        if (showSuccess) {
                            ToastUtils.show(StringResources.task_success, Toast.LENGTH_SHORT);
                        }
                        // Outside crop mode the temp file replaces the target, the original being
                        // deleted first, and the saved file is announced with its parent path.
                        if (!FVImageWidget.this.cropMode) {
                            FileItem2 original = FileItem2.create(imagePath);
                            if (original != null) {
                                original.deleteQuietly();
                            }
                            FileItem2 tmpItem = FileItem2.create(tmpPath);
                            if (tmpItem != null) {
                                tmpItem.rename(imagePath);
                            }
                            // A newly named file is handed to the media scanner.
                            if (!FVImageWidget.this.imageView.isLoaded()) {
                                FileScanner.scan(imagePath);
                            }
                            FileItem2 saved = FileItem2.create(imagePath);
                            if (saved != null) {
                                List list = new ArrayList<>();
                                list.add(saved);
                                TypedMap typedMap = new TypedMap();
                                typedMap.put("parent_path", PathUtils2.getParentPath(imagePath));
                                typedMap.put("files", list);
                                typedMap.put("sendBy", "imgEditor");
                                FooApp.WebWidgetHelper.setItemData(102, typedMap);
                            }
                        } else {
                            // In crop mode the temp file stays and its path goes to the callback.
                            FVImageWidget.this.cropImagePath = tmpPath;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.show(ResourceUtil.getString(StringResources.title_failed) + ": " + e.toString(), Toast.LENGTH_LONG);
                        success = false;
                        if (handle != -1) {
                            if (jpeg) {
                                FVJpgWriter.closeFile(handle);
                            } else {
                                FVPngWriter.closeFile(handle);
                            }
                        }
                        if (new File(tmpPath).exists()) {
                            try {
                                FileItem2.create(tmpPath).deleteQuietly();
                            } catch (Exception ignored) {
                            }
                        }
                    } finally {
                        // The style, decoder and progress view are reset whatever the outcome.
                        FVImageWidget.this.selectedStyle = 0;
                        if (decoder != null) {
                            decoder.recycle();
                        }
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                EditController.this.setProgress(false);
                            }
                        });
                        if (callback != null) {
                            FVImageWidget widget = FVImageWidget.this;
                            callback.onData(success, widget.cropMode ? widget.cropImagePath : imagePath);
                        }
                    }
                }
            });
        }

        /**
         * Edits the displayed bitmap in memory: it is cropped, turned, flipped and clipped into a
         * new bitmap, shapes and style are painted on it, and it is shown on the main thread. With
         * no displayed bitmap it reports success at once, so callback must not be null then; in
         * every case the path passed on is null.
         */
        private void saveRegion(final RectF cropRect, final Path clipPath, final DataCallback callback) {
            if (FVImageWidget.this.imageView.displayBitmap == null) {
                callback.onData(Boolean.TRUE, null);
                return;
            }
            FooApp.workHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean success = true;
                    try {
                        LargeZoomImageView view = FVImageWidget.this.imageView;
                        Rect rect = new Rect();
                        int rotation = view.getBmpRotationDegree();
                        boolean rotated = rotation == 90 || rotation == 270;
                        Bitmap bitmap;
                        Canvas canvas;
                        if (cropRect != null) {
                            // The crop rect is clamped in place: left and top to 0, and a too wide
                            // or too tall rect gets right or bottom set to the bitmap size, e.g.
                            // left 100 and right 1300 on a 1000 wide bitmap give right 1000.
                            if (cropRect.left < 0.0f) {
                                cropRect.left = 0.0f;
                            }
                            if (cropRect.top < 0.0f) {
                                cropRect.top = 0.0f;
                            }
                            if (cropRect.width() > view.displayBitmap.getWidth()) {
                                cropRect.right = view.displayBitmap.getWidth();
                            }
                            if (cropRect.height() > view.displayBitmap.getHeight()) {
                                cropRect.bottom = view.displayBitmap.getHeight();
                            }
                            // For 90 and 270 the new bitmap takes the crop's sides swapped.
                            bitmap = Bitmap.createBitmap((int) (rotated ? cropRect.height() : cropRect.width()),
                                    (int) (rotated ? cropRect.width() : cropRect.height()), Bitmap.Config.ARGB_8888);
                            canvas = new Canvas(bitmap);
                            cropRect.round(rect);
                            if (isFlippedY() || isFlippedX()) {
                                canvas.scale(isFlippedX() ? -1.0f : 1.0f, isFlippedY() ? -1.0f : 1.0f,
                                        canvas.getWidth() / 2, canvas.getHeight() / 2);
                            }
                            if (rotation != 0) {
                                view.rotateCanvas(canvas, canvas.getWidth(), canvas.getHeight(), rotation);
                            }
                            canvas.drawBitmap(view.displayBitmap, rect, new Rect(0, 0, rect.width(), rect.height()), null);
                        } else {
                            bitmap = Bitmap.createBitmap(rotated ? view.displayBitmap.getHeight() : view.displayBitmap.getWidth(),
                                    rotated ? view.displayBitmap.getWidth() : view.displayBitmap.getHeight(),
                                    Bitmap.Config.ARGB_8888);
                            canvas = new Canvas(bitmap);
                            if (isFlippedY() || isFlippedX()) {
                                canvas.scale(isFlippedX() ? -1.0f : 1.0f, isFlippedY() ? -1.0f : 1.0f,
                                        canvas.getWidth() / 2, canvas.getHeight() / 2);
                            }
                            if (rotation != 0) {
                                view.rotateCanvas(canvas, canvas.getWidth(), canvas.getHeight(), rotation);
                            }
                            canvas.drawBitmap(view.displayBitmap, 0.0f, 0.0f, null);
                        }
                        // rect is the image area handed to drawObjects, replaced by the rounded
                        // crop rect when there is one, with tmpMatrix shifting the crop's top left
                        // to the origin.
                        rect.set(0, 0, view.imageWidth, view.imageHeight);
                        EditController.this.tmpMatrix.reset();
                        if (cropRect != null) {
                            cropRect.round(rect);
                            EditController.this.tmpMatrix.preTranslate(-cropRect.left, -cropRect.top);
                        }
                        // An inverse fill with CLEAR wipes everything outside the clip path, then
                        // the canvas is clipped to the path so shapes stay inside it.
                        if (clipPath != null) {
                            Path path = new Path(clipPath);
                            path.transform(EditController.this.tmpMatrix);
                            path.setFillType(Path.FillType.INVERSE_WINDING);
                            Paint paint = new Paint();
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                            canvas.drawPath(path, paint);
                            path.setFillType(Path.FillType.WINDING);
                            canvas.clipPath(path);
                        }
                        FVImageWidget.this.editDrawListener.drawObjects(canvas, rect, EditController.this.tmpMatrix);
                        FVImageWidget widget = FVImageWidget.this;
                        // mark at position 0 and reset after copyPixelsToBuffer move the buffer
                        // back to the start, so the styled pixels are read back from the start.
                        if (widget.selectedStyle != 0) {
                            Bitmap target = bitmap == null ? widget.imageView.displayBitmap : bitmap;
                            ByteBuffer buffer = ByteBuffer.allocateDirect(target.getWidth() * target.getHeight() * 4);
                            ((Buffer) buffer).mark();
                            target.copyPixelsToBuffer(buffer);
                            int style = FVImageWidget.this.selectedStyle;
                            if (style != 1 && style != 2) {
                                OpenCV.stylize(buffer, target.getWidth(), target.getHeight(), 0, 0, target.getWidth(),
                                        target.getHeight(), FVImageWidget.this.selectedStyle,
                                        GraphicsUtils.getConfigCode(target.getConfig()));
                            } else {
                                NativeUtils.applyImgStyle(buffer, target.getWidth(), target.getHeight(),
                                        FVImageWidget.this.selectedStyle, GraphicsUtils.getConfigCode(target.getConfig()));
                            }
                            ((Buffer) buffer).reset();
                            target.copyPixelsFromBuffer(buffer);
                        }
                        EditController.this.dirty = false;
                        // Otherwise the new bitmap is shown without clearing pendingSave.
                        if (cropRect == null && bitmap == null) {
                            FVImageWidget.this.imageView.postInvalidate();
                        } else {
                            final Bitmap result = bitmap;
                            FooApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    FVImageWidget.this.showBitmap(result, true, false);
                                }
                            });
                        }
                    } catch (Exception e) {
                        ToastUtils.show(ResourceUtil.getString(StringResources.title_failed) + ": " + e.toString(), Toast.LENGTH_LONG);
                        success = false;
                    } finally {
                        // The style is reset before the callback runs on the worker thread.
                        FVImageWidget.this.selectedStyle = 0;
                        if (callback != null) {
                            callback.onData(success, null);
                        }
                    }
                }
            });
        }

        /**
         * After an undo every shape's state is saved again at the current step, so the undone
         * state becomes the base for the next step.
         */
        private void commitPending() {
            if (this.pendingCommit) {
                this.pendingCommit = false;
                for (int i = FVImageWidget.this.drawObjects.size() - 1; i >= 0; i--) {
                    ((BaseShape) FVImageWidget.this.drawObjects.get(i)).saveState(this.stepCount);
                }
            }
        }

        /**
         * Moves one step back and restores every shape to that step; callers check canUndo first.
         */
        private void undoStep() {
            this.stepCount--;
            for (int i = FVImageWidget.this.drawObjects.size() - 1; i >= 0; i--) {
                ((BaseShape) FVImageWidget.this.drawObjects.get(i)).restoreToDepth(this.stepCount);
            }
            this.dirty = true;
            AndroidUtils.setImageEnabled(FVImageWidget.this.saveButton, true);
            AndroidUtils.setImageEnabled(FVImageWidget.this.redoButton, true);
            if (!canUndo()) {
                AndroidUtils.setImageEnabled(FVImageWidget.this.undoButton, false);
                // With nothing left to undo the paint back icon returns to close, undoing the done
                // icon addObject set.
                FVImageWidget.this.paintBackButton.setImageDrawable(ResourceUtil.getDrawable(R.drawable.toolbar_close));
            }
            // The next new action must re-save all shapes, see commitPending.
            this.pendingCommit = true;
            this.selectedObject = null;
        }

        @Override
        public void setDrawingEnabled(boolean enabled) {
            FVImageWidget.this.imageView.drawBaseToCache = enabled;
            FVImageWidget.this.imageView.postInvalidate();
        }

        @Override
        public void invalidateView() {
            FVImageWidget.this.imageView.postInvalidate();
        }

        @Override
        public boolean isFlippedX() {
            return FVImageWidget.this.imageView.flipHorizontal;
        }

        @Override
        public Bitmap getEditBitmap(Rect rect) {
            if (rect == null) {
                return FVImageWidget.this.imageView.cacheBitmap;
            }
            return Bitmap.createBitmap(FVImageWidget.this.imageView.cacheBitmap, rect.left, rect.top, rect.width(),
                    rect.height());
        }

        @Override
        public void commitObject(BaseShape baseShape) {
            commitPending();
            if (!baseShape.isChanged()) {
                return;
            }
            baseShape.saveState(++this.stepCount);
            this.undoneMark = this.stepCount;
            this.dirty = true;
            AndroidUtils.setImageEnabled(FVImageWidget.this.saveButton, true);
            AndroidUtils.setImageEnabled(FVImageWidget.this.undoButton, true);
            AndroidUtils.setImageEnabled(FVImageWidget.this.redoButton, false);
        }

        @Override
        public void addObject(BaseShape baseShape) {
            commitPending();
            baseShape.saveState(++this.stepCount);
            baseShape.setBackgroundColor(this.objectCount++);
            // Bitmap shapes go right after the existing bitmap shapes at the front of the list, so
            // they are drawn under every other shape, e.g. [B1, L1] plus B2 gives [B1, B2, L1].
            if (baseShape.getClass().equals(BitmapShape.class)) {
                int index = 0;
                while (index < FVImageWidget.this.drawObjects.size()
                        && ((BaseShape) FVImageWidget.this.drawObjects.get(index)).getClass().equals(BitmapShape.class)) {
                    index++;
                }
                FVImageWidget.this.drawObjects.add(index, baseShape);
            } else {
                FVImageWidget.this.drawObjects.add(baseShape);
            }
            this.undoneMark = this.stepCount;
            this.dirty = true;
            AndroidUtils.setImageEnabled(FVImageWidget.this.saveButton, true);
            AndroidUtils.setImageEnabled(FVImageWidget.this.undoButton, true);
            AndroidUtils.setImageEnabled(FVImageWidget.this.redoButton, false);
            // With the save button hidden, as in crop mode, the back buttons turn into done
            // buttons once a shape exists.
            if (FVImageWidget.this.saveButton.getVisibility() != View.VISIBLE) {
                int toolbarDone = R.drawable.toolbar_done;
                FVImageWidget.this.backButton.setImageResource(toolbarDone);
                FVImageWidget.this.paintBackButton.setImageDrawable(ResourceUtil.getDrawable(toolbarDone));
                FVImageWidget.this.backButton.setDrawText(ResourceUtil.getString(StringResources.action_done));
            }
            if (baseShape.isVisible() && !(baseShape instanceof SmoothPolylineShape)) {
                this.selectedObject = baseShape;
            }
        }

        @Override
        public void setRotation(int rotation) {
            FVImageWidget.this.imageView.setUserRotationDegree(rotation);
        }

        @Override
        public void setObjectSelectable(boolean selectable) {
            // Turning selection off also drops the current selection.
            this.selectable = selectable;
            if (!selectable) {
                this.selectedObject = null;
            }
        }

        @Override
        public int getRotation() {
            return FVImageWidget.this.imageView.getBmpRotationDegree();
        }

        @Override
        public void resetViewZoom() {
            FVImageWidget.this.imageView.rotate90();
        }

        public void clearAll() {
            // Hides every shape in one step, so a single undo brings them all back.
            commitPending();
            this.stepCount++;
            for (int i = FVImageWidget.this.drawObjects.size() - 1; i >= 0; i--) {
                ((BaseShape) FVImageWidget.this.drawObjects.get(i)).hide();
                ((BaseShape) FVImageWidget.this.drawObjects.get(i)).saveState(this.stepCount);
            }
            this.undoneMark = this.stepCount;
            AndroidUtils.setImageEnabled(FVImageWidget.this.redoButton, false);
            this.dirty = true;
        }

        public void clearEdits() {
            // Drops all shapes and the whole history, e.g. after a save baked them into the file.
            this.selectedObject = null;
            this.stepCount = 0;
            this.objectCount = 0;
            this.undoneMark = 0;
            FVImageWidget.this.drawObjects.clear();
            invalidateView();
        }

        @Override
        public BaseShape selectAt(int x, int y) {
            // Passing both coordinates negative, as (-1, -1) does, clears the selection without
            // searching.
            if (this.selectable && (x >= 0 || y >= 0)) {
                BaseShape found = findObjectAt(x, y);
                this.selectedObject = found;
                if (found != null) {
                    // Selecting a text shape with the text module open loads its style flags into
                    // that module; with the edit module open the module receives the selected
                    // shape instead.
                    if (found instanceof TextShape && 3 == FVImageWidget.this.activeModuleIndex) {
                        int styleFlags = ((TextStyle) this.selectedObject.getStyle()).getStyleFlags();
                        ((FVImageEditTextModule) FVImageWidget.this.modules[FVImageWidget.this.activeModuleIndex])
                                .setTextAttr(styleFlags);
                    } else if (4 == FVImageWidget.this.activeModuleIndex) {
                        ((FVImageEditDrawModule) FVImageWidget.this.modules[FVImageWidget.this.activeModuleIndex])
                                .fillObject(this.selectedObject);
                    }
                }
            } else {
                this.selectedObject = null;
            }
            return this.selectedObject;
        }

        /**
         * The view is drawn once with drawBaseToCache set, and the result is pixelated in square
         * blocks of BitmapShape.HANDLE_SIZE. With block 10, row 0 computes averages at columns 0,
         * 10, 20 and so on, and rows 1 to 9 copy their row above.
         */
        @Override
        public void renderToBitmap(Bitmap bitmap) {
            Canvas canvas = new Canvas(bitmap);
            // The flag is set only around this one draw, so normal frames leave it off.
            FVImageWidget.this.imageView.drawBaseToCache = true;
            FVImageWidget.this.imageView.draw(canvas);
            FVImageWidget.this.imageView.drawBaseToCache = false;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // Each block takes its average color; the other rows of a block copy the row above
            int color = 0;
            for (int row = 0; row < height; row++) {
                if (row % BitmapShape.HANDLE_SIZE == 0) {
                    for (int column = 0; column < width; column++) {
                        int blockSize = BitmapShape.HANDLE_SIZE;
                        if (column % blockSize == 0) {
                            color = GraphicsUtils.averageColor(pixels, column, row, width, height, blockSize);
                        }
                        pixels[row * width + column] = color;
                    }
                } else {
                    System.arraycopy(pixels, (row - 1) * width, pixels, row * width, width);
                }
            }
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        @Override
        public BaseShape getSelectedObject() {
            // With selection disabled no shape counts as selected, even if one is stored.
            if (!this.selectable) {
                return null;
            }
            return this.selectedObject;
        }

        public void removeObject(BaseShape baseShape) {
            // Removing hides the shape in a new step instead of deleting it, so undo can bring it
            // back.
            commitPending();
            this.stepCount++;
            baseShape.hide();
            baseShape.saveState(this.stepCount);
            this.selectedObject = null;
            this.undoneMark = this.stepCount;
            this.dirty = true;
            AndroidUtils.setImageEnabled(FVImageWidget.this.saveButton, true);
            AndroidUtils.setImageEnabled(FVImageWidget.this.undoButton, true);
            AndroidUtils.setImageEnabled(FVImageWidget.this.redoButton, false);
        }

        @Override
        public void setDrawMode(boolean drawMode) {
            // While drawing, the view's zoom handling is off so finger moves reach the drawing
            // tool.
            FVImageWidget.this.imageView.setAttacherEnabled(!drawMode);
        }

        public boolean isEditable(BaseShape baseShape) {
            // The shape types whose stroke width is rescaled when they are scaled by a drag.
            return baseShape instanceof CurveShape || baseShape instanceof OvalShape
                    || baseShape instanceof SmoothPolylineShape || baseShape instanceof EllipseShape
                    || baseShape instanceof LineShape || baseShape instanceof RectShape
                    || baseShape instanceof RoundRectShape || baseShape instanceof TriangleShape;
        }

        @Override
        public void scaleObject(BaseShape baseShape, int width) {
            FVImageWidget widget = FVImageWidget.this;
            widget.applyObjectMatrix(baseShape, this.tmpMatrix, widget.imageView.tileMatrix, false);
            float strokeWidth = baseShape.getStyle().getStrokeWidth();
            RectF rectF = new RectF();
            rectF.set(0.0f, 0.0f, strokeWidth, strokeWidth);
            this.tmpMatrix.mapRect(rectF);
            baseShape.setStrokeWidth(strokeWidth * width / rectF.width());
        }

        public void notifySelection(int color) {
            // Hands the picked color to the waiting callback, turns the cache drawing off again
            // and clears the callback.
            DataCallback callback = this.positionCallback;
            if (callback != null) {
                callback.onData(null, color);
            }
            setDrawingEnabled(false);
            this.positionCallback = null;
        }

        @Override
        public int getVersion() {
            return this.stepCount;
        }

        @Override
        public Rect getRotatedRect() {
            if (FVImageWidget.this.imageView.getBmpRotationDegree() == 0) {
                return getDisplayRect();
            }
            Rect rect = new Rect(getDisplayRect());
            Point size = getSize();
            boolean rotated = FVImageWidget.this.imageView.getBmpRotationDegree() == 90
                    || FVImageWidget.this.imageView.getBmpRotationDegree() == 270;
            this.tmpMatrix.reset();
            this.tmpMatrix.preTranslate(-(rotated ? size.y : size.x) / 2, -(rotated ? size.x : size.y) / 2);
            this.tmpMatrix.postRotate(FVImageWidget.this.imageView.getBmpRotationDegree(), 0.0f, 0.0f);
            this.tmpMatrix.postTranslate(size.x / 2, size.y / 2);
            RectF rectF = new RectF();
            rectF.set(rect);
            this.tmpMatrix.mapRect(rectF);
            rectF.round(rect);
            return rect;
        }

        @Override
        public Rect getDisplayRect() {
            return FVImageWidget.this.imageView.viewRect;
        }

        @Override
        public void setTextColorByFlag(boolean flag) {
            FVImageWidget.this.imageView.setTextColorFlag(flag);
        }

        @Override
        public void updateSaveButton() {
            if (hasChanges()) {
                AndroidUtils.setImageEnabled(FVImageWidget.this.saveButton, true);
                return;
            }
            AndroidUtils.setImageEnabled(FVImageWidget.this.saveButton, false);
        }

        @Override
        public void showSaveSettings(int style, Runnable runnable) {
            this.dirty = true;
            FVImageWidget widget = FVImageWidget.this;
            widget.selectedStyle = style;
            widget.pendingAction = runnable;
            widget.saveButton.callOnClick();
        }

        @Override
        public BaseShape findObjectAt(int x, int y) {
            for (int i = FVImageWidget.this.drawObjects.size() - 1; i >= 0; i--) {
                if (((BaseShape) FVImageWidget.this.drawObjects.get(i)).containsPoint(x, y)) {
                    return (BaseShape) FVImageWidget.this.drawObjects.get(i);
                }
            }
            return null;
        }

        @Override
        public boolean isFlippedY() {
            return FVImageWidget.this.imageView.flipVertical;
        }

        @Override
        public void showPositionPicker(DataCallback callback) {
            setDrawingEnabled(true);
            this.positionCallback = callback;
            FVImageWidget.this.imageView.postInvalidate();
            FVImageWidget.this.imageView.getLocationOnScreen(FVImageWidget.this.location);
            int[] location = FVImageWidget.this.location;
            Rect viewRect = new Rect(location[0], location[1], FVImageWidget.this.imageView.getWidth() + location[0],
                    location[1] + FVImageWidget.this.imageView.getHeight());
            // The picker area is viewRect in screen coordinates; for 90 and 270 its x and y ranges
            // swap.
            final Rect area = new Rect(FVImageWidget.this.imageView.viewRect);
            if (FVImageWidget.this.imageView.getBmpRotationDegree() == 90
                    || FVImageWidget.this.imageView.getBmpRotationDegree() == 270) {
                int top = area.top;
                area.top = area.left;
                area.left = top;
                int bottom = area.bottom;
                area.bottom = area.right;
                area.right = bottom;
            }
            area.offset(viewRect.left, viewRect.top);
            final PositionPicker positionPicker = (PositionPicker) ThemeLayoutInflater.from(FooApp.context)
                    .inflate(R.layout.widget_position_picker, (ViewGroup) null);
            positionPicker.setLocationChgListener(new LocationListener2() {
                @Override
                public void onLocationChanged(int x, int y) {
                    // Picker coordinates scale into the view rect, e.g. viewRect (100,50,500,350)
                    // and a 400x300 area map (200,100) to pixel (300,150).
                    LargeZoomImageView view = FVImageWidget.this.imageView;
                    int pixelX;
                    int pixelY;
                    int top;
                    if (view.getBmpRotationDegree() != 90 && view.getBmpRotationDegree() != 270) {
                        pixelX = x * view.viewRect.width() / area.width() + view.viewRect.left;
                        pixelY = y * view.viewRect.height() / area.height();
                        top = view.viewRect.top;
                    } else {
                        pixelX = x * view.viewRect.height() / area.width() + view.viewRect.top;
                        pixelY = y * view.viewRect.width() / area.height();
                        top = view.viewRect.left;
                    }
                    EditController.this.pickedColor = view.getPixelAt(pixelX, pixelY + top);
                    positionPicker.showColor(EditController.this.pickedColor);
                }
            });
            positionPicker.setDismissListener(new DismissListener() {
                @Override
                public void dismiss() {
                    // notifySelection also turns cache drawing off and clears the callback.
                    FVImageWidget.this.editController.notifySelection(
                            positionPicker.confirmed ? EditController.this.pickedColor : 0);
                }
            });
            positionPicker.show(null, area, 1, true);
        }

        @Override
        public Matrix getMatrix() {
            return FVImageWidget.this.imageView.drawMatrix;
        }

        @Override
        public int getUserRotation() {
            return FVImageWidget.this.imageView.userRotation;
        }

        @Override
        public void flipHorizontal() {
            FVImageWidget.this.imageView.flipHorizontal();
        }

        @Override
        public int hitTestHandle(BaseShape baseShape, int x, int y, int rotation) {
            Rect bounds = baseShape.getBounds();
            ShapeStyle style = baseShape.getStyle();
            FVImageWidget widget = FVImageWidget.this;
            widget.applyObjectMatrix(baseShape, this.tmpMatrix, widget.imageView.tileMatrix, false);
            this.tmpPointA[0] = bounds.left + bounds.width() / 2;
            this.tmpPointA[1] = bounds.top + bounds.height() / 2;
            this.tmpMatrix.mapPoints(this.tmpPointA);
            this.handleRect.set(bounds);
            this.tmpMatrix.mapRect(this.handleRect);
            float scale = bounds.width() / this.handleRect.width();
            float handleSize = ViewDimens.dpToPx(32) * scale;
            FVImageWidget.this.computeHandleRect(rotation - baseShape.density, true, this.handleRect, bounds, handleSize);
            FVImageWidget.this.applyObjectMatrix(baseShape, this.tmpMatrix, null, false);
            this.tmpMatrix.mapRect(this.handleRect);
            this.tmpPointB[0] = x;
            this.tmpPointB[1] = y;
            // A rotated shape has the tap point mapped through the shape's own matrix before the
            // hit test.
            if (style.getRotation() != 0) {
                baseShape.getMatrix().mapPoints(this.tmpPointB);
            }
            if (this.handleRect.contains(this.tmpPointB[0], this.tmpPointB[1])) {
                return 1;
            }
            FVImageWidget.this.computeHandleRect(rotation - baseShape.density, false, this.handleRect, bounds, handleSize);
            this.tmpMatrix.mapRect(this.handleRect);
            if (this.handleRect.contains(this.tmpPointB[0], this.tmpPointB[1])) {
                return 2;
            }
            return 0;
        }

        @Override
        public void setProgress(boolean visible) {
            FVImageWidget.this.setProgressVisible(visible);
        }

        @Override
        public void showTextInput(DataCallback dataCallback, int textSize, int color, int styleFlags, Typeface typeface) {
            FVImageWidget.this.inputEditText.setTextColor(color);
            TextView textView = FVImageWidget.this.inputEditText;
            float size = textSize;
            textView.setTextSize(size);
            FVImageWidget.this.inputEditText.setTypeface(typeface == null ? Typeface.DEFAULT : typeface);
            FVImageWidget.this.inputMeasureText.setTextSize(size);
            FVImageWidget.this.inputMeasureText.setTypeface(typeface == null ? Typeface.DEFAULT : typeface);
            FVImageWidget.this.textStyleFlags = styleFlags;
            FVImageWidget.this.inputContainer.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) FVImageWidget.this.inputContainer.getLayoutParams();
            // The bottom margin is reset to 0 so the bar sits at the bottom.
            if (layoutParams.bottomMargin != 0) {
                layoutParams.bottomMargin = 0;
                FVImageWidget.this.inputContainer.setLayoutParams(layoutParams);
            }
            FVImageWidget.this.inputEditText.requestFocus();
            ((InputMethodManager) FVImageWidget.this.context.getSystemService("input_method"))
                    .showSoftInput(FVImageWidget.this.inputEditText, 0);
            FVImageWidget.this.textInputCallback = dataCallback;
        }

        @Override
        public boolean saveEdited(RectF rectF, Path path, RectF cropRect, Path cropPath, boolean forcePng) {
            DataCallback callback = new DataCallback() {
                @Override
                public void onData(Object result, Object savedPath) {
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if ((Boolean) result) {
                                FVImageWidget widget = FVImageWidget.this;
                                if (widget.cropMode) {
                                    ExitListener exitListener = widget.exitListener;
                                    if (exitListener != null) {
                                        exitListener.onExit();
                                    }
                                    return;
                                }
                                AndroidUtils.setImageEnabled(widget.saveButton, false);
                                if (!AndroidUtils.isEmpty((String) savedPath)) {
                                    FVImageWidget.this.imageView.reloadImage((String) savedPath, new Runnable() {
                                        @Override
                                        public void run() {
                                            FVImageWidget.this.editController.clearEdits();
                                            if (AndroidUtils.isEmpty(FVImageWidget.this.displayName)) {
                                                FVImageWidget.this.filenameView.setText(PathUtils2.getName((String) savedPath));
                                            } else {
                                                FVImageWidget.this.filenameView.setText(FVImageWidget.this.displayName);
                                            }
                                            FVImageWidget.this.refreshOverlay();
                                            AndroidUtils.setImageEnabled(FVImageWidget.this.undoButton, false);
                                            AndroidUtils.setImageEnabled(FVImageWidget.this.redoButton, false);
                                        }
                                    });
                                } else {
                                    FVImageWidget.this.editController.clearEdits();
                                    AndroidUtils.setImageEnabled(FVImageWidget.this.undoButton, false);
                                    AndroidUtils.setImageEnabled(FVImageWidget.this.redoButton, false);
                                }
                            }
                            FVImageWidget.this.imageView.flipVertical = false;
                            FVImageWidget.this.imageView.flipHorizontal = false;
                            FVImageWidget.this.imageView.userRotation = 0;
                            FVImageWidget.this.imageView.postInvalidate();
                        }
                    });
                }
            };
            if (!AndroidUtils.isEmpty(FVImageWidget.this.imageView.getImagePath())) {
                boolean jpgReady = FVJpgWriter.load(FloatWindowManager.getUICreatorOf(FVImageWidget.this));
                boolean pngReady = FVPngWriter.load(FloatWindowManager.getUICreatorOf(FVImageWidget.this));
                if (forcePng || (FVImageWidget.this.useAltSave && pngReady) || !jpgReady) {
                    if (pngReady) {
                        FVImageWidget.this.editController.saveImage(false, cropRect, cropPath, callback, false);
                    } else {
                        ToastUtils.show(ResourceUtil.getString(StringResources.msg_lib_not_ready), Toast.LENGTH_LONG);
                    }
                } else {
                    FVImageWidget.this.editController.saveImage(true, cropRect, cropPath, callback, false);
                }
            } else {
                FVImageWidget.this.editController.saveRegion(cropRect, cropPath, callback);
            }
            // Marked before the save finishes, and also when the PNG writer was not ready.
            FVImageWidget.this.contentDirty = true;
            return true;
        }

        @Override
        public Point getSize() {
            this.tmpPoint.x = FVImageWidget.this.imageView.getWidth();
            this.tmpPoint.y = FVImageWidget.this.imageView.getHeight();
            return this.tmpPoint;
        }

        @Override
        public void eraseRegion(Rect rect, Path path, float width) {
            commitPending();
            Matrix matrix = new Matrix();
            Matrix inverse = new Matrix();
            RectF strokeRect = new RectF();
            this.stepCount++;
            boolean erased = false;
            for (BaseShape baseShape : (ArrayList<BaseShape>) FVImageWidget.this.drawObjects) {
                if (baseShape.intersects(rect)) {
                    FVImageWidget.this.applyObjectMatrix(baseShape, matrix, null, true);
                    matrix.invert(inverse);
                    Path shapePath = new Path(path);
                    shapePath.transform(inverse);
                    strokeRect.set(0.0f, 0.0f, width, width);
                    FVImageWidget.this.applyObjectMatrix(baseShape, matrix, null, false);
                    matrix.invert(inverse);
                    inverse.mapRect(strokeRect);
                    baseShape.addPath(shapePath, strokeRect.width(), this.stepCount);
                    erased = true;
                }
            }
            if (!erased) {
                this.stepCount--;
                return;
            }
            AndroidUtils.setImageEnabled(FVImageWidget.this.saveButton, true);
            AndroidUtils.setImageEnabled(FVImageWidget.this.undoButton, true);
            AndroidUtils.setImageEnabled(FVImageWidget.this.redoButton, false);
            this.dirty = true;
            this.undoneMark = this.stepCount;
        }

        @Override
        public void setTextColor(int color) {
            if (FVImageWidget.this.inputEditText != null) {
                FVImageWidget.this.inputEditText.setTextColor(color);
            }
        }

        @Override
        public void flipVertical() {
            FVImageWidget.this.imageView.flipVertical();
        }

        /**
         * Fixed crop size set by a module; null means no fixed size.
         */
        private Point cropSize;

        @Override
        public Point getCropSize() {
            return cropSize;
        }

        @Override
        public void setCropSize(int width, int height) {
            // A negative width or height clears the fixed size.
            cropSize = width < 0 || height < 0 ? null : new Point(width, height);
        }

        /** While a tool such as the crop frame is in use, the module menu does not switch tools. */
        @Override
        public void setToolbarEnabled(boolean enabled) {
            // Enables or disables the module menu as a whole.
            AndroidUtils.setViewEnabled(FVImageWidget.this.editMenus, enabled);
        }
    }

    /**
     * Tap on the image with its view coordinates.
     */
    public interface PointClickListener {
        void onPointClick(View view, float x, float y);
    }

    /**
     * Receives the image's displayed rect when the view's matrix changes.
     */
    public interface MatrixChangeListener {
        void onMatrixChanged(RectF rectF);
    }
}
