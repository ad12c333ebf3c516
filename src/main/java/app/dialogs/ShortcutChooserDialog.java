package app.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import app.browser.ItemViewFactory;
import app.talretro.StringIds;
import app.item.StorageListItem;
import app.model.TaskContext;
import app.sort.ViewSortUtil;
import app.util2.ResourceUtil;
import com.galnono.android.modules.filemgr.FileDetailViewHolder;
import com.galnono.android.modules.fs.ui.BaseViewHolder;

public class ShortcutChooserDialog extends AppListWindow {
    /**
     * Starts from the stored sort code. refreshContent updates it and writes it back.
     */
    private int sortMode = ViewSortUtil.getSortCode("VIEW_SORT_SHORTCUT");

    public ShortcutChooserDialog(Context context, TaskContext taskContext) {
        super(context, taskContext, 1, null, null, "VIEW_SORT_SHORTCUT", null);
        setTitle(ResourceUtil.getString(StringIds.action_choose));
    }

    @Override
    protected boolean showSystemToggle() {
        return false;
    }

    @Override
    protected void setupFileView(String path) {
        super.setupFileView(path);
        this.fileView.setDataListener(new ItemViewFactory.ViewHolderBinder() {
            @Override
            public void bind(BaseViewHolder holder, Object data) {
                if (holder instanceof FileDetailViewHolder) {
                    FileDetailViewHolder fileDetailViewHolder = (FileDetailViewHolder) holder;
                    // Detail rows in this chooser hide their separator line.
                    fileDetailViewHolder.lineView.setVisibility(View.GONE);
                }
            }
        });
        this.folderNameView.setText(ResourceUtil.getString(StringIds.shortcut));
        updateTitleActions(true);
    }

    @Override
    public boolean hasMoreMenu() {
        return false;
    }

    @Override
    public void show() {
        // The list is loaded when the dialog is shown, not when it is built, always from the
        // shortcut root.
        StorageListItem rootItem = new StorageListItem("shortcut://");
        this.fileView.openItem(rootItem);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        show(layoutParams);
    }

    @Override
    public void refreshContent() {
        SortChoiceDialog.OnSortSelectedListener onSortSelectedListener = new SortChoiceDialog.OnSortSelectedListener() {
            @Override
            public void onSortSelected(int i) {
                // The chosen mode is kept for the next sort dialog, persisted under the same key,
                // and applied to the list right away.
                ShortcutChooserDialog.this.sortMode = i;
                ViewSortUtil.setIntSetting("VIEW_SORT_SHORTCUT", ShortcutChooserDialog.this.sortMode);
                ShortcutChooserDialog.this.fileView.setComparator(ViewSortUtil.createSort(i), true);
            }
        };
        Context context = this.mContext;
        // Of the eleven option flags only the first (name) is true, so the dialog offers just the
        // name sort, 10 or 11.
        new SortChoiceDialog(context, this.sortMode, onSortSelectedListener, this.uiCreator, true, false, false, false, false, false, false, false, false, false, false).show();
    }
}
