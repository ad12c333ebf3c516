/*
 * Manages the clipboard page's title bar: the title text, the add-text action and the extra menu.
 * The extra menu sorts the list, toggles pinned-only and group display, clears the clipboard after
 * confirmation, and opens clipboard settings. Each toggle is saved to settings before
 * selectHandler is refreshed or reconfigured. The more menu switches the title between the
 * clipboard and the note plugin, and it is not available on Google Play builds.
 */
package com.galnono.android.galnono.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.clipboard.ClipboardMgr;
import com.galnono.android.clipboard.FVClipboardItem;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.settings.FooSetting;
import com.galnono.android.modules.fs.ui.widget.FolderTitleWidget;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.modules.fs.ui.widget.SelectableListController;
import com.galnono.android.plugin.CheckablePluginItem;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.plugin.PluginMenuItem.ActionCallback;
import com.galnono.android.widget.FVActionBarWidget;

import java.util.ArrayList;
import java.util.List;

import app.dialogs.SortChoiceDialog;

import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.model.ListPopup;

import app.sort.ViewSortUtil;

import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.TypedMap;

public abstract class ClipboardPage extends FolderTitleWidget implements SelectableListController.MenuActionListener {
    /**
     * Loaded from the "clipboard_pinned_only" setting in the constructor and written back each
     * time the menu toggles it.
     */
    private boolean pinnedOnly;
    
    public ClipboardPage(FVActionBarWidget actionBar, MultiTitleLayout title) {
        super(actionBar, title);
        this.pinnedOnly = AppSettings2.getInstance().getBoolean("clipboard_pinned_only", false);
        folderNameView.setText(R.string.clipboard);
        // Google Play builds hide the more button; showMoreMenuForPath also returns early there.
        if (FooApp.isGooglePlay) {
            titleBarView.findViewById(R.id.v_toolbar_more).setVisibility(View.GONE);
        }
    }

    @Override
    protected List createExtraMenuItems() {
        List items = new ArrayList<>();
        items.add(new PluginMenuItem(ResourceUtil.getString(R.string.menu_sort), ResourceUtil.getDrawable(R.drawable.toolbar_sort), new ActionCallback() {
            @Override
            public void onAction(View view, String id) {
                new SortChoiceDialog(context, "VIEW_SORT_CLIPBOARD", new SortChoiceDialog.OnSortSelectedListener() {

                    @Override
                    public void onSortSelected(int sortKey) {
                        // The chosen key is saved before the sort mode is rebuilt from the same
                        // "VIEW_SORT_CLIPBOARD" key.
                        ViewSortUtil.setIntSetting("VIEW_SORT_CLIPBOARD", sortKey);
                        selectHandler.setSortMode(ViewSortUtil.createSortByKey("VIEW_SORT_CLIPBOARD"), true);
                    }
                }, FloatWindowManager.getUICreatorOf(titleBarView), true, false, true, true, false, false, false).show();
            }
        }).setSelectable(true));
        items.add(new CheckablePluginItem(context.getString(R.string.pinned), ClipboardPage.this.pinnedOnly, new ActionCallback() {
            @Override
            public void onAction(View view, String id) {
                // The field is flipped, saved, and the list is refreshed, in that order.
                ClipboardPage.this.pinnedOnly = !ClipboardPage.this.pinnedOnly;
                AppSettings2.getInstance().setBooleanPref("clipboard_pinned_only", ClipboardPage.this.pinnedOnly);
                selectHandler.refresh(true);
            }
        }));

        items.add(new CheckablePluginItem(context.getString(R.string.group_display), ViewSortUtil.getBoolSetting("VIEW_GROUP_DISPLAY_CLIPBOARD", false), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View v, String id) {
                // The new value is the stored setting inverted rather than the menu item's state,
                // so the setting is what stays authoritative.
                boolean checked = !ViewSortUtil.getBoolSetting("VIEW_GROUP_DISPLAY_CLIPBOARD", false);
                ViewSortUtil.setBoolSetting("VIEW_GROUP_DISPLAY_CLIPBOARD", checked);
                selectHandler.setEditMode(checked);
            }
        }));
        items.add(new PluginMenuItem(ResourceUtil.getString(R.string.setting_clipboard_clear), new ActionCallback() {
            @Override
            public void onAction(View view, String id) {
                // Asks for confirmation first; only the positive button clears the clipboard and
                // shows a toast that joins the clipboard and task-success strings with "-".
                MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getString(R.string.action_delete), ResourceUtil.getString(R.string.setting_clipboard_clear) + "?", FloatWindowManager.getUICreatorOf(view));
                dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        FVClipboardItem.clearWithoutPinned();
                        ToastUtils.show(ResourceUtil.getString(R.string.clipboard) + "-" + ResourceUtil.getString(R.string.task_success), Toast.LENGTH_LONG);
                    }
                });
                dialog.setDefaultNegativeButton();
                dialog.show();
            }
        }));
        items.add(new PluginMenuItem(ResourceUtil.getString(R.string.menu_setting), new ActionCallback() {
            @Override
            public void onAction(View view, String id) {
                FloatWindow w = FloatWindowManager.getWindowOf(ClipboardPage.this.titleBarView);
                // The settings page opens only when the title bar belongs to a float window, and
                // that window is cast to FooPluginWndUI.
                if (w!=null) {
                    FooSetting.createClipboardSetting((FooPluginWndUI) w, null);
                }
            }
        }));
        return items;
    }
    
    @Override
    protected void onTitleBarStart() {
        final EditTextDialog dialog = new EditTextDialog(context, ResourceUtil.getString(R.string.action_new), FloatWindowManager.getUICreatorOf(titleBarView));
        dialog.setMaxLines(5);
        dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String text = dialog.getText();
                // TextUtils.isEmpty rejects both null and "", so blank input adds nothing, though
                // the dialog is dismissed either way.
                if (!TextUtils.isEmpty(text)) {
                    ClipboardMgr.addTextClipAndGet(text);
                }
                dialog.dismiss();
            }
        });
        dialog.setDefaultNegativeButton();
        dialog.show();
    }

    @Override
    protected void showMoreMenuForPath(String path) {
        if (FooApp.isGooglePlay) return;
        // The popup is built by the UI creator of the window that holds the content view.
        final ListPopup menu = FloatWindowManager.getUICreatorOf(getContentView()).create(context);
        final List<PluginMenuItem> mItems = new ArrayList<>(2);
        mItems.add(new PluginMenuItem(ResourceUtil.getString(R.string.clipboard), new ActionCallback() {
            @Override
            public void onAction(View view, String id) {
                // Both entries set the title to the id passed to their callback.
                folderNameView.setText(id);
            }
        }));
        mItems.add(new PluginMenuItem(ResourceUtil.getString(R.string.note), new ActionCallback() {
            @Override
            public void onAction(View view, String id) {
                // The content view is passed under "open_in_container" so the note plugin opens
                // inside this page's container.
                TypedMap data = new TypedMap();
                data.putValue("open_in_container", getContentView());
                FooApp.WebWidgetHelper.openPlugin("note", data);
                folderNameView.setText(id);
            }
        }));
        // The popup width follows the title bar's current width.
        menu.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, titleBarView.getWidth(), 1);
        menu.setItems(mItems);
        menu.showAt(titleBarView, null);
    }

}
