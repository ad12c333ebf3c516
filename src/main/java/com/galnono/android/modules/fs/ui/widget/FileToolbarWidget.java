/*
 * Toolbar presenter for a file list window: it wraps an action bar with a search input and a
 * multi-select title layout, and builds the popup menus for refresh, view style, grouping, scroll
 * thumb, scroll-to, settings, sort and close. The constructor shows the menu button, initialises
 * the title layout and registers one title bar callback. That callback routes typed text into the
 * list filter, search taps into input mode and menu taps into showMoreMenu. setSelectHandler must
 * be called before the user interacts, because many callbacks and menu items reach the list
 * through selectHandler. Subclasses add their own menu entries through createExtraMenuItems.
 */
package com.galnono.android.modules.fs.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import app.cast.CastButtonController;
import app.talretro.ActionBarPresenter;
import app.talretro.StringIds;
import app.item.ExtraItem;
import app.view.ExitListener;
import app.model.FloatWindowManager;
import app.model.ListPopup;
import app.monitor.ActionHandler;
import callback.PluginView;
import app.search3.SearchEngine;
import app.search3.SearchManager;
import app.sort.ViewSortUtil;
import app.util2.DisplayUtil;
import app.util2.ResourceUtil;
import app.util2.TypedMap;
import app.util2.ViewDimens;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.plugin.CheckablePluginItem;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.widget.FVActionBarWidget;

import fileview.FileListListener;
import fileview.FileListView;

import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * <p name="FileToolbarWidget">文件列表窗口的toolbar</p>
 * <ul>
 *     <li>提供搜索、排序、投屏及更多菜单</li>
 * </ul>
 */
public abstract class FileToolbarWidget extends ActionBarPresenter implements SelectableListController.MenuActionListener {

    /**
     * Called by the close entry of the more menu; when it is null, tapping that entry does
     * nothing.
     */
    private ExitListener closeCallback;
    /**
     * Shown in place of the action bar by setMenuVisible(true); hasMultiTitle reads its
     * visibility.
     */
    public MultiTitleLayout titleLayout;
    /**
     * Null until setSelectHandler runs; the filter callbacks and the refresh, view style, grouping
     * and scroll-to entries dereference it without a null check.
     */
    protected FileListView selectHandler;

    protected FileListListener itemSource;

    /**
     * Appended to the more menu after the subclass's createExtraMenuItems result; null adds
     * nothing.
     */
    private List extraMenuItems;

    /**
     * The steps run in order: the action bar's menu button is shown, the title layout builds its
     * views, then initTitleBar registers the title bar callback. Because initTitleBar is called
     * from this constructor, a subclass override runs before the subclass's own field initializers
     * and constructor body.
     */
    public FileToolbarWidget(FVActionBarWidget actionBar, MultiTitleLayout multiTitleBar) {
        super(FooApp.context, actionBar);
        titleLayout = multiTitleBar;
        actionBar.setMenuBtnVisibility(true);
        titleLayout.initViews();
        initTitleBar();
    }

    private ImageView castIcon;
    /**
     * Created only by initCastTitle; until then resetCast and updateCastProgress do nothing.
     */
    private CastButtonController castController;

    /**
     * Search mode is the action bar's input mode; no separate flag is kept here.
     */
    public boolean isSearchActive() {
        return actionBar.isInputMode();
    }

    protected void exitSearch() {
        FooApp.WebWidgetHelper.refreshAll();
    }

    protected boolean shouldSkipTitleBarClick() {
        return false;
    }

    @Override
    public FVActionBarWidget getContentView() {
        return actionBar;
    }

    public void setCloseCallback(ExitListener closeCallback) {
        this.closeCallback = closeCallback;
    }

    public void setItemSource(FileListListener itemSource) {
        this.itemSource = itemSource;
    }

    public void setSelectHandler(FileListView selectHandler) {
        this.selectHandler = selectHandler;
        titleLayout.setSelectHandler(selectHandler);
    }

    public void setExtraMenuItems(List items) {
        extraMenuItems = items;
    }

    /**
     * By default every item is accepted; isSelectable delegates here after casting its argument to
     * ExtraItem.
     */
    public boolean canHandleItem(ExtraItem data) {
        return true;
    }

