/*
 * Shows a full-screen transparent overlay window on which the user drags a finger to select a
 * screen rectangle, plus two small windows, a float icon and a hint, that follow the finger. Touch
 * events arrive in raw screen coordinates and update a bounding box and the drag rectangle, and
 * onDraw paints that rectangle in yellow. On release the panel hides and, after a 5 ms post, an
 * explicitly set capture rectangle or the drag rectangle goes through the optional filter to the
 * capture controller. showPanel must run before touches, since it resets the touch state and adds
 * the windows; removePanel takes all three windows away. Screen-off and ringing broadcasts end a
 * selection early, and a proxy listener tracks whether recognition is still running so a new panel
 * is refused meanwhile.
 */
package app.capture;

import app.util2.AndroidVersion;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnono.android.FooActionReceiver;
import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.galnono.WindowCutout;

import callback.ReceiverCallback;
import app.ocr2.OcrPaths;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.DisplayUtil;
import app.util2.FileLogger;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ViewDimens;

import java.util.ArrayList;
import java.util.HashMap;
import com.galnono.android.galnono.fvvideoplayer.R;

public class CircleOverlayView extends GestureOverlayView {
    public static final String TAG = "g";
    public static final boolean debugEnabled = OcrPaths.debugEnabled;
    /**
     * Minimum width and height in pixels (3 dp) a rectangle needs to pass isValidRect.
     */
    private static final int minRectSize = ViewDimens.dpToPx(3);
    /**
     * Static, so all instances share it; each initViews overwrites it. Used to centre the float
     * icon on the touch point and to place the hint to its right.
     */
    private static int floatIconSize = 0;
    private WindowManager.LayoutParams floatIconLayoutParams;
    public int densityDpi;
    private FrameLayout penViewLayout;
    private LinearLayout hintLayout;
    private WindowManager.LayoutParams hintLayoutParams;
    private ImageView floatIcon;
    private TextView opPasteTextHint;
    private CircleImageView opHintIcon;
    private WindowManager.LayoutParams overlayLayoutParams;
    /**
     * Drag rectangle corners in raw screen coordinates: left/top are fixed at the first touch,
     * right/bottom follow the latest move, so they may be unordered until getRect sorts them.
     */
    private float rectLeft;
    private float rectTop;
    private float rectRight;
    private float rectBottom;
    public int screenHeight;
    public int screenWidth;
    /**
     * Bounding box of every touch point; all four being zero is the marker for "no touch yet since
     * showPanel".
     */
    private float touchMinX;
    private float touchMinY;
    private float touchMaxX;
    private float touchMaxY;
    private Context context = null;
    private boolean initialized = false;
    /**
     * True from showPanel until removePanel; isShown reports this instead of view visibility.
     */
    private boolean shown = false;
    /**
     * Decides whether updateFloatIconPosition adds the icon and hint windows or only updates them.
     */
    private boolean floatViewAdded = false;
    /**
     * Set by the first move of a gesture and cleared on release, cancel or a screen/phone stop.
     */
    private boolean gestureActive = false;

    private WindowManager windowManager;

    private Paint strokePaint;
    /**
     * When true, touches go to GestureOverlayView, getRect returns the bounding box and onDraw
     * skips the rectangle.
     */
    private boolean passThrough = false;
    private ShowListener showListener;

    private CaptureHandler recoController;
    private CaptureHandlerSelector recoControllerFactory;
    /**
     * Set by the proxy's onStart, cleared by onStop and onCancel; showPanel refuses to show while
     * it is true.
     */
    private boolean ocrProcessing = false;
    /**
     * Last validity reported, so onRectValidChanged fires only when validity flips.
     */
    private boolean rectValid = false;

    private RecoListener recoListener;

    /**
     * Reset by showPanel; the layout listener computes horizontalOffset once and then sets it.
     */
    private boolean layoutSynced = false;
    /**
     * Added to the drag rectangle's left and right before capture when the display is rotated 270
     * degrees.
     */
    private int horizontalOffset = 0;

    public CircleOverlayView(Context context) {
        super(context);
        strokePaint = new Paint();
        recoControllerFactory = null;

        this.context = context;

        initViews(context);
        // All events are handled in dispatchTouchEvent and onInterceptTouchEvent instead.
        setEventsInterceptionEnabled(false);
    }

