/*
 * Shows the items of one folder or virtual path in a RecyclerView, with a fast scroller, an empty
 * view and two loading spinners. A BrowserView presenter does the loading and reports through
 * callbacks. Each batch it delivers is sorted, filtered by the current keyword, handed to the
 * adapter on the main handler, and then the scroll position is restored. Positions are kept in
 * memory per normalized path and, for local paths, in preferences. dataList always holds the full
 * sorted list, while the adapter may show a filtered copy; many methods compare the two by
 * identity to decide which list to patch. File change callbacks, app events, drag selection and a
 * per-item delete/rename menu all end in either a patch of these lists or a reload through the
 * presenter.
 */
package com.galnono.android.modules.fs.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.modules.fs.ui.BaseListAdapter;
import com.galnono.android.modules.fs.ui.EmptyObserver;
import com.galnono.android.modules.fs.ui.FvGridLayoutManager;
import com.galnono.android.modules.fs.ui.FvLinearLayoutManager;
import com.galnono.android.ui.itemdecoration.SpaceItemDecoration;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollerBar;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollerHelper;
import com.simplecityapps.recyclerview_fastscroll.views.RecyclerViewFastScrollerHelper;

import callback.DataCallback;

import app.backup.FileActions;
import app.browser.AdapterProvider;
import app.browser.BaseFileListPresenter;
import app.browser.BrowserView;
import app.browser.FileListPresenter;
import app.browser.LifecycleCallback;
import app.browser.OffsetScrollTarget;
import app.browser.PathActionListener;
import app.browser.ItemViewFactory;
import app.drag.DragController;
import app.drag.DragSource;
import app.drag.ItemIds;
import app.drag.ScrollHandler;
import app.filetype.HistoryCache;
import app.grouping.Grouper;
import app.item.AppEntry;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.media.MediaStoreFile;
import app.model.FloatWindowManager;
import app.model.TaskContext;
import app.model.UiCreatorHolder;
import app.task.DeepSearchTask;
import app.task.DeleteTask;
import app.theme.ThemeLayoutInflater;
import app.talretro.StringIds;
import app.util2.AndroidUtils;
import app.util2.DisplayUtil;
import app.util2.FileTypes;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import fileview.FileListListener;
import fileview.adapter.DetailItemAdapter;
import fileview.adapter.FileItemAdapter;
import fileview.adapter.TextFormatter;
import fileview.adapter.TruncatedHighlighter;
import file.filter.FileFilter;
import file.filter.KeywordFilter;
import sort.BaseComparator;
import sort.ValueComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FileContentWidget implements FileListListener, SelectableListController.MenuActionListener, SelectableListController.ItemObserver {
    /**
     * Wraps a layout manager's saved Parcelable so it can be kept in savedStates under a path's
     * normalized form.
     */
    public class ScrollState {
        int savedPosition = -1;
        Parcelable layoutState;
        ScrollState(Parcelable p) {
            layoutState = p;
        }
    }

    protected Context context;

    protected View contentView;
    protected RecyclerViewFastScrollerHelper fastScroller;
    protected RecyclerView recyclerView = null;
    protected BaseListAdapter adapter = null;
    protected BaseComparator sortComparator = null;
    private ProgressBar progressBar = null;
    private ProgressBar topProgressBar = null;
    /**
     * Full sorted list from the last load. The adapter holds this same object when no keyword is
     * set, and usually a new filtered list otherwise (see filterList).
     */
    protected List dataList = null;
    /**
     * Starts at -1 so the constructor's setViewMode(1) always differs and builds the first layout.
     * Modes 1 and 3 use a grid; any other value uses a linear list.
     */
    protected int viewMode = -1;
    /**
     * In-memory scroll states keyed by normalized path. It is cleared when a comparator is applied
     * with clearCache set, or on events 121 and 122.
     */
    private HashMap savedStates = new HashMap();
    protected View emptyView = null;
    private EmptyObserver emptyObserver;
    protected LifecycleCallback stateListener;

    /**
     * Posted 600 ms after onEntryDeleted, so the centre spinner shows only if no results arrive in
     * that time; every result callback removes it first.
     */
    private Runnable showLoadingTask = new Runnable() {

        @Override
        public void run() {
            showLoadingState();
        }
    };

    private RecyclerView.OnScrollListener scrollListener;
    /**
     * Portrait grids get four columns only when the list is at least four of these widths wide.
     */
    protected int thumbWidth = ViewDimens.dpToPx(64);

    private AdapterProvider itemFactory;
    private List<PathActionListener> loadListeners = new ArrayList<PathActionListener>();

    /**
     * Shared by filterList, filterByKeyword and the highlighter below, so highlighting always uses
     * the keyword the list was filtered by.
     */
    protected KeywordFilter keywordFilter = new KeywordFilter();
    protected int keywordColor;
    protected TextFormatter keywordHighlight;
    ItemViewFactory.ViewHolderBinder dataListener;
    protected BrowserView fileLoader;
    private SelectableListController.MenuActionListener listener;
    private SelectableListController.ItemAction openListener;
    private SelectableListController.ItemObserver clickListener;
    protected SpaceItemDecoration spaceDecoration;
    protected ImageView bgImage;
    protected ViewGroup contentRoot;
    protected DragController selectHelper;


    /**
     * Step order matters here. The views must exist before lookups, the adapter must exist before
     * setViewMode runs, and the presenter callbacks need both the spinners and the empty observer.
     */
    public FileContentWidget(Context context) {
        keywordColor = ResourceUtil.getColor2(R.color.text_keyword_selected);
        // Highlights the current keyword in item text in keywordColor. The adapter receives it as
        // its item click listener in configureAdapter.
        keywordHighlight = new TruncatedHighlighter(120) {
            @Override
            protected String findKeyword(String text, ExtraItem file) {
                return keywordFilter.getKeyword();
            }

            @Override
            protected int getHighlightColor() {
                return keywordColor;
            }

        };
        this.context = context;

        ensureContentView();
        recyclerView = contentRoot.findViewById(R.id.foo_file_content);
        FastScrollerBar fastScrollerBar = contentRoot.findViewById(R.id.fast_scroll_view);
        fastScroller = new RecyclerViewFastScrollerHelper(recyclerView, fastScrollerBar);
        fastScrollerBar.setFastScrollerHelper(fastScroller);
        fastScroller.setScrollMode(FastScrollerHelper.ScrollMode.FLING);
        fastScroller.setSectionNameProvider(new RecyclerViewFastScrollerHelper.SectionNameProvider() {
            @Override
            public String getSectionName(int pos, boolean fastScroll) {
                return getSectionTitle(pos, fastScroll);
            }
        });
        fastScroller.getThumbTop();
        fastScroller.onUpdateScrollbar();

        emptyView = contentRoot.findViewById(R.id.empty_view);

        initItemAnimator();

        fileLoader = createFileLoader();

        // The holder resolves the UI creator for contentRoot each time it is asked, not once here.
        fileLoader.setFileFilter(new UiCreatorHolder() {
            @Override
            public TaskContext getUICreator() {
                return FloatWindowManager.getUICreatorOf(contentRoot);
            }
        });

        adapter = createAdapter();
        adapter.setItemObserver(this);
        adapter.setSelectionListener(this);

        // Kept paused until the first results arrive, so the empty view does not show while a
        // folder is still loading.
        emptyObserver = new EmptyObserver(recyclerView, emptyView);
        emptyObserver.setPaused(true);
        setupEmptyObserver(adapter);

        spaceDecoration = new SpaceItemDecoration(ViewDimens.dpToPx(2));
        recyclerView.addItemDecoration(spaceDecoration);
        // Creates the grid layout manager and the item delegates, then binds the adapter.
        setViewMode(1);
        recyclerView.setHasFixedSize(true);
        recyclerView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        recyclerView.setAdapter(adapter);
        // Recomputes the column count whenever the list is relaid out while shown, for example
        // after its width changes.
        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                if (recyclerView.isShown()) {
                    updateSpanCount();
                }
            }
        });

        progressBar = contentRoot.findViewById(R.id.foo_file_progress);
        topProgressBar = contentRoot.findViewById(R.id.foo_top_progress);
        // The presenter's callbacks. onList and onEntriesSelected both unpause the empty observer
        // and go through onDirectoryLoaded; onEntryDeleted starts the delayed spinner.
        fileLoader.setNavigationListener(new BaseFileListPresenter.PartialResultListener() {

            @Override
            public void onEntryAction(final String path, final int total) {
                // The empty observer is unpaused on the calling thread, while the view changes are
                // posted to the main handler.
                emptyObserver.setPaused(false);
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (showsLoadingIndicator()) {
                            FooApp.mainHandler.removeCallbacks(showLoadingTask);
                            recyclerView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            topProgressBar.setVisibility(View.GONE);
                        }

                        // Every access to loadListeners, including add and remove, locks on the
                        // list itself.
                        synchronized (loadListeners) {
                            for (PathActionListener l : loadListeners) {
                                l.onEntryAction(path, total);
                            }
                        }
                    }
                });
            }

            @Override
            public void onList(final String currentPath, final ExtraItem parent, List tobe) {
                emptyObserver.setPaused(false);
                // With true the top progress bar stays visible after the list is shown.
                onDirectoryLoaded(currentPath, parent, tobe, true);

            }

            @Override
            public void onEntryDeleted(final String path) {
                // Resets the 600 ms timer, so repeated calls show the spinner at most once, 600 ms
                // after the last call.
                if (showsLoadingIndicator()) {
                    FooApp.mainHandler.removeCallbacks(showLoadingTask);
                    FooApp.mainHandler.postDelayed(showLoadingTask, 600);
                }
                // Pauses the empty observer and hides the empty view, so the previous folder's
                // empty state does not linger.
                emptyObserver.setPaused(true);
                FooApp.mainHandler.post(new Runnable() {
                    public void run() {
                        emptyView.setVisibility(View.INVISIBLE);
                    }
                });

                // Unlike onEntryAction, this loop runs on the calling thread, not the main
                // handler.
                synchronized (loadListeners) {
                    for (PathActionListener l : loadListeners) {
                        l.onEntryDeleted(path);
                    }
                }
            }

            @Override
            public void onEntriesSelected(final String currentPath, final ExtraItem parent, List tobe) {
                emptyObserver.setPaused(false);
                // With false the top bar is hidden and an active multi-selection is carried over
                // to the new list.
                onDirectoryLoaded(currentPath, parent, tobe, false);
            }

        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Each time scrolling stops, the position is stored in memory. It is also written
                // to preferences if this path already has an entry there.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    saveCurrentState();
                }

                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(recyclerView, newState);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (scrollListener != null) scrollListener.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Normalizes the path so the key matches the one saveState used.
     */
    private ScrollState removeSavedState(String path) {
        path = PathUtils2.normalizePath(path);
        ScrollState state = (ScrollState) savedStates.remove(path);
        return state;
    }

    /**
     * Only local paths are written. Once a path has a stored entry, every later save refreshes it
     * even when persist is false. The preference key is the raw path, not the normalized one.
     */
    private void saveScrollState(boolean persist) {
        final String path = getCurrentPath2();

        if (!PathUtils2.isLocalPath(path))
            return;

        if (persist || AppSettings2.getInstance().getParcelablePref(path)!=null) {
            Parcelable state = recyclerView.getLayoutManager().onSaveInstanceState();
            AppSettings2.getInstance().setParcelablePref(path, state);
        }
    }

    protected BrowserView createFileLoader() {
        return new FileListPresenter();
    }




    /**
     * The comparison ignores case, so changing "abc" to "ABC" does nothing. A non-empty keyword
     * refilters dataList and jumps to the top. An empty keyword resubmits the full list only if
     * the adapter was showing a filtered copy.
     */
    public void filterByKeyword(String keyword) {
        if (!AndroidUtils.equalsIgnoreCaseNullable(keyword,keywordFilter.getKeyword())) {
            if (!TextUtils.isEmpty(keyword)) {
                keywordFilter.setKeyword(keyword);
                submitList(filterList(dataList));
                recyclerView.scrollToPosition(0);
            } else {
                keywordFilter.setKeyword(keyword);
                if (dataList!=getAdapterList()) {
                    submitList(dataList);
                    recyclerView.scrollToPosition(0);
                }
            }
        }
    }

    protected ScrollState captureState() {
        return new ScrollState(recyclerView.getLayoutManager().onSaveInstanceState());
    }

    public void applySpacing(int spacing) {
        spaceDecoration.setSpacing(spacing);
        fastScroller.setSpacing(spacing);
    }

    public void deliverCallback(DataCallback c) {
        if (c != null) c.onData(null, null);
    }

    /**
     * Stored so configureAdapter can reapply it after a view-mode rebuild. It is also applied at
     * once when a selection state exists.
     */
    public void setDataListener(ItemViewFactory.ViewHolderBinder u) {
        dataListener = u;
        if (getAdapter() != null && getAdapter().getSelectionState() != null) {
            getAdapter().getSelectionState().setHolderBinder(u);
        }
    }

    /**
     * The item menu handler is attached only while multi-select is on.
     */
    public void setMultiSelect(boolean enable) {
        adapter.setSelectable(enable);
        adapter.setMenuWidget(enable ? itemMenuHandler : null);
    }

    /**
     * Forces a rebind even if the mode is unchanged, so the adapter delegates come from the new
     * factory.
     */
    public void setItemFactory(AdapterProvider itemFactory) {
        this.itemFactory = itemFactory;
        applyViewMode(viewMode, true);
    }

    /**
     * true stores the position both in memory and in preferences. false clears the preference
     * entry for the current path and leaves the in-memory state.
     */
    public void persistScrollState(boolean persist) {
        if (persist) {
            saveState(true);
        } else {
            AppSettings2.getInstance().setParcelablePref(getCurrentPath2(), null);
        }
    }

    /**
     * Removes the keyword highlighter that configureAdapter installs as the click listener.
     */
    public void removeHighlighter() {
        if (getAdapter() != null) {
            getAdapter().getSelectionState().setItemClickListener(null);
        }
    }

    /**
     * Returns src itself when it is null or empty or when no keyword is set; otherwise returns a
     * new list of the accepted items. Callers rely on this identity to tell whether a filter is
     * active. Each element is cast to ExtraItem.
     */
    protected List filterList(List src) {
        if ((src != null && src.size() >0) && (keywordFilter != null && !TextUtils.isEmpty(keywordFilter.getKeyword()))) {
            List list = new ArrayList();
            for (int i=0; i<src.size(); i++) {
                if (keywordFilter.accept((ExtraItem) src.get(i))) {
                    list.add((ExtraItem) src.get(i));
                }
            }

            return list;
        }
        return src;
    }


    public void setOpenListener(SelectableListController.ItemAction openListener) {
        this.openListener = openListener;
    }

    public List getAdapterList() {
        return adapter.getItems();
    }

    public void setClickListener(SelectableListController.ItemObserver listener) {
        this.clickListener = listener;
    }

    /**
     * Groups dataList with the comparator's grouper, directories first, and records each group's
     * starting position. For group sizes 3 and 5 the starts are 0 and 3. It returns null when
     * there is no grouper or no groups, or when anything throws, including a null sortComparator.
     */
    public List collectSections() {
        try {
            List sections = new ArrayList();
            Grouper grouper = sortComparator.createGrouper();
            if (grouper != null) {
                if (grouper instanceof Grouper.DirectoryFirstAware) {
                    ((Grouper.DirectoryFirstAware) grouper).setDirectoriesFirst(true);
                }
                List<Grouper.Group> sectionsList = grouper.group(dataList);
                if (sectionsList != null && sectionsList.size() > 0) {
                    int pos = 0;
                    for (Grouper.Group section : sectionsList) {
                        sections.add(new SelectableListController.ItemInfo(SectionViewAdapter.formatGroupTitle(section), -1, pos));
                        pos += section.items.size();
                    }
                    return sections;
                }
            }
        } catch (Exception e) {
            LogUtil.logErrorThrowable(FileContentWidget.class.getName(), "getAllSections() ", e);
        }
        return null;
    }

    public void setStateListener(LifecycleCallback listener) {
        this.stateListener = listener;
    }

    public View getContentView() {
        return contentRoot;
    }

    public void setScrollListener(RecyclerView.OnScrollListener listener) {
        this.scrollListener = listener;
    }

    public SelectableListController getAdapter() {
        return adapter;
    }

    public void setSelectionListener(SelectableListController.MenuActionListener listener) {
        this.listener = listener;
    }

    public ExtraItem getCurrentItem() {
        return fileLoader.getCurrentFolder();
    }

    public void setBottomPadding(int bottom) {
        recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(),
                recyclerView.getPaddingRight(), bottom);
    }

    public String getCurrentPath2() {
        return fileLoader.getCurrentPath();
    }

    public void setHorizontalPadding(int padding) {
        recyclerView.setPadding(padding, recyclerView.getPaddingTop(), padding, recyclerView.getPaddingBottom());
    }

    public BrowserView getFileLoader() {
        return fileLoader;
    }

    public void setViewMode(int mode) {
        applyViewMode(mode, false);
    }

    public List getDataList() {
        return dataList;
    }

    /**
     * The layout state is saved before the layout manager is replaced and restored afterwards, so
     * the scroll position survives the switch. The adapter is given dataList, the full list, and
     * fully rebound.
     */
    public void applyViewMode(int newMode, boolean forceRebind) {
        if ((viewMode != newMode) || forceRebind) {
            viewMode = newMode;
            Parcelable state = null;
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                state = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            updateLayoutManager(adapter);
            resetSpacing();
            configureAdapter(adapter);
            recyclerView.setAdapter(adapter);
            adapter.setItems4(dataList);
            adapter.notifyDataSetChanged();
            if (state != null) {
                recyclerView.getLayoutManager().onRestoreInstanceState(state);
            }
        }
    }

    /**
     * The cast also covers the grid manager, which extends LinearLayoutManager. The second value
     * comes from the first visible row's key_child_pos tag. Returns null when nothing is visible.
     */
    public int[] getFirstVisibleItemInfo() {
        LinearLayoutManager lmanager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (lmanager == null) {
            return null;
        }

        int pos = lmanager.findFirstVisibleItemPosition();
        View v = lmanager.findViewByPosition(pos);
        if (pos >= 0 && v != null) {
            // 获取当前第一个可见的卡片编号，对应title在第一行
            return new int[]{-1, (Integer) v.getTag(R.id.key_child_pos)};
        }
        return null;
    }

    /**
     * With change animations off, notifyItemChanged redraws a row in place and does not cross-fade
     * it.
     */
    protected void initItemAnimator() {
        SimpleItemAnimator animator = new FooRecyclerViewItemAnimator();
        animator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(animator);
    }

    /**
     * Walks the groups and keeps the label of the last group whose start is at or before pos. For
     * sizes 3 and 5, pos 4 passes start 0 and start 3 and returns the second label, while pos 2
     * stops at the second group and returns the first label. Returns "" without a comparator or
     * grouper. The list is regrouped on every call.
     */
    public String getSectionTitle(int pos, boolean content) {
        String sectionTitle = "";
        Grouper grouper = sortComparator != null ? sortComparator.createGrouper() : null;
        if (grouper != null) {
            if (grouper instanceof Grouper.DirectoryFirstAware) {
                ((Grouper.DirectoryFirstAware) grouper).setDirectoriesFirst(true);
            }

            List<Grouper.Group> sections = grouper.group(dataList);

            int size = 0;
            for (Grouper.Group section : sections) {
                if (pos >= size) {
                    sectionTitle = section.label;
                    size += section.items.size();
                } else {
                    break;
                }
            }
        }
        return sectionTitle;
    }

    /**
     * Matches the 2 dp spacing the constructor gives the decoration.
     */
    protected void resetSpacing() {
        applySpacing(ViewDimens.dpToPx(2));
    }

    /**
     * Checks the in-memory map first, using the normalized key, then the preferences for local
     * paths, using the raw path. Returns null when neither has an entry.
     */
    protected ScrollState restoreState(String path) {
        String key = PathUtils2.normalizePath(path);
        ScrollState saved = (ScrollState)savedStates.get(key);
        if (saved != null) return saved;
        if (PathUtils2.isLocalPath(path)) {
            Parcelable state = AppSettings2.getInstance().getParcelablePref(path);
            if (state == null) return null;
            return new ScrollState(state);
        }
        return null;
    }

    /**
     * An item factory, when set, decides the delegate for every mode. Without one, mode 1 gets
     * FileItemAdapter, mode 3 the image delegate, and any other mode the detail delegate. Since
     * the selection state may be new after setAdapter, the highlighter and any data listener are
     * applied again.
     */
    protected void configureAdapter(SelectableListController adapter) {
        if (itemFactory != null) {
            adapter.setAdapter(itemFactory.getAdapter(viewMode));
        } else {
            if (viewMode == 1) {
                FileItemAdapter delegate = new FileItemAdapter(context);
                adapter.setAdapter(delegate);
            } else if (viewMode == 3) {
                adapter.setAdapter(new ImageFileModeItemViewFactory(context));
            } else {
                adapter.setAdapter(new DetailItemAdapter(context));
            }
        }

        adapter.getSelectionState().setItemClickListener(keywordHighlight);
        if (dataListener != null) {
            adapter.getSelectionState().setHolderBinder(dataListener);
        }
    }

    public int getViewMode() {
        return viewMode;
    }

    /**
     * Modes 1 and 3 both use a grid with the span count from getSpanCount2; any other mode uses a
     * single linear column.
     */
    protected void updateLayoutManager(RecyclerView.Adapter adapter) {
        int spanCount = getSpanCount2();
        if (viewMode == 1) {
            recyclerView.setLayoutManager(new FvGridLayoutManager(context, spanCount));
        } else if (viewMode == 3) {
            recyclerView.setLayoutManager(new FvGridLayoutManager(context, spanCount));
        } else {
            recyclerView.setLayoutManager(new FvLinearLayoutManager(context));
        }
    }

    /**
     * Drops the in-memory position of the folder being left. Reopening it later starts from the
     * stored preference, if any, or from the top.
     */
    public boolean onBackPressed() {
        removeSavedState(getCurrentPath2());
        return fileLoader.handleBack();
    }

    public void onPaddingChanged(Rect p) {
    }

    public boolean isEditable() {
        return false;
    }

    public void navigateTo(String path) {
        fileLoader.openPath(path);
    }

    /**
     * Builds the views only once. The background image is added before the inflated layout so it
     * sits underneath, and stays invisible until setBackgroundImage asks for an overlay.
     */
    protected void ensureContentView() {
        if (contentRoot == null) {
            contentRoot = new FrameLayout(context);
            bgImage = new FvThemeCustomBgImageView(FooApp.context);
            bgImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            bgImage.setVisibility(View.INVISIBLE);
            contentRoot.addView(bgImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            ThemeLayoutInflater.from(context).inflate(R.layout.widget_file_content, contentRoot, true);
            contentView = contentRoot.findViewById(R.id.v_file_content);
        }
    }

    public void openItem(ExtraItem file) {
        fileLoader.navigateTo(file);
    }

    /**
     * Subclasses return false to skip all spinner and visibility handling in the load callbacks.
     */
    protected boolean showsLoadingIndicator() {
        return true;
    }

    public void setItemChecked(ExtraItem i, boolean selected) {
        fileLoader.openFolder(i, selected);
    }

    /**
     * Looks up the preference under the raw current path, the same key saveScrollState writes.
     */
    public boolean hasCachedState() {
        return AppSettings2.getInstance().getParcelablePref(getCurrentPath2()) != null;
    }

    protected void showLoadingState() {
        recyclerView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Allows every item when no selection listener is set.
     */
    public boolean canSelectItem(ExtraItem file) {
        return this.listener != null ? this.listener.isSelectable(file) : true;
    }

    /**
     * Sorts in place. Only the IllegalArgumentException with the JDK sort's "violates its general
     * contract" message is swallowed, which can leave the list partly sorted; any other
     * IllegalArgumentException is rethrown, and any other exception is logged.
     */
    protected void sortList(List list, BaseComparator comparator) {
        if (comparator != null && list != null) {
            try {
                Collections.sort(list, comparator);
            } catch (IllegalArgumentException ex) {
                if (!"Comparison method violates its general contract!".equals(ex.getMessage()) ) {
                    throw ex;
                }
            } catch (Exception e) {
                LogUtil.logErrorThrowable(FileContentWidget.class.getName(), "sortData() ", e);
            }
        }
    }

    public void onConfigurationChange(Configuration newConfig) {
        ensureContentView();
    }

    /**
     * Acts only with the default FileListPresenter. It drops the in-memory position for the
     * current path, then calls goToParent.
     */
    public void reloadCurrentFolder() {
        if (fileLoader instanceof FileListPresenter) {
            removeSavedState(getCurrentPath2());
            ((FileListPresenter)fileLoader).goToParent();
        }
    }

    /**
     * Events 121 and 122 clear all positions and reload; event 123 only redraws the scrollbar. Of
     * the rest, only events 101 to 104 that carry params are handled, and events whose
     * ignore_wrapper_obj is this widget are skipped. The delete and rename code below sends those,
     * since it has already patched the list.
     */
    public void onAppEvent(int event, TypedMap params) {
        if (event == 121
                || event == 122) {
            savedStates.clear();
            refreshList(true);
            return;
        }

        if (event == 123) {
            fastScroller.onUpdateScrollbar();
            return;
        }

        if (params == null) return;
        if (params.get("ignore_wrapper_obj") == this) return;
        if (event != 101
                && event != 104
                && event != 102
                && event != 103) return;

        String path = params.getString("parent_path");
        boolean saved = "imgEditor".equals(params.get("sendBy"));
        String current = getCurrentPath2();

        boolean refresh = path != null && (PathUtils2.isSamePath(current, path)
                || current.startsWith("pic://") && saved);

        String url = params.getString("url");
        // A url also triggers a refresh when its parent is the current path, or when its file type
        // matches the media category of the current path (images, audio, video, office files).
        if (url != null && (
                PathUtils2.isSamePath(current, PathUtils2.getParentPath(url))
                        || (PathUtils2.isPicturePath(current) || PathUtils2.isLocalAlbumPath(current)) && FileTypes.isImageFile(url)
                        || (PathUtils2.isMusicPath(current) || PathUtils2.isMediaAlbumPath(current)) && FileTypes.isAudioFile(url)
                        || (PathUtils2.isVideoPath(current) || PathUtils2.isVideoAlbumPath(current)) && FileTypes.isVideoFile(url)
                        || (PathUtils2.isBookPath(current) || PathUtils2.isBucketPath(current)) && FileTypes.isOfficeFile(url)
                        ))
            refresh = true;

        // Checked only if nothing matched above. One file whose parent is the current local path,
        // or whose type matches the current category, is enough, and the loop stops at the first
        // match.
        if (!refresh && params.containsKey("files")) {
            List<FileItem2> files = (List<FileItem2>) params.get("files");
            if (files != null && files.size() > 0) {
                if (PathUtils2.isLocalPath(current)) {
                    for (FileItem2 f: files) {
                        String p = f.getIdentifier();
                        p = PathUtils2.getParentPath(p);
                        if (PathUtils2.isSamePath(p, current)) {
                            refresh = true;
                            break;
                        }
                    }
                }
                else if (PathUtils2.isPicturePath(current)) {
                    for (FileItem2 f: files) {
                        if (FileTypes.isImageFile(f.getIdentifier())) {
                            refresh = true;
                            break;
                        }
                    }
                } else if (PathUtils2.isVideoPath(current)) {
                    for (FileItem2 f: files) {
                        if (FileTypes.isVideoFile(f.getIdentifier())) {
                            refresh = true;
                            break;
                        }
                    }
                } else if (PathUtils2.isMusicPath(current) || PathUtils2.isMediaAlbumPath(current)) {
                    for (FileItem2 f: files) {
                        if (FileTypes.isAudioFile(f.getIdentifier())) {
                            refresh = true;
                            break;
                        }
                    }
                } else if (PathUtils2.isApkPath(current)) {
                    for (FileItem2 f: files) {
                        if (FileTypes.isApkFile(f.getIdentifier())) {
                            refresh = true;
                            break;
                        }
                    }
                } else if (PathUtils2.isDocumentPath(current)) {
                    for (FileItem2 f: files) {
                        if (FileTypes.isOfficeFile(f.getIdentifier())) {
                            refresh = true;
                            break;
                        }
                    }
                }
            }
        }

        if (refresh) {
            int delay = 0;
            // The delay depends on the event's parent path, not the current path: picture, music
            // and video paths reload after 500 ms, all others at once.
            if ((PathUtils2.isPicturePath(path) ||
                    PathUtils2.isMusicPath(path) ||
                    PathUtils2.isVideoPath(path))) {
                delay = 500;
            }
            FooApp.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshList(true);
                }
            }, delay);

        }
    }

    /**
     * Removes the given items from the shown lists; TaskStatusListener calls this after a delete
     * succeeds. Each index is read before removal so the right row is notified. When the adapter
     * shows dataList itself, one remove is enough; otherwise the item goes from both lists and the
     * index comes from the filtered list. Multi-select is ended in both cases.
     */
    @Override
    public void onFilesLoaded(String path, List deletedItems) {
        if (path == null || !path.equals(getCurrentPath2())) return;
        if (getAdapterList() == dataList) {
            for (ExtraItem p : (List<ExtraItem>) deletedItems) {
                int index = dataList.indexOf(p);
                dataList.remove(p);
                if (index >= 0) adapter.notifyItemRemoved(index);
            }
        } else {
            for (ExtraItem p : (List<ExtraItem>) deletedItems) {
                int index = getAdapterList().indexOf(p);
                getAdapterList().remove(p);
                dataList.remove(p);
                if (index >= 0) adapter.notifyItemRemoved(index);
            }
        }
        adapter.setMultiSelect(false);
    }

    /**
     * Sorting happens on the calling thread before posting; the rest runs on the main handler.
     * Results for a path that is no longer current are dropped. An active multi-selection is kept
     * across a call with last false: it is read before setDataList and applied again afterwards.
     */
    protected void onDirectoryLoaded(final String path, final ExtraItem parent, final List tobe, final boolean last) {
        sortList(tobe, sortComparator);
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!path.equals(getCurrentPath2())) return;
                if (showsLoadingIndicator()) {
                    FooApp.mainHandler.removeCallbacks(showLoadingTask);
                    recyclerView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }

                if (last) {
                    topProgressBar.setVisibility(View.VISIBLE);
                } else {
                    topProgressBar.setVisibility(View.GONE);
                }

                List oldMenus = null;
                if (!last && getAdapter().isMultiSelect()) {
                    oldMenus = getAdapter().getMenus();
                }
                setDataList(tobe);

                synchronized (loadListeners) {
                    for (PathActionListener l : loadListeners) {
                        // Listeners get the full dataList, not the filtered one.
                        l.onEntriesSelected(path, parent, dataList);
                    }
                }

                ScrollState saved = restoreState(path);
                // For media-store and app entries, the sorted list is stored on the parent as
                // child_cache_list.
                if (parent instanceof MediaStoreFile || parent instanceof AppEntry) {
                    parent.putExtra("child_cache_list", tobe);
                }

                restoreScrollState(path, parent, saved);
                if (oldMenus != null && oldMenus.size() > 0) getAdapter().setItems(oldMenus);
            }
        });
    }

    @Override
    public void onChanged(Object data) {
        openFile((ExtraItem) data);
    }

    public void openFile(ExtraItem file) {
        // Any running deep search is stopped before the item is handled.
        if (DeepSearchTask.isRunning()) DeepSearchTask.stopRunning();
        dispatchItemClick(file);
    }

    @Override
    public void onPathChanged(String path) {
        if (path == null || !path.equals(getCurrentPath2())) return;
        refreshList(true);
    }

    public void onPause() {
    }

    /**
     * With a filter active, the lists differ, so a full reload is done. Otherwise the list is
     * sorted again and the row moved. A renamed item going from index 2 to 7 gives
     * notifyItemMoved(2, 7) and then notifyItemChanged(7). An item missing before or after the
     * sort also causes a reload.
     */
    @Override
    public void onItemUpdated(String path, ExtraItem file) {
        if (path == null || !path.equals(getCurrentPath2())) return;

        if (dataList != getAdapterList()) {
            refreshList(true);
            return;
        }

        int oldPos = dataList.indexOf(file);
        sortList(dataList, sortComparator);
        int newPos = dataList.indexOf(file);
        if (oldPos < 0 || newPos < 0) {
            refreshList(true);
        } else {
            if (oldPos != newPos) {
                adapter.notifyItemMoved(oldPos, newPos);
            }
            adapter.notifyItemChanged(newPos);
        }
    }

    public void onItemSelected(ExtraItem data) {
       if (listener!=null) listener.handleItemClick(data);
    }

    @Override
    public void onFilesRemoved(String path, List removedItems) {
        if (path == null || !path.equals(getCurrentPath2())) return;

        if (dataList != null && adapter != null) {
            // A single item is removed at its position. Several items trigger one full rebind.
            if (removedItems.size() == 1) {
                // The position comes from the adapter's list. When both lists are the same object,
                // the second remove does nothing.
                int position = getAdapterList().indexOf(removedItems.get(0));
                dataList.remove(removedItems.get(0));
                getAdapterList().remove(removedItems.get(0));
                if (position >= 0) adapter.notifyItemRemoved(position);
            } else {
                dataList.removeAll(removedItems);
                getAdapterList().removeAll(removedItems);
                adapter.notifyDataSetChanged();
            }
            // The removal also ends multi-select.
            adapter.setMultiSelect(false);
        }

    }

    public void onResume() {
        if (recyclerView!=null) recyclerView.requestLayout();
        if ("download://".equals(getCurrentPath2())) {
            refreshList(false);
        }
    }

    @Override
    public void handleItemClick(Object item) {
        onItemSelected((ExtraItem) item);
    }
    /**
     * Releases the adapter's bitmaps, cancels a pending spinner and detaches the item animator.
     */
    public void onDestroyView() {
        if (adapter!=null)
            adapter.clearBitmapCache();

        FooApp.mainHandler.removeCallbacks(showLoadingTask);
        if (recyclerView!=null) recyclerView.setItemAnimator(null);
    }

    @Override
    public void onFilesAdded(String path, List addedItems) {
        if (path == null || !path.equals(getCurrentPath2())) return;

        // A listed row is redrawn; a file not listed yet (a created one) is added and the list
        // sorted again.
        boolean added = false;
        // Only rows visible in the adapter are redrawn. An item already in dataList but hidden by
        // the keyword is neither redrawn nor added again.
        for (ExtraItem file : (List<ExtraItem>) addedItems) {
            int pos = getAdapterList().indexOf(file);
            if (pos >= 0) adapter.notifyItemChanged(pos);
            else if (dataList != null && !dataList.contains(file)) added = dataList.add(file);
        }
        // Resorting and setDataList reapply the keyword filter to the grown list.
        if (added) {
            sortList(dataList, sortComparator);
            setDataList(dataList);
        }
    }
    protected void dispatchItemClick(ExtraItem file) {
        // Every FileItem2 is recorded in the visit history, folders and files alike.
        saveRecent(file);
        // A FileItem2 folder is opened. The keyword is cleared and the state saved
        // first, so coming back restores the scroll position of this list.
        boolean openFolder = file instanceof FileItem2 && ((FileItem2)file).isDirectory2();
        if (openFolder) {
            keywordFilter.setKeyword(null);
            saveCurrentState();
            fileLoader.navigateTo(file);
            if (openListener != null) {
                openListener.execute(file);
            }
        } else {
            // Non-folders go only to the click listener, and nothing happens when none is set.
            if (clickListener != null) clickListener.onChanged(file);
        }

        // The access mark is set only when sorting with a ValueComparator.
        if (sortComparator instanceof ValueComparator && file instanceof FileItem2) {
            ((FileItem2)file).markAccessed();
        }
    }

    public void saveRecent(ExtraItem file) {
        if (file instanceof FileItem2) {
            HistoryCache.getInstance().addFileVisit((FileItem2) file);
        }
    }

    /**
     * true reloads through the presenter; false only rebinds the existing rows. In both cases any
     * multi-selection is cleared.
     */
    public void refreshList(boolean loadData) {
        if (loadData) {
            fileLoader.refresh();
        } else {
            getAdapter().notifyDataSetChanged();
        }

        if (getAdapter().isMultiSelect()) {
            getAdapter().select(SelectableListController.SelectMode.SELECT_NONE);
        }
    }


    @Override
    public boolean isEnabled(int menuId) {
        return listener != null ? listener.isEnabled(menuId) : true;
    }

    public void setFileFilter(FileFilter c) {
        fileLoader.setOperationListener(c);
    }

    @Override
    public void updateMenus(List menuItems, int selected, int total, int type) {
        if (listener != null) listener.updateMenus(menuItems, selected, total, type);
    }

    public void removeLoadListener(PathActionListener listener) {
        synchronized (loadListeners) {
            loadListeners.remove(listener);
        }
    }

    @Override
    public boolean isSelectable(Object item) {
        return canSelectItem((ExtraItem) item);
    }

    /**
     * Only grid layouts are touched, and only when the computed count differs. The rebind is
     * posted because this runs from a layout-change callback, and RecyclerView rejects data-set
     * changes during layout.
     */
    public void updateSpanCount() {
        final int spanCount = getSpanCount2();
        if (recyclerView != null && recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            if (((GridLayoutManager)recyclerView.getLayoutManager()).getSpanCount() != spanCount) {
                ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(spanCount);
                FooApp.mainHandler.post(new Runnable() {
                    public void run() {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Falls back to the top of the list when there is no stored state.
     */
    protected void restoreScrollState(String path, ExtraItem parent, ScrollState saved) {
        if (saved != null && saved.layoutState != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(saved.layoutState);
        } else {
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void setMenuVisible(boolean visible) {
        if (listener != null) listener.setMenuVisible(visible);
    }

    /**
     * Stores the position in memory, and in preferences only for paths already stored there.
     */
    protected void saveCurrentState() {
        saveState(false);
    }

    protected void saveState(boolean deep) {
        String path = getCurrentPath2();
        // The in-memory key is the normalized path; saveScrollState uses the raw one.
        savedStates.put(PathUtils2.normalizePath(path), captureState());
        saveScrollState(deep);
    }

    /**
     * The scroll runs on a later main-handler pass, not immediately.
     */
    public void scrollToPosition(int pos, boolean smooth) {
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (smooth) recyclerView.smoothScrollToPosition(pos);
                else recyclerView.scrollToPosition(pos);
            }
        });
    }

    public void scrollToSection(SelectableListController.ItemInfo pos) {
        // Layout managers that support an offset place item pos.end at the very top; others fall
        // back to a plain scroll.
        if (recyclerView.getLayoutManager() instanceof OffsetScrollTarget) {
            ((OffsetScrollTarget)recyclerView.getLayoutManager()).scrollToPositionWithOffset(pos.end, 0);
        } else {
            scrollToPosition(pos.end, false);
        }
    }

    protected void submitList(List list) {
        adapter.setItems4(list);
        adapter.notifyDataSetChanged();
    }

    protected BaseListAdapter createAdapter() {
        return new BaseListAdapter<>(context);
    }


    public void applyFilter(FileFilter c) {
        fileLoader.removeOperationListener(c);
    }

    /**
     * The observer is unregistered first so it never watches two adapters at once.
     */
    protected void setupEmptyObserver(RecyclerView.Adapter adapter) {
        emptyObserver.unregister();
        emptyObserver.register(adapter);
    }

    public void addLoadListener(PathActionListener listener) {
        synchronized (loadListeners) {
            loadListeners.add(listener);
        }
    }

    /**
     * dataList always keeps the unfiltered list; only the adapter gets the filtered copy.
     */
    public void setDataList(List l) {
        dataList = l;
        if (!TextUtils.isEmpty(keywordFilter.getKeyword())) {
            submitList(filterList(dataList));
        } else {
            submitList(dataList);
        }
    }

    /**
     * Always clears the in-memory positions, since rows move under a new order.
     */
    public void setComparator(BaseComparator comparator, boolean load) {
        applyComparator(comparator, load, true);
    }

    /**
     * Needs selectHelper to be set; setSelectionHelper calls this right after assigning it.
     */
    public void setupDragSelect() {
        ScrollHandler scrollHandler = new ScrollHandler(recyclerView, recyclerView);
        scrollHandler.setScrollListener(new ScrollHandler.ScrollListener() {
            @Override
            public void onItemDropped(View child) {
                RecyclerView.ViewHolder vh = recyclerView.findContainingViewHolder(child);
                ExtraItem item = getAdapter().getItemAt(vh);
                List srcFiles = getAdapter().getMenus();
                // Dropping the selection on a folder that is not itself selected opens the
                // copy/move dialog for the selected items, and multi-select ends once the dialog
                // finishes.
                if (item != null && item instanceof FileItem2 && ((FileItem2)item).isDirectory2() && !srcFiles.contains(item)) {
                    FileActions.showCopyMoveDialog(context, srcFiles, getCurrentPath2(), (FileItem2) item,
                            FloatWindowManager.getUICreatorOf(recyclerView),
                            new Runnable() {
                                @Override
                                public void run() {
                                    getAdapter().setMultiSelect(false);
                                }
                            });
                }
            }

            @Override
            public boolean isScrollable() {
                return true;
            }

            // Drops are refused inside archive, app, recycle bin and search paths, and accepted
            // only on FileItem2 folder rows.
            @Override
            public boolean acceptsDrop(View child) {
                if (!PathUtils2.isArchivePath(getCurrentPath2()) &&
                        !PathUtils2.isAppPath(getCurrentPath2())
                        && !PathUtils2.isRecycleBinPath(getCurrentPath2())
                        && !PathUtils2.isSearchPath(getCurrentPath2())) {
                    RecyclerView.ViewHolder vh = recyclerView.findContainingViewHolder(child);
                    ExtraItem item = getAdapter().getItemAt(vh);
                    return item != null && item instanceof FileItem2 && ((FileItem2)item).isDirectory2();
                }
                return false;
            }

            @Override
            public void setItemSelected(View view, boolean selected) {
                view.setSelected(selected);
            }

            @Override
            public void onDropped(ItemIds ids, View view) {
                RecyclerView.ViewHolder vh = recyclerView.findContainingViewHolder(view);
                ExtraItem item = getAdapter().getItemAt(vh);
                if (item != null) {
                    // A drag ending on an unselected row selects the dragged ids; one ending on a
                    // selected row unselects them. Either way the drag is cancelled.
                    if (!getAdapter().getMenus().contains(item)) {
                        getAdapter().selectItems(ids.getIds(), item);
                    } else {
                        getAdapter().setItemsSelected(ids.getIds(), item, false);
                    }
                    selectHelper.cancelDrag();
                }
            }
        });

        selectHelper.addHandler(scrollHandler);
    }

    /**
     * With refreshList false, only the comparator is stored. A null comparator reloads from the
     * presenter. Otherwise dataList is sorted in place, resubmitted through the filter, and the
     * list scrolled to the top.
     */
    public void applyComparator(BaseComparator comparator, boolean refreshList, boolean clearCache) {
        if (clearCache)
            savedStates.clear();
        this.sortComparator = comparator;
        if (refreshList) {
            if (comparator == null) {
                // get the original unsorted list
                fileLoader.refresh();
            } else if (dataList != null) {
                sortList(dataList, comparator);
                setDataList(dataList);
                recyclerView.scrollToPosition(0);
            }
        }
    }

    public void stopLoading() {
        if(fileLoader != null) {
            fileLoader.close();
        }
    }

    /**
     * In overlay mode the drawable goes into the center-cropped image view behind the list, and
     * the content background is cleared. Otherwise the drawable becomes the content view's own
     * background and the image view is emptied.
     */
    public void setBackgroundImage(Drawable d, boolean overlay) {
        if (overlay) {
            bgImage.setVisibility(View.VISIBLE);
            bgImage.setImageDrawable(d);
            contentView.setBackground(null);
        } else {
            bgImage.setVisibility(View.INVISIBLE);
            bgImage.setImageDrawable(null);
            contentView.setBackground(d);
        }
    }

    /**
     * Linear modes always get 1 column and landscape grids get 5. Portrait grids get 4 when the
     * width is at least 4 × thumbWidth, otherwise 3. Before the first layout the width is 0, which
     * gives 3 until the layout listener recomputes it; a null recyclerView gives 4.
     */
    protected int getSpanCount2() {
        boolean portrit = DisplayUtil.isPortrait();
        int spanCount = 1;
        if (viewMode == 1 || viewMode == 3) {
            if (portrit) {
                if (recyclerView == null || recyclerView.getWidth() >= thumbWidth * 4) {
                    spanCount = 4;
                } else {
                    spanCount = 3;
                }
            }
            else spanCount = 5;
        }

        return spanCount;
    }

    public void setSelectionHelper(DragController selectHelper) {
        this.selectHelper = selectHelper;
        // The helper is handed to the adapter before the null check, so passing null also detaches
        // it there.
        getAdapter().setOnSelectListener(selectHelper);
        if (selectHelper==null) return;

        selectHelper.setSource(new DragSource() {
            @Override
            public List getCurrentItems() {
                return getAdapter().getMenus();
            }

            @Override
            public List getBitmaps(int[] positions) {
                return getAdapter().getItemsAt(positions);
            }

            @Override
            public String getCurrentPath() {
                return getCurrentPath2();
            }
        });
        setupDragSelect();
    }

    /**
     * Shows a two-entry dialog: entry 0 deletes and entry 1 renames. The current path is read when
     * an entry is picked, so the callbacks report to the folder that held the item.
     */
    SelectableListController.ItemCallback itemMenuHandler = item -> {
        ExtraItem file = (ExtraItem) item;
        final TaskContext t = FloatWindowManager.getUICreatorOf(getContentView());
        final ChoiceDialog dialog = new ChoiceDialog(context, t);
        List<String> menus = new ArrayList<>();
        menus.add(ResourceUtil.getString(StringIds.action_delete));
        menus.add(ResourceUtil.getString(StringIds.action_rename));
        dialog.setSingleChoiceItems(menus, 0, (DialogInterface.OnClickListener) (dialog1, which) -> {
            dialog.dismiss();
            String path = getCurrentPath2();
            List<ExtraItem> files = new ArrayList<>();
            files.add(file);
            if (which == 0) {
                List<FileItem2> deleteFiles = new ArrayList<>();
                deleteFiles.add((FileItem2)file);
                DeleteTask deleteTask = new DeleteTask(deleteFiles, null, true, t);
                // The listener removes the row once the delete succeeds, and reloads the folder on
                // failure or cancel.
                deleteTask.addTaskStatusChangeListener(new TaskStatusListener(FileContentWidget.this, deleteTask, path, files));

                deleteTask.start();
            } else if (which == 1) {
                // After a rename the row is resorted and redrawn here. Event 103 then tells other
                // widgets, and ignore_wrapper_obj makes this widget's own onAppEvent skip it.
                FileActions.showRenameDialog(context, (FileItem2)file, t, null, () -> {
                    FileContentWidget.this.onItemUpdated(path, file);

                    TypedMap val = new TypedMap();
                    val.putValue("parent_path", path);
                    val.putValue("files", files);
                    val.putValue("ignore_wrapper_obj", FileContentWidget.this);
                    FooApp.WebWidgetHelper.setItemData(103, val);
                });
            }
        });
        dialog.setShowRadio(false);
        dialog.show();
    };

}