    /**
     * The cast means any argument that is not an ExtraItem throws ClassCastException before
     * onItemSelected runs.
     */
    @Override
    public void handleItemClick(Object data) {
        onItemSelected((ExtraItem) data);
    }

    public void onItemSelected(ExtraItem data) {
    }

    @Override
    public boolean isSelectable(Object data) {
        return canHandleItem((ExtraItem) data);
    }

    @Override
    public boolean isEnabled(int action) {
        return true;
    }

    @Override
    public void updateMenus(List menuItems, int checkpathCount, int selectCount, int totalItems) {
        // Passes the counts straight to the multi-select title, which holds the menu state.
        titleLayout.updateMenus(menuItems, checkpathCount, selectCount, totalItems);
    }

    @Override
    public void setMenuVisible(boolean visible) {
        // Showing the multi-select menu makes the action bar INVISIBLE rather than GONE, so the
        // bar keeps its layout space. When search is active the soft keyboard is hidden, because
        // the input is now covered. Any exception from the input method service is swallowed.
        if (visible) {
            actionBar.setVisibility(View.INVISIBLE);
            titleLayout.setVisibility(View.VISIBLE);
            if (isSearchActive()) {
                try {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(actionBar.getInputTextWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                } catch (Exception e) {
                }
            }
        } else {
            actionBar.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.INVISIBLE);
        }
    }

    public void setInputVisible2(boolean visible) {
        actionBar.switchInputMode(visible);
    }

    /**
     * Back first leaves search: input mode is switched off, the subtitle is cleared, and true
     * tells the caller the press was consumed. Outside search it returns false so the caller
     * handles back.
     */
    @Override
    public boolean handleBack() {
        if (isSearchActive()) {
            setInputVisible2(false);
            setSubtitle(null, false);
            return true;
        }
        return false;
    }


    /**
     * Hides the keyboard, then lets the user pick a search engine. The chosen engine opens with
     * the text the search input holds at selection time, not at the time of the long press. The
     * anchor is not used; the picker gets its window from the content view's UI creator.
     */
    protected void showSearchDialog(View anchor) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(actionBar.getInputTextWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
        }

