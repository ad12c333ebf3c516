/*
 * Shows a full-screen panel, inside a floating window, that lists the main UI's containers
 * ("current windows") and the app's floating windows in one RecyclerView through
 * WindowListAdapter. The panel is the adapter's controller: adapter events arrive here as
 * WindowListener calls, and most are passed on to an outer listener set with setListener. show
 * reloads the floating windows, creates and attaches the floating window on first use and fades it
 * in. hide fades it out and then locks the window. A title bar pinned over the list follows
 * scrolling and item animations through updateTitleRunnable, which switches it between the two
 * sections and pushes it up as the next section title arrives.
 */
package com.galnono.android.galnono.window;

import android.content.Context;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callback.DataCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.ContainerPagerManager;
import com.galnono.android.galnono.ContentContainerUI;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.GalnoNoMainUI;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.ui.FooFloatWndUI;
import com.galnono.android.gesture.FVLinearLayoutManager;
import com.galnono.android.plugin.PluginBase.PluginItem;
import com.h6ah4i.android.widget.advrecyclerview.animator.BaseItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;

import app.picker.ActionPicker;
import app.config.QuickAccessManager;
import app.items.Shortcut;
import app.items.WidgetShortcut;
import app.widget.WidgetPluginItem;
import homewidget.SysWidgetPlugin;
import app.window.events.WindowListener;
import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.model.WindowContent;
import app.model.TaskContext;

import java.util.ArrayList;
import java.util.List;

public class WindowListPanel implements WindowListener, WindowContent {
    private View titleLayout;
    private RecyclerView recyclerView;
    private WindowListAdapter adapter;
    private View rootView;
    private Context context;
    private ContainerPagerManager mainUi;
    private WindowListener listener;
    FooFloatWndUI floatWindow;
    /**
     * 0 while the first visible row is in the current-window section, 1 in the floating-window
     * section. It decides how the title bar is filled and labelled.
     */
    private int titleMode = 0;
    /**
     * Wraps the pinned titleLayout so the adapter's title binding can be reused on it.
     */
    private WindowListAdapter.ViewHolderTitle titleHolder;
    /**
     * Each scroll step re-runs the title update, so the pinned title follows the list.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            updateTitleRunnable.run();
        }
    };
    /**
     * Distance from the top within which an arriving section title starts pushing the pinned title
     * up.
     */
    int toolbarHeight = (int) ResourceUtil.getDimension2(R.dimen.toolbar_top_height);
    /**
     * Reads the first visible position, switches the title content when the section changes, then
     * offsets the title when the next row is a section title inside the toolbar height. For
     * example, with toolbarHeight 150 and the next title at y 100, the pinned title moves to y
     * -50. The title returns to 0 once the next title is at or below 150.
     */
    private Runnable updateTitleRunnable = new Runnable() {
        @Override
        public void run() {
            LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
            int pos = lm.findFirstVisibleItemPosition();
            View v = lm.findViewByPosition(pos);
            // Returns early when nothing is laid out yet, since findFirstVisibleItemPosition gives
            // a negative position for an empty layout.
            if (pos < 0 || v == null) {
                return;
            }

            // Rows before the adapter's second title belong to the current-window section.
            int mode = pos < adapter.getSecondTitlePosition() ? 0 : 1;
            titleLayout.setVisibility(View.VISIBLE);
            if (mode != titleMode) {
                titleMode = mode;
                // Section 0 gets the panel's own buttons from setupTitleBar. Section 1 is bound by
                // the adapter's title binding, with titleMode passed as the position.
                if (titleMode == 0) {
                    setupTitleBar();
                } else {
                    adapter.onBindViewHolder(titleHolder, titleMode);
                }
            }

            // push the pinned title up while the next section title scrolls into its place
            if (lm.getItemCount() > pos + 1) {
                if (adapter.isFloatTitlePosition(pos + 1)) {
                    v = lm.findViewByPosition(pos + 1);
                    if (v != null) {
                        if (v.getY() < toolbarHeight) {
                            titleLayout.setY(v.getY() - toolbarHeight);
                        } else {
                            titleLayout.setY(0);
                        }
                    }
                } else {
                    titleLayout.setY(0);
                }
            }
        }
    };

