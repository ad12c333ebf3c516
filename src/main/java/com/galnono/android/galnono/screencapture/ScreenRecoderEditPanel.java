/*
 * Shows a full-screen overlay for annotating the screen during recording: a zoomable image view, a
 * drawing canvas that draws onto it, and an edit module that handles the touches. A single
 * instance is inflated from a layout, and onFinishInflate wires the three together and prepares
 * the window parameters. show() adds the panel to the WindowManager and, once the panel has a
 * size, gives the image view a blank bitmap of that size. hide() removes the panel and clears the
 * canvas. A static visible flag makes repeated show or hide calls do nothing.
 */
package com.galnono.android.galnono.screencapture;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.videoeditor.VideoEditorCanvas;
import com.galnono.android.widget.imgwidget.FVImageWidget;
import com.galnono.android.widget.imgwidget.LargeZoomImageView;

import app.annotation.BaseShape;
import app.theme.ThemeLayoutInflater;
import app.util2.FileLogger;
import app.util2.ScreenUtils;
import app.util2.AndroidUtils;
import callback.DataCallback;

public class ScreenRecoderEditPanel extends FrameLayout {
    /**
     * Created lazily by getInstance and kept afterwards, so every caller gets the same inflated
     * panel.
     */
    private static ScreenRecoderEditPanel instance;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Static, so the getter reports the state of the single panel and show/hide can check it
     * without a reference.
     */
    private static boolean visible = false;
    private LargeZoomImageView imageView;
    private VideoEditorCanvas videoEditor;
    private ScreenrecorderEditModule editModule;

    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            videoEditor.clear();
        }
    };

    public ScreenRecoderEditPanel(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Order matters: the canvas is built around imageView, so initImageView must run first, and
     * initModule passes videoEditor on, so it must run after initEditor.
     */
    private void initWindow() {
        initImageView();
        initEditor();
        initModule();

        windowManager = (WindowManager) FooApp.context.getSystemService(Context.WINDOW_SERVICE);
        // Full screen, laid out against the whole screen rather than inside the decor insets, with
        // a transparent pixel format so the drawing can be seen over other apps.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE),
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                PixelFormat.TRANSPARENT);
        layoutParams.gravity =  Gravity.LEFT | Gravity.TOP;
    }

    /**
     * Lets the module paint beneath the canvas in drawBelow, then draws the canvas shapes through
     * the zoom matrix in drawObjects.
     */
    private FVImageWidget.ObjectDrawListener editDrawListener = new FVImageWidget.ObjectDrawListener() {
        float[] tmpPoints = new float[2];
        Paint paint = null;
        Matrix matrix = new Matrix();
        RectF tmpRect = new RectF();

        @Override
        public void drawAbove(Canvas canvas) {
        }

        @Override
        public void drawBelow(Canvas canvas) {
            editModule.onDrawContent(canvas);
        }

        @Override
        public void drawSelection(Canvas canvas, Rect viewport, Matrix scaledMatrix, int viewZ) {
        }

        @Override
        public void drawObjects(Canvas canvas, Rect viewport, Matrix scaledMatrix) {
            videoEditor.draw(canvas, viewport, scaledMatrix);
        }

        @Override
        public void drawOverlay(Canvas canvas, Rect viewport, Matrix scaledMatrix) {
        }
    };

    private void initImageView() {
        imageView = (LargeZoomImageView) findViewById(R.id.edit_image_view);
        imageView.setEditMode(true);
        imageView.setEditOnDrawListener(editDrawListener);
        imageView.setEditOnTouchListener(editTouchListener);

        // A tap either hits an existing shape or clears the current selection.
        imageView.setOnClickListener(new FVImageWidget.PointClickListener() {
            float[] tmpPoints = new float[2];

            @Override
            public void onPointClick(View view, float scaledX, float scaledY) {
                try {
                    videoEditor.resetViewZoom();
                    Matrix matrix = videoEditor.getDrawMatrix();
                    tmpPoints[0] = scaledX;
                    tmpPoints[1] = scaledY;
                    // Maps the tap from scaled view coordinates into canvas coordinates with the
                    // editor's draw matrix, so hit-testing matches what is drawn after the zoom is
                    // reset.
                    matrix.mapPoints(tmpPoints);
                    BaseShape shape = videoEditor.findObjectAt((int) tmpPoints[0], (int) tmpPoints[1]);
                    // On a hit, the raw scaled tap coordinates are stored on the shape and the
                    // method returns, so the selection is left unchanged.
                    if (shape != null) {
                        shape.minDepth = (int) scaledX;
                        shape.maxDepth = (int) scaledY;
                        return;
                    }
                    // Reached only when no shape was hit.
                    videoEditor.setSelected(null);
                } catch (Exception e) {
                    e.printStackTrace();
                    FileLogger.logException(e);
                }
            }
        });

    }

    private void initModule () {
        editModule = (ScreenrecorderEditModule) findViewById(R.id.edit_module);
        // Closing from the module hides the whole panel, which also clears the canvas.
        editModule.setupEditor(videoEditor, new ScreenrecorderEditModule.OnCloseListener() {
            @Override
            public void onClose() {
                hide();
            }
        });
    }

    public static ScreenRecoderEditPanel getInstance() {
        // Inflating triggers onFinishInflate and then initWindow, so the instance returned is
        // already fully wired.
        if (instance == null)
            instance = (ScreenRecoderEditPanel) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.screen_record_edit_panel, null);
        return instance;
    }

    /**
     * Sends every edit-mode touch to the module and returns true, so the image view treats each
     * one as handled.
     */
    FVImageWidget.EditTouchListener editTouchListener = new FVImageWidget.EditTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event, int viewZ) {
            editModule.onEditTouch(event);
            return true;
        }
    };

    private void initEditor() {
        videoEditor = new VideoEditorCanvas(imageView);
        videoEditor.setListener(new VideoEditorCanvas.EditListener() {
            @Override
            public void onObjectAdded(BaseShape object) {

            }

            @Override
            public void onObjectSelected(BaseShape object) {

            }

            @Override
            public void onUndo() {

            }

            @Override
            public void onRedo() {

            }

            @Override
            public void onItemEdited(DataCallback layer, int viewZ, int delta, int color) {

            }

            @Override
            public void onChanged() {

            }

            @Override
            public boolean onCrop(RectF bounds, Path clipPath, RectF cropPerspectiveRect, Path cropPerspectivePath) {
                return false;
            }
        });
        // The canvas also supplies the image view's tiles.
        imageView.setTileProvider(videoEditor);
    }

    public static boolean isVisible() {
        return visible;
    }

    public void hide() {
        if (!visible)
            return;

        visible = false;
        // Removes the window before clearing, so the next show starts on an empty canvas.
        AndroidUtils.removeViewImmediateSafe(windowManager, this);
        videoEditor.clear();
    }

    public void show() {
        if (visible)
            return;

        visible = true;

        // While the keyguard is locked, TYPE_SYSTEM_ERROR is passed instead of TYPE_PHONE to get
        // the overlay window type.
        if (!ScreenUtils.isKeyguardLocked()) {
            layoutParams.type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE);
        } else {
            layoutParams.type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        }


        // Puts the module back at its laid-out position each time the panel opens.
        editModule.setTranslationX(0);
        editModule.setTranslationY(0);

        AndroidUtils.addViewToWindow(windowManager, this, layoutParams);

        // give the panel a blank canvas of its own size once it has been laid out
        FooApp.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stops polling if hide() ran before layout finished.
                if (!visible)
                    return;
                // Before layout the size is zero, so the check repeats every 50 ms until the panel
                // has a real size.
                if (getWidth() <= 0 || getHeight() <= 0) {
                    FooApp.mainHandler.postDelayed(this, 50);
                    return;
                }
                // At 4 bytes per pixel, a 1080×1920 panel uses about 8.3 MB.
                Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                imageView.setBitmap(bitmap, true, true);
            }
        }, 50);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Like show(), undoes any module translation when the configuration changes.
        editModule.setTranslationX(0);
        editModule.setTranslationY(0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initWindow();
    }
}
