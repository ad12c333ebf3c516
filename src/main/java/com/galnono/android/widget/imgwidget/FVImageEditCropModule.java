/*
 * A crop tool for an image editor: it builds a closed shape path (rectangle, circle, triangle,
 * star or heart) inside the editor's rotated rect, scales it to a chosen aspect ratio, and draws
 * everything outside it dimmed, with a dashed outline and drag handles. attach must run first; it
 * stores the CropEditor, runs initView to wire the toolbar buttons, and builds the first path.
 * Touches drag the edges, the corners or the whole shape. Each move is applied to a copy of the
 * path taken at touch down, and cropRect is recomputed as the path's bounds after every change.
 * Releasing on the center button maps the path through the editor matrix and passes it to
 * CropEditor.saveEdited. setActive(false) with pending flips or rotation asks whether to save, and
 * returns false until a dialog button is pressed.
 */
package com.galnono.android.widget.imgwidget;

import editor.CropEditor;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.fooclasses.MenuFrameLayout;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.plugin.PluginMenuItem;

import java.util.ArrayList;
import java.util.List;

import app.clip.ShapePaths;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Layout inflated with the menu child views that initView looks up, and used by the editor as an
 * ImageEditPlugin through attach, setActive, onEditTouch and the draw callbacks.
 */
public class FVImageEditCropModule extends FrameLayout implements ImageEditPlugin {

    /**
     * Assigned only in attach; every path, draw and touch method reads its rects, size or matrix,
     * so none may run before attach.
     */
    CropEditor cropEditor;
    // 0 rectangle, 1 circle, 2 triangle, 3 star, 4 heart, -1 none
    protected int shapeType = 0;
    private MenuImageView ratioIcon;
    private boolean cropEnabled = false;
    /**
     * Aspect ratio choice: fitPathToRatio uses 0, 1 and 2, and leaves the path unscaled for any
     * other value. attach sets it to 3, and only in mode 3 does onEditTouch let width and height
     * scale independently.
     */
    private int ratioMode = 3;
    protected Paint overlayPaint;
    private MenuImageView shapeIcon;
    /**
     * Always recomputed as the bounds of currentPath after the path changes; the handle hit areas
     * and the drawn marks are all placed from it.
     */
    protected RectF cropRect = new RectF();
    /**
     * Scratch rect with three uses: the proposed rect during a drag, the editor-mapped crop rect
     * on save, and the done icon's bounds in onDrawOver.
     */
    protected RectF dragRect = new RectF();
    /**
     * Dashes 15 px long with 15 px gaps, phase 1, used for the white outline of the path and its
     * bounds.
     */
    protected PathEffect dashEffect = new DashPathEffect(new float[]{15, 15, 15, 15}, 1);
    /**
     * Follows the active flag accepted by setActive; when true, onDrawOver also draws the center
     * button and the edge marks.
     */
    protected boolean handlesVisible = false;
    private MenuFrameLayout flipVerticalLayout;
    private MenuFrameLayout flipHorizontalLayout;
    private MenuFrameLayout rotationLayout;
    /**
     * During ACTION_DOWN this is each handle's hit area in turn; the finally block then leaves it
     * equal to cropRect, so during a drag it holds the rect as it was at touch down.
     */
    private RectF handleRect = new RectF();
    /**
     * Copy of currentPath taken at touch down. Each move transforms this copy into currentPath, so
     * offsets are measured from the start of the gesture and do not add up over events.
     */
    private Path savedPath = null;
    /**
     * Handle grabbed at touch down, using the numbering in the comment above onEditTouch; 0 means
     * nothing was hit.
     */
    private int dragHandle = 0;
    /**
     * Half the side of a corner or edge hit area, so a corner target is 40dp square centered on
     * the corner.
     */
    private static final int HANDLE_SIZE = ViewDimens.dpToPx(20);
    /**
     * Reused for every move event and reset before each use.
     */
    private Matrix matrix = new Matrix();
    int cornerLength = ViewDimens.dpToPx(10);
    int cornerOffset = ViewDimens.dpToPx(4);
    /**
     * Diameter of the center button, and also the smallest width or height a drag may leave.
     */
    int centerHandleSize = ViewDimens.dpToPx(40);
    /**
     * Loaded the first time the handles are drawn, then kept.
     */
    Bitmap doneIcon = null;
    /**
     * Multiplies RGB by 0 and adds white, so the done icon is drawn white while keeping its alpha.
     */
    LightingColorFilter iconFilter = new LightingColorFilter(0, -1);


    /**
     * One field per shape; updateShapePath fills the field for the current shapeType and points
     * currentPath at it.
     */
    protected Path rectanglePath;
    protected Path circlePath;
    protected Path trianglePath;
    protected Path starPath;
    protected Path heartPath;

