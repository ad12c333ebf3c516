/*
 * Shows a full-screen overlay on which the user picks a screen region, by dragging out a rectangle
 * or tapping a text block from the service, and hands that region to a capture handler whose
 * results go to the service's action handler. init sets up paints, child views, the separate
 * overlay windows for the edge handles and done button, and binds a capture session. onShow resets
 * per-session state, starts the scan-line sweep and passes stopCallback to the service; when that
 * runs it fills textBlocks and filteredBlocks, which onDraw paints as a mask and handleTap uses as
 * targets. The corner and line handlers and the free drag in dispatchTouchEvent call
 * resizeClipLayout with the selection as it was and then write the new edge, and every edit ends
 * in updateLayout, which repositions all controls and hides the done button until a release.
 * selectionRect, moveMode, showMask and showDim are the state shared by touch handling, drawing
 * and the scan animation.
 */
package com.galnono.android.galnono.ai;

import app.util2.AndroidVersion;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.capture.CandidateData;
import app.capture.CaptureHandler;
import app.capture.CaptureHandlerSelector;
import app.capture.CaptureListener;
import app.capture.RecoListener;
import app.capture.ScreenCaptureHandler;
import app.clip.ShapePaths;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.ArrayUtils;
import app.util2.DisplayUtil;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ScreenUtils;
import app.util2.ToastUtils;
import app.util2.ViewDimens;

import com.galnono.android.RectText;
import com.galnono.android.FooApp;
import com.galnono.android.AppSettings2;
import com.galnono.android.galnono.fvprocess.FVMainServiceWrapper;
import com.galnono.android.galnono.fvprocess.FooAccessibilityService;
import com.galnono.android.galnono.fvprocess.GalnoNoService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.ui.FooDlgContainer;
import com.galnono.android.galnono.ui.FooMenuContainer;
import com.galnono.android.galnono.ui.FooUiCreator;
import com.galnono.android.regionclip.FreeRegionClipLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds every selection coordinate in raw screen pixels taken from getRawX and getRawY, and places
 * the in-panel corner and line views and the separate overlay windows from those same values, so
 * handles, the drawn outline and the capture rectangle share one coordinate space.
 */
public class AIScreenPanel extends BasePanel {
    /**
     * Alpha out of 255 for the black dim that onDraw paints above the scan line and outside the
     * blocks or the selection; 128 is about half opacity.
     */
    private static int maskAlpha = 128;
    private WindowManager.LayoutParams bottomHandleParams;
    private WindowManager.LayoutParams topHandleParams;
    private WindowManager.LayoutParams leftHandleParams;
    private WindowManager.LayoutParams rightHandleParams;
    private ImageView topRightHandle;
    /**
     * Display width and height from DisplayUtil, refreshed by updateScreenBounds; moveSelection
     * and the bottom and right edge handles clamp selectionRect to them, and the layout-change
     * listener compares the panel size with them.
     */
    private int screenWidth2;
    private int screenHeight2;
    private int screenInset;
    private WindowManager.LayoutParams doneButtonParams;
    /**
     * Rectangle whose top is the top inset chosen in updateScreenBounds and whose right and bottom
     * come from the panel; updateLayout shows the bottom and right edge handles only when the
     * selection lies within edgeThreshold of these edges.
     */
    private Rect visibleBounds;
    /**
     * Side of the done button window, and the size one selection side must exceed for updateLayout
     * to show the corner and line views.
     */
    private int handleSize = ViewDimens.dpToPx(40);
    /**
     * Smallest width or height a drag may leave, and also the travel under which a release counts
     * as a tap.
     */
    private int minDragSize = ViewDimens.dpToPx(25);
    /**
     * How far corner icons sit outside the selection corners, how far line views stop short of
     * each corner, and how close a side must be to the screen edge for its drag handle to show.
     */
    private int edgeThreshold = ViewDimens.dpToPx(20);
    private Paint strokePaint = new Paint();
    private Paint maskPaint = new Paint();
    private ImageView topLeftCorner = null, bottomRightCorner = null;
    private ImageView doneButton = null;
    private View topLine = null, leftLine = null, bottomLine = null, rightLine = null;
    private FrameLayout.LayoutParams topLineParams, rightLineParams, bottomLineParams, leftLineParams;
    private ImageView topDragHandle = null, bottomDragHandle = null, leftDragHandle = null;
    private Bitmap screenBitmap = null;
    /**
     * Current selection in screen pixels, edited in place by the touch handlers; onResult hands
     * this same object to a candidate as its bounds, and resetSelectionRect replaces it with a new
     * empty rectangle.
     */
    private Rect selectionRect = null;
    private TextView titleView = null;
    /**
     * Position of the previous move event, so moveMode shifts the selection by the step since the
     * last event rather than since the down.
     */
    private int lastTouchX, lastTouchY;

    public AIScreenPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initDefaults() {
        ViewDimens.dpToPx(76);
    }

    /**
     * Receives found text and candidate lists; taken from the service's actionHandler in
     * initServices.
     */
    private FVMainServiceWrapper resultHandler;
    /**
     * Reports whether a point lies in the side strip where a back swipe may start: within 8 dp of
     * the left or right edge of screenWidth and below the top two thirds of screenHeight. If
     * dpToPx(8) gives 24 on a 1080 by 2400 screen, (10, 2000) returns true, while (10, 1500) and
     * (500, 2000) return false.
     */
    private boolean detectSideBack2(int x, int y) {
        LogUtil.logError("AIPanel", "detectSideBack  " + x + ", " + y);
        int dis = ViewDimens.dpToPx(8);
        return (x >= dis && x <= screenWidth - dis || y <= screenHeight * 2 / 3) ? false : true;
    }