        SearchManager.getInstance().pickDefaultEngineList(context, new SearchManager.EngineSelectListener() {
            @Override
            public void onEngineSelected(SearchEngine o) {
                FooApp.WebWidgetHelper.openItem(o, actionBar.getTitleBarInputText(), false);
            }
        }, FloatWindowManager.getUICreatorOf(getContentView()));
    }

    /**
     * The label is chosen from the current mode when the menu is built: view_style_icon in mode 2,
     * view_style_detail otherwise. A tap turns mode 2 into 1 and any other mode into 2, saves it
     * under viewStyleKey, then applies it to the list.
     */
    protected PluginMenuItem createViewStyleItem(final String viewStyleKey) {
        return new PluginMenuItem(ResourceUtil.getString(selectHandler.getViewMode() == 2 ? StringIds.view_style_icon : StringIds.view_style_detail), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View plugin, String itemName) {
                try {
                    int viewMode = 2;
                    if (selectHandler.getViewMode() == 2)
                        viewMode = 1;
                    ViewSortUtil.setSortCode(viewStyleKey, viewMode);
                    selectHandler.setViewMode(viewMode);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * The check state is read from the stored setting when the item is built. Each tap reads the
     * setting again, stores its negation under groupDisplayKey and passes the new value to the
     * list's setEditMode. Exceptions are swallowed, so a failed write goes unreported.
     */
    protected PluginMenuItem createGroupDisplayItem(final String groupDisplayKey, final boolean defaultGroup) {
        return new CheckablePluginItem(ResourceUtil.getString(StringIds.group_display), ViewSortUtil.getBoolSetting(groupDisplayKey, defaultGroup), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View plugin, String itemName) {
                try {
                    boolean newGroupDisplay = !ViewSortUtil.getBoolSetting(groupDisplayKey, defaultGroup);
                    ViewSortUtil.setBoolSetting(groupDisplayKey, newGroupDisplay);
                    selectHandler.setEditMode(newGroupDisplay);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Toggles one global scroll-thumb setting rather than a per-key one, then starts action 123 so
     * other views pick up the change.
     */
    protected PluginMenuItem createScrollThumbItem() {
        return new CheckablePluginItem(ResourceUtil.getString(StringIds.always_show_scroll_thumb), AppSettings2.getInstance().isShowScrollThumb(), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View plugin, String itemName) {
                try {
                    boolean isShowScrollThumb = !AppSettings2.getInstance().isShowScrollThumb();
                    AppSettings2.getInstance().setShowScrollThumb(isShowScrollThumb);
                    FooApp.WebWidgetHelper.startAction(123, null, null, false, null);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * isSelectable is overridden to false, so this entry never reports itself selectable. A tap
     * opens the range popup built by showSortMenu.
     */
    protected PluginMenuItem createScrollToItem() {
        return new PluginMenuItem(ResourceUtil.getString(StringIds.scroll_to), ResourceUtil.getDrawable(R.drawable.toolbar_jumpto), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View plugin, String itemName) {
                showSortMenu(plugin);
            }
        }) {
            @Override
            public boolean isSelectable() {
                return false;
            }
        }.setDivider(true);
    }

    /**
     * Opens the settings dialog for settingId in the window that contains the tapped view;
     * failures are swallowed.
     */
    protected PluginMenuItem createSettingItem(final int settingId) {
        return new PluginMenuItem(ResourceUtil.getString(StringIds.menu_setting), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View plugin, String itemName) {
                try {
                    FooApp.WebWidgetHelper.showDialogFor(settingId, null, FloatWindowManager.getWindowOf(plugin));
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Builds the list in this order: refresh, the subclass's items, the externally set items, then
     * close (pinned) unless hideCloseButton is set. The main-window entry and the recommend move
     * are applied last, so they can reorder the list already built.
     */
    protected void showMoreMenu(View anchor) {
        List<PluginMenuItem> popMenuItems = new ArrayList<>();

        popMenuItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_refresh), ResourceUtil.getDrawable(R.drawable.toolbar_refresh), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View plugin, String itemName) {
                try {
                    selectHandler.refresh(true);
                } catch (Exception e) {
                }
            }
        }).setDivider(true));


        List extra = createExtraMenuItems();
        if (extra != null)
            popMenuItems.addAll(extra);

        if (extraMenuItems != null)
            popMenuItems.addAll(extraMenuItems);

        if (!FooApp.hideCloseButton) {
            popMenuItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_close), ResourceUtil.getDrawable(R.drawable.toolbar_close), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View plugin, String itemName) {
                    if (closeCallback != null)
                        closeCallback.onExit();
                }
            }).setDivider(true).setPinned(true));
        }

        // The main-window entry appears only when none of the three flags is set and the anchor is
        // not in the main window. It goes in at index 0, above refresh.
        if (!FooApp.isMainWindowHidden && !FooApp.hideCloseButton && !FooApp.singleWindowMode) {
            if (!FooApp.floatWindowManager.isViewWindow(anchor)) {
                popMenuItems.add(0, new PluginMenuItem(context.getString(StringIds.main_window), new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View plugin, String itemName) {
                        FooApp.WebWidgetHelper.refreshAll();
                    }
                }));
            }
        }

        // Scans the whole list by title and keeps the last match. Index 0 needs no move and -1
        // means no match, so only a positive index is moved. For example, with main window,
        // refresh and recommend at 0, 1 and 2, recommend moves to 0 and the other two shift down.
        if (FooApp.showRecommendFirst) {
            int recommendIndex = -1;
            for (int i = 0; i < popMenuItems.size(); i++) {
                if (popMenuItems.get(i).getTitle(null).equals(context.getString(StringIds.setting_recommend))) {
                    recommendIndex = i;
                }
            }
            if (recommendIndex > 0) {
                // move the recommend item to the top
                popMenuItems.add(0, popMenuItems.remove(recommendIndex));
            }
        }
        ListPopup popupMenu = FloatWindowManager.getUICreatorOf(anchor).create(context);
        popupMenu.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewDimens.dpToPx(140), ViewGroup.LayoutParams.WRAP_CONTENT);
        // The product is taken before the division, so a 1080-pixel-wide display gives a maximum
        // popup width of 864.
        popupMenu.setMaxWidth(DisplayUtil.getDisplayWidth(context) * 4 / 5);
        popupMenu.setItems(popMenuItems);
        popupMenu.showAt(anchor, null);
    }

    /**
     * Sort item variants: the default enables order and disables ext. The full variant passes both
     * flags into SortItemListener, which opens the sort dialog.
     */
    protected PluginMenuItem createDefaultSortItem(String sortKey) {
        return createSortItemOrdered(sortKey, true);
    }

    protected PluginMenuItem createSortItemOrdered(String sortKey, boolean enableOrder) {
        return createSortItemFull(sortKey, enableOrder, false);
    }

    protected PluginMenuItem createSortItemFull(String sortKey, boolean enableOrder, boolean enableExt) {
        return new PluginMenuItem(ResourceUtil.getString(StringIds.menu_sort), ResourceUtil.getDrawable(R.drawable.toolbar_sort), new SortItemListener(this, sortKey, enableOrder, enableExt)).setDivider(true);
    }

    /**
     * Lists each range from getSelectedPaths as an entry; nothing opens when that list is null or
     * empty. Tapping an entry loads it into the list through setAdapter and writes its start and
     * end into the shared selectedIndices array, which isSelectable reads to mark the current
     * range.
     */
    private void showSortMenu(View anchor) {
        List<SelectableListController.ItemInfo> checkItems = selectHandler.getSelectedPaths();
        if (checkItems == null || checkItems.size() <= 0)
            return;

        final ListPopup popupMenu = FloatWindowManager.getUICreatorOf(getContentView()).create(context);
        List<PluginMenuItem> popMenuItems = new ArrayList<>();
        int[] selectedIndices = selectHandler.getSelectedIndices();

        // snap an unset position to the start of the group that contains it
        if (selectedIndices != null && selectedIndices[0] == -1) {
            // Example with range ends 0, 10 and 25 and position 12: at i=0, 12 is not below 10; at
            // i=1, 10 <= 12 < 25, so the position becomes 10. A position of 30 fails every pair
            // and is set on the last pass (i == size-2) to the final end, 25. With a single range
            // the loop does not run.
            for (int i = 0; i < checkItems.size() - 1; i++) {
                if (selectedIndices[1] >= checkItems.get(i).end && selectedIndices[1] < checkItems.get(i + 1).end) {
                    selectedIndices[1] = checkItems.get(i).end;
                    break;
                } else if (i == checkItems.size() - 2) {
                    selectedIndices[1] = checkItems.get(i + 1).end;
                }
            }
        }
        for (final SelectableListController.ItemInfo item : checkItems) {
            PluginMenuItem checkItem = new PluginMenuItem(item.name, new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View plugin, String itemName) {
                    // The callback writes into the captured array rather than a copy, so after a
                    // tap every entry's isSelectable sees the new range.
                    selectHandler.setAdapter(item);
                    if (selectedIndices != null) {
                        selectedIndices[0] = item.start;
                        selectedIndices[1] = item.end;
                        popupMenu.resetPosition();
                    }
                }
            }) {
                @Override
                public boolean isSelectable() {
                    return selectedIndices != null && selectedIndices[0] == item.start && selectedIndices[1] == item.end;
                }
            };
            popMenuItems.add(checkItem);
        }
        popupMenu.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewDimens.dpToPx(120), ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup can be at most half the display width, for example 540 on a 1080-pixel-wide
        // display.
        popupMenu.setMaxWidth(DisplayUtil.getDisplayWidth(FooApp.context) / 2);
        popupMenu.setClickable(true);
        popupMenu.setItems(popMenuItems);
        popupMenu.show(selectHandler.getView(), selectHandler.getView(), false);
    }


    /**
     * Turns the action bar's extra button into the cast button and gives it to a new controller;
     * calling this again replaces the controller.
     */
    public void initCastTitle() {
        ImageView castView = actionBar.setExtraBtn(null, ResourceUtil.getString(StringIds.cast_title), null);
        castIcon = castView;
        castController = new CastButtonController(castView);
    }

    public void resetCast() {
        if (castController != null) {
            castController.reset();
        }
    }

    /** Puts text in the search box; focus also enters input mode. */
    public void startSearch(String text, boolean focus) {
        actionBar.setInputTextAndFocus(text, focus);
    }

    public String getSearchText() {
        return actionBar.getTitleBarInputText();
    }

    public void setSearchVisible(boolean visible) {
        actionBar.setSearchVisible(visible, false);
    }

    public void showMenuButton(boolean visible) {
        actionBar.setMenuBtnVisibility(visible);
    }

    /**
     * Unlike setMenuVisible, hiding the title here uses GONE, so the bar gives up its layout
     * space.
     */
    public void setTitleVisible(boolean visible) {
        actionBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setLoading(boolean loading) {
        actionBar.setTitleProgressVisible(loading);
    }

    /** True while the multi-select title covers the action bar. */
    public boolean hasMultiTitle() {
        return titleLayout.getVisibility() == View.VISIBLE;
    }

    public void updateCastProgress(int action, TypedMap extras) {
        if (castController != null) {
            castController.onMediaEvent(action, extras);
        }
    }

    protected void onTitleBarStart() {
    }

    /** Leaving search mode empties the title bar's input, as the other title bars do. */
    protected void onSearchModeChanged(boolean searching) {
        if (!searching) actionBar.setInputTextAndFocus("", false);
    }

    /**
     * The start flag is not used; the window that holds the action bar is passed to setEntry.
     */
    protected void onTitleBarToggle(boolean start) {
        FooApp.WebWidgetHelper.setEntry(FloatWindowManager.getWindowOf(actionBar));
    }

    @Override
    public void setTitle(String title) {

    }

    /**
     * Sets the access icon and text, then installs the single PluginView callback. Every title bar
     * event reaches this presenter or its overridable hooks through that callback.
     */
    protected void initTitleBar() {
        actionBar.setAccessIconAndText(R.drawable.toolbar_access, ResourceUtil.getString(StringIds.sidebar));
        actionBar.setTitleBarCallback(new PluginView() {
            @Override
            public void onWindowSizeLongClick(View v) {
                FooApp.WebWidgetHelper.attachView(v);
            }

            @Override
            public void onInputTextChanged(String s) {
                selectHandler.setFilter(s);
            }

            // The keyboard is hidden in every case, and the method stops there when
            // shouldSkipTitleBarClick returns true. Otherwise action 36 runs on the global action
            // handler if one exists, and the input text is opened with no engine.
            @Override
            public void onInputAction(View v) {
                try {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(actionBar.getInputTextWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                } catch (Exception e) {
                }
                if (shouldSkipTitleBarClick())
                    return;

                ActionHandler actionHandler = FooApp.actionHandler;
                if (actionHandler != null)
                    actionHandler.performAction(36);
                FooApp.WebWidgetHelper.openItem(null, actionBar.getTitleBarInputText(), false);
            }

            // Leaving input mode clears the filter with null, whatever text remains; entering it
            // applies the current text at once. onSearchModeChanged runs next, and by default
            // empties the input when leaving.
            @Override
            public void onInputModeChanged(boolean isOn, String text) {
                if (!isOn) {
                    selectHandler.setFilter(null);
                } else {
                    selectHandler.setFilter(text);
                }
                onSearchModeChanged(isOn);
            }

            @Override
            public void onAccessLongClick() {
                FooApp.WebWidgetHelper.showBackGuide();
            }

            @Override
            public void onWindowSizeClick() {
                exitSearch();
            }

            @Override
            public void onAddClick() {
            }

            @Override
            public boolean isWindowLocked() {
                return false;
            }

            @Override
            public boolean hasSearchOptions() {
                return true;
            }

            @Override
            public void onAccessClick() {
                FileToolbarWidget.this.onTitleBarStart();
            }

            // When start is true the action bar enters input mode; otherwise the tap goes to
            // onTitleBarToggle.
            @Override
            public void onSearchClick(boolean start) {
                if (start) {
                    actionBar.setInputMode(true, true);
                } else {
                    FileToolbarWidget.this.onTitleBarToggle(start);
                }
            }

            @Override
            public void onMenuClick(View v) {
                showMoreMenu(v);
            }

            @Override
            public void onSearchLongClick(View v) {
                showSearchDialog(v);
            }

            @Override
            public void onSearchNext(boolean touch) {

            }
        });
    }


    /**
     * Called on every showMoreMenu; returning null adds nothing.
     */
    protected abstract List createExtraMenuItems();
}
