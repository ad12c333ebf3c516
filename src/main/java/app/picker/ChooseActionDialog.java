/*
 * Shows the children of an ActionItem in a list window so the user can pick an action, sorted by
 * the "VIEW_SORT_FVAPP" setting. show() opens the root item in fileView, so its list() supplies
 * the rows, and the binder draws each row's icon from the child's choiceInfo. The root item's mode
 * flags decide the extras: searchMode lets the user create keywords and delete keyword entries,
 * and networkMode lets the user create servers and delete remote-path entries. canDelete gates
 * deletion and onDeleteFinished removes the deleted entries from settings and widgets before
 * refreshing the list.
 */
package app.picker;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import app.browser.ItemViewFactory;
import app.config.QuickAccessManager;
import app.dialogs.AppListWindow;
import app.dialogs.SortChoiceDialog;
import app.item.FileItem2;
import app.model.TaskContext;
import app.netdisk.dialog.ServerTypeDialog;
import app.sort.ViewSortUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.modules.filemgr.FileDetailViewHolder;
import com.galnono.android.modules.fs.ui.BaseViewHolder;
import com.galnono.android.modules.fs.ui.widget.PinnedSectionWidget;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginManager;

import java.util.List;

import keyword.dialog.KeywordEditDialog;
import keyword.dialog.KeywordPlugin;

public class ChooseActionDialog extends AppListWindow {

    /**
     * The root item; its searchMode and networkMode flags drive create, delete and title
     * behaviour. The loop variables below shadow this field.
     */
    ActionItem item;

    public ChooseActionDialog(Context context, TaskContext taskContext, ActionItem item, int viewMode) {
        super(context, taskContext, viewMode, null, null, "VIEW_SORT_FVAPP", null);
        this.item = item;
        setTitle(ResourceUtil.getString(R.string.action_choose));
    }

    /**
     * Removes each deleted keyword or remote entry from the widget helper, turning it into a
     * plugin item through ActionPicker and QuickAccessManager; keyword labels are also dropped
     * from AppSettings2. The list is then refreshed so list() no longer returns them.
     */
    @Override
    protected void onDeleteFinished() {
        List<FileItem2> list = getSelectedItems(false);
        if (list.size() < 1) return;

        if (item.searchMode) {
            for (FileItem2 item : list) {
                if (item instanceof ActionItem && ((ActionItem) item).component != null && ((ActionItem) item).component.startsWith("keywords____")) {
                    PluginBase.PluginItem pluginInfo = QuickAccessManager.toAppInfo(ActionPicker.toActionData((ActionItem) item));
                    AppSettings2.removeKeyword(pluginInfo.label);
                    FooApp.WebWidgetHelper.removeItem(pluginInfo);
                }
            }

            FooApp.WebWidgetHelper.setItemData(201, null);
            fileView.refreshList(true);
        } else if (item.networkMode) {
            for (FileItem2 item : list) {
                if (item instanceof ActionItem && ((ActionItem) item).component != null && PathUtils2.isRemotePath(((ActionItem) item).component)) {
                    PluginBase.PluginItem pluginInfo = QuickAccessManager.toAppInfo(ActionPicker.toActionData((ActionItem) item));
                    FooApp.WebWidgetHelper.removeItem(pluginInfo);
                }
            }

            FooApp.WebWidgetHelper.setItemData(201, null);
            fileView.refreshList(true);
        }


    }

    /**
     * In a special mode, deletion is allowed only when every selected item fits that mode, and a
     * single mismatch returns false; an empty selection, or the default mode, defers to the base
     * window.
     */
    @Override
    protected boolean canDelete() {
        List<FileItem2> list = getSelectedItems(false);
        if (list.size() < 1) return super.canDelete();

        if (item.searchMode) {
            for (FileItem2 item : list) {
                if (!(item instanceof ActionItem) || ((ActionItem) item).component == null || !((ActionItem) item).component.startsWith("keywords____"))
                    return false;
            }
            return true;
        } else if (item.networkMode) {
            for (FileItem2 item : list) {
                if (!(item instanceof ActionItem) || ((ActionItem) item).component == null || !PathUtils2.isRemotePath(((ActionItem) item).component))
                    return false;
            }
            return true;
        }

        return super.canDelete();
    }

