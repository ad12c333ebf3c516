/*
 * Declares the operations a floating window offers to FloatWindowManager and to the content it
 * hosts, such as InputWindow. These cover content placement, visibility, position and size, saved
 * state, back handling, flags and styling. FloatWindowManager calls isTaskWindow, isShown,
 * isFullScreen, isPinned, isModal and isAutoDismissible to decide which of its lists a window
 * belongs to, and which window gets back presses or is hidden. Nested callback interfaces let
 * callers bound the window size, observe visibility and geometry changes, and intercept back
 * presses.
 */
package app.model;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.galnono.android.FooInternalUI;
import com.galnono.android.plugin.PluginBase;

import callback.DismissListener2;

import app.util2.TypedMap;

public interface FloatWindow extends UiCreatorHolder {
    void setTitleVisible(boolean show);

    /**
     * InputWindow.show calls this with itself and MATCH_PARENT params, then calls attachToWindow,
     * then show, in that order.
     */
    void setContentView(WindowContent content, ViewGroup.LayoutParams params);

    void addContentView(View content, FrameLayout.LayoutParams params);

    /** Removes the loading overlay that showLoading added. */
    void dismissLoading();

    void bringToFront();

    void restoreState();

    void saveState();

    boolean isDocked();

    boolean isMinimized();

    boolean isFullScreen();

    void setSize(int width, int height);

    void moveTo(int x, int y, boolean dock);

    void setWindowVisible(boolean show);

    void dismiss();

    void setOnDismissListener(DismissListener2 listener);

    void show();

    void hide();

    /** Covers the window with a loading overlay that takes all touches. */
    void showLoading();

    void setMovable(boolean movable);

    boolean isRefreshable();

    /**
     * FloatWindowManager.showWindow adds a window to its task list only when this returns true,
     * and removeWindow takes it out of that list only when this returns true.
     */
    boolean isTaskWindow();

    /**
     * FloatWindowManager.handleBackPress and hasDialogShown look for shown windows that answer
     * true here, scanning from the top of the stack.
     */
    boolean isModal();

    /**
     * When this is true, FloatWindowManager switches the window's auto-dismiss on or off as other
     * windows are shown or removed.
     */
    boolean isAutoDismissible();

    PluginBase getCurrentWindowPlugin();

    void attachToWindow();

    void onScreenConfigChanged(Configuration newConfig);

    boolean needsRefresh();

    void refresh();

    void onResume();

    void onPause();

    void setPinned(boolean pined);

    boolean isPinned();

    boolean handleBack();

    /**
     * FloatWindowBuilder installs a listener here that dismisses the window, unless closeOnBack
     * was turned off.
     */
    void setExtBackClickListener(BackClickListener listener);

    void updateLayout();

    boolean isBusy();

    void attachInternalUI(FooInternalUI ui, View containerView);

    void showInternalUI(FooInternalUI ui);

    FooInternalUI getLastInternalUI();

    void setForceFloatWindow(boolean force);

    void setFlags(int flags);

    int getFlags();

    void setWindowAlpha(float alpha);

    void setLocked(boolean locked);

    void applyWindowStyle(boolean modal, boolean titleVisible, boolean pinned, float alpha);

    void setWndSizeLimiter(WndSizeLimiter limiter);

    void setWindowBrightness(float value);

    float getWindowBrightness();

    View getRootUI();

    Rect getPositionInfo();

    void setWindowIconDrawable(int resourceId);

    boolean isShown();

    void setWindowAnimation(boolean slideInOut, boolean useAlpha);

    WindowManager.LayoutParams getWndParams();

    void showPage(int pageType, TypedMap params);

    void notifyResumed();

    void setWndShowMode(boolean overlay);

    void setPaused(boolean paused);

    void setKeepScreenOn(boolean keepOn);

    void setStatusBarVisible(boolean visible);

    void addWndListener(WndListener listener);

    void removeWndListener(WndListener listener);

    boolean setAutoDismiss(boolean dismiss);

    void setAdjustSizeIconVisibility(boolean show);

    void setWindowGravity(int gravity);

    void setCanDrag(boolean enabled, boolean forceDrag);

    void clearContent();

    void recycle();

    boolean isOpenMinRunning();

    void exitFullScreen(boolean byUser);

    void doDismiss(boolean keepContent);

    void disableAspectRatio();

    void minimize();

    public interface WndSizeLimiter {
        int[] getSizeLimit();

        float getMaxFloatRatio();
    }

    /**
     * Callbacks added with addWndListener and taken away with removeWndListener.
     */
    public interface WndListener {
        void onVisibilityChanged(boolean visible);

        void onRectChanged(int left, int top, int width, int height);

        void onPositionChanged(int x, int y, boolean docked);

        void onGravityChanged(int gravity);
    }

    public interface DrawFilter {
        boolean shouldDraw();
    }

    /**
     * Returns true when the press was consumed; the listener that FloatWindowBuilder installs
     * always returns true after dismissing.
     */
    public interface BackClickListener {
        boolean onBackPressed();
    }
}
