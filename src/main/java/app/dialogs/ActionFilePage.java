package app.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.modules.filemgr.FileDetailViewHolder;
import com.galnono.android.modules.fs.ui.BaseViewHolder;

import app.browser.ItemViewFactory;
import app.talretro.StringIds;
import app.item.ActionItem;
import app.model.TaskContext;
import app.sort.ViewSortUtil;
import app.util2.ResourceUtil;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ActionFilePage extends AppListWindow {
    /**
     * Set only by the constructor; show() hands it to the root item's setScreenshotMode.
     */
    boolean allowMultiple = false;
    /**
     * Set by setDirsFirst and handed to setUnderIcon on the root item in show().
     */
    boolean sortDesc = false;
    /**
     * Set by setHasActionMode and handed to setSubMenu on the root item in show().
     */
    boolean showAll = false;
    /**
     * Starts from the stored code so the sort dialog preselects the last chosen order;
     * refreshContent overwrites it when a new mode is picked.
     */
    private int sortMode = ViewSortUtil.getSortCode("VIEW_SORT_ACTION");

    public ActionFilePage(Context context, TaskContext taskContext, boolean allowMultiple, int mode) {

        super(context, taskContext, mode, null, null, "VIEW_SORT_ACTION", null);
        this.allowMultiple = allowMultiple;
        setTitle(ResourceUtil.getString(StringIds.action_choose));
    }

    @Override
    protected boolean showSystemToggle() {
        return false;
    }

    public void setHasActionMode(boolean hasActionMode) {
        this.showAll = hasActionMode;
        // Only the enabling case touches the title: it becomes the two labels joined by a slash.
        // Passing false leaves whatever title is already shown.
        if (hasActionMode) {
            this.folderNameView.setText(ResourceUtil.getString(StringIds.screenshot) + "/" + ResourceUtil.getString(StringIds.screenrecorder));
        }
    }

    public void setDirsFirst(boolean dirsFirst) {
        this.sortDesc = dirsFirst;
    }

    @Override
    public boolean hasMoreMenu() {
        return false;
    }

    @Override
    protected void setupFileView(String path) {
        super.setupFileView(path);
        this.fileView.setDataListener(new ItemViewFactory.ViewHolderBinder() {
            @Override
            public void bind(BaseViewHolder baseViewHolder, Object item) {
                // Rows whose layout has no circular image view keep their normal icon. Otherwise
                // the item's bitmap, corner icon, visibility flag and flags fill the circle, and
                // the plain image view is hidden. The cast assumes every bound item is an
                // ActionItem.
                CircleImageView circleImageView = (CircleImageView) baseViewHolder.itemView.findViewById(R.id.item_img_circle);
                if (circleImageView != null) {
                    ActionItem actionItem = (ActionItem) item;
                    circleImageView.setImageBitmap(actionItem.getBitmap());
                    circleImageView.setRightCornerImage(actionItem.getIcon());
                    circleImageView.setBmpInside(actionItem.isVisible());
                    circleImageView.setBgByTheme(true, actionItem.getFlags());
                    circleImageView.setVisibility(View.VISIBLE);
                    baseViewHolder.imageView.setVisibility(View.GONE);
                }
                if (baseViewHolder instanceof FileDetailViewHolder) {
                    ((FileDetailViewHolder) baseViewHolder).lineView.setVisibility(View.GONE);
                }
            }
        });
        this.folderNameView.setText(ResourceUtil.getString(StringIds.action));
        // Posted to the main handler so the title actions refresh after the current setup call
        // returns, not during it; the argument is whether selectionMode equals 1.
        FooApp.mainHandler.post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                AppListWindow appListWindow = ActionFilePage.this;
                appListWindow.updateTitleActions(appListWindow.selectionMode == 1);
            }
        });
        this.fileView.setScrollListener(new RecyclerView.OnScrollListener() {
            @Override // androidx.recyclerview.widget.RecyclerView.OnScrollListener
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // States 1 and 2 are RecyclerView dragging and settling, so the soft keyboard
                // closes as soon as the list starts moving.
                if (newState == 1 || newState == 2) {
                    ActionFilePage.this.hideSoftInput();
                }
            }
        });
    }

    @Override
    public void show() {
        // The root item is rebuilt on every call, so flag changes made before each show are picked
        // up.
        ActionItem actionItem = new ActionItem("action://");
        actionItem.setScreenshotMode(this.allowMultiple);
        actionItem.setUnderIcon(this.sortDesc);
        actionItem.setSubMenu(this.showAll);
        this.fileView.openItem(actionItem);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        show(layoutParams);
    }

    @Override
    public void refreshContent() {
        // Instead of reloading, this opens the sort chooser. A chosen mode is kept in the field,
        // persisted under the same key the field was initialised from, and applied to the list as
        // a new comparator.
        SortChoiceDialog.OnSortSelectedListener onSortSelectedListener = new SortChoiceDialog.OnSortSelectedListener() {
            @Override
            public void onSortSelected(int mode) {
                ActionFilePage.this.sortMode = mode;
                ViewSortUtil.setIntSetting("VIEW_SORT_ACTION", ActionFilePage.this.sortMode);
                ActionFilePage.this.fileView.setComparator(ViewSortUtil.createSort(mode), true);
            }
        };
        SortChoiceDialog sortChoiceDialog = new SortChoiceDialog(this.mContext, this.sortMode, onSortSelectedListener, this.uiCreator, true, false, false, false, false, false, false, false, false, false, false);
        sortChoiceDialog.show();
    }
}
