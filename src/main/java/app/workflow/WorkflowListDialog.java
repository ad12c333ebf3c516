package app.workflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.browser.ItemViewFactory;
import app.dialogs.AppListWindow;
import app.dialogs.SortChoiceDialog;
import app.talretro.StringIds;
import app.item.WorkflowRootEntry;
import app.model.TaskContext;
import app.sort.ViewSortUtil;
import app.util2.ResourceUtil;

import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.modules.filemgr.FileDetailViewHolder;
import com.galnono.android.modules.fs.ui.BaseViewHolder;
import com.galnono.android.modules.fs.ui.widget.PinnedSectionWidget;

import workflow.WorkflowManager2;
import com.galnono.android.galnono.fvvideoplayer.R;

public class WorkflowListDialog extends AppListWindow {
    /**
     * Starts from the stored sort setting and follows each later choice.
     */
    private int sortMode = ViewSortUtil.getSortCode("VIEW_SORT_WORKFLOW");

    /**
     * Set by the constructor and handed to the file loader in show.
     */
    boolean listAllWorkflows = true;

    public WorkflowListDialog(boolean listAllWorkflows, Context context, TaskContext taskContext, int selectionMode) {
        super(context, taskContext, selectionMode, null, null, "VIEW_SORT_WORKFLOW", null);
        this.listAllWorkflows = listAllWorkflows;
        setTitle(ResourceUtil.getString(StringIds.action_choose));
    }

    @Override
    protected boolean showSystemToggle() {
        return false;
    }

    @Override
    protected void setupFileView(String dir) {
        super.setupFileView(dir);
        // Grouping is turned off only when the view supports it.
        if (fileView instanceof PinnedSectionWidget) {
            ((PinnedSectionWidget) fileView).setGroupMode(false);
        }

        // The icon is looked up by the entry's title, so the bound item must be a
        // WorkflowRootEntry. The circle replaces the plain image only when the row layout contains
        // item_img_circle. Detail rows also hide their divider line.
        this.fileView.setDataListener(new ItemViewFactory.ViewHolderBinder() {
            @Override
            public void bind(BaseViewHolder baseViewHolder, Object obj) {
                CircleImageView circleImageView = (CircleImageView) baseViewHolder.itemView.findViewById(R.id.item_img_circle);
                if (circleImageView != null) {
                    Bitmap icon = WorkflowManager2.loadIcon(((WorkflowRootEntry) obj).getTitle2());
                    circleImageView.setImageBitmap(icon);
                    circleImageView.setVisibility(View.VISIBLE);
                    baseViewHolder.imageView.setVisibility(View.GONE);
                }
                if (baseViewHolder instanceof FileDetailViewHolder) {
                    ((FileDetailViewHolder) baseViewHolder).lineView.setVisibility(View.GONE);
                }
            }
        });
        this.fileView.setScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Both dragging and fling settling hide the keyboard.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    hideSoftInput();
                }
            }
        });
        folderNameView.setText(ResourceUtil.getString(StringIds.custom_task));
        // Posted to the main handler instead of run inline. Title actions appear only for
        // selectionMode 1, item selection is switched off, and the adapter is marked as
        // refreshing.
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updateTitleActions(selectionMode == 1);
                fileView.getAdapter().setSelectable(false);
                fileView.getAdapter().setRefreshing(true);
            }
        });
    }

    @Override
    public boolean hasMoreMenu() {
        return false;
    }

    @Override
    public void show() {
        // The flag is set before the root is opened; without a loader, it is skipped.
        if (fileView.getFileLoader() != null)
            fileView.getFileLoader().setParam("listAllWorkflows", listAllWorkflows);
        WorkflowRootEntry rootEntry = new WorkflowRootEntry("workflowfile://");
        fileView.openItem(rootEntry);
        android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        show(lp);
    }

    @Override
    public void refreshContent() {
        // Opens a sort picker instead of reloading. A choice updates the field, persists it under
        // the same key and applies the matching comparator to the list.
        SortChoiceDialog.OnSortSelectedListener listener = new SortChoiceDialog.OnSortSelectedListener() {
            @Override
            public void onSortSelected(int sortType) {
                sortMode = sortType;
                ViewSortUtil.setIntSetting("VIEW_SORT_WORKFLOW", sortType);
                fileView.setComparator(ViewSortUtil.createSort(sortType), true);
            }
        };
        new SortChoiceDialog(mContext, sortMode, listener, uiCreator, true, false, true, true, false, false, false, false, false, false, false).show();
    }
}
