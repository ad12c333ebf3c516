/*
 * Builds the toolbar for the history list and adds two menu items. The pinned sort item opens a
 * SortChoiceDialog keyed "VIEW_SORT_HISTORY", stores the chosen sort under that same key and asks
 * selectHandler to apply it. The clear item asks for confirmation, then empties HistoryCache,
 * shows a toast and refreshes the list. The title bar shows the history caption, and each toggle
 * points the web widget helper at this bar's window.
 */
package bookmark.ui;

import android.view.View;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.modules.fs.ui.widget.FileToolbarWidget;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.widget.FVActionBarWidget;
import app.dialogs.SortChoiceDialog;
import app.filetype.HistoryCache;
import app.talretro.StringIds;
import app.model.FloatWindowManager;
import app.sort.ViewSortUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class HistoryActionBar extends FileToolbarWidget {
    public HistoryActionBar(FVActionBarWidget titleBar, MultiTitleLayout multiTitleLayout) {
        super(titleBar, multiTitleLayout);
    }

    @Override
    protected List<PluginMenuItem> createExtraMenuItems() {
        List<PluginMenuItem> items = new ArrayList<>();
        items.add((new PluginMenuItem(ResourceUtil.getString(StringIds.menu_sort), ResourceUtil.getDrawable(R.drawable.toolbar_sort),
                new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View source, String key) {
                        // The dialog and the saved setting share the key "VIEW_SORT_HISTORY", so
                        // the choice is stored under the same key the dialog is given.
                        final SortChoiceDialog sortDialog = new SortChoiceDialog(getContext(), "VIEW_SORT_HISTORY",
                                new SortChoiceDialog.OnSortSelectedListener() {
                                    @Override
                                    public void onSortSelected(int sort) {
                                        // The new sort is stored before setSortMode(null, true) is
                                        // called on selectHandler.
                                        ViewSortUtil.setIntSetting("VIEW_SORT_HISTORY", sort);
                                        selectHandler.setSortMode(null, true);
                                    }
                                }, FloatWindowManager.getUICreatorOf(getContentView()), true, false, true, true, false, false, false);
                        sortDialog.show();
                    }
                }).setPinned(true)));

        items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.setting_clear_history), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View source, String key) {
                // The dialog is final so both button listeners can dismiss it.
                final MessageDialog dialog = new MessageDialog(context, ResourceUtil.getString(StringIds.action_hint),
                        ResourceUtil.getString(StringIds.setting_clear_history) + "?", FloatWindowManager.getUICreatorOf(getContentView()));
                dialog.setPositiveButton(StringIds.button_confirm,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // On confirm, the dialog closes first. The cache is then cleared,
                                // the toast shown and the list refreshed, so the reload runs after
                                // the history is gone.
                                dialog.dismiss();
                                HistoryCache.getInstance().clear();
                                ToastUtils.show(StringIds.clear_history_done, Toast.LENGTH_LONG);
                                selectHandler.refresh(true);
                            }
                        });
                dialog.setNegativeButton(StringResources.button_cancel,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cancel only closes the dialog and leaves the history as it is.
                                dialog.dismiss();
                            }
                        });
                dialog.show();
            }
        }));
        return items;
    }

    @Override
    public void initTitleBar() {
        super.initTitleBar();
        actionBar.setCenterText(ResourceUtil.getString(StringIds.history));
    }

    @Override
    protected void onTitleBarToggle(boolean visible) {
        // The visible flag is ignored, so both showing and hiding reset the entry to this bar's
        // window.
        FooApp.WebWidgetHelper.setEntry(FloatWindowManager.getWindowOf(actionBar));
    }
}
