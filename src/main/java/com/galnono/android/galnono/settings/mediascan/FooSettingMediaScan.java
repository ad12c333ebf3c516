/*
 * Provides a settings screen listing the folders registered in FolderRegistry for media scanning.
 * The user can add a folder through a path picker and remove folders one at a time or in bulk.
 * initView builds everything once: a FileContentWidget fed by MediaScanDataSource, whose rows
 * MediaScanAdapter renders, plus a multi-select title and menu sharing one selection handler.
 * Every add or remove goes straight to the registry and then refreshes the list, and removals also
 * set changed, which dismiss checks before notifying FooApp.WebWidgetHelper. fileContent stays
 * null until initView runs, so initView must run before back handling or row binding.
 */
package com.galnono.android.galnono.settings.mediascan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.dialogs.PathPickerDialog2;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.item.PictureFile;
import app.item.TextContentItem;
import app.model.FloatWindowManager;
import app.browser.FileListWidgetAdapter;
import app.util2.ResourceUtil;
import app.util2.TypedMap;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.settings.AccessibilityWarningView;
import com.galnono.android.modules.filemgr.FileDetailViewHolder;
import com.galnono.android.modules.filemgr.FileViewHolder;
import com.galnono.android.modules.fs.ui.BaseViewHolder;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;
import com.galnono.android.modules.fs.ui.widget.FileContentWidget;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.modules.fs.ui.widget.SelectableListController;
import com.galnono.android.widget.multimenu.MultiMenuLayout;

import fileview.adapter.DetailItemAdapter;

import file.filter.FileFilter;

import java.util.ArrayList;
import java.util.List;

import mediascan.FolderRegistry;
import mediascan.MediaFolder;

import app.theme.ThemeLayoutInflater;

public class FooSettingMediaScan extends AccessibilityWarningView {
    FileContentWidget fileContent;
    private ImageView checkView;
    private View checkContainer;
    /**
     * Value passed to FolderRegistry.addFolder for the next chosen folder; only the picker's
     * checkbox toggles it, so its state carries over between picker openings.
     */
    private boolean checked = false;

    public FooSettingMediaScan(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Guards initView so that calls after the first do nothing.
     */
    private boolean initialized = false;
    /**
     * Set by either removal path and read in dismiss; adding a folder does not set it.
     */
    private boolean changed = false;

    /**
     * Opens a directory-only path picker from the add button. With more than one registered folder
     * it starts at the last one, for example folders.get(2) when there are three; with one or none
     * it starts at StoragePaths.sdcardPath. The chosen path is added with the current checked
     * value, and the list is reloaded.
     */
    private void bindAddButton() {
        findViewById(R.id.v_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String startPath = StoragePaths.sdcardPath;
                List<MediaFolder> folders = FolderRegistry.getInstance().getFolders();
                if (folders.size() > 1) {
                    MediaFolder folder = folders.get(folders.size() - 1);
                    startPath = folder.getIdentifier();
                }
                PathPickerDialog2 pathPickerDialog2 = new PathPickerDialog2(getContext(), startPath, FloatWindowManager.getUICreatorOf(FooSettingMediaScan.this));
                pathPickerDialog2.setTitle(ResourceUtil.getString(R.string.action_choose));
                pathPickerDialog2.setMenuVisible(false);

                // A fresh checkbox view is inflated for each picker, but it draws from the shared
                // checked field, so it shows the last state.
                createCheckView();
                pathPickerDialog2.addToSubLayout(checkContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                pathPickerDialog2.setSortOption(FileFilter.DIRECTORIES_ONLY);
                pathPickerDialog2.setListener(new PathPickerDialog2.OnPathChosenListener() {
                    @Override
                    public void onPathChosen(String path) {
                        FolderRegistry.getInstance().addFolder(path, checked);
                        fileContent.refreshList(true);
                    }
                });
                pathPickerDialog2.show();

            }
        });
    }

