/*
 * Builds the download manager's title bar. It sets the center title and resets the floating-window
 * entry whenever the bar toggles. It also adds three entries to the base toolbar's extra menu. The
 * new-download entry opens a URL dialog, checks the input, and only then hands it to
 * DownloadHelper. The clear-history entry asks for confirmation, deletes stored DownloadItem rows
 * with status "3" and refreshes the list through the inherited selectHandler; the settings entry
 * asks FooApp.WebWidgetHelper to show a dialog in the current window.
 */
package app.download.ui;

import android.view.View;
import android.widget.Toast;

import app.talretro.StringIds;
import app.model.FloatWindowManager;
import app.util2.LocaleUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.modules.downloadmgr.DownloadItem;
import com.galnono.android.modules.fs.ui.widget.FileToolbarWidget;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.simpleorm.OrmEntity;
import com.galnono.android.widget.FVActionBarWidget;

import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * actionBar, context, selectHandler and getContentView used below all come from FileToolbarWidget.
 */
public class DownloadActionBarWidget extends FileToolbarWidget {

    public DownloadActionBarWidget(FVActionBarWidget actionBar, MultiTitleLayout titleLayout) {
        super(actionBar, titleLayout);
    }

    @Override
    public void initTitleBar() {
        super.initTitleBar();

        // Runs after the base setup, so this text replaces whatever center title
        // super.initTitleBar put there.
        actionBar.setCenterText(ResourceUtil.getString(StringIds.download_manager));
    }

    @Override
    protected void onTitleBarToggle(boolean open) {
        // The open flag is ignored: opening and closing both point the entry at the window that
        // holds the action bar.
        FooApp.WebWidgetHelper.setEntry(FloatWindowManager.getWindowOf(actionBar));
    }


    @Override
    protected List createExtraMenuItems() {
        List list = new ArrayList();
        // Joins the "new" and "download" strings with one space, or with nothing when LocaleUtils
        // reports a language written without spaces.
        String newStr = ResourceUtil.getString(StringIds.action_new) + (LocaleUtils.isNoSpaceLanguage() ? "" : " ") + ResourceUtil.getString(StringIds.action_download);
        PluginMenuItem pluginMenuItem = new PluginMenuItem(newStr, ResourceUtil.getDrawable(R.drawable.toolbar_new), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View view, String title) {
                // The dialog is created with the UI creator of this widget's content view, so it
                // shows in the same floating window.
                EditTextDialog dialog = new EditTextDialog(context, newStr, FloatWindowManager.getUICreatorOf(getContentView()));
                dialog.getEditText().setHint(StringIds.url);
                dialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View itemView) {
                        String url = dialog.getText();
                        // An invalid URL shows a toast and returns before dismiss, so the dialog
                        // stays open for the user to correct the text.
                        if (!PathUtils2.isValidUrl(url)) {
                            ToastUtils.show(StringResources.url_invalid, Toast.LENGTH_SHORT);
                            return;
                        }
                        // "DOWNLOAD_MGR" is the same id DownloadPluginProvider gives its plugin;
                        // the dialog closes only after the download request has been issued.
                        DownloadHelper.download(url, null, FloatWindowManager.getUICreatorOf(getContentView()), true, true, "DOWNLOAD_MGR", 0L, null);
                        dialog.dismiss();
                    }
                });
                dialog.setDefaultNegativeButton();
                dialog.show();

            }
        });
        // Pinned and added first, so it heads the extra menu list ahead of the two unpinned
        // entries.
        list.add(pluginMenuItem.setPinned(true));
        list.add(new PluginMenuItem(ResourceUtil.getString(StringIds.setting_clear_history), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View view, String title) {
                MessageDialog dialog = new MessageDialog(context, ResourceUtil.getString(StringIds.action_hint),
                        ResourceUtil.getString(StringIds.setting_clear_history) + "?", FloatWindowManager.getUICreatorOf(view));
                dialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog closes before the delete, which then runs on the click's own
                        // thread.
                        dialog.dismiss();

                        try {
                            String[] param = new String[1];
                            param[0] = "3";
                            // Removes every DownloadItem row whose status column equals "3", the
                            // same status DownloadPanel.openItem treats as a file to open; rows
                            // with any other status stay.
                            OrmEntity.batchDelete(DownloadItem.class, "status = ?", param);
                            // Only reached when the delete did not throw.
                            selectHandler.refresh(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Sits outside the try block, so the success toast appears even when the
                        // delete threw and the exception was only printed.
                        ToastUtils.show(StringIds.clear_history_done, Toast.LENGTH_LONG);
                    }
                });
                dialog.setNegativeButton(StringResources.button_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }));

        String settingStr = ResourceUtil.getString(StringIds.menu_setting);
        list.add(new PluginMenuItem(settingStr, new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View view, String title) {
                // The dialog opens in the window that holds the tapped menu view.
                FooApp.WebWidgetHelper.showDialogFor(101, null, FloatWindowManager.getWindowOf(view));
            }
        }));

        return list;
    }

}
