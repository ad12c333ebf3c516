package app.dialogs;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.FooApp;
import com.galnono.android.modules.fs.ui.widget.PinnedSectionWidget;
import com.galnono.android.modules.fs.ui.widget.SelectableListController;
import com.galnono.android.plugin.CheckablePluginItem;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginMenuItem;

import java.util.ArrayList;
import java.util.List;

import app.browser.PathActionListener;
import app.drag.DragController;
import app.talretro.StringIds;
import app.item.AppEntry;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.model.FloatWindowManager;
import app.model.ListPopup;
import app.model.TaskContext;
import app.model.ViewFactory;
import app.sort.ViewSortUtil;
import app.util2.ArrayUtils;
import app.util2.DisplayUtil;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.ViewDimens;
import file.filter.FileFilter;
import com.galnono.android.galnono.fvvideoplayer.R;

public class AppListWindow extends FolderChooserDialog {

    /**
     * Sent to the loader as "includeSysApp" by show() and by the system toggle in showMenu, which
     * flips it and reloads.
     */
    boolean includeSystemApp = false;
    private String currentPath = "app://";

    /**
     * Serves as both mode and limit: 1 makes show() take the init branch of updateTitleActions,
     * which installs no selection listener, and larger values cap how many items isEnabled allows
     * to be selected.
     */
    protected int selectionMode;

    /**
     * Package names to preselect; the load listener removes them one by one, so this list is empty
     * after the first load that returns entries.
     */
    List pendingNames;
    /**
     * Package names hidden by the filter set in setupFileView; null hides nothing.
     */
    List excludedNames;
    private Intent appIntent;
    private String sortKey;
    /**
     * Keeps repeated show() calls from stacking more than one load listener.
     */
    private boolean loadListenerAdded = false;

    /**
     * Uses the fixed key "VIEW_SORT_APP" both for the initial comparator and for storing a later
     * sort choice.
     */
    public AppListWindow(Context context, TaskContext tc, int selectionMode, List names, Intent appIntent, List excludedNames) {
        this(context, tc, selectionMode, names, appIntent, "VIEW_SORT_APP", excludedNames);
    }

    public void applyFilter(FileFilter filter) {
        fileView.applyFilter(filter);
    }

    protected void onDeleteFinished() {

    }

    public int getColumnCount() {
        return 2;
    }

    /**
     * Reads the selection from the adapter, passing clear through; isEnabled uses the result to
     * count chosen items and the delete action to collect titles.
     */
    public List getSelectedItems(boolean clear) {
        return fileView.getAdapter().getItems(clear);
    }

    protected boolean canDelete() {
        return false;
    }

    protected boolean showSystemToggle() {
        return true;
    }