    /**
     * Only acts before the layout is synced. With exactWidth the offset is the shortfall between
     * screen and view: in landscape screenWidth 2400 and width 2280 give 120; in portrait the
     * heights are compared instead. Otherwise the offset is 0.
     */
    private void updateHorizontalOffset(boolean exactWidth) {
        if (!layoutSynced) {
            if (exactWidth) {
                if (!DisplayUtil.isPortrait())
                    horizontalOffset = screenWidth - getWidth();
                else
                    horizontalOffset = screenHeight - getHeight();
            } else {
                horizontalOffset = 0;
            }
        }
    }

    private void updateFloatIconPosition() {
        // The hint sits just right of the icon and 20 dp above its top edge.
        hintLayoutParams.x = floatIconLayoutParams.x + floatIconSize;
        hintLayoutParams.y = floatIconLayoutParams.y - ViewDimens.dpToPx(20);

        // The first call after a show adds both windows; later calls move them with the current
        // params.
        if (floatViewAdded) {
            AndroidUtils.updateViewSafe(windowManager, penViewLayout, floatIconLayoutParams);
            AndroidUtils.updateViewSafe(windowManager, hintLayout, hintLayoutParams);
        } else {
            AndroidUtils.addViewToWindow(windowManager, penViewLayout, floatIconLayoutParams);
            AndroidUtils.addViewToWindow(windowManager, hintLayout, hintLayoutParams);
            floatViewAdded = true;
        }
    }

    /**
     * The caller's Rect is copied before shifting, so it is left unchanged. Example with offset
     * 120: left 100, right 300 becomes 220, 420. Callers check recoController for null first.
     */
    private void deliverRect(Rect r, boolean adjust) {
        if (DisplayUtil.getDisplayRotation() == Surface.ROTATION_270 && adjust) {
            Rect rr = new Rect(r);
            rr.right += horizontalOffset;
            rr.left += horizontalOffset;
            r = rr;
        }

        recoController.startCapture(r);
    }

    private void initViews(Context context) {
        // Runs once per instance; later calls return at once.
        if (initialized)
            return;

        initialized = true;

        // Gesture strokes are 8 px wide, may span several strokes and fade 1000 ms after drawing
        // stops.
        setGestureStrokeWidth(8.0f);
        setGestureStrokeType(GESTURE_STROKE_TYPE_MULTIPLE);
        setFadeEnabled(true);
        setFadeOffset(1000);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displaymetrics);
        // Fills screenWidth and screenHeight, which getRect and the layout listener use for
        // clamping and offset checks.
        updateScreenSize(this.context);
        densityDpi = displaymetrics.densityDpi;
        penViewLayout = (FrameLayout) ThemeLayoutInflater.from(this.context).inflate(R.layout.float_pen_view, null);
        floatIcon = penViewLayout.findViewById(R.id.float_icon);
        floatIcon.setImageResource(R.drawable.circle_circling);
        floatIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        hintLayout = (LinearLayout) ThemeLayoutInflater.from(this.context).inflate(R.layout.pointer_op_hint, null);
        opHintIcon = hintLayout.findViewById(R.id.op_hint_icon);
        opHintIcon.setEnableThemeBitmapBg(true);
        opPasteTextHint = hintLayout.findViewById(R.id.op_paste_text_hint);

