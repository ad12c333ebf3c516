/*
 * Runs one floating overlay window: the view adds itself to the WindowManager with its own
 * LayoutParams, hosts a plugin's content view plus dialog, menu, internal-UI and bottom
 * containers, and can be sized by dragging two resize icons, collapsed to a small icon, or
 * stretched into a full-screen mode backed by FullScreenActivity. wndParams is the shared state
 * for position, size, flags and window type; methods edit it and then push it through
 * updateWindowLayout, onResume or a remove-and-re-add. Layouts are saved per orientation,
 * separately for the full window and for the icon, and swapped on configuration changes.
 * WndListeners hear about rect, position, visibility and type changes, and one static
 * notification, shared by every instance, offers to restore hidden windows. onFinishInflate must
 * run first, since it builds wndParams and looks up the containers the other methods use.
 */
package com.galnono.android.galnono.ui;

import app.util2.AndroidVersion;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import callback.BackHandler;
import callback.DismissListener;
import callback.DismissListener2;

import callback.StatusCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.BroadcastIntent;
import com.galnono.android.FooInternalUI;
import com.galnono.android.FvNotificationReceiver;
import com.galnono.android.HighlightView;
import com.galnono.android.StoragePaths;
import com.galnono.android.actionmode.FVActionMode;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.fooclasses.ProgressCircleImageView;
import com.galnono.android.galnono.ContentContainerUI;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.FloatWndAnimator;
import com.galnono.android.galnono.GalnoNoMainUI;
import com.galnono.android.galnono.FullScreenActivity;
import com.galnono.android.galnono.WindowCutout;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.widget.FVFloatActionWidget;

import java.util.ArrayList;
import java.util.List;

import app.notify.NotificationWrapper;

import app.theme.ThemeLayoutInflater;

import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.DisplayUtil;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ScreenUtils;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import app.util2.ViewDimens;

import video.player.VideoPlayerPlugin;

import app.drag.DragHost;

import app.web.WebPlugin;

import app.model.FloatWindow;
import app.model.WindowContent;

public class FooFloatWndUI extends DragHost implements FloatWindow {
    /**
     * Shared by all instances: created on the first hide through setWindowVisible(false), then
     * reused and re-posted on every later hide; cancelled and nulled once
     * floatWindowManager.allBusy() reports true on a show or dismiss.
     */
    private static NotificationWrapper restoreNotification;
    /**
     * Persisted count of finished resize gestures. It stops growing at 2, and from then on both
     * resize icons are drawn at 0.15 alpha, both at startup in initAdjustIcons and right after the
     * second gesture.
     */
    private static int wndResizeCount = AppSettings2.getInstance().getIntPref("wnd_resize_ct", 0);
    /**
     * Offsets of the current resize gesture from its down point, after the minimum-size clamp has
     * been applied; only the resize touch listener writes them.
     */
    private int dragDx;
    private int dragDy;
    /**
     * moveTo copies the rect from before each move into normalX/Y/Width/Height when ratio mode is
     * off, or into the alt* set when it is on; exitFullScreen restores whichever set matches
     * wasRatioEnabled.
     */
    private int normalX;
    private int normalY;
    /**
     * Written by hideWindowTemporarily and read by restoreHiddenWindow, so the restore only makes
     * the window visible if it was visible before.
     */
    private boolean wasVisibleBeforeHide;
    private int normalWidth;
    private int normalHeight;
    private int altX;
    private int altY;
    private int altWidth;
    /**
     * Created lazily by getBlurCalculate; applyWindowStyle only tries to clear a blur when this is
     * non-null, that is after some earlier call turned a blur on.
     */
    private BlurHelper blurCalculate;
    private int altHeight;
    /**
     * When set, it replaces the built-in rules: it supplies the minimum size through getSizeLimit
     * and the ratio used by the resize gesture through getMaxFloatRatio.
     */
    FloatWindow.WndSizeLimiter wndSizeLimiter;
    private WindowManager windowManager;
    private WindowContent contentView;
    private FrameLayout windowContainer;
    private FrameLayout contentContainer;
    private View mainBlurTarget;
    private View drawerBlurTarget;
    /**
     * Created on the first addWndListener call. Every notification loop and every removal locks
     * the list, so adds and removals cannot interleave with a walk over it.
     */
    private List<FloatWindow.WndListener> listeners;
    private View.OnClickListener fullScreenClickListener;
    /**
     * Consulted last by handleBack, after every internal container has declined; backClickListener
     * below is consulted first and, when set, decides alone.
     */
    private FloatWindow.BackClickListener extBackClickListener;
    private FloatWindow.BackClickListener backClickListener;
    private Paint borderPaint;
    private FloatWindow.DrawFilter drawFilter;
    /**
     * Position, size, flags, type, orientation and brightness all live here. Editing a field
     * changes nothing on screen until updateWindowLayout, onResume, updateTouchFlags or a
     * remove-and-re-add hands the params to the window manager.
     */
    public WindowManager.LayoutParams wndParams;
    /**
     * Passed through to each AndroidUtils add, remove and update call for this window.
     */
    private boolean forceFloatWindow;
    private FVActionMode.ActionListener actionModeListener;
    private InputMethodManager inputMethodManager;
    private int minWidth;
    private FooUiCreator uiCreator;
    private int minHeight;
    private BlurView mainBlurView;
    /**
     * Each saved layout is an {x, y, width, height} array. These two hold the expanded window's
     * rect per orientation; the two icon arrays below hold the collapsed icon's rect.
     */
    private int[] portraitLayout;
    private BlurView drawerBlurView;
    private int[] landscapeLayout;
    private ImageView adjustSizeIcon;
    private int[] portraitIconLayout;
    private int[] landscapeIconLayout;
    /**
     * windowFlags as they were when updateLayout collapsed the window; setStatusBarVisible puts
     * them back on expand.
     */
    private int flagsBeforeSwitch;
    protected View iconView;
    protected ProgressCircleImageView progressIcon;
    private FrameLayout loadingView;
    /**
     * Snapshot of the window container taken at collapse; cleared when the window expands again or
     * is dismissed.
     */
    private Bitmap cachedThumbnail;
    protected View.OnClickListener iconClickListener;
    /**
     * Filled by backupLayoutParams at collapse and copied back by copyBackupLayout on expand, so
     * the window returns to the rect and flags it had before becoming an icon.
     */
    public WindowManager.LayoutParams backupParams = new WindowManager.LayoutParams();
    /**
     * When false, showWindow never sets FLAG_LAYOUT_IN_SCREEN, even for a full window shown beside
     * other floating windows.
     */
    private boolean supportFlagInScreen = true;
    private FooDlgContainer dialogContainer = null;
    private FooMenuContainer menuContainer = null;
    private FrameLayout bottomUiContainer = null;
    private FrameLayout internalUiContainer = null;
    private ImageView adjustSizeIcon2 = null;
    private FloatWndAnimator openMinHelper = null;
    private boolean adjustSizeIconVisible = true;
    /** false while a plugin (the camera) takes resizing away: touches on the resize icons do nothing. */
    private boolean adjustSizeEnabled = true;
    private boolean showBorder = true;
    /**
     * The smallest horizontal strip of the window kept on screen; moveTo, adjustWindowBounds and
     * setMovable all clamp x so at least this many pixels remain visible.
     */
    private int moveIconWidth = ResourceUtil.getDrawable(R.drawable.float_move).getIntrinsicWidth();
    /**
     * Set when this window hosts the main UI. Such a window skips its own configuration handling,
     * reports its plugin and rect from GalnoNoMainUI and FVMainUIService, and counts as
     * auto-dismissible while partial.
     */
    private boolean usedInMainUi = false;
    /**
     * Set when a full window with hideStatusBarOnFullScreen is hidden; the next
     * setWindowVisible(true) clears it and reopens full screen.
     */
    boolean pendingFullScreenRestore = false;
    StatusCallback visibleListener = null;
    /**
     * Bit set tested with hasFlag. From the code in this class: bit 2 or 4 shows the resize icons,
     * bit 4 also locks the width during a resize, bit 8 makes the window auto-dismissible, and bit
     * 16 dismisses it on an outside touch and turns off the partial-window border.
     */
    private int windowFlags = 0;
    FVFloatActionWidget actionWidget = null;
    boolean focusBorder = false;
    /**
     * -1 means no explicit type; showWindow and refresh then fall back to the overlay type derived
     * from TYPE_PHONE.
     */
    private int windowType = -1;
    /**
     * Set by setCanDrag; when dimBackground is true, dispatchDraw paints one of two fixed colors
     * over the children, chosen by dimDark.
     */
    private boolean dimBackground = false;
    private boolean dimDark = false;
    /**
     * aspectRatio is height divided by width, or -1 for none. ratioEnabled decides whether a
     * resize keeps it; wasRatioEnabled stores that choice across full-screen mode.
     */
    private boolean ratioEnabled = false;
    private float aspectRatio = -1.0F;
    boolean wasRatioEnabled = false;
    /**
     * Set by setWindowAnimation(..., true) and cleared by a user exit from full screen;
     * setWndShowMode(true) re-enters full screen while it stays set.
     */
    boolean fullScreenRequested = false;
    /**
     * The orientation this window last laid itself out for; onScreenConfigChanged compares it with
     * the incoming configuration, so the saved layout is stored under the old orientation before
     * the new one is loaded.
     */
    private boolean portraitMode = true;
    DismissListener2 dismissListener = null;
    int iconResId = 0;
    private boolean hideStatusBarOnFullScreen = false;
    /**
     * True only between a hideWindowTemporarily that actually hid the window and the matching
     * restoreHiddenWindow.
     */
    private boolean hiddenTemporarily = false;
    /**
     * Runs setLandscapeOrientation unless runnableGuard is off and the window is in portrait mode;
     * setWindowGravity turns the guard on so the call always goes through.
     */
    Runnable landscapeRunnable = new Runnable() {
        @Override
        public void run() {
            if (!runnableGuard && portraitMode) {
                return;
            }
            setLandscapeOrientation();
        }
    };
    /**
     * Mirror of landscapeRunnable: it is skipped only when the guard is off and the window is
     * already in landscape mode.
     */
    Runnable reversePortraitRunnable = new Runnable() {
        @Override
        public void run() {
            if (!runnableGuard && !portraitMode) {
                return;
            }
            setReversePortraitOrientation();
        }
    };
    /**
     * Set by setWindowGravity and cleared by onPause.
     */
    boolean runnableGuard = false;
    /**
     * Cleared whenever setAutoDismiss(false) runs; otherwise only setRestoreMainWindowOnDismiss
     * changes it.
     */
    private boolean restoreMainOnDismiss = false;

    public FooFloatWndUI(Context context, AttributeSet set) {
        super(context, set);
    }

    /**
     * A window counts as a video window when its plugin is the video player, or is the web plugin
     * with a page loaded; no plugin means false.
     */
    private boolean isVideoWindow() {
        PluginBase plugin = getCurrentWindowPlugin();
        return plugin != null && ((plugin instanceof VideoPlayerPlugin) || (plugin instanceof WebPlugin && ((WebPlugin) plugin).hasLoadedPage()));
    }

    /**
     * Sets the touch and layout flags for the current mode. A full-screen window gets in-screen
     * layout without outside-touch reports; a partial one watches outside touches, which
     * dispatchTouchEvent reacts to, and may extend past the screen edges. With refresh false the
     * params change but are not applied yet.
     */
    private void updateTouchFlags(boolean refresh) {
        if (isRefreshable()) {
            WindowManager.LayoutParams layoutParams = this.wndParams;
            // -262145 is ~262144: clears FLAG_WATCH_OUTSIDE_TOUCH (0x40000) and sets
            // FLAG_LAYOUT_IN_SCREEN (0x100).
            layoutParams.flags = (layoutParams.flags & -262145) | 256;
            this.wndParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        } else {
            WindowManager.LayoutParams layoutParams3 = this.wndParams;
            // The reverse of the branch above: the outside-touch bit is set and the in-screen bit
            // cleared.
            layoutParams3.flags = (layoutParams3.flags | 262144) & -257;
            this.wndParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }
        if (refresh) {
            AndroidUtils.updateViewInternal(this.windowManager, this, this.wndParams, this.forceFloatWindow);
        }
    }

