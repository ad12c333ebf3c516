/*
 * Shows a full-screen overlay on which the user frames a screen region, captures it one or more
 * times, and joins the captures into one long (vertical) or wide (horizontal) image that is then
 * handed on. initialize(service) must run once first: it builds the window parameters, the
 * in-panel views and the separate floating windows. startCapture then attaches the windows in
 * editing mode. The start or add button calls captureScreen, which hides the overlay and asks
 * ScreenShotter for the region. The ScreenShotter listener optionally stitches the bitmap with
 * ImageStitcher and appends it to capturedImage on the handler thread, while heightList or
 * widthList records each appended segment's size. finishCapture moves the panel out of editing
 * mode, sendResult delivers the image, and dismissCapture tears everything down. captureRect is
 * the shared state: every drag handler mutates it in place and then calls layoutHandles.
 */
package com.galnono.android.galnono.screencapture;

import app.util2.AndroidVersion;
import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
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
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.capture.CandidateData;
import app.capture.ImageCandidate;
import app.clip.PathShape;
import app.clip.ShapePaths;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.DisplayUtil;
import app.util2.FileLogger;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ScreenUtils;
import app.util2.ToastUtils;
import app.util2.ViewDimens;
import ocr.zoom.OCRImageZoomView;
import callback.DataCallback;
import callback.DismissListener2;
import callback.ResultListener;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.galnono.WindowCutout;
import com.galnono.android.galnono.fvprocess.FVMainServiceWrapper;
import com.galnono.android.galnono.fvprocess.FooAccessibilityService;
import com.galnono.android.galnono.fvprocess.GalnoNoService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.ui.FooDlgContainer;
import com.galnono.android.galnono.ui.FooMenuContainer;
import com.galnono.android.galnono.ui.FooUiCreator;
import com.galnono.android.gesture.FVLinearLayoutManager;
import com.galnono.android.regionclip.ClipShapeAdapter;
import com.galnono.android.regionclip.FreeRegionClipLayout;

import java.util.ArrayList;
import java.util.List;

public class MultiCapturePanel extends FrameLayout implements ResultListener {

  private Context context = null;

  /**
   * Square size in pixels of the back-button and move-button windows.
   */
  private int handleSize = ViewDimens.dpToPx(40);

  /**
   * Smallest gap allowed between opposite edges of captureRect. Each edge-drag handler ignores a
   * move that would leave less than this. For example, at density 3 this is 75px, so the top edge
   * cannot come within 75px of the bottom edge.
   */
  private int minDragSize = ViewDimens.dpToPx(25);
  /**
   * Inset used for two things. The in-panel border lines are shortened by this amount at each end.
   * It is also the tolerance layoutHandles uses to decide whether an edge counts as lying at the
   * screen edge.
   */
  private int edgeMargin = ViewDimens.dpToPx(20);

  private Paint borderPaint = new Paint();
  private Paint maskPaint = new Paint();

  private ImageView backButton = null;

  private ImageView addButton = null;

  private MenuImageView startButton = null;

  /**
   * Window layout for the back button, created in initBackButton. addButtonParams is the layout
   * for the add button.
   */
  private WindowManager.LayoutParams addParams;

  private WindowManager.LayoutParams addButtonParams;

  private ImageView topLeftCorner = null;
  private ImageView bottomRightCorner = null;

  private ImageView moveButton = null;

  private View topLine = null;
  private View leftLine = null;
  private View bottomLine = null;
  private View rightLine = null;

  private View splitTopLine = null;
  private View splitBottomLine = null;
  private View splitLeftLine = null;
  private View splitRightLine = null;

  private ImageView topHandle = null;
  private ImageView bottomHandle = null;
  private ImageView leftHandle = null;
  private ImageView rightHandle;

  private WindowManager windowManager;
  private WindowManager.LayoutParams rootParams;

  private WindowManager.LayoutParams moveButtonParams;
  private WindowManager.LayoutParams thumbnailParams;

  private WindowManager.LayoutParams leftHandleParams;
  private WindowManager.LayoutParams topHandleParams;

  private WindowManager.LayoutParams rightHandleParams;
  private WindowManager.LayoutParams bottomHandleParams;

  private ImageView thumbnail = null;

  /**
   * Screen grabber for the region. initScrollCapture recreates it, so it always carries the
   * current service and stitchListener.
   */
  private ScreenShotter scrollCapture = null;

  ScreenShotter.ScreenShotListener stitchListener = null;
  private ImageStitcher stitcher;
  /**
   * When zero, the add button calls retryCapture directly. sendResult then passes Boolean.TRUE
   * instead of a count as the first callback argument.
   */
  int captureCount = 0;
  private boolean stitchEnabled;
  private boolean captureStarted = false;
  private boolean autoScrolling;
  private boolean autoScreenshot;
  /**
   * Per-session helper, replaced in startCapture and resetCapture. layoutHandles hands it
   * captureRect, and its reset() value becomes autoScrollHeight when each bitmap arrives.
   */
  private CaptureState captureState;
  private GalnoNoService service = null;
  private Bitmap capturedImage = null;
  /**
   * Pixel size of each appended segment, in order. Vertical splicing appends heights to
   * heightList; horizontal splicing appends widths to widthList. Both are copied into
   * CandidateData highlights/ranges for the zoom view and for sendResult.
   */
  private ArrayList heightList = new ArrayList<>();
  private ArrayList widthList = new ArrayList<>();

  /**
   * Current capture region in screen pixels. It is mutated in place, and captureState stores the
   * same object rather than a copy.
   */
  private Rect captureRect = null;

  /**
   * Default region before it is narrowed by initialRect. The bottom and right drag handles are
   * shown only while those edges stay within edgeMargin of this rectangle.
   */
  private Rect originalRect = null;

  /**
   * True while the user frames the region before the first capture. finishCapture clears it, which
   * hides the frame lines, shows the split lines, and makes the root window pass touches through.
   */
  private boolean editing = true;

  private boolean shown = false;

  private boolean capturing = false;

  /**
   * Set by layoutHandles. onDraw uses it to lay out once if nothing has positioned the handles
   * yet.
   */
  private boolean layoutDone = false;

  /**
   * Set by any manual edge or move drag. The next stitched capture then uses a scroll height of 0,
   * because the region has changed. onBitmapReady clears it after handling a bitmap.
   */
  private boolean splitScreen = false;

  /**
   * Guards that stop views being added twice and stop window updates from reaching windows that
   * are not attached. The four split-line windows are tracked separately in lineWindowsAttached.
   */
  private boolean windowsAttached = false;
  private boolean lineWindowsAttached = false;
  private boolean captureDirty = false;

  private Handler handler = null;

  /**
   * Number of segments appended in this session. It is incremented only after a successful append.
   * Stage 1 stores the stitch base bitmap, stages 2 and later change how overlaps are cropped, and
   * below 3 the low-memory messages offer a retry.
   */
  private int captureStage = 0;

  private RecyclerView shapeList = null;

  private MenuImageView shapeModeButton = null;
  private MenuImageView scrollModeButton = null;
  private RecyclerView spliceList;
  private MenuImageView spliceTypeButton;
  private FreeRegionClipLayout clipLayout = null;
  private ClipShapeAdapter shapeAdapter;
  private SpliceTypeAdapter spliceAdapter;
  private View rectClipRegion = null;
  private TextView autoScreenshotInfo = null;
  private FooDlgContainer dialogContainer = null;
  private FooMenuContainer menuContainer = null;
  private FooUiCreator dialogManager = null;
  private LongScreenshotDialog scrollModeDialog = null;
  private OCRImageZoomView captureTask = null;
  private FrameLayout.LayoutParams rightLineLayoutParams;
  private FrameLayout.LayoutParams leftLineLayoutParams;
  private FrameLayout.LayoutParams topLineLayoutParams;
  private FrameLayout.LayoutParams bottomLineLayoutParams;
  private WindowManager.LayoutParams splitTopLineParams;
  private WindowManager.LayoutParams splitBottomLineParams;
  private WindowManager.LayoutParams splitLeftLineParams;
  private WindowManager.LayoutParams splitRightLineParams;