        // Sizes are computed here, before the layout params that use floatIconSize are built.
        floatIconSize = ViewDimens.toPixels(this.context, 15);
        hintWidth = ViewDimens.toPixels(this.context, 20);
        hintMargin = ViewDimens.toPixels(this.context, 10);
        // Icon and hint windows ignore focus and touch, so they never take events from the overlay
        // beneath them.
        floatIconLayoutParams =
                new WindowManager.LayoutParams(floatIconSize, floatIconSize, AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                        PixelFormat.TRANSPARENT);
        floatIconLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        hintLayoutParams =
                new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, ViewDimens.dpToPx(20), AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                        PixelFormat.TRANSPARENT);
        hintLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        // overlay
        overlayLayoutParams =
                new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                        AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                        PixelFormat.TRANSPARENT);

        // On Android P and later the overlay may extend into the display cutout on the short
        // edges.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.P) {
            WindowCutout.setCutoutMode(overlayLayoutParams, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }

        overlayLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.YELLOW);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(8.0f);
        // The factory must exist before rebuildController, which asks it for a handler.
        recoControllerFactory = new CaptureHandlerSelector(this.context);
        rebuildController();

        // Measures once per show how far the laid-out overlay falls short of the real screen size.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (layoutSynced)
                    return;

                LogUtil.logDebug(TAG, "##############onLayoutChange right " + right + ", bottom " + bottom + ", old right " + oldRight + ", old left " + oldLeft);

                DisplayMetrics mm = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(mm);
                if (!DisplayUtil.isPortrait()) {
                    // A shortfall under 20 px counts as none. Example in landscape with
                    // screenWidth 2400: right 2390 gives offset 0, right 2280 gives offset 120 via
                    // the view width.
                    if (right < screenWidth && Math.abs(right - screenWidth) < 20) {
                        updateHorizontalOffset(false);
                    } else {
                        updateHorizontalOffset(true);
                    }
                } else {
                    if (bottom < screenHeight && Math.abs(bottom - screenHeight) < 20) {
                        updateHorizontalOffset(false);
                    } else {
                        updateHorizontalOffset(true);
                    }
                }

                // Later layout passes are ignored until the next showPanel clears the flag.
                layoutSynced = true;
            }
        });
    }

    /**
     * Starts from getMetrics, then calls Display.getRealSize by reflection for the full physical
     * size; if that call throws, the getMetrics values stay.
     */
    private void updateScreenSize(Context context2) {
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;
        try {
            Point p = new Point();
            Display.class.getMethod("getRealSize", Point.class).invoke(display, p);
            screenWidth = p.x;
            screenHeight = p.y;
        } catch (Exception e) {
        }
    }

    public static boolean isAvailable() {
        return true;
    }

    /**
     * Returning false makes a release report onFailed to the listener instead of starting a
     * capture.
     */
    public interface CaptureFilter {
        boolean accept(Rect rect);
    }

    /**
     * This method and the three below forward only to the current controller; calls made while
     * there is none are dropped.
     */
    public void setStatusText(String tips) {
        if (recoController != null) {
            recoController.onEvent(tips);
        }
    }

    public void setAccessiblityResult(HashMap<Rect, String> texts) {
        if (recoController != null) {
            recoController.onTextRegions(texts);
        }
    }

    public void setAccessiblityResult(ArrayList<String> texts) {
        if (recoController != null) {
            recoController.onAccessibilityTexts(texts);
        }
    }

    public void setCapturePermissionListener(CaptureListener listener) {
        if (recoController != null) {
            recoController.setOverlayListener(listener);
        }
    }

    /**
     * Last icon resource and colour applied by updateOpHint; 0 means none yet.
     */
    private int opIconRes = 0;
    private int opIconColor = 0;

    /**
     * Reapplies the remembered icon and theme background; does nothing before updateOpHint has set
     * one.
     */
    public void updateOpIcon() {
        if (opIconRes != 0) {
            opHintIcon.setBgByTheme(true, opIconColor);
            opHintIcon.setImageDrawable(ResourceUtil.getDrawable(opIconRes));
        }
    }

    /**
     * iconRes 0 hides the icon and returns before the text is touched. The icon is reloaded only
     * when the resource differs from the last, so a new colour with the same resource keeps the
     * old colour. A null hintText hides the text line.
     */
    public void updateOpHint(int iconColor, int iconRes, String hintText) {
        if (iconRes == 0) {
            AndroidUtils.setVisibilitySafe(opHintIcon, View.GONE);
            return;
        }

        AndroidUtils.setVisibilitySafe(opHintIcon, View.VISIBLE);

        if (opHintIcon != null && opIconRes != iconRes) {
            opIconRes = iconRes;
            opIconColor = iconColor;
            opHintIcon.setBgByTheme(true, iconColor);
            opHintIcon.setImageDrawable(ResourceUtil.getDrawable(iconRes));
        }

        if (hintText == null) {
            if (opPasteTextHint.getVisibility() != View.GONE) {
                opPasteTextHint.setVisibility(View.GONE);
            }
        } else {
            opPasteTextHint.setText(hintText);
            if (opPasteTextHint.getVisibility() != View.VISIBLE) {
                opPasteTextHint.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Screen point where the float icon is centred when the panel shows; removePanel resets it to
     * 0,0.
     */
    private int pointX = 0;
    private int pointY = 0;

    /**
     * Must be called before showPanel, which reads these values to place the icon.
     */
    public void setPointPosition(int x, int y) {
        pointX = x;
        pointY = y;
    }

    private int statusBarHeight = 0;

    public int hintWidth = 0;
    public int hintMargin = 0;
    private Handler handler = new Handler();

    /**
     * Does nothing while already shown. If recognition is still running it ends a process named
     * after the package with ":circle", clears the flag and returns without showing. Otherwise it
     * resets the selection state, builds a new controller, adds the overlay and then the icon and
     * hint windows.
     */
    public void showPanel(int reserved, final int statusBarHeight, boolean fullscreen, CaptureFilter captureFilter, boolean showCancelHint) {
        if (!shown) {
            if (ocrProcessing) {
                if (debugEnabled) {
                    Log.e(TAG, "########is captured");
                }
                FileLogger.log("ocr processing not to show circle panel");
                AndroidUtils.killProcessByName(FooApp.context.getPackageName() + ":circle");
                ocrProcessing = false;
                return;
            }

            if (recoController != null)
                recoController.onForeground();

            // Drops a rectangle left from a previous show, so the drag rectangle is used unless
            // setCaptureRect is called again.
            captureRect = null;

            layoutSynced = false;
            this.captureFilter = captureFilter;
            rebuildController();
            // All-zero bounds mark that the next touch starts the selection.
            touchMaxX = touchMaxY = touchMinX = touchMinY = 0;
            rectLeft = rectTop = rectRight = rectBottom = 0;

            // fullscreen picks the error window type, otherwise the alert type.
            overlayLayoutParams.type = fullscreen ? AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR)
                    : AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

            if (showCancelHint) {
                // The hint view is created when missing and kept in the field until removed.
                if (cancelSelectionHint == null) {
                    cancelSelectionHint = new TextView(getContext());
                    cancelSelectionHint.setIncludeFontPadding(false);
                    cancelSelectionHint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    cancelSelectionHint.setText(StringResources.guide_cancel_selection);
                    cancelSelectionHint.setGravity(Gravity.CENTER);
                    cancelSelectionHint.setTextColor(ResourceUtil.getColor2(R.color.white));
                    cancelSelectionHint.setBackgroundResource(R.drawable.guideline_18_1);
                    cancelSelectionHint.setPadding(ViewDimens.dpToPx(12), ViewDimens.dpToPx(6), ViewDimens.dpToPx(12), ViewDimens.dpToPx(6));
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.CENTER;
                    cancelSelectionHint.setAlpha(0.8f);
                    // Added as a centred child of this overlay.
                    addView(cancelSelectionHint, lp);
                }
            } else {
                if (cancelSelectionHint != null) {
                    removeView(cancelSelectionHint);
                    cancelSelectionHint = null;
                }
            }

            AndroidUtils.addViewToWindow(windowManager, this, overlayLayoutParams);
            shown = true;
            rectValid = false;
            // Centres the icon on the point: pointX 500 with size 45 gives x 478.
            floatIconLayoutParams.y = pointY - floatIconSize / 2;
            floatIconLayoutParams.x = pointX - floatIconSize / 2;
            // Lets the icon and hint windows be placed partly off screen near the edges.
            floatIconLayoutParams.flags = floatIconLayoutParams.flags | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            hintLayoutParams.flags = hintLayoutParams.flags | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            // Stored for getStatusBarCurrentHeight.
            this.statusBarHeight = statusBarHeight;
            updateFloatIconPosition();

            if (this.showListener != null) {
                this.showListener.onShow();
            }

            if (debugEnabled)
                Log.d(TAG, "###show showPenPoint x " + pointX + ", y " + pointY + ", floatIconLayoutParams.y " + floatIconLayoutParams.y);
        }
    }

    public void triggerReco() {
        if (recoController != null) {
            recoController.stopCapture();
        }
    }

    /**
     * Asks the factory for a handler and, if a listener exists, hands the new handler a fresh
     * proxy.
     */
    public void rebuildController() {
        recoController = recoControllerFactory.selectHandler();
        if (recoListener != null) {
            setCircleRecoListener(recoListener);
        }
    }

    /**
     * When set, the next release captures this rectangle instead of the drag rectangle; it is used
     * once and then cleared.
     */
    private Rect captureRect = null;

    public void setCaptureRect(Rect rect) {
        captureRect = rect;
    }

    CaptureFilter captureFilter = null;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Everything here works in raw screen coordinates.
        float rx = event.getRawX();
        float ry = event.getRawY();

        // The icon follows the finger, centred on it.
        float lx = rx - (floatIconSize / 2);
        float ly = ry - (floatIconSize / 2);

        floatIconLayoutParams.x = (int) lx;
        floatIconLayoutParams.y = (int) ly;

        // Replaces view-local coordinates with raw ones so the event matches the rectangle's
        // coordinates.
        event.setLocation(rx, ry);

        // first event after showPanel: start all bounds at the touch point
        if (touchMinX == 0 && touchMaxX == 0 && touchMinY == 0 && touchMaxY == 0) {
            touchMaxX = rx;
            touchMinX = rx;
            touchMaxY = ry;
            touchMinY = ry;

            rectRight = rx;
            rectLeft = rx;
            rectBottom = ry;
            rectTop = ry;

            // A first touch at exactly 0,0 leaves the all-zero marker, so the next event
            // initialises again.
            rectLeft = (rx < 0 ? 0 : rx);
            rectTop = (ry < 0 ? 0 : ry);
        }

        // The selection starts on the first move, not on down.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // do nothing
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Stops the screen-off and phone-state callbacks for this gesture.
            FooActionReceiver.removeGlobalListener(screenReceiver);
            clear(false);
            gestureActive = false;

            // With capture disabled, release only hides the panel.
            if (screenCaptureEnabled) {
                if (recoController != null)
                    recoController.resume();

                // Posted 5 ms later, so it runs after the hidePanel call below has returned.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (recoController != null) {
                            if (captureRect != null) {
                                // Clamps the given rectangle in place to the view bounds; width
                                // and height clamps are skipped while the view size is 0. This
                                // mutates the caller's Rect object.
                                if (captureRect.left < 0)
                                    captureRect.left = 0;

                                if (captureRect.right > getWidth() && getWidth() > 0)
                                    captureRect.right = getWidth();

                                if (captureRect.top < 0)
                                    captureRect.top = 0;

                                if (captureRect.bottom > getHeight() && getHeight() > 0)
                                    captureRect.bottom = getHeight();

                                rectLeft = captureRect.left;
                                rectTop = captureRect.top;
                                rectRight = captureRect.right;
                                rectBottom = captureRect.bottom;
                                // A null filter accepts every rectangle. An explicit rectangle is
                                // delivered without the rotation shift.
                                if (captureFilter == null || captureFilter.accept(captureRect))
                                    deliverRect(captureRect, false);
                                else if (recoListener != null)
                                    recoListener.onFailed();

                                captureRect = null;
                                return;
                            }

                            // A drag rectangle smaller than minRectSize on either side is dropped
                            // without any callback.
                            Rect rect = getRect();
                            if (isValidRect(rect)) {
                                if (captureFilter == null || captureFilter.accept(rect))
                                    deliverRect(rect, true);
                                else if (recoListener != null)
                                    recoListener.onFailed();
                            }
                        }
                    }
                }, 5);
            }

            // Runs for every release or cancel, whether or not a capture follows.
            hidePanel();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

            // Grows the bounding box to include this point; only the minimums are clamped to 0.
            touchMinX = rx < touchMinX ? rx : touchMinX;
            touchMaxX = rx > touchMaxX ? rx : touchMaxX;
            touchMinY = ry < touchMinY ? ry : touchMinY;
            touchMaxY = ry > touchMaxY ? ry : touchMaxY;

            rectRight = rx;
            rectBottom = ry;
            if (touchMinX < 0)
                touchMinX = 0;
            if (touchMinY < 0)
                touchMinY = 0;

            // The moving corner is clamped to the view: with width 1080, rx 1200 gives rectRight
            // 1080; the upper clamp is skipped while the view size is 0.
            rectRight = (rx < 0 ? 0 : rx);

            int w = getWidth();
            int h = getHeight();
            if (w > 0)
                rectRight = rectRight > w ? w : rectRight;
            rectBottom = (ry < 0 ? 0 : ry);
            if (h > 0)
                rectBottom = rectBottom > h ? h : rectBottom;

            // the first move starts the gesture stroke
            if (!gestureActive) {
                // Rewrites the first move as a down so GestureOverlayView starts its stroke here,
                // and registers screenReceiver under two FooActionReceiver codes.
                event.setAction(MotionEvent.ACTION_DOWN);
                gestureActive = true;
                FooActionReceiver.addListener(3, screenReceiver);
                FooActionReceiver.addListener(7, screenReceiver);
            }

            updateFloatIconPosition();
        }

        // When false, the event never reaches GestureOverlayView; it is consumed and the rectangle
        // is redrawn.
        if (passThrough) {
            return super.dispatchTouchEvent(event);
        } else {
            invalidate();
            return true;
        }
    }

    /**
     * Bounding box of every touch point, truncated to ints; the maximums are not clamped to the
     * screen.
     */
    public Rect getMaxRect() {
        return new Rect((int) touchMinX, (int) touchMinY, (int) touchMaxX, (int) touchMaxY);
    }

    /**
     * Outside pass-through, the corners are sorted so any drag direction works: a drag from
     * (400,600) to (100,200) gives (100,200,400,600), then clamped to the screen size and
     * truncated.
     */
    public Rect getRect() {
        float left;
        float top;
        float right;
        float bottom;

        if (passThrough) {
            left = touchMinX;
            top = touchMinY;
            right = touchMaxX;
            bottom = touchMaxY;
        } else {
            left = (rectLeft < rectRight ? rectLeft : rectRight);
            right = (rectLeft < rectRight ? rectRight : rectLeft);

            top = (rectTop < rectBottom ? rectTop : rectBottom);
            bottom = (rectTop < rectBottom ? rectBottom : rectTop);

            if (left < 0)
                left = 0;

            if (right > screenWidth)
                right = screenWidth;

            if (top < 0)
                top = 0;

            if (bottom > screenHeight)
                bottom = screenHeight;
        }

        return new Rect((int) left, (int) top, (int) right, (int) bottom);
    }

    /**
     * Value passed to the last showPanel, unlike getStatusBarHeight, which reads the system
     * dimension.
     */
    public int getStatusBarCurrentHeight() {
        return statusBarHeight;
    }

    public int getStatusBarHeight() {
        // Stays 0 when the system dimension is not found.
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public boolean isShown() {
        return shown;
    }

    /**
     * Refreshes the real screen size, for example after rotation, so getRect clamps to the new
     * dimensions.
     */
    @Override
    public synchronized void onConfigurationChanged(Configuration newConfig) {
        updateScreenSize(this.context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (passThrough) {

        } else {
            if (rectRight >= 0 && rectBottom >= 0) {
                Rect rect = getRect();
                // rectValid is reset to false on show, so the first valid draw reports true.
                boolean isNewRectValid = isValidRect(rect);
                if (rectValid != isNewRectValid && recoListener != null) {
                    recoListener.onRectValidChanged(isNewRectValid);
                }

                rectValid = isNewRectValid;

                // Draws the four sides of the sorted, clamped rectangle.
                canvas.drawLine(rect.left, rect.top, rect.right, rect.top, strokePaint);
                canvas.drawLine(rect.left, rect.top, rect.left, rect.bottom, strokePaint);
                canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, strokePaint);
                canvas.drawLine(rect.right, rect.top, rect.right, rect.bottom, strokePaint);
            }
        }

        super.onDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Always intercepts, so child views such as the cancel hint never receive touches.
        return true;
    }

    /**
     * Ignored, so children cannot turn off interception.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean b) {
    }

    public void setPenEnabled(boolean enable) {
        if (recoController != null) {
            recoController.setEnabled(enable);
        }
    }

    /**
     * Ends an active selection when the screen turns off or the phone starts ringing.
     */
    private ReceiverCallback screenReceiver = new ReceiverCallback() {

        // Clears the stroke, hides the panel, reports onStop and unregisters both codes.
        private void stopReceiving() {
            clear(false);
            gestureActive = false;
            hidePanel();
            if (recoListener != null) {
                recoListener.onStop();
            }
            FooActionReceiver.removeListener(3, screenReceiver);
            FooActionReceiver.removeListener(7, screenReceiver);
        }

        @Override
        public void onReceive(Context context2, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                stopReceiving();
                return;
            }

            // Only the ringing state stops the selection; other phone states are ignored.
            if (action.equals("android.intent.action.PHONE_STATE")) {
                String extra = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
                if (extra.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    stopReceiving();
                    return;
                }
            }
        }

    };

    public void hidePanel() {
        removePanel(false);
    }

    /**
     * No-op when not shown. Resetting floatViewAdded makes the next show add the icon windows
     * again, and the point is reset so setPointPosition must be called again; restore is passed to
     * onHide unchanged.
     */
    public void removePanel(boolean restore) {
        if (shown) {
            AndroidUtils.removeViewSafe(windowManager, this);
            AndroidUtils.removeViewSafe(windowManager, penViewLayout);
            AndroidUtils.removeViewSafe(windowManager, hintLayout);
            shown = false;
            floatViewAdded = false;
            setPointPosition(0, 0);
            if (this.showListener != null) {
                this.showListener.onHide(restore);
            }

            if (debugEnabled) {
                Log.d(TAG, "#########hide");
            }
        }
    }

    public void setOnShowListener(ShowListener listener) {
        this.showListener = listener;
    }

    public interface ShowListener {
        void onShow();

        void onHide(boolean restore);
    }

    /**
     * Installed on the controller; it reads recoListener at call time, so a later
     * setCircleRecoListener takes effect, and it keeps ocrProcessing in step for showPanel.
     */
    private class RecoListenerProxy implements RecoListener {

        @Override
        public void onCancel() {
            ocrProcessing = false;
            if (recoListener != null) {
                recoListener.onCancel();
            }
        }

        @Override
        public void onConfirm() {
            if (recoListener != null) {
                recoListener.onConfirm();
            }
        }

        @Override
        public void onRetry() {
            if (recoListener != null) {
                recoListener.onRetry();
            }
        }

        @Override
        public void onFailed() {
            if (recoListener != null) {
                recoListener.onFailed();
            }
        }

        @Override
        public void onResult(ArrayList texts, Bitmap output, boolean orient, boolean strict, boolean onestep, boolean fromCamp) {
            if (recoListener != null) {
                recoListener.onResult(texts, output, orient, strict, onestep, fromCamp);
            }
        }

        @Override
        public void onRectValidChanged(boolean isValid) {
            if (recoListener != null) {
                recoListener.onRectValidChanged(isValid);
            }
        }

        @Override
        public void onStart() {
            ocrProcessing = true;
            if (recoListener != null) {
                recoListener.onStart();
            }
        }

        @Override
        public void onStop() {
            ocrProcessing = false;
            if (recoListener != null) {
                recoListener.onStop();
            }
        }
    }

    /**
     * Each call gives the controller a new proxy; with no controller the listener is only stored
     * and attached by the next rebuildController.
     */
    public void setCircleRecoListener(RecoListener listener) {
        recoListener = listener;
        if (recoController != null) {
            recoController.setListener(new RecoListenerProxy());
        }
    }

    public void setScreenCaptureEnable(boolean enable) {
        screenCaptureEnabled = enable;
    }

    /**
     * Defaults to true; false makes a release only hide the panel.
     */
    boolean screenCaptureEnabled = true;
    private TextView cancelSelectionHint;

    public boolean isFloatIconAdded() {
        return floatViewAdded;
    }

    /**
     * Null, or a width or height under minRectSize, is invalid: at 3 dp of 9 px, a 100 by 8
     * rectangle fails.
     */
    public boolean isValidRect(Rect rect) {
        return rect != null && rect.width() >= minRectSize && rect.height() >= minRectSize;
    }

    /**
     * Changes the stored params only; windows already added see the new type when next added, or,
     * for the icon and hint, when next updated.
     */
    public void applyNormalWindowType() {
        int type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        if (floatIconLayoutParams.type != type) {
            floatIconLayoutParams.type = type;
            hintLayoutParams.type = type;
        }

        type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        if (overlayLayoutParams.type != type) {
            overlayLayoutParams.type = type;
        }
    }

    /**
     * Uses the error type for all three windows, whatever fullscreen is.
     */
    public void applyOverlayWindowType(boolean fullscreen) {
        int type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        if (floatIconLayoutParams.type != type) {
            floatIconLayoutParams.type = type;
            hintLayoutParams.type = type;
        }

        if (overlayLayoutParams.type != type) {
            overlayLayoutParams.type = type;
        }
    }
}
