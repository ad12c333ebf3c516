/*
 * Abstract base for a file-browsing page: it inflates one shared layout, has subclasses supply the
 * content list, toolbar and multi-select menu widgets, and wires them together. initViews must run
 * before most other methods, because it creates rootView, contentWidget, fileWidget and the
 * page-navigation views that they use. Selection changes from the content list go through
 * internalListener, which updates the menu provider and toolbar, toggles the share icon and paste
 * window, and then forwards to an optional externalListener. Drag gestures go through one
 * DragController that the content list shares with the menu, share and paste handlers. Item clicks
 * open the file or show an APK property dialog.
 */
package app.file.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.keywords.LocalKeywordsAdapter;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;
import com.galnono.android.modules.fs.ui.widget.FileContentWidget;
import com.galnono.android.modules.fs.ui.widget.FileToolbarWidget;
import com.galnono.android.modules.fs.ui.widget.SelectableListController;
import com.galnono.android.ui.itemdecoration.DividerItemDecoration;
import com.galnono.android.widget.multimenu.MultiMenuLayout;

import callback.DataCallback;
import callback.DismissListener2;

import app.backup.FileActions;

import app.dialogs.FilePropertyDialog;
import app.drag.DragController;
import app.drag.DragHandler;
import app.drag.DragListener;
import app.drag.DragSource;
import app.drag.ItemIds;
import app.browser.FileListWidgetAdapter;
import app.netdisk.BrowserPageWidget;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.model.FloatWindowManager;
import app.theme.ThemeLayoutInflater;
import app.util2.PackageUtils;
import app.util2.PathUtils2;
import app.util2.ViewDimens;
import app.util2.FileTypes;
import app.util2.ResourceUtil;
import app.util2.TypedMap;
import app.view.ExitListener;
import fileview.FileListView;
import music.MusicPluginView;
import video.VideoPage;

