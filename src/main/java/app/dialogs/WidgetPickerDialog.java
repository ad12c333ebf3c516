package app.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.browser.ItemViewFactory;
import app.browser.PathActionListener;
import app.drag.DragController;
import app.item.ExtraItem;
import app.item.WidgetItem;
import app.model.ListPopup;
import app.model.TaskContext;
import app.model.ViewFactory;
import app.talretro.StringIds;
import app.sort.ViewSortUtil;
import app.util2.AndroidUtils;
import app.util2.DisplayUtil;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.ViewDimens;

import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.modules.filemgr.FileDetailViewHolder;
import com.galnono.android.modules.fs.ui.BaseViewHolder;
import com.galnono.android.modules.fs.ui.widget.PinnedSectionWidget;
import com.galnono.android.modules.fs.ui.widget.SelectableListController;
import com.galnono.android.plugin.PluginMenuItem;

import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class WidgetPickerDialog extends FolderChooserDialog {

    boolean enabledFlag = false;
    /**
     * The location the file view is sent to each time show runs.
     */
    private String widgetPath = "widget://";
    /**
     * isEnabled compares it with the size of getSelectedItems(true); as an int field it is 0 until
     * something assigns it.
     */
    protected int maxSelectCount;

    public WidgetPickerDialog(Context context, TaskContext uiCreator) {
        // Passes no start path and the "VIEW_SORT_WIDGET" sort key to the parent dialog.
        super(context, null, uiCreator, "VIEW_SORT_WIDGET");
    }

    /**
     * true removes the title actions, the drag helper and the selection listener. false installs a
     * DragController, interval and select-all title actions, and a listener that updates them as
     * the selection changes.
     */
    public void setSelectMode(boolean selectMode) {
        fileView.getAdapter().setRefreshing(selectMode);
        if (selectMode) {
            setTitleActionIcon2(0, null, null);
            setTitleActionIcon3(0, null, null);
            fileView.setSelectionListener(null);
            fileView.setSelectionHelper(null);
        } else {
            fileView.setSelectionHelper(new DragController(false));
            setTitleActionIcon2(R.drawable.toolbar_intervalselect, ResourceUtil.getString(StringIds.action_select_interval), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fileView.getAdapter().select(SelectableListController.SelectMode.SELECT_INTERVAL);
                }
            });
            // Interval selection starts disabled and is enabled later by updateMenus once the
            // selected range allows it.
            setTitleActionIcon2Enable(false);
            setTitleActionIcon3(R.drawable.toolbar_selectall, ResourceUtil.getString(StringIds.action_mode_select_all), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fileView.getAdapter().select(SelectableListController.SelectMode.SELECT_ALL);
                }
            });
            fileView.setSelectionListener(new SelectableListController.MenuActionListener() {

                @Override
                public void setMenuVisible(boolean visible) {

                }

                @Override
                public void handleItemClick(Object item) {

                }

                // Called with the current selection state to keep the title actions in step with
                // it.
                @Override
                public void updateMenus(List items, int selectCount, int firstPosition, int lastPosition) {
                    // When every item passed in is selected, the select-all action is replaced by
                    // unselect-all, and the reverse otherwise.
                    if (selectCount == items.size()) {
                        setTitleActionIcon3(R.drawable.toolbar_unselect, ResourceUtil.getString(StringIds.action_mode_unselect_all), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fileView.getAdapter().select(SelectableListController.SelectMode.SELECT_NONE);
                            }
                        });
                    } else {
                        setTitleActionIcon3(R.drawable.toolbar_selectall, ResourceUtil.getString(StringIds.action_mode_select_all), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fileView.getAdapter().select(SelectableListController.SelectMode.SELECT_ALL);
                            }
                        });
                    }

                    // Interval select is enabled only when the selection spans more positions than
                    // items. For example, firstPosition 2 and lastPosition 6 give a span of 5, so
                    // with 3 items it is enabled; equal positions always disable it.
                    if (lastPosition != firstPosition && (lastPosition - firstPosition + 1) > items.size()) {
                        setTitleActionIcon2Enable(true);
                    } else {
                        setTitleActionIcon2Enable(false);
                    }
                }

                // Refuses a further selection and shows a toast, formatted with the number 3, once
                // the item count already reaches maxSelectCount.
                @Override
                public boolean isEnabled(int selectCount) {
                    List allItems = getSelectedItems(true);
                    if (allItems != null && allItems.size() >= maxSelectCount) {
                        ToastUtils.show(ResourceUtil.getFormattedString(StringIds.msg_max_tag_count, 3), Toast.LENGTH_LONG);
                        return false;
                    }

                    return true;
                }

                @Override
                public boolean isSelectable(Object object) {
                    return true;
                }
            });
        }
    }

    @Override
    public boolean handleBack() {
        return super.handleBack();
    }


    @Override
    protected boolean shouldShowCreateButton() {
        return false;
    }

    /**
     * Does not call the parent's setup; it assigns fileView itself, so every later fileView call
     * in this class targets the grid created here.
     */
    @Override
    protected void setupFileView(String path) {
        PinnedSectionWidget pinnedSectionWidget = new PinnedSectionWidget(mContext) {
            @Override
            protected int getSpanCount2() {
                // The grid uses 4 columns in portrait and 5 in landscape.
                return DisplayUtil.isPortrait() ? 4 : 5;
            }
        };
        fileView = pinnedSectionWidget;
        pinnedSectionWidget.setGroupMode(true);

        View foo_file = fileView.getContentView().findViewById(R.id.foo_file_content);
        foo_file.setPadding(ViewDimens.dpToPx(16), 0, ViewDimens.dpToPx(16), 0);
        // The view mode is taken from getSpanCount, which is separate from the grid column count
        // above.
        fileView.setViewMode(getSpanCount());

        fileView.setComparator(ViewSortUtil.createSortByKey(path), false);
        // The adapter is set not selectable but with multi-select on, and the method then ends in
        // setSelectMode(true).
        fileView.getAdapter().setSelectable(false);
        fileView.getAdapter().setMultiSelect(true);

        folderNameView.setText(ResourceUtil.getString(StringIds.widget));

        // Cells that contain a circular image show the widget icon there and hide the standard
        // image view; detail rows also hide their line view.
        fileView.setDataListener(new ItemViewFactory.ViewHolderBinder() {
            @Override
            public void bind(final BaseViewHolder holder, Object item) {

                CircleImageView img = holder.itemView.findViewById(R.id.item_img_circle);
                if (img != null) {
                    img.setImageBitmap(AndroidUtils.drawableToBitmap(((WidgetItem) item).getIcon()));
                    img.setVisibility(View.VISIBLE);
                    holder.imageView.setVisibility(View.GONE);
                }

                if (holder instanceof FileDetailViewHolder) {
                    ((FileDetailViewHolder) holder).lineView.setVisibility(View.GONE);
                }

            }

        });

        // Starts in the plain select mode; show applies the same mode again before the dialog
        // appears.
        setSelectMode(true);
    }

    @Override
    protected boolean isSearchShowing() {
        return super.isSearchShowing();
    }

    @Override
    protected void onCreateClicked(View v) {

    }

    @Override
    public boolean hasMoreMenu() {
        return false;
    }

    /**
     * Centres a full-size layout, forces select mode true, shows the dialog, and only then
     * navigates to the widget path, so loading starts once the dialog is up.
     */
    @Override
    public void show() {
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        l.gravity = Gravity.CENTER;
        setSelectMode(true);
        super.show(l);

        fileView.navigateTo(widgetPath);
        // Each call to show adds another load listener; all of its callbacks are empty.
        fileView.addLoadListener(new PathActionListener() {
            @Override
            public void onEntriesSelected(String basePath, ExtraItem extra, List entries) {

            }

            @Override
            public void onEntryDeleted(String basePath) {

            }

            @Override
            public void onEntryAction(String currentPath, int action) {
            }
        });

    }

    @Override
    protected void setSearchMode(boolean show) {
        super.setSearchMode(show);

    }

    /**
     * Builds the same refresh, jump-to and sort entries as the file picker but without the
     * hidden-file toggles, and it takes the popup factory from getMenuCreator instead of the
     * argument.
     */
    @Override
    protected void showMenu(ViewFactory menuCreator) {
        List items = new ArrayList();
        items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_refresh), ResourceUtil.getDrawable(R.drawable.toolbar_refresh), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View v, String id) {
                try {
                    fileView.refreshList(true);
                } catch (Exception ignored) {}
            }
        }).setPinned(true));
        items.add(createJumpToItem());
        items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.menu_sort), ResourceUtil.getDrawable(R.drawable.toolbar_sort), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View v, String id) {
                refreshContent();
            }
        }).setPinned(true));
        ListPopup menu = getMenuCreator().create(mContext);
        menu.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewDimens.dpToPx(140), ViewGroup.LayoutParams.WRAP_CONTENT);
        menu.setMaxWidth(DisplayUtil.getDisplayWidth(mContext) * 4 / 5);
        menu.setItems(items);
        menu.showAt(menuButton, rootView);
    }

    @Override
    protected void showMoreMenu(ViewFactory menuCreator, View menuView) {

    }

    /**
     * The chosen option is stored under "VIEW_SORT_WIDGET" and the comparator is rebuilt from that
     * key, matching the key given to the parent constructor.
     */
    @Override
    public void refreshContent() {
        SortChoiceDialog.OnSortSelectedListener l = new SortChoiceDialog.OnSortSelectedListener() {
            @Override
            public void onSortSelected(int newOption) {
                ViewSortUtil.setIntSetting("VIEW_SORT_WIDGET", newOption);
                fileView.setComparator(ViewSortUtil.createSortByKey("VIEW_SORT_WIDGET"), true);
            }
        };

        SortChoiceDialog sortDialog = new SortChoiceDialog(mContext, "VIEW_SORT_WIDGET", l, uiCreator, true, false, false, false, false, false, true, false, false, false, false);
        sortDialog.show();
    }

    /**
     * Always 2; setupFileView passes it to setViewMode.
     */
    public int getSpanCount() {
        return 2;
    }


    /**
     * Returns the adapter's getItems(isFirst) list as it is, without filtering; isEnabled uses it
     * with true as the current selection count.
     */
    public List getSelectedItems(boolean isFirst) {
        return fileView.getAdapter().getItems(isFirst);
    }

}