    /**
     * Inflates the checkbox row with FooApp.context; each tap flips checked and redraws the box to
     * match.
     */
    private void createCheckView() {
        checkContainer = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_setting_media_scan_subview, null);
        checkView = (ImageView) checkContainer.findViewById(R.id.iv_check);
        updateCheckImage();
        checkContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checked = !checked;
                updateCheckImage();
            }
        });

    }

    private void updateCheckImage() {
        if (checked) {
            checkView.setImageResource(R.drawable.checkbox_selected);
        } else {
            checkView.setImageResource(R.drawable.checkbox_unselected);
        }
    }


    /**
     * Back first leaves multi-select mode and reports the event as handled; only outside
     * multi-select does the parent view decide.
     */
    @Override
    public boolean isBackHandled() {
        if (fileContent.getAdapter().isMultiSelect()) {
            fileContent.getAdapter().setMultiSelect(false);
            return true;
        }
        return super.isBackHandled();
    }

    /**
     * Notifies the web widget helper only when changed was set by a removal.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (changed) {
            FooApp.WebWidgetHelper.setItemData(124, null);
        }
    }


    private String rootPath;

    public void initView() {
        if (initialized) return;
        initialized = true;
        // rootPath is the picture root's identifier; rows with this identifier hide their delete
        // icon and divider line.
        FileItem2 rootItem = PictureFile.createPicRoot();
        rootPath = rootItem.getIdentifier();
        MediaScanDataSource dataSource;
        setClickable(true);
        findViewById(R.id.ui_title_bar_block).setClickable(true);
        bindAddButton();
        findViewById(R.id.title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Row taps do nothing because dispatchItemClick is overridden empty, so rows act only
        // through selection and the delete icon.
        fileContent = new FileContentWidget(getContext()) {
            @Override
            protected void dispatchItemClick(ExtraItem item) {

            }
        };
        fileContent.setViewMode(2);
        // Swaps in MediaScanAdapter so that rows use the ignore_list_item layout and
        // MediaScanViewHolder.
        fileContent.getAdapter().setAdapter(new MediaScanAdapter(getContext()));
        fileContent.getAdapter().setSelectable(true);
        final MultiTitleLayout multiTitle = (MultiTitleLayout) findViewById(R.id.multi_title);
        multiTitle.initViews();
        FileListWidgetAdapter selectHandler = new FileListWidgetAdapter(fileContent);
        multiTitle.setSelectHandler(selectHandler);
        dataSource = new MediaScanDataSource(null, null);
        fileContent.openItem(dataSource);
        fileContent.getContentView();

        FrameLayout contentFl = findViewById(R.id.v_list_container);
        contentFl.addView(fileContent.getContentView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        final MultiMenuLayout multiMenuLayout = findViewById(R.id.v_internal_multi_menu);
        // Bulk menu provider: its item clicks and canSelectFile are stubs that accept everything,
        // so its only real action is the delete menu.
        final AbsMultiMenuWidget multiMenuView = new AbsMultiMenuWidget() {
            @Override
            public void handleItemClick(Object item) {
                onFileSelected((FileItem2) item);
            }

            @Override
            public List buildMenuItems(List src) {
                List menus = new ArrayList<>();
                menus.add(new AbsMultiMenuWidget.MenuItem2(R.drawable.toolbar_close, ResourceUtil.getString(R.string.action_delete), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes each selected folder passing false, unlike the row icon's true,
                        // then persists the registry once, leaves multi-select, reloads and marks
                        // changed.
                        List<FileItem2> selectList = (List<FileItem2>) fileContent.getAdapter().getMenus();
                        for (FileItem2 item : selectList) {
                            FolderRegistry.getInstance().removeFolder(item.getLocation(), false);
                        }
                        FolderRegistry.getInstance().persist();
                        fileContent.getAdapter().setMultiSelect(false);
                        fileContent.refreshList(true);
                        changed = true;
                    }
                }) {
                    @Override
                    public boolean isAvailable(List selected) {
                        // Delete is offered only while at least one item is selected.
                        return selected.size() > 0;
                    }
                });
                return menus;
            }

            @Override
            public boolean canSelect(ExtraItem item) {
                return canSelectFile((FileItem2) item);
            }

            @Override
            public void onItemClick(ExtraItem item) {
                onFileSelected((FileItem2) item);
            }

            @Override
            public boolean isSelectable(Object item) {
                return canSelectFile((FileItem2) item);
            }

            public boolean canSelectFile(FileItem2 item) {
                return true;

            }

            public void onFileSelected(FileItem2 selectedFile) {
            }
        };
        // The menu shares the title's selection handler and uses fileContent as its holder, so
        // both reflect the same selection.
        multiMenuView.setMenuModel(selectHandler);
        multiMenuView.setMenuHolder(fileContent);
        multiMenuView.bindLayout(multiMenuLayout);
        multiMenuLayout.setMultiMenuProvider(multiMenuView);


        // Forwards selection changes and menu visibility to both the bulk menu and the multi-title
        // so that they update together.
        fileContent.setSelectionListener(new SelectableListController.MenuActionListener() {
            @Override
            public void handleItemClick(Object item) {

            }

            @Override
            public boolean isSelectable(Object item) {
                // PictureFile items can never be selected; every other item can.
                return !(item instanceof PictureFile);
            }

            @Override
            public void updateMenus(List selected, int cursorIndex, int cursorTop, int oldScrollY) {
                multiMenuView.updateMenus(selected, cursorIndex, cursorTop, oldScrollY);
                multiTitle.updateMenus(selected, cursorIndex, cursorTop, oldScrollY);

            }

            @Override
            public void setMenuVisible(boolean show) {
                multiMenuView.setMenuVisible(show);
                multiTitle.setMenuVisible(show);
            }

            @Override
            public boolean isEnabled(int pos) {
                // The item at position 0 is never enabled.
                return pos != 0;
            }
        });
    }

    /**
     * Data source whose list ignores filter and params and rebuilds one FileItem2 per registered
     * folder, in registry order, on every call, so registry changes appear the next time the
     * widget lists it.
     */
    public static class MediaScanDataSource extends TextContentItem {
        public MediaScanDataSource(String src, String exParam) {
            super(src, exParam);
        }

        @Override
        public List<ExtraItem> list(FileFilter filter, TypedMap params) {
            List<ExtraItem> list = new ArrayList<>();
            List<MediaFolder> folders = FolderRegistry.getInstance().getFolders();
            for (MediaFolder folder : folders) {
                list.add(FileItem2.create(folder.getIdentifier()));
            }
            return list;
        }

        @Override
        public String getLocation() {
            return "";
        }
    }

    /**
     * Row holder that also keeps the delete icon and clears the background of the detail item
     * view.
     */
    class MediaScanViewHolder extends FileDetailViewHolder {
        ImageView deleteIcon;

        public MediaScanViewHolder(View v) {
            super(v);
            deleteIcon = (ImageView) v.findViewById(R.id.iv_icon_delete);
            View contentView = v.findViewById(R.id.base_file_item_detail);
            contentView.setBackground(null);
        }
    }

    /**
     * Adapter for folder rows; bindItem casts holders to MediaScanViewHolder, relying on
     * createViewHolder to create them.
     */
    class MediaScanAdapter extends DetailItemAdapter {

        public MediaScanAdapter(Context context) {
            super(context);
        }

        @Override
        public void bindViewHolder(BaseViewHolder h, Object item) {
            bindItem((FileViewHolder) h, (FileItem2) item);
        }

        @Override
        public View createItemView(ViewGroup parent) {
            LayoutInflater inflater = ThemeLayoutInflater.from(FooSettingMediaScan.this.getContext());
            return inflater.inflate(R.layout.ignore_list_item, parent, false);
        }

        @Override
        protected boolean canShowThumbnail(FileItem2 item) {
            return true;
        }

        @Override
        public void bindItem(FileViewHolder h, FileItem2 item) {
            super.bindItem(h, item);
            // The delete icon is hidden in multi-select mode and on the root row, and shown
            // otherwise.
            if (fileContent.getAdapter().isMultiSelect() || item.getIdentifier().equals(rootPath)) {
                ((MediaScanViewHolder) h).deleteIcon.setVisibility(GONE);
            } else {
                ((MediaScanViewHolder) h).deleteIcon.setVisibility(VISIBLE);
            }

            ((MediaScanViewHolder) h).deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes this row's folder passing true, reloads the list and marks changed
                    // so that dismiss notifies the widget helper.
                    FolderRegistry.getInstance().removeFolder(item.getLocation(), true);
                    fileContent.refreshList(true);
                    changed = true;
                }
            });

            if (item.getIdentifier().equals(rootPath)) {
                ((MediaScanViewHolder) h).lineView.setVisibility(GONE);
            }
            ((MediaScanViewHolder) h).countText.setVisibility(GONE);
            ((MediaScanViewHolder) h).timeText.setVisibility(GONE);
            ((MediaScanViewHolder) h).sizeText.setText(item.getIdentifier());
        }

        @Override
        public FileDetailViewHolder createViewHolder(View layout) {
            return new MediaScanViewHolder(layout);
        }
    }
}
