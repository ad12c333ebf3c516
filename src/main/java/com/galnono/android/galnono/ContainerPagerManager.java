/*
 * Keeps an ordered list of ContentContainerUI pages in step with a LockableViewPager, its icon
 * page indicator and a WindowListPanel window list, and moves pages between the pager and float
 * windows. Plugins are opened into a reused page, a new page or a float window. Closing a page
 * hands it to the window list and selects a neighbouring page. The shared state is the containers
 * list: most changes to it happen under its lock and are followed by notifyDataSetChanged, which
 * also refreshes the indicator. saveWindowsState writes each page's plugin key, path and extras to
 * a state file, and restoreState replays that file one item per main-thread turn. currentContainer
 * is updated either by the pager's page-change listener or by setCurrentContainer; both run
 * onCurrentChanged to pause the old plugin and resume the new one.
 */
package com.galnono.android.galnono;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import callback.DismissListener2;

import app.file.ui.FilePlugin;
import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.model.WindowContent;
import app.ui.ItemIconProvider;
import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.DisplayUtil;
import app.util2.FileUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import app.util2.ViewPagerHelper;
import app.view.ExitListener;
import app.view.PageView;
import app.web.WebPlugin;
import app.window.events.WindowListener;

import com.galnono.android.AppSettings2;
import com.galnono.android.FVWebviewActivity;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.fooclasses.LockableViewPager;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.pageindicator.IconPageIndicator;
import com.galnono.android.galnono.ui.ClipboardPlugin;
import com.galnono.android.galnono.ui.FooFloatWndUI;
import com.galnono.android.galnono.ui.FooPluginWndUI;
import com.galnono.android.galnono.window.WindowActivity;
import com.galnono.android.galnono.window.WindowItem;
import com.galnono.android.galnono.window.WindowListPanel;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginManager;