    /**
     * Wires the two corner icons from the panel layout; the top-left one sets left and top, the
     * bottom-right one sets right and bottom, each straight to the raw finger position rather than
     * by a step, and lifting either shows the done button again.
     */
    private void setupCornerHandles() {
        topLeftCorner = findViewById(R.id.corner_left_top_icon);
        topLeftCorner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                int touchX = (int) event.getRawX();
                int touchY = (int) event.getRawY();
                if (action == MotionEvent.ACTION_MOVE) {
                    // Ignores a move that would leave the selection narrower or shorter than
                    // minDragSize; with minDragSize 75, right 500 and the finger at x 430 the
                    // width would be 70, so nothing changes.
                    if (selectionRect.right - touchX < minDragSize || selectionRect.bottom - touchY < minDragSize) {
                        return true;
                    }
                    int deltaX = touchX - selectionRect.left;
                    int deltaY = touchY - selectionRect.top;
                    // The clip shape is resized while selectionRect still holds the old corner,
                    // because resizeClipLayout scales by new size over old size.
                    resizeClipLayout(selectionRect, deltaX, deltaY, 0, 0);
                    selectionRect.left = touchX;
                    selectionRect.top = touchY;
                    updateLayout();
                    selectionChanged = true;
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // updateLayout hides the done button on each move, so it is shown again once
                    // the finger lifts.
                    setDoneButtonVisible(true);
                    return true;
                }
                return true;
            }
        });
        bottomRightCorner = findViewById(R.id.corner_right_bottom_icon);
        bottomRightCorner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                int touchX = (int) event.getRawX();
                int touchY = (int) event.getRawY();
                if (action == MotionEvent.ACTION_MOVE) {
                    // Mirror of the top-left check: the finger must stay at least minDragSize
                    // right of left and below top.
                    if (touchX - selectionRect.left < minDragSize || touchY - selectionRect.top < minDragSize) {
                        return true;
                    }
                    int deltaX = touchX - selectionRect.right;
                    int deltaY = touchY - selectionRect.bottom;
                    resizeClipLayout(selectionRect, 0, 0, deltaX, deltaY);
                    selectionRect.right = touchX;
                    selectionRect.bottom = touchY;
                    updateLayout();
                    selectionChanged = true;
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    setDoneButtonVisible(true);
                    return true;
                }
                return true;
            }
        });
    }

    private FreeRegionClipLayout clipLayout = null;
    /**
     * Starts each session with an empty rectangle at the origin, which onDraw treats as too small
     * to outline, and keeps a copy in savedRect.
     */
    private void resetSelectionRect() {
        selectionRect = getDefaultRect();
        savedRect = new Rect(selectionRect);
    }

    private Rect getDefaultRect() {
        return new Rect(0, 0, 0, 0);
    }

    /**
     * Builds the four edge handles, each a separate overlay window; onAttached adds them and
     * updateLayout moves them. Unlike the corner and line views, their listeners record the
     * position at ACTION_DOWN in lastPos and move the edge by the step since the last event,
     * clamping it to the screen.
     */
    private void createDragHandles() {
        topDragHandle = (ImageView) ThemeLayoutInflater.from(context).inflate(R.layout.capture_drag_top_handle, null);
        Bitmap bitmapTemp = ResourceUtil.getBitmap(R.drawable.screenshot_drag);
        // The bottom handle uses the drawable unrotated; the top, left and right handles use it
        // turned by 180, 90 and 270 degrees.
        Bitmap bitmap = ImageUtils.rotate(bitmapTemp, 180);
        topDragHandle.setImageBitmap(bitmap);
        topDragHandle.setOnTouchListener(new View.OnTouchListener() {
            int lastPos = 0;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                int effectiveY = (int) event.getRawY();
                if (action == MotionEvent.ACTION_DOWN) {
                    lastPos = effectiveY;
                } else if (action == MotionEvent.ACTION_MOVE) {
                    // Skips positions above the screen.
                    if (effectiveY < 0) {
                        return false;
                    }
                    // Keeps at least minDragSize between the dragged top and the bottom edge.
                    if (selectionRect.bottom - effectiveY < minDragSize) {
                        return false;
                    }
                    int tempY = effectiveY - lastPos;

                    // Clamps at the screen top and cuts the step given to resizeClipLayout by the
                    // overshoot: top 30, lastPos 100 and finger at 60 give a step of -40 and top
                    // -10, so top becomes 0 and the clip shape gets -30.
                    selectionRect.top += effectiveY - lastPos;
                    if (selectionRect.top < 0) {
                        tempY -= selectionRect.top;
                        selectionRect.top = 0;
                    }
                    resizeClipLayout(selectionRect, 0, tempY, 0, 0);
                    updateLayout();
                    selectionChanged = true;
                    lastPos = effectiveY;
                }
                return false;
            }});
        // Top handle window: not focusable, anchored by top-left gravity so the x and y set in
        // updateLayout are screen positions, and allowed past the screen bounds by
        // FLAG_LAYOUT_NO_LIMITS, unlike the other three edge handles.
        topHandleParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, this.windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR, PixelFormat.TRANSPARENT);
        topHandleParams.gravity = Gravity.LEFT | Gravity.TOP;

        // Left handle: 10 dp right padding and the same step-and-clamp logic on x against the left
        // screen edge.
        leftDragHandle = (ImageView) ThemeLayoutInflater.from(context).inflate(R.layout.capture_drag_top_handle, null);
        bitmapTemp = ResourceUtil.getBitmap(R.drawable.screenshot_drag);
        bitmap = ImageUtils.rotate(bitmapTemp, 90);
        leftDragHandle.setPadding(0, 0, ViewDimens.dpToPx(10), 0);
        leftDragHandle.setImageBitmap(bitmap);
        leftDragHandle.setOnTouchListener(new View.OnTouchListener() {
            int lastPos = 0;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                int effectiveX = (int) event.getRawX();
                if (action == MotionEvent.ACTION_DOWN) {
                    lastPos = effectiveX;
                } else if (action == MotionEvent.ACTION_MOVE) {
                    if (effectiveX < 0) {
                        return false;
                    }
                    if (selectionRect.right - effectiveX < minDragSize) {
                        return false;
                    }
                    int tempX = effectiveX - lastPos;

                    selectionRect.left += effectiveX - lastPos;
                    if (selectionRect.left < 0) {
                        tempX -= selectionRect.left;
                        selectionRect.left = 0;
                    }
                    resizeClipLayout(selectionRect, tempX, 0, 0, 0);
                    updateLayout();
                    selectionChanged = true;
                    lastPos = effectiveX;
                }
                return false;
            }});
        leftHandleParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, this.windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR, PixelFormat.TRANSPARENT);
        leftHandleParams.gravity = Gravity.LEFT | Gravity.TOP;

        // Bottom handle with 30 dp of top padding; its listener consumes every event by returning
        // true.
        bottomDragHandle = (ImageView) ThemeLayoutInflater.from(context).inflate(R.layout.capture_drag_bottom_handle, null);
        bottomDragHandle.setImageResource(R.drawable.screenshot_drag);
        bottomDragHandle.setPadding(0, ViewDimens.dpToPx(30), 0, 0);
        bottomDragHandle.setOnTouchListener(new View.OnTouchListener() {
            int lastPos = 0;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                int effectiveY = (int) event.getRawY();
                if (action == MotionEvent.ACTION_DOWN) {
                    lastPos = effectiveY;
                } else if (action == MotionEvent.ACTION_MOVE) {
                    if (effectiveY < 0) {
                        return true;
                    }
                    if (effectiveY - selectionRect.top < minDragSize) {
                        return true;
                    }
                    int deltaX = 0;
                    int deltaY = effectiveY - lastPos;

                    selectionRect.bottom += effectiveY - lastPos;
                    // Clamps at screenHeight2: bottom 2380 and a step of 40 on a 2400 high screen
                    // give 2420, so bottom becomes 2400 and deltaY 20.
                    if (selectionRect.bottom > screenHeight2) {
                        deltaY -= selectionRect.bottom - screenHeight2;
                        selectionRect.bottom = screenHeight2;
                    }
                    resizeClipLayout(selectionRect, 0, 0, deltaX, deltaY);
                    updateLayout();
                    selectionChanged = true;
                    lastPos = effectiveY;
                }
                return true;
            }
        });
        bottomHandleParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, this.windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR, PixelFormat.TRANSPARENT);
        bottomHandleParams.gravity = Gravity.LEFT | Gravity.TOP;

        // This window moves selectionRect.right; its drawable is padded 10 dp on the left.
        topRightHandle = (ImageView) ThemeLayoutInflater.from(context).inflate(R.layout.capture_drag_top_handle, null);
        bitmapTemp = ResourceUtil.getBitmap(R.drawable.screenshot_drag);
        bitmap = ImageUtils.rotate(bitmapTemp, 270);
        topRightHandle.setPadding(ViewDimens.dpToPx(10), 0, 0, 0);
        topRightHandle.setImageBitmap(bitmap);
        topRightHandle.setOnTouchListener(new View.OnTouchListener() {
            int lastPos = 0;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                int effectiveX = (int) event.getRawX();
                if (action == MotionEvent.ACTION_DOWN) {
                    lastPos = effectiveX;
                } else if (action == MotionEvent.ACTION_MOVE) {
                    if (effectiveX < 0) {
                        return false;
                    }
                    if (effectiveX - selectionRect.left < minDragSize) {
                        return false;
                    }
                    int tempX = effectiveX - lastPos;

                    selectionRect.right += effectiveX - lastPos;
                    // Clamps at screenWidth2 the same way the bottom handle clamps at
                    // screenHeight2.
                    if (selectionRect.right >= screenWidth2) {
                        tempX -= selectionRect.right - screenWidth2;
                        selectionRect.right = screenWidth2;
                    }
                    resizeClipLayout(selectionRect, 0, 0, tempX, 0);
                    updateLayout();
                    selectionChanged = true;
                    lastPos = effectiveX;
                }
                return false;
            }});
        rightHandleParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, this.windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR, PixelFormat.TRANSPARENT);
        rightHandleParams.gravity = Gravity.LEFT | Gravity.TOP;
    }

    /**
     * Wires the four line views along the selection sides; each sets its edge straight to the raw
     * finger position, passing the difference from the current edge to resizeClipLayout first, and
     * shows the done button on release.
     */
    private void setupLineHandles() {
        leftLine = findViewById(R.id.line_left);
        leftLineParams = (FrameLayout.LayoutParams)leftLine.getLayoutParams();
        leftLine.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                int effectiveX = (int) event.getRawX();

                if (action == MotionEvent.ACTION_MOVE) {
                    if (effectiveX < 0) {
                        return true;
                    }
                    // Keeps the left edge at least minDragSize from the right; the right, top and
                    // bottom lines keep the same gap from the opposite edge.
                    if (selectionRect.right - effectiveX < minDragSize) {
                        return true;
                    }
                    int tempX = effectiveX - selectionRect.left;
                    resizeClipLayout(selectionRect, tempX, 0, 0, 0);
                    selectionRect.left = effectiveX;
                    selectionChanged = true;
                    updateLayout();
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    setDoneButtonVisible(true);
                    return true;
                }
                return true;
            }
        });
        rightLine = findViewById(R.id.line_right);
        rightLineParams = (FrameLayout.LayoutParams)rightLine.getLayoutParams();
        rightLine.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                int effectiveX = (int) event.getRawX();

                if (action == MotionEvent.ACTION_MOVE) {
                    if (effectiveX < 0) {
                        return true;
                    }
                    if (effectiveX - selectionRect.left < minDragSize) {
                        return true;
                    }
                    int tempY = effectiveX - selectionRect.right;
                    resizeClipLayout(selectionRect, 0, 0, tempY, 0);
                    selectionRect.right = effectiveX;
                    updateLayout();
                    selectionChanged = true;
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    setDoneButtonVisible(true);
                    return true;
                }
                return true;
            }
        });

        topLine = findViewById(R.id.line_top);
        topLineParams = (FrameLayout.LayoutParams)topLine.getLayoutParams();
        topLine.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                int effectiveY = (int) event.getRawY();

                if (action == MotionEvent.ACTION_MOVE) {
                    if (effectiveY < 0) {
                        return true;
                    }
                    if (selectionRect.bottom - effectiveY < minDragSize) {
                        return true;
                    }
                    int deltaY = effectiveY - selectionRect.top ;
                    resizeClipLayout(selectionRect, 0, deltaY, 0, 0);
                    selectionRect.top = effectiveY;

                    updateLayout();
                    selectionChanged = true;
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    setDoneButtonVisible(true);
                    return true;
                }
                return true;
            }
        });

        bottomLine = findViewById(R.id.line_bottom);
        bottomLineParams = (FrameLayout.LayoutParams)bottomLine.getLayoutParams();
        bottomLine.setOnTouchListener(new View.OnTouchListener() {
            int lastPos = 0;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                int effectiveY = (int) event.getRawY();
                if (action == MotionEvent.ACTION_DOWN) {
                    lastPos = effectiveY;
                } else if (action == MotionEvent.ACTION_MOVE) {
                    if (effectiveY < 0) {
                        return true;
                    }
                    if (effectiveY - selectionRect.top < minDragSize) {
                        return true;
                    }
                    // The step is taken from the current bottom edge, so lastPos does not affect
                    // the result here.
                    int tempY = effectiveY - selectionRect.bottom;

                    resizeClipLayout(selectionRect, 0, 0, 0, tempY);
                    selectionRect.bottom = effectiveY;

                    updateLayout();
                    selectionChanged = true;
                    lastPos = effectiveY;
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    setDoneButtonVisible(true);
                    return true;
                }
                return true;
            }
        });
    }

    /**
     * The done button is its own handleSize square window, centred on the selection by
     * updateLayout; FLAG_NOT_TOUCH_MODAL lets touches outside it reach the windows below, and its
     * window type is replaced in onAttached.
     */
    private void createDoneButton() {
        doneButton = new ImageView(context);
        doneButton.setImageResource(R.drawable.screenshot_done);
        doneButton.setBackgroundResource(R.drawable.oval_bg_40dp);
        doneButtonParams = new WindowManager.LayoutParams(handleSize, handleSize, this.windowType,
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSPARENT);
        doneButtonParams.gravity = Gravity.LEFT | Gravity.TOP;

        doneButton.setOnClickListener(v ->onDoneClicked());
    }

    private FooDlgContainer dialogContainer = null;
    private FooMenuContainer menuContainer = null;
    private FooUiCreator menuHelper = null;
    /**
     * Reads display size and navigation inset, then builds visibleBounds. The top inset is 0 when
     * the screen_capture_keep_noti_bar setting is on, otherwise galnoNoService.getTimeout(); the
     * bottom falls back to the display height in pixels while the panel has no height, so this can
     * run before the first layout.
     */
    private void updateScreenBounds() {
        DisplayUtil.DisplayInfo display = DisplayUtil.getDisplayInfo(this.getContext());
        this.screenWidth2 = display.width;
        this.screenHeight2 = display.height;
        this.screenInset = display.navBarInset;
        DisplayMetrics metrics = new DisplayMetrics();
        this.windowManager.getDefaultDisplay().getMetrics(metrics);
        int topInset = AppSettings2.getInstance().getBoolean("screen_capture_keep_noti_bar", false) ? 0 : galnoNoService.getTimeout();
        int screenRight = this.getRight();
        int screenHeight = metrics.heightPixels;
        int screenBottom = this.getHeight() > 0 ? this.getHeight() : screenHeight;
        this.visibleBounds = new Rect(0, topInset, screenRight, screenBottom);
    }

    private boolean selectionChanged = false;
    private GalnoNoService galnoNoService;

    /**
     * Needs galnoNoService to be set. bindCaptureSession returns early when the selected handler
     * is unchanged, so refresh can call this repeatedly without registering listeners twice.
     */
    private void initServices() {
        this.resultHandler = galnoNoService.actionHandler;
        // Creates a new selector on each call, so which handler gets bound depends on what
        // selectHandler returns at that moment.
        screenCaptureManager = new CaptureHandlerSelector(context);
        bindCaptureSession();
    }

    /**
     * Asks ActivityManager for this process's memory state and returns true when lastTrimLevel
     * equals one of the three listed levels; the level is logged on every call.
     */
    private boolean isLowMemory() {
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        LogUtil.logErrorForce("AIPanel", "lastTrimLevel : " + appProcessInfo.lastTrimLevel);
        return (appProcessInfo.lastTrimLevel == 10 || appProcessInfo.lastTrimLevel == 15 || appProcessInfo.lastTrimLevel == 80);
    }

    /**
     * Tells a back swipe from a selection drag: the down point must be in the side strip, the
     * finger must travel over 50 dp sideways and under 80 dp vertically, toward the middle. On a
     * 1080 wide screen at 3 px per dp, down at x 5 and up at x 250 with 40 px of vertical drift
     * gives dx 245 over 150 and 40 under 240, moving right from the left half, so it counts.
     */
    private boolean isSwipeBack(int startX, int startY, int endX, int endY) {
        int dx = endX - startX;
        int dy = Math.abs(endY - startY);
        LogUtil.logError("AIPanel", "isSideBackRange Math.abs(deltaX) " + Math.abs(dx) + ", deltaY " + dy + ", detectSideBack(dx, dy) " + detectSideBack2(startX, startY) + ", deltaX " + dx);
        return detectSideBack2(startX, startY)
                && Math.abs(dx) > ViewDimens.dpToPx(50)
                && dy < ViewDimens.dpToPx(80)
                && ((startX < screenWidth / 2 && dx > 0) || (startX >= screenWidth / 2 && dx < 0));
    }

    private Rect savedRect = null;
    /**
     * Keeps the free-form clip shape fitted to the selection when an edge moves. For each non-zero
     * step it scales the shape along that axis by new size over old size, then shifts it so the
     * matching side of its bounding rectangle lands on the new edge. With height 200 and the top
     * moved down by dy1 50, the scale is 150 / 200 = 0.75 and the shape's top goes to
     * selection.top + 50. Sizes are read from the rectangle passed in, taken as the edges before
     * the step; nothing happens while the clip layout is not visible.
     */
    private void resizeClipLayout(Rect selection, int dx1, int dy1, int dx2, int dy2) {
        if (clipLayout.getVisibility() != View.VISIBLE) {
            return;
        }

        if (dy1 != 0) {
            float scaleTop = (float)(selection.height() - dy1) / (float)selection.height();
            clipLayout.scaleBy(1.0f, scaleTop);
            RectF rectf = clipLayout.getDrawPathRect();
            clipLayout.translateBy(0, selection.top + dy1 - rectf.top);
        }

        if (dy2 != 0) {
            float scaleBottom = (float)(selection.height() + dy2) / (float)selection.height();
            clipLayout.scaleBy(1.0f, scaleBottom);
            RectF rectf = clipLayout.getDrawPathRect();
            clipLayout.translateBy(0, selection.bottom + dy2 - rectf.bottom);
        }

        if (dx1 != 0) {
            float scaleLeft = (float)(selection.width() - dx1) / (float)selection.width();
            clipLayout.scaleBy(scaleLeft, 1.0f);
            RectF rectf = clipLayout.getDrawPathRect();
            clipLayout.translateBy(selection.left + dx1 - rectf.left, 0);
        }

        if (dx2 != 0) {
            float scaleRight = (float)(selection.width() + dx2) / (float)selection.width();
            clipLayout.scaleBy(scaleRight, 1.0f);
            RectF rectf = clipLayout.getDrawPathRect();
            clipLayout.translateBy(selection.right + dx2 - rectf.right, 0);
        }
    }


    /**
     * Set on a release that was not a tap when the selection exceeds minDragSize both ways; while
     * set, a drag starting inside the selection moves it and a tap outside clears it.
     */
    private boolean moveMode = false;
    /**
     * Whether the down point fell inside the selection shrunk by edgeThreshold on each side, so
     * grabs near an edge do not move the whole rectangle.
     */
    private boolean downInsideRect = false;

    /**
     * Handles a short tap. In moveMode a tap outside the selection empties it and brings back the
     * text-block mask, and a tap inside shows the done button. Otherwise it asks the action
     * manager for text at the point: non-empty text goes straight to the result handler, an entry
     * with empty text has its bounds captured instead, and the panel hides. With no entry, the
     * first filtered block containing the point is captured and the panel hides; a tap on nothing
     * leaves the panel open.
     */
    private void handleTap(int x, int y) {
        if (moveMode) {
            if (!selectionRect.contains(x, y)) {
                selectionRect.set(0,0,0,0);
                moveMode = false;
                updateLayout();

                showMask = true;
                postInvalidate();
            } else {
                setDoneButtonVisible(true);
            }
            return;
        }

        RectText rectf = galnoNoService.actionManager.findTextAt(x, y);

        LogUtil.logError("AIPanel", "####onclick " + rectf + ", x:" + x + ", y:" + y);
        if (rectf != null) {
            List<CandidateData> results = new ArrayList<>();
            CandidateData cd = new CandidateData(rectf.getText());
            results.add(cd);

            boolean emptyFirst = TextUtils.isEmpty(rectf.getText());
            if (!emptyFirst) {
                resultHandler.sendStringCallback(rectf.getText(), null);
            } else {
                captureSession.setEnabled(false);
                captureSession.startCapture(new Rect(rectf.left, rectf.top, rectf.right, rectf.bottom));
            }

            hide();
        } else {
            if (filteredBlocks != null) {
                for (RectText rt : filteredBlocks) {
                    if (rt.contains(x, y)) {
                        captureSession.setEnabled(false);
                        captureSession.startCapture(new Rect(rt.left, rt.top, rt.right, rt.bottom));
                        hide();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Records whether the navigation bar is showing and, from Android P on, sets navigationOffset
     * to the part of the display the panel does not cover: width in landscape, height in portrait.
     * With screenWidth2 2400 and a panel 2274 wide in landscape the offset is 126; below P the
     * offset stays as it was.
     */
    private void onNavigationShown(boolean shown) {
        LogUtil.logError("AIPanel", "#################onNavigationShown " + shown);
        this.navigationShown = shown;
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.P) {
            if (shown) {
                // the navigation bar takes the space the panel does not cover
                if (!DisplayUtil.isPortrait()) {
                    navigationOffset = screenWidth2 - getWidth();
                    return;
                }
                navigationOffset = screenHeight2 - getHeight();
                return;
            }
            navigationOffset = 0;
        }
    }

    /**
     * Moves the selection by dx, dy after clamping so it stays within 0 to screenWidth2 and 0 to
     * screenHeight2, and moves a visible clip shape by the same clamped amounts. Left 10 with dx
     * -30 gives dx -10, so the rectangle stops at the left edge without changing width.
     */
    private void moveSelection(int dx, int dy) {
        if (selectionRect.left + dx < 0) {
            dx = 0 - selectionRect.left;
        }
        if (selectionRect.right + dx > screenWidth2) {
            dx = screenWidth2 - selectionRect.right;
        }
        if (selectionRect.top + dy < 0) {
            dy = 0 - selectionRect.top;
        }
        if (selectionRect.bottom + dy > screenHeight2) {
            dy = screenHeight2 - selectionRect.bottom;
        }
        selectionRect.left += dx;
        selectionRect.right += dx;
        selectionRect.top += dy;
        selectionRect.bottom += dy;

        if (clipLayout.getVisibility() == View.VISIBLE) {
            clipLayout.translateBy(dx, dy);
        }
    }

    /**
     * Passing true lets startCapture retry after 200 ms under low memory; that second call, made
     * with false, shows the toast if memory is still low.
     */
    private void onDoneClicked() {
        startCapture(true);

    }

    /**
     * Compared with 3 in startCapture to allow the delayed retry and the retry wording; onShow and
     * refresh set it back to 0.
     */
    private int retryCount = 0;
    private Runnable retryRunnable = () -> startCapture(false);

    /**
     * Starts capture of the selection. Under low memory it either posts retryRunnable after 200 ms
     * or shows a low-memory toast, forcing a GC and returning in both cases. Otherwise it hides
     * the panel, copies the selection, shifts the copy by navigationOffset at ROTATION_270 with
     * the navigation bar shown, passes accessibility texts found in the selection to the session,
     * and captures the copy.
     */
    private void startCapture(boolean isRetry) {
        // Drops a pending retry so a click during the 200 ms wait does not queue a second one.
        if (retryCount < 3) {
            FooApp.mainHandler.removeCallbacks(retryRunnable);
        }

        if (isLowMemory()) {
            String memMsg = ResourceUtil.getString(R.string.low_memory);
            if (retryCount < 3) {
                if (isRetry) {
                    FooApp.mainHandler.postDelayed(retryRunnable, 200);
                    AndroidUtils.forceGc();
                    return;
                } else {
                    memMsg += ResourceUtil.getString(R.string.comma) + ResourceUtil.getString(R.string.action_retry);
                }
            }
            ToastUtils.show(memMsg, Toast.LENGTH_LONG);
            AndroidUtils.forceGc();
            return;
        }

        hide();
        textScanned = true;
        int displayRotaion = DisplayUtil.getDisplayRotation();
        Rect clipRect = new Rect(selectionRect);
        // Only the capture rectangle is shifted; the accessibility lookup below keeps using
        // selectionRect.
        if (displayRotaion == Surface.ROTATION_270 && navigationShown) {
            clipRect.left += navigationOffset;
            clipRect.right += navigationOffset;
        }

        List<String> accessibilityTexts = this.galnoNoService.actionManager.findTextsInRect(selectionRect);
        if (accessibilityTexts != null) {
            LogUtil.logError("AIPanel", "####find accessiblilty text " + accessibilityTexts.size());
            ArrayList<String> textList = new ArrayList<>();
            StringBuilder builder = new StringBuilder();
            // Drops duplicates after normalisation and joins the rest with newlines: texts a, b, a
            // give textList [a, b] and a builder holding a, newline, b, newline, since the newline
            // is skipped only for the last index.
            for (int i = 0; i < accessibilityTexts.size(); i++) {
                String t = ArrayUtils.normalizeText(accessibilityTexts.get(i));
                if (textList.contains(t)) {
                    continue;
                }
                textList.add(t);
                if (i != accessibilityTexts.size() - 1) {
                    t += "\n";
                }
                builder.append(t);
            }
            // With two or more distinct texts the joined text is put first, so the session
            // receives the whole block followed by each line; a single text is passed alone.
            if (textList.size() > 1) {
                textList.add(0, builder.toString());
            }
            captureSession.onAccessibilityTexts(textList);
        }
        captureSession.startCapture(clipRect);
    }

    /**
     * Hiding changes the corner icons and the left and right lines; showing changes the corners
     * and all four lines.
     */
    private void setHandlesVisibility(int visibility) {
        topLeftCorner.setVisibility(visibility);
        bottomRightCorner.setVisibility(visibility);
        if (visibility != View.VISIBLE) {
            leftLine.setVisibility(visibility);
            rightLine.setVisibility(visibility);
        } else {
            topLine.setVisibility(visibility);
            leftLine.setVisibility(visibility);
            bottomLine.setVisibility(visibility);
            rightLine.setVisibility(visibility);
        }
    }

    private void setDoneButtonVisible(boolean visible) {
        if (visible) {
            doneButton.setVisibility(View.VISIBLE);
        } else {
            doneButton.setVisibility(View.GONE);
        }
    }

    /**
     * Static pass-throughs to private state, used by the anonymous listeners here and by
     * ScanBlockFilter in the same package.
     */
    static void setSuppressLayout(AIScreenPanel target, boolean value) {
        target.suppressLayout = value;
    }

    static void setDoneVisible(AIScreenPanel target, boolean value) {
        target.setDoneButtonVisible(value);
    }

    static void refreshScreenBounds(AIScreenPanel target) {
        target.updateScreenBounds();
    }

    static void prepareSelection(AIScreenPanel target) {
        target.resetSelectionRect();
    }

    static void refreshLayout(AIScreenPanel target) {
        target.updateLayout();
    }

    static void resizeClipRect(AIScreenPanel target, Rect rect, int dx1, int dy1, int dx2, int dy2) {
        target.resizeClipLayout(rect, dx1, dy1, dx2, dy2);
    }

    static void setSelectionChanged(AIScreenPanel panel, boolean value) {
        panel.selectionChanged = value;
    }

    static int getScreenWidth(AIScreenPanel panel) {
        return panel.screenWidth2;
    }

    static int getScreenHeight(AIScreenPanel panel) {
        return panel.screenHeight2;
    }

    static int getHandleMinSize(AIScreenPanel panel) {
        return panel.minDragSize;
    }

    static Rect getSelectionRect(AIScreenPanel panel) {
        return panel.selectionRect;
    }

    static FreeRegionClipLayout getClipLayout(AIScreenPanel panel) {
        return panel.clipLayout;
    }

    static GalnoNoService getGalnoNoService(AIScreenPanel panel) {
        return panel.galnoNoService;
    }

    static void startScanAnimation(AIScreenPanel scanPanel, boolean force) {
        scanPanel.animateScanLine(force);
    }

    static void setNavigationShown(AIScreenPanel scanPanel, boolean state) {
        scanPanel.onNavigationShown(state);
    }

    static boolean isSuppressLayout(AIScreenPanel panel) {
        return panel.suppressLayout;
    }

    static FVMainServiceWrapper getResultHandler(AIScreenPanel panel) {
        return panel.resultHandler;
    }

    private CaptureHandlerSelector screenCaptureManager = null;

    private CaptureHandler captureSession = null;
    /**
     * Binds the capture session chosen by the selector. If the same handler is already bound
     * nothing is done; otherwise it is enabled, given an overlay listener for readiness and
     * activation, given a result listener that forwards results and ends the capture, and, for a
     * ScreenCaptureHandler, limited to one image.
     */
    private void bindCaptureSession() {
        CaptureHandler current = this.screenCaptureManager.selectHandler();
        if (captureSession == current) {
            return;
        }
        captureSession = current;
        captureSession.setEnabled(true);
        captureSession.setOverlayListener(new CaptureListener() {
            @Override
            public void cancel() {
                FooAccessibilityService.getInstance();
            }

            @Override
            public boolean isReady() {
                // Returns false exactly when the service reports ready, after asking the action
                // handler to send both flags and showing a permission toast whose wording depends
                // on the lock screen; otherwise returns true, with an unlock toast when the
                // keyguard is locked.
                if (getGalnoNoService(AIScreenPanel.this).isReady()) {
                    if (getGalnoNoService(AIScreenPanel.this).actionHandler != null) {
                        getGalnoNoService(AIScreenPanel.this).actionHandler.sendTwoFlags(true, true);
                    }
                    if (!ScreenUtils.isKeyguardLocked()) {
                        ToastUtils.show(R.string.ocr_allow_permission, Toast.LENGTH_LONG);
                    } else {
                        ToastUtils.show(R.string.ocr_unlock_allow_permission, Toast.LENGTH_LONG);
                    }
                    return false;
                }

                if (ScreenUtils.isKeyguardLocked()) {
                    ToastUtils.show(R.string.ocr_unlock_allow_permission, Toast.LENGTH_LONG);
                    return true;
                }

                return true;
            }

            @Override
            public void setActive(boolean active) {
                // Enables the action handler only on activation; deactivation does nothing here.
                if (active &&  getGalnoNoService(AIScreenPanel.this).actionHandler != null) {
                    getGalnoNoService(AIScreenPanel.this).actionHandler.setEnabled(true);
                }
            }
        });

        captureSession.setListener(new RecoListener() {
            @Override
            public void onCancel() {
                // onCancel and onStop post onCaptureFinished to the main thread, and onFailed does
                // the same after 100 ms, so the service finishes the capture whichever way it
                // ends.
                AndroidUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        getGalnoNoService(AIScreenPanel.this).onCaptureFinished();
                    }
                });
            }
            @Override
            public void onConfirm() {
                // Restores the capture icon on confirm unless the screen_capture_keep_icon setting
                // is on.
                boolean keepIcon = AppSettings2.getInstance().getBoolean("screen_capture_keep_icon", false);
                if (!keepIcon) {
                    getGalnoNoService(AIScreenPanel.this).restoreCaptureIcon();
                }

            }

            @Override
            public void onRectValidChanged(boolean valid) {
            }

            @Override
            public void onRetry() {
            }

            @Override
            public void onFailed() {
                AndroidUtils.postToMainDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getGalnoNoService(AIScreenPanel.this).onCaptureFinished();
                    }
                }, 100);
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onResult(ArrayList objects, Bitmap displayBmp, boolean isAccessibility, boolean checkCloud, boolean fromCache, boolean canDismissImmediately) {
                // Nothing is sent when no bitmap arrives, even if objects were found.
                if (displayBmp != null) {
                    // With the free-form clip showing, the clip path is shifted by minus the
                    // selection's top-left, placing it in the coordinates of a bitmap whose origin
                    // is that corner, and the bitmap is cut to it.
                    if (getClipLayout(AIScreenPanel.this).getVisibility() == View.VISIBLE) {
                        Matrix matrix = new Matrix();
                        matrix.setTranslate(-getSelectionRect(AIScreenPanel.this).left, -getSelectionRect(AIScreenPanel.this).top);
                        Path path = new Path();
                        getClipLayout(AIScreenPanel.this).getClipPath().transform(matrix, path);
                        displayBmp = ImageUtils.clipByPath(displayBmp, path, 0);
                    }
                    ArrayList<CandidateData> results = CandidateData.fromItems(objects);
                    // Checked again because clipByPath replaces displayBmp; the image candidate
                    // gets the bitmap's hash as index and the live selectionRect as bounds.
                    if (displayBmp != null) {
                        CandidateData data = new CandidateData("", displayBmp, true);
                        data.index = displayBmp.hashCode();
                        data.bounds = getSelectionRect(AIScreenPanel.this);
                        results.add(data);
                    }
                    // A sticky, disabled placeholder goes first: with the loading text for a
                    // cached result that is neither from accessibility nor cloud-checked, or with
                    // the timeout text for a cached, cloud-checked result that may dismiss at
                    // once.
                    if (!isAccessibility && !checkCloud && fromCache) {
                        CandidateData loadingData = new CandidateData(ResourceUtil.getString(R.string.loading));
                        loadingData.sticky = true;
                        loadingData.enabled = false;
                        results.add(0, loadingData);
                    } else if (checkCloud && canDismissImmediately && fromCache) {
                        CandidateData loadingData = new CandidateData(ResourceUtil.getString(R.string.loading));
                        loadingData.sticky = true;
                        loadingData.enabled = false;
                        loadingData.text = ResourceUtil.getString(R.string.ocr_timeout);
                        results.add(0, loadingData);
                    }
                    // A locked handler gets the list even when empty; otherwise only a non-empty
                    // list is sent, with the flag false.
                    if (getResultHandler(AIScreenPanel.this).isLocked()) {
                        getResultHandler(AIScreenPanel.this).sendList(results);
                    } else {
                        if (results.size() > 0) {
                            getResultHandler(AIScreenPanel.this).sendListFlag(results, false);
                        }
                    }

                }
            }

            @Override
            public void onStop() {
                AndroidUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        getGalnoNoService(AIScreenPanel.this).onCaptureFinished();
                    }
                });
            }
        });
        if (captureSession instanceof ScreenCaptureHandler) {
            ((ScreenCaptureHandler)captureSession).setMaxImages(1);
        }
    }

    /**
     * Places every selection control from selectionRect. Corner icons sit edgeThreshold outside
     * the corners, and each line view is centred on its side, starts edgeThreshold from the corner
     * and is 2 * edgeThreshold shorter, never below 0: a selection from x 100 to 500 with
     * edgeThreshold 60 puts the top line at x 160 with width 280. Edge handles get full or zero
     * alpha, attached windows are moved, and the done button is hidden until a release shows it.
     */
    private void updateLayout() {
        System.currentTimeMillis();
        layoutReady = true;
        topLeftCorner.setX(selectionRect.left - edgeThreshold);
        topLeftCorner.setY(selectionRect.top - edgeThreshold);

        bottomRightCorner.setX(selectionRect.right - bottomRightCorner.getWidth() + edgeThreshold);
        bottomRightCorner.setY(selectionRect.bottom - bottomRightCorner.getHeight() + edgeThreshold);

        leftLine.setX(selectionRect.left - leftLine.getWidth()/2);
        leftLine.setY(selectionRect.top + edgeThreshold);
        leftLineParams.height = Math.max(selectionRect.height() - edgeThreshold * 2, 0);
        leftLine.setLayoutParams(leftLineParams);

        topLine.setX(selectionRect.left + edgeThreshold);
        topLine.setY(selectionRect.top - topLine.getHeight()/2);
        topLineParams.width = Math.max(selectionRect.width() - edgeThreshold * 2, 0);
        topLine.setLayoutParams(topLineParams);

        rightLine.setX(selectionRect.right - rightLine.getWidth()/2);
        rightLine.setY(selectionRect.top + edgeThreshold);
        rightLineParams.height = Math.max(selectionRect.height() - edgeThreshold * 2, 0);
        rightLine.setLayoutParams(rightLineParams);

        bottomLine.setX(selectionRect.left + edgeThreshold);
        bottomLine.setY(selectionRect.bottom - bottomLine.getHeight()/2);
        bottomLineParams.width = Math.max(selectionRect.width() - edgeThreshold * 2, 0);
        bottomLine.setLayoutParams(bottomLineParams);

        int handleSize = topDragHandle.getWidth();
        if (handleSize <= 0) {
            handleSize = ViewDimens.dpToPx(20);
        }
        // Each handle is opaque only when its side is within edgeThreshold of its edge and the
        // selection spans over three times 20 dp that way; the top compares with
        // galnoNoService.getTimeout(), the left with 0, and the bottom and right with
        // visibleBounds.
        int d20 = ViewDimens.dpToPx(20);
        // edge drag handles are only shown when the selection touches the screen edge
        if (selectionRect.top <= galnoNoService.getTimeout() + edgeThreshold && selectionRect.height() > 3 * d20) {
            topHandleParams.alpha = 1.0f;
        } else {
            topHandleParams.alpha = 0.0f;
        }

        if (selectionRect.left <= edgeThreshold && selectionRect.width() > 3 * d20) {
            leftHandleParams.alpha = 1.0f;
        } else {
            leftHandleParams.alpha = 0.0f;
        }
        if (Math.abs(selectionRect.bottom - visibleBounds.bottom) <= edgeThreshold && selectionRect.height() > 3 * d20) {
            bottomHandleParams.alpha = 1.0f;
        } else {
            bottomHandleParams.alpha = 0.0f;
        }

        if (Math.abs(selectionRect.right - visibleBounds.right) <= edgeThreshold && selectionRect.width() > 3 * d20) {
            rightHandleParams.alpha = 1.0f;
        } else {
            rightHandleParams.alpha = 0.0f;
        }

        // Windows are only updated once attached, and each handle only while visible, so a hidden
        // handle keeps its previous position and alpha; the top handle's width, or 20 dp before it
        // is measured, centres all four on their sides.
        if (attached) {
            int handleX = selectionRect.centerX() - handleSize / 2;
            int handleY = selectionRect.top;
            if (topDragHandle.getVisibility() == View.VISIBLE) {
                topHandleParams.x = handleX;
                topHandleParams.y = handleY;
                AndroidUtils.updateViewSafe(windowManager, topDragHandle, topHandleParams);
            }
        }

        if (attached) {
            int handleX = selectionRect.centerX() - handleSize / 2;
            // The bottom and right handles are offset by their own height and width so they sit
            // just inside the selection at that edge.
            int handleY = selectionRect.bottom - bottomDragHandle.getHeight();
            if (bottomDragHandle.getVisibility() == View.VISIBLE) {
                bottomHandleParams.x = handleX;
                bottomHandleParams.y = handleY;
                AndroidUtils.updateViewSafe(windowManager, bottomDragHandle, bottomHandleParams);
            }
        }

        if (attached) {
            int handleX = selectionRect.left;
            int handleY = selectionRect.centerY() - handleSize / 2;
            if (leftDragHandle.getVisibility() == View.VISIBLE) {
                leftHandleParams.x = handleX;
                leftHandleParams.y = handleY;
                AndroidUtils.updateViewSafe(windowManager, leftDragHandle, leftHandleParams);
            }
        }
        if (attached) {
            int handleX = selectionRect.right - topRightHandle.getWidth();
            int handleY = selectionRect.centerY() - handleSize / 2;
            if (topRightHandle.getVisibility() == View.VISIBLE) {
                rightHandleParams.x = handleX;
                rightHandleParams.y = handleY;
                AndroidUtils.updateViewSafe(windowManager, topRightHandle, rightHandleParams);
            }
        }

        // Centres the done button window on the selection using its fixed params size.
        if (attached) {
            doneButtonParams.x = selectionRect.left + selectionRect.width() / 2 - doneButtonParams.width / 2;
            doneButtonParams.y = selectionRect.top + selectionRect.height() / 2 - doneButtonParams.height / 2;
            AndroidUtils.updateViewSafe(windowManager, doneButton, doneButtonParams);
        }

        // Corner and line views show once either side exceeds handleSize, so a small selection has
        // none.
        if (selectionRect.width() > this.handleSize || selectionRect.height() > this.handleSize) {
            setHandlesVisibility(View.VISIBLE);
        } else {
            setHandlesVisibility(View.INVISIBLE);
        }
        setDoneButtonVisible(false);
        postInvalidate();
    }

    /**
     * Runs the free-hand selection gestures before the children see the event, and only while the
     * scan line is gone; the event always goes on to super, so the corner and line views still
     * receive it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (scanLine.getVisibility() == View.GONE) {
            int action = event.getAction();
            int touchX = (int) event.getRawX();
            int touchY = (int) event.getRawY();

            // Outside moveMode a down starts a new selection collapsed to the touch point, which
            // the following moves grow.
            if (action == MotionEvent.ACTION_DOWN) {
                if (!moveMode) {
                    selectionRect.left = touchX;
                    selectionRect.right = touchX;
                    selectionRect.top = touchY;
                    selectionRect.bottom = touchY;
                }
                mCheckBackSide = detectSideBack2(touchX, touchY);
                downX = touchX;
                lastTouchX = touchX;
                lastTouchY = touchY;
                downY = touchY;
                downTime = System.currentTimeMillis();
                // The down point counts as inside only when more than edgeThreshold from every
                // side, so grabbing near an edge does not move the rectangle.
                downInsideRect = new Rect(selectionRect.left + edgeThreshold, selectionRect.top + edgeThreshold, selectionRect.right - edgeThreshold, selectionRect.bottom - edgeThreshold).contains(downX, downY);
                if (moveMode) {
                    // In moveMode a down within the selection widened by edgeThreshold left and
                    // right and narrowed top and bottom is never taken as a back swipe.
                    mCheckBackSide = new Rect(selectionRect.left - edgeThreshold, selectionRect.top + edgeThreshold, selectionRect.right + edgeThreshold, selectionRect.bottom - edgeThreshold).contains(downX, downY) ? false : detectSideBack2(touchX, touchY);
                } else {
                    mCheckBackSide = detectSideBack2(touchX, touchY);
                }
                LogUtil.logError("AIPanel", "###Down mCheckBackSide " + mCheckBackSide + ", mRectMoveSelected " + moveMode);
                setDoneButtonVisible(false);
            } else if (action == MotionEvent.ACTION_MOVE) {
                // The text-block mask is dropped once the finger moves beyond the touch slop from
                // the down point, so onDraw switches to the selection outline.
                if (this.showMask) {
                    if (Math.abs(touchX - downX) > ViewDimens.getTouchSlop() || Math.abs(touchY - downY) > ViewDimens.getTouchSlop()) {
                        showMask = false;
                    }
                }
                // Moves by the step since the previous event, then stores this position as the
                // next base.
                if (moveMode && downInsideRect) {
                    moveSelection(touchX - lastTouchX, touchY - lastTouchY);
                    updateLayout();
                    selectionChanged = true;
                    lastTouchX = touchX;
                    lastTouchY = touchY;
                } else if (!moveMode && !mCheckBackSide) {
                    // Grows the selection from its anchored top-left to the finger, only once the
                    // finger is at least minDragSize right of and below that corner; dragging up
                    // or left of it changes nothing.
                    if (touchX - selectionRect.left >= minDragSize && touchY - selectionRect.top >= minDragSize) {
                        int dx2 = touchX - selectionRect.right;
                        int dy2 = touchY - selectionRect.bottom;
                        resizeClipLayout(selectionRect, 0, 0, dx2, dy2);
                        selectionRect.right = touchX;
                        selectionRect.bottom = touchY;
                        updateLayout();
                        selectionChanged = true;
                    }
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                LogUtil.logError("AIPanel", " ########## downtime " + (System.currentTimeMillis() - downTime));
                // A back swipe that began in the side strip closes the panel and skips tap and
                // selection handling.
                if (mCheckBackSide && isSwipeBack(downX, downY, touchX, touchY)) {
                    LogUtil.logError("AIPanel", "detect side back");
                    hide();
                    return true;
                }

                // A tap is at most minDragSize of horizontal travel, under minDragSize vertically
                // and under 300 ms; any other release leaving a selection larger than minDragSize
                // both ways switches to moveMode and shows the done button.
                if (Math.abs(touchX - downX) <= minDragSize && Math.abs(touchY - downY) < minDragSize && (System.currentTimeMillis() - downTime < 300)) {
                    handleTap(touchX, touchY);
                } else if (selectionRect.width() > minDragSize && selectionRect.height() > minDragSize) {
                    this.moveMode = true;
                    setDoneButtonVisible(true);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Before the panel is shown, makes its window neither focusable nor touchable; ScanBlockFilter
     * clears both flags and reattaches once text blocks arrive.
     */
    @Override
    protected void prepare() {
        if (isShown()) {
            return;
        }

        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        ;
    }

    /**
     * Stops early without a GalnoNoService, leaving handles and services uncreated. The order
     * below matters. Screen bounds feed the handle limits, the handles must exist before listeners
     * and updateLayout touch them, and prepareSelection must set selectionRect before updateLayout
     * reads it.
     */
    @Override
    public void init() {
        super.init();
        // The service instance is fetched only when FooApp.project is true; otherwise
        // galnoNoService stays unset and init stops below.
        if (FooApp.project) {
            this.galnoNoService = GalnoNoService.getInstance();
        }

        if (this.galnoNoService == null) {
            LogUtil.logError("AIPanel", "AIScreenPanel must be init in FV service.");
            return;
        }

        // Dashed stroke 3 dp wide with 15 px dashes and gaps, for the selection outline drawn in
        // onDraw.
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setColor(-256);
        this.strokePaint.setStrokeWidth(ViewDimens.dpToPx(3));
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{15.0f, 15.0f, 15.0f, 15.0f}, 1.0f);
        this.strokePaint.setPathEffect(dashPathEffect);

        clipPaint.setStyle(Paint.Style.STROKE);
        clipPaint.setAntiAlias(true);
        clipPaint.setFilterBitmap(true);

        scanLine = findViewById(R.id.scan_line);

        // Replaces the field's initial Paint; onDraw sets its colour again before each use.
        this.maskPaint = new Paint();
        this.maskPaint.setColor(ResourceUtil.getColor2(R.color.black_80));
        this.maskPaint.setStyle(Paint.Style.FILL);
        dialogContainer = findViewById(R.id.service_dialog_container);
        // Free-form clip layout; resizeClipLayout and moveSelection only act on it while it is
        // visible, and onShow and refresh hide it.
        clipLayout = findViewById(R.id.clip_layout);

        this.menuHelper = new FooUiCreator(this.dialogContainer, this.menuContainer);
        // Runs its body only on the first layout change after onShow or refresh, since it ends by
        // setting suppressLayout, which those two clear. It refreshes bounds, empties the
        // selection, repositions controls, and decides whether the navigation bar shows by
        // comparing the panel's width in landscape, or its bottom in portrait, with the screen
        // size.
        this.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (isSuppressLayout(AIScreenPanel.this)) {
                    return;
                }

                LogUtil.logDebug("AIPanel", "##############onLayoutChange left " + left + " right " + right + ", bottom " + bottom + ", old right " + oldRight + ", old left " + oldLeft);

                refreshScreenBounds(AIScreenPanel.this);
                prepareSelection(AIScreenPanel.this);
                refreshLayout(AIScreenPanel.this);
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(metrics);
                int paneWidth = right - left;
                int paneHeight = bottom;
                // A difference of 20 px or more, or a panel larger than the screen, counts as the
                // bar shown: portrait screenHeight2 2400 with bottom 2274 differs by 126, so shown
                // is true.
                if (!DisplayUtil.isPortrait()) {
                    if (paneWidth > getScreenWidth(AIScreenPanel.this) || Math.abs(paneWidth - getScreenWidth(AIScreenPanel.this)) >= 20) {
                        setNavigationShown(AIScreenPanel.this, true);
                    } else {
                        setNavigationShown(AIScreenPanel.this, false);
                    }
                } else if (paneHeight > getScreenHeight(AIScreenPanel.this) || Math.abs(paneHeight - getScreenHeight(AIScreenPanel.this)) >= 20) {
                    setNavigationShown(AIScreenPanel.this, true);
                } else {
                    setNavigationShown(AIScreenPanel.this, false);
                }
                setSuppressLayout(AIScreenPanel.this, true);
            }
        });

        updateScreenBounds();
        initServices();
        createDragHandles();
        setupCornerHandles();
        setupLineHandles();
        createDoneButton();
        prepareSelection(this);
        updateLayout();
    }

    /**
     * Stops the capture session, drops scan state and forces a GC whenever the panel hides.
     */
    @Override
    protected void onHide() {
        destroy();
        cleanup();
        AndroidUtils.forceGc();
    }

    /** Drops the session's scan results and the pending scan-line start, so the GC can take them. */
    private void cleanup() {
        handler.removeCallbacks(showLineRunnable);
        textBlocks = null;
        filteredBlocks = null;
    }

    /**
     * Resets all per-session state before showing: selection, flags, retry count and blocks. The
     * scan line starts hidden and showLineRunnable starts the sweep once the panel has height;
     * stopCallback is then handed to the service, and the blocks it fills end the sweep.
     */
    @Override
    protected void onShow() {
        layoutReady = false;
        moveMode = false;
        suppressLayout = false;
        navigationShown = false;
        retryCount = 0;
        filteredBlocks = null;
        textBlocks = null;
        showMask = false;
        showDim = false;
        resetSelectionRect();
        updateScreenBounds();
        initDefaults();
        showPanel();
        clipLayout.setVisibility(View.GONE);
        FooAccessibilityService.getInstance();
        doneButton.setVisibility(View.VISIBLE);
        topDragHandle.setVisibility(View.VISIBLE);
        bottomDragHandle.setVisibility(View.VISIBLE);
        topRightHandle.setVisibility(View.VISIBLE);
        leftDragHandle.setVisibility(View.VISIBLE);
        animationCount = 0;
        scanLine.setVisibility(View.GONE);
        handler.post(showLineRunnable);

        galnoNoService.handleOcrResult(false, null, false, stopCallback);
    }

    /**
     * Chooses the done button's window type: TYPE_SYSTEM_ERROR through overlayWindowType when the
     * keyguard is locked and lock-screen display is enabled, TYPE_PHONE otherwise. The four edge
     * handles and the done button are then added as separate windows; onDetached removes the same
     * five.
     */
    @Override
    protected void onAttached() {
        if (ScreenUtils.isKeyguardLocked() && AppSettings2.getInstance().isShownOnLockScreen()) {
            doneButtonParams.type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        } else {
            doneButtonParams.type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE);
        }
        AndroidUtils.addViewToWindow(windowManager, this.topDragHandle, this.topHandleParams);
        AndroidUtils.addViewToWindow(windowManager, this.leftDragHandle, this.leftHandleParams);
        AndroidUtils.addViewToWindow(windowManager, this.topRightHandle, this.rightHandleParams);
        AndroidUtils.addViewToWindow(windowManager, this.bottomDragHandle, this.bottomHandleParams);
        AndroidUtils.addViewToWindow(windowManager, this.doneButton, doneButtonParams);
    }

    @Override
    protected void onDetached() {
        AndroidUtils.removeViewImmediateSafe(windowManager, doneButton);
        AndroidUtils.removeViewImmediateSafe(windowManager, topDragHandle);
        AndroidUtils.removeViewImmediateSafe(windowManager, leftDragHandle);
        AndroidUtils.removeViewImmediateSafe(windowManager, topRightHandle);
        AndroidUtils.removeViewImmediateSafe(windowManager, bottomDragHandle);
    }

    /**
     * Handed to the service in onShow; running it filters the text blocks into filteredBlocks and
     * makes the panel touchable.
     */
    Runnable stopCallback = new ScanBlockFilter(this);

    /**
     * Only acts while shown: clears moveMode and suppressLayout, resets the retry count, re-reads
     * bounds, rebinds services, empties the selection and hides the clip layout before the base
     * refresh.
     */
    @Override
    public void refresh() {
        if (!isShown()) {
            return;
        }
        this.moveMode = false;
        this.suppressLayout = false;
        this.retryCount = 0;
        updateScreenBounds();
        initServices();
        resetSelectionRect();
        updateLayout();
        this.clipLayout.setVisibility(GONE);
        initDefaults();
        super.refresh();
    }

    /**
     * Requires the service; instead of showing itself directly it calls the service's showError
     * with fixed arguments.
     */
    @Override
    public void show() {
        if (this.galnoNoService == null) {
            LogUtil.logErrorForce("AIPanel", "AIScreenPanel must be call in FV service");
            return;
        }

        FooAccessibilityService.getInstance();
        this.galnoNoService.showError(0, 15);
    }

    /**
     * Ignored while hidden; otherwise the cached clip shapes are cleared after the base handling.
     */
    @Override
    public synchronized void onConfigurationChanged(Configuration newConfig) {
        if (!isShown()) {
            return;
        }
        super.onConfigurationChanged(newConfig);
        ShapePaths.getInstance().clearPaths();
    }


    /**
     * Reused path for the mask and the selection outline; reset before each draw outside the scan
     * phase.
     */
    Path maskPath = new Path();
    Paint clipPaint = new Paint();
    /**
     * showMask chooses what onDraw paints once the scan line is gone: the text-block mask when
     * true, the selection when false. showDim dims the whole panel when the selection is too small
     * to draw.
     */
    boolean showMask = true;
    boolean showDim = false;

    /**
     * Both filled by ScanBlockFilter: textBlocks as returned by the action manager, filteredBlocks
     * as the tap targets handleTap checks; cleared on show and hide.
     */
    List<RectText> textBlocks = null;
    List<RectText> filteredBlocks = null;
    /**
     * Adds each rectangle shrunk by inset on every side, doing nothing for a null or empty list.
     */
    void addRectsToPath(Path path, List<RectText> rects, int inset) {
        if (rects != null && rects.size() > 0) {
            for (RectText rect : rects) {
                path.addRect(rect.left + inset, rect.top + inset, rect.right - inset, rect.bottom - inset, Path.Direction.CW);
            }
        }
    }
    /**
     * Number of sweeps started since onShow; from the second sweep on, arriving blocks stop the
     * animation at the next frame.
     */
    int animationCount = 0;

    /**
     * Draws inside a 1 dp inset. While the scan line shows, the area above it is dimmed.
     * Otherwise, with showMask, an inverse-winding path dims everything outside the block
     * rectangles and each block is outlined, text blocks at 1 dp and filtered blocks at 2 dp in
     * another colour; without it, the selection gets a dashed outline and, unless the clip layout
     * shows, the outside is dimmed.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int inset = ViewDimens.dpToPx(1);
        super.onDraw(canvas);
        if (this.getHeight() <= 0) {
            return;
        }
        canvas.save();
        canvas.clipRect(inset, inset, this.getWidth() - inset, this.getHeight() - inset);

        if (scanLine.getVisibility() == View.VISIBLE) {
            int scanTop = ((FrameLayout.LayoutParams)this.scanLine.getLayoutParams()).topMargin;
            int scanY = scanTop + scanLine.getHeight();
            if (scanTop > 0) {
                maskPaint.setColor(Color.argb(maskAlpha, 0, 0, 0));
                canvas.drawRect(new Rect(0, 0, this.getWidth(), scanTop), maskPaint);
            }
            // Painted with alpha 0, so the area below the line is left as it is.
            if (scanY < this.getHeight()) {
                maskPaint.setColor(Color.argb(0, 0, 0, 0));
                canvas.drawRect(new Rect(0, scanY, this.getWidth(), this.getHeight()), maskPaint);
            }
        } else {
            maskPaint.setColor(Color.argb(maskAlpha, 0, 0, 0));
            maskPath.reset();
            // Inverse winding fills everything outside the added rectangles, so the blocks or the
            // selection stay clear.
            maskPath.setFillType(Path.FillType.INVERSE_WINDING);
            if (showMask) {
                addRectsToPath(maskPath, this.textBlocks, inset);
                addRectsToPath(maskPath, this.filteredBlocks, 0);
                maskPath.close();
                canvas.drawPath(maskPath, maskPaint);

                if (this.textBlocks != null) {
                    clipPaint.setColor(0xFF689F38);
                    clipPaint.setStrokeWidth(inset);
                    for (RectText rect: this.textBlocks) {
                        int left = inset + rect.left;
                        int top = inset + rect.top;
                        int right = -inset + rect.right;
                        int bottom = -inset + rect.bottom;
                        canvas.drawRect(left, top, right, bottom, clipPaint);
                    }
                }
                if (this.filteredBlocks != null) {
                    clipPaint.setColor(0xFFFBC02D);
                    clipPaint.setStrokeWidth(ViewDimens.dpToPx(2));
                    for (RectText rect: this.filteredBlocks) {
                        int left = inset + rect.left;
                        int top = inset + rect.top;
                        int right = -inset + rect.right;
                        int bottom = -inset + rect.bottom;
                        canvas.drawRect(left, top, right, bottom, clipPaint);
                    }
                }
            } else if (selectionRect != null) {
                // A selection under the touch slop both ways draws no outline; restore runs before
                // this return so save and restore stay paired.
                if (selectionRect.width() < ViewDimens.getTouchSlop() && selectionRect.height() < ViewDimens.getTouchSlop()) {
                    if (this.showDim) {
                        canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), maskPaint);
                    }
                    canvas.restore();
                    return;
                }
                maskPath.addRect(selectionRect.left, selectionRect.top, selectionRect.right, selectionRect.bottom, Path.Direction.CW);
                maskPath.close();
                canvas.drawPath(maskPath, strokePaint);
                // With the clip layout visible the outside is not dimmed here.
                if (clipLayout.getVisibility() != View.VISIBLE) {
                    canvas.drawPath(maskPath, maskPaint);
                }
            }
        }
        canvas.restore();
    }

    /**
     * Stops the bound capture session; captureSession is only set once init has bound services.
     */
    @Override
    public void destroy() {
        captureSession.stopCapture();
    }

    @Override
    public int getIcon() {
        return R.drawable.ai_logo_scan;
    }

    @Override
    public int getType() {
        return 1;
    }

    /**
     * While visible, dispatchTouchEvent ignores touches and onDraw dims only above it.
     */
    View scanLine;
    private boolean textScanned = false;
    /**
     * Added to the capture rectangle's x in startCapture at ROTATION_270 when the navigation bar
     * is shown.
     */
    private int navigationOffset = 0;
    private long downTime = 0;
    private boolean mCheckBackSide;
    private int downX;
    private int downY;

    /**
     * Starts true, but onShow sets it false and the layout listener then sets it from the panel
     * size.
     */
    private boolean navigationShown = true;
    /**
     * Set by the layout listener after its first run so later layout changes keep the user's
     * selection; onShow and refresh clear it.
     */
    private boolean suppressLayout = false;
    private boolean layoutReady = false;

    /**
     * Polls every 100 ms until the panel has a height, since the sweep maps its value onto that
     * height; it gives up if the panel is no longer shown.
     */
    Runnable showLineRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isShown()) {
                return;
            }
            int h = getHeight();
            if (h <= 0) {
                handler.postDelayed(this, 100);
                return;
            }
            scanLine.setVisibility(VISIBLE);
            startScanAnimation(AIScreenPanel.this, true);
        }
    };

    /**
     * Sweeps the scan line over two seconds, downward when forceFinish is true and upward
     * otherwise, by setting its top margin to height times value over 1000: value 500 on a 2400
     * high panel gives 1200. At the end value it starts another sweep if no blocks have arrived,
     * else hides the line and shows the mask.
     */
    private void animateScanLine(boolean forceFinish) {
        animationCount++;
        ValueAnimator animator = ValueAnimator.ofInt(forceFinish ? 0 : 1000, forceFinish ? 1000 : 0);
        animator.setDuration(2000);
        animator.addUpdateListener(animation -> {
            // If the panel was hidden mid-sweep the animation stops and the line's margin is reset
            // to 100.
            if (!isShown()) {
                animator.cancel();
                FrameLayout.LayoutParams p = ((FrameLayout.LayoutParams)this.scanLine.getLayoutParams());
                p.topMargin = 100;
                this.scanLine.setLayoutParams(p);
                showDim = true;
                return;
            }

            // From the second sweep, blocks stop the sweep at any frame instead of waiting for the
            // end.
            if (animationCount > 1 && (filteredBlocks != null || textBlocks != null)) {
                animator.cancel();
                this.scanLine.setVisibility(GONE);
                showMask = true;
                showDim = true;
                this.postInvalidate();
                return;
            }
            int v = (Integer)animation.getAnimatedValue();
            int h = (int)(getHeight() * v / 1000.0f);
            FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams)this.scanLine.getLayoutParams());
            params.topMargin = h;
            this.scanLine.setLayoutParams(params);
            if (v == (forceFinish ? 1000 : 0)) {
                // keep sweeping until the text blocks have arrived
                if (filteredBlocks == null && textBlocks == null) {
                    this.animateScanLine(forceFinish);
                } else {
                    showDim = true;
                    this.scanLine.setVisibility(GONE);
                    showMask = true;
                }
            }
            this.postInvalidate();
        });
        animator.start();
    }

    /**
     * Makes the panel and the five overlay window views visible; their window alpha is still set
     * by updateLayout.
     */
    private void showPanel() {
        setVisibility(VISIBLE);
        this.doneButton.setVisibility(View.VISIBLE);
        this.topDragHandle.setVisibility(View.VISIBLE);
        this.bottomDragHandle.setVisibility(View.VISIBLE);
        this.leftDragHandle.setVisibility(View.VISIBLE);
        this.topRightHandle.setVisibility(View.VISIBLE);

    }

}
