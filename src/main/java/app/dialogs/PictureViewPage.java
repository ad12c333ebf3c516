package app.dialogs;

import android.content.Context;
import android.view.View;

import app.item.FileItem2;
import app.model.PicturePathMenu;
import app.model.TaskContext;
import app.model.ViewFactory;
import app.sort.ViewSortUtil;
import com.galnono.android.modules.fs.ui.widget.PinnedSectionWidget;

public class PictureViewPage extends SelectableFileListPage {

    public PictureViewPage(Context context, TaskContext taskContext) {
        this(context, "pic://", taskContext);
    }

    @Override
    protected void setupFileView(String curPath) {
        super.setupFileView(curPath);
        ((PinnedSectionWidget)fileView).setGroupMode(true);
        // Unlike the media page, folder visibility is left as the base class sets it; only headers
        // are turned on.
        fileView.getAdapter().setShowHeaders(true);
        setSelectMode(true);
    }

    @Override
    protected boolean hasMoreMenu() {
        return true;
    }

    @Override
    protected void showMoreMenu(ViewFactory uiCreator, View anchorView) {
        // A new menu is built on each call, and the chosen entry opens in this page's list.
        PicturePathMenu popupMenu = new PicturePathMenu(uiCreator);
        popupMenu.setOnEntrySelectedListener(new PicturePathMenu.OnEntrySelectedListener() {
            @Override
            public void onEntrySelected(FileItem2 entry) {
                fileView.openItem(entry);
            }
        });
        // The current path is passed so the menu is built for the folder being viewed.
        popupMenu.show(anchorView, null, fileView.getCurrentPath2());
    }

    @Override
    protected void refreshContent() {
        SortChoiceDialog.OnSortSelectedListener onSortSelectedListener = new SortChoiceDialog.OnSortSelectedListener() {
            @Override
            public void onSortSelected(int sortCode) {
                // The value is saved first and the comparator is rebuilt from the stored key, so
                // both agree.
                ViewSortUtil.setIntSetting("VIEW_SORT_PICTURE", sortCode);
                fileView.setComparator(ViewSortUtil.createSortByKey("VIEW_SORT_PICTURE"), true);
            }
        };
        SortChoiceDialog sortChoiceDialog = new SortChoiceDialog(mContext, "VIEW_SORT_PICTURE", onSortSelectedListener, uiCreator, true, true, true,
                true, true, false, false, true, true, false, false);
        sortChoiceDialog.show();
    }

    @Override
    protected int getViewMode() {
        return 3;
    }

    public PictureViewPage(Context context, String path, TaskContext taskContext) {
        // The sort key passed to the base class matches the key refreshContent writes.
        super(context, path, taskContext, "VIEW_SORT_PICTURE");
    }
}
