package com.galnono.android.galnono.fvprocess;
import android.app.Notification;
import android.app.PendingIntent;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import com.galnono.android.AppSettings2;
import com.galnono.android.fooclasses.BaseService;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.VersionStatusHandler;

import app.config.AppHideConfig;

import menu.MenuController;

import panel.ServicePanel;

import app.util2.AndroidUtils;
import util.AndroidVersion;
import util.DeviceUtils;
import app.util2.DisplayUtil;
import util.LocaleUtils;
import app.util2.LogUtil;
import app.util2.ViewDimens;

public class GalnoNoService extends BaseService {
	private static int defaultOffset;
	private static int iconLongPressTime;
	private static int sLastMode;
	private static final int NOTIFICATION_ID;
	private static int sLastWidth;
	private static int sLastHeight;
	private WindowManager windowManager;
	private WindowManager overlayWindowManager;
	private int iconX;
	private int iconY;
	private FrameLayout circleFrame;
	private ImageView iconImage;
	public WindowManager.LayoutParams circleFrameParams;
	private RemoteViews notificationViews;
	private Notification notification;
	private View floatView;
	private WindowManager.LayoutParams iconLayoutParams;
	private View panelView;
	private WindowManager.LayoutParams panelLayoutParams;
	FloatIconView floatIcon;
	private ContentObserver settingsObserver;
	private FloatIconView leftIcon;
	private FloatIconView rightIcon;
	public FloatIconState layoutState = new FloatIconState();
	Handler handler = null;
	private boolean dockVisible = false;
	private int dockOffset = 12;
	private boolean appContainerActive = false;
	private boolean dragging = false;
	private boolean animating = false;
	private int dragStartY = 0;
	public final FVMainServiceWrapper actionHandler = new FVMainServiceWrapper(this);
	private int lastEdge = 0;
	public boolean isCapturing = false;
	/**
	 * Any failure here is ignored, including a floatIcon that is still null.
	 */
	Runnable updateIconRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				GalnoNoService.setIconEnabled2(GalnoNoService.this, GalnoNoService.this.floatIcon.isLeftSide());
			} catch (Throwable unused) {
			}
		}
	};
	private CircleAppContainer appContainer = null;
	private int lastRotation = -1;
	private int iconPadding = 0;
	private int hideCounter = 0;
	Point screenSize = null;
	private boolean touchActive = false;
	private long lastEventTime = 0L;
	private int lastUpgradeNotifyTime = 0;
	Runnable hideHandlesRunnable = new Runnable() {
		@Override
		public void run() {
			// Failures while hiding handles are ignored, for example when the icons are not
			// created yet.
			try {
				GalnoNoService.getLeftIcon(GalnoNoService.this).hideHandle();
				GalnoNoService.getRightIcon(GalnoNoService.this).hideHandle();
			} catch (Exception unused) {
			}
		}
	};
	private ActionPanel actionPanel = null;
	private MenuController menuController = null;
	private int actionCount = 0;
	private boolean actionVisible = false;
	public boolean isInCircleMode = false;
	private boolean guideShown = false;
	PendingIntent pendingIntent = null;
	int pendingFlags = 0;
	private boolean enabled = true;
	private boolean wasShown = false;
	private Thread looperThread = null;
	Runnable updateRunnable;
	private Runnable layoutChangeTask;
	private boolean checkingPermission;
	Runnable refreshRunnable;
	private boolean fullScreen;
	private boolean forceShow;
	private boolean gestureDetected;
	private boolean foregroundStarted;
	long lastTouchTime;
	private CircleGuideContainer guideContainer;
	private boolean panelShowing;

	/**
	 * This holds the shared geometry of the float icons. Screen sizes, startY, offsetY and width
	 * are in pixels.
	 */
	public class FloatIconState {
		public int anchorMode;
		public int startY;
		public int width;
		public int iconSize;
		public int screenWidth;
		public int screenHeight;
		private int height;
		public boolean isDocked;
		public boolean locked;
		public int defaultContentTop;
		public int offsetY;
		public boolean landscape;
		public int iconMargin;
		/**
		 * Both defaults start at the status bar height.
		 */
		public int defaultHeight = DisplayUtil.getStatusBarHeight(FooApp.appContext);
		public boolean hidden = false;
		public float positionRatio = 0.5F;
		public int mode = 0;
		public int defaultSize = DisplayUtil.getStatusBarHeight(FooApp.appContext);
		public int lastX = 0;
		public int lastY = 0;
		public boolean leftEnabled = true;
		public boolean rightEnabled = true;

		/**
		 * This is a static accessor for the private height field.
		 */
		static int heightOf(FloatIconState state) {
			return state.height;
		}

		// The detected height when it is meaningful, else the default height while docked.
		public int getEffectiveHeight() {
			int current = height;
			// Heights of 10px or less are treated as not detected.
			if (current > 10) {
				return current;
			}
			if (isDocked) {
				return defaultHeight;
			}
			return 0;
		}

		public int getHeight2() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}
	}

	static boolean isEnabled(GalnoNoService service) {
		return service.enabled;
	}

	static void setWasShown(GalnoNoService service, boolean shown) {
		service.wasShown = shown;
	}

	static void setIconLongPressTime(int time) {
		iconLongPressTime = time;
	}

	private void addDetectViews() {
		floatView = new View(this);
		// This view is one pixel tall and full width, and never takes focus or touches. The layout
		// flags let it span the whole screen, so its width follows the real screen width across
		// rotations.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, 1,
				AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
				PixelFormat.TRANSPARENT);
		iconLayoutParams = params;
		params.verticalMargin = 0.1f;
		params.gravity = Gravity.BOTTOM | Gravity.LEFT;
		overlayWindowManager.addView(floatView, params);
		floatView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			// This array is reused on every layout callback and filled in by getLocationOnScreen.
			int[] lastLocation = new int[2];

			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				onDetectViewLayout(lastLocation);
			}
		});
		panelView = new View(this) {
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				try {
					LogUtil.logError("GalnoNoService", "topDetectView onSizeChanged");
					onTopDetectHeightChanged(h);
				} catch (Exception e) {
				}
			}
		};
		panelView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override
			public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
				// WindowInsets.isVisible and WindowInsets.Type need API 30, so older releases skip
				// this listener's work.
				if (AndroidVersion.sdkInt() >= 30) {
					boolean statusBarVisible = insets.isVisible(WindowInsets.Type.statusBars());
					LogUtil.logError("GalnoNoService", "onApplyWindowInsetsListener isStatusBarVisible=" + statusBarVisible);
					GalnoNoService.setIconId(GalnoNoService.this, statusBarVisible ? 1 : 0);
					GalnoNoService.this.onTopDetectHeightChanged(GalnoNoService.this.panelView.getHeight());
				}
				return null;
			}
		});
		panelView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// Bit 2 is SYSTEM_UI_FLAG_HIDE_NAVIGATION and bit 4 is SYSTEM_UI_FLAG_FULLSCREEN.
				// The state is docked while the status bar is not hidden.
				GalnoNoService.this.layoutState.locked = (visibility & 2) == 0;
				boolean docked = (visibility & 4) == 0;
				// Listeners are notified only when docked actually flips, not on every visibility
				// callback.
				if (GalnoNoService.this.layoutState.isDocked != docked) {
					GalnoNoService.this.layoutState.isDocked = docked;
					int defaultHeight = GalnoNoService.this.layoutState.defaultHeight;
					int height2 = GalnoNoService.this.layoutState.getHeight2();
					actionHandler.sendFourParams(defaultHeight, height2, isInCircleMode, GalnoNoService.this.layoutState.getEffectiveHeight());
				}
			}
		});
		// This view is one pixel wide and pinned to the top corner. Its location on screen gives
		// the top detect height. On the Galaxy S8 it starts one pixel tall.
		WindowManager.LayoutParams params2 = new WindowManager.LayoutParams(
				1, DeviceUtils.isGalaxyS8() ? 1 : WindowManager.LayoutParams.MATCH_PARENT,
				AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSPARENT);
		panelLayoutParams = params2;
		params2.horizontalMargin = 0.1f;
		// In RTL layouts the view is mirrored to the left edge.
		params2.gravity = (LocaleUtils.isRtl ? Gravity.LEFT : Gravity.RIGHT) | Gravity.TOP;
		overlayWindowManager.addView(panelView, params2);
		FooAccessibilityService.statusCallback = keyboardListener;
		if (AndroidVersion.sdkInt() >= 18) {
			FooNotificationListenerService.listener = keyboardListener;
		}
		// On the Galaxy S8, the default height is taken from the view's location after one second.
		// The view is then grown to full height.
		if (DeviceUtils.isGalaxyS8()) {
			FooApp.mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					int h = getTopDetectLocation()[1];
					// The same 10px threshold as getEffectiveHeight filters out undetected values.
					if (h > 10) {
						layoutState.defaultHeight = h;
						layoutState.setHeight(0);
						actionHandler.sendFourParams(layoutState.defaultHeight, layoutState.getHeight2(), isInCircleMode, layoutState.getEffectiveHeight());
					}
					GalnoNoService.this.panelLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
					GalnoNoService.getDetectWindowManager(GalnoNoService.this).addView(panelView, panelLayoutParams);
				}
			}, 1000);
		}
	}

	static boolean hasBeenShown(GalnoNoService service) {
		return service.wasShown;
	}

	static void setLastEdge(GalnoNoService service, int edge) {
		service.lastEdge = edge;
	}

	static void setDefaultOffset(int offset) {
		defaultOffset = offset;
	}

	private void checkLayoutBounds() {
		try {
			new Rect();
			FooAccessibilityService.getInstance();
			FloatIconState state = layoutState;
			int screenWidth = state.screenWidth;
			int screenHeight = state.screenHeight;
			throw null;
		} catch (Throwable unused) {
			return;
		}
	}

	static WindowManager.LayoutParams getPanelLayoutParams(GalnoNoService service) {
		return service.panelLayoutParams;
	}

	static void setHideCounter(GalnoNoService service, int count) {
		service.hideCounter = count;
	}

	static void setLastMode(int mode) {
		sLastMode = mode;
	}

	// Returns false when the keyboard does not cover the icon area.
	private boolean updateKeyboardState(boolean visible, int keyboardHeight) {
		boolean guideWasShown = guideShown;
		FloatIconState state = layoutState;
		int oldY = state.offsetY;
		boolean wasInCircleMode = isInCircleMode;
		guideShown = false;
		if (visible) {
			if (!wasInCircleMode) {
				isInCircleMode = true;
				actionHandler.sendFourParams(state.defaultHeight, state.getHeight2(), isInCircleMode, layoutState.getEffectiveHeight());
			}
			int detectedHeight;
			// Portrait keeps an extra 80dp above the keyboard, and landscape keeps none.
			if (layoutState.screenWidth < layoutState.screenHeight) {
				detectedHeight = ViewDimens.dpToPx(80);
			} else {
				detectedHeight = 0;
			}
			// The icon's bottom edge (startY + width) is compared with the keyboard top minus the
			// reserved gap. For example, 2000 + 60 - 800 - 240 = 1020, so an icon at startY 900
			// and width 120 ends at 1020, fits, and returns false. guideShown has already been
			// reset and circle mode may already be set by then.
			if (layoutState.startY + layoutState.width <= layoutState.screenHeight + FloatIconState.heightOf(layoutState) - keyboardHeight - detectedHeight) {
				return false;
			}
			// The icon is only moved above the keyboard when this hide option equals 4. Otherwise
			// it stays put but guideShown is still set.
			if (AppHideConfig.getDefaultHideOption("###FAKE##KEYBOARD##APP##KEY", null) == 4) {
				layoutState.startY = layoutState.defaultContentTop;
				int keyboardTop = layoutState.screenHeight + FloatIconState.heightOf(layoutState) - keyboardHeight - detectedHeight;
				// This lifts the icon so that startY + offsetY + width equals the keyboard top,
				// leaving its bottom edge exactly on it.
				layoutState.offsetY = keyboardTop - layoutState.width - layoutState.startY;
			}
			guideShown = true;
		} else {
			if (wasInCircleMode) {
				isInCircleMode = false;
				actionHandler.sendFourParams(state.defaultHeight, state.getHeight2(), isInCircleMode, layoutState.getEffectiveHeight());
			}
			// The position is kept while the app container is active, shown and not in picking
			// mode. In every other case the icon returns to the default top.
			if (!appContainerActive || appContainer == null || !appContainer.isShown() || appContainer.isPickingMode()) {
				layoutState.startY = layoutState.defaultContentTop;
				layoutState.offsetY = 0;
			}
		}

		// Icons are only rebuilt when the guide flag, the offset or circle mode actually changed.
		if (guideWasShown != guideShown || oldY != layoutState.offsetY || wasInCircleMode != isInCircleMode) {
			switchActiveIcon(floatIcon.isLeftSide());
		}

		// Unlike the switch above, this is applied on every call that gets this far.
		leftIcon.setUseScreenHeight(visible);
		rightIcon.setUseScreenHeight(visible);
		return true;
	}

	static View getPanelView(GalnoNoService service) {
		return service.panelView;
	}

	static void runAccessibilityQuery(GalnoNoService service) {
		service.queryAccessibilityService();
	}

	static int getHideCounter(GalnoNoService service) {
		return service.hideCounter;
	}

	static void runDetectViewLayout(GalnoNoService service, int[] location) {
		service.onDetectViewLayout(location);
	}

	private void hideAppContainer() {
		this.appContainer.resetState();
	}

	static WindowManager getMainWindowManager(GalnoNoService service) {
		return service.windowManager;
	}

	static void runTopDetectHeightChanged(GalnoNoService service, int height) {
		service.onTopDetectHeightChanged(height);
	}

	private void queryAccessibilityService() {
		FooAccessibilityService.getInstance();
	}

	static void setActionPanel(GalnoNoService service, ActionPanel panel) {
		service.actionPanel = panel;
	}

	static void runUpgradeCheck(GalnoNoService service) {
		service.checkUpgradeNotify();
	}

	private int getEffectiveKeyboardHeight(int height) {
		// While capturing below API 26 the status-bar key option wins. Otherwise the keyboard key
		// option replaces the height only in circle mode with the guide shown.
		if (isCapturing && AndroidVersion.sdkInt() < 26) {
			return AppHideConfig.getDefaultHideOption("###FAKE##STATUSBAR##APP##KEY", null);
		}
		return isInCircleMode && guideShown ? AppHideConfig.getDefaultHideOption("###FAKE##KEYBOARD##APP##KEY", null) : height;
	}

	static void setPanelShowing(GalnoNoService service, boolean showing) {
		service.panelShowing = showing;
	}

	static void runApplyIconState(GalnoNoService service, int state, boolean flag) {
		service.applyIconState(state, flag);
	}

	private void onDetectViewLayout(int[] iArr) {
		int rotation2;
		Point appUsableSize;
		Point screenPoint;
		int width;
		try {
			LogUtil.logError("EEE", "detect view onlayoutchange");
			appUsableSize = getScreenSize(this);
			screenPoint = getRealDisplaySize(this);
			rotation2 = AndroidUtils.getRotation2(windowManager);
			floatView.getLocationOnScreen(iArr);
			layoutState.lastX = iArr[0];
			// lastY holds the detect view's width, not a Y coordinate.
			layoutState.lastY = floatView.getWidth();
			LogUtil.logError("EEE", "appUsableSize.x:" + appUsableSize.x + ", realScreenSizeX:" + screenPoint.x + ", detectView.getWidth()=" + floatView.getWidth() + ", detectViewX:" + iArr[0] + ", rotation:" + rotation2);
			// At a density of 3, 10dp is 30px, so a 1060px detect view on a 1080px display counts
			// as full width and 1080 is stored. Any wider gap stores the view's own width instead.
			if (Math.abs(floatView.getWidth() - screenPoint.x) < ViewDimens.dpToPx(10)) {
				if (layoutState.screenWidth == screenPoint.x) {
					return;
				}
				width = screenPoint.x;
			} else if (layoutState.screenWidth == floatView.getWidth()) {
				return;
			} else {
				width = floatView.getWidth();
			}
			layoutState.screenWidth = width;
			loadSavedIconPosition();
			if (this.leftIcon != null) {
				this.leftIcon.moveTo(this.leftIcon.getTargetX(true), this.layoutState.startY, this.leftIcon.isHandleShowing() || !this.leftIcon.isShown());
				this.leftIcon.updateHandleLayout();
			}
			if (this.rightIcon != null) {
				this.rightIcon.moveTo(this.rightIcon.getTargetX(true), this.layoutState.startY, this.rightIcon.isHandleShowing() || !this.rightIcon.isShown());
				this.rightIcon.updateHandleLayout();
			}
		} catch (Exception unused) {
		} finally {
			// This runs from finally, so the icon-enabled refresh is posted after every layout
			// pass, even on an early return or an exception.
			handler.post(updateIconRunnable);
		}
	}

	static void setAppContainer(GalnoNoService service, CircleAppContainer container) {
		service.appContainer = container;
	}

	static void runRefreshFloatIcon(GalnoNoService service) {
		service.refreshFloatIcon();
	}

	static ActionPanel getActionPanel(GalnoNoService service) {
		return service.actionPanel;
	}

	static void setAppContainerActive(GalnoNoService service, boolean active) {
		service.appContainerActive = active;
	}

	static void runRefreshNotification(GalnoNoService service) {
		service.refreshNotification();
	}

	private void onTopDetectHeightChanged(int h) {
		boolean changed = false;
		// Nothing is updated while the panel view is not on screen.
		if (this.panelView.isShown()) {
			int[] topDetectLocation = getTopDetectLocation();
			this.layoutState.defaultSize = topDetectLocation[1];
			if (this.layoutState.mode != h) {
				changed = true;
			}
			this.layoutState.mode = h;
			LogUtil.logError("GalnoNoService", "checkTopDetectViewHeight:" + h + ", " + topDetectLocation[1] + ", " + this.layoutState.getHeight2());
			// Listeners are notified only when the detected top location differs from the stored
			// height.
			if (this.layoutState.getHeight2() != topDetectLocation[1]) {
				this.layoutState.setHeight(topDetectLocation[1]);
				this.actionHandler.sendFourParams(this.layoutState.defaultHeight, this.layoutState.getHeight2(), isInCircleMode, this.layoutState.getEffectiveHeight());
				changed = true;
			}
			if (changed) {
				switchActiveIcon(this.floatIcon.isLeftSide());
			}
			if (h != this.layoutState.mode && this.floatIcon.isShown()) {
				this.floatIcon.updateWindow();
			}
		}
	}

	// Centers the touch indicator on the given point and shows it.
	private void showTouchPoint(Point point) {
		WindowManager.LayoutParams params = circleFrameParams;
		int x = point.x;
		// dockOffset doubles as the indicator size. With size 12, the point (100, 200) puts the
		// window at (94, 194).
		int size = dockOffset;
		params.x = x - size / 2;
		params.y = point.y - size / 2;
		// When the indicator is already visible it is only moved, and the image visibility is left
		// alone.
		if (dockVisible) {
			AndroidUtils.updateWindowLayout(windowManager, circleFrame, params);
			return;
		}
		AndroidUtils.updateWindowLayout(windowManager, circleFrame, params);
		iconImage.setVisibility(View.VISIBLE);
		dockVisible = true;
	}

	static boolean isPanelShowing(GalnoNoService service) {
		return service.panelShowing;
	}

	static void setLastRotation(GalnoNoService service, int rotation) {
		service.lastRotation = rotation;
	}

	static ServicePanel obtainServicePanel(GalnoNoService service) {
		return service.getServicePanel();
	}

	private void checkUpgradeNotify() {
		// A value of 0 means the stored time has not been loaded yet, so the preference is read
		// once.
		if (lastUpgradeNotifyTime == 0) {
			lastUpgradeNotifyTime = AppSettings2.getInstance().getIntPref("upgradeNotifyTime", 0);
		}
		// The time is in whole seconds since the epoch, and 86400 seconds is one day.
		int now = (int) (System.currentTimeMillis() / 1000L);
		if (now - lastUpgradeNotifyTime > 86400) {
			lastUpgradeNotifyTime = now;
			// The timestamp is saved before the result is inspected, so at most one check runs per
			// day whatever the result.
			AppSettings2.getInstance().setIntPref("upgradeNotifyTime", now);
			final int checkResult = AppSettings2.getInstance().getIntPref("lastVerCheckResult", 0);
			// Results 0 and 12 produce no prompt.
			if (checkResult != 0 && checkResult != 12) {
				// The handler is called on the main thread.
				FooApp.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						VersionStatusHandler.handleCheckResult(GalnoNoService.this, checkResult);
					}
				});
			}
		}
	}

	static boolean isActionVisible(GalnoNoService service) {
		return service.actionVisible;
	}

	static void setTouchActive(GalnoNoService service, boolean active) {
		service.touchActive = active;
	}

	static Point computeScreenPoint(GalnoNoService service, int x, int y) {
		return service.getScreenPoint(x, y);
	}

	static CircleAppContainer getAppContainer(GalnoNoService service) {
		return service.appContainer;
	}

	static void setGuideContainer(GalnoNoService service, CircleGuideContainer container) {
		service.guideContainer = container;
	}

	static int[] fetchTopDetectLocation(GalnoNoService service) {
		return service.getTopDetectLocation();
	}

	private void startLooperThread() {
		// Only one looper thread is ever created per service instance.
		if (looperThread == null) {
			looperThread = new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					// workHandler is bound to this thread's looper. Looper.loop blocks for the
					// life of the thread.
					FooApp.workHandler = new Handler();
					Looper.loop();
				}
			};
			looperThread.start();
		}
	}
}
