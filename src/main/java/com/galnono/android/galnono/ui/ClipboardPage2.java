package com.galnono.android.galnono.ui;

import app.translate.TranslateEngine;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.clipboard.FVClipboardItem;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.keywords.ItemKeywordPair;
import com.galnono.android.keywords.LocalKeywords;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;
import com.galnono.android.modules.fs.ui.widget.FileContentWidget;
import com.galnono.android.modules.fs.ui.widget.FileToolbarWidget;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.modules.fs.ui.widget.PinnedSectionWidget;
import com.galnono.android.simpleorm.OrmEntity;
import com.galnono.android.widget.FVActionBarWidget;
import com.galnono.android.widget.WebTagCreateDialog;

import app.browser.PathActionListener;
import callback.ChannelInit;
import callback.ResultCallback2;
import app.capture.CandidateData;
import app.drag.DragHandler;
import app.drag.DragListener;
import app.drag.EmptyPluginMenu;
import app.backup.FileActions;
import app.file.ui.FileBrowserView;
import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.search3.SearchEngine;
import app.search3.SearchManager;
import app.sort.ViewSortUtil;
import app.util2.AndroidUtils;
import app.util2.AppCache;
import app.util2.ArrayUtils;
import app.util2.ResourceUtil;
import app.util2.ShareUtils;
import app.util2.TypedMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClipboardPage2 extends FileBrowserView {

    /**
     * Menu provider, created on the first createMenuProvider call and returned again on later
     * calls.
     */
    private ClipboardToolbar listWidget;
    /**
     * Guards initViews so the data-change and load listeners are added only once.
     */
    private boolean initialized = false;
    /**
     * Adapter that the list widget fetches through getListHelper. It is created just before
     * super.initViews runs.
     */
    private ClipboardItemAdapter clipboardHelper;
    /**
     * Page index into the unfiltered list, not an item index; multiplied by 1000 it gives the
     * first item's position.
     */
    private int normalOffset = 0;
    /**
     * Count of all items, or -1 when unknown. While it is negative, ClipboardPathLoader starts a
     * background count on each load.
     */
    private long normalTotal = -1;
    /**
     * Page index for keyword search results, kept apart from normalOffset so leaving a search
     * returns to the plain page.
     */
    private int keywordOffset = 0;
    /**
     * Count of items matching keywordFilter, or -1 when unknown.
     */
    private long keywordTotal = -1;
    /**
     * Search text. Keyword mode needs it to be non-empty and the toolbar search to be active.
     */
    private String keywordFilter = null;

    /**
     * Updates the paging bar after each load; initViews adds it to the content widget.
     */
    PathActionListener loadListener = new ClipboardDataListener(this);

    /**
     * Registered for FVClipboardItem changes in initViews. Each callback posts a list refresh to
     * the main handler. Bulk delete and bulk update also scroll to the top, with true passed for
     * delete and false for update.
     */
    ChannelInit dataChangeListener = new ChannelInit() {
        @Override
        public void onInsert(Object object) {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    contentWidget.refreshList(true);
                }
            });
        }

        @Override
        public void onUpdateById(Object object) {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    contentWidget.refreshList(true);
                }
            });
        }

        @Override
        public void onDeleteById(Object object) {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    contentWidget.refreshList(true);
                }
            });
        }

        @Override
        public void onDelete(Object object) {
            FooApp.mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            contentWidget.refreshList(true);
                            contentWidget.scrollToPosition(0, true);
                        }
                    });
        }

        @Override
        public void onUpdate(Object object) {
            FooApp.mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            contentWidget.refreshList(true);
                            contentWidget.scrollToPosition(0, false);
                        }
                    });
        }
    };

    public ClipboardPage2(Context context) {
        super(context);
    }

    // accessors for the list widget and the load listeners of this page
    static ClipboardItemAdapter getListHelper(ClipboardPage2 page) {
        return page.clipboardHelper;
    }

    static FileToolbarWidget getToolbar(ClipboardPage2 page) {
        return page.fileWidget;
    }

    static int getNormalOffset(ClipboardPage2 page) {
        return page.normalOffset;
    }

    static int getKeywordOffset(ClipboardPage2 page) {
        return page.keywordOffset;
    }

    static long getNormalTotal(ClipboardPage2 page) {
        return page.normalTotal;
    }

    static long getKeywordTotal(ClipboardPage2 page) {
        return page.keywordTotal;
    }

    static String getKeywordFilter(ClipboardPage2 page) {
        return page.keywordFilter;
    }

    static void setNormalTotal(ClipboardPage2 page, long total) {
        page.normalTotal = total;
    }

    static void setKeywordTotal(ClipboardPage2 page, long total) {
        page.keywordTotal = total;
    }

    /**
     * Gives the loader and listeners the same test that isKeywordMode uses, so all of them pick
     * the same offset pair.
     */
    static boolean isKeywordFilterActive(ClipboardPage2 page) {
        return page.isKeywordMode();
    }

    static void refreshTitle(ClipboardPage2 page) {
        page.updateTitle();
    }

    @Override
    protected AbsMultiMenuWidget createMenuProvider() {
        // Creates the provider once, then returns the same instance on every call.
        if (listWidget == null) {
            listWidget = new ClipboardToolbar(FooApp.context, this);
        }
        return listWidget;
    }

    public void refreshHistory() {
        // pathNavigator can be null before the views are built, so the refresh is skipped then.
        if (pathNavigator != null)
            pathNavigator.refresh();
    }


    /**
     * @return a list of ClipboardItems
     */
    protected List getClipboardItems(boolean needClear) {
        // Returns a new list that stays empty unless the adapter is in multi-select mode. Actions
        // outside multi-select therefore see no items and do nothing. needClear is passed through
        // to the adapter's getItems.
        List items = new ArrayList();
        if (contentWidget.getAdapter().isMultiSelect()) {
            items.addAll(contentWidget.getAdapter().getItems(needClear));
        }
        return items;
    }


    @Override
    protected void initViews() {
        // handleAction calls this on every launch, and the flag keeps the listeners from being
        // registered twice.
        if (initialized)
            return;
        initialized = true;
        OrmEntity.addDataChangeListener(FVClipboardItem.class, dataChangeListener);

        // The adapter is set before super.initViews so it already exists during the base setup.
        clipboardHelper = new ClipboardItemAdapter(getContext(), this);
        super.initViews();

        contentWidget.setViewMode(2);
        ((PinnedSectionWidget) contentWidget).setGroupMode(ViewSortUtil.getBoolSetting("VIEW_GROUP_DISPLAY_CLIPBOARD", false));
        loadKeywords();
        // Index 0 is the "All" entry that loadKeywords puts first, so it opens the bare path. Any
        // other tag appends its id, which ClipboardPathLoader parses into keyword_id. Both
        // branches set normalTotal to -1 so the count is redone for the new path.
        keywordsAdapter.setItemClickListener(((selectedIndex, selected) -> {
            if (selected instanceof LocalKeywords) {
                if ((int) selectedIndex == 0) {
                    normalTotal = -1;
                    contentWidget.navigateTo("clipboard://");
                } else {
                    normalTotal = -1;
                    contentWidget.navigateTo("clipboard://" + ((LocalKeywords) selected).getId());
                }
            }
        }));
        setActionButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyword edit dialog gets loadKeywords as its callback, so the tag bar can be
                // rebuilt.
                ItemKeywordPair.showKeywordsEditDlg(context, 1, () -> loadKeywords());
            }
        });
        // Attaching loadListener last means the paging bar is updated for every load from here on.
        contentWidget.addLoadListener(loadListener);
    }

    protected Bitmap getShareBitmap() {
        // Builds the same intent that sharing would use, without clearing the selection. It
        // returns null when the selection is empty or mixed, since buildIntent yields no intent
        // then.
        List items = getClipboardItems(false);
        Intent intent = buildIntent(items, false);
        if (intent == null)
            return null;

        return ShareUtils.getAppIcon(intent);
    }

    @Override
    protected void initPasteListener() {
        super.initPasteListener();
        pasteManager.addListener(new DragListener() {
            @Override
            public void onDragStart() {
            }

            @Override
            public void onDrop(DragHandler handler) {
                // A drop on an EmptyPluginMenu opens the item only when exactly one is selected,
                // and hides the panel first; any other count does nothing.
                if (handler instanceof EmptyPluginMenu) {
                    List items = getClipboardItems(false);
                    if (items.size() == 1) {
                        hidePanel(true);
                        FVMainUIService.getInstance().openClipboardItem((FVClipboardItem) items.get(0), null, false);
                    }
                }
            }
        });
    }

    boolean isAllPinned(List items) {
        // An empty list returns false.
        if (items.size() > 0) {
            Iterator<FVClipboardItem> it = items.iterator();
            while (it.hasNext()) {
                if (!it.next().isPinned) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onPage10Right() {
        super.onPage10Right();
        if (isKeywordMode()) {
            // Jumps ten pages ahead and clamps to the last page once the total is known. Example:
            // total 2500 at offset 0 becomes 10; since 10000 >= 2500, the offset becomes 2500 /
            // 1000 = 2, which holds items 2000–2499. An unknown total (-1) leaves the jump
            // unclamped.
            keywordOffset += 10;
            if (keywordOffset * 1000 >= keywordTotal && keywordTotal >= 0) {
                keywordOffset = (int) (keywordTotal / 1000);
                // When the total is an exact multiple of 1000, the page at total/1000 would be
                // empty. For example, a total of 3000 gives 3, which drops to 2.
                if (keywordTotal % 1000 == 0)
                    keywordOffset--;
            }
        } else {
            normalOffset += 10;
            if (normalOffset * 1000 >= normalTotal && normalTotal >= 0) {
                normalOffset = (int) (normalTotal / 1000);
                if (normalTotal % 1000 == 0)
                    normalOffset--;
            }
        }
        // Reloads the same path; ClipboardPathLoader reads the new offset from this page.
        contentWidget.navigateTo(contentWidget.getCurrentPath2());
    }

    @Override
    protected void onPageRight() {
        super.onPageRight();
        if (isKeywordMode()) {
            // There is no upper bound here. On the last page, ClipboardDataListener hides the
            // right buttons instead.
            keywordOffset++;
        } else {
            normalOffset++;
        }
        contentWidget.navigateTo(contentWidget.getCurrentPath2());
    }

    private boolean isKeywordMode() {
        // Both conditions must hold, so leftover filter text with the search closed falls back to
        // the normal pair.
        return getFileWidget().isSearchActive() && !AndroidUtils.isEmpty(keywordFilter);
    }

    private void updateTitle() {
        // Shows a 1-based item range and adds the total when it is known. Example: offset 1 with
        // 1000 items gives "1001 - 2000", then " (2500)" for a total of 2500. An empty first page
        // shows "1 - 0".
        int offset = isKeywordMode() ? keywordOffset : normalOffset;
        long total = isKeywordMode() ? keywordTotal : normalTotal;
        offset = offset * 1000 + 1;
        String title = offset + " - " + (offset + contentWidget.getAdapter().getItemCount() - 1);
        if (total != -1)
            title += " (" + total + ")";
        setPageText(title);
    }

    protected String joinItemTexts(List items, String sep) {
        // Null or empty input returns null. Otherwise the textOrUri values are joined with sep
        // between them and none after the last, e.g. "a", "b" with " " gives "a b".
        if (items == null || items.isEmpty())
            return null;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            sb.append(((FVClipboardItem) items.get(i)).textOrUri);
            if (i < items.size() - 1) {
                sb.append(sep);
            }
        }

        return sb.toString();
    }

    public void unregisterListener() {
        // Undoes the registration made in initViews; without this call the page keeps receiving
        // change callbacks.
        OrmEntity.removeDataChangeListener(FVClipboardItem.class, dataChangeListener);
    }


    boolean isClipboardPage() {
        String curPath = contentWidget.getFileLoader().getCurrentPath();
        return "clipboard://".equalsIgnoreCase(curPath)
                && !AppSettings2.getInstance().getBoolean("clipboard_pinned_only", false)
                && AppSettings2.getInstance().getIntPref("clipboard_capacity", 200) <= 0;
    }

    void loadKeywords() {
        List list = ItemKeywordPair.getKeywords(1);
        // With no keywords the empty list is shown without an "All" entry.
        if (list.isEmpty()) {
            updateTagList(list, 0);
            return;
        }
        LocalKeywords all = new LocalKeywords();
        all.keyword = ResourceUtil.getString(R.string.all);
        // Prepending changes the list in place, so getKeywords must return a mutable list. This
        // puts "All" at index 0, which the tag click handler in initViews relies on.
        list.add(0, all);
        updateTagList(list, 0);
    }

    public int handleAction(TypedMap params) {
        // Safe to call on every launch, because initViews returns early after its first run.
        initViews();
        fileWidget.setBackVisible(false);
        fileWidget.setSearchVisible(true);
        fileWidget.showMenuButton(true);

        if (params != null) {
            int pluginAction = params.getIntOr("pluginAction", 0);
            String keyword = params.getStringOr("keyword", null);
            // A keyword search starts only with pluginAction 2 and a non-empty keyword. Keyword
            // paging is reset, and a one-shot KeywordDataListener starts the toolbar search after
            // the next load.
            if (keyword != null && keyword.length() > 0) {
                if (pluginAction == 2) {
                    keywordFilter = keyword;
                    keywordOffset = 0;
                    keywordTotal = -1;
                    contentWidget.addLoadListener(new KeywordDataListener(this, keyword));
                }
            }
        }
        contentWidget.setComparator(ViewSortUtil.createSortByKey("VIEW_SORT_CLIPBOARD"), false);
        // Setting normalTotal to -1 makes the coming load recount all items, and the paging bar
        // stays hidden until ClipboardDataListener decides again.
        normalTotal = -1;
        normalOffset = 0;
        setPageNaviShown(false);
        contentWidget.navigateTo("clipboard://");
        // Returns 0 in every case.
        return 0;
    }

    protected void openItems2(List items) {
        // All-text selections choose from a list of engines, and a single file chooses one engine.
        // Anything else, including several files, does nothing. Both paths end in processItems.
        if (allText(items)) {
            SearchManager.getInstance().pickDefaultEngineList(getContext(), new SearchManager.EngineSelectListener() {
                @Override
                public void onEngineSelected(SearchEngine engine) {
                    processItems(items, engine);
                }
            }, FloatWindowManager.getUICreatorOf(rootView));
        } else if (allFiles(items) && items.size() == 1) {
            SearchManager.getInstance().pickDefaultEngine(getContext(), new SearchManager.EngineSelectListener() {
                @Override
                public void onEngineSelected(SearchEngine engine) {
                    processItems(items, engine);
                }
            }, FloatWindowManager.getUICreatorOf(rootView));
        }
    }

    protected boolean allFiles(List items) {
        // Null or empty input returns false.
        if (items == null || items.isEmpty())
            return false;

        Iterator<FVClipboardItem> it = items.iterator();
        while (it.hasNext()) {
            if (!it.next().isFile()) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected FileContentWidget createContentWidget() {
        return new ClipboardListWidget(this, getContext());
    }

    protected boolean allText(List items) {
        // Returns true only when every item has type 0, and false for null or empty input.
        if (items == null || items.isEmpty())
            return false;

        Iterator<FVClipboardItem> it = items.iterator();
        while (it.hasNext()) {
            if (it.next().type != 0) {
                return false;
            }
        }
        return true;
    }

    private Intent buildIntent(List items, boolean asStream) {
        if (items == null || items.isEmpty())
            return null;

        Intent intent = null;
        // Text selections become one text intent joined by spaces. File selections become a share
        // intent over each item's textOrUri, with asStream passed through. A mixed selection
        // leaves the intent null, and callers treat that as nothing to share.
        if (allText(items)) {
            intent = ShareUtils.buildTextIntent(joinItemTexts(items, " "), null);
        } else if (allFiles(items)) {
            List uris = new ArrayList();
            Iterator<FVClipboardItem> it = items.iterator();
            while (it.hasNext()) {
                FVClipboardItem item = it.next();
                uris.add(item.textOrUri);
            }
            intent = FileActions.createShareIntent(uris, asStream);
        }
        return intent;
    }

    public void hidePanel(boolean showFloatingBtn) {
        // Never locks the window.
        dismissPanel(showFloatingBtn, false);
    }

    /**
     * While a clipboard text is pasted into the app below, the window shows the loading overlay;
     * a failed paste removes it and leaves the page open.
     */
    void setPasteState(boolean keepOpen, boolean pasting) {
        FloatWindow window = FloatWindowManager.getWindowOf(rootView);
        if (window == null)
            return;
        if (pasting) {
            window.showLoading();
        } else {
            window.dismissLoading();
            // keepOpen is read only when the paste ends; false also hides the panel.
            if (!keepOpen)
                hidePanel(false);
        }
    }

    /** A finished paste closes the page. */
    void finishPaste() {
        setPasteState(false, false);
    }

    public void dismissPanel(boolean showFloatingBtn, boolean lock) {
        // Without a float window this does nothing. An unpinned window only has its lock flag set.
        // A pinned one switches to icon mode when showFloatingBtn is true, and otherwise stays as
        // it is.
        FloatWindow window = FloatWindowManager.getWindowOf(rootView);
        if (window == null)
            return;

        if (!window.isPinned()) {
            window.setLocked(lock);
        } else {
            if (showFloatingBtn) {
                FVMainUIService.getInstance().switchToIconMode(true, true);
            }
        }
    }

    protected void deleteItems(List items, boolean confirm) {
        if (items == null || items.isEmpty())
            return;

        // With confirm set, a dialog shows the selection size and, if any, the number of pinned
        // items. Its confirm button calls this method again with confirm false and then refreshes
        // the history.
        if (confirm) {
            int delNumber = 0;
            Iterator<FVClipboardItem> it = items.iterator();
            while (it.hasNext()) {
                FVClipboardItem item = it.next();
                // Only pinned items are counted here, to show them separately in the dialog.
                if (item.isPinned)
                    delNumber++;
            }
            MessageDialog dialog = new MessageDialog(FooApp.context,
                    ResourceUtil.getString(R.string.action_delete),
                    ResourceUtil.getString(R.string.delete_confirm), FloatWindowManager.getUICreatorOf(rootView));
            dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    deleteItems(items, false);
                    if (pathNavigator != null)
                        pathNavigator.refresh();
                }
            });

            StringBuilder sb = new StringBuilder(ResourceUtil.getString(R.string.total_size));
            sb.append(":").append(items.size());
            if (delNumber > 0) {
                sb.append(" ").append(ResourceUtil.getString(R.string.pinned)).append(":")
                        .append(delNumber);
            }
            dialog.setExtLink(sb.toString(), ResourceUtil.getColor2(R.color.text_dialog_content), false, null);

            dialog.setDefaultNegativeButton();
            dialog.show();
            return;
        }

        // One item is deleted directly. Several are removed by a single batchDelete whose
        // condition joins id terms with or, e.g. "id = 4 or id = 9".
        if (items.size() == 1) {
            ((FVClipboardItem) items.get(0)).delete();
        } else {
            List condition = new ArrayList();
            Iterator<FVClipboardItem> it = items.iterator();
            while (it.hasNext()) {
                FVClipboardItem item = it.next();
                condition.add("id = " + item.getId());
            }
            OrmEntity.batchDelete(FVClipboardItem.class, ArrayUtils.join(condition, " or "), null);
        }
    }

    void dialNumber() {
        // Dials the first selected item's text. The database update is posted to the work handler,
        // and only a single-item selection gets its createTime set to now and saved.
        List items = getClipboardItems(false);
        if (items != null && !items.isEmpty()) {
            hidePanel(false);
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ((FVClipboardItem) items.get(0)).textOrUri));
            AndroidUtils.startActivitySafe(getContext(), intent);
            FooApp.workHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (items.size() == 1) {
                        ((FVClipboardItem) items.get(0)).createTime = System.currentTimeMillis();
                        ((FVClipboardItem) items.get(0)).update();
                    }
                }
            });
        }
    }

    void mergeItems() {
        // Folds the selection into its first item: that item's text becomes all the texts joined
        // with the configured separator and its createTime becomes now. The item is saved before
        // the others are deleted, so the joined text already holds their content.
        List items = getClipboardItems(true);
        if (items != null && !items.isEmpty()) {
            ((FVClipboardItem) items.get(0)).createTime = System.currentTimeMillis();
            ((FVClipboardItem) items.get(0)).textOrUri = joinItemTexts(items, AppSettings2.getInstance().getClipboardMergerSeparator());
            ((FVClipboardItem) items.get(0)).update();
            for (int i = 1; i < items.size(); i++) {
                ((FVClipboardItem) items.get(i)).delete();
            }
        }
    }

    void togglePinned() {
        List items = getClipboardItems(false);
        if (items != null && !items.isEmpty()) {
            // allPinned holds the new value, not the current state: a mixed or unpinned selection
            // becomes pinned, and an all-pinned one becomes unpinned.
            boolean allPinned = !isAllPinned(items);
            ContentValues values = new ContentValues();
            values.put("isPinned", Boolean.valueOf(allPinned));
            List idList = new ArrayList();
            Iterator<FVClipboardItem> it = items.iterator();
            while (it.hasNext()) {
                FVClipboardItem item = it.next();
                idList.add("id = " + item.getId());
            }
            // One batchUpdate covers every selected id, using the same "id = n or ..." condition
            // form as deleteItems.
            OrmEntity.batchUpdate(FVClipboardItem.class, values, ArrayUtils.join(idList, " or "), null);
            refreshHistory();
        }
    }

    protected void processItems(List items, SearchEngine engine) {
        if (items == null || items.isEmpty())
            return;

        hidePanel(false);
        // Only the first item is checked. If it is an image, its textOrUri is searched as text;
        // otherwise all texts joined by spaces are sent as content.
        if (((FVClipboardItem) items.get(0)).isImage()) {
            FVMainUIService.getInstance().searchText(((FVClipboardItem) items.get(0)).textOrUri, engine);
        } else {
            FVMainUIService.getInstance().searchContent(new CandidateData(joinItemTexts(items, " ")), engine);
        }
    }

    void searchText() {
        List items = getClipboardItems(false);
        if (items != null && !items.isEmpty()) {
            hidePanel(false);
            // Removes all whitespace from the first item's text before building the URL, e.g. "foo
            // bar" becomes "foobar".
            String keyword = ((FVClipboardItem) items.get(0)).textOrUri.replaceAll("\\s*", "");
            String url = SearchManager.getInstance().formatSearchUrl(keyword);
            FVMainUIService.getInstance().openUrl(url, keyword, null);
            FooApp.workHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (items.size() == 1) {
                        ((FVClipboardItem) items.get(0)).createTime = System.currentTimeMillis();
                        ((FVClipboardItem) items.get(0)).update();
                    }
                }
            });
        }
    }

    void sendSms() {
        List items = getClipboardItems(false);
        if (items != null && !items.isEmpty()) {
            hidePanel(false);
            // Opens an SMS composer addressed to the first item's text; later items are ignored,
            // and a single item gets its createTime refreshed afterwards.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + ((FVClipboardItem) items.get(0)).textOrUri));
            AndroidUtils.startActivitySafe(getContext(), intent);
            FooApp.workHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (items.size() == 1) {
                        ((FVClipboardItem) items.get(0)).createTime = System.currentTimeMillis();
                        ((FVClipboardItem) items.get(0)).update();
                    }
                }
            });
        }
    }

    void shareToApp(TranslateEngine engine) {
        List items = getClipboardItems(true);
        if (items != null && !items.isEmpty()) {
            // Sends all selected texts, joined by spaces, to the given translate engine before the
            // panel is hidden.
            FVMainUIService.getInstance().translateTextWith(joinItemTexts(items, " "), engine);
            hidePanel(false);
            FooApp.workHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (items.size() == 1) {
                        ((FVClipboardItem) items.get(0)).createTime = System.currentTimeMillis();
                        ((FVClipboardItem) items.get(0)).update();
                    }
                }
            });
        }
    }

    protected void shareItems(boolean showLabels) {
        List items = getClipboardItems(true);
        // Passes asStream true, unlike getShareBitmap. A null intent means an empty or mixed
        // selection, so nothing is shared.
        Intent intent = buildIntent(items, true);
        if (intent == null)
            return;

        ResultCallback2 callback = new ResultCallback2<AppCache.PreferEntry>() {
            @Override
            public void onResult(AppCache.PreferEntry entry) {
                // The panel is hidden only when the share chooser reports a result.
                hidePanel(false);
            }
        };
        ShareUtils.shareIntentVia(intent, true,
                ResourceUtil.getString(R.string.action_share_via), showLabels, callback);
    }

    @Override
    protected void onPage10Left() {
        super.onPage10Left();
        // Steps back ten pages and stops at 0, e.g. offset 7 goes to -3 and is clamped to 0. At 0
        // it returns without reloading.
        if (isKeywordMode()) {
            if (keywordOffset <= 0)
                return;

            keywordOffset -= 10;
            if (keywordOffset < 0) {
                keywordOffset = 0;
            }
        } else {
            if (normalOffset <= 0)
                return;

            normalOffset -= 10;
            if (normalOffset < 0) {
                normalOffset = 0;
            }
        }
        contentWidget.navigateTo(contentWidget.getCurrentPath2());
    }

    public void toggleFloatingPanel() {
        // Without a float window this does nothing. An unpinned window is shown, and a pinned one
        // switches to the main UI.
        FloatWindow window = FloatWindowManager.getWindowOf(rootView);
        if (window == null)
            return;

        if (!window.isPinned()) {
            window.show();
        } else {
            FVMainUIService.getInstance().switchToMain(false, true, null);
        }
    }

    @Override
    protected void onPageLeft() {
        super.onPageLeft();
        // At page 0 it returns without reloading.
        if (isKeywordMode()) {
            if (keywordOffset <= 0)
                return;

            keywordOffset--;
        } else {
            if (normalOffset <= 0)
                return;

            normalOffset--;
        }
        contentWidget.navigateTo(contentWidget.getCurrentPath2());
    }

    public void editKeywords(List items) {
        List keywords = new ArrayList();
        // A single selection is prefilled with its current keywords; a multi-selection starts
        // empty.
        if (items.size() == 1) {
            List list = ((FVClipboardItem) items.get(0)).getKeywords();
            Iterator<LocalKeywords> it = list.iterator();
            while (it.hasNext()) {
                LocalKeywords keyword = it.next();
                keywords.add(keyword.keyword);
            }
        }
        WebTagCreateDialog dialog = new WebTagCreateDialog(context, keywords, FloatWindowManager.getUICreatorOf(null));
        dialog.setDefaultNegativeButton();
        dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                List list = dialog.getTags();
                Iterator<FVClipboardItem> it = items.iterator();
                while (it.hasNext()) {
                    FVClipboardItem item = it.next();
                    // With n new tags, old keywords from index 3 - n onward are removed, so at
                    // most 3 - n old ones stay before the new ones are added. n of 3 or more
                    // clears them all through delKeyword(null). Example: n = 1 and old [a, b, c]
                    // removes from index 2 on, so only c goes.
                    if (list.size() >= 3) {
                        item.delKeyword(null);
                    } else {
                        List<LocalKeywords> before = item.getKeywords();
                        for (int i = 3 - list.size(); i < before.size(); i++) {
                            item.delKeyword(before.get(i).keyword);
                        }
                    }
                }
                // Every new tag is added to every selected item, working from the last tag to the
                // first.
                for (int i = list.size() - 1; i >= 0; i--) {
                    String tag = (String) list.get(i);
                    Iterator<FVClipboardItem> it2 = items.iterator();
                    while (it2.hasNext()) {
                        it2.next().addKeyword(tag);
                    }
                }
                // Rebuilds the tag bar, since the new tags may be new keywords.
                loadKeywords();
                contentWidget.refreshList(false);
            }
        });
        dialog.show();
    }

    @Override
    protected FileToolbarWidget createFileWidget() {
        return new ClipboardPage((FVActionBarWidget) rootView.findViewById(R.id.title_bar),
                (MultiTitleLayout) rootView.findViewById(R.id.multi_title)) {
            @Override
            protected boolean shouldSkipTitleBarClick() {
                // Submitting a search on the clipboard page stores the search text as the filter,
                // resets keyword paging and reloads. Off that page the filter is left unchanged.
                if (isClipboardPage()) {
                    keywordFilter = getFileWidget().getSearchText();
                    keywordOffset = 0;
                    keywordTotal = -1;
                    setPageNaviShown(false);
                    contentWidget.navigateTo(contentWidget.getCurrentPath2());
                }
                return true;
            }

            @Override
            public void onTitleBarToggle(boolean open) {
                super.onTitleBarToggle(open);
                // Closing the search clears the filter and, when keywordOffset is not negative,
                // resets normalTotal and reloads the plain list. Opening it restarts keyword
                // paging at 0.
                if (!open) {
                    keywordFilter = null;
                    if (keywordOffset >= 0) {
                        normalTotal = -1;
                        contentWidget.navigateTo(contentWidget.getCurrentPath2());
                    }
                } else {
                    keywordOffset = 0;
                }
            }
        };
    }
}