    /**
     * With init true the list is marked refreshing, and both title actions and all selection hooks
     * are removed. With init false it installs a drag selection helper, an interval-select button
     * that starts disabled, a select-all button, and a listener that enforces the selectionMode
     * limit and swaps those buttons as the selection changes.
     */
    public void updateTitleActions(boolean init) {
        if (init) {
            fileView.getAdapter().setRefreshing(true);
            setTitleActionIcon2(0, null, null);
            setTitleActionIcon3(0, null, null);

            fileView.setSelectionListener(null);
            fileView.setSelectionHelper(null);
            return;
        }

        fileView.getAdapter().setRefreshing(false);
        fileView.setSelectionHelper(new DragController(false));
        setTitleActionIcon2(R.drawable.toolbar_intervalselect, ResourceUtil.getString(StringIds.action_select_interval), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fileView.getAdapter().select(SelectableListController.SelectMode.SELECT_INTERVAL);
            }
        });

        setTitleActionIcon2Enable(false);

        setTitleActionIcon3(R.drawable.toolbar_selectall, ResourceUtil.getString(StringIds.action_mode_select_all), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fileView.getAdapter().select(SelectableListController.SelectMode.SELECT_ALL);
            }
        });

        fileView.setSelectionListener(new SelectableListController.MenuActionListener() {
            @Override
            public void handleItemClick(Object value) {

            }

            @Override
            public boolean isEnabled(int position) {
                // Refuses a new pick once selectionMode items are already chosen: with
                // selectionMode 3 and three selected, tapping a fourth shows the limit toast and
                // returns false.
                List selected = getSelectedItems(true);
                if (selected != null && selected.size() >= selectionMode) {
                    ToastUtils.show(ResourceUtil.getFormattedString(StringIds.msg_max_tag_count, selectionMode), Toast.LENGTH_LONG);
                    return false;
                }
                return true;
            }

            @Override
            public boolean isSelectable(Object object) {
                return true;
            }

            @Override
            public void setMenuVisible(boolean visible) {

            }

            // When num equals the size of list, the third icon becomes unselect-all, otherwise
            // select-all. Interval select is enabled only when the span from first to last is
            // wider than the entries in list: first 2 and last 5 with two entries gives 4 > 2
            // (enabled), while 2, 3, 4 gives 3, not above 3 (disabled).
            @Override
            public void updateMenus(List list, int num, int first, int last) {
                if (num == list.size()) {
                    setTitleActionIcon3(R.drawable.toolbar_unselect, ResourceUtil.getString(StringIds.action_mode_unselect_all), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            fileView.getAdapter().select(SelectableListController.SelectMode.SELECT_NONE);
                        }
                    });
                } else {
                    setTitleActionIcon3(R.drawable.toolbar_selectall, ResourceUtil.getString(StringIds.action_mode_select_all), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            fileView.getAdapter().select(SelectableListController.SelectMode.SELECT_ALL);
                        }
                    });
                }

                // Interval selection only makes sense when the selected range has gaps
                if (last != first && last - first + 1 > list.size()) {
                    setTitleActionIcon2Enable(true);
                } else {
                    setTitleActionIcon2Enable(false);
                }
            }
        });
    }

    @Override
    public boolean handleBack() {
        return super.handleBack();
    }

    @Override
    protected boolean shouldShowCreateButton() {
        return false;
    }

    @Override
    protected void setupFileView(String sortMethod) {
        // Grid span is 4 in portrait and 5 in landscape, checked each time the widget asks for it.
        fileView = new PinnedSectionWidget(mContext) {
            @Override
            protected int getSpanCount2() {
                if (DisplayUtil.isPortrait())
                    return 4;
                else
                    return 5;
            }
        };
        ((PinnedSectionWidget) fileView).setGroupMode(true);
        fileView.getContentView().findViewById(R.id.foo_file_content).setPadding(ViewDimens.dpToPx(16), 0, ViewDimens.dpToPx(16), 0);
        fileView.setViewMode(getColumnCount());
        fileView.setComparator(ViewSortUtil.createSortByKey(sortMethod), false);
        fileView.getAdapter().setSelectable(false);
        fileView.getAdapter().setMultiSelect(true);

        // Keeps every item that is not an AppEntry, and every app when excludedNames is null.
        // Otherwise it drops an app whose package name is contained in the list. The list is read
        // at each test, not when the filter is built.
        applyFilter(new FileFilter() {
            @Override
            public boolean accept(ExtraItem item) {
                return excludedNames == null || !(item instanceof AppEntry) || !excludedNames.contains(((AppEntry) item).getAppInfo().packageName);

            }
        });
        folderNameView.setText(ResourceUtil.getString(StringIds.app_plugin_name));
        // Hides the soft input when the list is dragged or settling after a fling; other scroll
        // states are ignored.
        fileView.setScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        hideSoftInput();
                        break;
                }
            }
        });
    }

    @Override
    protected boolean isSearchShowing() {
        return super.isSearchShowing();
    }

    @Override
    protected void onCreateClicked(View view) {

    }

    @Override
    public boolean hasMoreMenu() {
        return false;
    }

    @Override
    public void show() {
        // Window fills its parent and is centered.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;

        // Title actions are configured before the window is shown; selectionMode 1 takes the init
        // branch, leaving no selection controls.
        updateTitleActions(selectionMode == 1);
        super.show(lp);
        // Loader parameters are set before navigateTo so the first load uses them. That first load
        // follows includeSystemApp.
        fileView.getFileLoader().setParam("includeSysApp", includeSystemApp);
        fileView.getFileLoader().setParam("appByIntent", appIntent);
        fileView.navigateTo(currentPath);
        // show() may run again; this flag keeps a second listener from being added.
        if (loadListenerAdded) return;
        loadListenerAdded = true;
        fileView.addLoadListener(new PathActionListener() {
            @Override
            public void onEntryDeleted(String path) {

            }

            @Override
            public void onEntryAction(String path, int action) {

            }

            @Override
            public void onEntriesSelected(String currentPath, ExtraItem folder, List entries) {
                // Acts only while names are still pending and the load returned entries; an empty
                // load leaves pendingNames for a later one.
                if (pendingNames != null && pendingNames.size() > 0 && entries != null && entries.size() > 0) {
                    // Preselect the loaded apps whose package names were passed in
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            List selected = new ArrayList();
                            // Drains pendingNames, so preselection happens once. Each name is
                            // compared case-insensitively with every entry's package name, and
                            // every matching entry is added; the name "com.a.X" selects an entry
                            // whose package is "com.a.x".
                            while (pendingNames.size() > 0) {
                                String name = (String) pendingNames.remove(0);
                                for (int i = 0; i < entries.size(); i++) {
                                    AppEntry entry = (AppEntry) entries.get(i);
                                    if (entry.getAppInfo().packageName.equalsIgnoreCase(name)) {
                                        selected.add(entry);
                                    }
                                }
                            }
                            // The adapter is only given items when at least one name matched; with
                            // no match it is left untouched.
                            if (selected.size() > 0)
                                fileView.getAdapter().setItems(selected);

                        }
                    });
                }
            }
        });
    }

    @Override
    protected void setSearchMode(boolean enter) {
        super.setSearchMode(enter);
    }

    @Override
    protected void showMenu(ViewFactory uiCreator) {
        // Refresh and sort are pinned entries; the system toggle and delete entries depend on
        // showSystemToggle and canDelete, which in this class show the toggle and leave delete
        // out.
        List items = new ArrayList();
        items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_refresh), ResourceUtil.getDrawable(R.drawable.toolbar_refresh), new PluginMenuItem.ActionCallback() {
            public void onAction(View v, String action) {
                try {
                    fileView.refreshList(true);
                } catch (Exception e) {
                }
            }
        }).setPinned(true));
        items.add(createJumpToItem());

        items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.menu_sort), ResourceUtil.getDrawable(R.drawable.toolbar_sort), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View view, String s) {
                // Sort opens the sort-choice dialog in refreshContent rather than reloading the
                // list.
                refreshContent();
            }
        }).setPinned(true));

        if (showSystemToggle()) {
            items.add(new CheckablePluginItem[]{new CheckablePluginItem(ResourceUtil.getString(StringIds.app_system), includeSystemApp, new PluginMenuItem.ActionCallback() {
                public void onAction(View v, String action) {
                    // Flips the flag, then resends both loader params before refreshList(true), so
                    // the reload sees the new value and still carries the intent.
                    includeSystemApp = !includeSystemApp;
                    fileView.getFileLoader().setParam("includeSysApp", includeSystemApp);
                    fileView.getFileLoader().setParam("appByIntent", appIntent);
                    fileView.refreshList(true);
                }
            })}[0]);
        }


        if (canDelete()) {
            items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_delete), ResourceUtil.getDrawable(R.drawable.toolbar_delete), new PluginMenuItem.ActionCallback() {
                public void onAction(View v, String action) {
                    List itemChosen = getSelectedItems(true);
                    List selectedNames = new ArrayList();
                    for (FileItem2 file : (List<FileItem2>) itemChosen) {
                        selectedNames.add(file.getTitle2());
                    }

                    // Builds the confirmation text from the selected titles joined with " , ",
                    // passed through ArrayUtils.truncate with 100 and "...".
                    String question = ArrayUtils.truncate(ArrayUtils.join(selectedNames, " , "), 100, "...");
                    PluginBase.showDeleteConfirm(FloatWindowManager.getUICreatorOf(v), question, new Runnable() {
                        @Override
                        public void run() {
                            onDeleteFinished();
                        }
                    });
                }
            }).setPinned(false));
        }

        ListPopup lp = getMenuCreator().create(mContext);
        lp.setLayout(-2, ViewDimens.dpToPx(140), -2);
        // Caps the popup at four fifths of the display width, e.g. 864 px on a display 1080 px
        // wide.
        lp.setMaxWidth(DisplayUtil.getDisplayWidth(mContext) * 4 / 5);
        lp.setItems(items);
        lp.showAt(menuButton, rootView);
    }

    @Override
    protected void showMoreMenu(ViewFactory uiCreator, View anchor) {
        List items = new ArrayList();
        // Both entries set currentPath before navigating, so a later show() reopens the chosen
        // path, and retitle the folder name to match.
        items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.app_plugin_name), new PluginMenuItem.ActionCallback() {
            public void onAction(View v, String action) {
                try {
                    currentPath = "app://";
                    fileView.navigateTo(currentPath);
                    folderNameView.setText(ResourceUtil.getString(StringIds.app_plugin_name));
                } catch (Exception e) {
                }
            }
        }));

        items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.app_system), new PluginMenuItem.ActionCallback() {
            public void onAction(View v, String action) {
                try {
                    currentPath = "app://system";
                    fileView.navigateTo(currentPath);
                    folderNameView.setText(ResourceUtil.getString(StringIds.app_system));
                } catch (Exception e) {
                }
            }
        }));

        ListPopup lp = getMenuCreator().create(mContext);
        // Popup takes the width of folderLayout and is anchored to it.
        lp.setLayout(-2, folderLayout.getWidth(), 1);
        lp.setItems(items);
        lp.showAt(folderLayout, rootView);
    }

    @Override
    public void refreshContent() {
        // On a choice, the value is saved and the comparator is rebuilt from that same key with
        // true passed, so the list order follows the saved setting.
        SortChoiceDialog.OnSortSelectedListener listener = new SortChoiceDialog.OnSortSelectedListener() {
            @Override
            public void onSortSelected(int sortBy) {
                // The choice is stored under the sort key given to the constructor.
                ViewSortUtil.setIntSetting(sortKey, sortBy);
                fileView.setComparator(ViewSortUtil.createSortByKey(sortKey), true);
            }
        };
        SortChoiceDialog d = new SortChoiceDialog(
                mContext,
                sortKey, listener, uiCreator, true, false, false, true, false, false, true, false, false, false, false);
        d.show();
    }

    /**
     * Fields are assigned after super(...) returns. sortKey is the same string given to the
     * superclass as the initial sort method, so refreshContent saves to the key the list was first
     * sorted by.
     */
    public AppListWindow(Context context, TaskContext tc, int mode, List names, Intent appIntent, String appListSortMethod, List excludedNames) {
        super(context, null, tc, appListSortMethod);
        this.selectionMode = mode;
        this.sortKey = appListSortMethod;
        this.appIntent = appIntent;
        this.pendingNames = names;
        this.excludedNames = excludedNames;
    }
}