import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class FileBrowserView {
    /**
     * Created by createFileWidget inside initViews and null before that, which is why setCallback
     * and exitSearchIfActive check it.
     */
    protected FileToolbarWidget fileWidget;
    public FileContentWidget contentWidget;
    /**
     * By default a FileListWidgetAdapter around contentWidget. It is refreshed after a paste and
     * by the page buttons in multi-select mode.
     */
    protected FileListView pathNavigator = null;
    protected ViewGroup naviContainer;
    private ImageView shareIcon;
    private View pasteWindow;

    private TextView pasteText;
    private ImageView pageLeft;
    private ImageView pageRight;
    private ImageView page10Left;
    private ImageView page10Right;
    private TextView pageText;


    // 状态
    private boolean multiMenuDisabled = false;
    protected Context context;
    private AbsMultiMenuWidget menuProvider;

    /**
     * Optional. When null, every item is selectable and menu and click events are not forwarded
     * anywhere.
     */
    SelectableListController.MenuActionListener externalListener = null;

    /**
     * At most one internal UI exists at a time. It is cleared when dismissed and when a drag is
     * dropped.
     */
    private FooInternalUI internalDialog;
    protected MultiMenuLayout multiMenuLayout;
    /**
     * Built lazily on the first setMenuVisible call, which also registers all drag handlers on
     * pasteManager exactly once.
     */
    private app.drag.ViewListHandler multiMenuHelper;

    protected RecyclerView tagList;
    protected LinearLayout tagListContainer;
    protected ImageView tagAction;
    protected LocalKeywordsAdapter keywordsAdapter;

    protected View rootView;
    protected FrameLayout contentContainer;

    /**
     * Created once by initPasteListener and shared with contentWidget as its selection helper.
     */
    protected DragController pasteManager;

    /**
     * May be set through setCallback before initViews, which then passes it to the toolbar.
     */
    protected ExitListener exitListener;

    public FileBrowserView(Context context) {
        this.context = context;
    }

    /**
     * Merges the optional external listener with the menu provider and toolbar, so selection state
     * drives every widget from one place.
     */
    SelectableListController.MenuActionListener internalListener = new SelectableListController.MenuActionListener() {
        public boolean canSelectItem(ExtraItem item) {
            if (externalListener != null) {
                return externalListener.isSelectable(item);
            }
            return true;
        }


        public void notifyItemClick(ExtraItem item) {
            if (externalListener != null) {
                externalListener.handleItemClick(item);
            }
        }

        @Override
        public void handleItemClick(Object item) {
            notifyItemClick((ExtraItem) item);
        }

        // A position is enabled only if each source allows it. The external listener and menu
        // provider are optional, but fileWidget must already exist.
        @Override
        public boolean isEnabled(int position) {
            if (externalListener != null) {
                if (!externalListener.isEnabled(position)) {
                    return false;
                }
            }

            if (menuProvider != null) {
                if (!menuProvider.isEnabled(position)) {
                    return false;
                }
            }

            if (!fileWidget.isEnabled(position)) {
                return false;
            }

            return true;
        }

        @Override
        public void updateMenus(List menuItems, int index, int count, int total) {
            menuProvider.updateMenus(menuItems, index, count, total);
            fileWidget.updateMenus(menuItems, index, count, total);
            shareIcon.setVisibility(View.GONE);
            pasteWindow.setVisibility(View.GONE);

            if (menuItems.size() > 0) {
                // The first comma-separated field of the current path is treated as an app package
                // name. It must equal one hard-coded id, and its app icon becomes the share button
                // image.
                String currentPath = FooApp.WebWidgetHelper.getCurrentPath();
                if (!TextUtils.isEmpty(currentPath)) {
                    final String searchValue = currentPath.split(",")[0];
                    if ("com.tencent.mm".equals(searchValue)) {
                        if (PathUtils2.needsDocumentAccess(pathNavigator.getCurrentPath())) {
                            // Restricted paths show no share icon; the external listener's
                            // updateMenus call below still runs for this update.
                        } else if (canHandleSelection(menuItems)) {
                            shareIcon.setVisibility(View.VISIBLE);
                            shareIcon.setImageDrawable(PackageUtils.getAppIcon(FooApp.context, searchValue, null));
                            shareIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The click handler captures this update's menuItems list, so
                                    // it opens the selection as it was when the icon was shown.
                                    openItems(menuItems);
                                }
                            });
                        }
                    }
                }
            }

            // Read into a local so that a null check and the call use the same reference.
            SelectableListController.MenuActionListener listener = externalListener;
            if (listener != null) {
                listener.updateMenus(menuItems, index, count, total);
            }

        }

        @Override
        public boolean isSelectable(Object item) {
            return canSelectItem((ExtraItem) item);
        }

        @Override
        public void setMenuVisible(boolean visible) {
            menuProvider.setMenuVisible(visible);
            fileWidget.setMenuVisible(visible);
            if (visible) {
                if (FooApp.WebWidgetHelper != null) {
                    FooApp.WebWidgetHelper.onBack();
                }
            }
            shareIcon.setVisibility(View.GONE);
            pasteWindow.setVisibility(View.GONE);

            // Guarded by the null check, so handlers are added to pasteManager only once. Repeated
            // calls would otherwise register duplicates.
            if (multiMenuHelper == null) {
                multiMenuHelper = new app.drag.ViewListHandler(multiMenuLayout, multiMenuLayout.getMenuViews());
                multiMenuHelper.setViewListListener(new app.drag.ViewListHandler.ViewListListener() {
                    // The overflow button is marked by a Boolean tag under key_is_more_btn. A
                    // missing tag counts as false.
                    private boolean isMoreButton(View view) {
                        Object tag = view.getTag(R.id.key_is_more_btn);
                        return tag != null && (Boolean) tag;
                    }

                    @Override
                    public void onViewSelected(View view) {
                        // Dragging onto the more button clicks it and clears its selected state
                        // instead of leaving it highlighted as a drop target.
                        if (isMoreButton(view)) {
                            view.setSelected(false);
                            view.performClick();
                        }
                    }

                    @Override
                    public void onViewDeselected(View view, DragHandler dragHandler) {
                        if (isMoreButton(view) && dragHandler == null) {
                            // Leaving the more button with no new drag handler dismisses the
                            // menu shown for that view's window.
                            FloatWindowManager.getUICreatorOf(view).create(getContext()).dismiss();
                        }
                    }

                    @Override
                    public void onViewClicked(View view) {
                        view.performClick();
                    }
                });
                // Handlers are added in this order: the menu views, then the share icon, then the
                // paste window.
                pasteManager.addHandler(multiMenuHelper);

                pasteManager.addHandler(new app.drag.SelectionHandler(shareIcon));


                DragHandler pasteHandler = new app.drag.SelectionHandler(pasteWindow);
                pasteHandler.setListener(new DragHandler.DragHandlerCallback() {
                    @Override
                    public void onPress(ItemIds owner, DragHandler handler, int x, int y) {

                    }

                    @Override
                    public void onHover(ItemIds owner, DragHandler handler, DragSource source, boolean isEnter, int x,
                                        int y, DragHandler old) {
                        // Only entering the paste window matters, and a second entry does nothing
                        // while a dialog is already open.
                        if (isEnter) {
                            if (internalDialog == null) {

                                try {
                                    // Opens an internal picker in this view's window, starting at
                                    // the dragged source's path.
                                    internalDialog = FooApp.WebWidgetHelper.createInternalUi(FloatWindowManager.getWindowOf(getRootView()), source.getCurrentPath(),
                                            new DataCallback() {
                                                @Override
                                                public void onData(Object sender, Object data) {
                                                    // The returned string is resolved against the source
                                                    // path. The action runs only for a writable source
                                                    // with a non-null target, and only the first item's
                                                    // type is checked before all items are copied into a
                                                    // fresh list.
                                                    String path = source.getCurrentPath();
                                                    String target = PathUtils2.resolvePath(path, (String) data);
                                                    if (PathUtils2.isWritablePath(path) && target != null) {
                                                        List items = source.getCurrentItems();
                                                        if (items != null && items.size() > 0
                                                                && items.get(0) instanceof FileItem2) {
                                                            List newItems = new ArrayList<FileItem2>();
                                                            newItems.addAll(items);
                                                            FooApp.WebWidgetHelper.performFileAction(source.getCurrentPath(), target, newItems, null);
                                                        }
                                                        // Refresh runs whenever the path checks pass, even
                                                        // if no file action was started.
                                                        if (pathNavigator != null) {
                                                            pathNavigator.refresh();
                                                        }
                                                    }


                                                }
                                            }
                                    );

                                    // Clearing the field on dismiss lets the next hover create a
                                    // new dialog.
                                    internalDialog.addDismissListener(new DismissListener2() {
                                        @Override
                                        public void onDismiss() {
                                            internalDialog = null;
                                        }
                                    });
                                } catch (Exception e3) {
                                    // A failure while creating the UI is only printed.
                                    // internalDialog stays null, so a later hover tries again.
                                    e3.printStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    public void onRelease(ItemIds owner, DragHandler handler, DragSource source, int x, int y) {

                    }
                });

                pasteManager.addHandler(pasteHandler);
            }

            // Event 501 is sent only when this instance is one of these four page types.
            if (FileBrowserView.this instanceof MusicPluginView
                    || FileBrowserView.this instanceof VideoPage
                    || FileBrowserView.this instanceof FileBrowsePage
                    || FileBrowserView.this instanceof BrowserPageWidget) {
                dispatchEvent(501, null);
            }

            if (isRecentEnabled()) {
                // The toggle state passed is the inverse of menu visibility.
                FooApp.WebWidgetHelper.bindService(null, new app.view.ToggleState(!visible), true);
            }
            // The multi-select menu height depends on the new state, so margins are recomputed
            // with the current navigator visibility.
            updateContentMargins(naviContainer.isShown());

            SelectableListController.MenuActionListener listener = externalListener;
            if (listener != null) {
                listener.setMenuVisible(visible);
            }
        }
    };

    /**
     * Receives the clicked item, which must be a FileItem2, and opens it.
     */
    SelectableListController.ItemObserver itemClickListener = new SelectableListController.ItemObserver() {
        @Override
        public void onChanged(Object preValue) {
            FileItem2 item = (FileItem2) preValue;

            openItem(item);
        }

        public void openItem(FileItem2 item) {
            // Stays null for non-images. For an image, it collects every image path in the current
            // list in order, so the opener gets the sibling images too.
            List<String> imageList = null;
            if (FileTypes.isImageFile(item.getIdentifier())) {
                List<ExtraItem> data = contentWidget.getDataList();
                if (data != null && data.size() > 0) {
                    imageList = new ArrayList<>();
                    for (ExtraItem fi : data) {
                        if (fi instanceof FileItem2) {
                            String path = ((FileItem2) fi).getIdentifier();
                            if (FileTypes.isImageFile(path)) {
                                imageList.add(path);
                            }
                        }
                    }
                }

            }

            // Items under a non-local directory are opened with that directory's path, and the APK
            // check is skipped for them.
            if (!PathUtils2.isLocalPath(contentWidget.getCurrentPath2())) {
                FileActions.openFileInternal(item.getIdentifier(), contentWidget.getCurrentPath2(), imageList);
                return;
            }

            // A local APK shows its property dialog instead of being opened.
            if (FileTypes.isApkFile(item.getIdentifier())) {
                FilePropertyDialog.showPropertyDialog(context, item, FloatWindowManager.getUICreatorOf(rootView));
            } else {
                FileActions.openFileInternal(item.getIdentifier(), null, imageList);
            }

        }
    };

    /**
     * A theme bitmap is used with the flag true. Otherwise getBackgroundDrawable, which subclasses
     * may override, is used with the flag false.
     */
    private void applyBackground() {
        BitmapDrawable drawable = app.theme.ThemeManager2.getInstance().getBackgroundDrawable();
        if (drawable != null) {
            contentWidget.setBackgroundImage(drawable, true);
        } else {
            contentWidget.setBackgroundImage(getBackgroundDrawable(), false);
        }
    }

    private void updateContentMargins(boolean pageNaviShown) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentWidget.getContentView().getLayoutParams();
        // Example: navigator shown in multi-select gives the content a bottom margin of menu
        // height plus 32dp and moves the navigator up by menu height. Outside multi-select, the
        // navigator margin is 0 and the content margin is 32dp. When the navigator is hidden, its
        // own margins are left untouched.
        final int bottomPad = pageNaviShown ? ViewDimens.dpToPx(32) : 0;
        if (contentWidget.getAdapter().isMultiSelect() && !multiMenuDisabled) {
            if (bottomPad > 0) {
                FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) naviContainer.getLayoutParams();
                lp2.setMargins(lp2.leftMargin, lp2.topMargin, lp2.rightMargin, (int) ResourceUtil.getDimension2(R.dimen.file_multi_menu_height));
            }
            lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, (int) ResourceUtil.getDimension2(R.dimen.file_multi_menu_height) + bottomPad);
        } else {
            if (bottomPad > 0) {
                FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) naviContainer.getLayoutParams();
                lp2.setMargins(lp2.leftMargin, lp2.topMargin, lp2.rightMargin, 0);
            }
            lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, bottomPad);
        }
    }

    protected boolean isRecentEnabled() {
        return FooApp.WebWidgetHelper.isViewAttached(rootView);
    }


    /**
     * Order matters: the navigator wraps contentWidget, the menu provider uses the navigator, the
     * toolbar needs both, and the paste listener and background need contentWidget.
     */
    protected void initViews() {
        rootView = ThemeLayoutInflater.from(context).inflate(R.layout.foo_file, null);

        keywordsAdapter = new LocalKeywordsAdapter();

        tagList = (RecyclerView) rootView.findViewById(R.id.content_tag_list);
        tagListContainer = (LinearLayout) rootView.findViewById(R.id.tag_list_container);
        tagAction = (ImageView) rootView.findViewById(R.id.content_tag_action);

        // Keyword tags scroll horizontally with a 4dp gap between them.
        tagList.setLayoutManager(new LinearLayoutManager(this.context, RecyclerView.HORIZONTAL, false));
        DividerItemDecoration ItemDecoration1 = new DividerItemDecoration(RecyclerView.HORIZONTAL, ViewDimens.dpToPx(4), 0);
        tagList.addItemDecoration(ItemDecoration1);
        tagList.setAdapter(keywordsAdapter);

        contentWidget = createContentWidget();
        contentWidget.setSelectionListener(internalListener);

        contentContainer = (FrameLayout) rootView.findViewById(R.id.content_view);
        // Index 0 puts the list beneath the container's other children, such as the share icon and
        // paste window.
        contentContainer.addView(contentWidget.getContentView(), 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        pathNavigator = createNavigator();

        // Also finds multiMenuLayout in rootView, so rootView must already be inflated.
        setMenuProvider(createMenuProvider());

        fileWidget = createFileWidget();
        fileWidget.setItemSource(contentWidget);
        fileWidget.setSelectHandler(pathNavigator);
        // exitListener may already have been set by setCallback.
        fileWidget.setCloseCallback(exitListener);
        contentWidget.setClickListener(itemClickListener);
        // Opening an item closes an active search in the toolbar.
        contentWidget.setOpenListener(new SelectableListController.ItemAction() {
            @Override
            public void execute(final Object item) {
                exitSearchIfActive((ExtraItem) item);
            }

            /**
             * 打开条目时，若搜索处于激活状态则退出搜索。
             */
            public void exitSearchIfActive(ExtraItem item) {
                if (fileWidget != null && fileWidget.isSearchActive()) {
                    fileWidget.setSearchVisible(false);
                }
            }
        });


        shareIcon = (ImageView) rootView.findViewById(R.id.iv_share_icon1);
        pasteWindow = rootView.findViewById(R.id.v_btn_paste_window);
        pasteText = (TextView) rootView.findViewById(R.id.tv_paste_window);
        naviContainer = (ViewGroup) rootView.findViewById(R.id.page_navi);
        pageLeft = (ImageView) naviContainer.findViewById(R.id.page_left);
        page10Left = (ImageView) naviContainer.findViewById(R.id.page_10_left);
        pageRight = (ImageView) naviContainer.findViewById(R.id.page_right);
        page10Right = (ImageView) naviContainer.findViewById(R.id.page_10_right);
        pageText = (TextView) naviContainer.findViewById(R.id.page_text);
        // The four page buttons delegate to overridable hooks.
        pageLeft.setOnClickListener(v -> onPageLeft());
        pageRight.setOnClickListener(v -> onPageRight());
        page10Left.setOnClickListener(v -> onPage10Left());
        page10Right.setOnClickListener(v -> onPage10Right());
        initPasteListener();
        applyBackground();
    }

    protected void initPasteListener() {
        // Returning early keeps one controller, so its listener is never added twice.
        if (pasteManager != null) {
            return;
        }
        pasteManager = new DragController();
        final DragListener dl = new DragListener() {
            @Override
            public void onDrop(DragHandler dragHandler) {
                // Any drop hides the paste window and closes an open picker.
                pasteWindow.setVisibility(View.GONE);
                if (internalDialog != null) {
                    internalDialog.dismiss();
                    internalDialog = null;
                }
            }

            @Override
            public void onDragStart() {
                // The paste window appears only if other windows show the current path, and it
                // shows their count as text. For example, 2 windows shows "2".
                int count = FooApp.WebWidgetHelper.countWindowsShowing(FloatWindowManager.getWindowOf(rootView), contentWidget.getCurrentPath2());
                if (count > 0) {
                    pasteWindow.setVisibility(View.VISIBLE);
                    pasteText.setText(count + "");
                }
            }
        };

        pasteManager.addListener(dl);
        contentWidget.setSelectionHelper(pasteManager);
    }

    /**
     * Expects pathNavigator and contentWidget to be set already. The menu layout is looked up only
     * if it is not cached.
     */
    protected void setMenuProvider(AbsMultiMenuWidget provider) {
        menuProvider = provider;
        menuProvider.setMenuModel(pathNavigator);
        menuProvider.setMenuHolder(contentWidget);
        if (multiMenuLayout == null) {
            multiMenuLayout = getMultiMenu();
        }
        if (multiMenuLayout != null) {
            multiMenuLayout.setMultiMenuProvider(provider);
        }
    }


    /**
     * Each page hook only refreshes the navigator while in multi-select mode and does nothing
     * otherwise. Subclasses override them for real paging.
     */
    protected void onPage10Right() {
        if (pathNavigator == null) {
            return;
        }
        if (contentWidget.getAdapter().isMultiSelect()) {
            pathNavigator.refresh();
        }
    }

    protected void onPageRight() {
        if (pathNavigator == null) {
            return;
        }
        if (contentWidget.getAdapter().isMultiSelect()) {
            pathNavigator.refresh();
        }
    }


    /**
     * Back is consumed in this order: leave multi-select, then let the toolbar handle it, then the
     * content widget. False means nothing consumed it.
     */
    public boolean onBackPressed() {
        if (contentWidget.getAdapter().isMultiSelect()) {
            contentWidget.getAdapter().setMultiSelect(false);
            return true;
        }

        if (fileWidget.handleBack()) {
            return true;
        }

        if (contentWidget.onBackPressed()) {
            return true;
        }

        return false;
    }

    /**
     * 处理配置更改。
     */
    public void onConfigurationChanged(Configuration newConfig) {
        // The null check allows calls before initViews.
        if (contentWidget != null) {
            contentWidget.updateSpanCount();
            contentWidget.onConfigurationChange(newConfig);
        }
    }

    /**
     * Every event reaches contentWidget first, so it must exist. Only event 600 also reapplies the
     * background, and the toolbar gets the event last if present.
     */
    public void dispatchEvent(int event, TypedMap param) {

        contentWidget.onAppEvent(event, param);
        if (event == 600) {
            // Reset background
            applyBackground();
        }

        if (fileWidget != null) {
            fileWidget.updateCastProgress(event, param);
        }
    }


    public void onPause() {
        // Multi-select is ended before pausing, so the page resumes in normal mode.
        if (contentWidget.getAdapter().isMultiSelect()) {
            contentWidget.getAdapter().setMultiSelect(false);
        }
        contentWidget.onPause();
    }

    public void onShow() {
        contentWidget.onResume();
    }

    public void onHide() {
        contentWidget.onDestroyView();
    }


    protected void onPage10Left() {
        if (pathNavigator == null) {
            return;
        }
        if (contentWidget.getAdapter().isMultiSelect()) {
            pathNavigator.refresh();
        }
    }

    protected void onPageLeft() {
        if (pathNavigator == null) {
            return;
        }
        if (contentWidget.getAdapter().isMultiSelect()) {
            pathNavigator.refresh();
        }
    }


    public void setCallback(ExitListener cb) {
        // Stored so that a later initViews can pass it on. It is also applied at once if the
        // toolbar already exists.
        exitListener = cb;
        if (fileWidget != null) {
            fileWidget.setCloseCallback(cb);
        }
    }

    public void setPageText(String pageText2) {
        pageText.setText(pageText2);
    }

    protected void setActionButton(View.OnClickListener listener) {
        tagAction.setVisibility(View.VISIBLE);
        tagAction.setOnClickListener(listener);
    }

    /**
     * A null or empty list only hides the container and keeps the old adapter items. Otherwise it
     * sets items with the selected index and refreshes the content list.
     */
    protected void updateTagList(List keywords, int selected) {
        if (keywords == null || keywords.isEmpty()) {
            tagListContainer.setVisibility(View.GONE);
        } else {
            tagListContainer.setVisibility(View.VISIBLE);
            keywordsAdapter.setItems(keywords, selected);
            contentWidget.refreshList(true);
        }
    }

    /**
     * Callers pass a non-empty list, and updateMenus checks the size first. A single item
     * qualifies if it is a non-directory file. Several items qualify only if all are local,
     * non-directory image files.
     */
    protected boolean canHandleSelection(List<ExtraItem> listWidget) {
        if (listWidget.size() == 1) {
            if (listWidget.get(0) instanceof FileItem2) {
                return !((FileItem2) listWidget.get(0)).isDirectory2();
            }
        } else if (listWidget.get(0) instanceof FileItem2) {
            boolean allNormalFiles = true;
            for (ExtraItem item : listWidget) {
                FileItem2 fItem = (FileItem2) item;
                if (fItem.isDirectory2() || !PathUtils2.isLocalPath(fItem.getIdentifier())
                        || !FileTypes.isImageFile(fItem.getIdentifier())) {
                    allNormalFiles = false;
                    break;
                }
            }
            return allNormalFiles;
        }
        return false;
    }

    protected FileListView createNavigator() {
        return new FileListWidgetAdapter(contentWidget);
    }

    protected abstract AbsMultiMenuWidget createMenuProvider();

    protected abstract FileToolbarWidget createFileWidget();

    protected abstract FileContentWidget createContentWidget();

    /**
     * If the first item's path is virtual, the page switches to search mode with that path and
     * stops. Otherwise every item's identifier is sent as the selected list. A non-file first item
     * does nothing.
     */
    protected void openItems(List list) {
        if (list.get(0) instanceof FileItem2) {
            FileItem2 fi = (FileItem2) list.get(0);

            if (PathUtils2.isVirtualPath(fi.getIdentifier())) {
                FooApp.WebWidgetHelper.setSearchMode(fi.getIdentifier(), true);
                return;
            }

            List<String> itemList = new ArrayList<String>();
            for (ExtraItem fileItem : (List<ExtraItem>)list) {
                itemList.add(((FileItem2) fileItem).getIdentifier());
            }
            FooApp.WebWidgetHelper.setSelectedList(itemList);
        }
    }

    public void setLeftButtonsVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the buttons' space in the navigation row.
        pageLeft.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        page10Left.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setPageNaviShown(boolean show) {
        // Showing checks isShown, which is also false when an ancestor is hidden, while hiding
        // checks the view's own visibility. Margins are updated only when the state changes.
        if (show && !naviContainer.isShown()) {
            naviContainer.setVisibility(View.VISIBLE);
            updateContentMargins(true);
        } else if (!show && naviContainer.getVisibility() != View.GONE) {
            naviContainer.setVisibility(View.GONE);
            updateContentMargins(false);
        }
    }

    public void setRightButtonsVisible(boolean visible) {
        pageRight.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        page10Right.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public FileToolbarWidget getFileWidget() {
        return fileWidget;
    }

    protected Drawable getBackgroundDrawable() {
        return ResourceUtil.getDrawable(R.drawable.cb_plugin_content_bg);
    }


    public View getRootView() {
        return rootView;
    }

    protected Context getContext() {
        return context;
    }

    protected MultiMenuLayout getMultiMenu() {
        // Looked up once from rootView and then cached, so rootView must be inflated first.
        if (multiMenuLayout == null) {
            multiMenuLayout = (MultiMenuLayout) rootView.findViewById(R.id.v_internal_multi_menu);
        }
        return multiMenuLayout;
    }
}