    @Override
    protected boolean showSystemToggle() {
        return false;
    }

    @Override
    protected boolean shouldShowCreateButton() {
        return item.networkMode || item.searchMode;
    }

    /**
     * The binder casts every row to ActionItem, so only children from ActionItem.list() may appear
     * here. Where the layout has a circle image it replaces the regular image, and detail rows
     * lose their divider line.
     */
    @Override
    protected void setupFileView(String path) {
        super.setupFileView(path);
        if (fileView instanceof PinnedSectionWidget) {
            ((PinnedSectionWidget) fileView).setGroupMode(false);
        }
        fileView.setDataListener(new ItemViewFactory.ViewHolderBinder() {

            @Override
            public void bind(BaseViewHolder baseHolder, Object item) {
                CircleImageView circleImageView = (CircleImageView) baseHolder.itemView.findViewById(R.id.item_img_circle);
                if (circleImageView != null) {
                    ((ActionItem) item).choiceInfo.bindTo(circleImageView);
                    circleImageView.setVisibility(View.VISIBLE);
                    baseHolder.imageView.setVisibility(View.GONE);
                }
                
                if (baseHolder instanceof FileDetailViewHolder) {
                    ((FileDetailViewHolder) baseHolder).lineView.setVisibility(View.GONE);
                }
            }
        });

        folderNameView.setText("FV" + StoragePaths.separator + ResourceUtil.getString(R.string.app_plugin_name));
        // Rows are not selectable by tap, yet multi-select stays enabled for delete selections.
        fileView.getAdapter().setSelectable(false);
        fileView.getAdapter().setMultiSelect(true);
        // Posted to the main handler so the title actions update after the current setup has
        // finished, passing whether selectionMode is 1.
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updateTitleActions(selectionMode == 1);
            }
        });
    }

    /**
     * New servers or keywords become visible only after the refresh makes list() run again; a
     * confirmed keyword is saved to the settings and registered as a plugin first.
     */
    @Override
    protected void onCreateClicked(View view) {
        if (item.networkMode) {

            ServerTypeDialog dlgST = new ServerTypeDialog(FooApp.context, ResourceUtil.getString(R.string.action_new),
                    uiCreator);
            dlgST.setOnFinished(new Runnable() {
                @Override
                public void run() {
                    fileView.refreshList(true);
                }
            });
            dlgST.show();
        } else if (item.searchMode) {
            KeywordEditDialog dialog = new KeywordEditDialog(FooApp.context, null, false, true, uiCreator);
            dialog.setDefaultNegativeButton();
            dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    AppSettings2.addKeyword(dialog.getKeyword());
                    PluginManager.addItem(KeywordPlugin.getOrCreatePlugin(dialog.getKeyword()));
                    fileView.refreshList(true);
                }
            });
            dialog.show();
        }
    }

    @Override
    public boolean hasMoreMenu() {
        return false;
    }

    /**
     * The folder title is taken from getTitle2, so the search and network modes show their mode
     * names; the window fills its parent.
     */
    @Override
    public void show() {
        fileView.openItem(item);
        folderNameView.setText(item.getTitle2());
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        param.gravity = Gravity.CENTER;
        show(param);
    }



    /**
     * Opens a sort chooser; the chosen code is persisted under the same key the constructor passes
     * and is applied to fileView at once.
     */
    @Override
    public void refreshContent() {
        SortChoiceDialog.OnSortSelectedListener listener = new SortChoiceDialog.OnSortSelectedListener() {
            @Override
            public void onSortSelected(int code) {
                ViewSortUtil.setIntSetting("VIEW_SORT_FVAPP", code);
                fileView.setComparator(ViewSortUtil.createSortByKey("VIEW_SORT_FVAPP"), true);
            }
        };

        int sort = ViewSortUtil.getSortCode("VIEW_SORT_FVAPP");
        SortChoiceDialog dlg = new SortChoiceDialog(mContext, sort, listener, uiCreator, true, false, false, false, false, false,
                false, false, false, false, false);

        dlg.addDefaultOption(sort);

        dlg.show();

    }
}