    /**
     * Removes one handler from the list kept in internalUiContainer's tag; a missing tag means no
     * handler was ever added and nothing happens.
     */
    private void removeBackHandler(BackHandler handler) {
        Object tag = internalUiContainer.getTag();
        if (tag == null) {
            return;
        }
        ArrayList backHandlerList = (ArrayList) tag;
        backHandlerList.remove(handler);
        internalUiContainer.setTag(backHandlerList);
    }

    /**
     * Loads the expanded layout saved for the current orientation into wndParams without applying
     * it. With nothing saved for that orientation it falls back to
     * setDefaultPluginWindowLP(false), which also sets portraitMode from the screen shape.
     */
    private void applySavedLayout() {
        int[] layout;
        if (DisplayUtil.isPortrait()) {
            layout = portraitLayout;
        } else {
            layout = landscapeLayout;
        }
        if (layout == null) {
            setDefaultPluginWindowLP(false);
            return;
        }
        wndParams.x = layout[0];
        wndParams.y = layout[1];
        wndParams.width = layout[2];
        wndParams.height = layout[3];
    }

    /**
     * Counterpart of backupLayoutParams; on API 28 and later the display-cutout mode is restored
     * as well.
     */
    private void copyBackupLayout() {
        wndParams.width = backupParams.width;
        wndParams.height = backupParams.height;
        wndParams.x = backupParams.x;
        wndParams.y = backupParams.y;
        wndParams.flags = backupParams.flags;
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.P) {
            WindowCutout.setCutoutMode(wndParams, backupParams.layoutInDisplayCutoutMode);
        }
    }

    /**
     * Stores the icon rect for one orientation. The array is created on first use and overwritten
     * in place afterwards, so a reference earlier returned by getSavedIconPosInfo keeps seeing the
     * latest values.
     */
    private void saveIconLayout(boolean portrait) {
        if (portrait) {
            int[] layout = portraitIconLayout;
            if (layout == null) {
                int[] newLayout = new int[4];
                newLayout[0] = wndParams.x;
                newLayout[1] = wndParams.y;
                newLayout[2] = wndParams.width;
                newLayout[3] = wndParams.height;
                portraitIconLayout = newLayout;
                return;
            }
            layout[0] = wndParams.x;
            layout[1] = wndParams.y;
            layout[2] = wndParams.width;
            layout[3] = wndParams.height;
            return;
        }
        int[] layout = landscapeIconLayout;
        if (layout == null) {
            int[] newLayout = new int[4];
            newLayout[0] = wndParams.x;
            newLayout[1] = wndParams.y;
            newLayout[2] = wndParams.width;
            newLayout[3] = wndParams.height;
            landscapeIconLayout = newLayout;
            return;
        }
        layout[0] = wndParams.x;
        layout[1] = wndParams.y;
        layout[2] = wndParams.width;
        layout[3] = wndParams.height;
    }

    /**
     * Same storage scheme as saveIconLayout, for the expanded window's rect; arrays handed in
     * through setSavedPosInfo are overwritten in place.
     */
    private void saveLayout(boolean portrait) {
        if (portrait) {
            int[] layout = portraitLayout;
            if (layout == null) {
                int[] newLayout = new int[4];
                newLayout[0] = wndParams.x;
                newLayout[1] = wndParams.y;
                newLayout[2] = wndParams.width;
                newLayout[3] = wndParams.height;
                portraitLayout = newLayout;
                return;
            }
            layout[0] = wndParams.x;
            layout[1] = wndParams.y;
            layout[2] = wndParams.width;
            layout[3] = wndParams.height;
            return;
        }
        int[] layout = landscapeLayout;
        if (layout == null) {
            int[] newLayout = new int[4];
            newLayout[0] = wndParams.x;
            newLayout[1] = wndParams.y;
            newLayout[2] = wndParams.width;
            newLayout[3] = wndParams.height;
            landscapeLayout = newLayout;
            return;
        }
        layout[0] = wndParams.x;
        layout[1] = wndParams.y;
        layout[2] = wndParams.width;
        layout[3] = wndParams.height;
    }

    /**
     * Copies rect, flags and cutout mode into backupParams; only the fields copyBackupLayout reads
     * back are saved.
     */
    private void backupLayoutParams() {
        backupParams.width = wndParams.width;
        backupParams.height = wndParams.height;
        backupParams.x = wndParams.x;
        backupParams.y = wndParams.y;
        backupParams.flags = wndParams.flags;
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.P) {
            WindowCutout.setCutoutMode(backupParams, wndParams.layoutInDisplayCutoutMode);
        }
    }

    /**
     * Applies a finished resize gesture. x is kept but clamped, e.g. width 600 and x -550 leave
     * only 50 px visible, less than a 96 px move icon, so x becomes 96 - 600 = -504. If the top is
     * within touch slop of 0 and the bottom plus the top bar height reaches the screen height, the
     * window takes the full height. Otherwise the height is cut to stay above the bottom bar. Any
     * width under 50 or height of 50 or less becomes -1 (MATCH_PARENT) with a 0 offset. Listeners
     * are told and the params applied.
     */
    private void adjustWindowBounds(int y, int width, int height) {
        if (wndParams.y < 0) {
            wndParams.y = 0;
        }
        Point screenSize = FooApp.WebWidgetHelper.getScreenSize(false);
        wndParams.width = width;
        int x = wndParams.x;
        // keep at least the move icon's width of the window on screen
        if (x < 0 && width + x < moveIconWidth) {
            wndParams.x = moveIconWidth - width;
        } else if (x > screenSize.x - moveIconWidth) {
            wndParams.x = screenSize.x - moveIconWidth;
        }
        int topBarHeight = FooApp.WebWidgetHelper.getNavBarHeight(true);
        // getNavBarHeight(true) is added here because the gesture's y was measured after that same
        // height was subtracted in the touch listener.
        int bottom = height + y + topBarHeight;
        if (Math.abs(y) < ViewDimens.getTouchSlop()
                && (Math.abs(bottom - screenSize.y) < ViewDimens.getTouchSlop() || bottom - screenSize.y > 0)) {
            // dragged to cover the whole screen height
            wndParams.y = 0;
            wndParams.height = -1;
        } else {
            int bottomBarHeight = FooApp.WebWidgetHelper.getNavBarHeight(false);
            if (y + height > screenSize.y - bottomBarHeight) {
                wndParams.height = screenSize.y - bottomBarHeight - y;
                wndParams.y = y;
            } else {
                wndParams.height = height;
                wndParams.y = y;
            }
        }
        if (wndParams.width != -1 && wndParams.width < 50) {
            wndParams.x = 0;
            wndParams.width = -1;
        }
        if (wndParams.height != -1 && wndParams.height <= 50) {
            wndParams.y = 0;
            wndParams.height = -1;
        }
        notifyWindowChanged();
        updateWindowLayout(true);
    }

    /**
     * The content intent targets FvNotificationReceiver with restore_window set; the wrapper is
     * built once and update() re-posts it on each hide.
     */
    private static void showRestoreNotification() {
        if (restoreNotification == null) {
            restoreNotification = new NotificationWrapper(FooApp.context, 601);
            restoreNotification.setContentText(ResourceUtil.getString(R.string.action_click) + "-" + ResourceUtil.getString(R.string.action_restore));
            restoreNotification.setTitle(ResourceUtil.getString(R.string.menu_float) + StoragePaths.separator + ResourceUtil.getString(R.string.app_hidden));
            restoreNotification.setOngoing(false);
            restoreNotification.setSmallIcon(R.drawable.foo_icon);
            restoreNotification.setNoClear(true);
            Intent intent = new Intent(FooApp.context, FvNotificationReceiver.class);
            intent.putExtra("restore_window", true);
            restoreNotification.setContentIntent(intent, false);
        }
        restoreNotification.update();
    }

    /**
     * Inside the app's own activity, file or video-player modes with a windowPlugin set, the
     * plugin's onAttached replaces launching FullScreenActivity. On the lock screen the drawer is
     * closed after the launch.
     */
    private void openFullScreen() {
        if (FooApp.galnonoActivity || FooApp.isFvFile || FooApp.isFvVideoPlayer) {
            if (FooApp.windowPlugin != null) {
                FooApp.windowPlugin.onAttached(this);
                return;
            }
        }
        Intent intent = new Intent();
        intent.setClassName(FooApp.context.getPackageName(), FullScreenActivity.class.getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        AndroidUtils.startActivitySafe(FooApp.context, intent);
        if (ScreenUtils.isKeyguardLocked()) {
            FooApp.WebWidgetHelper.closeDrawer();
        }
    }

    /**
     * Same mode test as openFullScreen: the plugin's onDetached replaces the STOP_FULLSCREEN
     * broadcast.
     */
    private void closeFullScreen() {
        if (FooApp.galnonoActivity || FooApp.isFvFile || FooApp.isFvVideoPlayer) {
            if (FooApp.windowPlugin != null) {
                FooApp.windowPlugin.onDetached();
                return;
            }
        }
        BroadcastIntent intent = new BroadcastIntent("com.galnono.android.intent.STOP_FULLSCREEN");
        FooApp.context.sendBroadcast(intent);
        if (ScreenUtils.isKeyguardLocked()) {
            FooApp.WebWidgetHelper.closeDrawer();
        }
    }

    /**
     * Sets the window alpha for the new auto-dismiss state. A partial video window uses the
     * video_window_alpha preference, e.g. 30 gives (100 - 30) / 100 = 0.7, and returns before
     * touching the icons. Otherwise a partial non-video window that is losing auto-dismiss gets
     * FVMainUIService.windowAlpha, and every other case gets 1. The resize icons get visibility 0
     * only when bDismiss is true and bit 2 or 4 is set, and 4 in every other case.
     */
    private void updateAlphaAndIcons(boolean bDismiss) {
        boolean isVideoWnd;
        int showIcon;
        if (!isRefreshable() && isVideoWindow()) {
            isVideoWnd = true;
        } else {
            isVideoWnd = false;
        }
        if (isVideoWnd) {
            int videoAlpha = AppSettings2.getInstance().getIntPref("video_window_alpha", 0);
            setAlpha((float) (100 - videoAlpha) / 100.0f);
            return;
        }
        if (!bDismiss && !isRefreshable() && !isVideoWindow()) {
            showIcon = 1;
        } else {
            showIcon = 0;
        }
        float alphaValue;
        if (showIcon != 0) {
            alphaValue = FVMainUIService.windowAlpha;
        } else {
            alphaValue = 1.0f;
        }
        setAlpha(alphaValue);
        if (!bDismiss || (!hasFlag(2) && !hasFlag(4))) {
            if (adjustSizeIcon != null) {
                AndroidUtils.setVisibilitySafe(adjustSizeIcon, 4);
            }
            if (adjustSizeIcon2 != null) {
                AndroidUtils.setVisibilitySafe(adjustSizeIcon2, 4);
            }
        } else {
            if (adjustSizeIcon != null) {
                AndroidUtils.setVisibilitySafe(adjustSizeIcon, 0);
            }
            if (adjustSizeIcon2 != null) {
                AndroidUtils.setVisibilitySafe(adjustSizeIcon2, 0);
            }
        }
    }

    /**
     * -1 stands for no ratio; the resize code only applies ratios above 0.
     */
    private float getDefaultAspectRatio() {
        if (ratioEnabled) {
            return aspectRatio;
        }
        return -1;
    }

    /**
     * Minimum width and height for a resize gesture. Without a limiter the width is 6/11 of the
     * shorter screen side and the height 9/16 of that, e.g. on a 1080 x 2340 screen 1080 * 6 / 11
     * = 589 and 589 * 9 / 16 = 331.
     */
    private int[] getWndSizeLimit() {
        if (this.wndSizeLimiter != null) {
            return this.wndSizeLimiter.getSizeLimit();
        }
        Point screenSize = FooApp.WebWidgetHelper.getScreenSize(false);
        int wndMinSize = (Math.min(screenSize.y, screenSize.x) * 6) / 11;
        return new int[]{wndMinSize, (wndMinSize * 9) / 16};
    }

    /**
     * Pushes a handler onto the list kept in internalUiContainer's tag; handleBack reads the last
     * entry, so the newest internal UI is asked first.
     */
    private void addBackHandler(BackHandler handler) {
        Object tag = internalUiContainer.getTag();
        ArrayList backHandlerList = (tag == null) ? new ArrayList() : (ArrayList) tag;
        backHandlerList.add(handler);
        internalUiContainer.setTag(backHandlerList);
    }

    // accessors for the dismiss and drag helpers of this window
    static FrameLayout getInternalUiContainer(FooFloatWndUI w) {
        return w.internalUiContainer;
    }

    /**
     * Removes the given internal UI from the back-handler list by way of removeBackHandler.
     */
    static void removeTagListener(FooFloatWndUI w, FooInternalUI ui) {
        w.removeBackHandler(ui);
    }

    static WindowManager getWindowManagerOf(FooFloatWndUI w) {
        return w.windowManager;
    }

    static boolean isForceFloat(FooFloatWndUI w) {
        return w.forceFloatWindow;
    }

    private static void dismissRestoreNotification() {
        if (restoreNotification != null) {
            restoreNotification.cancel();
            restoreNotification = null;
        }
    }

    /**
     * Both resize icons must have been found by initAdjustIcons before this runs. In the app's
     * activity, file and video-player modes the icons stay invisible whatever is asked.
     */
    private void setAdjustSizeIconVisibilityInner(boolean visible) {
        boolean showIcon = visible && !FooApp.galnonoActivity && !FooApp.isFvFile && !FooApp.isFvVideoPlayer;
        adjustSizeIcon.setVisibility(showIcon ? View.VISIBLE : View.INVISIBLE);
        adjustSizeIcon2.setVisibility(showIcon ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The window starts as MATCH_PARENT wide and WRAP_CONTENT high with the overlay type derived
     * from TYPE_PHONE; showWindow later decides the final type.
     */
    private void initWindowParams() {
        wndParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE), 17039904, -2);
        wndParams.softInputMode = 32;
        // All position math in this class treats x and y as offsets from
        // the screen's top-left corner.
        wndParams.gravity = Gravity.TOP | Gravity.LEFT;
    }

    /**
     * Switches the window between its interactive state (bDismiss true) and its passive one. The
     * window manager first hides or shows the other windows, then alpha and resize icons are
     * updated. Only when FLAG_NOT_FOCUSABLE actually has to change are the params re-applied.
     * Listeners hear the new state, and the icons follow it if they are enabled. Returns true only
     * when bDismiss is true and showScreenshotOverlay raised the window to the top.
     */
    @Override
    public boolean setAutoDismiss(boolean bDismiss) {
        // The border setting is read again on every call, so a changed preference shows up at the
        // next focus change.
        showBorder = AppSettings2.getInstance().getBoolean("float_window_show_border", false);
        if (!bDismiss) {
            restoreMainOnDismiss = false;
        }
        FooApp.floatWindowManager.hideOthers(this, bDismiss);
        updateAlphaAndIcons(bDismiss);
        if (!bDismiss) {
            if ((wndParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                wndParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                AndroidUtils.updateViewSafe(windowManager, this, wndParams);
            }
            if (listeners != null) {
                synchronized (listeners) {
                    for (FloatWindow.WndListener listener : listeners) {
                        listener.onVisibilityChanged(false);
                    }
                }
            }
            if (adjustSizeIconVisible) {
                setAdjustSizeIconVisibilityInner(false);
            }
            invalidate();
        } else {
            if ((wndParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0) {
                wndParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                AndroidUtils.updateViewSafe(windowManager, this, wndParams);
            }
            if (listeners != null) {
                synchronized (listeners) {
                    for (FloatWindow.WndListener listener : listeners) {
                        listener.onVisibilityChanged(true);
                    }
                }
            }
            if (adjustSizeIconVisible) {
                setAdjustSizeIconVisibilityInner(true);
            }
            invalidate();
        }
        if (!bDismiss || !showScreenshotOverlay(false)) {
            return false;
        }
        return true;
    }

    public boolean isRestoreMainWindow() {
        return restoreMainOnDismiss;
    }

    /**
     * Only the bottom overlay container is emptied and hidden; the content view and the other
     * containers are left as they are.
     */
    @Override
    public void recycle() {
        this.bottomUiContainer.removeAllViews();
        this.bottomUiContainer.setVisibility(View.GONE);
    }

    /**
     * True while a view added through addContentView covers the bottom of the window; recycle
     * hides it.
     */
    public boolean isOverlayShown() {
        return this.bottomUiContainer.getVisibility() == View.VISIBLE;
    }

    @Override
    public void addContentView(View view, FrameLayout.LayoutParams layoutParams) {
        // A view can have only one parent, so it is detached from any earlier parent before being
        // added here.
        AndroidUtils.removeFromParent(view);
        this.bottomUiContainer.addView(view, layoutParams);
        this.bottomUiContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Raises this window above the others without a visible flicker, and does nothing in the app's
     * own modes or when this is already the top window. A bitmap of the window is added as a
     * separate window with the same params. After 300 ms setPinned(true) removes and re-adds this
     * window and brings it to the front, and after 500 ms the snapshot window is removed, so the
     * re-add happens while the snapshot still covers the spot. Returns true when the sequence was
     * started.
     */
    public boolean showScreenshotOverlay(boolean showOnUIThread) {
        if (!(FooApp.galnonoActivity || FooApp.isFvFile || FooApp.isFvVideoPlayer || FooApp.floatWindowManager.getTopWindow() == this)) {
            final Bitmap bmp = ImageUtils.createViewBitmap(this);
            final ImageView imageView = new ImageView(FooApp.context);
            imageView.setImageBitmap(bmp);
            final ImageView finalImageView = imageView;
            final boolean finalShowOnUIThread = showOnUIThread;
            // cover the window with its snapshot while it is re-added on top
            AndroidUtils.addViewToWindow(windowManager, finalImageView, wndParams);
            FooApp.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FooFloatWndUI.this.setPinned(true);
                    // Only this flag decides whether setAutoDismiss(true) runs again once the
                    // window has been raised.
                    if (finalShowOnUIThread) {
                        FooFloatWndUI.this.setAutoDismiss(true);
                    }
                }
            }, 300);
            FooApp.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AndroidUtils.removeViewSafe(windowManager, finalImageView);
                }
            }, 500);
            return true;
        }
        return false;
    }

    /**
     * Below API 17 nothing happens. Turning a blur on blurs internalUiContainer while it is
     * visible and mainBlurTarget otherwise; the drawer blur is only touched when blurMain is
     * false. Turning it off hides a view only if it is visible, and exceptions are logged instead
     * of thrown.
     */
    @Override
    public void applyWindowStyle(boolean blurBg, boolean blurMain, boolean blurDrawer, float blurRadius) {
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                if (blurBg) {
                    if (blurMain) {
                        if (this.mainBlurView != null) {
                            this.mainBlurView.setBlurCalculate(getBlurCalculate());
                            if (this.internalUiContainer.getVisibility() == View.VISIBLE) {
                                this.mainBlurView.updateBlur(true, this.internalUiContainer, blurRadius);
                            } else {
                                this.mainBlurView.updateBlur(true, this.mainBlurTarget, blurRadius);
                            }
                            this.mainBlurView.setVisibility(View.VISIBLE);
                        }
                    } else if (blurDrawer && this.drawerBlurView != null) {
                        this.drawerBlurView.setBlurCalculate(getBlurCalculate());
                        this.drawerBlurView.updateBlur(true, this.drawerBlurTarget, blurRadius);
                        this.drawerBlurView.setVisibility(View.VISIBLE);
                    }
                } else if (this.blurCalculate != null) {
                    if (blurMain) {
                        if (this.mainBlurView.getVisibility() == View.VISIBLE) {
                            this.mainBlurView.updateBlur(false, null, blurRadius);
                            this.mainBlurView.setVisibility(View.INVISIBLE);
                        }
                    } else if (blurDrawer && this.drawerBlurView.getVisibility() == View.VISIBLE) {
                        this.drawerBlurView.updateBlur(false, null, blurRadius);
                        this.drawerBlurView.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Exception e) {
                LogUtil.logErrorForceThrowable("FooFloatWndUI -> setBlur() Exception:", e.getMessage(), e);
            }
        }
    }

    /**
     * Re-applies the window state to the shown plugin's action bar: actions are enabled only for a
     * partial window. getCurrentWindowPlugin can return null; the catch covers that and any plugin
     * failure.
     */
    public void refreshView() {
        try {
            getCurrentWindowPlugin().getActionHandler().setVisible(!isRefreshable());
        } catch (Exception e) {
        }
    }

    /**
     * refreshView, then the WndListeners are told the window's rect. With hideStatusBarOnFullScreen,
     * every call opens FullScreenActivity for a full window and closes it for a partial one.
     */
    public void notifyWindowChanged() {
        refreshView();
        if (listeners != null) {
            synchronized (listeners) {
                for (FloatWindow.WndListener listener : listeners) {
                    listener.onRectChanged(wndParams.x, wndParams.y, wndParams.width, wndParams.height);
                }
            }
        }
        if (hideStatusBarOnFullScreen) {
            if (isRefreshable()) {
                openFullScreen();
            } else {
                closeFullScreen();
            }
        }
        // Dialog widths depend on the window size, so they are recomputed after every rect change.
        if (dialogContainer != null) {
            dialogContainer.updateDialogWidths();
        }
    }

    /**
     * Modal means visible, with params present and bit 8 of the flags clear; drawContent then
     * paints the focused border color.
     */
    @Override
    public boolean isModal() {
        if (!isBusy() || this.wndParams == null || (8 & this.wndParams.flags) != 0) {
            return false;
        }
        return true;
    }

    /**
     * A listener that was never added, or a list never created, leaves everything unchanged.
     */
    @Override
    public void removeWndListener(FloatWindow.WndListener l) {
        if (listeners != null) {
            synchronized (listeners) {
                listeners.remove(l);
            }
        }
    }

    /**
     * Means only that this view's own visibility is VISIBLE; INVISIBLE from
     * setWindowVisible(false) makes it false.
     */
    @Override
    public boolean isBusy() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Undoes hideWindowTemporarily once; later calls do nothing until the window is hidden that
     * way again.
     */
    public void restoreHiddenWindow() {
        if (this.hiddenTemporarily) {
            this.hiddenTemporarily = false;
            setWindowVisible(this.wasVisibleBeforeHide);
        }
    }

    @Override
    public boolean isOpenMinRunning() {
        if (openMinHelper != null) {
            return openMinHelper.isRunning();
        }
        return false;
    }

    /**
     * Loads the icon rect saved for the current orientation. With none saved, the window manager's
     * next icon position and a square of plugin_float_icon_size are used, and that rect is saved
     * right away, so the next call finds it.
     */
    public void restoreIconLayout() {
        int[] layout;
        if (DisplayUtil.isPortrait()) {
            layout = portraitIconLayout;
        } else {
            layout = landscapeIconLayout;
        }
        if (layout != null) {
            wndParams.x = layout[0];
            wndParams.y = layout[1];
            wndParams.width = layout[2];
            wndParams.height = layout[3];
        } else {
            int[] pos = FooApp.floatWindowManager.getPositions();
            wndParams.x = pos[0];
            wndParams.y = pos[1];
            wndParams.width = wndParams.height = (int) ResourceUtil.getDimension2(R.dimen.plugin_float_icon_size);
            saveIconLayout(DisplayUtil.isPortrait());
        }
    }

    /**
     * Expands the collapsed icon back into a window. The icon rect is saved first, then the
     * full-screen rect (visible true) or the saved orientation layout is applied through onResume.
     * After that the flags from before the collapse return and copyBackupLayout replaces rect and
     * flags with the values backed up at collapse, which the second onResume applies. An
     * auto-dismissible window is raised, or brought to the front if already on top, and made
     * interactive; the plugin is resumed.
     */
    @Override
    public void setStatusBarVisible(boolean visible) {
        cachedThumbnail = null;
        iconView.setVisibility(View.GONE);
        windowContainer.setVisibility(View.VISIBLE);
        saveIconLayout(DisplayUtil.isPortrait());
        if (visible) {
            wndParams.x = 0;
            wndParams.y = 0;
            wndParams.width = -1;
            wndParams.height = -1;
            wndParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        } else {
            applySavedLayout();
            wndParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }
        // Collapse set this flag for the icon; an expanded window drops it again.
        wndParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        onResume();
        setFlags(flagsBeforeSwitch);
        copyBackupLayout();
        onResume();
        if (isAutoDismissible()) {
            if (FooApp.floatWindowManager.getTopWindow() != this) {
                setPinned(true);
            } else {
                FooApp.floatWindowManager.bringWindowToFront(this, false);
            }
            setAutoDismiss(true);
        }
        PluginBase plugin = getCurrentWindowPlugin();
        if (plugin != null) {
            plugin.onResume();
            if (isRefreshable() && hideStatusBarOnFullScreen) {
                openFullScreen();
            }
        }
    }

    /**
     * Does nothing unless FLAG_FULLSCREEN is set. The ratio mode saved on entry is restored along
     * with the matching saved rect, and the STOP_FULLSCREEN broadcast closes the helper activity.
     * Only a user exit clears fullScreenRequested; an automatic one from setWndShowMode keeps it,
     * so the window can go full screen again later.
     */
    @Override
    public void exitFullScreen(boolean byUser) {
        if (byUser) {
            this.fullScreenRequested = false;
        }
        int flags = this.wndParams.flags;
        if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            if (this.wasRatioEnabled) {
                this.ratioEnabled = true;
            }
            this.wndParams.flags = flags & -1025;
            if (this.wasRatioEnabled) {
                this.wndParams.x = this.altX;
                this.wndParams.y = this.altY;
                this.wndParams.width = this.altWidth;
                this.wndParams.height = this.altHeight;
            } else {
                this.wndParams.x = this.normalX;
                this.wndParams.y = this.normalY;
                this.wndParams.width = this.normalWidth;
                this.wndParams.height = this.normalHeight;
            }
            updateWindowLayout(true);
            BroadcastIntent intent = new BroadcastIntent("com.galnono.android.intent.STOP_FULLSCREEN");
            FooApp.context.sendBroadcast(intent);
            if (ScreenUtils.isKeyguardLocked()) {
                FooApp.WebWidgetHelper.closeDrawer();
            }
        }
    }

    /**
     * Expands the window only while it is collapsed to its icon.
     */
    public void restoreIconIfShown() {
        if (isFullScreen()) {
            setStatusBarVisible(false);
        }
    }

    /** True when refresh() would switch the window type: it differs from windowType, or from the overlay type. */
    @Override
    public boolean needsRefresh() {
        return wndParams != null && wndParams.type != (this.windowType == -1 ? AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE) : this.windowType);
    }

    /**
     * A window's type cannot change once it is added, so a switch takes a remove and re-add.
     * Returns early when the type already matches the target: windowType if set, else the TYPE_PHONE
     * overlay type. Only attached windows are touched. Listeners receive the new type.
     */
    @Override
    public void refresh() {
        if (wndParams != null) {
            // Both conditions hold when the current type already equals the target: windowType
            // when one is set, else the overlay type.
            if (this.windowType != -1 || wndParams.type == AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE)) {
                if (this.windowType == -1 || wndParams.type == this.windowType) {
                    return;
                }
            }
            if (isAttachedToWindow()) {
                wndParams.type = this.windowType == -1 ? AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE) : this.windowType;
                hideInputMethod();
                AndroidUtils.removeViewImmediateInternal(windowManager, this, forceFloatWindow);
                AndroidUtils.addViewWithFlag(windowManager, this, wndParams, forceFloatWindow);
                if (listeners != null && listeners.size() > 0) {
                    synchronized (listeners) {
                        for (FloatWindow.WndListener listener : listeners) {
                            listener.onGravityChanged(wndParams.type);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the current wndParams to the window without changing them.
     */
    @Override
    public void onResume() {
        AndroidUtils.updateViewInternal(windowManager, this, wndParams, forceFloatWindow);
    }

    /**
     * Clearing the guard makes the orientation runnables respect portraitMode again; clearContent
     * then releases any orientation this window forced.
     */
    @Override
    public void onPause() {
        runnableGuard = false;
        clearContent();
    }

    /**
     * Hides the window only while it is collapsed to its icon and visible, and records that, so
     * restoreHiddenWindow brings back just what this call hid.
     */
    public void hideWindowTemporarily() {
        if (isFullScreen()) {
            this.wasVisibleBeforeHide = isBusy();
            if (this.wasVisibleBeforeHide) {
                this.hiddenTemporarily = true;
                setWindowVisible(false);
            }
        }
    }

    /**
     * Reports usedInMainUi.
     */
    @Override
    public boolean isPinned() {
        return this.usedInMainUi;
    }

    /**
     * Only stores the two values read by dispatchDraw and requests a redraw.
     */
    @Override
    public void setCanDrag(boolean dimDrag, boolean removeFromParent) {
        this.dimBackground = dimDrag;
        this.dimDark = removeFromParent;
        invalidate();
    }

    /**
     * Main-UI windows skip all of this. Others pass the change to the content first. For a partial
     * window, when the orientation changes from what portraitMode holds, the current rect is saved
     * under the old orientation, the rect for the new one is loaded and applied, and portraitMode
     * flips. Collapsed icons follow the same steps with the icon layouts. A full window only
     * updates portraitMode.
     */
    @Override
    public void onScreenConfigChanged(Configuration configuration) {
        if (!usedInMainUi) {
            if (contentView != null) {
                contentView.onConfigurationChanged2(configuration, true);
            }
            if (!isRefreshable()) {
                if (isFullScreen()) {
                    if (portraitMode) {
                        // The layout is only swapped when the incoming orientation differs from
                        // portraitMode, so repeated callbacks for one rotation save and load only
                        // once.
                        if (configuration.orientation == 2) {
                            saveIconLayout(true);
                            restoreIconLayout();
                            updateWindowLayout(true);
                            portraitMode = false;
                        }
                    } else if (configuration.orientation != 2) {
                        saveIconLayout(false);
                        restoreIconLayout();
                        updateWindowLayout(true);
                        portraitMode = true;
                    }
                } else if (portraitMode) {
                    if (configuration.orientation == 2) {
                        saveLayout(true);
                        applySavedLayout();
                        updateWindowLayout(true);
                        portraitMode = false;
                    }
                } else if (configuration.orientation != 2) {
                    saveLayout(false);
                    applySavedLayout();
                    updateWindowLayout(true);
                    portraitMode = true;
                }
            } else {
                portraitMode = configuration.orientation != 2;
            }
        }
    }

    /**
     * The arrays are kept by reference, and later saveLayout calls write into them; the layout for
     * the current orientation is loaded at once but not applied.
     */
    public void setSavedPosInfo(int[] portraitLayout, int[] landscapeLayout) {
        this.portraitLayout = portraitLayout;
        this.landscapeLayout = landscapeLayout;
        applySavedLayout();
    }

    @Override
    public void minimize() {
        updateLayout();
    }

    /**
     * Collapses the window into its icon; an already collapsed window is left alone. The rect is
     * backed up and snapshotted, the icon drawable and theme color are set, and a click on the
     * icon expands the window again. An auto-dismissible window loses bit 8 and becomes passive. A
     * touch listener gets the action dialog, the expanded layout is saved before the icon layout
     * replaces it, and the containers swap visibility.
     */
    @Override
    public void updateLayout() {
        if (!isFullScreen()) {
            backupLayoutParams();
            cachedThumbnail = ImageUtils.createViewBitmap(this.windowContainer);
            // iconResId 0 means no icon was set through setWindowIconDrawable, so the default
            // circle drawable and its theme color are used.
            progressIcon.setImageDrawable(ResourceUtil.getDrawable(iconResId == 0 ? R.drawable.foo_circle_result : iconResId));
            progressIcon.setEnableThemeBitmapBg(true);
            progressIcon.setBgByTheme(true, ThemeColorMap.getThemeColor(iconResId != 0 ? iconResId : R.drawable.foo_circle_result));
            iconClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FooFloatWndUI.this.setStatusBarVisible(false);
                }
            };
            // Saved before bit 8 is cleared, so expanding restores the full original flags.
            flagsBeforeSwitch = windowFlags;
            if (isAutoDismissible()) {
                setFlags(windowFlags & -9);
                setAutoDismiss(false);
            }
            // A one-slot array lets the dialog task record that it ran while FloatDragListener,
            // which gets the same array, can read it.
            final boolean[] dialogShown = new boolean[]{false};
            final Runnable showDialogTask = new Runnable() {
                @Override
                public void run() {
                    dialogShown[0] = true;
                    final ChoiceDialog dialog = new ChoiceDialog(FooApp.context, FooApp.uiCreator);
                    final List items = new ArrayList();
                    final String closeStr = ResourceUtil.getString(R.string.action_close);
                    final String closeCurrent = closeStr + StoragePaths.separator + ResourceUtil.getString(R.string.current_float_window);
                    final String hideCurrent = ResourceUtil.getString(R.string.action_hide) + StoragePaths.separator + ResourceUtil.getString(R.string.current_float_window);
                    final String maximize = ResourceUtil.getString(R.string.maximize);
                    final String closeAllWnd = ResourceUtil.getString(R.string.action_close) + StoragePaths.separator + ResourceUtil.getString(R.string.all_float_window);
                    final String hideAllWnd = ResourceUtil.getString(R.string.action_hide) + StoragePaths.separator + ResourceUtil.getString(R.string.all_float_window);
                    final String closeAllWnd2 = ResourceUtil.getString(R.string.action_close) + StoragePaths.separator + ResourceUtil.getString(R.string.all_window);
                    // Closing the current window is always offered; the other five entries need
                    // isTaskWindow, which returns false in this class.
                    items.add(closeCurrent);
                    if (FooFloatWndUI.this.isTaskWindow()) {
                        items.add(hideCurrent);
                        items.add(maximize);
                        items.add(closeAllWnd);
                        items.add(hideAllWnd);
                        items.add(closeAllWnd2);
                    }
                    dialog.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            dialog.dismiss();
                            // The choice is matched by its display text, so each label above must
                            // differ from the others.
                            String selected = (String) items.get(which);
                            if (closeCurrent.equals(selected)) {
                                FooFloatWndUI.this.dismiss();
                            } else if (hideCurrent.equals(selected)) {
                                FooFloatWndUI.this.setWindowVisible(false);
                            } else if (maximize.equals(selected)) {
                                FooFloatWndUI.this.setStatusBarVisible(false);
                                if (!FooFloatWndUI.this.isRefreshable()) {
                                    FooFloatWndUI.this.notifyResumed();
                                }
                            } else if (closeAllWnd.equals(selected)) {
                                FooApp.floatWindowManager.dismissAll();
                            } else if (hideAllWnd.equals(selected)) {
                                FooApp.floatWindowManager.setAllVisible(false);
                            } else if (closeAllWnd2.equals(selected)) {
                                FooApp.context.sendBroadcast(new BroadcastIntent("android.intent.action.CLOSE_ALL_WINDOW"));
                            }
                        }
                    });
                    dialog.setShowRadio(false);
                    dialog.show();
                }
            };
            iconView.setOnTouchListener(new FloatDragListener(this, dialogShown, showDialogTask));
            // The expanded rect is saved before restoreIconLayout overwrites wndParams with the
            // icon rect.
            saveLayout(DisplayUtil.isPortrait());
            restoreIconLayout();
            iconView.setVisibility(View.VISIBLE);
            windowContainer.setVisibility(View.INVISIBLE);
            wndParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            // Posted to the main handler, so the icon params reach the window manager after this
            // method returns.
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    FooFloatWndUI.this.onResume();
                }
            });
            if (hideStatusBarOnFullScreen) {
                closeFullScreen();
            }
            // setPinned(true) re-adds the window and brings it to the front when it is not already
            // the top window.
            if (FooApp.floatWindowManager.getTopWindow() != this) {
                setPinned(true);
            }
        }
    }

    @Override
    public void showInternalUI(FooInternalUI view) {
        // Same as attachInternalUI with no target view.
        attachInternalUI(view, null);
    }

    /**
     * Type precedence: an explicit windowType first; before Oreo on the lock screen, the TYPE_SYSTEM_ERROR
     * type; otherwise TYPE_PHONE. onWindowShown is reported only when the add succeeded.
     */
    public void showWindow(int flags) {
        setVisibility(View.VISIBLE);
        if (this.windowType != -1) {
            wndParams.type = this.windowType;
        } else if (!AndroidUtils.isOreoOrLater() && FooApp.WebWidgetHelper.tryEnable(true)) {
            wndParams.type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        } else {
            wndParams.type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE);
        }
        // Bits OR'd into the existing flags on every show, before setFlags applies the caller's
        // window flags.
        wndParams.flags |= 262176;
        setFlags(flags);
        FooApp.WebWidgetHelper.getColumnCount(true);
        if (!this.usedInMainUi) {
            // Main-UI windows keep their in-screen flag as it is; others get it only when full,
            // when other floating windows exist and when supportFlagInScreen allows it.
            if (isRefreshable() && FooApp.floatWindowManager.hasWindows() && this.supportFlagInScreen) {
                wndParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            } else {
                wndParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            }
        }
        if (isRefreshable()) {
            wndParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        } else {
            wndParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }
        if (AndroidUtils.addViewInternal(windowManager, this, wndParams, false, forceFloatWindow)) {
            FooApp.floatWindowManager.showWindow(this);
        }
        if (hideStatusBarOnFullScreen && isRefreshable()) {
            openFullScreen();
        }
        // For video windows saveState sets the video alpha now that the window is shown.
        if (isVideoWindow()) {
            saveState();
        }
    }

    /**
     * The same listener is never added twice, so each event reaches it once.
     */
    @Override
    public void addWndListener(FloatWindow.WndListener l) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        synchronized (listeners) {
            if (!this.listeners.contains(l)) {
                listeners.add(l);
            }
        }
    }

    @Override
    public boolean isTaskWindow() {
        return false;
    }

    @Override
    protected boolean isDirectColorMode() {
        return false;
    }

    /**
     * For an auto-dismissible partial window without bit 16, a 2 dp outline is drawn around the
     * view, subject to drawFilter. It uses the focused color when modal, the normal border color
     * when showBorder is set, and color 0 otherwise; it is rounded when cornerRadius is above 0. A
     * focus border is then drawn on top whatever the mode. The Paint is created once and reused by
     * both parts.
     */
    @Override
    protected void drawContent(Canvas canvas) {
        if (!isRefreshable() && !hasFlag(16) && isAutoDismissible()) {
            try {
                if (this.drawFilter == null || this.drawFilter.shouldDraw()) {
                    if (this.borderPaint == null) {
                        this.borderPaint = new Paint();
                        this.borderPaint.setStrokeWidth(ViewDimens.dpToPx(2));
                        this.borderPaint.setStyle(Paint.Style.STROKE);
                        this.borderPaint.setAntiAlias(true);
                    }
                    if (isModal()) {
                        this.borderPaint.setColor(ResourceUtil.getColor2(R.color.float_wnd_border_focused));
                    } else if (this.showBorder) {
                        this.borderPaint.setColor(ResourceUtil.getColor2(R.color.float_wnd_border));
                    } else {
                        this.borderPaint.setColor(0);
                    }
                    if (this.cornerRadius > 0.0f) {
                        canvas.drawRoundRect(new RectF(0.0f, 0.0f, (float) getWidth(), (float) getHeight()), this.cornerRadius, this.cornerRadius, this.borderPaint);
                    } else {
                        canvas.drawRect(0.0f, 0.0f, (float) getWidth(), (float) getHeight(), this.borderPaint);
                    }
                }
            } catch (Exception e) {
            }
        }
        if (this.focusBorder) {
            if (this.borderPaint == null) {
                this.borderPaint = new Paint();
                this.borderPaint.setStrokeWidth(ViewDimens.dpToPx(2));
                this.borderPaint.setStyle(Paint.Style.STROKE);
                this.borderPaint.setAntiAlias(true);
            }
            this.borderPaint.setColor(ResourceUtil.getColor2(R.color.float_wnd_border_focused));
            if (this.cornerRadius > 0.0f) {
                canvas.drawRoundRect(new RectF(0.0f, 0.0f, (float) getWidth(), (float) getHeight()), this.cornerRadius, this.cornerRadius, this.borderPaint);
            } else {
                canvas.drawRect(0.0f, 0.0f, (float) getWidth(), (float) getHeight(), this.borderPaint);
            }
        }
    }

    /**
     * Full windows drop FLAG_LAYOUT_NO_LIMITS and partial ones set it before the params are
     * applied, so flags always match the mode at the time of the update. Video windows then get
     * their alpha from saveState.
     */
    public void updateWindowLayout(boolean blockForced) {
        if (isRefreshable()) {
            this.wndParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        } else {
            this.wndParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }
        AndroidUtils.updateViewInternal(this.windowManager, this, this.wndParams, this.forceFloatWindow);
        if (isVideoWindow()) {
            saveState();
        }
    }

    /**
     * The orientation is reset and applied only if it differs, to avoid a needless window update.
     * In the app's own modes the plugin is told the same orientation value through onAlphaChanged.
     */
    @Override
    public void clearContent() {
        if (wndParams.screenOrientation != -1) {
            wndParams.screenOrientation = -1;
            updateWindowLayout(false);
        }
        if (FooApp.galnonoActivity || FooApp.isFvFile || FooApp.isFvVideoPlayer) {
            if (FooApp.windowPlugin != null) {
                FooApp.windowPlugin.onAlphaChanged(2);
            }
        }
    }

    /**
     * Passes locked straight on as doDismiss's keepContent argument.
     */
    @Override
    public void setLocked(boolean locked) {
        doDismiss(locked);
    }

    /**
     * Removes the window. Unless keepContent is set, the menu and dialogs are closed first.
     * hideInputMethod is then retried up to 6 times, for as long as it reports that it hid
     * something, and an exception ends the loop. Finally the content is destroyed and detached.
     * The view is then removed, the manager forgets it, the dismiss listener runs, full-screen
     * mode ends, and the restore notification is cancelled once all windows are busy.
     */
    @Override
    public void doDismiss(boolean keepContent) {
        if (!keepContent) {
            menuContainer.dismissMenu();
            dialogContainer.handleBack(true);
            int i = 0;
            while (i < 6) {
                try {
                    if (hideInputMethod()) {
                        i++;
                        continue;
                    }
                } catch (Exception e) {
                }
                break;
            }
            if (contentView != null) {
                contentView.onDestroy();
                contentContainer.removeView(contentView.getView());
                contentView = null;
            }
        }
        AndroidUtils.removeViewImmediateInternal(windowManager, this, forceFloatWindow);
        FooApp.floatWindowManager.removeWindow(this, true);
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        if (hideStatusBarOnFullScreen) {
            closeFullScreen();
        }
        if (restoreNotification != null && FooApp.floatWindowManager.allBusy()) {
            dismissRestoreNotification();
        }
        cachedThumbnail = null;
    }

    /**
     * Stores a minimum size and turns on ratio mode with height divided by width, e.g. 1280 x 720
     * gives 0.5625. A zero or negative side sets the ratio to -1, which the resize code ignores
     * even with ratio mode on.
     */
    @Override
    public void setSize(int width, int height) {
        this.minWidth = width;
        this.minHeight = height;
        if (width > 0 && height > 0) {
            this.aspectRatio = ((float) height) / width;
        } else {
            this.aspectRatio = -1;
        }
        wasRatioEnabled = false;
        ratioEnabled = true;
    }

    /**
     * With no plugin shown the event is dropped.
     */
    @Override
    public void showPage(int action, TypedMap params) {
        PluginBase plugin = getCurrentWindowPlugin();
        if (plugin != null) {
            plugin.onEvent(action, params);
        }
    }

    @Override
    public void dismiss() {
        doDismiss(false);
    }

    /**
     * Drawn after the children, so the dim color covers the whole window content.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (this.dimBackground) {
            if (this.dimDark) {
                canvas.drawColor(1275234513);
            } else {
                canvas.drawColor(1291780096);
            }
        }
    }

    /**
     * Back is handled on key down only. It is consumed whenever handleBack handles it, and
     * otherwise too outside the video-player and file modes, so only those two modes let an
     * unhandled back reach the rest of the view tree. Exceptions in normal dispatch count as
     * consumed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            boolean stop = false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                stop = handleBack();
            }
            if (stop || (!FooApp.isFvVideoPlayer && !FooApp.isFvFile)) {
                return true;
            }
        }
        try {
            return super.dispatchKeyEvent(event);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Order matters here. Any outside touch first asks the main service for a remote refresh; with
     * bit 16 set it also dismisses the window. A down outside the shown action widget, while the
     * menu is closed, hides the keyboard and widget and is consumed. An auto-dismissible window
     * becomes passive on an outside touch and interactive on a down, and that down is consumed
     * when the window had to be raised. A full window consumes a down that raised it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean isOutside = ev.getAction() == MotionEvent.ACTION_OUTSIDE;
        if (isOutside && FVMainUIService.getInstance() != null) {
            FVMainUIService.getInstance().postRemoteRefresh();
        }
        if (isOutside && hasFlag(16)) {
            dismiss();
            return true;
        } else if (this.actionWidget != null && ev.getAction() == MotionEvent.ACTION_DOWN && this.actionWidget.isShown() && !this.menuContainer.isShown() && !AndroidUtils.isPointInView((int) ev.getRawX(), (int) ev.getRawY(), this.actionWidget)) {
            hideInputMethod();
            return true;
        } else {
            if (isAutoDismissible()) {
                if (isOutside) {
                    setAutoDismiss(false);
                } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    if (setAutoDismiss(true)) {
                        return true;
                    }
                    if (showScreenshotOverlay(false)) {
                        return true;
                    }
                }
            } else if (isRefreshable() && ev.getAction() == MotionEvent.ACTION_DOWN && showScreenshotOverlay(false)) {
                return true;
            }
            try {
                return super.dispatchTouchEvent(ev);
            } catch (Exception e) {
                return true;
            }
        }
    }

    /**
     * A focus change on a window that is not modal ends any keyboard or action widget; exceptions
     * are ignored so focus handling never throws.
     */
    @Override
    public void dispatchWindowFocusChanged(boolean hasFocus) {
        try {
            if (!isModal()) {
                dismissActionWidget();
            }
            super.dispatchWindowFocusChanged(hasFocus);
        } catch (Exception e) {
        }
    }

    /**
     * Both the current and the saved ratio mode are cleared, so leaving full screen cannot turn
     * the ratio back on.
     */
    @Override
    public void disableAspectRatio() {
        this.wasRatioEnabled = false;
        if (!this.ratioEnabled) {
            return;
        }
        this.ratioEnabled = false;
    }

    /**
     * True while FLAG_FULLSCREEN is set; setWindowAnimation sets it and exitFullScreen clears it.
     */
    @Override
    public boolean isMinimized() {
        return (wndParams.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /**
     * The same remove-and-re-add switch, to the TYPE_SYSTEM_ERROR overlay type. No-op when already that type or
     * not attached.
     */
    @Override
    public void hide() {
        if (wndParams != null && wndParams.type != AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR) && isAttachedToWindow()) {
            wndParams.type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
            hideInputMethod();
            AndroidUtils.removeViewImmediateInternal(windowManager, this, forceFloatWindow);
            AndroidUtils.addViewWithFlag(windowManager, this, wndParams, forceFloatWindow);
            if (listeners != null && listeners.size() > 0) {
                synchronized (listeners) {
                    for (FloatWindow.WndListener listener : listeners) {
                        listener.onGravityChanged(wndParams.type);
                    }
                }
            }
        }
    }

    /**
     * Shared by both blur views; once created it stays for the life of the window.
     */
    public BlurHelper getBlurCalculate() {
        if (this.blurCalculate == null) {
            this.blurCalculate = new BlurHelper();
        }
        return this.blurCalculate;
    }

    public Bitmap getCachedThumbnail() {
        return cachedThumbnail;
    }

    public WindowContent getContentView() {
        return contentView;
    }

    @Override
    protected int getCurrentNightModeColor() {
        if (usedInMainUi) {
            return 0;
        }
        // Outside the main UI this returns whatever getColumnCount(false) returns.
        return FooApp.WebWidgetHelper.getColumnCount(false);
    }

    /**
     * Main-UI windows ask GalnoNoMainUI; others read the plugin from a ContentContainerUI content
     * view, and any other content gives null.
     */
    @Override
    public PluginBase getCurrentWindowPlugin() {
        if (usedInMainUi) {
            return GalnoNoMainUI.getInstance().getCurrentShownPlugin();
        }
        if (contentView != null && (contentView.getView() instanceof ContentContainerUI)) {
            return ((ContentContainerUI) contentView.getView()).getCurrPlugin();
        }
        return null;
    }

    @Override
    public int getFlags() {
        return this.windowFlags;
    }

    /**
     * Returns the most recently added internal UI, or null when the container is hidden or empty;
     * every child is expected to be a FooInternalUI.
     */
    @Override
    public FooInternalUI getLastInternalUI() {
        if (this.internalUiContainer.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (this.internalUiContainer.getChildCount() == 0) {
            return null;
        }
        return (FooInternalUI) this.internalUiContainer.getChildAt(this.internalUiContainer.getChildCount() - 1);
    }

    public FooMenuContainer getMenuContainer() {
        return this.menuContainer;
    }

    /**
     * The Rect holds width and height in its right and bottom fields, so -1 there means
     * MATCH_PARENT, not a coordinate.
     */
    @Override
    public Rect getPositionInfo() {
        if (usedInMainUi) {
            return FVMainUIService.getInstance().getWindowRect();
        }
        return new Rect(wndParams.x, wndParams.y, wndParams.width, wndParams.height);
    }

    /**
     * While collapsed, the stored array for the current orientation is refreshed from the live
     * params before being returned; the result can be null when nothing was saved yet.
     */
    public int[] getSavedIconPosInfo() {
        int[] layout;
        if (DisplayUtil.isPortrait()) {
            layout = portraitIconLayout;
        } else {
            layout = landscapeIconLayout;
        }
        if (isFullScreen() && layout != null) {
            layout[0] = wndParams.x;
            layout[1] = wndParams.y;
            layout[2] = wndParams.width;
            layout[3] = wndParams.height;
        }
        return layout;
    }

    @Override
    public float getWindowBrightness() {
        return wndParams.screenBrightness;
    }

    @Override
    public WindowManager.LayoutParams getWndParams() {
        return wndParams;
    }

    /**
     * The orientation is applied only if it differs, and in the app's own modes the plugin
     * receives the same value; isDocked tests for this value.
     */
    @Override
    public void restoreState() {
        if (wndParams.screenOrientation != 4) {
            wndParams.screenOrientation = 4;
            updateWindowLayout(false);
        }
        if (FooApp.galnonoActivity || FooApp.isFvFile || FooApp.isFvVideoPlayer) {
            if (FooApp.windowPlugin != null) {
                FooApp.windowPlugin.onAlphaChanged(4);
            }
        }
    }

    /**
     * Back goes through a fixed chain, and the first step that handles it wins: backClickListener
     * alone when set, then the keyboard or action widget, the menu, the dialogs, the internal UI
     * stack, the content view, and finally extBackClickListener. While the internal UI container
     * is visible, back always counts as handled, even when nothing in it reacted.
     */
    @Override
    public boolean handleBack() {
        if (backClickListener != null) {
            return backClickListener.onBackPressed();
        }
        if (hideInputMethod()) {
            return true;
        }
        if (menuContainer.dismissMenu()) {
            return true;
        }
        if (dialogContainer.handleBack(false)) {
            return true;
        }
        if (internalUiContainer.getVisibility() == View.VISIBLE) {
            Object tag = internalUiContainer.getTag();
            ArrayList list = null;
            if (!(tag instanceof ArrayList)) {
                list = null;
            } else if (tag != null) {
                list = (ArrayList) tag;
            }
            // the last added internal UI handles back first
            Object tag2 = (list == null || list.size() <= 0) ? tag : list.get(list.size() - 1);
            // If the top handler handled back nothing else happens. Otherwise a DismissListener
            // top is dismissed alone, and any other top clears the whole container and its handler
            // list.
            if (tag2 == null || !(tag2 instanceof BackHandler) ? true : !((BackHandler) tag2).isBackHandled()) {
                if (tag2 == null || !(tag2 instanceof DismissListener)) {
                    internalUiContainer.removeAllViews();
                    internalUiContainer.setVisibility(View.GONE);
                    internalUiContainer.setTag(null);
                } else {
                    ((DismissListener) tag2).dismiss();
                }
            }
            return true;
        } else if (handleContentBack()) {
            return true;
        } else {
            if (this.extBackClickListener != null) {
                return this.extBackClickListener.onBackPressed();
            }
            return false;
        }
    }

    @Override
    public boolean isDocked() {
        // True while the orientation is the value restoreState sets.
        return wndParams.screenOrientation == 4;
    }

    /**
     * Enters full screen when forced or already full. If the 1024 bit is already set, the whole
     * step is skipped, so a second call cannot overwrite wasRatioEnabled with the disabled state.
     * Ratio mode is saved and turned off, the rect becomes the whole screen, the flags change, and
     * FullScreenActivity is started. fullScreen true records the request; false leaves an earlier
     * request in place.
     */
    @Override
    public void setWindowAnimation(boolean force, boolean fullScreen) {
        if (fullScreen) {
            this.fullScreenRequested = fullScreen;
        }
        if (force || isRefreshable()) {
            int flags = this.wndParams.flags;
            if ((flags & 1024) == 0) {
                this.wasRatioEnabled = this.ratioEnabled;
                this.ratioEnabled = false;
                this.wndParams.y = 0;
                this.wndParams.x = 0;
                this.wndParams.height = -1;
                this.wndParams.width = -1;
                this.wndParams.flags = (flags | 1280) & -513;
                updateWindowLayout(true);
                Intent intent = new Intent();
                intent.setClassName(FooApp.context.getPackageName(), FullScreenActivity.class.getName());
                // NEW_TASK is required when starting an activity from a non-activity context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                AndroidUtils.startActivitySafe(FooApp.context, intent);
                if (ScreenUtils.isKeyguardLocked()) {
                    FooApp.WebWidgetHelper.closeDrawer();
                }
            }
        }
    }

    /**
     * Turning the guard on makes the chosen runnable run whatever portraitMode says. Gravity 1
     * selects the reverse-portrait runnable and any other value the landscape one.
     */
    @Override
    public void setWindowGravity(int gravity) {
        this.runnableGuard = true;
        if (gravity == 1) {
            this.reversePortraitRunnable.run();
            return;
        }
        this.landscapeRunnable.run();
    }

    /**
     * Parks the window against an edge so only moveIconWidth stays visible, e.g. width 600 with a
     * 96 px icon gives x = -504 on the left, and x = screen width - 96 on the right. moveTo
     * applies its usual clamps.
     */
    @Override
    public void setMovable(boolean left) {
        Point screenSize = FooApp.WebWidgetHelper.getScreenSize(true);
        moveTo(left ? moveIconWidth - wndParams.width : screenSize.x - moveIconWidth, wndParams.y, false);
    }

    @Override
    public boolean isFullScreen() {
        // True while the collapsed icon is shown; windows without an icon view never report it.
        return iconView != null && iconView.getVisibility() == View.VISIBLE;
    }

    /**
     * The dismiss listener is told whether this call made the container visible, and the UI is
     * pushed onto the back-handler list so handleBack asks it first.
     */
    @Override
    public void attachInternalUI(FooInternalUI v, View targetView) {
        boolean needSetVisibility = internalUiContainer.getVisibility() != View.VISIBLE;
        if (needSetVisibility) {
            internalUiContainer.setVisibility(View.VISIBLE);
        }
        v.addDismissListener(new InternalUiDismissListener(this, needSetVisibility, v));
        internalUiContainer.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addBackHandler(v);
    }

    /**
     * The loading overlay is clickable, so it consumes touches until dismissLoading removes it.
     */
    @Override
    public void showLoading() {
        if (loadingView == null) {
            loadingView = new FrameLayout(FooApp.context);
            ProgressBar bar = new ProgressBar(FooApp.context);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewDimens.dpToPx(32), ViewDimens.dpToPx(32));
            lp.gravity = Gravity.CENTER;
            loadingView.addView(bar, lp);
        }
        // Detaching first lets repeated calls add the same view again, on top of the other
        // children.
        AndroidUtils.removeFromParent(loadingView);
        windowContainer.addView(loadingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        loadingView.setClickable(true);
    }

    /**
     * The input manager and wndParams must exist before findViews, since the later calls it starts
     * use both.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        inputMethodManager = (InputMethodManager) FooApp.context.getSystemService("input_method");
        initWindowParams();
        findViews();
    }

    /**
     * Partial video windows use the video_window_alpha preference, e.g. 40 gives 0.6; modal or
     * full video windows get 1, and all others FVMainUIService.windowAlpha.
     */
    @Override
    public void saveState() {
        boolean isVideo = !isRefreshable() && isVideoWindow();
        if (isVideo) {
            int videoAlpha = AppSettings2.getInstance().getIntPref("video_window_alpha", 0);
            setAlpha((float) (100 - videoAlpha) / 100.0f);
            return;
        }
        float alphaValue;
        if (isModal() || isVideoWindow()) {
            alphaValue = 1.0f;
        } else {
            alphaValue = FVMainUIService.windowAlpha;
        }
        setAlpha(alphaValue);
    }

    protected boolean handleContentBack() {
        if (contentView != null) {
            return contentView.handleBack();
        }
        return false;
    }

    /**
     * The video-player plugin, identified by item id fvvideoplayer, keeps its own alpha; every
     * other window goes back to fully opaque.
     */
    @Override
    public void setPaused(boolean paused) {
        if (openMinHelper != null) {
            openMinHelper.show(paused);
        }
        if (getCurrentWindowPlugin() != null && "fvvideoplayer".equals(getCurrentWindowPlugin().getItemInfo().id)) {
            return;
        }
        setWindowAlpha(1.0f);
    }

    /**
     * Dropping the widget makes the next startActionModeForChild inflate and attach a fresh one.
     */
    public void dismissActionWidget() {
        hideInputMethod();
        this.actionWidget = null;
    }

    /**
     * Detaches the loading view and drops it, so showLoading builds a new one next time.
     */
    @Override
    public void dismissLoading() {
        if (loadingView != null) {
            windowContainer.removeView(loadingView);
            loadingView = null;
        }
    }

    /**
     * Replays a tap on the first resize icon through the full-screen click listener; without one
     * nothing happens.
     */
    @Override
    public void notifyResumed() {
        if (this.fullScreenClickListener != null) {
            this.fullScreenClickListener.onClick(this.adjustSizeIcon);
        }
    }

    public void setFocusBorder(boolean focused) {
        this.focusBorder = focused;
        // postInvalidate can be called from any thread; drawContent then paints the focused
        // border.
        postInvalidate();
    }

    /**
     * The remembered value decides whether setAutoDismiss shows or hides the icons later; in the
     * app's own activity mode it is always false.
     */
    @Override
    public void setAdjustSizeIconVisibility(boolean visible) {
        if (FooApp.galnonoActivity) {
            visible = false;
        }
        setAdjustSizeIconVisibilityInner(visible);
        this.adjustSizeIconVisible = visible;
    }

    public boolean isAdjustSizeEnabled() {
        return adjustSizeEnabled;
    }

    public void setAdjustSizeEnabled(boolean enabled) {
        this.adjustSizeEnabled = enabled;
    }

    public void setBackClickListener(FloatWindow.BackClickListener l) {
        backClickListener = l;
    }

    public void setContentContainerBg(Drawable background) {
        this.contentContainer.setBackground(background);
    }

    /**
     * Default rect from the screen's shape. Landscape 2340 x 1080 gives a 1080-wide square-centred
     * window: x = (2340 - 1080) / 2 = 630, height 720, y = 180. Portrait 1080 x 2340 gives full
     * width, height 1170 and y 585, or y 0 when reverse is set. portraitMode follows the shape.
     */
    public void setDefaultPluginWindowLP(boolean reverse) {
        Point size = FooApp.WebWidgetHelper.getScreenSize(true);
        if (size.x > size.y) {
            wndParams.x = (size.x - size.y) / 2;
            wndParams.width = size.y;
            wndParams.height = (size.y * 2) / 3;
            wndParams.y = size.y / 6;
            portraitMode = false;
            return;
        }
        wndParams.x = 0;
        wndParams.y = reverse ? 0 : size.y / 4;
        wndParams.height = size.y / 2;
        wndParams.width = -1;
        portraitMode = true;
    }

    public void setDrawFilter(FloatWindow.DrawFilter filter) {
        this.drawFilter = filter;
    }

    @Override
    public void setExtBackClickListener(FloatWindow.BackClickListener l) {
        this.extBackClickListener = l;
    }

    public void setFVActionModeListener(FVActionMode.ActionListener l) {
        this.actionModeListener = l;
    }

    /**
     * A repeated value returns early; otherwise the resize icons are shown exactly when bit 2 or
     * bit 4 is set.
     */
    @Override
    public void setFlags(int flags) {
        if (this.windowFlags == flags) {
            return;
        }
        this.windowFlags = flags;
        setAdjustSizeIconVisibility(hasFlag(2) || hasFlag(4));
    }

    @Override
    public void setForceFloatWindow(boolean force) {
        this.forceFloatWindow = force;
    }

    public void setHideStatusBarOnFullScreen(boolean hide) {
        this.hideStatusBarOnFullScreen = hide;
    }

    @Override
    public void setOnDismissListener(DismissListener2 l) {
        this.dismissListener = l;
    }

    public void setOnFullScreenClickListener(View.OnClickListener l) {
        fullScreenClickListener = l;
    }

    public void setOpenMinHelper(FloatWndAnimator helper) {
        this.openMinHelper = helper;
    }

    public void setRestoreMainWindowOnDismiss(boolean restore) {
        this.restoreMainOnDismiss = restore;
    }

    public void setSupportFlagInScreen(boolean support) {
        this.supportFlagInScreen = support;
    }

    /**
     * Main-UI windows get a set cutout mode on API 28 and later so they can lay out around a
     * display cutout.
     */
    public void setUsedInMainUi(boolean bUse) {
        this.usedInMainUi = bUse;
        if (bUse && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowCutout.setCutoutMode(wndParams, 1);
        }
    }

    @Override
    public void setWindowAlpha(float alpha) {
        this.setAlpha(alpha);
    }

    @Override
    public void setWindowBrightness(float brightness) {
        // Applied at once through updateWindowLayout.
        wndParams.screenBrightness = brightness;
        updateWindowLayout(false);
    }

    @Override
    public void setWindowIconDrawable(int resId) {
        iconResId = resId;
    }

    public void setWindowType(int type) {
        // Applies on the next showWindow or refresh; a window already shown keeps its type until
        // then.
        this.windowType = type;
    }

    /**
     * Visibility changes only when it differs from the current state. Showing calls the listener,
     * reopens full screen when a hide closed it, and resumes the plugin unless collapsed. Hiding
     * pauses the plugin unless collapsed, calls the listener, and closes full screen, marking it
     * for restore. The restore notification is re-posted on every hide call, even a repeated one.
     */
    @Override
    public void setWindowVisible(boolean show) {
        if (show && getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
            if (visibleListener != null) {
                visibleListener.onShow(null);
            }
            if (pendingFullScreenRestore) {
                pendingFullScreenRestore = false;
                openFullScreen();
            }
            if (!isFullScreen() && getCurrentWindowPlugin() != null) {
                getCurrentWindowPlugin().onResume();
            }
        } else if (!show && getVisibility() != View.INVISIBLE) {
            if (!isFullScreen() && getCurrentWindowPlugin() != null) {
                getCurrentWindowPlugin().onPause();
            }
            setVisibility(View.INVISIBLE);
            if (visibleListener != null) {
                visibleListener.onHide(null);
            }
            if (hideStatusBarOnFullScreen && isRefreshable()) {
                pendingFullScreenRestore = true;
                closeFullScreen();
            }
        }
        if (!show) {
            showRestoreNotification();
            return;
        }
        if (restoreNotification != null && FooApp.floatWindowManager.allBusy()) {
            dismissRestoreNotification();
        }
    }

    public void setWindowVisibleListener(StatusCallback listener) {
        this.visibleListener = listener;
    }

    /**
     * Touch flags are applied at once only when no mode change follows. A shown window with a
     * pending full-screen request re-enters full screen; a hidden one still in full screen leaves
     * it without clearing the request. Either transition applies the flags itself.
     */
    @Override
    public void setWndShowMode(boolean shown) {
        int enterFullScreen = shown && fullScreenRequested ? 1 : 0;
        int restored = !shown && isMinimized() ? 1 : 0;
        updateTouchFlags(enterFullScreen == 0 && restored == 0);
        if (enterFullScreen != 0) {
            setWindowAnimation(true, false);
        } else if (restored != 0) {
            exitFullScreen(false);
        }
    }

    @Override
    public void setWndSizeLimiter(FloatWindow.WndSizeLimiter limiter) {
        this.wndSizeLimiter = limiter;
    }

    @Override
    public void show() {
        showWindow(windowFlags);
    }

    @Override
    public ActionMode startActionModeForChild(View view, ActionMode.Callback callback) {
        return startActionModeForChild(view, callback, 0);
    }

    /**
     * Clamps and applies a new position. A width of 0 or less pins x to 0. For the height, a
     * WRAP_CONTENT window is kept above the screen bottom and any other non-positive height pins y
     * to 0, and y never goes negative. x then keeps moveIconWidth on screen, e.g. width 600, x
     * -550 and a 96 px icon give x -504. The old rect is saved for exitFullScreen, listeners hear
     * the new position, and the params are applied.
     */
    @Override
    public void moveTo(int x, int y, boolean byAnim) {
        Point screenSize = FooApp.WebWidgetHelper.getScreenSize(true);
        if (wndParams.width <= 0) {
            x = 0;
        }
        if (wndParams.height <= 0) {
            if (wndParams.height == -2) {
                if (y + getHeight() > screenSize.y) {
                    y = screenSize.y - getHeight();
                }
            } else {
                y = 0;
            }
        }
        if (y < 0) {
            y = 0;
        }
        if (x < 0 && wndParams.width + x < moveIconWidth) {
            x = moveIconWidth - wndParams.width;
        } else if (x > screenSize.x - moveIconWidth) {
            x = screenSize.x - moveIconWidth;
        }
        if (ratioEnabled) {
            altX = wndParams.x;
            altY = wndParams.y;
            altWidth = wndParams.width;
            altHeight = wndParams.height;
        } else {
            normalX = wndParams.x;
            normalY = wndParams.y;
            normalWidth = wndParams.width;
            normalHeight = wndParams.height;
        }
        wndParams.x = x;
        wndParams.y = y;
        if (listeners != null) {
            synchronized (listeners) {
                for (FloatWindow.WndListener listener : listeners) {
                    listener.onPositionChanged(x, y, byAnim);
                }
            }
        }
        updateWindowLayout(false);
        if (byAnim) {
            postInvalidate();
        }
    }

    /**
     * Applies the orientation only if it changed; in the app's own modes the plugin receives the
     * same value.
     */
    public void setLandscapeOrientation() {
        if (wndParams.screenOrientation != 6) {
            wndParams.screenOrientation = 6;
            updateWindowLayout(false);
        }
        if (FooApp.galnonoActivity || FooApp.isFvFile || FooApp.isFvVideoPlayer) {
            if (FooApp.windowPlugin != null) {
                FooApp.windowPlugin.onAlphaChanged(6);
            }
        }
    }

    @Override
    public void setContentView(WindowContent v, ViewGroup.LayoutParams params) {
        if (contentView != null) {
            contentContainer.removeView(contentView.getView());
        }
        contentView = v;
        if (contentView != null) {
            // Index 0 keeps the content below every other child of the container, so overlays
            // added later draw on top of it.
            contentContainer.addView(contentView.getView(), 0, params == null ? new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT) : params);
        }
    }

    /**
     * Same pattern as setLandscapeOrientation, with its own orientation value.
     */
    public void setReversePortraitOrientation() {
        if (wndParams.screenOrientation != 7) {
            wndParams.screenOrientation = 7;
            updateWindowLayout(false);
        }
        if (FooApp.galnonoActivity || FooApp.isFvFile || FooApp.isFvVideoPlayer) {
            if (FooApp.windowPlugin != null) {
                FooApp.windowPlugin.onAlphaChanged(7);
            }
        }
    }

    /**
     * Makes a partial window full by setting a 0 offset and MATCH_PARENT size. The params are
     * applied only while the view is shown, but listeners are always told; a window already full
     * is left alone.
     */
    @Override
    public void attachToWindow() {
        if (!isRefreshable()) {
            this.wndParams.x = 0;
            this.wndParams.y = 0;
            this.wndParams.width = -1;
            this.wndParams.height = -1;
            if (isShown()) {
                updateWindowLayout(true);
            }
            notifyWindowChanged();
        }
    }

    /**
     * All bits of flag must be set, so hasFlag(6) needs both 2 and 4.
     */
    public boolean hasFlag(int flag) {
        if ((this.windowFlags & flag) == flag) {
            return true;
        }
        return false;
    }

    /**
     * Bit 8 always makes the window auto-dismissible; a main-UI window also counts while it is
     * partial.
     */
    @Override
    public boolean isAutoDismissible() {
        return hasFlag(8) || (this.usedInMainUi && !isRefreshable());
    }

    /**
     * Returns true when something was actually closed. When the app tracks keyboard state, hiding
     * the keyboard counts only if input is paused and the hide succeeded; otherwise the keyboard
     * is hidden without counting. A shown action widget is hidden, and its action mode loses its
     * listener before finish, so finishing does not call back. Exceptions in either step are
     * swallowed.
     */
    public boolean hideInputMethod() {
        try {
            boolean inputPaused = FVMainUIService.getInstance() != null ? FVMainUIService.getInstance().inputPaused : false;
            if (FooApp.imeStateTracked) {
                if (inputPaused && this.inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 2)) {
                    return true;
                }
            } else {
                this.inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 2);
            }
        } catch (Exception e) {
        }
        try {
            if (this.actionWidget != null && this.actionWidget.isShown()) {
                this.actionWidget.hide();
                FVActionMode tmp = (FVActionMode) this.actionWidget.getTag();
                tmp.setActionListener(null);
                tmp.finish();
                return true;
            }
        } catch (Exception e2) {
        }
        return false;
    }

    @Override
    public boolean isRefreshable() {
        // Full means a 0 offset with width and height of -1 (MATCH_PARENT); any other rect counts
        // as partial.
        return wndParams.x == 0 && wndParams.y == 0 && wndParams.width == -1 && wndParams.height == -1;
    }

    /**
     * Both resize icons must exist, or no listener is installed. One listener serves both: the
     * second icon moves the bottom edge and the first moves the top edge. Unless bit 4 is set, the
     * right edge follows the finger too. A highlight outline previews the new bounds, and the real
     * window changes only on ACTION_UP.
     */
    void initAdjustIcons() {
        this.adjustSizeIcon = (ImageView) findViewById(R.id.adjust_mainui_size);
        this.adjustSizeIcon2 = (ImageView) findViewById(R.id.adjust_mainui_size2);

        if (this.adjustSizeIcon != null && this.adjustSizeIcon2 != null) {
            if (wndResizeCount >= 2) {
                this.adjustSizeIcon.setAlpha(0.15f);
                this.adjustSizeIcon2.setAlpha(0.15f);
            }
            View.OnTouchListener resizeTouchListener = new View.OnTouchListener() {
                private int downRawX;
                private int downRawY;
                private int startWidth;
                private int startHeight;
                private HighlightView highlight = null;
                private Rect bounds = null;
                private int[] location = null;
                int minWidth = -1;
                int minHeight = -1;
                long pressTime = 0;
                boolean moved = false;

                @Override
                public boolean onTouch(View touchedView, MotionEvent event) {
                    if (!adjustSizeEnabled) {
                        return true;
                    }
                    boolean isBottomResize = touchedView == adjustSizeIcon2;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        int[] sizeLimit = getWndSizeLimit();
                        minWidth = sizeLimit[0];
                        minHeight = sizeLimit[1];

                        if (highlight == null) {
                            highlight = new HighlightView(FooApp.context);
                            bounds = new Rect();
                            location = new int[2];
                        }
                        // The top bar height is subtracted from a positive screen y so the bounds
                        // share the coordinate space of wndParams; adjustWindowBounds adds it
                        // back.
                        getLocationOnScreen(location);
                        if (location[1] > 0) {
                            location[1] = location[1] - FooApp.WebWidgetHelper.getNavBarHeight(true);
                        }
                        startWidth = getWidth();
                        startHeight = getHeight();
                        bounds.set(location[0], location[1], location[0] + startWidth, location[1] + startHeight);
                        downRawX = (int) event.getRawX();
                        downRawY = (int) event.getRawY();
                        highlight.showAt(windowManager, bounds);
                        pressTime = System.currentTimeMillis();
                        moved = false;
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Moves within touch slop in both axes are ignored, so a tap never counts
                        // as a resize.
                        dragDx = (int) event.getRawX() - downRawX;
                        dragDy = (int) event.getRawY() - downRawY;
                        if (Math.abs(dragDx) < ViewDimens.getTouchSlop() && Math.abs(dragDy) < ViewDimens.getTouchSlop()) {
                            return true;
                        }
                        if (!hasFlag(4)) {
                            // Width is held at the minimum, e.g. start 700, minimum 589, dx -150
                            // gives 550, so dx becomes -111 and the width stays 589.
                            if (startWidth + dragDx <= minWidth) {
                                dragDx = minWidth - startWidth;
                            }
                            bounds.right = startWidth + location[0] + dragDx;
                        }
                        if (isBottomResize) {
                            if (startHeight + dragDy <= minHeight) {
                                dragDy = minHeight - startHeight;
                            }
                            bounds.bottom = location[1] + startHeight + dragDy;
                        } else {
                            // Moving the top edge down shrinks the window, e.g. start height 600,
                            // minimum 331, dy 300: 300 is at most 331, so dy becomes 269 and the
                            // height stays 331.
                            if (startHeight - dragDy <= minHeight) {
                                dragDy = startHeight - minHeight;
                            }
                            bounds.top = Math.max(0, location[1] + dragDy);
                        }
                        // Maintain aspect ratio while resizing
                        FloatWindow.WndSizeLimiter limiter = wndSizeLimiter;
                        float ratio = limiter != null ? limiter.getMaxFloatRatio() : getDefaultAspectRatio();
                        // With a ratio the height follows the width, e.g. width 800 and ratio
                        // 0.5625 give height 450. If the bottom would pass the screen, it is cut
                        // at the screen edge and the width recomputed from the height.
                        if (ratio > 0) {
                            bounds.bottom = (int) (bounds.width() * ratio) + bounds.top;
                            Point screenSize = FooApp.WebWidgetHelper.getScreenSize(true);
                            if (bounds.bottom >= screenSize.y) {
                                bounds.bottom = screenSize.y;
                                bounds.right = (int) (bounds.height() / ratio) + bounds.left;
                            }
                        }
                        highlight.updateRect(bounds);
                        moved = true;
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                        // The highlight is handed to the window manager on both up and cancel; a
                        // cancel changes nothing else.
                        highlight.attachTo(windowManager);
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (moved) {
                                // The final point is measured again, not taken from the last move,
                                // so the applied bounds match where the finger left.
                                if (!hasFlag(4)) {
                                    dragDx = (int) event.getRawX() - downRawX;
                                    if (startWidth + dragDx <= minWidth) {
                                        dragDx = minWidth - startWidth;
                                    }
                                    bounds.right = startWidth + location[0] + dragDx;
                                }
                                dragDy = (int) event.getRawY() - downRawY;
                                if (isBottomResize) {
                                    if (startHeight + dragDy <= minHeight) {
                                        dragDy = minHeight - startHeight;
                                    }
                                    bounds.bottom = location[1] + startHeight + dragDy;
                                } else {
                                    if (startHeight - dragDy <= minHeight) {
                                        dragDy = startHeight - minHeight;
                                    }
                                    bounds.top = Math.max(0, location[1] + dragDy);
                                }
                                // Maintain aspect ratio while resizing
                                FloatWindow.WndSizeLimiter limiter = wndSizeLimiter;
                                // Unlike during the drag, the ratio is applied on release only
                                // when a limiter exists or ratio mode is on.
                                if (limiter != null || ratioEnabled) {
                                    float ratio = limiter != null ? limiter.getMaxFloatRatio() : getDefaultAspectRatio();
                                    if (ratio > 0) {
                                        bounds.bottom = (int) (bounds.width() * ratio) + bounds.top;
                                        Point screenSize = FooApp.WebWidgetHelper.getScreenSize(true);
                                        if (bounds.bottom >= screenSize.y) {
                                            bounds.bottom = screenSize.y;
                                            bounds.right = (int) (bounds.height() / ratio) + bounds.left;
                                        }
                                    }
                                }
                                // Only the top edge, width and height are passed; the window keeps
                                // its current x.
                                adjustWindowBounds(bounds.top, bounds.width(), bounds.height());
                                invalidate();
                            } else if (fullScreenClickListener != null) {
                                fullScreenClickListener.onClick(adjustSizeIcon);
                                FooApp.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyWindowChanged();
                                    }
                                });
                            } else if (usedInMainUi && System.currentTimeMillis() - pressTime < 500) {
                                boolean isFullMode = AppSettings2.getInstance().isMainUiFullMode(DisplayUtil.isPortrait());
                                FooApp.WebWidgetHelper.setDarkMode(!isFullMode);
                            }
                            // Every released gesture, tap or resize, counts toward the two after
                            // which the icons fade.
                            if (wndResizeCount < 2) {
                                wndResizeCount = wndResizeCount + 1;
                                AppSettings2.getInstance().setIntPref("wnd_resize_ct", wndResizeCount);
                                if (wndResizeCount >= 2) {
                                    adjustSizeIcon.setAlpha(0.15f);
                                    adjustSizeIcon2.setAlpha(0.15f);
                                }
                            }
                        }
                        // Reset after each gesture; the next down reads the limits again.
                        minWidth = 0;
                    }
                    return true;
                }
            };
            this.adjustSizeIcon.setOnTouchListener(resizeTouchListener);
            this.adjustSizeIcon2.setOnTouchListener(resizeTouchListener);
        }
    }

    /**
     * Removing and re-adding is how showScreenshotOverlay, updateLayout and setStatusBarVisible
     * raise this window. It is skipped in the app's own modes, and notify also asks the manager to
     * bring it to the front.
     */
    @Override
    public void setPinned(boolean notify) {
        if (!FooApp.galnonoActivity && !FooApp.isFvFile && !FooApp.isFvVideoPlayer) {
            AndroidUtils.removeViewImmediateInternal(windowManager, this, forceFloatWindow);
            AndroidUtils.addViewWithFlag(windowManager, this, wndParams, forceFloatWindow);
            if (notify) {
                FooApp.floatWindowManager.bringWindowToFront(this, usedInMainUi);
            }
        }
    }

    @Override
    public void setTitleVisible(boolean visible) {
        // Forwards visible unchanged to the animator's hide method.
        if (openMinHelper != null) {
            openMinHelper.hide(visible);
        }
    }

    /**
     * Looks up every child this class uses and creates the UI creator from the dialog and menu
     * containers. Without a content container the view itself holds the content, and without an
     * icon container the window can never report being collapsed. The resize icons are wired last.
     */
    public void findViews() {
        this.dialogContainer = (FooDlgContainer) findViewById(R.id.dialog_container);
        this.menuContainer = (FooMenuContainer) findViewById(R.id.menu_container);
        this.internalUiContainer = (FrameLayout) findViewById(R.id.internal_ui_container);
        this.bottomUiContainer = (FrameLayout) findViewById(R.id.bottom_ui_container);
        this.mainBlurView = (BlurView) findViewById(R.id.v_main_ui_blur_view);
        this.drawerBlurView = (BlurView) findViewById(R.id.v_drawer_ui_blur_view);
        this.uiCreator = new FooUiCreator(this.dialogContainer, this.menuContainer);
        this.windowManager = (WindowManager) getContext().getSystemService("window");
        this.windowContainer = (FrameLayout) findViewWithTag(ResourceUtil.getString(R.string.tag_window_container));
        this.contentContainer = (FrameLayout) findViewById(R.id.v_content_container);
        this.mainBlurTarget = findViewWithTag(ResourceUtil.getString(R.string.tag_4_blur));
        this.drawerBlurTarget = findViewWithTag(ResourceUtil.getString(R.string.tag_4_blur_drawer));
        if (this.contentContainer == null) {
            this.contentContainer = this;
        }
        this.iconView = findViewById(R.id.v_icon_container);
        if (this.iconView != null) {
            this.progressIcon = (ProgressCircleImageView) this.iconView.findViewById(R.id.iv_icon);
        }
        initAdjustIcons();
    }

    @Override
    public FooUiCreator getUICreator() {
        return this.uiCreator;
    }

    /**
     * One action widget is reused across action modes: inflated and attached on first use, reset
     * afterwards. Except for mode type 1, the widget is offset by the top bar height when that is
     * not negative. The mode is stored in the widget's tag so hideInputMethod can finish it, and
     * it gets the action listener set through setFVActionModeListener.
     */
    @Override
    public ActionMode startActionModeForChild(View view, ActionMode.Callback callback, int i) {
        FVActionMode fVActionMode = FVActionMode.obtain(getContext(), callback, view, i);
        if (this.actionWidget == null) {
            this.actionWidget = (FVFloatActionWidget) ThemeLayoutInflater.from(getContext()).inflate(R.layout.float_action_widget, null);
            int topOffset = 0;
            if (FooApp.WebWidgetHelper != null && i != 1) {
                int navBarHeight = FooApp.WebWidgetHelper.getNavBarHeight(true);
                if (navBarHeight >= 0) {
                    topOffset = navBarHeight;
                }
            }
            this.actionWidget.setTopOffset(topOffset);
            this.actionWidget.attachTo(this, 0);
        } else {
            this.actionWidget.reset();
        }
        this.actionWidget.setTag(fVActionMode);
        fVActionMode.attachWidget(this.actionWidget);
        fVActionMode.setActionListener(this.actionModeListener);
        fVActionMode.invalidate();
        return fVActionMode;
    }

    @Override
    public View getRootUI() {
        // The window view itself is the root of its UI.
        return this;
    }
}