    /**
     * Path that is drawn and edited. It is the same object as one of the shape fields above, so
     * any transform of it also changes that field.
     */
    protected Path currentPath;
    /**
     * Fill for the dimmed area outside the shape, and for the center button.
     */
    protected int overlayColor = ResourceUtil.getColor2(R.color.black_b2);

    private OnPathSelectedListener pathSelectedListener;


    /**
     * Called from notifyShapeChanged with the newly chosen shape type, before the path is rebuilt.
     */
    public interface OnPathSelectedListener {
        void onPathSelected(int shapeType);
    }

    /**
     * Rebuilds the path for shapeType from the editor's rotated rect, closes it, and scales it
     * with fitPathToRatio. For shapeType -1 no branch matches, so the existing currentPath is
     * scaled again and cropRect is left as it was.
     */
    private void updateShapePath() {
        Rect rect = cropEditor.getRotatedRect();
        if (shapeType == 0) {
            rectanglePath = ShapePaths.getInstance().createRectangle(rect);
            currentPath = rectanglePath;
            rectanglePath.close();
        } else if (shapeType == 1) {
            currentPath = circlePath = ShapePaths.getInstance().createCircle(rect, 1.0f);
            circlePath.close();
        } else if (shapeType == 2) {
            currentPath = trianglePath = ShapePaths.getInstance().createTriangle(rect, 1.0f, false);
            trianglePath.close();
        } else if (shapeType == 3) {
            currentPath = starPath = ShapePaths.getInstance().createStar(rect, 1.0f);
            starPath.close();
        } else if (shapeType == 4) {
            currentPath = heartPath = ShapePaths.getInstance().createHeart(rect, 1.0f);
            heartPath.close();
        }
        // Must come before computeBounds so that cropRect describes the scaled path, not the
        // unscaled one.
        fitPathToRatio();
        if (shapeType != -1) {
            currentPath.computeBounds(cropRect, false);
        }
    }

