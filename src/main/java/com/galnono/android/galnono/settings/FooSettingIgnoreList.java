/*
 * Shows the entries of the shared IgnoreList as a selectable list and lets the user remove them.
 * Entries can go one at a time through a delete icon on each row, or in bulk through a
 * multi-select delete menu. IgnoreListFileSource turns each stored path into a LocalFileItem, and
 * IgnoreListAdapter renders those rows with the ignore_list_item layout. init joins a
 * FileContentWidget, the title bar and a MultiMenuLayout through one FileListWidgetAdapter and a
 * selection listener. Every removal sets ignoreChanged, and dismiss reads and clears it. fileView
 * is created in init, so init must run before back handling or row binding.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.modules.filemgr.FileDetailViewHolder;
import com.galnono.android.modules.filemgr.FileViewHolder;
import com.galnono.android.modules.fs.ui.BaseViewHolder;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;
import com.galnono.android.modules.fs.ui.widget.FileContentWidget;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.modules.fs.ui.widget.SelectableListController;
import com.galnono.android.widget.multimenu.MultiMenuLayout;

import java.util.ArrayList;
import java.util.List;

import app.browser.FileListWidgetAdapter;
import fileview.adapter.DetailItemAdapter;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.item.TextContentItem;
import app.source.LocalFileItem;
import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;
import app.util2.TypedMap;
import file.filter.FileFilter;
import file.filter.IgnoreList;

public class FooSettingIgnoreList extends AccessibilityWarningView {

    /**
     * Created in init; the adapter, back handling and both delete handlers read it.
     */
    FileContentWidget fileView;
    /**
     * Row holder that adds the per-row delete icon and removes the background of the detail
     * container.
     */
    class IgnoreListViewHolder extends FileDetailViewHolder {
        ImageView deleteIcon;
        public IgnoreListViewHolder(View convertView) {
            super(convertView);
            deleteIcon = convertView.findViewById(R.id.iv_icon_delete);
            convertView.findViewById(R.id.base_file_item_detail).setBackground(null);
        }
    }

    /**
     * Reuses the detail adapter but inflates the ignore-list row layout and never shows
     * thumbnails. Each row is reduced to its identifier and a delete icon.
     */
    class IgnoreListAdapter extends DetailItemAdapter {

        public IgnoreListAdapter(Context context) {
            super(context);
        }

        @Override
        public FileDetailViewHolder createViewHolder(View convertView) {
            return new IgnoreListViewHolder(convertView);
        }

        @Override
        public View createItemView(ViewGroup parent) {
            return ThemeLayoutInflater.from(FooSettingIgnoreList.this.getContext()).inflate(R.layout.ignore_list_item, parent, false);
        }

        @Override
        protected boolean canShowThumbnail(FileItem2 item) {
            return false;
        }

        @Override
        public void bindItem(FileViewHolder holder, FileItem2 fi) {
            super.bindItem(holder, fi);
            // The per-row delete icon is hidden while multi-select is on; deletion then goes
            // through the bulk menu.
            if (fileView.getAdapter().isMultiSelect()) {
                ((IgnoreListViewHolder)holder).deleteIcon.setVisibility(View.GONE);
            } else {
                ((IgnoreListViewHolder)holder).deleteIcon.setVisibility(View.VISIBLE);
            }
            ((IgnoreListViewHolder)holder).deleteIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the entry by location and directory flag, then reloads the list from
                    // IgnoreList so the row disappears. The flag makes dismiss consider sending a
                    // notification.
                    IgnoreList.getInstance().removePath(fi.getLocation(), fi.isDirectory2());
                    fileView.refreshList(true);
                    ignoreChanged = true;
                }
            });

            ((IgnoreListViewHolder)holder).lineView.setVisibility(View.GONE);
            ((IgnoreListViewHolder)holder).descText.setVisibility(View.GONE);
            ((IgnoreListViewHolder)holder).textView.setText(fi.getIdentifier());
        }

        @Override
        public void bindViewHolder(BaseViewHolder holder, Object item) {
            // Every item is routed through bindItem, so holders must be FileViewHolder and
            // items FileItem2.
            bindItem((FileViewHolder) holder, (FileItem2) item);
        }
    }

    /**
     * Source whose listing is rebuilt from IgnoreList on every list call, so refreshList(true)
     * after a removal shows the current entries.
     */
    class IgnoreListFileSource extends TextContentItem {

        public IgnoreListFileSource(String name, String title) {
            super(name, title);
        }

        @Override
        public List<FileItem2> list(FileFilter filter, TypedMap options) {
            List<String> allList = IgnoreList.getInstance().getItems();
            List<FileItem2> ret = new ArrayList<>();
            for (String s : allList) {
                LocalFileItem item=LocalFileItem.fromPath2(s);
                // Only paths ending in a slash get setOverrideExists(true); other items keep the
                // state fromPath2 gave them.
                if (s.endsWith("/")) {
                    item.setOverrideExists(true);
                }
                ret.add(item);
            }
            return ret;
        }

        @Override
        public String getLocation() {
            // The source has no path of its own, so its location is empty.
            return "";
        }
    }
    private boolean initialized = false;
    /**
     * Set by either delete path; dismiss reads it and then clears it.
     */
    private boolean ignoreChanged = false;
    public FooSettingIgnoreList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isBackHandled() {
        // In multi-select mode, back only leaves that mode and consumes the event; a second back
        // goes on to the parent's handling.
        if (fileView.getAdapter().isMultiSelect()) {
            fileView.getAdapter().setMultiSelect(false);
            return true;
        }
        return super.isBackHandled();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Notifies only when something was removed and isShowIgnoreFile is off. The flag is reset
        // in every case, so a later dismiss with no new removals sends nothing.
        if (ignoreChanged && !AppSettings2.getInstance().isShowIgnoreFile()) {
            // notify that the ignore list has changed
            FooApp.WebWidgetHelper.setItemData(122, null);
        }
        ignoreChanged = false;
    }

    public void init() {
        if (this.initialized) {
            return;
        }
        this.initialized = true;

        // Making the panel and its title bar clickable keeps touches from reaching views beneath
        // them.
        this.setClickable(true);
        findViewById(R.id.ui_title_bar_block).setClickable(true);
        findViewById(R.id.title_bar_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The empty override means tapping a row opens nothing.
        fileView = new FileContentWidget(getContext()){
            @Override
            protected void dispatchItemClick(ExtraItem item) {

            }
        };
        fileView.setViewMode(2);
        // The custom adapter is plugged into the widget's adapter, which also holds the
        // multi-select and selectable state checked elsewhere.
        fileView.getAdapter().setAdapter(new IgnoreListAdapter(getContext()));
        fileView.getAdapter().setSelectable(true);

        MultiTitleLayout titleLayout = findViewById(R.id.multi_title);
        titleLayout.initViews();
        // This one adapter is shared by the title bar and the bulk menu below, so both work from
        // the same selection.
        FileListWidgetAdapter listWidgetAdapter = new FileListWidgetAdapter(fileView);
        titleLayout.setSelectHandler(listWidgetAdapter);

        IgnoreListFileSource source = new IgnoreListFileSource(null, null);

        // Opens the ignore-list source in the widget before its content view is attached to the
        // container below.
        fileView.openItem(source);
        fileView.getContentView();
        FrameLayout container =  findViewById(R.id.v_list_container);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(fileView.getContentView(), lp);
        MultiMenuLayout multiMenuLayout = findViewById(R.id.v_internal_multi_menu);

        // Bulk menu for the selection. Every item is selectable, item clicks do nothing, and the
        // only menu entry is delete.
        AbsMultiMenuWidget menu = new AbsMultiMenuWidget() {
            @Override
            public void handleItemClick(Object item1) {
                handleFileItemClick((LocalFileItem) item1);
            }

            @Override
            public boolean isSelectable(Object item1) {
                LocalFileItem item = (LocalFileItem)item1;
                return isFileItemSelectable(item);
            }

            @Override
            public void onItemClick(ExtraItem item) {
                handleFileItemClick((LocalFileItem) item);
            }

            @Override
            public boolean canSelect(ExtraItem item) {
                return isFileItemSelectable((LocalFileItem)item);
            }

            @Override
            public List<MenuItem2> buildMenuItems(List list) {
                List<MenuItem2> items = new ArrayList<>();
                items.add(new MenuItem2(R.drawable.toolbar_close, ResourceUtil.getString(R.string.action_delete), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes each selected entry with the last argument false, then calls
                        // save once after the loop.
                        List<LocalFileItem> allList = fileView.getAdapter().getMenus();
                        for (LocalFileItem item : allList) {
                            IgnoreList.getInstance().removePathAndSave(item.getLocation(), item.isDirectory2(), false);
                        }
                        IgnoreList.getInstance().save();
                        // Leaves multi-select before the refresh, so rows bound again show their
                        // delete icons.
                        fileView.getAdapter().setMultiSelect(false);
                        fileView.refreshList(true);
                        ignoreChanged = true;
                    }
                }) {
                    @Override
                    public boolean isAvailable(List selectList) {
                        // Delete is offered only while at least one item is selected.
                        return selectList.size() > 0;
                    }
                });
                return items;
            }

            public boolean isFileItemSelectable(LocalFileItem item) {
                return true;
            }

            public void handleFileItemClick(LocalFileItem item) {

            }
        };

        menu.setMenuModel(listWidgetAdapter);
        menu.setMenuHolder(fileView);
        menu.bindLayout(multiMenuLayout);
        multiMenuLayout.setMultiMenuProvider(menu);
        // Forwards selection changes to both the bottom menu and the title bar, so their
        // visibility and counts change together. Every position is enabled and every item
        // selectable.
        fileView.setSelectionListener(new SelectableListController.MenuActionListener() {
            @Override
            public void handleItemClick(Object item) {
            }

            @Override
            public void setMenuVisible(boolean visible) {
                menu.setMenuVisible(visible);
                titleLayout.setMenuVisible(visible);
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }

            @Override
            public void updateMenus(List selectList, int position, int action, int selectCount) {
                menu.updateMenus(selectList, position, action, selectCount);
                titleLayout.updateMenus(selectList, position, action, selectCount);
            }

            @Override
            public boolean isSelectable(Object item) {
                return true;
            }
        });
    }
}
