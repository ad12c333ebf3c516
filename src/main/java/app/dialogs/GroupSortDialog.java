package app.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.modules.filemgr.FileDetailViewHolder;
import com.galnono.android.modules.fs.ui.BaseViewHolder;

import app.browser.ItemViewFactory;
import app.config.ShortcutGroupCache;
import app.talretro.StringIds;
import app.item.NetdiskAccountFile;
import app.model.TaskContext;
import app.sort.ViewSortUtil;
import app.util2.ResourceUtil;
import com.galnono.android.galnono.fvvideoplayer.R;

public class GroupSortDialog extends AppListWindow {

    /**
     * Current sort code, read from the setting at construction and replaced on each selection, so
     * the next sort chooser receives the latest value.
     */
    private int sortGroup;


    public GroupSortDialog(Context context, TaskContext taskContext) {
        super(context, taskContext, 1, null, null, "VIEW_SORT_GROUP", null);
        sortGroup = ViewSortUtil.getSortCode("VIEW_SORT_GROUP");
        setTitle(ResourceUtil.getString(StringIds.action_choose));
    }

    @Override
    protected boolean showSystemToggle() {
        return false;
    }

    @Override
    protected void setupFileView(String curPath) {
        super.setupFileView(curPath);
        fileView.setDataListener(new ItemViewFactory.ViewHolderBinder() {
            @Override
            public void bind(BaseViewHolder holder, Object item) {
                // Only row layouts that contain the circle view get the group icon; other rows
                // keep their standard image.
                CircleImageView circleImageView = holder.itemView.findViewById(R.id.item_img_circle);
                if (circleImageView != null) {
                    // The cast relies on every item bound here being a NetdiskAccountFile; any
                    // other type would throw ClassCastException.
                    NetdiskAccountFile accountFile = (NetdiskAccountFile) item;
                    ChoiceDialog.ItemIconInfo iconInfo = new ChoiceDialog.ItemIconInfo();
                    iconInfo.bitmap = ShortcutGroupCache.loadIcon(accountFile.getTitle2());
                    iconInfo.bitmapFlag = -1;
                    iconInfo.bindTo(circleImageView);
                    circleImageView.setVisibility(View.VISIBLE);
                    // The default image view is hidden so the row does not show two icons.
                    holder.imageView.setVisibility(View.GONE);
                }
                // Detail-style rows also lose their divider line.
                if (holder instanceof FileDetailViewHolder) {
                    ((FileDetailViewHolder)holder).lineView.setVisibility(View.GONE);
                }
            }
        });

        folderNameView.setText(ResourceUtil.getString(StringIds.permission_group));
        updateTitleActions(true);
    }

    @Override
    public boolean hasMoreMenu() {
        return false;
    }
    @Override
    public void show() {
        // The root item is opened before the window is shown, so the listing is requested before
        // it appears.
        NetdiskAccountFile fileItem2 = new NetdiskAccountFile("group://");
        fileView.openItem(fileItem2);

        // The window fills its parent in both directions and is centred.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        show(lp);
    }

    @Override
    public void refreshContent() {
        SortChoiceDialog sortChoiceDialog = new SortChoiceDialog(mContext, this.sortGroup, new SortChoiceDialog.OnSortSelectedListener() {
            @Override
            public void onSortSelected(int sortCode) {
                // Field, stored setting and comparator are updated together, so the page, the
                // setting and the next chooser all agree on the code.
                sortGroup = sortCode;
                ViewSortUtil.setIntSetting("VIEW_SORT_GROUP", sortGroup);
                fileView.setComparator(ViewSortUtil.createSort(sortCode), true);
            }
        },uiCreator,true, false, false, false, false, false, false, false, false, false, false);
        sortChoiceDialog.show();
    }
}
