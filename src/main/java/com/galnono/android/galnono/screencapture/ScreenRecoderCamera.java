/*
 * Floating camera preview shown as a movable, resizable overlay window over other apps, kept as
 * one lazily inflated instance. show adds the view to the window manager with a type chosen by
 * keyguard state, places it near the top-left below the status bar and opens the front camera.
 * hide closes the camera and removes the window, and the static shown flag makes repeated show or
 * hide calls return early. Dragging the preview moves the window through windowParams. Dragging
 * the resize handle draws an outline with a separate HighlightView and applies the new size on
 * release.
 */
package com.galnono.android.galnono.screencapture;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnono.android.FooApp;
import com.galnono.android.HighlightView;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.FVCameraWidget;

import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.DisplayUtil;
import app.util2.LogUtil;
import app.util2.ScreenUtils;
import app.util2.ViewDimens;

import callback.DataCallback;

public class ScreenRecoderCamera extends FrameLayout {
    private FrameLayout contentLayout;
    private FrameLayout.LayoutParams contentParams;
    private ImageView switchButton;
    private ImageView resizeHandle;
    private ImageView closeButton;
    private FVCameraWidget cameraWidget;
    private HighlightView drawer;

    private Rect regionRect;
    /**
     * Shared single instance and visibility flag; shown is static, so isShowing reports it without
     * creating the view.
     */
    private static ScreenRecoderCamera instance = null;
    private static boolean shown = false;
    private WindowManager.LayoutParams windowParams;
    private WindowManager windowManager;

