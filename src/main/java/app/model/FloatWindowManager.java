/*
 * Tracks floating windows in two ordered lists. windows holds task windows in task order, and
 * stack holds the windows that were added or shown in z-order, with the last entry on top.
 * showWindow, addWindow and bringWindowToFront append to these lists and then call reorderWindows,
 * which moves full-screen windows lying below the target to the end of both lists. Bulk operations
 * walk one list or the other to hide, refresh, save, lay out or dismiss windows, and back presses
 * go to the topmost shown modal window. Static helpers find the window or task context that owns a
 * view by walking its parents or its root view.
 */
package app.model;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.RoundCornerFrameBase;

import app.drag.DragHost;
import app.drag.PluginMenu;
import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;
import app.util2.TypedMap;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class FloatWindowManager {
    /**
     * Task windows in the order they were shown or brought forward; saveAll, refreshAll, isAllIdle
     * and the other bulk task operations walk this list.
     */
    protected LinkedList windows = new LinkedList();
    /**
     * Z-ordered list, bottom first: handleBackPress and hasDialogShown scan it from the end, so
     * the last element counts as the top.
     */
    protected LinkedList stack = new LinkedList();

    /**
     * Set by hideVisible when a pinned window stayed up; restoreHidden reads it and
     * onMainWindowHidden clears it.
     */
    boolean hidden = false;

    /**
     * Posts to the main handler so the widget update runs on that thread even when a list changed
     * on another thread.
     */
    private void notifyChanged() {
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                FooApp.WebWidgetHelper.setItemData(1000, null);
            }
        });
    }


    /**
     * The search starts at the view's parent, so an ancestor DragHost wins over the view itself.
     * The view is tested only when no ancestor matches, and a null view gives null.
     */
    public static DragHost findFloatParent(View view) {
        if (view != null) {
            ViewParent par = view.getParent();
            while (par != null) {
                if (par instanceof DragHost)
                    return (DragHost) par;

                par = par.getParent();
            }
        }

        if (view instanceof DragHost) {
            return (DragHost) view;
        }

        return null;
    }

    /**
     * In embed, dock and single-window modes, windows sit inside another hierarchy and are found
     * among the view itself and its ancestors. Otherwise each window is its view's root, and a root that is not a
     * FloatWindow gives null.
     */
    public static FloatWindow getWindowOf(View view) {
        if (FooApp.embeddedMode || FooApp.isDockMode || FooApp.singleWindowMode) {
            // Starting at the view itself when it is a ViewParent lets a window's own view resolve
            // to that window.
            ViewParent par = view instanceof ViewParent ? (ViewParent) view : view.getParent();
            while (par != null) {
                if (par instanceof FloatWindow)
                    return (FloatWindow) par;

                par = par.getParent();
            }
        } else {
            try {
                return (FloatWindow) view.getRootView();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Same search as findUICreator, with null as the fallback.
     */
    public static TaskContext getUICreatorOf(View view) {
        return findUICreator(view, null);
    }

    /**
     * Returns the first non-null TaskContext found. In embedded, dock and single-window modes it
     * comes from a UiCreatorHolder on the view or one of its ancestors; otherwise it comes from
     * the root view. A holder that gives null is skipped and the upward search goes on. A null
     * view, or no match, gives defaultUIC.
     */
    public static TaskContext findUICreator(View view, TaskContext defaultUIC) {
        if (view != null) {
            if (FooApp.embeddedMode || FooApp.isDockMode || FooApp.singleWindowMode) {
                ViewParent par = view instanceof ViewParent ? (ViewParent) view : view.getParent();
                while (par != null) {
                    if (par instanceof UiCreatorHolder) {
                        TaskContext uic = ((UiCreatorHolder) par).getUICreator();
                        if (uic != null)
                            return uic;
                    }
                    par = par.getParent();
                }
            } else if (view.getRootView() instanceof UiCreatorHolder) {
                UiCreatorHolder holder = (UiCreatorHolder) view.getRootView();
                TaskContext uic = holder.getUICreator();
                if (uic != null)
                    return uic;
            }
        }
        return defaultUIC;
    }

    public abstract void openWindow(int type, TypedMap param, boolean toDock);

    public abstract void setMode(int mode);

    public abstract void setDialogMode(boolean isSideBarMode);

    public abstract int[] getPositions();

    public abstract void setFullMode(boolean isTaskBarMode);

    public abstract FloatWindow getTopWindow();

    public abstract FloatWindow getBottomWindow();

    public abstract boolean isViewWindow(View view);

    public abstract FloatWindow findWindowByTag(String tag);

    public abstract boolean isWindowShowing(FloatWindow window);

    public abstract boolean isWindowValid(FloatWindow window);


    public abstract boolean hasWindows();

    /**
     * Hides the windows in the task list; windows held only on the stack are left as they are.
     */
    public void hideAll() {
        for (Iterator it = windows.iterator(); it.hasNext(); ) {
            FloatWindow window = (FloatWindow) it.next();
            window.hide();
        }
    }

    /**
     * Walks the stack rather than the task list, so windows that are not task windows also see the
     * new configuration.
     */
    public void dispatchConfigChanged(Configuration newConfig) {
        for (Iterator it = stack.iterator(); it.hasNext(); ) {
            FloatWindow window = (FloatWindow) it.next();
            window.onScreenConfigChanged(newConfig);
        }
    }

    /**
     * With removeFromWindows false, both lists are left alone and only the auto-dismiss pass and
     * the notification run. The pass scans the stack from the top, skips the removed window, and
     * stops at the first shown window that is not full-screen, re-enabling auto-dismiss on it if
     * it supports that. Example: with stack [A, B, C], C removed and B hidden, B is passed over; A
     * is shown and not full-screen, so A gets setAutoDismiss(true) and the scan ends.
     */
    public void removeWindow(FloatWindow window, boolean removeFromWindows) {
        if (removeFromWindows) {
            if (window.isTaskWindow()) {
                windows.remove(window);
            }
            stack.remove(window);
        }

        if (stack.size() > 0) {
            for (int i = stack.size() - 1; i >= 0; --i) {
                FloatWindow w = (FloatWindow) stack.get(i);
                if (w == window)
                    continue;

                if (w.isShown() && !w.isFullScreen()) {
                    if (w.isAutoDismissible()) {
                        w.setAutoDismiss(true);
                    }
                    break;
                }
            }
        }
        notifyChanged();
    }

    public void saveAll() {
        for (Iterator it = windows.iterator(); it.hasNext(); ) {
            FloatWindow window = (FloatWindow) it.next();
            window.saveState();
        }
    }

    /**
     * With force false nothing happens. Otherwise, every other window on the stack that is
     * auto-dismissible and not refreshable has auto-dismiss switched off; no window is hidden or
     * dismissed here.
     */
    public void hideOthers(FloatWindow exclude, boolean force) {
        if (!force)
            return;

        for (Iterator it = stack.iterator(); it.hasNext(); ) {
            FloatWindow window = (FloatWindow) it.next();
            if (window == exclude)
                continue;

            if (window.isAutoDismissible() && !window.isRefreshable()) {
                window.setAutoDismiss(false);
            }
        }
    }

    /**
     * Visits every task window instead of stopping at the first match, so needsRefresh runs on
     * each one.
     */
    public boolean anyNeedsRefresh() {
        boolean refreshing = false;
        for (Iterator it = windows.iterator(); it.hasNext(); ) {
            FloatWindow window = (FloatWindow) it.next();
            if (window.needsRefresh()) {
                refreshing = true;
            }
        }
        return refreshing;
    }

    /** The main window came up: the editor panels slide out of its way (skipAnim: at once). */
    public void onMainWindowShown(boolean skipAnim) {
        for (Iterator it = windows.iterator(); it.hasNext(); ) {
            FloatWindow window = (FloatWindow) it.next();
            window.setTitleVisible(skipAnim);
        }
    }

    /** The main window went to the icon: the editor panels slide back (skipAnim: at once). */
    public void onMainWindowHidden(boolean skipAnim) {
        for (Iterator it = windows.iterator(); it.hasNext(); ) {
            FloatWindow window = (FloatWindow) it.next();
            window.setPaused(skipAnim);
        }
        hidden = false;
    }

    /**
     * Returns the live list rather than a copy, so a caller that changes it changes the manager's
     * state.
     */
    public List getWindows() {
        return windows;
    }

    public int getStackSize() {
        return this.stack.size();
    }

    public int getWindowCount() {
        return this.windows.size();
    }

    /**
     * Unlike showWindow, this leaves the task list alone, clears no auto-dismiss flags and sends
     * no notification; a window already on the stack keeps its position.
     */
    public void addWindow(FloatWindow window) {
        if (!stack.contains(window)) {
            stack.add(window);
        }
        reorderWindows(window, true);
    }

    /**
     * Auto-dismiss is cleared on the other windows before this one joins the lists, and the
     * task-list change is reported before the reorder. A window that is already present keeps its
     * place; bringWindowToFront is the call that raises it.
     */
    public void showWindow(FloatWindow window) {
        hideOthers(window, true);
        if (window.isTaskWindow() && !windows.contains(window)) {
            windows.add(window);
            notifyChanged();
        }

        if (!stack.contains(window)) {
            stack.add(window);
        }

        reorderWindows(window, true);
    }

    /**
     * Moves the window to the end of the stack, which makes it topmost. With onlyZOrder false, a
     * task window also moves to the end of the task list and a change is reported.
     */
    public void bringWindowToFront(FloatWindow window, boolean onlyZOrder) {
        if (!onlyZOrder && window.isTaskWindow()) {
            windows.remove(window);
            windows.add(window);
            notifyChanged();
        }

        stack.remove(window);
        stack.add(window);
        reorderWindows(window, true);
    }

    /**
     * Iterates over a copy of the task list, so changes to windows during the loop do not break
     * the iteration.
     */
    public void setAllVisible(boolean visible) {
        List list = new ArrayList();
        list.addAll(windows);
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            FloatWindow window = (FloatWindow) it.next();
            window.setWindowVisible(visible);
        }
    }

    /**
     * Shows task windows on the stack that are hidden, unpinned and not full-screen. Pinned hidden
     * windows are noted but not shown. The widget flags are set, and the result is forced to true,
     * when a pinned window was found while hidden was set, when nothing was shown, or in
     * single-window mode. As a result, the method returns true whichever branch runs.
     */
    public boolean restoreHidden() {
        boolean done = false;
        boolean fullscreenWnd = false;
        boolean hasPined = false;
        for (Iterator it = stack.iterator(); it.hasNext(); ) {
            FloatWindow window = (FloatWindow) it.next();
            if (!window.isTaskWindow() || window.isShown())
                continue;

            if (window.isPinned()) {
                hasPined = true;
                continue;
            }

            if (window.isFullScreen()) {
                continue;
            }
            window.setWindowVisible(true);
            done = true;
            fullscreenWnd = true;
        }

        // && binds tighter than ||, so this reads as (pinned and hidden) or nothing shown or
        // single-window mode.
        if (hasPined == true && hidden == true || done == false || FooApp.singleWindowMode) {
            // true ^ done is the negation of done. Example: in normal mode with nothing to show,
            // this calls setWindowFlags(false, true).
            FooApp.WebWidgetHelper.setWindowFlags(fullscreenWnd, true ^ done);
            done = true;
        }
        return done;
    }


    public void refreshAll() {
        for (Iterator it = windows.iterator(); it.hasNext(); ) {
            FloatWindow window = (FloatWindow) it.next();
            window.refresh();
        }
    }

    /**
     * Does nothing in embedded and dock modes. Otherwise it updates the layout of refreshable,
     * shown windows only, working on a copy of the task list.
     */
    public void layoutAll() {
        if (!FooApp.embeddedMode && !FooApp.isDockMode) {
            List list = new ArrayList();
            list.addAll(windows);
            for (Iterator it = list.iterator(); it.hasNext(); ) {
                FloatWindow window = (FloatWindow) it.next();
                if (window.isRefreshable() && window.isShown()) {
                    window.updateLayout();
                }
            }
        }
    }

    /**
     * True for an empty task list; false as soon as any task window is busy.
     */
    public boolean isAllIdle() {
        for (Iterator it = windows.iterator(); it.hasNext(); ) {
            FloatWindow window = (FloatWindow) it.next();
            if (window.isBusy()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Also true for an empty task list, so isAllIdle and allBusy both return true when there are
     * no task windows.
     */
    public boolean allBusy() {
        for (Iterator it = windows.iterator(); it.hasNext(); ) {
            FloatWindow window = (FloatWindow) it.next();
            if (!window.isBusy()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans from the top of the stack for a window that is both shown and modal.
     */
    public boolean hasDialogShown() {
        int count = this.stack.size();
        for (int i = count - 1; i >= 0; --i) {
            FloatWindow window = (FloatWindow) this.stack.get(i);
            if (window.isShown() && window.isModal()) {
                return true;
            }
        }
        return false;
    }

    // Dismisses every window that is not pinned.
    public void dismissAll() {
        // Copies the stack first, so the loop is not disturbed if dismissing a window changes the
        // stack.
        List list = new ArrayList();
        list.addAll(stack);
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            FloatWindow window = (FloatWindow) it.next();
            if (!window.isPinned()) {
                window.dismiss();
            }
        }
    }

    public FloatWindow createWindow(Context context) {
        return createWindowWith(context, true);
    }

    /**
     * Builds a window with the regular float layout, adding a back listener that dismisses it when
     * closeOnBack is true. It also forces float mode when FooApp.forceFloatWindow is set.
     */
    public FloatWindow createWindowWith(Context context, boolean closeOnBack) {
        FloatWindow window = new FloatWindowBuilder().setCloseOnBack(closeOnBack).setPluginLayout(false).build();
        if (FooApp.forceFloatWindow) {
            window.setForceFloatWindow(true);
        }
        return window;
    }

    /**
     * Returns null when there are no task windows. Otherwise it returns a list, possibly empty,
     * holding a PluginMenu for each shown task window in task order.
     */
    public List getWindowInfos(FloatWindow excludeWindow) {
        if (windows.size() == 0)
            return null;

        List customWindows = null;
        for (Iterator it = windows.iterator(); it.hasNext(); ) {
            FloatWindow window = (FloatWindow) it.next();
            if (customWindows == null)
                customWindows = new ArrayList();

            if (window.isShown()) {
                PluginMenu windowInfo = new PluginMenu(window);
                customWindows.add(windowInfo);
            }
        }
        return customWindows;
    }

    /**
     * Only the topmost shown modal window is considered; once it is found, the method returns
     * true. Without forceClose, the window's own handleBack gets the first chance. If it declines,
     * or forceClose is set, a pinned window stays open and only the widget animation is switched
     * off, while any other window is dismissed. A false result means no shown modal window was on
     * the stack.
     */
    public boolean handleBackPress(boolean forceClose) {
        if (stack.isEmpty()) {
            return false;
        }

        for (int i = stack.size() - 1; i >= 0; --i) {
            FloatWindow window = (FloatWindow) stack.get(i);
            if (window.isShown() && window.isModal()) {
                if (!forceClose && window.handleBack()) {
                } else if (window.isPinned()) {
                    FooApp.WebWidgetHelper.setAnimated(false, false);
                } else {
                    window.dismiss();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Counterpart of restoreHidden: hides shown, unpinned, non-full-screen task windows on the
     * stack. When a pinned window stays visible, hidden is set so restoreHidden can see it, the
     * widget is animated, and true is returned even if nothing was hidden.
     */
    public boolean hideVisible() {
        boolean fullscreenWnd = false;
        boolean res = false;
        boolean hasPined = false;
        for (Iterator it = stack.iterator(); it.hasNext(); ) {
            FloatWindow window = (FloatWindow) it.next();
            if (!window.isTaskWindow() || !window.isShown()) {
                continue;
            }

            if (window.isPinned()) {
                hasPined = true;
                continue;
            }

            if (window.isFullScreen()) {
                continue;
            }
            window.setWindowVisible(false);
            res = true;
            fullscreenWnd = true;
        }

        if (hasPined) {
            hidden = true;
            FooApp.WebWidgetHelper.setAnimated(true, fullscreenWnd, true);
            res = true;
        }
        return res;
    }

    /**
     * Scans the stack below excludeWindow, or the whole stack when it is null, and unpins each
     * full-screen window found. Those windows then move, in stack order, to the end of both lists,
     * which puts them above the excluded window. The return value tells whether any moved. A
     * window missing from the stack gives indexOf -1, so nothing is scanned. Example: with stack
     * [F, A, X], F full-screen and X excluded, count is 2, and F is unpinned and moved, giving [A,
     * X, F].
     */
    public boolean reorderWindows(FloatWindow excludeWindow, boolean animate) {
        List ishiddingList = new ArrayList();
        int count;
        if (excludeWindow != null) {
            count = stack.indexOf(excludeWindow);
        } else {
            count = stack.size();
        }

        for (int i = 0; i < count; ++i) {
            FloatWindow window = (FloatWindow) stack.get(i);
            if (!window.isFullScreen()) {
                continue;
            }

            window.setPinned(false);
            ishiddingList.add(window);
        }

        if (!ishiddingList.isEmpty()) {
            windows.removeAll(ishiddingList);
            stack.removeAll(ishiddingList);
            windows.addAll(ishiddingList);
            stack.addAll(ishiddingList);
            return true;
        }
        return false;
    }

    /**
     * Defaults to closing on back and to the regular float layout; each build call inflates a new
     * window.
     */
    public static class FloatWindowBuilder {
        private boolean closeOnBack = true;
        private boolean pluginLayout = false;

        public FloatWindow build() {
            // The root of the inflated layout must implement FloatWindow, or the cast fails.
            final FloatWindow window = (FloatWindow) ThemeLayoutInflater.from(FooApp.context).inflate(pluginLayout ? R.layout.foo_plugin_window : R.layout.foo_float_window, null);
            if (window instanceof RoundCornerFrameBase) {
                ((RoundCornerFrameBase) window).setRoundCornerRadius(ResourceUtil.getDimension2(R.dimen.round_window_corner_radius));
            }
            if (closeOnBack) {
                // The listener captures the final window variable, so a back press dismisses this
                // same window.
                window.setExtBackClickListener(new FloatWindow.BackClickListener() {
                    @Override
                    public boolean onBackPressed() {
                        window.dismiss();
                        return true;
                    }
                });
            }
            return window;
        }

        public FloatWindowBuilder setCloseOnBack(boolean closeOnBack) {
            this.closeOnBack = closeOnBack;
            return this;
        }

        public FloatWindowBuilder setPluginLayout(boolean pluginLayout) {
            this.pluginLayout = pluginLayout;
            return this;
        }
    }
}