    /**
     * Layout inflation constructor; child views are looked up later by initView, which attach
     * calls.
     */
    public FVImageEditCropModule(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks up the ratio, shape, flip and rotation controls by id, styles the two menu icons with
     * a corner mark, and wires their clicks. The layout must contain all of these ids, and
     * hideControls and the setters depend on the fields set here.
     */
    public void initView() {
        ratioIcon = findViewById(R.id.foo_widget_image_menu_ratio);

        ratioIcon.setColorFilter(ResourceUtil.getColor2(R.color.icon_filter_ff666666));
        ratioIcon.setCornerBitmap(ResourceUtil.getBitmap(R.drawable.toolbar_mark));
        ratioIcon.setCornerIconSize(ViewDimens.dpToPx(4));
        ratioIcon.setCornerBitmapAlpha(255);
        ratioIcon.setCornerBitmapGravity(Gravity.RIGHT | Gravity.BOTTOM);

        MenuFrameLayout ratioParent = findViewById(R.id.foo_widget_image_menu_ratio_container);
        ratioParent.setDrawText(ResourceUtil.getString(StringResources.ratio));
        ratioParent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showRatioMenu(v);
            }
        });

        shapeIcon = findViewById(R.id.foo_widget_image_menu_shape);
        shapeIcon.setCornerBitmap(ResourceUtil.getBitmap(R.drawable.toolbar_mark));
        shapeIcon.setCornerIconSize(ViewDimens.dpToPx(4));
        shapeIcon.setCornerBitmapAlpha(255);
        shapeIcon.setCornerBitmapGravity(Gravity.RIGHT | Gravity.BOTTOM);

        MenuFrameLayout shapeParent = findViewById(R.id.foo_widget_image_menu_shape_container);
        shapeParent.setDrawText(ResourceUtil.getString(StringResources.shape));
        shapeParent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showShapeMenu(v);
            }
        });

        // Flip buttons only toggle the editor's flip state; the path is not rebuilt, because
        // onDrawOver mirrors the canvas instead.
        flipVerticalLayout = findViewById(R.id.foo_widget_image_menu_v_flip_container);
        flipVerticalLayout.setDrawText(ResourceUtil.getString(StringResources.flip_vertical));
        flipVerticalLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cropEditor.flipVertical();
            }
        });
        flipHorizontalLayout = findViewById(R.id.foo_widget_image_menu_h_flip_container);
        flipHorizontalLayout.setDrawText(ResourceUtil.getString(StringResources.flip_horizontal));
        flipHorizontalLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cropEditor.flipHorizontal();
            }
        });

        rotationLayout = findViewById(R.id.foo_widget_image_menu_rotation_container);
        rotationLayout.setDrawText(ResourceUtil.getString(StringResources.action_rotation));
        rotationLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the editor call the path is rebuilt from the editor's current rotated
                // rect, so the overlay follows whatever change resetViewZoom made.
                cropEditor.resetViewZoom();
                refreshShape();
            }
        });

    }

    /**
     * Clears any fixed crop size on the editor with setCropSize(-1, -1), tells the listener about
     * the new shape, then rebuilds and redraws it.
     */
    private void notifyShapeChanged() {
        if (cropEditor.getCropSize() != null) {
            cropEditor.setCropSize(-1, -1);
        }
        if (pathSelectedListener != null) {
            pathSelectedListener.onPathSelected(shapeType);
        }

        refreshShape();
    }

    /**
     * Rebuilds the path from the current shapeType and ratioMode, then asks the editor to redraw.
     */
    private void refreshShape() {
        updateShapePath();
        cropEditor.invalidateView();
    }

    /**
     * Shows four icon-only items that map to ratio modes 0, 1, 2 and 3 in that order. Each
     * drawable is tinted to the icon gray with SRC_ATOP, so only its painted pixels take the
     * color. The popup is placed at the tapped view.
     */
    private void showRatioMenu(View v) {
        List<PluginMenuItem> menuItems = new ArrayList<>();
        Drawable thumb = ResourceUtil.getDrawable(R.drawable.screenrecorder_proportion4);
        int color = ResourceUtil.getColor2(R.color.icon_filter_ff666666);
        thumb.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        PluginMenuItem item = new PluginMenuItem(null, thumb, new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View view, String query) {
                setRatioMode(0);
            }
        });
        menuItems.add(item.setIconOnly(true));

        Drawable thumb3 = ResourceUtil.getDrawable(R.drawable.screenrecorder_proportion3);
        thumb3.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        PluginMenuItem item3 = new PluginMenuItem(null, thumb3, new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View view, String query) {
                setRatioMode(1);
            }
        });
        menuItems.add(item3.setIconOnly(true));

        Drawable thumb2 = ResourceUtil.getDrawable(R.drawable.screenrecorder_proportion2);
        thumb2.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        PluginMenuItem item2 = new PluginMenuItem(null, thumb2, new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View view, String query) {
                setRatioMode(2);
            }
        });
        menuItems.add(item2.setIconOnly(true));

        Drawable thumb1 = ResourceUtil.getDrawable(R.drawable.screenrecorder_proportion1);
        thumb1.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        PluginMenuItem item1 = new PluginMenuItem(null, thumb1, new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View view, String query) {
                setRatioMode(3);
            }
        });
        menuItems.add(item1.setIconOnly(true));

        // The popup is created from the clicked view's UI creator; the last setLayout call asks
        // for 120dp by 60dp.
        app.model.ListPopup listPopup = app.model.FloatWindowManager.getUICreatorOf(v)
                .create(getContext());
        listPopup.setLayout(-2, ViewDimens.dpToPx(60), Gravity.LEFT);
        listPopup.setLayout(ViewDimens.dpToPx(60 * 2), ViewDimens.dpToPx(60), Gravity.LEFT);
        listPopup.setItems(menuItems);
        listPopup.showAt(v, null);
    }

    /**
     * Shows icon-only items for shapes 1, 4, 3, 2 and 0, in that order and untinted; each calls
     * setShapeType. Unlike the ratio menu, the popup creator comes from this layout, while the
     * popup is still shown at v.
     */
    private void showShapeMenu(View v) {
        List<PluginMenuItem> menuItems = new ArrayList<>();

        Drawable thumb = ResourceUtil.getDrawable(R.drawable.toolbar_circular);
        PluginMenuItem item = new PluginMenuItem(null, thumb, new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View view, String query) {
                setShapeType(1);
            }
        });
        menuItems.add(item.setIconOnly(true));

        Drawable thumb1 = ResourceUtil.getDrawable(R.drawable.toolbar_heart);
        PluginMenuItem item1 = new PluginMenuItem(null, thumb1, new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View view, String query) {
                setShapeType(4);
            }
        });
        menuItems.add(item1.setIconOnly(true));

        Drawable thumb2 = ResourceUtil.getDrawable(R.drawable.toolbar_star);
        PluginMenuItem item2 = new PluginMenuItem(null, thumb2, new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View view, String query) {
                setShapeType(3);
            }
        });
        menuItems.add(item2.setIconOnly(true));

        Drawable thumb3 = ResourceUtil.getDrawable(R.drawable.toolbar_sharp);
        PluginMenuItem item3 = new PluginMenuItem(null, thumb3, new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View view, String query) {
                setShapeType(2);
            }
        });
        menuItems.add(item3.setIconOnly(true));

        Drawable thumb4 = ResourceUtil.getDrawable(R.drawable.toolbar_square);
        PluginMenuItem item4 = new PluginMenuItem(null, thumb4, new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View view, String query) {
                setShapeType(0);
            }
        });
        menuItems.add(item4.setIconOnly(true));

        app.model.ListPopup listPopup = app.model.FloatWindowManager.getUICreatorOf(this)
                .create(getContext());
        listPopup.setLayout(-2, ViewDimens.dpToPx(60), Gravity.LEFT);
        listPopup.setLayout(ViewDimens.dpToPx(60 * 2), ViewDimens.dpToPx(60), Gravity.LEFT);
        listPopup.setItems(menuItems);
        listPopup.showAt(v, null);
    }

    // Scales the current path around its center to match the selected aspect ratio
    // (0 square, 1 4:3, 2 16:9, other values leave it unchanged).
    private void fitPathToRatio() {
        // Scales about the path's own center, not the display rect's center. It scales currentPath
        // in place, so it relies on updateShapePath having just built a fresh path.
        Rect rect = cropEditor.getDisplayRect();
        RectF pathBounds = new RectF();
        currentPath.computeBounds(pathBounds, true);
        float cx = pathBounds.centerX();
        float cy = pathBounds.centerY();
        float w = pathBounds.width();
        float h = pathBounds.height();
        Matrix matrix = new Matrix();
        boolean landscape = rect.width() > rect.height();
        // baseDim is the display rect's shorter side and maxDim its longer side; their ratio
        // decides whether the target ratio fits inside the path's current size or must be fitted
        // to the rect.
        float baseDim = rect.width() < rect.height() ? rect.width() : rect.height();
        float maxDim = rect.width() < rect.height() ? rect.height() : rect.width();

        float scaleX = 1.0f, scaleY = 1.0f;
        // Mode 0 scales each axis so both become baseDim. For example, a 900x1200 path in a
        // 1080x1920 rect becomes 1080x1080.
        if (ratioMode == 0) {
            scaleX = baseDim / pathBounds.width();
            scaleY = baseDim / pathBounds.height();
        } else if (ratioMode == 1) {
            // Portrait 4:3 example: with a 1000x1000 path in a 1080x1920 rect, htarget = 1333.3
            // and scaleY = 1.333. Since 1080/1920 = 0.5625 < 0.75 the result is 1000x1333. In a
            // 1500x1800 rect (0.833) the height is set to 1800 and the width to 1800*3/4 = 1350
            // instead.
            if (!landscape) {
                float htarget = w / 3 * 4;
                scaleY = htarget / h;
                if (baseDim / maxDim >= 3.0f / 4.0f) {
                    scaleY = rect.height() / pathBounds.height();
                    // rect.height() is an int, so this product and division are integer arithmetic
                    // and drop any fraction.
                    htarget = rect.height() * 3 / 4;
                    scaleX = htarget / w;
                }
            } else {
                // Landscape case: the width is stretched to 4/3 of the path height, or, when the
                // rect is squarer than 4:3, the width is set to the rect width and the height to
                // three quarters of it.
                float htarget = h / 3 * 4;
                scaleX = htarget / w;
                if (baseDim / maxDim > 3.0f / 4.0f) {
                    scaleX = rect.width() / pathBounds.width();
                    htarget = rect.width() * 3 / 4;
                    scaleY = htarget / h;
                }
            }
        } else if (ratioMode == 2) {
            // 16:9 follows the same pattern as 4:3. For example, a 1000-wide path in a 1080x1920
            // portrait rect gets height 1777.8, because 0.5625 is not below 9/16 and so the fitted
            // branch applies: height 1920, width 1920*9/16 = 1080.
            if (!landscape) {
                float htarget = w * 16 / 9;
                scaleY = htarget / h;
                if (baseDim / maxDim >= 9f / 16f) {
                    scaleY = rect.height() / pathBounds.height();
                    htarget = rect.height() * 9 / 16;
                    scaleX = htarget / w;
                }
            } else {
                float wtarget = h * 16 / 9;
                scaleX = wtarget / w;
                if (baseDim / maxDim > 9f / 16f) {
                    scaleX = rect.width() / pathBounds.width();
                    wtarget = rect.width() * 9 / 16;
                    scaleY = wtarget / h;
                }
            }
        }
        matrix.postScale(scaleX, scaleY, cx, cy);
        currentPath.transform(matrix);
    }

    /**
     * Activating turns on editor draw mode and disables its toolbar. Deactivating with a flip or a
     * positive rotation shows a save dialog and returns false. The callback runs only from that
     * dialog's buttons; on the plain path it is not called, and true is returned with
     * handlesVisible updated.
     */
    @Override
    public boolean setActive(boolean active, Runnable callback) {
        if (active) {
            cropEditor.setDrawMode(true);
            cropEditor.setToolbarEnabled(false);
        } else {
            if (cropEditor.isFlippedY() || cropEditor.isFlippedX() || cropEditor.getUserRotation() > 0) {
                MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getString(StringResources.txt_save_msg), app.model.FloatWindowManager.getUICreatorOf(this));
                dialog.setPositiveButton(StringResources.action_save, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        // Editor state is restored and the callback is run only after
                        // showSaveSettings reports back through its Runnable.
                        cropEditor.showSaveSettings(0, new Runnable() {
                            @Override
                            public void run() {
                                cropEditor.setToolbarEnabled(true);
                                cropEditor.setDrawMode(false);
                                if (callback != null) {
                                    callback.run();
                                }
                            }
                        });
                    }
                });
                dialog.setNegativeButton(StringResources.button_cancel, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // revert flips and rotation before leaving
                        if (cropEditor.isFlippedX()) {
                            // Flipping again toggles the flag back, so each flip is undone by a
                            // second call.
                            cropEditor.flipHorizontal();
                        }
                        if (cropEditor.isFlippedY()) {
                            cropEditor.flipVertical();
                        }
                        if (cropEditor.getUserRotation() > 0) {
                            cropEditor.setRotation(0);
                        }
                        cropEditor.setToolbarEnabled(true);
                        cropEditor.setDrawMode(false);
                        if (callback != null) {
                            callback.run();
                        }

                    }
                });
                dialog.show();
                // handlesVisible is not changed on this path; the caller gets false and must wait
                // for the callback.
                return false;
            }
            cropEditor.setToolbarEnabled(true);
            cropEditor.setDrawMode(false);
        }
        handlesVisible = active;
        return true;
    }

    /**
     * Touch position at ACTION_DOWN, as integers; move offsets are measured from it.
     */
    private int touchDownX, touchDownY;

    // Handles: 1 top-left, 2 top, 3 bottom, 4 left, 5 right, 6 bottom-right,
    // 7 move whole area, 8 center confirm button.
    @Override
    public boolean onEditTouch(MotionEvent event) {
        // Only events whose action index is 0 are handled, so actions from any other pointer are
        // ignored.
        if (event.getActionIndex() != 0)
            return false;

        // Hit-tests the handles in a fixed order and stops at the first match, so corners win over
        // edge midpoints and the center button wins over the move area. For example, with cropRect
        // (100,100,500,500) and HANDLE_SIZE 60 px, a touch at (110,120) falls in (40,40,160,160)
        // and selects handle 1.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = (int) event.getX();
            touchDownY = (int) event.getY();
            dragHandle = 0;
            try {
                handleRect.set(this.cropRect.left - HANDLE_SIZE, this.cropRect.top - HANDLE_SIZE, this.cropRect.left + HANDLE_SIZE, this.cropRect.top + HANDLE_SIZE);
                if (handleRect.contains(touchDownX, touchDownY)) {
                    dragHandle = 1;
                    return true;
                }
                handleRect.set(this.cropRect.left + this.cropRect.width() / 2 - HANDLE_SIZE, this.cropRect.top - HANDLE_SIZE, this.cropRect.left + this.cropRect.width() / 2 + HANDLE_SIZE, this.cropRect.top + HANDLE_SIZE);
                if (handleRect.contains(touchDownX, touchDownY)) {
                    dragHandle = 2;
                    return true;
                }

                handleRect.set(this.cropRect.left + this.cropRect.width() / 2 - HANDLE_SIZE, this.cropRect.bottom - HANDLE_SIZE, this.cropRect.left + this.cropRect.width() / 2 + HANDLE_SIZE, this.cropRect.bottom + HANDLE_SIZE);
                if (handleRect.contains(touchDownX, touchDownY)) {
                    dragHandle = 3;
                    return true;
                }

                // The left and right handles span only the middle half of the height and reach 1.5
                // handle sizes inward, so they do not overlap the corner areas.
                handleRect.set(this.cropRect.left - HANDLE_SIZE, this.cropRect.top + this.cropRect.height() / 4, this.cropRect.left + HANDLE_SIZE * 3 / 2, this.cropRect.top + this.cropRect.height() * 3 / 4);
                if (handleRect.contains(touchDownX, touchDownY)) {
                    dragHandle = 4;
                    return true;
                }

                handleRect.set(this.cropRect.right - HANDLE_SIZE * 3 / 2, this.cropRect.top + this.cropRect.height() / 4, this.cropRect.right + HANDLE_SIZE, this.cropRect.top + this.cropRect.height() * 3 / 4);
                if (handleRect.contains(touchDownX, touchDownY)) {
                    dragHandle = 5;
                    return true;
                }

                handleRect.set(this.cropRect.right - HANDLE_SIZE, this.cropRect.bottom - HANDLE_SIZE, this.cropRect.right + HANDLE_SIZE, this.cropRect.bottom + HANDLE_SIZE);
                if (handleRect.contains(touchDownX, touchDownY)) {
                    dragHandle = 6;
                    return true;
                }

                handleRect.set(this.cropRect.left + (this.cropRect.width() - centerHandleSize) / 2, this.cropRect.top + (this.cropRect.height() - centerHandleSize) / 2,
                        this.cropRect.left + (this.cropRect.width() + centerHandleSize) / 2, this.cropRect.top + (this.cropRect.height() + centerHandleSize) / 2);
                if (handleRect.contains(touchDownX, touchDownY)) {
                    dragHandle = 8;
                    return true;
                }

                handleRect.set(this.cropRect);
                if (handleRect.contains(touchDownX, touchDownY)) {
                    dragHandle = 7;
                    return true;
                }
                return false;
            } finally {
                savedPath = new Path(currentPath);
                handleRect.set(this.cropRect);
            }

        } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            // The center button (8) does not drag; for every other handle the start rect is
            // resized or moved, and the saved path is mapped onto the result.
            if (dragHandle != 0 && dragHandle != 8) {
                Point size = cropEditor.getSize();
                // Touches are clamped only to the editor's maximum x and y; coordinates below zero
                // are passed through unchanged.
                float touchX = event.getX() > size.x ? size.x : event.getX();
                float touchY = event.getY() > size.y ? size.y : event.getY();
                LogUtil.logError("FVImageEditCropModule", "####touchx : " + touchX + ", touchY: " + touchY + ", size: " + size);

                int ox = (int) touchX - touchDownX;
                int oy = (int) touchY - touchDownY;
                float sx = 1, sy = 1;
                dragRect.set(handleRect);
                // Set only by horizontal edge changes (handles 1, 4, 5, 6); under a fixed ratio it
                // makes the width scale drive the height, and otherwise the height scale drives
                // the width.
                boolean changed = false;
                if (dragHandle == 4 || dragHandle == 1) {
                    dragRect.left += ox;
                    // Keeps the width at least centerHandleSize by moving back the edge being
                    // dragged; the other edges below follow the same rule.
                    if (dragRect.left + centerHandleSize >= dragRect.right)
                        dragRect.left = dragRect.right - centerHandleSize;
                    changed = true;
                }
                if (dragHandle == 5 || dragHandle == 6) {
                    dragRect.right += ox;
                    if (dragRect.left + centerHandleSize >= dragRect.right)
                        dragRect.right = dragRect.left + centerHandleSize;
                    changed = true;
                }
                if (dragHandle == 2 || dragHandle == 1) {
                    dragRect.top += oy;
                    if (dragRect.top + centerHandleSize >= dragRect.bottom)
                        dragRect.top = dragRect.bottom - centerHandleSize;
                }

                if (dragHandle == 3 || dragHandle == 6) {
                    dragRect.bottom += oy;
                    if (dragRect.top + centerHandleSize >= dragRect.bottom)
                        dragRect.bottom = dragRect.top + centerHandleSize;
                }

                // Moving the whole area keeps its size and shifts it back inside 0..size on each
                // axis.
                if (dragHandle == 7) {
                    dragRect.offset(ox, oy);
                    if (dragRect.left < 0)
                        dragRect.offset(-dragRect.left, 0);
                    if (dragRect.top < 0)
                        dragRect.offset(0, -dragRect.top);
                    if (dragRect.right > size.x)
                        dragRect.offset(size.x - dragRect.right, 0);
                    if (dragRect.bottom > size.y)
                        dragRect.offset(0, size.y - dragRect.bottom);
                }

                // Scale factors compare the new rect with the start rect. Dragging handle 5 of
                // (100,100,500,500) by +100 gives right = 600 and sx = 500/400 = 1.25.
                sx = dragHandle == 7 ? 1 : dragRect.width() / handleRect.width();
                sy = dragHandle == 7 ? 1 : dragRect.height() / handleRect.height();

                matrix.reset();
                // Maps the start rect's center to the origin, scales, then moves it to the new
                // rect's center. In the example above with a fixed ratio, sy becomes 1.25 as well,
                // so the path grows about y = 300 and cropRect becomes (100,50,600,550).
                matrix.preTranslate(-(handleRect.left + handleRect.width() / 2), -(handleRect.top + handleRect.height() / 2));
                // a fixed ratio keeps the scale uniform
                if (ratioMode != 3) {
                    if (changed) {
                        sy = sx;
                    } else {
                        sx = sy;
                    }
                }
                matrix.postScale(sx, sy);
                matrix.postTranslate(dragRect.left + dragRect.width() / 2, dragRect.top + dragRect.height() / 2);
                // Writes into currentPath from the touch-down copy, so each move event replaces
                // the previous result instead of adding to it.
                this.savedPath.transform(matrix, currentPath);
                currentPath.computeBounds(cropRect, false);
                cropEditor.invalidateView();
            }
            // The crop is applied only if the finger is still inside the center button on release;
            // otherwise the event is consumed and nothing is saved.
            if (event.getAction() == MotionEvent.ACTION_UP && dragHandle == 8) {
                handleRect.set(this.cropRect.left + (this.cropRect.width() - centerHandleSize) / 2, this.cropRect.top + (this.cropRect.height() - centerHandleSize) / 2,
                        this.cropRect.left + (this.cropRect.width() + centerHandleSize) / 2, this.cropRect.top + (this.cropRect.height() + centerHandleSize) / 2);
                if (!handleRect.contains((int) event.getX(), (int) event.getY())) {
                    return true;
                }
                dragRect.set(cropRect);
                // dragRect receives the crop bounds in the editor's coordinates, and orgMask keeps
                // the touch-down path in view coordinates. savedPath is then reused to hold the
                // current path mapped through the editor matrix.
                cropEditor.getMatrix().mapRect(dragRect);
                Path orgMask = new Path(savedPath);
                currentPath.transform(cropEditor.getMatrix(), savedPath);
                // Winding fill makes the mapped path cover the shape's inside, rather than the
                // inverse fill that onDrawOver sets on currentPath.
                savedPath.setFillType(Path.FillType.WINDING);
                if (cropEditor.saveEdited(cropRect, orgMask, dragRect, savedPath, shapeType != 0)) {
                    // After a successful save, shapeType -1 stops the overlay from drawing and
                    // makes hasShape return false.
                    shapeType = -1;
                    cropEditor.invalidateView();
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public void attach(CropEditor cropEditorModel) {
        // cropEditor must be set before updateShapePath, which reads its rects. initView must run
        // before setRatioMode or setShapeType, which update the icons it looks up. Each attach
        // starts with a rectangle in free ratio (3).
        this.cropEditor = cropEditorModel;
        // Resets shape and ratio on each attach, before initView and the path build.
        this.shapeType = 0;
        this.ratioMode = 3;
        initView();
        updateShapePath();
    }

    @Override
    public void onRelease() {
        // Only the rectangle path field is cleared; currentPath and the other shape fields are
        // kept.
        rectanglePath = null;
    }


    @Override
    public void onDrawContent(Canvas canvas) {

    }

    /**
     * Draws only while cropping is enabled or the handles are shown, and only while a shape
     * exists. When the editor is flipped, the canvas is mirrored about its center so the overlay
     * follows the flipped image, and it is restored at the end.
     */
    @Override
    public void onDrawOver(Canvas canvas) {
        if (!cropEnabled && !handlesVisible)
            return;

        if (shapeType == -1)
            return;

        if (this.overlayPaint == null) {
            this.overlayPaint = new Paint();
        }
        // Save count from canvas.save; -1 means nothing was saved and nothing needs restoring.
        int c = -1;
        if (this.currentPath != null) {
            if (cropEditor.isFlippedX() || cropEditor.isFlippedY()) {
                c = canvas.save();
                canvas.scale(cropEditor.isFlippedX() ? -1 : 1, cropEditor.isFlippedY() ? -1 : 1,
                        canvas.getWidth() / 2, canvas.getHeight() / 2);
            }
            overlayPaint.setStyle(Paint.Style.FILL);
            overlayPaint.setColor(overlayColor);
            // Inverse winding fills everything outside the path, which produces the dimmed
            // surround.
            currentPath.setFillType(Path.FillType.INVERSE_WINDING);
            canvas.drawPath(currentPath, overlayPaint);

            overlayPaint.setStyle(Paint.Style.STROKE);
            overlayPaint.setStrokeWidth(2);
            // -1 is opaque white; the outline is dashed and drawn around both the bounding rect
            // and the shape itself.
            overlayPaint.setColor(-1);
            overlayPaint.setPathEffect(dashEffect);
            canvas.drawRect(cropRect, overlayPaint);
            canvas.drawPath(currentPath, overlayPaint);
            if (handlesVisible) {
                overlayPaint.setColor(overlayColor);
                overlayPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(this.cropRect.left + this.cropRect.width() / 2, this.cropRect.top + this.cropRect.height() / 2, centerHandleSize / 2, overlayPaint);
                if (doneIcon == null)
                    doneIcon = ResourceUtil.getBitmap(R.drawable.toolbar_done);
                dragRect.set(this.cropRect.left + (this.cropRect.width() - centerHandleSize) / 2, this.cropRect.top + (this.cropRect.height() - centerHandleSize) / 2,
                        this.cropRect.left + (this.cropRect.width() + centerHandleSize) / 2, this.cropRect.top + (this.cropRect.height() + centerHandleSize) / 2);
                // The icon is tinted white only for this draw; the filter and dash effect are
                // cleared afterwards, so the solid black marks that follow use a plain paint.
                overlayPaint.setColorFilter(iconFilter);
                canvas.drawBitmap(doneIcon, null, dragRect, overlayPaint);
                overlayPaint.setColorFilter(null);
                overlayPaint.setPathEffect(null);
                overlayPaint.setColor(Color.BLACK);
                // Thick black marks drawn just inside cropRect: L marks at two corners and short
                // ticks at the four edge midpoints.
                overlayPaint.setStrokeWidth(8);
                // 左上
                canvas.drawLine(this.cropRect.left + cornerOffset, this.cropRect.top + cornerOffset, this.cropRect.left + cornerOffset, this.cropRect.top + cornerOffset + cornerLength, overlayPaint);
                canvas.drawLine(this.cropRect.left + cornerOffset, this.cropRect.top + cornerOffset, this.cropRect.left + cornerOffset + cornerLength, this.cropRect.top + cornerOffset, overlayPaint);
                // 右下
                canvas.drawLine(this.cropRect.right - cornerOffset, this.cropRect.bottom - cornerOffset, this.cropRect.right - cornerOffset, this.cropRect.bottom - cornerOffset - cornerLength, overlayPaint);
                canvas.drawLine(this.cropRect.right - cornerOffset, this.cropRect.bottom - cornerOffset, this.cropRect.right - cornerOffset - cornerLength, this.cropRect.bottom - cornerOffset, overlayPaint);
                // 上中
                canvas.drawLine(this.cropRect.left + (this.cropRect.width() - cornerLength) / 2, this.cropRect.top + cornerOffset, this.cropRect.left + (this.cropRect.width() + cornerLength) / 2, this.cropRect.top + cornerOffset, overlayPaint);
                // 下中
                canvas.drawLine(this.cropRect.left + (this.cropRect.width() - cornerLength) / 2, this.cropRect.bottom - cornerOffset, this.cropRect.left + (this.cropRect.width() + cornerLength) / 2, this.cropRect.bottom - cornerOffset, overlayPaint);
                // 左中
                canvas.drawLine(this.cropRect.left + cornerOffset, this.cropRect.top + (this.cropRect.height() - cornerLength) / 2, this.cropRect.left + cornerOffset, this.cropRect.top + (this.cropRect.height() + cornerLength) / 2, overlayPaint);
                // 右中
                canvas.drawLine(this.cropRect.right - cornerOffset, this.cropRect.top + (this.cropRect.height() - cornerLength) / 2, this.cropRect.right - cornerOffset, this.cropRect.top + (this.cropRect.height() + cornerLength) / 2, overlayPaint);
            }
        }
        if (c != -1)
            canvas.restoreToCount(c);
    }

    /**
     * When true, the overlay is drawn even while the module is not active.
     */
    public void setCropEnabled(boolean cropEnabled) {
        this.cropEnabled = cropEnabled;
    }

    /**
     * Hides the flip and rotation buttons; the fields are set by initView, so this must run after
     * attach.
     */
    public void hideControls() {
        this.flipVerticalLayout.setVisibility(GONE);
        this.flipHorizontalLayout.setVisibility(GONE);
        this.rotationLayout.setVisibility(GONE);
    }

    /**
     * Returns false after a successful save, which sets shapeType to -1.
     */
    public boolean hasShape() {
        return shapeType != -1;
    }

    /**
     * Rebuilds the path for the new mode, then shows that mode's icon. Values outside 0..3 still
     * change the mode but leave the icon as it was.
     */
    public void setRatioMode(int mode) {
        this.ratioMode = mode;
        refreshShape();
        if (mode == 0) {
            ratioIcon.setImageResource(R.drawable.screenrecorder_proportion4);
        } else if (mode == 1) {
            ratioIcon.setImageResource(R.drawable.screenrecorder_proportion3);
        } else if (mode == 2) {
            ratioIcon.setImageResource(R.drawable.screenrecorder_proportion2);
        } else if (mode == 3) {
            ratioIcon.setImageResource(R.drawable.screenrecorder_proportion1);
        }
    }

    /**
     * Turns on editor draw mode, clears any fixed crop size, notifies the listener and rebuilds
     * the path before the shape icon is updated.
     */
    public void setShapeType(int shapeType) {
        this.shapeType = shapeType;
        cropEditor.setDrawMode(true);
        notifyShapeChanged();
        if (shapeType == 1) {
            shapeIcon.setImageResource(R.drawable.toolbar_circular);
        } else if( shapeType == 4) {
            shapeIcon.setImageResource(R.drawable.toolbar_heart);
        } else if( shapeType == 3) {
            shapeIcon.setImageResource(R.drawable.toolbar_star);
        } else if( shapeType == 2) {
            shapeIcon.setImageResource(R.drawable.toolbar_sharp);
        } else if( shapeType == 0) {
            shapeIcon.setImageResource(R.drawable.toolbar_square);
        }
    }

    /**
     * Only one listener is held; a later call replaces it, and null disables notification.
     */
    public void setOnPathSelectedListener(OnPathSelectedListener listener) {
        this.pathSelectedListener = listener;
    }
}