    /**
     * The adapter gets this panel as controller and is filled by loadWindows before setAdapter, so
     * the list has its data when first attached. A click on the root view outside the list closes
     * the panel.
     */
    public WindowListPanel(Context context, ContainerPagerManager mainUi) {
        this.context = context;
        this.mainUi = mainUi;
        rootView = ThemeLayoutInflater.from(context).inflate(R.layout.window_list, null);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.window_list);
        recyclerView.setHasFixedSize(true);

        final FVLinearLayoutManager layoutManager = new FVLinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new WindowListAdapter(context, this, recyclerView);
        adapter.setController(this);
        loadWindows();

        recyclerView.setAdapter(adapter);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        // a quick tap on the empty area of the list closes the panel
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            private int downX;
            private int downY;
            private long downTime;

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    View v = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (v == null) {
                        downTime = System.currentTimeMillis();
                        downX = (int) e.getX();
                        downY = (int) e.getY();
                    }
                } else if (e.getAction() == MotionEvent.ACTION_UP) {
                    int x = (int) e.getX();
                    int y = (int) e.getY();

                    long pastTime = System.currentTimeMillis() - downTime;
                    if (pastTime < 300 && Math.abs(x - downX) < ViewDimens.getTouchSlop()
                            && Math.abs(y - downY) < ViewDimens.getTouchSlop()) {
                        hide();
                    }
                }

                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

        // Made clickable so taps on the title bar are consumed there and don't reach the root
        // view's listener, which would hide the panel.
        titleLayout = rootView.findViewById(R.id.window_title_layout);
        titleLayout.setClickable(true);
        titleHolder = new WindowListAdapter.ViewHolderTitle(titleLayout);

        recyclerView.addOnScrollListener(scrollListener);

        // Add, remove and move durations drop to 0 in e-ink mode. The setting is read on every
        // call, so a change takes effect on the next animation.
        RefactoredDefaultItemAnimator animator = new RefactoredDefaultItemAnimator() {
            @Override
            public long getRemoveDuration() {
                if (AppSettings2.getInstance().isEInkMode()) {
                    return 0;
                } else {
                    return super.getRemoveDuration();
                }
            }

            @Override
            public long getAddDuration() {
                if (AppSettings2.getInstance().isEInkMode()) {
                    return 0;
                } else {
                    return super.getAddDuration();
                }
            }

            @Override
            public long getMoveDuration() {
                if (AppSettings2.getInstance().isEInkMode()) {
                    return 0;
                } else {
                    return super.getMoveDuration();
                }
            }
        };
        animator.setSupportsChangeAnimations(false);
        // After an add, move or change animation ends, the title update runs 10 ms later. Removing
        // the pending callback first folds a burst of finished animations into one run.
        animator.setListener(new BaseItemAnimator.ItemAnimatorListener() {
            @Override
            public void onRemoveFinished(RecyclerView.ViewHolder item) {
            }

            @Override
            public void onAddFinished(RecyclerView.ViewHolder item) {
                FooApp.mainHandler.removeCallbacks(updateTitleRunnable);
                FooApp.mainHandler.postDelayed(updateTitleRunnable, 10);
            }

            @Override
            public void onMoveFinished(RecyclerView.ViewHolder item) {
                FooApp.mainHandler.removeCallbacks(updateTitleRunnable);
                FooApp.mainHandler.postDelayed(updateTitleRunnable, 10);
            }

            @Override
            public void onChangeFinished(RecyclerView.ViewHolder item) {
                FooApp.mainHandler.removeCallbacks(updateTitleRunnable);
                FooApp.mainHandler.postDelayed(updateTitleRunnable, 10);
            }
        });
        recyclerView.setItemAnimator(animator);
    }

    /**
     * Fills the title bar for the current-window section. The title shows the count of current
     * windows, and the hide button becomes a "new" button that opens the action picker. The
     * separate button offers every window after the first to the listener. The close button drops
     * all windows but the first.
     */
    private void setupTitleBar() {
        titleHolder.backButton.setColorFilter(ResourceUtil.getColor2(R.color.filter_icon_window_list_action));
        titleHolder.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        titleHolder.titleText.setText(ResourceUtil.getString(R.string.window) + " (" + adapter.getCurrentWindowList().size() + ")");

        titleHolder.hideButton.setColorFilter(ResourceUtil.getColor2(R.color.filter_icon_window_list_action));
        titleHolder.hideButton.setImageResource(R.drawable.toolbar_new);
        titleHolder.hideButton.setDrawText(ResourceUtil.getString(R.string.action_new));
        titleHolder.hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createWindow(FloatWindowManager.getUICreatorOf(v));
            }
        });

        titleHolder.separateButton.setColorFilter(ResourceUtil.getColor2(R.color.filter_icon_window_list_action));
        titleHolder.separateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    List<WindowItem> windows = adapter.getCurrentWindowList();
                    // Collects the windows into a separate list first, because removeCurrentWindow
                    // changes the adapter's list while it is being walked.
                    List<WindowItem> removed = new ArrayList<>();
                    for (int i = 1; i < windows.size(); i++) {
                        removed.add(windows.get(i));
                    }
                    for (WindowItem w : removed) {
                        if (listener.shouldHandle(w)) {
                            adapter.removeCurrentWindow(w);
                        } else {
                            // Stops at the first window the listener declines, leaving it and all
                            // later windows in the list.
                            break;
                        }
                    }
                }
            }
        });

        titleHolder.closeButton.setColorFilter(ResourceUtil.getColor2(R.color.filter_icon_window_list_action));
        titleHolder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs at least one current window, because get(0) on an empty list throws. The
                // first window is kept and every other entry is discarded, then the listener is
                // told of the hide.
                WindowItem first = adapter.getCurrentWindowList().get(0);
                adapter.getCurrentWindowList().clear();
                adapter.getCurrentWindowList().add(first);
                adapter.notifyDataSetChanged();
                onHide();
                hide();
            }
        });
    }

    /**
     * Builds one item per container, in the order returned by listContainers, and hands the list
     * to the adapter as the current windows.
     */
    protected void loadWindows() {
        List<ContentContainerUI> wins = mainUi.listContainers();
        List<WindowItem> list = new ArrayList<>();
        for (ContentContainerUI wi : wins) {
            WindowItem windowItem = new WindowItem(wi);
            list.add(windowItem);
        }

        adapter.setCurrentWindows(list);
    }

    /**
     * False before the first show, when the floating window has not been created.
     */
    public boolean isShowing() {
        return floatWindow != null && floatWindow.isShown();
    }

    /**
     * Walks the manager's windows from last to first, so the list comes out in reverse order.
     * Windows whose content view is not a ContentContainerUI are skipped. Every window is cast to
     * FooFloatWndUI.
     */
    public void loadFloatWindows() {
        List<WindowItem> list = new ArrayList<>();
        List<FloatWindow> windows = FooApp.floatWindowManager.getWindows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            FooFloatWndUI wnd = (FooFloatWndUI) windows.get(i);
            WindowContent content = wnd.getContentView();
            View v = null;
            if (content != null) {
                v = content.getView();
            }
            if (v instanceof ContentContainerUI) {
                WindowItem windowItem = new WindowItem((ContentContainerUI) v);
                list.add(windowItem);
            }
        }

        adapter.setFloatWindows(list);
    }

    public void addWindow(ContentContainerUI windowInfo) {
        insertWindow(windowInfo, true);
    }

    /**
     * Wraps the container in a new item. Since items compare by container, it matches any entry
     * already held for that container.
     */
    public void insertWindow(ContentContainerUI win, boolean scroll) {
        adapter.removeCurrentWindowAndNotify(new WindowItem(win), scroll);
    }

    /**
     * Acts on the current-window list only. Floating-window items are not restored.
     */
    public void restoreThumbnails() {
        List<WindowItem> currentWindowList = adapter.getCurrentWindowList();
        for (WindowItem windowItem : currentWindowList) {
            windowItem.restoreThumbnail();
        }
    }

    /**
     * Acts on the current-window list only, the same list restoreThumbnails reads back.
     */
    public void saveThumbnails() {
        List<WindowItem> currentWindowList = adapter.getCurrentWindowList();
        for (WindowItem windowItem : currentWindowList) {
            windowItem.saveThumbnail();
        }
    }

    public void setListener(WindowListener listener) {
        this.listener = listener;
    }

    /**
     * Tells the listener first and calls onTrimMemory on the current plugin. It then leaves select
     * mode, scrolls to position thumbnailCount + 1 (4 for a count of 3), rebuilds the title and
     * floating list and refreshes all rows before the window is shown.
     */
    public void show(int thumbnailCount) {
        if (listener != null) {
            listener.onShow();
        }

        ContentContainerUI curContainer = mainUi.getCurrentContainer();
        if (curContainer != null && curContainer.getCurrPlugin() != null) {
            curContainer.getCurrPlugin().onTrimMemory();
        }

        adapter.setSelectMode(false);
        recyclerView.scrollToPosition(thumbnailCount + 1);
        setupTitleBar();
        loadFloatWindows();
        adapter.notifyDataSetChanged();

        // The floating window is created and attached only on the first show, with this panel
        // filling it, and is reused afterwards.
        if (floatWindow == null) {
            floatWindow = (FooFloatWndUI) FooApp.floatWindowManager.createWindow(FooApp.context);

            ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            floatWindow.setContentView(this, p);
            floatWindow.attachToWindow();
        }
        floatWindow.show();


        // Fades the panel in from 0.3 to full opacity over 300 ms on every show.
        AlphaAnimation animation = new AlphaAnimation(0.3f, 1);
        animation.setDuration(300);
        getView().startAnimation(animation);
    }

    /**
     * A picked shortcut with no matching plugin that is a widget shortcut closes the panel first,
     * then opens the widget plugin 500 ms later. Any other shortcut opens its plugin, adding
     * luckyType 0 for the "luckyset" id, and then closes the panel. Exceptions are swallowed, so
     * an item that is not a Shortcut, or a null plugin for a non-widget shortcut, opens nothing.
     */
    public void createWindow(TaskContext tc) {
        ActionPicker.showQuickActionPicker(tc, new DataCallback() {
            @Override
            public void onData(Object user, Object item) {
                try {
                    Shortcut act = (Shortcut) item;
                    PluginItem pluginItem = QuickAccessManager.toAppInfo(act);
                    if (pluginItem == null && act instanceof WidgetShortcut) {
                        hide();
                        WidgetPluginItem widgetItem = SysWidgetPlugin.getWidgetItem(((WidgetShortcut) act).widgetId);
                        FooApp.mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GalnoNoMainUI.getInstance().openPlugin(widgetItem.id, new TypedMap());
                            }
                        }, 500);
                        return;
                    }
                    TypedMap m = new TypedMap();
                    if (pluginItem.id.equalsIgnoreCase("luckyset")) {
                        m.putValue("luckyType", 0);
                    }
                    GalnoNoMainUI.getInstance().openPlugin(pluginItem.id, m);
                    hide();
                } catch (Exception e) {
                }
            }
        });
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Consumes back only while the panel is visible.
     */
    @Override
    public boolean handleBack() {
        if (isShowing()) {
            hide();
            return true;
        }

        return false;
    }

    /**
     * Only acts in the floating-window section. The hide button's icon and label follow isAllIdle:
     * show when true, hide when false.
     */
    protected void updateVisibilityItem() {
        if (titleMode == 1) {
            boolean shown = FooApp.floatWindowManager.isAllIdle();
            titleHolder.hideButton.setImageResource(shown ? R.drawable.toolbar_visibility : R.drawable.toolbar_visibility_off);
            titleHolder.hideButton.setDrawText(ResourceUtil.getString(shown ? R.string.action_show : R.string.action_hide));
        }
    }

    /**
     * Labels the title with the size of whichever section is currently pinned.
     */
    protected void updateTitleCount() {
        if (titleMode == 0) {
            titleHolder.titleText.setText(ResourceUtil.getString(R.string.window) + " (" + adapter.getCurrentWindowList().size() + ")");
        } else {
            titleHolder.titleText.setText(ResourceUtil.getString(R.string.menu_float) + " (" + adapter.getFloatWindowList().size() + ")");
        }
    }

    /**
     * Without an outer listener every request is refused, which also makes the separate button's
     * loop stop at once.
     */
    @Override
    public boolean shouldHandle(WindowItem windowItem) {
        if (listener != null)
            return listener.shouldHandle(windowItem);
        return false;
    }

    /**
     * A full-screen window gets its status bar hidden. Any other window is told it resumed. The
     * panel then closes if it is showing.
     */
    @Override
    public void onAttach(WindowItem windowItem) {
        FooFloatWndUI floatWnd = (FooFloatWndUI) FloatWindowManager.getWindowOf(windowItem.container);
        if (floatWnd != null) {
            if (floatWnd.isFullScreen())
                floatWnd.setStatusBarVisible(false);
            else
                floatWnd.notifyResumed();
        }
        if (isShowing())
            hide();
    }

    /**
     * Closes the panel before restoring the window. A window that is not busy is made visible. A
     * full-screen window hides its status bar, and otherwise a screenshot overlay is shown unless
     * it is already the top window. The outer listener is not told.
     */
    @Override
    public void onRemove(WindowItem windowItem) {
        hideAnimated(true);
        FooFloatWndUI floatWnd = (FooFloatWndUI) FloatWindowManager.getWindowOf(windowItem.container);
        if (floatWnd != null) {
            if (!floatWnd.isBusy()) {
                floatWnd.setWindowVisible(true);
            }
            if (floatWnd.isFullScreen()) {
                floatWnd.setStatusBarVisible(false);
            } else if (FooApp.floatWindowManager.getTopWindow() != floatWnd)
                floatWnd.showScreenshotOverlay(true);
        }
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
        if (listener != null) {
            listener.onHide();
        }
    }

    @Override
    public void setLocked(boolean locked) {

    }

    /**
     * Shows the screenshot overlay on the main window when it is not on top, and switches to the
     * main UI if the service is not ready, before the outer listener is told.
     */
    @Override
    public void onAdd(WindowItem windowItem) {
        if (FooApp.floatWindowManager.getTopWindow() != FVMainUIService.getInstance().mainWindow)
            FVMainUIService.getInstance().mainWindow.showScreenshotOverlay(true);
        if (!FVMainUIService.getInstance().isReady()) {
            FVMainUIService.getInstance().switchToMain(false, true, null);
        }
        if (listener != null) {
            listener.onAdd(windowItem);
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void onConfigurationChanged2(Configuration newConfig, boolean changed) {
    }

    @Override
    public void onSizeChanged(int w, int h) {
        if (listener != null) {
            listener.onSizeChanged(w, h);
        }
    }

    /**
     * The item leaves the current list before the listener sees it, and the title count is then
     * refreshed.
     */
    @Override
    public void onSelect(WindowItem windowData, boolean select) {
        adapter.removeCurrentWindow(windowData);
        if (listener != null) {
            listener.onSelect(windowData, select);
        }
        updateTitleCount();
    }

    /**
     * The item leaves the floating list and its window is dismissed, if one still exists, before
     * the count is refreshed.
     */
    @Override
    public void onDismiss(WindowItem windowData) {
        adapter.removeFloatWindow(windowData);
        FooFloatWndUI floatWnd = (FooFloatWndUI) FloatWindowManager.getWindowOf(windowData.container);
        if (floatWnd != null) {
            floatWnd.dismiss();
        }
        updateTitleCount();
    }

    public void insertWindowAt(int index, ContentContainerUI windowData) {
        adapter.insertCurrentWindow(index, new WindowItem(windowData));
    }

    public void clearWindows() {
        adapter.removeInvalidWindows();
    }

    public int getWindowCount() {
        return adapter.getWindowCount();
    }

    /**
     * realIndex indexes the current-window list directly. An index out of range throws.
     */
    public WindowItem getWindow(int realIndex) {
        return adapter.getCurrentWindowList().get(realIndex);
    }


    public void hide() {
        hideAnimated(true);
    }


    /**
     * Acts only when the floating window exists and is either shown or still has a parent. The
     * flag reaches only the listener's setLocked, and the fade always runs. The current plugin
     * gets onLowMemory. The panel then fades from 1 to 0.2 over 200 ms, and the floating window is
     * locked when the fade ends.
     */
    public void hideAnimated(boolean animated) {
        if (floatWindow != null && (floatWindow.isShown() || floatWindow.getParent() != null)) {
            if (listener != null)
                listener.setLocked(animated);

            ContentContainerUI curContainer = mainUi.getCurrentContainer();
            if (curContainer != null && curContainer.getCurrPlugin() != null) {
                curContainer.getCurrPlugin().onLowMemory();
            }

            AlphaAnimation animation = new AlphaAnimation(1, 0.2f);
            animation.setDuration(200);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    floatWindow.setLocked(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            getView().startAnimation(animation);
        }
    }
}