  private int windowType = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE);

  private int screenHeight;

  private int screenWidth;

  private int navBarInset;

  private MenuImageView settingButton;
  private Animation enterAnimation = null;
  private Animation exitAnimation = null;
  /**
   * SpliceTypeAdapter.verticalType joins captures top to bottom; the other type joins them side by
   * side. Many branches choose lines, handles and size limits from this value.
   */
  private int spliceType = SpliceTypeAdapter.verticalType;

  private int autoScrollHeight = 0;

  private boolean firstLayout = true;

  /**
   * Set after the first layout change of a session so later layout passes do not re-run initRect
   * and wipe the user's region. startCapture and resetCapture clear it.
   */
  private boolean clipMode = false;

  /**
   * In rotation 270 with the navigation bar shown, navigationOffset is added to the region's x
   * coordinates, because the panel's origin is shifted from the screen's.
   */
  private boolean navigationShown = true;

  private int navigationOffset = 0;

  /**
   * Value 1 uses the fixed narrowLength/wideLength caps. Any other value uses the screen
   * dimensions. startCapture loads it from the long_screen_capture_max_reso preference.
   */
  private int maxResolutionMode = 1;
  /**
   * Length limit along the splice axis, computed by updateMaxCaptureSize. captureScreen refuses
   * new captures once capturedImage reaches it.
   */
  private int maxCaptureLength = 0;
  private int narrowLength = 720;

  private int wideLength = 1280;
  private Rect initialRect = null;

  /**
   * Multiplier for the splice-axis cap. For example, vertical splicing in mode 1 gives 1280 * 30 =
   * 38400px as the maximum image height.
   */
  private int captureLimitFactor = 30;
  private long maxMemoryBytes = 100 * 1024 * 1024L;

  /**
   * Deferred non-pending capture. captureScreen posts it after 200ms when memory is low, and
   * removes any queued copy on each call while captureStage is below 3.
   */
  private Runnable refreshRunnable = () -> captureScreen(false);

  /**
   * Handles change-detection results in auto-screenshot mode. It acts only for vertical splicing
   * while the panel is shown. If arg2 reports a change, another capture is scheduled after the
   * auto_scroll_interval preference in ms. Otherwise the result is delivered and the panel closed.
   */
  private DataCallback dataListener = new DataCallback() {
    @Override
    public void onData(Object arg1, Object arg2) {
      if (autoScreenshot && spliceType == SpliceTypeAdapter.verticalType && isShown()) {
        boolean hasChange = (Boolean) arg2;
        if (hasChange) {
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              retryCapture();
            }
          }, AppSettings2.getInstance().getIntPref("auto_scroll_interval", 0));
        } else {
          sendResult();
          dismissCapture();
        }

      }
    }
  };
  /**
   * Callback given to startCapture. It is invoked at most once, either by sendResult with the
   * image or by dismissCapture with Boolean.FALSE, and is nulled afterwards.
   */
  DataCallback pendingCallback = null;

  public MultiCapturePanel(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }


  /**
   * Adds the split-line windows first; addLineWindows also runs a layoutHandles pass. It then adds
   * the root panel and each floating window. windowsAttached makes repeated calls no-ops until
   * removeWindows clears it.
   */
  private void attachWindows() {
    if (windowsAttached) {
      return;
    }
    addLineWindows();
    AndroidUtils.addViewToWindow(windowManager, this, rootParams);
    AndroidUtils.addViewToWindow(windowManager, backButton, addParams);
    AndroidUtils.addViewToWindow(windowManager, thumbnail, thumbnailParams);
    AndroidUtils.addViewToWindow(windowManager, topHandle, topHandleParams);
    AndroidUtils.addViewToWindow(windowManager, leftHandle, leftHandleParams);
    AndroidUtils.addViewToWindow(windowManager, rightHandle, rightHandleParams);
    AndroidUtils.addViewToWindow(windowManager, bottomHandle, bottomHandleParams);
    AndroidUtils.addViewToWindow(windowManager, moveButton, moveButtonParams);
    AndroidUtils.addViewToWindow(windowManager, addButton, addButtonParams);
    service.refreshLayout();

    windowsAttached = true;
  }

  /**
   * Positions every decoration from captureRect. Views inside the panel are moved with setX/setY
   * and resized through their FrameLayout params. Separate windows get new WindowManager params,
   * which are pushed only when they are attached. The in-panel lines are centred on the rectangle
   * edges and shortened by edgeMargin at both ends, so the corner icons stay reachable.
   */
  private void layoutHandles() {
    long time = System.currentTimeMillis();
    layoutDone = true;
    topLeftCorner.setX(captureRect.left);
    topLeftCorner.setY(captureRect.top);
    bottomRightCorner.setX(captureRect.right - bottomRightCorner.getWidth());
    bottomRightCorner.setY(captureRect.bottom - bottomRightCorner.getHeight());

    leftLine.setX(captureRect.left - leftLine.getWidth() / 2);
    leftLine.setY(captureRect.top + edgeMargin);
    leftLineLayoutParams.height = captureRect.height() - edgeMargin * 2;
    leftLine.setLayoutParams(leftLineLayoutParams);
    topLine.setX(captureRect.left + edgeMargin);
    topLine.setY(captureRect.top - topLine.getHeight() / 2);
    topLineLayoutParams.width = captureRect.width() - edgeMargin * 2;
    topLine.setLayoutParams(topLineLayoutParams);

    rightLine.setX(captureRect.right - rightLine.getWidth() / 2);
    rightLine.setY(captureRect.top + edgeMargin);
    rightLineLayoutParams.height = captureRect.height() - edgeMargin * 2;
    rightLine.setLayoutParams(rightLineLayoutParams);
    bottomLine.setX(captureRect.left + edgeMargin);
    bottomLine.setY(captureRect.bottom - bottomLine.getHeight() / 2);
    bottomLineLayoutParams.width = captureRect.width() - edgeMargin * 2;
    bottomLine.setLayoutParams(bottomLineLayoutParams);
    // Split-line windows are centred on their edge by subtracting half their thickness. With the
    // 40dp window at density 3 (120px), a left edge at 300 puts the window at x 240.
    splitLeftLineParams.x = captureRect.left - splitLeftLineParams.width / 2;
    splitLeftLineParams.y = captureRect.top;
    splitLeftLineParams.height = captureRect.height();
    splitRightLineParams.x = captureRect.right - splitRightLineParams.width / 2;
    splitRightLineParams.y = captureRect.top;
    splitRightLineParams.height = captureRect.height();
    splitTopLineParams.x = captureRect.left;
    splitTopLineParams.y = captureRect.top - splitTopLineParams.height / 2;
    splitTopLineParams.width = captureRect.width();
    splitBottomLineParams.x = captureRect.left;
    splitBottomLineParams.y = captureRect.bottom - splitBottomLineParams.height / 2;
    splitBottomLineParams.width = captureRect.width();

    // Uses the measured handle width as its thickness, falling back to 20dp before the first
    // measure. An edge handle becomes opaque only when the rectangle is longer than threshold
    // (60dp, e.g. 180px at density 3) along that edge's axis and the edge lies near its screen
    // edge. The top check allows for the service top offset that getDefaultRect also applies.
    int targetHeight = topHandle.getWidth() > 0 ? topHandle.getWidth() : ViewDimens.dpToPx(20);
    int leftMargin = ViewDimens.dpToPx(20);
    int threshold = leftMargin * 3;
    if (captureRect.top <= edgeMargin + service.getTimeout() && captureRect.height() > threshold) {
      topHandleParams.alpha = 1f;
    } else {
      topHandleParams.alpha = 0f;
    }
    if (captureRect.left <= edgeMargin && captureRect.width() > threshold) {
      leftHandleParams.alpha = 1f;
    } else {
      leftHandleParams.alpha = 0f;
    }
    if (Math.abs(captureRect.bottom - originalRect.bottom) <= edgeMargin && captureRect.height() > threshold) {
      bottomHandleParams.alpha = 1f;
    } else {
      bottomHandleParams.alpha = 0f;
    }
    if (Math.abs(captureRect.right - originalRect.right) <= edgeMargin && captureRect.width() > threshold) {
      rightHandleParams.alpha = 1f;
    } else {
      rightHandleParams.alpha = 0f;
    }

    // Handles are centred on their edge's midpoint and aligned inside the rectangle. For example,
    // the top handle's x is centerX minus half its thickness and its y is the rectangle top.
    // Hidden handles keep their old params.
    if (windowsAttached) {
      int centeredTopX = captureRect.centerX() - targetHeight / 2;
      int alignedTimeoutY = captureRect.top;
      if (topHandle.getVisibility() == VISIBLE) {
        topHandleParams.x = centeredTopX;
        topHandleParams.y = alignedTimeoutY;
        AndroidUtils.updateViewSafe(windowManager, topHandle, topHandleParams);
      }

      int centeredBottomX = captureRect.centerX() - targetHeight / 2;
      int alignedBottomY = captureRect.bottom - bottomHandle.getHeight();
      if (bottomHandle.getVisibility() == VISIBLE) {
        bottomHandleParams.x = centeredBottomX;
        bottomHandleParams.y = alignedBottomY;
        AndroidUtils.updateViewSafe(windowManager, bottomHandle, bottomHandleParams);
      }

      int alignedLeftX = captureRect.left;
      int centeredLeftY = captureRect.centerY() - targetHeight / 2;
      if (leftHandle.getVisibility() == VISIBLE) {
        leftHandleParams.x = alignedLeftX;
        leftHandleParams.y = centeredLeftY;
        AndroidUtils.updateViewSafe(windowManager, leftHandle, leftHandleParams);
      }

      int alignedRightX = captureRect.right - rightHandle.getWidth();
      int centeredRightY = captureRect.centerY() - targetHeight / 2;
      if (rightHandle.getVisibility() == VISIBLE) {
        rightHandleParams.x = alignedRightX;
        rightHandleParams.y = centeredRightY;
        AndroidUtils.updateViewSafe(windowManager, rightHandle, rightHandleParams);
      }
    }

    // Split lines exist only after the first capture. Only the pair for the current splice axis is
    // updated, because finishCapture leaves the other pair GONE.
    if (lineWindowsAttached && !editing) {
      if (spliceType == SpliceTypeAdapter.verticalType) {
        AndroidUtils.updateViewSafe(windowManager, splitTopLine, splitTopLineParams);
        AndroidUtils.updateViewSafe(windowManager, splitBottomLine, splitBottomLineParams);
      } else {
        AndroidUtils.updateViewSafe(windowManager, splitLeftLine, splitLeftLineParams);
        AndroidUtils.updateViewSafe(windowManager, splitRightLine, splitRightLineParams);
      }
    }

    if (windowsAttached) {
      moveButtonParams.x = captureRect.left + captureRect.width() / 2 - moveButtonParams.width / 2;
      moveButtonParams.y =
          captureRect.top + captureRect.height() / 2 - moveButtonParams.height / 2;
      AndroidUtils.updateViewSafe(windowManager, moveButton, moveButtonParams);
    }
    invalidate();
    if (captureState != null) {
      captureState.setRegion(captureRect);
    }
    LogUtil.logError("MultiCapturePanel", "@@@@@@@@@time " + (System.currentTimeMillis() - time));
  }


  /**
   * verticalMargin is a fraction of screen height, not pixels. For example, 76dp at density 3 on a
   * 2400px screen gives 228 / 2400 = 0.095.
   */
  private void updateButtonMargin() {
    int bottomGap = ViewDimens.dpToPx(76);
    addButtonParams.verticalMargin = (float) bottomGap / screenHeight;
  }

  /**
   * Returns true if at least one axis of the drag still has room. A diagonal drag is accepted when
   * either coordinate can move, and moveRect clamps each axis on its own. A zero drag returns
   * false.
   */
  private boolean isMovable(int dX, int dY) {
    if (dX < 0) {
      if (dY < 0) {
        return captureRect.left > 0 || captureRect.top > 0;
      }
      if (dY == 0) {
        return captureRect.left > 0;
      }
      return captureRect.left > 0 || captureRect.bottom < screenHeight;
    }
    if (dX == 0) {
      if (dY < 0) {
        return captureRect.top > 0;
      }
      if (dY > 0) {
        return captureRect.bottom < screenHeight;
      }
      return false;
    }
    if (dY < 0) {
      return captureRect.right < screenWidth || captureRect.top > 0;
    }
    if (dY == 0) {
      return captureRect.right < screenWidth;
    }
    return captureRect.right < screenWidth || captureRect.bottom < screenHeight;
  }

  /**
   * autoScrolling is forced off here, so unless the auto_stitch_screen_capture key exists,
   * stitching defaults on only when auto screenshot is enabled. An explicit preference value
   * overrides that default.
   */
  private void loadScreenshotSettings() {
    if (AppSettings2.getInstance().getBoolean("screenshot_auto_scroll", false)) {
      FooAccessibilityService.getInstance();
    }
    autoScrolling = false;
    autoScreenshot = AppSettings2.getInstance().getBoolean("screenshot_auto", false);

    if (AppSettings2.getInstance().hasKey("auto_stitch_screen_capture")) {
      this.stitchEnabled = AppSettings2.getInstance().getBoolean("auto_stitch_screen_capture", true);
    } else {
      if (this.autoScrolling || this.autoScreenshot) {
        this.stitchEnabled = true;
      } else {
        this.stitchEnabled = false;
      }
    }
  }

  /**
   * Checks the dimension across the splice axis. Vertical splicing compares width with
   * getMaxLength(). For example, in portrait with mode 1 a 1080px-wide capture exceeds 720 and
   * gets scaled down before joining. A null bitmap counts as not too large.
   */
  private boolean isBitmapTooLarge(Bitmap bitmap) {
    if (bitmap == null) {
      return false;
    }
    return spliceType == SpliceTypeAdapter.verticalType ? bitmap.getWidth() > getMaxLength()
        : bitmap.getHeight() > getMaxLength();
  }

  /**
   * Sets the stitcher's header and tail heights to the gaps between the scrollable node's bounds
   * and captureRect. For example, a rect top of 100 with a node top of 250 gives a header of 150;
   * a rect bottom of 2000 with a node bottom of 1800 gives a tail of 201.
   */
  private void applyNodeRegion(ScrollableNode nodeCapture) {
    if (nodeCapture == null) {
      nodeCapture = getNodeCapture(null);
    }

    if (nodeCapture == null) {
      return;
    }

    Rect bounds = nodeCapture.getBounds();
    if (bounds == null) {
      return;
    }

    int topCrop = bounds.top - this.captureRect.top;
    int bottomCrop = this.captureRect.bottom - bounds.bottom + 1;
    if (stitcher != null) {
      stitcher.setHeaderTailHeight(topCrop, bottomCrop);
    }
  }

  /**
   * Any exception while finding the node, including the one thrown for a null argument, is logged
   * and turned into a null result.
   */
  private ScrollableNode getNodeCapture(AccessibilityNodeInfo accessibilityNodeInfo) {
    try {
      if (accessibilityNodeInfo == null) {
        FooAccessibilityService.getInstance();
        throw new NullPointerException();
      }
      return ScrollableNode.find(accessibilityNodeInfo, this.captureRect);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }


  private void hideSplitLines() {
    if (!lineWindowsAttached) {
      return;
    }
    if (spliceType == SpliceTypeAdapter.verticalType) {
      splitTopLine.setVisibility(GONE);
      splitBottomLine.setVisibility(GONE);
    } else {
      splitLeftLine.setVisibility(GONE);
      splitRightLine.setVisibility(GONE);
    }
  }


  /**
   * Hides the panel and every floating window before captureScreen starts a grab, so the overlay
   * is gone while the region is read.
   */
  private void hideAll() {
    setVisibility(GONE);
    thumbnail.setVisibility(View.GONE);
    backButton.setVisibility(View.GONE);
    moveButton.setVisibility(View.GONE);
    addButton.setVisibility(View.GONE);

    topHandle.setVisibility(GONE);
    leftHandle.setVisibility(GONE);
    rightHandle.setVisibility(GONE);
    bottomHandle.setVisibility(GONE);

    hideSplitLines();
  }

  /**
   * The back button doubles as the done button. Its click delivers any image and closes the panel,
   * and finishCapture swaps its icon after the first capture.
   */
  private void initBackButton() {
    backButton = new ImageView(context);

    backButton.setImageResource(R.drawable.home_back);
    backButton.setBackgroundResource(R.drawable.oval_bg_40dp);

    addParams = new WindowManager.LayoutParams(handleSize, handleSize, windowType,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSPARENT);
    addParams.gravity = Gravity.LEFT | Gravity.TOP;
    int p = ViewDimens.dpToPx(8);
    backButton.setPadding(p, p, p, p);

    addParams.x = ViewDimens.dpToPx(16);
    addParams.y = ViewDimens.dpToPx(32);

    backButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        LogUtil.logError("MultiCapturePanel", "############ontouch " + event.getAction());
        // On API 24+ outside touches are ignored unless legacy mode is on. Otherwise, an outside
        // touch during auto-screenshot capture finishes the session just as a click would.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N && !FooApp.legacyMode) {

          return false;

        }
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE
            && autoScreenshot && !editing) {
          sendResult();
          dismissCapture();
        }
        return false;
      }
    });

    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sendResult();
        dismissCapture();
      }
    });
  }

  private void initStartButton() {
    startButton = findViewById(R.id.init_capture_image);
    startButton.setDrawText(ResourceUtil.getString(R.string.game_play_start));
    startButton.setDrawTextColor(ResourceUtil.getColor2(R.color.white));
    startButton.setFakeHeightForDrawText(ViewDimens.dpToPx(40));
    // Created with the application context, unlike the other floating views. The bottom gravity
    // plus verticalMargin keeps it 76dp above the screen's bottom edge.
    addButton = new ImageView(FooApp.context);
    addButton.setImageResource(R.drawable.screenshot_add);
    addButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    addButton.setBackgroundResource(R.drawable.oval_bg_64dp);
    addButtonParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT, windowType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR, PixelFormat.TRANSPARENT);
    addButtonParams.gravity = Gravity.BOTTOM;

    int p = ViewDimens.dpToPx(8);
    int verticalOffset = ViewDimens.dpToPx(76);
    addButtonParams.verticalMargin = (float) verticalOffset / screenHeight;

    // Requires service to be set already, because ScreenShotter is built with it.
    initScrollCapture();

    View.OnClickListener onAddClick = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The start button and the add button share this handler. Once captureCount is non-zero,
        // the capture goes through requestCapture, whose callback ignores its arguments and
        // retries the capture.
        if (captureCount != 0) {
          requestCapture(new DataCallback() {
            @Override
            public void onData(Object arg1, Object arg2) {
              retryCapture();
            }
          }, false);
        } else {
          retryCapture();
        }
      }
    };

    addButton.setOnClickListener(onAddClick);
    startButton.setOnClickListener(onAddClick);
  }

  /**
   * The corners move two edges straight to the raw finger position. applyClipAdjust runs before
   * the edges are assigned because it computes scale ratios from the old rectangle. Reversing the
   * order would make the deltas zero.
   */
  private void initCornerIcons() {
    topLeftCorner = findViewById(R.id.corner_left_top_icon);
    topLeftCorner.setOnTouchListener(new OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (!editing) {
          return true;
        }
        int type = event.getAction();
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        if (type == MotionEvent.ACTION_MOVE) {
          // Rejects a move that would leave less than minDragSize between this corner and the
          // opposite edges, so the rectangle never inverts or collapses.
          if (captureRect.right - x < minDragSize) {
            return true;
          }
          if (captureRect.bottom - y < minDragSize) {
            return true;
          }
          applyClipAdjust(captureRect, x - captureRect.left, y - captureRect.top, 0, 0);
          captureRect.left = x;
          captureRect.top = y;
          layoutHandles();

          splitScreen = true;
        }
        return true;
      }
    });

    bottomRightCorner = findViewById(R.id.corner_right_bottom_icon);
    bottomRightCorner.setOnTouchListener(new OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (!editing) {
          return true;
        }
        int type = event.getAction();
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        if (type == MotionEvent.ACTION_MOVE) {
          if (x - captureRect.left < minDragSize) {
            return true;
          }
          if (y - captureRect.top < minDragSize) {
            return true;
          }
          applyClipAdjust(captureRect, 0, 0, x - captureRect.right, y - captureRect.bottom);
          captureRect.right = x;
          captureRect.bottom = y;
          layoutHandles();

          splitScreen = true;

        }
        return true;
      }
    });
  }

  /**
   * Starts from the default region and copies it into originalRect before narrowing it with
   * initialRect. Rect.intersect leaves captureRect unchanged when the two do not overlap. It also
   * resets the shape picker to rectangle and re-applies the saved splice type, so shapeModeButton,
   * shapeAdapter, scrollModeButton and spliceAdapter must already exist.
   */
  private void initRect() {
    captureRect = getDefaultRect();
    originalRect = new Rect(captureRect);
    if (initialRect != null) {
      captureRect.intersect(initialRect);
    }
    setShapeMode(0);

    int spliceType = AppSettings2.getInstance().getIntPref("screenshot_splice_type", SpliceTypeAdapter.verticalType);
    setSpliceType(spliceType);
  }

  private void initHandles() {
    topHandle = (ImageView) ThemeLayoutInflater.from(context).inflate(R.layout.capture_drag_top_handle, null);
    // One drag bitmap is reused for all four handles: rotated 180 for top, 90 for left, 270 for
    // right, and unrotated for bottom.
    Bitmap handleBitmap = ImageUtils.rotate(ResourceUtil.getBitmap(R.drawable.screenshot_drag), 180);
    topHandle.setImageBitmap(handleBitmap);
    topHandle.setOnTouchListener(new OnTouchListener() {
      int lastY = 0;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        int y = (int) event.getRawY();

        if (action == MotionEvent.ACTION_DOWN) {
          lastY = y;
        } else if (action == MotionEvent.ACTION_MOVE) {
          if (y < 0) {
            return false;
          }

          if (captureRect.bottom - y < minDragSize) {
            return false;
          }

          // Moves the top edge by the finger delta rather than to the raw position. If the result
          // goes above 0, the overshoot is taken off dy so the clip shape follows only the actual
          // change. For example, with top 10 and a 30px upward drag, top becomes 0 and dy becomes
          // -10.
          int dy = y - lastY;
          captureRect.top += y - lastY;
          if (captureRect.top < 0) {
            dy -= captureRect.top;
            captureRect.top = 0;
          }

          applyClipAdjust(captureRect, 0, dy, 0, 0);
          layoutHandles();
          splitScreen = true;
          lastY = y;
        }
        return false;
      }
    });
    topHandleParams = new WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, windowType,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
        PixelFormat.TRANSPARENT);
    topHandleParams.gravity = Gravity.TOP | Gravity.LEFT;

    leftHandle = (ImageView) ThemeLayoutInflater.from(context).inflate(R.layout.capture_drag_top_handle, null);
    handleBitmap = ImageUtils.rotate(ResourceUtil.getBitmap(R.drawable.screenshot_drag), 90);
    leftHandle.setPadding(0, 0, ViewDimens.dpToPx(10), 0);
    leftHandle.setImageBitmap(handleBitmap);
    leftHandle.setOnTouchListener(new OnTouchListener() {
      int lastX = 0;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getRawX();

        if (action == MotionEvent.ACTION_DOWN) {
          lastX = x;
        } else if (action == MotionEvent.ACTION_MOVE) {
          if (x < 0) {
            return false;
          }

          if (captureRect.right - x < minDragSize) {
            return false;
          }
          int dx = x - lastX;
          captureRect.left += x - lastX;
          if (captureRect.left < 0) {
            dx -= captureRect.left;
            captureRect.left = 0;
          }
          applyClipAdjust(captureRect, dx, 0, 0, 0);
          layoutHandles();
          splitScreen = true;
          lastX = x;
        }
        return false;
      }
    });
    leftHandleParams = new WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, windowType,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
        PixelFormat.TRANSPARENT);
    leftHandleParams.gravity = Gravity.TOP | Gravity.LEFT;

    bottomHandle = (ImageView) ThemeLayoutInflater.from(context).inflate(R.layout.capture_drag_bottom_handle, null);
    bottomHandle.setImageResource(R.drawable.screenshot_drag);
    bottomHandle.setPadding(0, ViewDimens.dpToPx(30), 0, 0);
    bottomHandle.setOnTouchListener(new OnTouchListener() {
      int lastY = 0;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        int y = (int) event.getRawY();

        if (action == MotionEvent.ACTION_DOWN) {
          lastY = y;
        } else if (action == MotionEvent.ACTION_MOVE) {
          if (y < 0) {
            return true;
          }

          if (y - captureRect.top < minDragSize) {
            return true;
          }

          int dy = y - lastY;
          captureRect.bottom += y - lastY;
          // Clamps the bottom edge to screenHeight and reduces dy by the overshoot, matching the
          // top handle's clamp at 0.
          if (captureRect.bottom > screenHeight) {
            dy -= captureRect.bottom - screenHeight;
            captureRect.bottom = screenHeight;
          }

          applyClipAdjust(captureRect, 0, 0, 0, dy);
          layoutHandles();
          splitScreen = true;
          lastY = y;
        }
        return true;
      }
    });
    bottomHandleParams = new WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, windowType,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
        PixelFormat.TRANSPARENT);
    bottomHandleParams.gravity = Gravity.TOP | Gravity.LEFT;

    int rotation = 270;
    rightHandle = (ImageView) ThemeLayoutInflater.from(context).inflate(R.layout.capture_drag_top_handle, null);
    handleBitmap = ImageUtils.rotate(ResourceUtil.getBitmap(R.drawable.screenshot_drag), rotation);
    rightHandle.setPadding(ViewDimens.dpToPx(10), 0, 0, 0);
    rightHandle.setImageBitmap(handleBitmap);
    rightHandle.setOnTouchListener(new OnTouchListener() {
      int lastX = 0;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getRawX();

        if (action == MotionEvent.ACTION_DOWN) {
          lastX = x;
        } else if (action == MotionEvent.ACTION_MOVE) {
          if (x < 0) {
            return false;
          }

          if (x - captureRect.left < minDragSize) {
            return false;
          }

          int dx = x - lastX;
          captureRect.right += x - lastX;
          // Clamps the right edge to screenWidth, with the same overshoot correction applied to
          // dx.
          if (captureRect.right >= screenWidth) {
            dx -= captureRect.right - screenWidth;
            captureRect.right = screenWidth;
          }
          applyClipAdjust(captureRect, 0, 0, dx, 0);
          layoutHandles();
          splitScreen = true;
          lastX = x;
        }
        return false;
      }
    });
    rightHandleParams = new WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, windowType,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
        PixelFormat.TRANSPARENT);
    rightHandleParams.gravity = Gravity.TOP | Gravity.LEFT;

  }

  /**
   * Split-line windows are the drag targets after the first capture. Unlike the editing-mode
   * lines, they set the edge to the absolute raw coordinate, with the same minDragSize and
   * negative-coordinate checks.
   */
  private void initLineHandles() {
    splitLeftLine = ThemeLayoutInflater.from(context).inflate(R.layout.capture_line_handle, null);
    splitLeftLine.setOnTouchListener(new OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int type = event.getAction();
        int x = (int) event.getRawX();
        if (type == MotionEvent.ACTION_MOVE) {
          if (x < 0) {
            return true;
          }

          if (captureRect.right - x < minDragSize) {
            return true;
          }

          applyClipAdjust(captureRect, x - captureRect.left, 0, 0, 0);
          captureRect.left = x;
          layoutHandles();
          splitScreen = true;
        }
        return true;
      }
    });

    splitRightLine = ThemeLayoutInflater.from(context).inflate(R.layout.capture_line_handle, null);
    splitRightLine.setOnTouchListener(new OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int type = event.getAction();
        int x = (int) event.getRawX();
        if (type == MotionEvent.ACTION_MOVE) {
          if (x < 0) {
            return true;
          }

          if (x - captureRect.left < minDragSize) {
            return true;
          }

          applyClipAdjust(captureRect, 0, 0, x - captureRect.right, 0);
          captureRect.right = x;
          layoutHandles();
          splitScreen = true;
        }
        return true;
      }
    });

    splitTopLine = ThemeLayoutInflater.from(context).inflate(R.layout.capture_line_handle, null);
    splitTopLine.setOnTouchListener(new OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int type = event.getAction();
        int y = (int) event.getRawY();
        if (type == MotionEvent.ACTION_MOVE) {
          if (y < 0) {
            return true;
          }

          if (captureRect.bottom - y < minDragSize) {
            return true;
          }

          applyClipAdjust(captureRect, 0, y - captureRect.top, 0, 0);
          captureRect.top = y;
          layoutHandles();
          splitScreen = true;
        }
        return true;
      }
    });

    splitBottomLine = ThemeLayoutInflater.from(context).inflate(R.layout.capture_line_handle, null);
    splitBottomLine.setOnTouchListener(new OnTouchListener() {
      int lastY = 0;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        int y = (int) event.getRawY();

        if (action == MotionEvent.ACTION_DOWN) {
          lastY = y;
        } else if (action == MotionEvent.ACTION_MOVE) {
          if (y < 0) {
            return true;
          }

          if (y - captureRect.top < minDragSize) {
            return true;
          }

          applyClipAdjust(captureRect, 0, 0, 0, y - captureRect.bottom);
          captureRect.bottom = y;
          layoutHandles();
          splitScreen = true;
          lastY = y;
        }
        return true;
      }
    });
    // All four windows start as 40dp squares. layoutHandles then stretches the long side to the
    // rectangle's width or height.
    int hSize = ViewDimens.dpToPx(40);
    splitLeftLineParams = new WindowManager.LayoutParams(hSize, hSize, windowType,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
        PixelFormat.TRANSPARENT);
    splitLeftLineParams.gravity = Gravity.TOP | Gravity.LEFT;

    splitRightLineParams = new WindowManager.LayoutParams(hSize, hSize, windowType,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
        PixelFormat.TRANSPARENT);
    splitRightLineParams.gravity = Gravity.TOP | Gravity.LEFT;

    splitTopLineParams = new WindowManager.LayoutParams(hSize, hSize, windowType,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
        PixelFormat.TRANSPARENT);
    splitTopLineParams.gravity = Gravity.TOP | Gravity.LEFT;

    splitBottomLineParams = new WindowManager.LayoutParams(hSize, hSize, windowType,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
        PixelFormat.TRANSPARENT);
    splitBottomLineParams.gravity = Gravity.TOP | Gravity.LEFT;
  }

  /**
   * The in-panel border lines, active only while editing. Each one moves its edge to the raw
   * finger coordinate, reshapes any visible clip path from the old edges first, and lays out
   * again.
   */
  private void initLines() {
    leftLine = findViewById(R.id.line_left);
    leftLineLayoutParams = (FrameLayout.LayoutParams) leftLine.getLayoutParams();
    leftLine.setOnTouchListener(new OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (!editing) {
          return true;
        }
        int type = event.getAction();
        int x = (int) event.getRawX();
        if (type == MotionEvent.ACTION_MOVE) {
          if (x < 0) {
            return true;
          }

          if (captureRect.right - x < minDragSize) {
            return true;
          }
          applyClipAdjust(captureRect, x - captureRect.left, 0, 0, 0);
          captureRect.left = x;

          splitScreen = true;

          layoutHandles();
        }
        return true;
      }
    });

    rightLine = findViewById(R.id.line_right);
    rightLineLayoutParams = (FrameLayout.LayoutParams) rightLine.getLayoutParams();
    rightLine.setOnTouchListener(new OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (!editing) {
          return true;
        }
        int type = event.getAction();
        int x = (int) event.getRawX();
        if (type == MotionEvent.ACTION_MOVE) {
          if (x < 0) {
            return true;
          }

          if (x - captureRect.left < minDragSize) {
            return true;
          }

          applyClipAdjust(captureRect, 0, 0, x - captureRect.right, 0);
          captureRect.right = x;
          layoutHandles();
          splitScreen = true;

        }
        return true;
      }
    });

    topLine = findViewById(R.id.line_top);
    topLineLayoutParams = (FrameLayout.LayoutParams) topLine.getLayoutParams();
    topLine.setOnTouchListener(new OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (!editing) {
          return true;
        }
        int type = event.getAction();
        int y = (int) event.getRawY();
        if (type == MotionEvent.ACTION_MOVE) {
          if (y < 0) {
            return true;
          }

          if (captureRect.bottom - y < minDragSize) {
            return true;
          }

          applyClipAdjust(captureRect, 0, y - captureRect.top, 0, 0);
          captureRect.top = y;
          layoutHandles();
          splitScreen = true;

        }
        return true;
      }
    });

    bottomLine = findViewById(R.id.line_bottom);
    bottomLineLayoutParams = (FrameLayout.LayoutParams) bottomLine.getLayoutParams();
    bottomLine.setOnTouchListener(new OnTouchListener() {
      int lastY = 0;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (!editing) {
          return true;
        }
        int action = event.getAction();
        int y = (int) event.getRawY();

        if (action == MotionEvent.ACTION_DOWN) {
          lastY = y;
        } else if (action == MotionEvent.ACTION_MOVE) {
          if (y < 0) {
            return true;
          }

          if (y - captureRect.top < minDragSize) {
            return true;
          }

          applyClipAdjust(captureRect, 0, 0, 0, y - captureRect.bottom);
          captureRect.bottom = y;
          layoutHandles();
          splitScreen = true;
          lastY = y;
        }
        return true;
      }
    });
  }

  /**
   * FLAG_NOT_TOUCH_MODAL lets touches outside this small window reach windows beneath it.
   */
  private void initMoveButton() {
    moveButton = new ImageView(context);
    moveButton.setImageResource(R.drawable.screenshot_move);
    moveButton.setBackgroundResource(R.drawable.oval_bg_40dp);

    moveButtonParams = new WindowManager.LayoutParams(handleSize, handleSize, windowType,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
        PixelFormat.TRANSPARENT);
    moveButtonParams.gravity = Gravity.LEFT | Gravity.TOP;

    moveButton.setOnTouchListener(new OnTouchListener() {

      int lastX = 0;
      int lastY = 0;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        int y = (int) event.getRawY();
        int x = (int) event.getRawX();

        if (action == MotionEvent.ACTION_DOWN) {
          lastX = x;
          lastY = y;
        } else if (action == MotionEvent.ACTION_MOVE) {
          // Moves the whole rectangle by the finger delta. lastX/lastY are updated even when the
          // move is refused, so motion against a screen edge is dropped rather than added to the
          // next move.
          int dX = x - lastX;
          int dY = y - lastY;
          if (isMovable(dX, dY)) {
            moveRect(dX, dY);

            layoutHandles();

            splitScreen = true;
          }

          lastX = x;
          lastY = y;
        }
        return true;
      }
    });

  }

  private void readScreenMetrics() {
    DisplayUtil.DisplayInfo displayInfo = DisplayUtil.getDisplayInfo(getContext());
    screenWidth = displayInfo.width;
    screenHeight = displayInfo.height;
    navBarInset = displayInfo.navBarInset;
  }


  private void initEntryButton() {
    thumbnail = new ImageView(context);

    thumbnail.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        try {

          // The zoom animation scales from the thumbnail's size to full screen around the
          // thumbnail's centre, given as a fraction of the screen. For example, a 360px thumbnail
          // at x 700 on a 1080px screen gives scaleFromX 0.333 and pivotX (700 + 180) / 1080 =
          // 0.815. The animations are cached until the thumbnail is dragged.
          if (enterAnimation == null || exitAnimation == null) {
            float scaleFromX = (float) thumbnail.getWidth() / screenWidth;
            float scaleFromY = (float) thumbnail.getHeight() / screenHeight;

            int[] pos = new int[2];
            pos[0] = thumbnailParams.x;
            pos[1] = thumbnailParams.y;

            float pivotX = ((float) pos[0] + thumbnail.getWidth() / 2) / screenWidth;
            float pivotY = ((float) pos[1] + thumbnail.getHeight() / 2) / screenHeight;

            enterAnimation = new ScaleAnimation(scaleFromX, 1, scaleFromY, 1, Animation.RELATIVE_TO_SELF,
                pivotX,
                Animation.RELATIVE_TO_SELF,
                pivotY);
            enterAnimation.setDuration(250);
            enterAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            enterAnimation.setAnimationListener(new Animation.AnimationListener() {
              @Override
              public void onAnimationStart(Animation animation) {
              }

              @Override
              public void onAnimationEnd(Animation animation) {
                GalnoNoService galnoNoService = GalnoNoService.getInstance();
                if (galnoNoService != null) {
                  galnoNoService.onZoomViewShown();
                }
              }

              @Override
              public void onAnimationRepeat(Animation animation) {
              }
            });

            exitAnimation = new ScaleAnimation(1, scaleFromX, 1, scaleFromY, Animation.RELATIVE_TO_SELF,
                pivotX,
                Animation.RELATIVE_TO_SELF,
                pivotY);
            exitAnimation.setDuration(200);
          }

          // Opens the zoom editor only when none is showing. The segment sizes travel with the
          // image so the editor knows where the joins are.
          if (captureTask == null || !captureTask.isShowing()) {

            CandidateData result = new ImageCandidate(capturedImage, null);
            if (heightList != null && heightList.size() > 0) {
              result.highlights = new int[heightList.size()];
              for (int i = 0; i < heightList.size(); i++) {
                result.highlights[i] = (int) heightList.get(i);
              }
            }

            if (widthList != null && widthList.size() > 0) {
              result.ranges = new int[widthList.size()];
              for (int i = 0; i < widthList.size(); i++) {
                result.ranges[i] = (int) widthList.get(i);
              }
            }

            captureTask = new OCRImageZoomView(context, windowManager, result);

            captureTask.setComposeListener(new OCRImageZoomView.OnComposeListener() {
              @Override
              public void onCompose(CandidateData data) {
                capturedImage = data.bitmap;
                if (data.highlights != null) {
                  heightList.clear();
                  for (int h : data.highlights) {
                    heightList.add(h);
                  }
                }
                if (data.ranges != null) {
                  widthList.clear();
                  for (int w : data.ranges) {
                    widthList.add(w);
                  }
                }

                updateThumbnail(capturedImage);

                if (stitchEnabled && stitcher != null) {
                  stitcher.reset();
                }
              }
            });
            captureTask.setAnimations(enterAnimation, exitAnimation);
            captureTask.showInternal(true, false, null);
          }
        } catch (Throwable e) {
          e.printStackTrace();
          ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
        }
      }
    });

    thumbnail.setOnTouchListener(new OnTouchListener() {
      int lastX = 0;

      int lastY = 0;
      int downX = 0, downY = 0;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        int y = (int) event.getRawY();
        int x = (int) event.getRawX();

        if (action == MotionEvent.ACTION_DOWN) {
          lastX = x;
          lastY = y;
          downX = x;
          downY = y;
        } else if (action == MotionEvent.ACTION_MOVE) {
          int dX = x - lastX;
          int dY = y - lastY;
          moveThumbnailBy(dX, dY);

          // Dragging moves the pivot, so the cached animations are dropped and rebuilt on the next
          // click.
          enterAnimation = null;
          exitAnimation = null;

          lastX = x;
          lastY = y;
        } else if (action == MotionEvent.ACTION_CANCEL
            || action == MotionEvent.ACTION_UP) {
          // A release more than 20dp from the down point is consumed so the drag does not also
          // count as a click that opens the zoom view.
          if (Math.abs(x - downX) > ViewDimens.dpToPx(20) || Math.abs(y - downY) > ViewDimens.dpToPx(20)) {
            return true;
          }
        }

        return false;
      }
    });

    thumbnail.setBackgroundResource(R.drawable.capture_thumbnail_bg);
    thumbnailParams = new WindowManager.LayoutParams(ViewDimens.dpToPx(120), ViewDimens.dpToPx(120), windowType,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
        PixelFormat.TRANSPARENT);
    thumbnailParams.gravity = Gravity.LEFT | Gravity.TOP;

    positionThumbnail();

    thumbnail.setVisibility(View.GONE);

  }

  private void initScrollModeButton() {
    scrollModeButton = findViewById(R.id.scroll_mode);
    scrollModeButton.setDrawTextColor(ResourceUtil.getColor2(R.color.white));
    scrollModeButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {

        // Only one dialog at a time. The move button is hidden while it is open and restored on
        // dismiss.
        if (scrollModeDialog != null && scrollModeDialog.isShown()) {
          return;
        }
        scrollModeDialog = new LongScreenshotDialog(context, dialogManager, MultiCapturePanel.this);
        scrollModeDialog.setDismissListener(new DismissListener2() {
          @Override
          public void onDismiss() {
            // If capture has already started when the dialog closes, its choices are discarded.
            // Otherwise the stitch, auto-scroll and auto-screenshot modes are copied from it and
            // the button updated.
            if (!editing) {
              scrollModeDialog = null;
              LogUtil.logError("MultiCapturePanel", "enforce dismiss the dialog ");
              return;
            }
            stitchEnabled = scrollModeDialog.isStitchEnabled();
            autoScrolling = scrollModeDialog.isAutoScrollCapture();
            autoScreenshot = scrollModeDialog.isAutoCapture();
            updateScrollModeUi();
            scrollModeDialog = null;
            moveButton.setVisibility(View.VISIBLE);
          }
        });
        scrollModeDialog.show();

        moveButton.setVisibility(View.INVISIBLE);
      }
    });
  }

  private void initSettingButton() {
    settingButton = findViewById(R.id.setting);
    settingButton.setDrawText(ResourceUtil.getString(R.string.menu_setting));
    settingButton.setDrawTextColor(ResourceUtil.getColor2(R.color.white));
    settingButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        GalnoNoService.getInstance().actionHandler.setIntValue(202);
      }
    });
  }

  private void initClipLayout() {
    rectClipRegion = findViewById(R.id.rect_clip_region);
    clipLayout = findViewById(R.id.clip_layout);
    // Identity mapping: clip-layout coordinates are taken as screen pixels, and the key points are
    // the screen width and height.
    clipLayout.initialize(new PathShape() {
      @Override
      public float fromPixelSize(float logicalSize) {
        return logicalSize;
      }

      @Override
      public float toPixelSize(float physicalSize) {
        return physicalSize;
      }

      @Override
      public void applyToPath(Path p) {
      }

      @Override
      public float toScreenX(float x) {
        return x;
      }

      @Override
      public int[] getKeyPoints() {
        return new int[]{screenWidth, screenHeight};
      }

      @Override
      public float toScreenY(float y) {
        return y;
      }
    });

    shapeModeButton = findViewById(R.id.shape_mode);
    shapeModeButton.setDrawText(ResourceUtil.getString(R.string.shape));
    shapeModeButton.setDrawTextColor(ResourceUtil.getColor2(R.color.white));
    shapeModeButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        shapeAdapter.setDrawText(shapeModeButton.getDrawText());
        shapeList.setVisibility(View.VISIBLE);
        shapeModeButton.setVisibility(View.GONE);
      }
    });

    clipLayout.setInverted();
    shapeList = findViewById(R.id.shape_list);
    FVLinearLayoutManager layoutManager = new FVLinearLayoutManager(getContext());
    layoutManager.setOrientation(RecyclerView.VERTICAL);
    shapeList.setLayoutManager(layoutManager);
    shapeList.addItemDecoration(new RecyclerView.ItemDecoration() {
      @Override
      public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                 RecyclerView.State state) {
        int position = parent.getChildPosition(view);
        if (position != 0) {
          outRect.top = ViewDimens.dpToPx(10);
        }
      }
    });
    shapeAdapter = new ClipShapeAdapter(getContext());
    shapeList.setAdapter(shapeAdapter);
    shapeAdapter.setItems(ShapePaths.shapeOrder(0));
    shapeAdapter.setItemSelectListener(new ClipShapeAdapter.ItemSelectListener() {
      @Override
      public void onItemSelected(int position) {
        // Position 0 is the plain rectangle. It restores the border lines and handles and rebuilds
        // the default region. Any other shape shows the free-shape clip layer, builds that shape's
        // path for the full display on a later main-thread pass, and sets captureRect to the
        // path's rounded bounds.
        if (position == 0) {
          clipLayout.setVisibility(View.GONE);
          applyLinesVisibility(View.VISIBLE);
          rectClipRegion.setVisibility(View.VISIBLE);
          initRect();
          layoutHandles();
          topHandle.setVisibility(VISIBLE);
          leftHandle.setVisibility(VISIBLE);
          rightHandle.setVisibility(VISIBLE);
          bottomHandle.setVisibility(VISIBLE);
        } else {
          clipLayout.setVisibility(View.VISIBLE);
          topHandle.setVisibility(GONE);
          leftHandle.setVisibility(GONE);
          rightHandle.setVisibility(GONE);
          bottomHandle.setVisibility(GONE);
          FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
              DisplayUtil.DisplayInfo displayInfo = DisplayUtil.getDisplayInfo(FooApp.context);
              Path path = ShapePaths.getInstance().getShapePath(position, new Rect(0, 0, displayInfo.width, displayInfo.height));
              clipLayout.setPaths(path, path);
              RectF rect = new RectF();
              path.computeBounds(rect, true);
              rect.round(captureRect);
              layoutHandles();
            }
          });
        }

        setShapeMode(position);
      }
    });
    spliceTypeButton = findViewById(R.id.splice_type);
    spliceTypeButton.setDrawText(ResourceUtil.getString(R.string.orientation));
    spliceTypeButton.setDrawTextColor(ResourceUtil.getColor2(R.color.white));
    spliceTypeButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        spliceAdapter.setDrawText(spliceTypeButton.getDrawText());
        spliceList.setVisibility(View.VISIBLE);
        spliceTypeButton.setVisibility(View.GONE);
      }
    });
    spliceList = findViewById(R.id.splice_list);
    FVLinearLayoutManager layoutManager2 = new FVLinearLayoutManager(getContext());
    layoutManager2.setOrientation(RecyclerView.VERTICAL);
    spliceList.setLayoutManager(layoutManager2);
    spliceList.addItemDecoration(new RecyclerView.ItemDecoration() {
      @Override
      public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                 RecyclerView.State state) {
        int position = parent.getChildPosition(view);
        if (position != 0) {
          outRect.top = ViewDimens.dpToPx(10);
        }
      }
    });
    spliceAdapter = new SpliceTypeAdapter(getContext());
    spliceList.setAdapter(spliceAdapter);
    spliceAdapter.setItems(SpliceTypeAdapter.orderTypes(SpliceTypeAdapter.verticalType));
    // A chosen splice type is applied at once and saved to the screenshot_splice_type preference,
    // which initRect reads back.
    spliceAdapter.setItemSelectListener(new ClipShapeAdapter.ItemSelectListener() {
      @Override
      public void onItemSelected(int position) {
        setSpliceType(position);
        AppSettings2.getInstance().setIntPref("screenshot_splice_type", position);
      }
    });

    // A tap on the panel background closes whichever picker list is open and restores its button.
    this.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (shapeList.getVisibility() == View.VISIBLE) {
          shapeList.setVisibility(View.GONE);
          shapeModeButton.setVisibility(View.VISIBLE);
        }
        if (spliceList.getVisibility() == View.VISIBLE) {
          spliceList.setVisibility(View.GONE);
          spliceTypeButton.setVisibility(View.VISIBLE);
        }
      }
    });
    autoScreenshotInfo = findViewById(R.id.auto_screenshot_info);
  }

  /**
   * Creates a fresh ScreenShotter and listener. resetCapture calls it again so a restarted session
   * does not reuse the previous grabber.
   */
  private void initScrollCapture() {
    scrollCapture = new ScreenShotter(context, service);

    stitchListener = new ScreenShotter.ScreenShotListener() {

      @Override
      public void onFinished() {
        capturing = false;
        ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
        dismissCapture();
      }

      // Runs when a region bitmap arrives. It crops or stitches the bitmap, then posts the append
      // to the handler thread, where the accumulated image and segment lists are updated.
      @Override
      public void onBitmapReady(Bitmap result) {
        ImageStitcher.StitchResult sr = null;
        if (stitchEnabled && !FooApp.legacyMode) {
          autoScrollHeight = captureState.reset();

          LogUtil.logError("MultiCapturePanel",
              "#########mAutoScrollHeight " + autoScrollHeight);
          FileLogger.log("mulicapture detect sroll " + autoScrollHeight);

          if (captureStage == 1) {
            applyNodeRegion(null);
          }
        }

        try {
          capturing = false;
          if (clipLayout.getVisibility() == View.VISIBLE) {
            // The clip path is in screen coordinates, but the bitmap starts at the region's
            // corner. The path is therefore shifted by (-left, -top) before clipping.
            Matrix matrix = new Matrix();
            matrix.setTranslate(-captureRect.left, -captureRect.top);
            Path path = new Path();
            Path clipPath = clipLayout.getClipPath();
            clipPath.transform(matrix, path);
            result = ImageUtils.clipByPath(result, path, 0);
          } else if (spliceType == SpliceTypeAdapter.verticalType && stitchEnabled
              && stitcher != null) {
            // A manual drag since the last capture invalidates the measured scroll amount, so 0 is
            // passed instead.
            int scrollHeight = autoScrollHeight;
            if (splitScreen) {
              scrollHeight = 0;
            }
            // In auto-scroll mode, from stage 1 on, the top quarter of each frame is dropped
            // before stitching. For example, a 1600px frame loses 400px and 1200px are kept.
            if (autoScrolling && captureStage >= 1) {
              // discard the top quarter of the captured image
              int topZoneHeight = result.getHeight() / 4;
              result = Bitmap.createBitmap(result, 0, topZoneHeight, result.getWidth(), result.getHeight() - topZoneHeight);
            }
            sr = stitcher.stitch(result, captureStage, scrollHeight);

            // If the overlap covers all the content between header and tail, the page did not
            // move. For example, a height of 1600 with header 150 and tail 200 leaves 1250 of
            // content, and an overlap of 1250 or more ends the capture without appending.
            if (sr.sliceOverlay >= result.getHeight() - sr.headerLength - sr.tailLength) {
              // same image
              LogUtil.logError("EEE", "same capture image");
              handler.post(new Runnable() {
                @Override
                public void run() {
                  finishCapture();
                  FooAccessibilityService.getInstance();
                }
              });
              return;
            }

            Bitmap stitchedPart = result;
            // The overlapping top is cut away when an overlap was found or an auto mode is on. The
            // uncropped bitmap is kept as the stitch base on stage 1.
            if (sr.sliceOverlay > 0 || autoScrolling || autoScreenshot) {
              stitchedPart = cropBottomRegion(result, sr);
            }
            stitcher.mergeResult(sr);

            if (captureStage == 1) {
              stitcher.setBaseBitmap(result);
            }
            result = stitchedPart;
          }

          final Bitmap newBitmap = result;
          final ImageStitcher.StitchResult stitchResult = sr;

          handler.post(new Runnable() {
            @Override
            public void run() {
              try {
                Bitmap newImage = newBitmap;
                finishCapture();
                if (capturedImage == null) {
                  capturedImage = newImage;
                } else {
                  // Before joining, both images are scaled down if they are wider (vertical) or
                  // taller (horizontal) than getMaxLength(). With a single recorded segment, its
                  // size is rewritten to match the scaled image.
                  if (isBitmapTooLarge(capturedImage)) {
                    Bitmap scaledCapturedImage = spliceType == SpliceTypeAdapter.verticalType ? ImageUtils.scaleToFit(capturedImage, getMaxLength(), 0) : ImageUtils.scaleToFit(capturedImage, 0, getMaxLength());
                    capturedImage = scaledCapturedImage;
                    if (heightList.size() == 1) {
                      heightList.clear();
                      heightList.add(scaledCapturedImage.getHeight());
                    }
                    if (widthList.size() == 1) {
                      widthList.clear();
                      widthList.add(scaledCapturedImage.getWidth());
                    }
                  }

                  if (isBitmapTooLarge(newImage)) {
                    Bitmap scaledNewBitmap = spliceType == SpliceTypeAdapter.verticalType ? ImageUtils.scaleToFit(newImage, getMaxLength(), 0) : ImageUtils.scaleToFit(newImage, 0, getMaxLength());
                    newImage = scaledNewBitmap;
                  }

                  Bitmap baseImage = capturedImage;
                  // The first segment's height is saved so it can be restored if the join fails
                  // after cropTopRegion has rewritten it.
                  int firstHeight = heightList.size() == 1 ? (int) heightList.get(0) : 0;
                  Bitmap cropped = cropTopRegion(stitchResult);
                  if (cropped != null) {
                    baseImage = cropped;
                  }

                  Bitmap newResult = ImageUtils.concat(baseImage, newImage, spliceType == SpliceTypeAdapter.verticalType ? true : false, newImage.getConfig());
                  // concat returning null is treated as out of memory. A toast is shown, the
                  // recorded height restored, and the return skips the stage increment, so the
                  // same stage can be captured again.
                  if (newResult == null) {
                    String strMsg = ResourceUtil.getString(R.string.low_memory);
                    if (captureStage < 3) {
                      strMsg += ResourceUtil.getString(R.string.comma) + ResourceUtil.getString(R.string.action_retry);
                    }
                    ToastUtils.show(strMsg, Toast.LENGTH_LONG);
                    if (heightList.size() == 1) {
                      heightList.set(0, firstHeight);
                    }
                    return;
                  } else {
                    capturedImage = newResult;
                  }
                }

                // record the size of the newly added part
                if (spliceType == SpliceTypeAdapter.verticalType) {
                  heightList.add(newImage.getHeight());
                } else {
                  widthList.add(newImage.getWidth());
                }

                updateThumbnail(capturedImage);

                // Advances only after a successful append. captureStage therefore counts segments,
                // and later crops and base-bitmap handling depend on it.
                captureStage++;

                FooAccessibilityService.getInstance();
                AndroidUtils.forceGc();

                FileLogger.log("capture the image succeed");

              } catch (Throwable e) {
                e.printStackTrace();
                FileLogger.logException(e);
              }
            }
          });
        } catch (Throwable e) {
          e.printStackTrace();
          ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
          dismissCapture();
        }

        splitScreen = false;
      }

    };
    scrollCapture.setListener(stitchListener);
  }

  /**
   * Reports low memory when the process's last trim level is RUNNING_LOW, RUNNING_CRITICAL or
   * COMPLETE. Any other level counts as enough memory.
   */
  private boolean isLowMemory() {
    ActivityManager.RunningAppProcessInfo myMemoryState = new ActivityManager.RunningAppProcessInfo();
    ActivityManager.getMyMemoryState(myMemoryState);
    LogUtil.logErrorForce("MultiCapturePanel", "lastTrimLevel : " + myMemoryState.lastTrimLevel);
    return (myMemoryState.lastTrimLevel == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
        || myMemoryState.lastTrimLevel == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
        || myMemoryState.lastTrimLevel == ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
  }

  /**
   * Keeps a free-shape clip aligned while an edge moves. The path is scaled by the ratio of new to
   * old extent on that axis, then translated so its moved edge lands on the new edge. For example,
   * a 1000px-tall region whose top moves down 100 scales by 0.9 and shifts the path top to old top
   * + 100. The rectangle passed in must still hold the old edges.
   */
  private void applyClipAdjust(Rect originalRect, int leftDelta, int topDelta, int rightDelta, int bottomDelta) {
    if (clipLayout.getVisibility() == View.VISIBLE) {

      if (topDelta != 0) {
        float percentage = (float) (originalRect.height() - topDelta) / originalRect.height();
        clipLayout.scaleBy(1f, percentage);
        RectF r = clipLayout.getDrawPathRect();
        float offset = originalRect.top + topDelta - r.top;
        clipLayout.translateBy(0, offset);
      }

      if (bottomDelta != 0) {
        float percentage = (float) (originalRect.height() + bottomDelta) / originalRect.height();
        clipLayout.scaleBy(1f, percentage);
        RectF r = clipLayout.getDrawPathRect();
        float offset = originalRect.bottom + bottomDelta - r.bottom;
        clipLayout.translateBy(0, offset);
      }

      if (leftDelta != 0) {
        float percentage = (float) (originalRect.width() - leftDelta) / originalRect.width();
        clipLayout.scaleBy(percentage, 1f);
        RectF r = clipLayout.getDrawPathRect();
        float offset = originalRect.left + leftDelta - r.left;
        clipLayout.translateBy(offset, 0);
      }

      if (rightDelta != 0) {
        float percentage = (float) (originalRect.width() + rightDelta) / originalRect.width();
        clipLayout.scaleBy(percentage, 1f);
        RectF r = clipLayout.getDrawPathRect();
        float offset = originalRect.right + rightDelta - r.right;
        clipLayout.translateBy(offset, 0);
      }

    }
  }

  /**
   * Below API 28 only the flag is stored. From API 28, the offset is the screen dimension minus
   * the panel's size on the axis where the bar sits. For example, in landscape a 2400px screen
   * with a 2274px panel gives 126.
   */
  private void applyNavigationShown(boolean visible) {
    LogUtil.logError("MultiCapturePanel", "#################onNavigationShown " + visible);
    navigationShown = visible;
    if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.P) {
      return;
    }
    if (visible) {
      if (!DisplayUtil.isPortrait()) {
        navigationOffset = screenWidth - getWidth();
      } else {
        navigationOffset = screenHeight - getHeight();
      }
    } else {
      navigationOffset = 0;
    }
  }

  /**
   * Trims the bottom of the accumulated image by the stitch tail ratio, and from stage 2 also by
   * the overlap ratio. For example, a height of 3000 with tail 0.1 and overlap 0.2 keeps 3000 *
   * 0.7 = 2100 rows. Returns null when neither ratio is positive, so the caller keeps the image
   * whole.
   */
  private Bitmap cropTopRegion(ImageStitcher.StitchResult sr) {
    if (sr != null && (sr.tailRatio > 0 || sr.overlapRatio > 0)) {
      float percent = sr.tailRatio;
      if (captureStage >= 2) {
        percent += sr.overlapRatio;
      }
      Bitmap cropped = Bitmap.createBitmap(capturedImage, 0, 0, capturedImage.getWidth(), (int) (capturedImage.getHeight() * (1f - percent)));
      if (heightList.size() == 1) {
        heightList.clear();
        heightList.add(cropped.getHeight());
      }
      return cropped;
    }
    return null;
  }

  /**
   * From stage 2 only the header is removed, because the overlap is taken off the accumulated
   * image in cropTopRegion. Before that, both the header and the overlap are cut from the new
   * bitmap's top.
   */
  private Bitmap cropBottomRegion(Bitmap result, ImageStitcher.StitchResult sr) {
    if (sr == null) {
      return null;
    }

    Bitmap cropped = null;
    if (captureStage >= 2) {
      cropped = Bitmap.createBitmap(result, 0, sr.headerLength, result.getWidth(), result.getHeight() - sr.headerLength);
    } else {
      cropped = Bitmap.createBitmap(result, 0, sr.headerLength + sr.sliceOverlay, result.getWidth(), result.getHeight() - sr.headerLength - sr.sliceOverlay);
    }

    return cropped;
  }

  private void removeLineWindows() {
    if (lineWindowsAttached) {
      AndroidUtils.removeViewImmediateSafe(windowManager, splitTopLine);
      AndroidUtils.removeViewImmediateSafe(windowManager, splitBottomLine);
      AndroidUtils.removeViewImmediateSafe(windowManager, splitLeftLine);
      AndroidUtils.removeViewImmediateSafe(windowManager, splitRightLine);
      lineWindowsAttached = false;
    }
  }

  /**
   * Spans the panel's width and height, starting below the service's top offset unless the
   * keep-notification-bar preference is set. getRight() is 0 before the first layout, which gives
   * a zero-width rectangle until the layout listener rebuilds it. Side margins are 4dp in
   * auto-screenshot mode, and 4dp or 6dp when one of two specific packages is in the foreground.
   */
  private Rect getDefaultRect() {
    DisplayMetrics dm = new DisplayMetrics();
    windowManager.getDefaultDisplay().getMetrics(dm);

    Rect rect = null;

    int topOffset = AppSettings2.getInstance().getBoolean("screen_capture_keep_noti_bar", false) ? 0 : service.getTimeout();
    int height = getHeight() > 0 ? getHeight() : dm.heightPixels;

    int margin = autoScreenshot ? ViewDimens.dpToPx(4) : 0;

    if (GalnoNoService.getInstance() != null
        && GalnoNoService.getInstance().currentPackage2 != null
        && (GalnoNoService.getInstance().currentPackage2.equals("com.tencent.mm") || GalnoNoService.getInstance().currentPackage2.equals("com.tencent.mobileqq"))) {
      margin = ViewDimens.dpToPx(4);
      if (GalnoNoService.getInstance().currentPackage2.equals("com.tencent.mobileqq")) {
        margin = ViewDimens.dpToPx(6);
      }
    }

    rect = new Rect(margin, topOffset, getRight() - margin, height);
    return rect;
  }

  /**
   * Cap across the splice axis. In portrait with vertical splicing it is the narrow length (720 in
   * mode 1, otherwise the screen width). In every other case it is the wide length (1280,
   * otherwise the screen height).
   */
  private int getMaxLength() {
    if (DisplayUtil.isPortrait() && spliceType == SpliceTypeAdapter.verticalType) {
      return maxResolutionMode == 1 ? narrowLength : screenWidth;
    } else {
      return maxResolutionMode == 1 ? wideLength : screenHeight;
    }
  }

  private void removeWindows() {
    if (windowsAttached) {
      AndroidUtils.removeViewImmediateSafe(windowManager, this);
      AndroidUtils.removeViewImmediateSafe(windowManager, backButton);
      AndroidUtils.removeViewImmediateSafe(windowManager, thumbnail);
      AndroidUtils.removeViewImmediateSafe(windowManager, moveButton);
      AndroidUtils.removeViewImmediateSafe(windowManager, addButton);
      AndroidUtils.removeViewImmediateSafe(windowManager, topHandle);
      AndroidUtils.removeViewImmediateSafe(windowManager, leftHandle);
      AndroidUtils.removeViewImmediateSafe(windowManager, rightHandle);
      AndroidUtils.removeViewImmediateSafe(windowManager, bottomHandle);
    }
    removeLineWindows();
    windowsAttached = false;
  }

  private void retryCapture() {
    captureScreen(true);
  }

  /**
   * wasPending marks a retry. Under low memory before stage 3, a retry is re-posted silently after
   * 200ms instead of showing a toast.
   */
  private void captureScreen(boolean wasPending) {

    if (captureStage < 3) {
      FooApp.mainHandler.removeCallbacks(refreshRunnable);
    }
    if (isLowMemory()) {
      String strMsg = ResourceUtil.getString(R.string.low_memory);
      if (captureStage < 3) {
        if (wasPending) {
          FooApp.mainHandler.postDelayed(refreshRunnable, 200);
          AndroidUtils.forceGc();
          return;
        } else {
          strMsg += ResourceUtil.getString(R.string.comma) + ResourceUtil.getString(R.string.action_retry);
        }
      }

      ToastUtils.show(strMsg, Toast.LENGTH_LONG);

      AndroidUtils.forceGc();
      return;
    }

    // The length limit is checked before hiding anything, so a refused capture leaves the panel as
    // it was.
    if (capturedImage != null) {
      int currentLength = spliceType == SpliceTypeAdapter.verticalType ? capturedImage.getHeight() : capturedImage.getWidth();
      if (currentLength >= maxCaptureLength) {
        ToastUtils.show(R.string.capture_reach_limit, Toast.LENGTH_LONG);
        return;
      }
    }

    hideAll();
    capturing = true;
    int rotation = DisplayUtil.getDisplayRotation();
    // A copy is passed so the rotation offset does not move the on-screen rectangle.
    Rect scrollRegion = new Rect(captureRect);
    if (rotation == Surface.ROTATION_270 && navigationShown) {
      scrollRegion.left += navigationOffset;
      scrollRegion.right += navigationOffset;
    }
    scrollCapture.startCaptureRegion(scrollRegion);
  }

  private void requestCapture(DataCallback completionCallback, boolean wasPending) {
    fallbackCapture(completionCallback, wasPending, 0);
  }

  /**
   * Logs and reports Boolean.FALSE to the callback synchronously. retryDelay and wasPending are
   * not read.
   */
  private void fallbackCapture(DataCallback completionCallback, boolean wasPending, int retryDelay) {
    FooAccessibilityService.getInstance();
    LogUtil.logErrorForce("MultiCapturePanel", "FooAccessibilityService is not enabled");
    if (completionCallback != null) {
      completionCallback.onData(null, Boolean.FALSE);
    }
  }

  /**
   * Makes the root panel non-focusable and non-touchable so the app underneath can be scrolled
   * between captures. After the first call it only re-shows and re-lays out the windows. The first
   * call leaves editing mode: it shows the split lines for the splice axis and hides the setup
   * controls.
   */
  private void finishCapture() {
    rootParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    if (!editing) {
      showWindows();
      layoutHandles();
      return;
    }
    editing = false;
    backButton.setImageResource(R.drawable.screenshot_done);

    long ts = System.currentTimeMillis();
    if (spliceType == SpliceTypeAdapter.verticalType) {
      splitTopLine.setVisibility(View.VISIBLE);
      splitBottomLine.setVisibility(View.VISIBLE);
      splitLeftLine.setVisibility(View.GONE);
      splitRightLine.setVisibility(View.GONE);
      leftHandle.setVisibility(GONE);
      rightHandle.setVisibility(GONE);
    } else {
      splitTopLine.setVisibility(View.GONE);
      splitBottomLine.setVisibility(View.GONE);
      splitLeftLine.setVisibility(View.VISIBLE);
      splitRightLine.setVisibility(View.VISIBLE);
      leftHandle.setVisibility(VISIBLE);
      rightHandle.setVisibility(VISIBLE);
    }


    AndroidUtils.updateViewSafe(windowManager, this, rootParams);
    LogUtil.logError("MultiCapturePanel", "############time " + (System.currentTimeMillis() - ts));

    showWindows();

    startButton.setVisibility(View.GONE);
    applyLinesVisibility(View.INVISIBLE);
    shapeList.setVisibility(View.GONE);
    shapeModeButton.setVisibility(View.GONE);
    spliceList.setVisibility(View.GONE);
    spliceTypeButton.setVisibility(View.GONE);
    scrollModeButton.setVisibility(View.GONE);
    if (scrollModeDialog != null && scrollModeDialog.isShown()) {
      scrollModeDialog.dismiss();
    }
    settingButton.setVisibility(View.GONE);
    if (clipLayout.getVisibility() == View.VISIBLE) {
      clipLayout.markDirty();
    }
    // A region that differs from the default sets the stitcher's ignore offset to 0.
    if (stitcher != null && !captureRect.equals(getDefaultRect())) {
      stitcher.setIgnoreOffset(0);
    }

    thumbnail.setVisibility(View.VISIBLE);
    layoutHandles();
  }

  /**
   * Shapes 1 to 4 get their own icons, and anything else shows the rectangle icon. The picker list
   * is collapsed and the adapter is given the order for that shape.
   */
  private void setShapeMode(int shape) {
    int resId = R.drawable.screenshot_rectangle;
    switch (shape) {
      case 1:
        resId = R.drawable.screenshot_circular;
        break;
      case 2:
        resId = R.drawable.screenshot_triangle;
        break;
      case 3:
        resId = R.drawable.screenshot_heart;
        break;
      case 4:
        resId = R.drawable.screenshot_star;
        break;
    }
    shapeModeButton.setVisibility(View.VISIBLE);
    shapeModeButton.setImageResource(resId);
    shapeList.setVisibility(View.GONE);
    shapeAdapter.setItems(ShapePaths.shapeOrder(shape));
  }

  /**
   * Horizontal splicing turns off every auto mode and stitching, and dims the scroll-mode button.
   * Vertical splicing re-reads those modes from preferences. spliceType is assigned last; the
   * calls before it do not read it.
   */
  private void setSpliceType(int position) {
    int resId = R.drawable.screenshot_vertical;
    if (position == SpliceTypeAdapter.horizontalType) {
      // disable auto scan for horizontal splice
      autoScreenshot = false;
      autoScrolling = false;
      stitchEnabled = false;
      updateScrollModeUi();
      scrollModeButton.setEnabled(false);
      scrollModeButton.setAlpha(0.5f);
      resId = R.drawable.screenshot_horizontal;
    } else {
      loadScreenshotSettings();
      updateScrollModeUi();
      scrollModeButton.setEnabled(true);
      scrollModeButton.setAlpha(1.0f);
    }
    spliceTypeButton.setVisibility(View.VISIBLE);
    spliceTypeButton.setImageResource(resId);
    spliceList.setVisibility(View.GONE);
    spliceAdapter.setItems(SpliceTypeAdapter.orderTypes(position));
    spliceType = position;
  }

  /**
   * When hiding after editing has ended, only the pair of lines along the splice axis is hidden:
   * left/right for vertical, top/bottom for horizontal. Any other call sets all four lines.
   */
  private void applyLinesVisibility(int visibility) {
    topLeftCorner.setVisibility(visibility);
    bottomRightCorner.setVisibility(visibility);
    if (visibility != View.VISIBLE && !editing) {
      if (spliceType == SpliceTypeAdapter.verticalType) {
        leftLine.setVisibility(visibility);
        rightLine.setVisibility(visibility);
      } else {
        topLine.setVisibility(visibility);
        bottomLine.setVisibility(visibility);
      }
    } else {
      topLine.setVisibility(visibility);
      leftLine.setVisibility(visibility);
      bottomLine.setVisibility(visibility);
      rightLine.setVisibility(visibility);
    }
  }

  private void showSplitLines() {
    if (!lineWindowsAttached) {
      return;
    }

    if (spliceType == SpliceTypeAdapter.verticalType) {
      splitTopLine.setVisibility(View.VISIBLE);
      splitBottomLine.setVisibility(View.VISIBLE);
    } else {
      splitLeftLine.setVisibility(View.VISIBLE);
      splitRightLine.setVisibility(View.VISIBLE);
    }
  }

  /**
   * With a pending callback, the first argument is Boolean.TRUE when captureCount is 0 and the
   * count otherwise. Without one, a CandidateData carrying a copy of the region and the segment
   * sizes goes to the service. It is sent at once when muted and after 100ms otherwise. Nothing is
   * sent when there is no image.
   */
  private void sendResult() {
    if (capturedImage != null) {
      if (pendingCallback != null) {
        pendingCallback.onData(captureCount == 0 ? (Object) Boolean.TRUE : Integer.valueOf(captureCount), capturedImage);
        pendingCallback = null;
      } else {
        final FVMainServiceWrapper mainService = service.actionHandler;

        final List CandidateDatas = new ArrayList<>();
        CandidateData imageJob = new CandidateData(null, capturedImage, true);
        imageJob.bounds = new Rect(captureRect);
        if (heightList != null && heightList.size() > 0) {
          imageJob.highlights = new int[heightList.size()];
          for (int i = 0; i < heightList.size(); i++) {
            imageJob.highlights[i] = (int) heightList.get(i);
            LogUtil.logError("MultiCapturePanel", "#######heighit " + imageJob.highlights[i] + ", image height " + capturedImage.getHeight());
          }
        }
        if (widthList != null && widthList.size() > 0) {
          imageJob.ranges = new int[widthList.size()];
          for (int i = 0; i < widthList.size(); i++) {
            imageJob.ranges[i] = (int) widthList.get(i);
            LogUtil.logError("MultiCapturePanel", "#######width " + imageJob.ranges[i] + ", image width " + capturedImage.getWidth());
          }
        }
        CandidateDatas.add(imageJob);

        if (mainService.isMuted()) {
          mainService.sendList(CandidateDatas);
        } else {
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              mainService.sendListDefault(CandidateDatas);
            }
          }, 100);
        }
      }
    }
  }

  /**
   * Shrinks the image to the thumbnail view's current size before showing it.
   */
  private void updateThumbnail(Bitmap bitmap) {
    if (bitmap == null) return;
    // scale down the image
    bitmap = ImageUtils.scaleToFit(bitmap, thumbnail.getWidth(), thumbnail.getHeight());
    thumbnail.setImageBitmap(bitmap);
  }

  /**
   * In auto-screenshot capture mode only the back button and thumbnail appear. The move button
   * stays INVISIBLE and handles, split lines and the add button are left as they were. Otherwise
   * the handles along the splice axis appear, the cross-axis handles appear only while editing,
   * and the thumbnail appears once an image exists.
   */
  private void showWindows() {
    setVisibility(VISIBLE);
    if (autoScreenshot && !editing) {
      backButton.setVisibility(VISIBLE);
      moveButton.setVisibility(View.INVISIBLE);
      if (capturedImage != null) {
        thumbnail.setVisibility(VISIBLE);
      } else {
        thumbnail.setVisibility(GONE);
      }
    } else {
      backButton.setVisibility(VISIBLE);
      moveButton.setVisibility(VISIBLE);
      addButton.setVisibility(VISIBLE);

      if (spliceType == SpliceTypeAdapter.verticalType) {
        topHandle.setVisibility(VISIBLE);
        bottomHandle.setVisibility(VISIBLE);
        if (editing) {
          leftHandle.setVisibility(VISIBLE);
          rightHandle.setVisibility(VISIBLE);
        }
      } else {
        leftHandle.setVisibility(VISIBLE);
        rightHandle.setVisibility(VISIBLE);
        if (editing) {
          topHandle.setVisibility(VISIBLE);
          bottomHandle.setVisibility(VISIBLE);
        }
      }

      showSplitLines();

      if (capturedImage != null) {
        thumbnail.setVisibility(VISIBLE);
      } else {
        thumbnail.setVisibility(GONE);
      }

      if (FileLogger.enabled) {
        int[] pos = new int[2];
        thumbnail.getLocationOnScreen(pos);
        FileLogger.log("result loc " + pos[0] + ", " + pos[1]);
      }
    }
  }

  /**
   * Clamps the thumbnail's 120dp window, plus 4dp around it, inside the screen. The navigation bar
   * inset is taken off the long axis: the height in portrait, the width in landscape. For example,
   * with x at 900, a 4dp margin of 12px, width 1080 and no inset, a +100px drag is cut to 1080 -
   * (900 + 372) = -192.
   */
  private void moveThumbnailBy(int deltaX, int deltaY) {
    int left = thumbnailParams.x - ViewDimens.dpToPx(4);
    int right = thumbnailParams.x + ViewDimens.dpToPx(120 + 4);
    int top = thumbnailParams.y - ViewDimens.dpToPx(4);
    int bottom = thumbnailParams.y + ViewDimens.dpToPx(120 + 4);
    if (left + deltaX < 0) {
      deltaX = 0 - left;
    }
    int limitHeight = screenHeight;
    int limitWidth = screenWidth;
    if (screenHeight > screenWidth && navBarInset > 0) {
      limitHeight -= navBarInset;
    } else if (screenHeight < screenWidth && navBarInset > 0) {
      limitWidth -= navBarInset;
    }
    if (right + deltaX > limitWidth) {
      deltaX = limitWidth - right;
    }

    if (top + deltaY < 0) {
      deltaY = 0 - top;
    }
    if (bottom + deltaY > limitHeight) {
      deltaY = limitHeight - bottom;
    }

    thumbnailParams.x = thumbnailParams.x + deltaX;
    thumbnailParams.y = thumbnailParams.y + deltaY;
    AndroidUtils.updateViewSafe(windowManager, thumbnail, thumbnailParams);
  }

  /**
   * Lays out right after adding so the new windows get real positions instead of their initial
   * 40dp squares at the origin.
   */
  private void addLineWindows() {
    if (lineWindowsAttached) {
      return;
    }

    AndroidUtils.addViewToWindow(windowManager, splitTopLine, splitTopLineParams);
    AndroidUtils.addViewToWindow(windowManager, splitBottomLine, splitBottomLineParams);
    AndroidUtils.addViewToWindow(windowManager, splitLeftLine, splitLeftLineParams);
    AndroidUtils.addViewToWindow(windowManager, splitRightLine, splitRightLineParams);
    lineWindowsAttached = true;
    layoutHandles();
  }

  /**
   * Limit along the splice axis: the wide length for vertical, the narrow length for horizontal,
   * times captureLimitFactor. For example, vertical in mode 1 gives 1280 * 30 = 38400px.
   */
  private void updateMaxCaptureSize() {
    int size = spliceType == SpliceTypeAdapter.verticalType ? (maxResolutionMode == 1 ? wideLength : screenHeight) : (maxResolutionMode == 1 ? narrowLength : screenWidth);
    maxCaptureLength = size * captureLimitFactor;
  }


  private void setAutoScrollVisible(boolean visible) {
    autoScreenshotInfo.setVisibility(visible ? VISIBLE : GONE);
  }

  public void updateScrollModeUi() {
    if (autoScreenshot) {
      scrollModeButton.setImageResource(R.drawable.screenshot_roll_auto2);
      scrollModeButton.setDrawText(ResourceUtil.getString(R.string.screenshot_auto));
    } else if (autoScrolling) {
      scrollModeButton.setImageResource(R.drawable.screenshot_roll_auto);
      scrollModeButton.setDrawText(ResourceUtil.getString(R.string.screenshot_auto_scroll));
    } else {
      scrollModeButton.setImageResource(R.drawable.screenshot_roll);
      scrollModeButton.setDrawText(ResourceUtil.getString(R.string.screenshot_manual));
    }
    setAutoScrollVisible(autoScreenshot);
  }

  /**
   * Closes the zoom view on a later handler pass. Returns true if it was showing, so the caller
   * knows the event was used.
   */
  public boolean cancelCaptureTask() {
    if (captureTask != null && captureTask.isShowing()) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          captureTask.close();
        }
      });
      return true;
    }
    return false;
  }

  /**
   * Marshals to the main thread first, because it removes windows. An outstanding callback
   * receives Boolean.FALSE before the windows go. The stitcher is dropped, so a later session
   * needs startCapture or resetCapture to create a new one.
   */
  public void dismissCapture() {
    if (!AndroidUtils.isMainThread()) {
      FooApp.mainHandler.post(new Runnable() {
        @Override
        public void run() {
          dismissCapture();
        }
      });
      return;
    }
    try {
      if (captureTask != null && captureTask.isShowing()) {
        captureTask.close();
      }
      if (pendingCallback != null) {
        pendingCallback.onData(Boolean.FALSE, null);
        pendingCallback = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    removeWindows();
    shown = false;
    capturedImage = null;
    if (thumbnail != null) {
      thumbnail.setImageBitmap(null);
      thumbnail.setVisibility(GONE);
    }
    removeLineWindows();
    AndroidUtils.forceGc();
    heightList.clear();

    stitcher = null;
  }

  public void initialize(GalnoNoService service) {

    handler = new Handler();

    this.service = service;

    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

    // On the lock screen with show-on-lock-screen enabled, every window uses a type derived from
    // TYPE_SYSTEM_ERROR.
    if (ScreenUtils.isKeyguardLocked() && AppSettings2.getInstance().isShownOnLockScreen()) {
      windowType = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
    }

    rootParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, windowType,
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR, PixelFormat.TRANSPARENT);
    // Cutout mode 1 is applied only from API 28, where display cutouts are supported.
    if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.P) {
      WindowCutout.setCutoutMode(rootParams, 1);
    }
    rootParams.gravity = Gravity.LEFT | Gravity.TOP;

    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setAntiAlias(true);
    borderPaint.setColor(Color.YELLOW);
    borderPaint.setStrokeWidth(ViewDimens.dpToPx(3));

    // Dashes of 15px on and 15px off for the yellow region outline.
    DashPathEffect effect = new DashPathEffect(new float[]{15, 15, 15, 15}, 1);
    borderPaint.setPathEffect(effect);

    maskPaint = new Paint();
    maskPaint.setColor(0xA5000000);

    dialogContainer = findViewById(R.id.service_dialog_container);
    dialogManager = new FooUiCreator(dialogContainer, menuContainer);

    // On the first layout of a session, the metrics, region and thumbnail are rebuilt from the
    // real panel size. The navigation bar is then judged hidden when the panel's extent on the
    // bar's axis is within 20px of the screen size. clipMode is set afterwards so later layout
    // passes keep the user's edits.
    addOnLayoutChangeListener(new OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                 int oldTop, int oldRight, int oldBottom) {
        if (clipMode) {
          return;
        }
        LogUtil.logDebug("MultiCapturePanel", "##############onLayoutChange" +
            " left " + left + " right " + right + ", bottom " + bottom + ", old right " + oldRight + ", old left " + oldLeft);
        readScreenMetrics();
        initRect();
        positionThumbnail();
        layoutHandles();

        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);

        int currentWidth = right - left;
        if (!DisplayUtil.isPortrait()) {

          if (currentWidth <= screenWidth && Math.abs(currentWidth - screenWidth) < 20) {
            applyNavigationShown(false);
          } else {
            applyNavigationShown(true);
          }
        } else {
          if (bottom <= screenHeight && Math.abs(bottom - screenHeight) < 20) {
            applyNavigationShown(false);
          } else {
            applyNavigationShown(true);
          }
        }

        clipMode = true;
      }
    });
    // Order matters: initRect calls setShapeMode and setSpliceType, so the scroll-mode button,
    // shape and splice adapters (initClipLayout) and the service must exist before initRect runs.
    // layoutHandles in turn needs every handle and params object.
    initScrollModeButton();
    initSettingButton();

    setWillNotDraw(false);

    readScreenMetrics();
    initBackButton();
    initLineHandles();
    initHandles();
    initCornerIcons();
    initLines();
    initStartButton();
    initEntryButton();
    initMoveButton();

    initClipLayout();

    initRect();
    layoutHandles();
  }

  /**
   * A window's type cannot change while it is attached, so the new type takes effect by removing
   * and re-adding every window. This is skipped while hidden or mid-capture.
   */
  public void refreshWindowTypes() {

    if (!isShown() || capturing) {
      return;
    }

    int newWindowType = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE);
    rootParams.type = newWindowType;
    moveButtonParams.type = newWindowType;
    addParams.type = newWindowType;
    addButtonParams.type = newWindowType;
    splitLeftLineParams.type = newWindowType;
    splitRightLineParams.type = newWindowType;
    splitTopLineParams.type = newWindowType;
    splitBottomLineParams.type = newWindowType;
    thumbnailParams.type = newWindowType;
    topHandleParams.type = newWindowType;
    leftHandleParams.type = newWindowType;
    rightHandleParams.type = newWindowType;
    bottomHandleParams.type = newWindowType;

    removeWindows();
    attachWindows();
  }

  public void refreshWindowTypesAccessibility() {
    if (!isShown() || capturing) {
      return;
    }

    int newWindowType = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
    rootParams.type = newWindowType;
    moveButtonParams.type = newWindowType;
    addParams.type = newWindowType;
    addButtonParams.type = newWindowType;
    splitLeftLineParams.type = newWindowType;
    splitRightLineParams.type = newWindowType;
    splitTopLineParams.type = newWindowType;
    splitBottomLineParams.type = newWindowType;
    thumbnailParams.type = newWindowType;
    topHandleParams.type = newWindowType;
    leftHandleParams.type = newWindowType;
    rightHandleParams.type = newWindowType;
    bottomHandleParams.type = newWindowType;

    removeWindows();
    attachWindows();
  }

  /**
   * Re-attaches the windows on a later main-thread pass, only after the first capture.
   */
  public void refreshCaptureLater() {
    if (isShown() && !editing) {
      FooApp.mainHandler.post(new Runnable() {
        @Override
        public void run() {
          refreshIfShown();
        }
      });
    }
  }


  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // While editing, Back closes the innermost open element first: the shape list, the splice
    // list, the scroll-mode dialog, the zoom view, and finally the panel itself.
    if (KeyEvent.KEYCODE_BACK == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN) {
      if (editing) {
        if (shapeList.getVisibility() == View.VISIBLE) {
          shapeList.setVisibility(View.GONE);
          shapeModeButton.setVisibility(View.VISIBLE);
        } else if (spliceList.getVisibility() == View.VISIBLE) {
          spliceList.setVisibility(View.GONE);
          spliceTypeButton.setVisibility(View.VISIBLE);
        } else {
          if (scrollModeDialog != null && scrollModeDialog.isShown()) {
            scrollModeDialog.dismiss();
          } else {
            if (captureTask != null && captureTask.isShowing()) {
              captureTask.close();
            } else {
              dismissCapture();
            }
          }
        }
      }
    }
    return super.dispatchKeyEvent(event);
  }

  /**
   * Restarts the session in place without losing the caller's callback. pendingCallback is
   * detached before dismissCapture, which would otherwise send it Boolean.FALSE. dismissCapture
   * also clears shown, so the following startCapture is not skipped.
   */
  public void resetCapture() {
    if (!isShown()) {
      return;
    }

    initialRect = null;
    clipMode = false;
    stitcher = new ImageStitcher();
    captureStage = 0;
    autoScrollHeight = 0;
    captureState = new CaptureState();
    readScreenMetrics();

    initScrollCapture();
    initRect();
    layoutHandles();
    updateMaxCaptureSize();
    if (editing) {
      rectClipRegion.setVisibility(VISIBLE);
      clipLayout.setVisibility(GONE);
      scrollModeButton.setVisibility(View.VISIBLE);
    }

    backButton.setImageResource(R.drawable.home_back);
    rootParams.flags &= ~(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

    updateButtonMargin();
    if (captureTask != null && captureTask.isShowing()) {
      captureTask.close();
    }
    DataCallback callback = pendingCallback;
    pendingCallback = null;
    dismissCapture();
    startCapture(callback, null);
    positionThumbnail();
    if (captureTask != null && captureTask.isShowing()) {
      captureTask.hide();
    }
    editing = true;
    enterAnimation = null;
    exitAnimation = null;
  }

  /**
   * Returns the session flag instead of the view-tree visibility. Every "isShown()" guard in this
   * class therefore means "a session is active".
   */
  @Override
  public boolean isShown() {
    return shown;
  }

  public void refreshIfShown() {
    try {
      if (isShown()) {
        removeWindows();
        attachWindows();

        if (captureTask != null && captureTask.isShowing()) {
          captureTask.showIfVisible();
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Any configuration change, such as rotation, resets the session and clears the cached shape
   * paths, because the region and paths were built for the old screen size.
   */
  @Override
  public synchronized void onConfigurationChanged(Configuration conf) {
    if (!isShown()) {
      return;
    }
    resetCapture();
    ToastUtils.show(R.string.setting_restore_default, Toast.LENGTH_LONG);
    ShapePaths.getInstance().clearPaths();
  }

  /**
   * Draws the dashed region outline. In rectangle mode it also darkens everything outside the
   * region with four rectangles: a full-width top band, left and right bands at the region's
   * height, and a full-width bottom band.
   */
  @Override
  protected void onDraw(Canvas canvas) {

    if (captureRect != null) {

      if (!layoutDone) {
        layoutHandles();
      }

      Path path = new Path();
      path.moveTo(captureRect.left, captureRect.top);
      path.lineTo(captureRect.right, captureRect.top);
      path.lineTo(captureRect.right, captureRect.bottom);
      path.lineTo(captureRect.left, captureRect.bottom);
      path.lineTo(captureRect.left, captureRect.top);
      canvas.drawPath(path, borderPaint);

      if (clipLayout.getVisibility() != View.VISIBLE) {
        int cw = canvas.getWidth();
        int ch = canvas.getHeight();
        Rect rTop = new Rect(0, 0, cw, captureRect.top);
        canvas.drawRect(rTop, maskPaint);

        Rect rLeft = new Rect(0, captureRect.top, captureRect.left, captureRect.bottom);
        canvas.drawRect(rLeft, maskPaint);
        Rect rRight = new Rect(captureRect.right, captureRect.top, cw, captureRect.bottom);
        canvas.drawRect(rRight, maskPaint);
        Rect rBottom = new Rect(0, captureRect.bottom, cw, ch);
        canvas.drawRect(rBottom, maskPaint);
      }
    }

    super.onDraw(canvas);
  }

  /**
   * Ignored while a session is active. Window types are chosen from the lock-screen state before
   * the windows are attached, because they cannot change once attached. The add button stays
   * INVISIBLE until the first capture, and the start button takes its place. The
   * maximum-resolution preference is read last so updateMaxCaptureSize uses the current splice
   * type.
   */
  public void startCapture(DataCallback callback, Bitmap bitmap) {
    if (shown) {
      return;
    }
    pendingCallback = callback;
    layoutDone = false;
    clipMode = false;
    navigationShown = false;

    editing = true;
    autoScrolling = false;
    captureStage = 0;
    autoScrollHeight = 0;
    captureState = new CaptureState();

    loadScreenshotSettings();

    initRect();
    readScreenMetrics();
    updateButtonMargin();
    backButton.setImageResource(R.drawable.home_back);

    heightList.clear();
    widthList.clear();
    rootParams.flags &= ~(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

    if (ScreenUtils.isKeyguardLocked() && AppSettings2.getInstance().isShownOnLockScreen()) {
      int newWindowType = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
      rootParams.type = newWindowType;
      moveButtonParams.type = newWindowType;
      addParams.type = newWindowType;
      addButtonParams.type = newWindowType;
      splitLeftLineParams.type = newWindowType;
      splitRightLineParams.type = newWindowType;
      splitTopLineParams.type = newWindowType;
      splitBottomLineParams.type = newWindowType;
      thumbnailParams.type = newWindowType;
      topHandleParams.type = newWindowType;
      leftHandleParams.type = newWindowType;
      rightHandleParams.type = newWindowType;
      bottomHandleParams.type = newWindowType;
    } else {
      int newWindowType = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE);
      rootParams.type = newWindowType;
      moveButtonParams.type = newWindowType;
      addParams.type = newWindowType;
      addButtonParams.type = newWindowType;
      splitLeftLineParams.type = newWindowType;
      splitRightLineParams.type = newWindowType;
      splitTopLineParams.type = newWindowType;
      splitBottomLineParams.type = newWindowType;
      thumbnailParams.type = newWindowType;
      topHandleParams.type = newWindowType;
      leftHandleParams.type = newWindowType;
      rightHandleParams.type = newWindowType;
      bottomHandleParams.type = newWindowType;
    }
    showWindows();
    attachWindows();
    applyLinesVisibility(VISIBLE);
    rectClipRegion.setVisibility(VISIBLE);
    clipLayout.setVisibility(GONE);
    shapeModeButton.setVisibility(VISIBLE);
    scrollModeButton.setVisibility(VISIBLE);
    spliceTypeButton.setVisibility(VISIBLE);
    settingButton.setVisibility(VISIBLE);
    stitcher = new ImageStitcher();
    updateScrollModeUi();
    if (spliceType == SpliceTypeAdapter.horizontalType) {
      setSpliceType(spliceType);
    }

    FooAccessibilityService.getInstance();
    addButton.setVisibility(View.INVISIBLE);

    startButton.setVisibility(View.VISIBLE);

    moveButton.setVisibility(View.VISIBLE);
    topHandle.setVisibility(View.VISIBLE);
    bottomHandle.setVisibility(View.VISIBLE);
    rightHandle.setVisibility(View.VISIBLE);
    leftHandle.setVisibility(View.VISIBLE);
    shown = true;
    if (scrollModeDialog != null && scrollModeDialog.isShown()) {
      scrollModeDialog.show();
      moveButton.setVisibility(View.INVISIBLE);
    }
    maxResolutionMode =
        AppSettings2.getInstance().getIntPref("long_screen_capture_max_reso", 1);
    updateMaxCaptureSize();
  }

  public void setOriRect(Rect rect) {
    this.initialRect = rect;
  }

  /**
   * Places the 120dp thumbnail at the top right: 124dp plus a 12dp margin in from the right edge,
   * or from the navigation bar in landscape, and 12dp below the service's effective top height.
   */
  private void positionThumbnail() {
    int padding = ViewDimens.dpToPx(12);
    thumbnail.setPadding(padding, padding, padding, padding);

    int margin = ViewDimens.dpToPx(12);
    int bound = screenWidth > screenHeight && navBarInset > 0 ? screenWidth - navBarInset : screenWidth;
    thumbnailParams.x = bound - margin - ViewDimens.dpToPx(124);
    thumbnailParams.y = margin + service.layoutState.getEffectiveHeight();
    if (windowsAttached) {
      AndroidUtils.updateViewSafe(windowManager, thumbnail, thumbnailParams);
    }
  }

  /**
   * Clamps each axis separately so the rectangle keeps its size and stays on screen. For example,
   * left 50 with a -80px drag becomes -50. A visible clip shape is translated by the same clamped
   * amount.
   */
  private void moveRect(int deltaX, int deltaY) {
    Rect r = captureRect;
    if (r.left + deltaX < 0) {
      deltaX = 0 - r.left;
    }
    if (r.right + deltaX > screenWidth) {
      deltaX = screenWidth - r.right;
    }
    if (r.top + deltaY < 0) {
      deltaY = 0 - r.top;
    }
    if (r.bottom + deltaY > screenHeight) {
      deltaY = screenHeight - r.bottom;
    }
    r.left += deltaX;
    r.right += deltaX;

    r.top += deltaY;
    r.bottom += deltaY;

    if (clipLayout.getVisibility() == View.VISIBLE) {
      clipLayout.translateBy(deltaX, deltaY);
    }

  }

  /**
   * Per-session helper that holds working lists and the region reference. reset() clears the
   * lists, and its return value becomes autoScrollHeight when each bitmap arrives.
   */
  private static class CaptureState {
    private List heightList = new ArrayList<>();
    private List pendingWidths = new ArrayList<>();
    private List splitPoints = null;
    private Rect region = null;

    public int reset() {
      try {
        this.heightList.clear();
        this.pendingWidths.clear();
        FooAccessibilityService.getInstance();
        return 0;
      } catch (Exception e) {
        e.printStackTrace();
        return 0;
      }
    }

    public void setRegion(Rect rect) {
      this.region = rect;
    }
  }
}
