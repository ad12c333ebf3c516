/*
 * A settings screen that lists the folders this app holds document-tree permission for and lets
 * the user add or revoke them. initViews must run before use. It builds the list widget, whose
 * provider fetches the permission items and caches them in authorizedPaths. It also wires an add
 * button that opens a folder picker hiding already-listed entries and hands confirmed choices to
 * AuthorizeTask. Revoking, from a row's delete icon or from the multi-select delete menu, releases
 * the item's "uri" permission, refreshes the list and sets changed.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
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

import fileview.adapter.DetailItemAdapter;
import app.browser.FileListWidgetAdapter;
import app.dialogs.FileSelectToolbarView;
import app.document.DocumentRWUtil;
import file.filter.FileFilter;
import image.ImageLoader;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.item.TextContentItem;
import app.model.FloatWindowManager;
import app.theme.ThemeLayoutInflater;
import app.util2.AppCache;
import app.util2.ResourceUtil;
import app.util2.TypedMap;

public class FooSettingAuthorizedList extends AccessibilityWarningView {
    /**
     * Created in initViews and null before it runs, so isBackHandled and the adapter depend on
     * initViews having been called.
     */
    FileContentWidget fileList;

    private boolean initialized = false;
    /**
     * Holds the last result of AuthorizedListProvider.list, replaced on every list load. The
     * picker filter reads it to hide entries that are already authorized.
     */
    private List authorizedPaths;
    /**
     * Set to true whenever a permission is released from this screen.
     */
    private boolean changed = false;

    public FooSettingAuthorizedList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isBackHandled() {
        // Back first leaves multi-select mode and consumes the event. Only when nothing is being
        // selected does it fall through to the default handling.
        if (fileList.getAdapter().isMultiSelect()){
            fileList.getAdapter().setMultiSelect(false);
            return true;
        }
        return super.isBackHandled();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void initViews() {
        // This guard stops repeated calls from adding listeners or a second list view.
        if (initialized)
            return;
        initialized = true;
        setClickable(true);
        findViewById(R.id.ui_title_bar_block).setClickable(true);
        ((TextView)findViewById(R.id.title_text)).setText( ResourceUtil.getString(R.string.action_authorize) + StoragePaths.separator + "Android/data");
        findViewById(R.id.title_bar_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });
        final FooSettingAuthorizedList list = this;
        // The add button builds a new picker on every tap, rooted at the external storage
        // Android/data folder, with its menu hidden.
        findViewById(R.id.title_bar_add).setOnClickListener(v -> {

            FileSelectToolbarView p = new FileSelectToolbarView(FooApp.context,
                    Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data",
                    FooApp.uiCreator);
            p.setMenuVisible(false);
            p.setListener(new AuthorizePickerListener(list, p));
            // Entries already present in authorizedPaths are hidden, so only unauthorized folders
            // can be picked.
            p.setFilter(entry -> !authorizedPaths.contains(entry));
            p.setTitle(ResourceUtil.getString(R.string.pick_and_return_file_title));
            p.setPositiveButton(ResourceUtil.getString(R.string.button_confirm), confirmView -> {
                List paths = p.getSelectedItems(true);
                // A null or empty selection leaves the picker open. Otherwise authorization runs
                // as a task and the picker closes at once, without waiting for the result.
                if(paths != null && paths.size() > 0) {
                    AuthorizeTask task = new AuthorizeTask(list, FloatWindowManager.getUICreatorOf(confirmView), paths);
                    task.start();
                    p.dismiss();
                }
            });
            p.show();
        });

        // Row clicks are ignored; rows act only through selection and the delete icon or menu.
        fileList = new FileContentWidget(getContext()) {
            @Override
            protected void dispatchItemClick(ExtraItem item) {

            }
        };
        fileList.setViewMode(2);
        fileList.getAdapter().setAdapter(new AuthorizedFileAdapter(getContext()));
        // Selection is enabled so the multi-select delete menu can be used.
        fileList.getAdapter().setSelectable(true);

        MultiTitleLayout titleLayout = (MultiTitleLayout) findViewById(R.id.multi_title);
        titleLayout.initViews();
        FileListWidgetAdapter menuModle = new FileListWidgetAdapter(fileList);
        titleLayout.setSelectHandler(menuModle);

        // A nameless AuthorizedListProvider is opened as the list's item, and the widget's content
        // view is then added to fill the container.
        AuthorizedListProvider fp = new AuthorizedListProvider(null, null);
        fileList.openItem(fp);
        View rootView = fileList.getContentView();
        ViewGroup mainContainer = (FrameLayout) findViewById(R.id.v_list_container);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mainContainer.addView(rootView, params);

        MultiMenuLayout multiMenuLayout = (MultiMenuLayout) findViewById(R.id.v_internal_multi_menu);
        // The bottom multi-select menu holds a single delete action. Every item is selectable
        // because canAuthorize always returns true.
        AbsMultiMenuWidget w = new AbsMultiMenuWidget() {
            @Override
            public void handleItemClick(Object item) {
                FileItem2 fi = (FileItem2) item;
                onItemAction(fi);
            }

            @Override
            public List buildMenuItems(List selectedItems) {
                List<AbsMultiMenuWidget.MenuItem2> arr = new ArrayList<>();
                arr.add(new AbsMultiMenuWidget.MenuItem2(
                        R.drawable.toolbar_close, ResourceUtil.getString(R.string.action_delete),
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Releases the permission stored under the "uri" extra of each
                                // item the adapter's getMenus returns, then leaves multi-select
                                // and reloads the list from the current permission items.
                                List<FileItem2> selected = fileList.getAdapter().getMenus();
                                for (FileItem2 item : selected) {
                                    Uri uri = (Uri) item.getExtra("uri");
                                    DocumentRWUtil.releaseUriPermission(uri);
                                }
                                fileList.getAdapter().setMultiSelect(false);
                                fileList.refreshList(true);
                                changed = true;
                            }
                        }) {
                    @Override
                    public boolean isAvailable(List selectedItems) {
                        // Delete is offered only when at least one item is selected.
                        return selectedItems.size() > 0;
                    }
                });
                return arr;
            }

            @Override
            public boolean canSelect(ExtraItem item) {
                return canAuthorize((FileItem2) item);
            }

            @Override
            public boolean isSelectable(Object item) {
                return canAuthorize((FileItem2)item);
            }

            public boolean canAuthorize(FileItem2 item) {
                return true;
            }

            @Override
            public void onItemClick(ExtraItem item) {
                onItemAction((FileItem2) item);
            }

            // Item clicks reach here through both handleItemClick and onItemClick, and do nothing.
            public void onItemAction(FileItem2 item){

            }
        };
        w.setMenuModel(menuModle);
        w.setMenuHolder(fileList);
        w.bindLayout(multiMenuLayout);
        multiMenuLayout.setMultiMenuProvider(w);

        // Selection changes are forwarded to both the bottom menu and the title bar, so their
        // counts and visibility stay in step.
        fileList.setSelectionListener(new SelectableListController.MenuActionListener() {
            @Override
            public void handleItemClick(Object item) {

            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }

            @Override
            public void updateMenus(List selectedItems, int itemCount, int totalCount, int totalFolderCount) {
                w.updateMenus(selectedItems, itemCount, totalCount, totalFolderCount);
                titleLayout.updateMenus(selectedItems, itemCount, totalCount, totalFolderCount);
            }

            @Override
            public boolean isSelectable(Object item) {
                return true;
            }

            @Override
            public void setMenuVisible(boolean visible) {
                w.setMenuVisible(visible);
                titleLayout.setMenuVisible(visible);
            }
        });
    }

    /**
     * A detail-row adapter that shows each permission item with its identifier in the size column
     * and a per-row delete icon. Package-like names also get the app icon.
     */
    class AuthorizedFileAdapter extends DetailItemAdapter {

        public AuthorizedFileAdapter(Context context) {
            super(context);
        }

        @Override
        public void bindViewHolder(BaseViewHolder holder, Object item) {
            bindItem((FileViewHolder) holder, (FileItem2) item);
        }

        @Override
        public View createItemView(ViewGroup parent) {
            // Rows use the ignore_list_item layout, which carries the delete icon that
            // AuthorizedFileViewHolder looks up.
            return ThemeLayoutInflater.from(FooSettingAuthorizedList.this.getContext()).inflate(R.layout.ignore_list_item, parent, false);
        }

        @Override
        protected boolean canShowThumbnail(FileItem2 item) {
            // Thumbnails are never loaded for these rows.
            return false;
        }

        @Override
        public void bindItem(FileViewHolder holder, FileItem2 item) {
            super.bindItem(holder, item);

            // In multi-select the row icon is hidden, so deletion goes through the menu instead.
            if (fileList.getAdapter().isMultiSelect()) {
                ((AuthorizedFileViewHolder) holder).deleteIcon.setVisibility(GONE);
            } else {
                ((AuthorizedFileViewHolder) holder).deleteIcon.setVisibility(VISIBLE);
            }
            AuthorizedFileViewHolder h = (AuthorizedFileViewHolder) holder;
            // The listener captures this row's item; tapping revokes its "uri" permission and
            // reloads the list.
            h.deleteIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = (Uri) item.getExtra("uri");
                    DocumentRWUtil.releaseUriPermission(uri);
                    fileList.refreshList(true);
                    changed = true;
                }
            });

            h.countText.setVisibility(GONE);
            h.timeText.setVisibility(GONE);
            // The size field shows the item's identifier instead of a size.
            h.sizeText.setText(item.getIdentifier());
            String id = item.getTitle2();
            if (id.contains(".") && AppCache.hasPackage(id)) {
                holder.folderLogo.setVisibility(VISIBLE);
                ImageLoader.displayImage("app://" + id, holder.folderLogo);
            }
        }

        @Override
        public FileDetailViewHolder createViewHolder(View convertView) {
            // Returns the subclass so bindItem can cast to it to reach deleteIcon.
            return new AuthorizedFileViewHolder(convertView);
        }
    }

    /**
     * A detail row holder that also looks up the delete icon and removes the row background.
     */
    class AuthorizedFileViewHolder extends FileDetailViewHolder {
        ImageView deleteIcon;

        public AuthorizedFileViewHolder(View v) {
            super(v);
            deleteIcon = (ImageView) v.findViewById(R.id.iv_icon_delete);
            v.findViewById(R.id.base_file_item_detail).setBackground(null);
        }
    }

    /**
     * The list source for the screen: each list call fetches all current permission items and
     * keeps them in authorizedPaths for the picker filter.
     */
    class AuthorizedListProvider extends TextContentItem {
        public AuthorizedListProvider(String name, String parent) {
            super(name, parent);
        }

        @Override
        public List list(FileFilter filter, TypedMap filterParams) {
            authorizedPaths = DocumentRWUtil.getAllPermissionItems();
            return authorizedPaths;
        }

        @Override
        public String getLocation() {
            return "";
        }
    }
}