import homewidget.SysWidgetPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ContainerPagerManager {
    /**
     * Raw list of ContentContainerUI whose order is the pager order, so an index here is a pager
     * position. Structural changes are made while holding its lock. Index 0 is handled as the main
     * page: onHide keeps only it, closeOthers selects it, and detachContainer never falls back to
     * it by stepping back.
     */
    private LinkedList containers = new LinkedList();
    private PagerAdapter pagerAdapter;
    private LockableViewPager viewPager;
    private IconPageIndicator pageIndicator;
    /**
     * Stays null until a page is first selected, so callers that dereference it need at least one
     * page to have been shown.
     */
    private ContentContainerUI currentContainer = null;
    private WindowListPanel windowStack;
    /**
     * Run once after a restore finishes, whether it ends normally or through the exception path.
     */
    private Runnable restoreCallback = null;
    /**
     * Page to select when the restore ends: either the page that was current before the restore
     * began, or the first restored item flagged currentWindow.
     */
    private ContentContainerUI restoreContainer = null;
    /**
     * Saved item bundles read from the state file; null when no restore is running. restoreIndex
     * is the next item to replay.
     */
    private BinaryBundle[] restoreItems = null;
    private int restoreIndex = 0;

    /**
     * Written by saveWindowsState, read by restoreState, and deleted when a restore completes
     * normally or when clearState runs.
     */
    final private static String stateFilePath = PathUtils2.getAppDir() + "/data/context";

    /**
     * Replays one saved item per run and then schedules itself again, either directly or as the
     * completion runnable that openPlugin posts. This keeps each plugin open on its own
     * main-thread turn. A web item can therefore wait for the web view activity to start before
     * the chain moves on.
     */
    private Runnable restoreRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // End of the chain: no items, or every item consumed. Thumbnails are restored, the
                // file is removed so it is not replayed, the chosen page is selected, and the
                // state is reset before the callback runs.
                if (restoreItems == null || restoreIndex >= restoreItems.length) {
                    // for thumbnail
                    windowStack.restoreThumbnails();
                    new File(stateFilePath).delete();
                    if (restoreContainer != null) {
                        setCurrentContainer(restoreContainer, false);
                        restoreContainer = null;
                    }
                    if (currentContainer != null) {
                        refreshCurrentState(currentContainer);
                    }
                    restoreItems = null;
                    restoreIndex = 0;
                    if (restoreCallback != null)
                        restoreCallback.run();
                    return;
                }

                BinaryBundle b = restoreItems[restoreIndex];
                // Written with putBoolean by saveWindowsState for the page that was current when
                // the state was saved.
                boolean current = (Boolean) b.get("currentWindow", false);
                String pluginKey = (String) b.get("pluginKey", null);
                // An item without a plugin key is skipped. The runnable is posted again rather
                // than looping, so each item still gets its own turn.
                if (AndroidUtils.isEmpty(pluginKey)) {
                    restoreIndex++;
                    FooApp.mainHandler.post(this);
                    return;
                }

                // HOME is restored only if no page already shows a plugin whose id is HOME. This
                // stops a second HOME page from appearing when one already exists.
                if ("HOME".equals(pluginKey)) {
                    boolean bFound = false;
                    synchronized (containers) {
                        for (int i = 0; i < containers.size(); i++) {
                            if (((ContentContainerUI) containers.get(i)).getCurrPlugin() != null
                                    && ((ContentContainerUI) containers.get(i)).getCurrPlugin().getItemInfo().getId().equals("HOME")) {
                                bFound = true;
                                break;
                            }
                        }
                    }

                    if (bFound) {
                        restoreIndex++;
                        FooApp.mainHandler.post(this);
                        return;
                    }
                }

                String uri = (String) b.get("uri", null);
                byte[] s = (byte[]) b.get("state", null);
                Bundle state = null;
                // The bytes are a marshalled Parcel of the plugin's extras Bundle, written in
                // saveWindowsState. setDataPosition(0) rewinds the parcel before readFromParcel,
                // because unmarshall leaves the position at the end of the data.
                if (s != null && s.length > 0) {
                    Parcel parcel = Parcel.obtain();
                    parcel.unmarshall(s, 0, s.length);
                    parcel.setDataPosition(0);
                    state = new Bundle();
                    state.readFromParcel(parcel);
                    parcel.recycle();
                }
                // The page is created in the background, so the pager stays where it is while
                // items replay. The page to show is selected only at the end.
                final ContentContainerUI ui = createContainer(false, true);
                // Only the first currentWindow item is taken, and only when no page was preset by
                // restoreState.
                if (current && restoreContainer == null)
                    restoreContainer = ui;

                TypedMap params = new TypedMap();
                if (!AndroidUtils.isEmpty(uri)) {
                    params.putValue("url", uri);
                }

                if (state != null) {
                    params.putValue("contentState", state);
                }
                // Marks the open as a restore in the params that reach the plugin.
                params.putValue("pluginRestore", true);
                // Advanced before openPlugin because openPlugin posts this runnable once the
                // plugin is open, and that next run must read the following item.
                restoreIndex++;

                openPlugin(ui, pluginKey, params, this);

                // A recents entry is added only when more than one page exists. The delay is 4000
                // ms for built-in web keys and 1500 ms for other keys, so the entry is made after
                // the page has been shown.
                if (containers.size() > 1) {
                    // wait longer when a web view has to start first
                    int d = PluginManager.isBuiltinWebKey(pluginKey) ? 4000 : 1500;
                    // add to recent list after ui is displayed
                    FooApp.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WindowActivity.showInRecents(new WindowItem(ui));
                        }
                    }, d);
                }
            } catch (Exception e) {
                // A failing item is logged and skipped. After the last item the state is reset and
                // the callback runs, but the thumbnail, file and selection steps of the normal end
                // path do not run here.
                LogUtil.logErrorThrowable("EEE", "exception", e);
                restoreIndex++;
                if (restoreIndex < restoreItems.length) {
                    FooApp.mainHandler.post(this);
                } else {
                    restoreItems = null;
                    restoreIndex = 0;
                    if (restoreCallback != null)
                        restoreCallback.run();
                }
            }
        }
    };

    /**
     * Walks up from v's parent and returns the first ContentContainerUI. The walk stops once it
     * reaches a FloatWindow, so only a container below that window can be found. v itself is never
     * returned, unlike in findContainer.
     */
    private ContentContainerUI findContainerOf(View v) {
        ViewParent parent = v.getParent();
        while (parent != null) {
            if (parent instanceof ContentContainerUI) {
                return (ContentContainerUI) parent;
            }
            parent = parent.getParent();
            if (parent instanceof FloatWindow) break;
        }
        return null;
    }

    /**
     * Hands the current window count to the float window manager. It is posted, not run inline, by
     * refreshCurrentState and scheduleStateSave.
     */
    private Runnable stateSaveRunnable = new Runnable() {
        @Override
        public void run() {
            FooApp.floatWindowManager.setMode(getWindowCount());
        }
    };

    /**
     * Installed as a container's exit listener. It acts only when the container sits in a float
     * window. A pinned window's container is removed through removeContainer; an unpinned window
     * is just dismissed.
     */
    public final class ContainerExitListener implements ExitListener {

        ContentContainerUI container;

        public ContainerExitListener(ContentContainerUI container) {
            this.container = container;
        }

        @Override
        public void onExit() {
            FloatWindow floatWnd = FloatWindowManager.getWindowOf(container);
            if (floatWnd != null) {
                // A failure while reading isStartedByActivity leaves the value false, so the exit
                // still goes ahead.
                boolean isActivityStarted = false;
                try {
                    PluginBase plugin = container.getCurrPlugin();
                    if (plugin != null)
                        isActivityStarted = plugin.isStartedByActivity();
                } catch (Exception e) {
                }

                if (floatWnd.isPinned()) {
                    removeContainer(container);
                    if (isActivityStarted) {
                        // The first argument is true when at least one window is still left after
                        // the removal.
                        GalnoNoMainUI.getInstance().requestMainUi(getWindowCount() >= 1, true);
                        if (FooApp.windowPlugin != null)
                            FooApp.windowPlugin.onInteractionChanged(true);
                    }
                } else {
                    // For an unpinned window, the interaction change is reported only in dialog,
                    // keyguard or quick mode, and only for a plugin that an activity started.
                    if ((FooApp.dialogMode || FooApp.keyguardMode || FooApp.quickMode) && isActivityStarted && FooApp.windowPlugin != null) {
                        FooApp.windowPlugin.onInteractionChanged(true);
                    }
                    floatWnd.dismiss();
                }
            }
        }
    }

    /**
     * Needs GalnoNoMainUI's instance to exist already, since the page indicator is looked up from
     * it here.
     */
    public ContainerPagerManager(final LockableViewPager viewPager) {
        this.viewPager = viewPager;

        windowStack = new WindowListPanel(FooApp.context, this);
        // Set to 99, the same number as createContainer's window cap, so the pager keeps every
        // page instantiated instead of destroying pages that are off screen.
        viewPager.setOffscreenPageLimit(99);
        ViewPagerHelper.DurationScroller scroller = new ViewPagerHelper.DurationScroller(FooApp.context, null) {
            @Override
            public int getScrollDuration() {
                // E-ink mode gets a zero duration, making page switches instant. Otherwise
                // switches take 250 ms, which also matches the value set just below.
                if (AppSettings2.getInstance().isEInkMode()) return 0;
                return 250;
            }
        };
        scroller.setScrollDuration(250);
        ViewPagerHelper.setScroller(viewPager, scroller);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Covers swipes by the user. setCurrentContainer assigns currentContainer before
            // calling setCurrentItem, so when that call lands here old equals the new page and
            // onCurrentChanged does not run a second time.
            @Override
            public void onPageSelected(int position) {
                ContentContainerUI old = currentContainer;
                currentContainer = (ContentContainerUI) listContainers().get(position);
                if (old != currentContainer)
                    onCurrentChanged(old, currentContainer);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Each page object is the container view itself; the adapter reads the containers list
        // directly.
        pagerAdapter = new ContainerPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        pageIndicator = (IconPageIndicator) GalnoNoMainUI.getInstance().findViewById(R.id.icon_page_indicator);
        pageIndicator.initLayout();
        pageIndicator.setViewPager(viewPager);

        windowStack.setListener(new WindowListener() {
            // Safe when the current page has no plugin, but getCurrentContainer must not be null.
            private boolean currentHasUnsavedChanges() {
                PluginBase plugin = getCurrentContainer().getCurrPlugin();
                return plugin != null && plugin.hasUnsavedChanges();
            }

            // Called only after currentHasUnsavedChanges returned true, so the plugin is non-null
            // at that point.
            private boolean isCurrentPlaying() {
                return getCurrentContainer().getCurrPlugin().isPlaying();
            }

            // bClose closes the page's plugin, puts its window back at slot 0 of the list and
            // hides the list. Otherwise the page is detached from the pager with its plugin
            // closed, and the window count is pushed out.
            @Override
            public void onSelect(WindowItem w, boolean bClose) {
                if (w.container.getCurrPlugin() != null) w.container.getCurrPlugin().onFocusChanged(false);
                if (bClose) {
                    w.container.closeCurrentPlugin();
                    windowStack.insertWindowAt(0, w.container);
                    windowStack.hideAnimated(false);
                } else {
                    detachContainer(w.container, true);
                    scheduleStateSave();
                }
            }

            // Applies a drag reorder made in the window list, then keeps the pager on the same
            // page. Example: with [A,B,C], B current at 1, moving 0 to 2 gives [B,C,A]; B is now
            // at 0, so the pager jumps to 0 without animation.
            @Override
            public void onSizeChanged(int startId, int endId) {
                synchronized (containers) {
                    ContentContainerUI oldCurrent = getCurrentContainer();
                    int oldPos = viewPager.getCurrentItem();
                    ContentContainerUI removed = (ContentContainerUI) containers.remove(startId);
                    containers.add(endId, removed);
                    pagerAdapter.notifyDataSetChanged();

                    int newPos = containers.indexOf(oldCurrent);
                    if (newPos != oldPos) {
                        viewPager.setCurrentItem(newPos, false);
                    }
                }
            }

            @Override
            public void onRemove(WindowItem w) {

            }

            @Override
            public void onDismiss(WindowItem w) {

            }

            // When the list opens over a plugin with unsaved changes, that plugin is paused. Only
            // a plugin that was playing is flagged, so setLocked and onAdd later resume only
            // those.
            @Override
            public void onShow() {
                if (currentHasUnsavedChanges()) {
                    if (isCurrentPlaying()) {
                        getCurrentContainer().setPauseByWindowList(true);
                    }
                    getCurrentContainer().getCurrPlugin().onPause();
                }
            }

            // Keeps only the page at index 0. The other pages are copied out first, so their
            // plugins can be closed after the list is cut down and the adapter has been notified.
            @Override
            public void onHide() {
                synchronized (containers) {
                    if (containers.size() < 1) return;

                    List<ContentContainerUI> toClose = new ArrayList<>();
                    toClose.addAll(containers);

                    ContentContainerUI mainContainer = (ContentContainerUI) containers.get(0);
                    toClose.remove(0);
                    containers.clear();
                    containers.add(mainContainer);
                    pagerAdapter.notifyDataSetChanged();
                    for (ContentContainerUI ui : toClose) {
                        ui.closeCurrentPlugin();
                    }
                    refreshCurrentState(mainContainer);
                }
            }

            // Pushes out the window count. When locked, it resumes a plugin that the window list
            // had paused and clears its flag.
            @Override
            public void setLocked(boolean locked) {
                scheduleStateSave();
                ContentContainerUI ui = getCurrentContainer();
                if (locked && currentHasUnsavedChanges() && ui.isPausedByWindowList()) {
                    getCurrentContainer().setPauseByWindowList(false);
                    getCurrentContainer().getCurrPlugin().onResume();
                }
            }

            @Override
            public void onAttach(WindowItem w) {

            }

            // Selects the added page with animation and syncs the bottom block with the plugin's
            // toggleState. It also resumes the plugin if the window list had paused it.
            @Override
            public void onAdd(WindowItem w) {
                windowStack.hideAnimated(false);
                setActiveContainer(w.container);
                PluginBase plugin = w.container.getCurrPlugin();
                if (plugin != null && plugin.getItemInfo() != null) {
                    GalnoNoMainUI.getInstance().setBottomBlockVisibility(w.container.getCurrPlugin().getItemInfo().toggleState);
                }
                if (currentHasUnsavedChanges() && w.container.isPausedByWindowList()) {
                    getCurrentContainer().setPauseByWindowList(false);
                    getCurrentContainer().getCurrPlugin().onResume();
                }
            }

            // Hides the list and moves the page into a float window. The result is
            // showFloatWindow's, which is false only when the float window cap is hit.
            @Override
            public boolean shouldHandle(WindowItem w) {
                windowStack.hideAnimated(false);
                return showFloatWindow(w.container, false);
            }
        });
    }

    /**
     * When a key is given, only "smash" and "camera" count; the item is then ignored. With no key,
     * an item whose toggleState is disabled counts. With neither, the answer is false. Every
     * caller in this class passes a null item.
     */
    private boolean isSingleInstancePlugin(String pluginKey, PluginBase.PluginItem item) {
        if (pluginKey != null) {
            return "smash".equals(pluginKey) || "camera".equals(pluginKey);
        } else if (item != null) {
            return !item.toggleState.enabled;
        }
        return false;
    }

    /**
     * Keys listed here reuse an existing page in chooseContainer instead of opening a new one. A
     * null key is never top level.
     */
    private boolean isTopLevelPlugin(String pluginKey) {
        if (pluginKey != null) {
            return "BOOKMARK".equals(pluginKey)
                    || "HISTORY".equals(pluginKey)
                    || "music".equals(pluginKey)
                    || "picture".equals(pluginKey)
                    || "video".equals(pluginKey)
                    || "document".equals(pluginKey)
                    || "DOWNLOAD_MGR".equals(pluginKey)
                    || "ftpsvr".equals(pluginKey)
                    || "app".equals(pluginKey)
                    || "Workflow".equals(pluginKey)
                    || "clipboard".equals(pluginKey)
                    || "note".equals(pluginKey)
                    || "fvmusicplayer".equals(pluginKey);
        }

        return false;
    }

    public ContentContainerUI getCurrentContainer() {
        return currentContainer;
    }

    public PluginBase getCurrentPlugin() {
        if (currentContainer == null) return null;

        return currentContainer.getCurrPlugin();
    }

    /**
     * Returns the pager index of v when v is a container, or of its nearest container ancestor. It
     * returns -1 when there is no such container or when the container is not in the list, for
     * example when it is in a float window.
     */
    public int indexOfView(View v) {
        ContentContainerUI containerView = v instanceof ContentContainerUI? (ContentContainerUI) v : null;
        ViewParent parent = v.getParent();
        while (containerView == null && parent != null && !(parent instanceof ContentContainerUI)) {
            parent = parent.getParent();
        }

        if (containerView == null && parent == null) return -1;

        ContentContainerUI vContainer = containerView != null ? containerView : (ContentContainerUI) parent;
        for (int i = 0; i < containers.size(); i++) {
            if (containers.get(i) == vContainer) return i;
        }
        return -1;
    }

    public WindowListPanel getWindowStack(){
        return windowStack;
    }

    public int getWindowCount() {
        return windowStack.getWindowCount();
    }

    /**
     * Order of handling: the window list first, then the page's own back handling, then closing
     * the page. A page is closed only when more than one window exists, so the last one stays, and
     * not when its plugin is a TalreTro. Returns true when back was consumed.
     */
    public boolean handleBack() {
        if (windowStack.handleBack()) {
            return true;
        }

        if (currentContainer == null) return false;

        boolean ret = currentContainer.handleBack();
        if (!ret && windowStack.getWindowCount() > 1 && currentContainer != null && !(currentContainer.getCurrPlugin() instanceof TalreTro)) {
            boolean isActivityStarted = false;
            try {
                PluginBase plugin = currentContainer.getCurrPlugin();
                if (plugin != null)
                    isActivityStarted = plugin.isStartedByActivity();
            } catch (Exception e) {
            }
            removeCurrent();
            if (isActivityStarted) {
                // The first argument is true when more than one window is still left after the
                // removal.
                GalnoNoMainUI.getInstance().requestMainUi(windowStack.getWindowCount() > 1, true);
                if (FooApp.windowPlugin != null)
                    FooApp.windowPlugin.onInteractionChanged(true);
            }
            ret = true;
        }

        return ret;
    }

    /** Whether back would be taken by the window list or the current page; nothing is closed. */
    public boolean canHandleBack() {
        return windowStack.isShowing() || (currentContainer != null && currentContainer.handleBack());
    }

    public boolean isCurrentPlugin(PluginBase plugin) {

        return plugin != null && currentContainer != null && plugin == currentContainer.getCurrPlugin();
    }

    /**
     * Brings a page back into the pager at pos; -1 appends it, through addContainer's clamp. A
     * view window is left alone. For another float window its content container is used, and
     * outside any float window the nearest container ancestor of v is used.
     */
    public void closeWindowOf(View v, int pos) {
        ContentContainerUI container = null;

        FooFloatWndUI floatWnd = (FooFloatWndUI) FloatWindowManager.getWindowOf(v);
        if (FooApp.floatWindowManager.isViewWindow(floatWnd)) {
            return;
        } else if (floatWnd != null) {
            WindowContent content = floatWnd.getContentView();
            if (content != null && content.getView() != null && content.getView() instanceof ContentContainerUI) {
                container = (ContentContainerUI) content.getView();
            }
        } else {
            container = findContainer(v);
        }

        if (container == null) return;
        showContainer(container, pos);
    }

    /**
     * Every page is told with the second argument true; the indicator is updated after all pages.
     */
    public void onConfigurationChanged(Configuration cfg) {
        synchronized (containers) {
            for (Object ui : containers) {
                ((ContentContainerUI) ui).onConfigurationChanged2(cfg, true);
            }
        }
        pageIndicator.handleConfigChange(cfg);
    }

    /**
     * Event 1000 is not forwarded: it only reloads the float windows shown in the list, when the
     * list is open. Any other event goes to every page. A page that throws is logged and does not
     * stop the rest.
     */
    public void onEvent3(int event, TypedMap params) {
        if (event == 1000) {
            if (windowStack.isShowing()) {
                windowStack.loadFloatWindows();
            }
            return;
        }

        synchronized (containers) {
            for (Object ui : containers) {
                try {
                    ((ContentContainerUI) ui).sendCommand(event, params);
                } catch (Exception e) {
                    LogUtil.logErrorThrowable(ContainerPagerManager.class.getName(),
                            "onEvent() event=" + event + " " + e.getMessage(), e);
                }
            }
        }
    }

    public void onSystemUiChanged(int top, int btm) {
        pageIndicator.updatePadding();
        synchronized (containers) {
            // Focusable when either inset is positive. Example: top 24, btm 0 gives true; both 0
            // gives false.
            final boolean finalFocusable = top > 0 || btm > 0;
            for (int i = 0; i < containers.size(); i++) {
                PluginBase plugin = ((ContentContainerUI) containers.get(i)).getCurrPlugin();
                if (plugin == null) continue;

                PageView v = plugin.getActionHandler();
                if (v != null) {
                    v.setFocusable(finalFocusable);
                }
            }
        }
    }

    /**
     * Readies a pager page to move into a float window. It tags the page with the marker, adds it
     * to the window list, and takes it out of the pager without closing its plugin. It then sends
     * command 601 and clears its current state.
     */
    private void prepareContainer(ContentContainerUI ui) {
        ui.setTag(StoragePaths.marker);
        windowStack.insertWindow(ui, false);
        detachContainer(ui, false);

        ui.sendCommand(601, null);
        ui.setCurrent(false);
    }

    /**
     * The old page is paused only if it is still in the list, so a page that was just removed or
     * moved to a float window is not paused again. newContainer must be non-null. Its thumbnail is
     * released only while the window list is hidden.
     */
    private void onCurrentChanged(ContentContainerUI old, ContentContainerUI newContainer) {
        if (old != null && containers.indexOf(old) >= 0) {
            ContentContainerUI oldContainer = old;
            // pause old
            oldContainer.setCurrent(false);

            if (oldContainer.getCurrPlugin() != null) oldContainer.getCurrPlugin().onPause();
        }

        newContainer.setCurrent(true);
        // resume current
        PluginBase plugin = newContainer.getCurrPlugin();
        if (plugin != null) {
            plugin.onResume();
        }

        refreshCurrentState(newContainer);
        int pos = containers.indexOf(newContainer);
        if (!windowStack.isShowing() && pos >= 0) {
            windowStack.getWindow(pos).releaseThumbnail();
        }
    }

    /**
     * Passes the window count to the source plugin's action handler. When source is not the
     * current page, the current page is refreshed as well; that nested call stops because its
     * source is current. stateSaveRunnable is posted even for a null source.
     */
    private void refreshCurrentState(ContentContainerUI source) {
        if (source != null) {
            PluginBase plugin = source.getCurrPlugin();
            if (plugin != null) {
                PageView v = plugin.getActionHandler();
                if (v != null) {
                    v.setOrientation(getWindowCount());

                    ContentContainerUI ui = getCurrentContainer();
                    if (ui != source)
                        refreshCurrentState(ui);
                }
            }
        }
        FooApp.mainHandler.post(stateSaveRunnable);
    }

    /**
     * Like refreshCurrentState, but only for the current plugin.
     */
    private void scheduleStateSave() {
        int windowCount = getWindowCount();

        PluginBase plugin = getCurrentPlugin();
        if (plugin != null && plugin.getActionHandler() != null) {
            plugin.getActionHandler().setOrientation(windowCount);
        }
        FooApp.mainHandler.post(stateSaveRunnable);
    }

    /**
     * True when any ancestor is a FooFloatWndUI; a null start gives false.
     */
    private boolean isInFloatWindow(ViewParent parent) {
        while (parent != null) {
            if (parent instanceof FooFloatWndUI) {
                return true;
            }
            parent = parent.getParent();
        }

        return false;
    }

    /**
     * Returns the page to open the plugin into. It returns null when an existing page was brought
     * forward and needs no new open. The checks run in order: a lucky set page, then an existing
     * top-level page whose plugin accepts the args, then a new page.
     */
    private ContentContainerUI chooseContainer(String pluginKey, TypedMap params) {
        if (params != null) {
            if (params.getBoolean("open_in_lucky_plugin")) {
                // The current page is preferred. Otherwise the first tagged page is selected
                // without animation.
                if (currentContainer != null && currentContainer.getTag(R.id.key_is_luckyset_container) != null) {
                    return currentContainer;
                }
                synchronized (containers) {
                    for (ContentContainerUI c : (LinkedList<ContentContainerUI>) containers) {
                        if (c.getTag(R.id.key_is_luckyset_container) != null) {
                            setCurrentContainer(c, false);
                            return c;
                        }
                    }
                }
            }
        }

        if (isTopLevelPlugin(pluginKey)) {
            ContentContainerUI toTop = null;
            synchronized (containers) {
                for (ContentContainerUI ui : (LinkedList<ContentContainerUI>) containers) {
                    PluginBase plugin = ui.getCurrPlugin();
                    if (plugin == null) continue;
                    PluginBase.PluginItem itemInfo = plugin.getItemInfo();
                    if (itemInfo == null) continue;
                    if (pluginKey.equals(itemInfo.id) && plugin.isArgsAccepted(params)) {
                        toTop = ui;
                        break;
                    }
                }
            }

            if (toTop != null) {
                if (toTop != currentContainer) {
                    // Same rule as in createContainer: when the main UI content is at its start, a
                    // current page that is not the first and not a web page is dropped before
                    // switching.
                    if (GalnoNoMainUI.getInstance().isContentAtStart() && currentContainer != null
                            && containers.indexOf(currentContainer) > 0 && ! (currentContainer.getCurrPlugin() instanceof WebPlugin)) {
                        removeCurrent();
                    }

                    setActiveContainer(toTop);
                }
                FVMainUIService.getInstance().mainWindow.refreshView();

                // Returns the page that was brought forward, now current, when the params ask for
                // a file position, always_onshow or show_playlist, so the plugin gets those args.
                // Otherwise null, and openPluginWithParams skips the open.
                if (params != null && (params.getString("url_pos_file") != null || params.getBooleanOr("always_onshow", false) || params.getBooleanOr("show_playlist", false))) {
                    return currentContainer;
                } else {
                    return null;
                }
            }
        }

        // The first argument only reaches setCurrentContainer as its animated flag. openBackground
        // creates the page without selecting it.
        return createContainer(true, params != null && params.getBooleanOr("openBackground", false));
    }

    /**
     * These plugins toggle full screen in a float window instead of moving back to the pager.
     */
    public static boolean isFloatablePlugin(String key) {
        return "pictureviewer".equals(key) || "fvvideoplayer".equals(key) || SysWidgetPlugin.isWidgetKey(key);
    }

    /**
     * Takes the container out of any float window (removes the view, clears the content, dismisses
     * the window), then appends or inserts it in the pager and selects it. The plugin must be
     * non-null, since its action handler is read. Action mode 1 is set, and the main UI is shown
     * unless it is disabled.
     */
    private void showContainer(final ContentContainerUI container, int pos) {
        if (windowStack.isShowing()) {
            windowStack.hideAnimated(false);
        }

        if (container.getOnExitListener() == null) {
            container.setOnExitListener(new ContainerExitListener(container));
        }

        FloatWindow floatWindow = FloatWindowManager.getWindowOf(container);
        if (floatWindow != null) {
            AndroidUtils.removeFromParent(container);
            floatWindow.setContentView(null, null);
            floatWindow.dismiss();
        }
        addContainer(container, pos);
        PageView v = container.getCurrPlugin().getActionHandler();
        if (v != null) {
            v.setActions(1, null, null, null);
        }
        if (!FooApp.mainViewDisabled) {
            FVMainUIService.getInstance().switchToMain(false, true, null);
        }
    }

    /**
     * Returns null once 99 windows exist. Otherwise the new page goes right after the pager's
     * current item, and it is selected unless it is opened in the background.
     */
    protected ContentContainerUI createContainer(boolean closeOthers, boolean background) {
        if (windowStack.getWindowCount() >= 99) {
            return null;
        }

        if (GalnoNoMainUI.getInstance().isContentAtStart() && currentContainer != null
                && containers.indexOf(currentContainer) > 0 && ! (currentContainer.getCurrPlugin() instanceof WebPlugin)) {
            removeCurrent();
        }

        windowStack.hideAnimated(false);

        ContentContainerUI container = newContainer(FooApp.context);
        // The index is read after newContainer has inserted the page, so the window list slot
        // matches the pager position.
        windowStack.insertWindowAt(containers.indexOf(container), container);

        if (!background) {
            setCurrentContainer(container, closeOthers);
        }

        return container;
    }

    /**
     * Clamps insertPos to the end. Example: with 3 pages, -1 and 5 both become 3. The tag is
     * cleared, which drops the marker set for float windows.
     */
    private void addContainer(ContentContainerUI c, int insertPos) {
        c.setTag(null);
        synchronized (containers) {
            if (insertPos < 0 || insertPos > containers.size()) {
                insertPos = containers.size();
            }
            windowStack.insertWindowAt(insertPos, c);
            containers.add(insertPos, c);
            pagerAdapter.notifyDataSetChanged();
        }

        setCurrentContainer(c, false);
        refreshCurrentState(c);
    }

    /**
     * Held under the containers lock, so synchronized changes to the list wait until every page is
     * visited.
     */
    public void resumeAll() {
        synchronized (containers) {
            for (Object container : containers) {
                ((ContentContainerUI) container).onPluginShow();
            }
        }
    }

    /**
     * currentContainer must be non-null. The plugin loses focus before the page is removed.
     */
    public void removeCurrent() {
        ContentContainerUI c = getCurrentContainer();
        if (c.getCurrPlugin() != null) c.getCurrPlugin().onFocusChanged(false);
        removeContainer(c);
    }

    /** The window's recents task went away: its page, or the float window holding it, closes. */
    public void closeWindow(ContentContainerUI container) {
        // The lock is held only for the membership test; removeContainer takes it again inside
        // detachContainer.
        boolean inPager;
        synchronized (containers) {
            inPager = containers.contains(container);
        }
        if (inPager) {
            removeContainer(container);
            return;
        }
        FloatWindow floatWnd = FloatWindowManager.getWindowOf(container);
        if (floatWnd != null) {
            floatWnd.dismiss();
        }
    }

    /**
     * Order: add the page back to the window list, detach it from the pager and close its plugin,
     * refresh the new current page and its bottom block, then drop its recents entry. A failure in
     * that last step is printed and not thrown.
     */
    public void removeContainer(ContentContainerUI container) {
        windowStack.addWindow(container);
        detachContainer(container, true);
        if (currentContainer != null) {
            refreshCurrentState(currentContainer);
            PluginBase plugin = currentContainer.getCurrPlugin();
            if (plugin != null && plugin.getItemInfo() != null)
                GalnoNoMainUI.getInstance().setBottomBlockVisibility(plugin.getItemInfo().toggleState);
        }
        try {
            WindowActivity.closeWindow(new WindowItem(container));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestCurrentFocus() {
        if (currentContainer == null) return;

        currentContainer.requestFocus();
    }

    /**
     * Does nothing when the state file is missing. A parse failure is swallowed and nothing is
     * restored. With more than one page already open, the current page is kept as the one to show;
     * otherwise the saved currentWindow item decides.
     */
    public void restoreState(final Runnable callback) {
        String file = stateFilePath;
        if (!new File(file).exists()) return;

        try {
            BinaryBundle b = BinaryBundle.parse(FileUtils.readFileBytes(file));
            restoreItems = (BinaryBundle[]) b.get("items", null);
            restoreIndex = 0;

            restoreCallback = callback;
            restoreContainer = containers.size() > 1 ? currentContainer : null;

            FooApp.mainHandler.post(restoreRunnable);
        } catch (Exception e) {
        }
    }

    /**
     * Runs only when recents are enabled and window_in_recents_2 is set. Every page with plugin
     * info is added except HOME.
     */
    public void addRecentWindows() {
        if (!FooApp.recentsEnabled) return;

        if (AppSettings2.getInstance().getBoolean("window_in_recents_2", false)) {
            for (int i = 0; containers != null && i < containers.size(); i++) {
                if (containers.get(i) != null
                        && ((ContentContainerUI) containers.get(i)).getCurrPlugin() != null
                        && ((ContentContainerUI) containers.get(i)).getCurrPlugin().getItemInfo() != null
                        && !"HOME".equals(((ContentContainerUI) containers.get(i)).getCurrPlugin().getItemInfo().getId())) {
                    WindowActivity.showInRecents(new WindowItem((ContentContainerUI) containers.get(i)));
                }

            }
        }
    }

    /**
     * Calls onPluginVisible on each page while holding the lock.
     */
    public void pauseAll() {
        synchronized (containers) {
            for (Object container : containers) {
                ((ContentContainerUI) container).onPluginVisible();
            }
        }
    }

    /**
     * Touches only the current page; equals is called on currentContainer, so it must be non-null.
     */
    public void resumeCurrent() {
        synchronized (containers) {
            for (ContentContainerUI c : (LinkedList<ContentContainerUI>) containers) {
                if (currentContainer.equals(c)) {
                    c.onPluginVisible();
                }
            }
        }
    }

    /**
     * Writes one bundle per page in pager order with currentWindow, pluginKey, uri when non-empty,
     * and state as the marshalled extras. Pages without plugin info, and the keys translate,
     * luckyweb and demovideo, are skipped. It returns the ids it saved; any failure leaves the ids
     * collected so far.
     */
    public List saveWindowsState() {
        List<String> ret = new ArrayList<>();
        try {
            synchronized (containers) {
                List<BinaryBundle> items = new ArrayList<>();
                for (ContentContainerUI c : (LinkedList<ContentContainerUI>) containers) {
                    PluginBase plugin = c.getCurrPlugin();
                    if (plugin == null || plugin.getItemInfo() == null || plugin.getItemInfo().id.equals("translate")
                            || plugin.getItemInfo().id.equals("luckyweb")
                            || plugin.getItemInfo().id.equals("demovideo")) continue;

                    BinaryBundle b = new BinaryBundle();
                    b.putBoolean("currentWindow", c == currentContainer);
                    b.putString("pluginKey", plugin.getItemInfo().id);
                    if (!AndroidUtils.isEmpty(plugin.getCurrentPath()))
                        b.putString("uri", plugin.getCurrentPath());

                    Bundle bundle = plugin.getExtras();
                    if (bundle != null) {
                        Parcel parcel = Parcel.obtain();
                        try {
                            bundle.writeToParcel(parcel, 0);
                            b.putByteArray("state", parcel.marshall());
                        } catch (Exception e) {
                            LogUtil.logErrorThrowable("EEE", "exception", e);
                        } finally {
                            parcel.recycle();
                        }
                    }
                    items.add(b);
                    ret.add(plugin.getItemInfo().id);
                }
                try {
                    BinaryBundle fb = new BinaryBundle();
                    BinaryBundle[] itemArray = new BinaryBundle[items.size()];
                    items.toArray(itemArray);
                    fb.putObjectArray("items", itemArray);
                    // Overwrites the whole file. A write failure is swallowed, and thumbnails are
                    // still saved afterwards.
                    FileUtils.writeBytes(new File(stateFilePath), fb.toBytes());
                } catch (Exception e) {
                }
            }

            if (windowStack != null) {
                windowStack.saveThumbnails();
            }
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Moves the page that holds v into a float window; a v outside any page is ignored.
     */
    public void showView(View v) {
        ContentContainerUI container = findContainer(v);

        if (container != null) {
            showFloatWindow(container, false);
        }
    }

    /**
     * When the manager reports the container as a view window, it is first taken out of the pager,
     * unless 5 float windows already exist, which returns false. A container already inside a
     * FooFloatWndUI returns true unchanged. Otherwise a plugin window is built, its saved rect
     * applied, listeners installed, and the window shown.
     */
    public boolean showFloatWindow(final ContentContainerUI container, boolean onlyTab) {
        if (container != null && container.getOnExitListener() == null)
            container.setOnExitListener(new ContainerExitListener(container));

        if (FooApp.floatWindowManager.isViewWindow(container)) {
            if (FooApp.floatWindowManager.getWindowCount() >= 5) {
                ToastUtils.show(ResourceUtil.getFormattedString(R.string.msg_max_float_window_count, 5), Toast.LENGTH_LONG);
                return false;
            }
            prepareContainer(container);
        } else if (isInFloatWindow(container.getParent())) {
            return true;
        }

        final PluginBase ownerPlugin = container.getCurrPlugin();
        String pluginKey = ownerPlugin.getItemInfo().id;
        boolean canFloat = isFloatablePlugin(pluginKey);
        final boolean isVideoPlugin = "fvvideoplayer".equals(pluginKey);
        final boolean isPicturePlugin = "pictureviewer".equals(pluginKey);
        // Video, music and picture plugins have the end drawer locked.
        final boolean fullDraggable = isVideoPlugin || "fvmusicplayer".equals(pluginKey) || isPicturePlugin;

        boolean pluginMode = false;
        // Plugin mode applies only to video and picture, and only when the service is ready. It
        // switches to icon mode unless quick mode is on, and makes the window restore the main
        // window on dismiss.
        if (isVideoPlugin || isPicturePlugin) {
            pluginMode = FVMainUIService.getInstance().isReady();
        }

        if (pluginMode && !FooApp.quickMode)
            FVMainUIService.getInstance().switchToIconMode(true, true);

        final FooFloatWndUI floatWnd = (FooFloatWndUI) new FloatWindowManager.FloatWindowBuilder()
                .setPluginLayout(true)
                .setCloseOnBack(true)
                .build();

        if (fullDraggable) {
            ((FooPluginWndUI) floatWnd).setEndDrawerLocked(true);
        }
        floatWnd.setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        floatWnd.setDefaultPluginWindowLP(false);
        floatWnd.setRestoreMainWindowOnDismiss(pluginMode);
        container.setOnExitListener(new ContainerExitListener(container));

        // File and web plugins share one set of position keys under "file". Example:
        // "fvvideoplayer" reads port_fvvideoplayer_x, _y, _w and _h.
        String name = (ownerPlugin instanceof FilePlugin || ownerPlugin instanceof WebPlugin) ? "file" : pluginKey;
        final String posPrefix = "port_" + name + "_";
        String xsKey = posPrefix + "x";
        String ysKey = posPrefix + "y";
        String wsKey = posPrefix + "w";
        String hsKey = posPrefix + "h";
        boolean isClipBoardPopupMode = false;
        int[] portraitRect = null;
        isClipBoardPopupMode = ownerPlugin instanceof ClipboardPlugin;

        // A saved rect is built for clipboard or fully draggable plugins, or when an x key exists.
        // Defaults are x 0 and y 0, with width -1 and height -1, or 336 dp height for clipboard.
        if (isClipBoardPopupMode || fullDraggable || AppSettings2.getInstance().hasKey(xsKey)) {
            portraitRect = new int[]{AppSettings2.getInstance().getIntPref(xsKey, 0), AppSettings2.getInstance().getIntPref(ysKey, 0),
                    AppSettings2.getInstance().getIntPref(wsKey, -1), AppSettings2.getInstance().getIntPref(hsKey, isClipBoardPopupMode ? ViewDimens.dpToPx(336) : -1)};
        }

        final String posPrefixLand = "land_" + name + "_";
        xsKey = posPrefixLand + "x";
        ysKey = posPrefixLand + "y";
        wsKey = posPrefixLand + "w";
        hsKey = posPrefixLand + "h";

        int[] landscapeRect = null;
        if (isClipBoardPopupMode || fullDraggable || AppSettings2.getInstance().hasKey(xsKey)) {
            landscapeRect = new int[]{AppSettings2.getInstance().getIntPref(xsKey, 0), AppSettings2.getInstance().getIntPref(ysKey, 0),
                    AppSettings2.getInstance().getIntPref(wsKey, -1), AppSettings2.getInstance().getIntPref(hsKey, isClipBoardPopupMode ? ViewDimens.dpToPx(336) : -1)};
        }

        // For video, a saved rect that isFullRect is replaced by null. With video_fullscreen on,
        // which is the default, the window is attached to the window at once.
        if (!isVideoPlugin)
            floatWnd.setSavedPosInfo(portraitRect, landscapeRect);
        else {
            floatWnd.setSavedPosInfo(AndroidUtils.isFullRect(portraitRect) ? null : portraitRect,
                    AndroidUtils.isFullRect(landscapeRect) ? null : landscapeRect);
            if (AppSettings2.getInstance().getBoolean("video_fullscreen", true)) {
                floatWnd.attachToWindow();
            }
        }

        // Persists the window's geometry whenever it moves or resizes.
        final FloatWindow.WndListener wndListener = new FloatWindow.WndListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
            }

            @Override
            public void onGravityChanged(int gravity) {
            }

            @Override
            public void onPositionChanged(int x, int y, boolean positionChanged) {
                if (positionChanged) {
                    savePosition();
                }
            }

            // Keys are built from the service's current orientation prefix plus the same name used
            // for reading, so each orientation keeps its own rect.
            private void savePosition() {
                final String posPrefix2 = FVMainUIService.getInstance().getOrientationPrefix() + name + "_";
                final String xsKey = posPrefix2 + "x";
                final String ysKey = posPrefix2 + "y";
                final String wsKey = posPrefix2 + "w";
                final String hsKey = posPrefix2 + "h";
                AppSettings2.getInstance().setIntPref(xsKey, floatWnd.wndParams.x);
                AppSettings2.getInstance().setIntPref(ysKey, floatWnd.wndParams.y);
                AppSettings2.getInstance().setIntPref(wsKey, floatWnd.wndParams.width);
                AppSettings2.getInstance().setIntPref(hsKey, floatWnd.wndParams.height);
            }

            // For video, a rect change while the window isRefreshable only records
            // video_fullscreen true and is not saved as a position. Otherwise the flag is cleared
            // and the rect saved.
            @Override
            public void onRectChanged(int px, int py, int pw, int ph) {
                if (isVideoPlugin) {
                    if (floatWnd.isRefreshable()) {
                        AppSettings2.getInstance().setBooleanPref("video_fullscreen", true);
                        return;
                    } else {
                        AppSettings2.getInstance().setBooleanPref("video_fullscreen", false);
                    }
                }
                savePosition();
            }
        };
        floatWnd.addWndListener(wndListener);

        if (canFloat) {
            if (isPicturePlugin || isVideoPlugin) {
                floatWnd.setHideStatusBarOnFullScreen(true);
            }
            // Toggles full screen for floatable plugins. This listener keeps its own
            // per-orientation rects, separate from the saved ones read above.
            floatWnd.setOnFullScreenClickListener(new View.OnClickListener() {

                int[] portraitRect;
                int[] landscapeRect;

                // While isRefreshable, it restores the rect remembered for the current
                // orientation, or the default layout when there is none or it is full. Otherwise
                // it remembers the current x, y, width and height for this orientation and
                // attaches to the window.
                @Override
                public void onClick(View v) {
                    if (floatWnd.isRefreshable()) {
                        int[] rect = DisplayUtil.isPortrait() ? portraitRect : landscapeRect;
                        if (rect != null) {
                            if (AndroidUtils.isFullRect(rect)) {
                                floatWnd.setDefaultPluginWindowLP(false);
                            } else {
                                floatWnd.wndParams.x = rect[0];
                                floatWnd.wndParams.y = rect[1];
                                floatWnd.wndParams.width = rect[2];
                                floatWnd.wndParams.height = rect[3];
                            }
                        } else
                            floatWnd.setDefaultPluginWindowLP(false);
                        floatWnd.updateWindowLayout(false);
                        floatWnd.notifyWindowChanged();
                        return;
                    }

                    boolean isPortrait = DisplayUtil.isPortrait();
                    if (isPortrait) {
                        portraitRect = new int[]{floatWnd.wndParams.x, floatWnd.wndParams.y, floatWnd.wndParams.width, floatWnd.wndParams.height};
                    } else {
                        landscapeRect = new int[]{floatWnd.wndParams.x, floatWnd.wndParams.y, floatWnd.wndParams.width, floatWnd.wndParams.height};
                    }
                    floatWnd.attachToWindow();
                }
            });
        }

        // For non-floatable plugins, full screen instead returns the page to the end of the pager.
        if (!canFloat) {
            floatWnd.setOnFullScreenClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeWindowOf(container, -1);
                }
            });
        }

        // After a dismiss, the list and the state are refreshed. When the window was set to
        // restore the main window and the service is not ready, the main UI is shown.
        floatWnd.setOnDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                windowStack.loadFloatWindows();
                windowStack.refresh();
                refreshCurrentState(currentContainer);
                if (floatWnd.isRestoreMainWindow() && !FVMainUIService.getInstance().isReady()) {
                    FVMainUIService.getInstance().switchToMain(false, true, null);
                }
            }
        });

        // Action mode 2. The long-click toggles the window for floatable plugins and returns the
        // page to the pager for the rest.
        PageView handler = ownerPlugin.getActionHandler();
        if (handler != null) {
            // Close dismisses the float window and drops its recents entry.
            handler.setActions(2, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FloatWindowManager.getWindowOf(v).dismiss();
                    WindowActivity.closeWindow(new WindowItem(container));
                    if (ownerPlugin != null && ownerPlugin.isStartedByActivity() && FooApp.windowPlugin != null) {
                        FooApp.windowPlugin.onInteractionChanged(true);
                    }
                }

            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FooFloatWndUI iw = (FooFloatWndUI) FloatWindowManager.getWindowOf(v);
                    iw.updateLayout();
                }

            }, canFloat ? new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    floatWnd.notifyResumed();
                    return true;
                }
            } : new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    closeWindowOf(container, -1);
                    return true;
                }
            });
        }

        // Clipboard windows are forced to float. With fvKeyboardEnable they are shown with 2 and a
        // focus border; every other case uses 10 without one.
        boolean isClipboardPlugin = "clipboard".equals(container.getCurrPlugin().getItemInfo().id);
        if (isClipboardPlugin) {
            floatWnd.setForceFloatWindow(true);
        }
        if (isClipboardPlugin && AppSettings2.getInstance().getBoolean("fvKeyboardEnable", false)) {
            floatWnd.showWindow(2);
            floatWnd.setFocusBorder(true);
        } else {
            floatWnd.showWindow(10);
            floatWnd.setFocusBorder(false);
        }

        windowStack.loadFloatWindows();
        windowStack.refresh();
        refreshCurrentState(currentContainer);
        return true;
    }

    /**
     * Animated selection; used where the switch is visible to the user.
     */
    public void setActiveContainer(ContentContainerUI container) {
        setCurrentContainer(container, true);
    }

    /**
     * currentContainer and the pause and resume run before the pager scrolls. A container not in
     * the list, such as one in a float window, still becomes current, but the pager is not moved.
     */
    public void setCurrentContainer(final ContentContainerUI container, boolean animated) {
        final ContentContainerUI old = this.currentContainer;
        if (old != container) {
            currentContainer = container;
            onCurrentChanged(old, container);
            refreshCurrentState(currentContainer);
        }

        synchronized (containers) {
            int index = containers.indexOf(container);
            if (index < 0) {
                return;
            }

            if (viewPager.getCurrentItem() != index) viewPager.setCurrentItem(index, animated);
        }
    }

    /**
     * Locks paging for single-instance plugins. When the key is a built-in web key and no web view
     * activity exists, the open waits for FVWebviewActivity.start; otherwise it runs now. r is
     * posted after the open, which is how restoreRunnable chains.
     */
    public void openPlugin(final ContentContainerUI c, final String plugin, final TypedMap params, final Runnable r) {
        boolean lock = isSingleInstancePlugin(plugin, null);
        GalnoNoMainUI.getInstance().setScrollLocked(lock, !lock);
        final boolean shown = params != null && params.getBooleanOr("from_main_ui", false);
        // After opening: the state and the indicator icon are refreshed and r is posted. With
        // from_main_ui, openWithArgs follows 250 ms later without that flag, and applyArgs is
        // posted when the page is in a float window or dialog mode is on. Failures are printed.
        Runnable openPlugin = new Runnable() {
            @Override
            public void run() {
                try {
                    c.openPlugin(plugin, params);
                    refreshCurrentState(c);
                    pageIndicator.updateItem(containers.indexOf(c));
                    if (r != null) FooApp.mainHandler.post(r);
                    PluginBase pb = c.getCurrPlugin();
                    if (shown && pb != null) {
                        FooApp.mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                params.remove("from_main_ui");
                                pb.openWithArgs(params);
                            }
                        }, 250);
                    }
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            PluginBase pb = c.getCurrPlugin();
                            if (pb != null && (FloatWindowManager.getWindowOf(c) != null || FooApp.dialogMode)) {
                                pb.applyArgs(params);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        if (PluginManager.isBuiltinWebKey(plugin)
                && FVWebviewActivity.instance == null) {
            FVWebviewActivity.start(openPlugin);
        } else
            openPlugin.run();
    }

    /**
     * Routes in order: luckyset creates its plugin with no page; open_in_container opens inside
     * that view's page; open_in_new_float_window reuses or makes a float window; fvmusicplayer
     * reuses its float window. Everything else goes through chooseContainer. Null params skip
     * straight to chooseContainer.
     */
    public void openPluginWithParams(final String plugin, final TypedMap params) {
        if (params != null) {

            if ("luckyset".equals(plugin)) {
                PluginManager.createPlugin(plugin,
                        (PluginBase.PluginItem) params.get("plugin_info")).openWithArgs(params);
                return;
            }

            final View base = (View) params.get("open_in_container");
            if (base != null) {
                final ContentContainerUI container = findContainerOf(base);
                // The open is dropped when the given view is not inside a page.
                if (container == null) return;
                container.openPlugin(plugin, params);
                synchronized (containers) {
                    if (containers.contains(container)) {
                        refreshCurrentState(container);
                        pageIndicator.updateItem(containers.indexOf(container));
                    }
                }
                final PluginBase pb = container.getCurrPlugin();
                PageView v = pb.getActionHandler();
                if (v != null) {
                    // Mode 2 when the page is in an unpinned float window, 1 otherwise. Only
                    // non-floatable plugins get the long-click that returns the page to the pager.
                    v.setActions(FloatWindowManager.getWindowOf(container) != null && !FloatWindowManager.getWindowOf(container).isPinned() ? 2 : 1, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FloatWindowManager.getWindowOf(v).dismiss();
                            if (pb != null && pb.isStartedByActivity() && FooApp.windowPlugin != null) {
                                FooApp.windowPlugin.onInteractionChanged(true);
                            }
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FooFloatWndUI iw = (FooFloatWndUI) FloatWindowManager.getWindowOf(v);
                            iw.updateLayout();
                        }

                    }, !isFloatablePlugin(pb.getItemInfo().id) ? new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            closeWindowOf(container, -1);
                            return true;
                        }
                    } : null);
                }

                if (container.getCurrPlugin() != null)
                    container.getCurrPlugin().applyArgs(params);
                return;
            } else if (params.getBooleanOr("open_in_new_float_window", false)) {
                if (isFloatablePlugin(plugin)) {
                    // Reuses the float window tagged with this key when it holds a plugin. Args
                    // are applied to it and it is set to auto dismiss instead of a second window
                    // being opened.
                    FloatWindow window = FooApp.floatWindowManager.findWindowByTag(plugin);
                    if (window != null) {
                        PluginBase p = window.getCurrentWindowPlugin();
                        if (p != null) {
                            if (!window.isBusy()) {
                                window.setWindowVisible(true);
                            }
                            ((FooFloatWndUI) window).restoreIconIfShown();
                            p.applyArgs(params);
                            // A refreshable window that is not showing is pinned.
                            if (window.isRefreshable() && !FooApp.floatWindowManager.isWindowShowing(window)) {
                                window.setPinned(true);
                            }
                            window.setAutoDismiss(true);
                            return;
                        }
                    }
                }

                if (FooApp.floatWindowManager.getWindowCount() >= 5) {
                    ToastUtils.show(ResourceUtil.getFormattedString(R.string.msg_max_float_window_count, 5), Toast.LENGTH_LONG);
                    return;
                }
                // Made directly instead of through newContainer, so it never enters the pager
                // list. The marker tag matches prepareContainer.
                ContentContainerUI newCont = new ContentContainerUI(FooApp.context);
                newCont.openPlugin(plugin, params);
                newCont.setTag(StoragePaths.marker);
                showFloatWindow(newCont, false);
                if (newCont.getCurrPlugin() != null) {
                    newCont.getCurrPlugin().applyArgs(params);
                }
                return;
            } else if ("fvmusicplayer".equals(plugin)) {
                FloatWindow window = FooApp.floatWindowManager.findWindowByTag(plugin);
                if (window != null) {
                    PluginBase p = window.getCurrentWindowPlugin();
                    if (p != null) {
                        if (!window.isBusy()) {
                            window.setWindowVisible(true);
                        }
                        ((FooFloatWndUI) window).restoreIconIfShown();
                        p.applyArgs(params);
                        window.setAutoDismiss(true);
                        return;
                    }
                }
            }
        }

        // A null page means an existing page was brought forward with nothing to open, or
        // createContainer hit its cap.
        final ContentContainerUI container = chooseContainer(plugin, params);
        if (container != null) {
            // from_main_ui is true except for smash (any case), music and txtviewer. openPlugin
            // uses it to send the args again 250 ms after opening.
            if (params != null && !"smash".equalsIgnoreCase(plugin) && !"music".equals(plugin) && !"txtviewer".equals(plugin)) {
                params.putValue("from_main_ui", true);
            } else if (params != null) {
                params.putValue("from_main_ui", false);
            }
            if ("luckyset".equals(plugin)) {
                // The tag lets chooseContainer find this page for open_in_lucky_plugin.
                container.setTag(R.id.key_is_luckyset_container, true);
            }
            openPlugin(container, plugin, params, null);
            FVMainUIService.getInstance().mainWindow.refreshView();

            if (containers.size() > 1) {
                int d = PluginManager.isBuiltinWebKey(plugin) ? 4000 : 1500;
                // add to recent list after ui is displayed
                FooApp.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WindowActivity.showInRecents(new WindowItem(container));
                    }
                }, d);
            }
        }
    }

    /**
     * Toggles the window list. Before showing it, after 80 ms, the current thumbnail is always
     * updated and each neighbour only if it has none. Example: at pos 0 only page 1 is checked.
     */
    public void refreshPages() {
        if (!windowStack.isShowing()) {
            FooApp.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int pos = viewPager.getCurrentItem();
                    windowStack.getWindow(pos).updateThumbnail();
                    if (pos > 0 && windowStack.getWindow(pos - 1).thumbnail == null) {
                        windowStack.getWindow(pos - 1).updateThumbnail();
                    }
                    if (pos + 1 < pagerAdapter.getCount() && windowStack.getWindow(pos + 1).thumbnail == null) {
                        windowStack.getWindow(pos + 1).updateThumbnail();
                    }
                    windowStack.show(pos);
                }
            }, 80);
        } else {
            windowStack.hide();
        }
    }

    public boolean isPageMode() {
        return windowStack.isShowing();
    }

    /**
     * Selects page 0, closes every other page's plugin, and leaves only that page in the pager. It
     * then clears the window list and unlocks paging.
     */
    public void closeOthers() {
        synchronized (containers) {
            if (windowStack.isShowing()) {
                windowStack.hide();
            }
            if (containers.size() < 1) {
                return;
            }
            setActiveContainer((ContentContainerUI) containers.get(0));

            for (ContentContainerUI c : (LinkedList<ContentContainerUI>) containers) {
                if (currentContainer != c) {
                    c.closeCurrentPlugin();
                }
            }
            GalnoNoMainUI.getInstance().setScrollLocked(false, true);

            containers.clear();
            if (currentContainer != null) {
                containers.add(currentContainer);
            }
            pagerAdapter.notifyDataSetChanged();
            windowStack.clearWindows();
            scheduleStateSave();
        }
    }

    public void clearState() {
        new File(stateFilePath).delete();
    }

    /**
     * Inserts right after the pager's current item. Example: 3 pages with the current item at 1
     * gives index 2; an empty list gives index 0. The page gets a ContainerExitListener.
     */
    public ContentContainerUI newContainer(Context context) {
        ContentContainerUI ui = new ContentContainerUI(context);

        synchronized (containers) {
            int cur = viewPager.getCurrentItem();
            containers.add(Math.min(containers.size(), cur + 1), ui); // insert after current
            pagerAdapter.notifyDataSetChanged();
        }

        ui.setOnExitListener(new ContainerExitListener(ui));

        return ui;
    }

    // set currentContainer to another container
    public void detachContainer(ContentContainerUI container, boolean exitPlugin) {
        // Removes the page and picks the next one. A single-instance plugin's page falls back to
        // the previous page and unlocks paging. A page past index 1 also falls back to the
        // previous page. Otherwise the pager's current item is used. Example: [M,A,B] removing B
        // shows A.
        try {
            int toPos = -1;
            boolean smooth = false;
            synchronized (containers) {
                int cur = containers.indexOf(container);
                containers.remove(container);
                pagerAdapter.notifyDataSetChanged();
                if (container.getCurrPlugin() != null && isSingleInstancePlugin(container.getCurrPlugin().getItemInfo().id, null)) {
                    smooth = true;
                    toPos = cur - 1;
                    GalnoNoMainUI.getInstance().setScrollLocked(false, true);
                } else if (cur > 1) { // keep main view, ignore it always
                    smooth = true;
                    toPos = cur - 1;
                }
            }

            if (toPos < 0) {
                toPos = viewPager.getCurrentItem();
            }

            if (containers.size() > 0 && toPos >= 0 && toPos < containers.size())
                setCurrentContainer((ContentContainerUI) containers.get(toPos), !smooth);

            if (exitPlugin) {
                container.closeCurrentPlugin();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live list and not a copy; changes made through it do not notify the adapter.
     */
    public List listContainers() {
        return containers;
    }

    /** Keeps the page indicator centred in the resized main window. */
    public void onSizeChanged(int w, int h) {
        pageIndicator.handleConfigChange(null);
    }

    /** Shows the given container's page, or the first page when it is null. */
    public void showPage(ContentContainerUI c) {
        if (c == null && containers.isEmpty()) return;
        setCurrentContainer(c != null ? c : (ContentContainerUI) containers.get(0), false);
    }

    /** Reloads the plugin of every page. */
    public void reload() {
        synchronized (containers) {
            for (Object c : containers) {
                reloadContainer((ContentContainerUI) c);
            }
        }
    }

    /** Hands the container's plugin its current path again, so it reloads, e.g. after a mount. */
    public void reloadContainer(ContentContainerUI c) {
        PluginBase p = c.getCurrPlugin();
        if (p == null) return;
        TypedMap params = new TypedMap();
        if (!AndroidUtils.isEmpty(p.getCurrentPath())) params.putValue("url", p.getCurrentPath());
        p.applyArgs(params);
    }


    /**
     * Returns v when it is a container, else the nearest container ancestor, else null. Unlike
     * findContainerOf, the walk goes through float windows.
     */
    public ContentContainerUI findContainer(View v) {
        ContentContainerUI ret = null;
        if (v instanceof ContentContainerUI) {
            ret = (ContentContainerUI) v;
        }

        if (ret != null) {
            return ret;
        }

        ViewParent parent = v.getParent();

        while (ret == null && parent != null && !(parent instanceof ContentContainerUI)) {
            parent = parent.getParent();
        }
        if (parent == null) {
            return null;
        }

        return (ContentContainerUI) parent;
    }

    /**
     * Pages are the container views themselves. getIconResource feeds the indicator and gives -1
     * for an index out of range or a page without a plugin.
     */
    class ContainerPagerAdapter extends PagerAdapter implements ItemIconProvider {

        @Override
        public int getIconResource(int position) {
            if (position < 0 || position >= containers.size()) {
                return -1;
            }

            PluginBase p = ((ContentContainerUI) containers.get(position)).getCurrPlugin();
            if (p != null) {
                return p.getItemInfo().iconRes;
            }
            return -1;
        }

        /**
         * Errors from removing the view are ignored.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View v = (View) object;
            try {
                container.removeView(v);
            } catch (Exception e) {
            }
        }

        @Override
        public int getCount() {
            return listContainers().size();
        }

        /**
         * POSITION_NONE makes the pager drop removed pages; returning the index lets moved pages
         * be repositioned after notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(Object object) {
            int pos = listContainers().indexOf(object);
            if (pos < 0) {
                return POSITION_NONE;
            } else {
                return pos;
            }
        }

        /**
         * Clamps the position into range. The page is removed from any old parent, such as a float
         * window, before it is added, because a view can have only one parent.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            List items = listContainers();

            if (items == null && items.size() == 0) {
                return null;
            }

            if (position < 0) position = 0;
            if (position >= items.size()) {
                position = items.size() - 1;
            }

            ContentContainerUI ui = (ContentContainerUI) items.get(position);
            AndroidUtils.removeFromParent(ui);
            container.addView(ui);
            return ui;
        }

        /**
         * Identity holds because instantiateItem returns the view itself.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * The indicator follows every change to the list.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            pageIndicator.updateItems();
        }
    }
}