    /**
     * Inflates the layout with the application context on first call; onFinishInflate then wires
     * the child views and the window params.
     */
    public static ScreenRecoderCamera getInstance() {
        if (instance == null)
            instance = (ScreenRecoderCamera) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.screen_record_camera, null);
        return instance;
    }

    public ScreenRecoderCamera(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupViews();
    }

    private void setupViews() {
        setupDrawer();
        setupContentLayout();
        setupCameraWidget();
        setupSwitchButton();
        setupResizeHandle();
        setupCloseButton();

        // Window params start as wrap-content at the top-left origin; show replaces the window
        // type, and updateWindowPosition sets the size and position.
        windowManager = (WindowManager) FooApp.context.getSystemService(Context.WINDOW_SERVICE);
        windowParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),
                android.R.attr.dialogTheme,
                PixelFormat.TRANSPARENT);
        windowParams.gravity = Gravity.LEFT | Gravity.TOP;
    }

    private void setupCameraWidget() {
        cameraWidget = findViewById(R.id.camera_widget);
        cameraWidget.setOnTouchListener(new OnTouchListener() {
            private boolean moved;
            private float lastX;
            private float lastY;
            private float startX;
            private float startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                float x = event.getRawX();
                float y = event.getRawY();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = x;
                        lastY = y;
                        startX = x;
                        startY = y;
                        moved = false;
                        break;

                    case MotionEvent.ACTION_MOVE: {
                        // Until travel from the down point exceeds margin, lastX/lastY stay at the
                        // down point. The first applied move therefore covers the whole distance
                        // travelled, e.g. 12dp when margin is 10dp.
                        float dx = event.getRawX() - lastX;
                        float dy = event.getRawY() - lastY;
                        if (Math.abs(x - startX) > margin || Math.abs(y - startY) > margin) {
                            moveWindow(dx, dy);
                            lastX = event.getRawX();
                            lastY = event.getRawY();
                            moved = true;
                        }
                        break;
                    }
                }

                // Returns false until a drag starts, so a plain tap is left to the widget's own
                // handling; moved is reset only on the next ACTION_DOWN.
                if (moved) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        cameraWidget.init();
    }

    /**
     * Threshold of 10dp, converted to pixels once, shared by the drag and resize listeners.
     */
    private static final float margin = ViewDimens.dpToPx(10);

    private void setupCloseButton() {
        closeButton = findViewById(R.id.camera_close);
        closeButton.setColorFilter(Color.WHITE);
        closeButton.setOnClickListener(v -> hide());
    }

    private void setupContentLayout() {
        contentLayout = findViewById(R.id.content_layout);
        contentParams = (LayoutParams) contentLayout.getLayoutParams();
    }

    private void setupDrawer() {
        drawer = new HighlightView(FooApp.context);
        drawer.addWindowFlags(66432);
        drawer.getDrawerParams().gravity = Gravity.LEFT | Gravity.TOP;
        // regionRect holds the outline drawn during a resize, in the same coordinates as
        // windowParams.
        regionRect = new Rect();
    }

    private void setupResizeHandle() {

        resizeHandle = findViewById(R.id.camera_resize);
        resizeHandle.setOnTouchListener(new OnTouchListener() {
            private boolean resizing;
            private float lastX;
            private float lastY;
            private float startX;
            private float startY;
            private float aspectRatio;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                float x = event.getRawX();
                float y = event.getRawY();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = x;
                        lastY = y;
                        startX = x;
                        startY = y;
                        resizing = false;
                        // At touch-down the outline starts at the window's current bounds, the
                        // drawer spans the display width, and the resize handle hides while the
                        // outline stands in for the window.
                        regionRect.set(windowParams.x, windowParams.y, windowParams.x + getWidth(), windowParams.y + getHeight());
                        drawer.getDrawerParams().width = DisplayUtil.getDisplayInfo(FooApp.context).width;
                        drawer.showAt(windowManager, regionRect);
                        // Height/width ratio of the preview, used to keep the outline's
                        // proportions while dragging.
                        aspectRatio = 1.0f * cameraWidget.getHeight() / cameraWidget.getWidth();
                        resizeHandle.setVisibility(View.INVISIBLE);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - lastX;
                        float dy = event.getRawY() - lastY;

                        if (resizing || Math.abs(x - startX) > margin || Math.abs(y - startY) > margin) {

                            LogUtil.logError("ScreenRecoderCamera", "### dx " + dx + ", dy " + dy);

                            // Only horizontal motion resizes: right moves by dx and bottom follows
                            // from width times aspectRatio, e.g. width 300 with a 4/3 ratio gives
                            // bottom = top + 400.
                            regionRect.right += dx;
                            regionRect.bottom = (int) (regionRect.top + regionRect.width() * aspectRatio);
                            drawer.updateRect(regionRect);

                            lastX = event.getRawX();
                            lastY = event.getRawY();
                            resizing = true;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // On release the window takes the outline's width, but its height is width
                        // * 4 / 3 in integer math regardless of aspectRatio, e.g. 301 wide becomes
                        // 401 tall.
                        windowParams.width = regionRect.width();
                        windowParams.height = windowParams.width * 4 / 3;
                        AndroidUtils.updateViewSafe(windowManager, ScreenRecoderCamera.this, windowParams);

                        drawer.attachTo(windowManager);
                        resizeHandle.setVisibility(View.VISIBLE);
                        break;
                }

                // Every event is consumed, so the handle keeps receiving the whole gesture.
                return true;
            }
        });
    }

    private void setupSwitchButton() {
        switchButton = findViewById(R.id.camera_switch);
        switchButton.setOnClickListener(v -> cameraWidget.switchCamera());
    }

    public static boolean isShowing() {
        return shown;
    }

    private void updateWindowPosition() {
        // Resets to a fixed spot and size: 10dp from the left, 10dp under the status bar, width
        // two fifths of the shorter display side and height 4/3 of that, e.g. a shorter side of
        // 1080 gives 432 by 576. Does nothing while hidden.
        if (!shown) return;

        windowParams.x = ViewDimens.dpToPx(10);
        windowParams.y = DisplayUtil.getStatusBarHeight(FooApp.context) + ViewDimens.dpToPx(10);
        DisplayUtil.DisplayInfo displayInfo = DisplayUtil.getDisplayInfo(FooApp.context);
        int width = displayInfo.width > displayInfo.height ? displayInfo.height : displayInfo.width;
        int size = width * 2 / 5;
        windowParams.width = size;
        windowParams.height = size * 4 / 3;

        AndroidUtils.updateViewSafe(windowManager, this, windowParams);
    }

    private void moveWindow(float dx, float dy) {
        // Float deltas are added to the int x/y fields by compound assignment, which truncates
        // each sum toward zero.
        windowParams.x += dx;
        windowParams.y += dy;

        AndroidUtils.updateViewSafe(windowManager, this, windowParams);
    }

    public void hide() {
        if (!shown) return;

        // shown is cleared first, then the camera is closed and the window removed immediately.
        shown = false;
        cameraWidget.closeCamera();
        AndroidUtils.removeViewImmediateSafe(windowManager, this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A configuration change restores the default position and size and reopens the camera.
        updateWindowPosition();
        cameraWidget.reopenCamera();
    }

    public void show() {
        if (shown) return;
        // The window type depends on whether the keyguard is locked when show is called.
        if (!ScreenUtils.isKeyguardLocked()) {
            windowParams.type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE);
        } else {
            windowParams.type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        }
        AndroidUtils.addViewToWindow(windowManager, this, windowParams);
        // shown must be true before updateWindowPosition, which returns early while it is false.
        shown = true;
        updateWindowPosition();
        cameraWidget.setFacingFront(true);
        cameraWidget.setDisplayRotation(Surface.ROTATION_0);
        // The front camera is opened at rotation 0 with a callback that ignores its data.
        cameraWidget.openCamera(new DataCallback() {
            @Override
            public void onData(Object o, Object o2) {

            }
        });
    }

}
