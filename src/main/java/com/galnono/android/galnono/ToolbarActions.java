/*
 * Handles toolbar and search-panel callbacks for one plugin's page. It forwards keyword edits,
 * navigation and search requests to `GalnoNoMainUI`, `FVMainUIService` and
 * `FooApp.WebWidgetHelper`. The overflow menu is assembled per call from the plugin's type.
 * `TalreTro` plugins are treated as locked windows: size long-clicks are ignored and a size click
 * refreshes their home. A long-press on search counts presses in settings and, past a threshold,
 * shows a one-time hint dialog before searching.
 */
package com.galnono.android.galnono;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import callback.PluginView;

import app.capture.CandidateData;

import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.FooApp;
import com.galnono.android.AppSettings2;

import java.util.ArrayList;
import java.util.List;

import app.view.PageView;

import app.util2.PackageUtils;
import app.util2.DisplayUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

import app.model.FloatWindowManager;
import app.model.ListPopup;

import app.web.WebPlugin;

public class ToolbarActions implements PluginView {
    Context context;

    PageView searchPanel;

    com.galnono.android.plugin.PluginBase plugin;

    public ToolbarActions(Context context, PageView searchPanel, com.galnono.android.plugin.PluginBase plugin) {
        this.context = context;
        this.searchPanel = searchPanel;
        this.plugin = plugin;
    }

    /**
     * `WebPlugin` gets its extras, an open-in-browser item when the path passes `isHttpUrl`, and a
     * settings item. Other non-`TalreTro` plugins get only their extras. `TalreTro` contributes
     * none.
     */
    private void showMenu(View anchor) {
        ListPopup popupWindow = FloatWindowManager.getUICreatorOf(anchor).create(context);

        List<com.galnono.android.plugin.PluginMenuItem> menuItems = new ArrayList<>();
        // Captured when the menu is built, so open-in-browser uses the path as it was at that
        // moment.
        final String currentPath = plugin.getCurrentPath();
        if (plugin instanceof WebPlugin) {
            List<com.galnono.android.plugin.PluginMenuItem> extraList = plugin.getExtraList();
            if (extraList != null && extraList.size() > 0) {
                menuItems.addAll(extraList);
            }

            if (PathUtils2.isHttpUrl(currentPath)) {
                menuItems.add(new com.galnono.android.plugin.PluginMenuItem(context.getString(R.string.menu_open_in_browser),
                        new com.galnono.android.plugin.PluginMenuItem.ActionCallback() {
                            @Override
                            public void onAction(View userView, String pkg) {
                                PackageUtils.openWith(context, currentPath, true);
                            }
                        }));
            }

            menuItems.add(new com.galnono.android.plugin.PluginMenuItem(ResourceUtil.getString(R.string.menu_setting),
                    new com.galnono.android.plugin.PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View userView, String pkg) {
                            FooApp.WebWidgetHelper.showDialogFor(104, null, FloatWindowManager.getWindowOf(anchor));
                        }
                    }));
        } else if (!(plugin instanceof TalreTro)) {
            List<com.galnono.android.plugin.PluginMenuItem> extraList = plugin.getExtraList();
            if (extraList != null && extraList.size() > 0) {
                menuItems.addAll(extraList);
            }
        }

        // Inserted at index 0 so it appears first. It is shown only when the main window is
        // visible, panel mode is off and the anchor is not in a view window.
        if (!FooApp.isMainWindowHidden && !FooApp.isInPanelMode && !FooApp.floatWindowManager.isViewWindow(anchor)) {
            menuItems.add(0, new com.galnono.android.plugin.PluginMenuItem(context.getString(R.string.main_window),
                    new com.galnono.android.plugin.PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View userView, String pkg) {
                            FooApp.WebWidgetHelper.refreshAll();
                        }
                    }));
        }

        popupWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, ViewDimens.dpToPx(120), WindowManager.LayoutParams.WRAP_CONTENT);
        // Capped at four fifths of display width, e.g. 864 px on a 1080 px display.
        popupWindow.setMaxWidth(DisplayUtil.getDisplayWidth(FooApp.context) * 4 / 5);
        popupWindow.setItems(menuItems);
        popupWindow.showAt(anchor, null);
    }

    @Override
    public void onInputTextChanged(String keyword) {
        GalnoNoMainUI.getInstance().onKeywordChanged(keyword);
    }

    @Override
    public void onAddClick() {
    }

    @Override
    public void onAccessClick() {
        GalnoNoMainUI.getInstance().refreshLeftNav();
    }

    /**
     * Until `search_long_clicked` is set, each long-press increments `search_click_times`. The
     * dialog appears when the stored count exceeds 10: on the twelfth press from zero, since
     * presses 1 to 11 store 1 to 11.
     */
    @Override
    public void onSearchLongClick(View anchor) {
        final boolean hint = AppSettings2.getInstance().getBoolean("search_long_clicked", false);
        int hintCount = AppSettings2.getInstance().getIntPref("search_click_times", 0);

        if (!hint && hintCount > 10) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the soft keyboard before the hint dialog appears.
            imm.hideSoftInputFromWindow(searchPanel.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            MessageDialog dlg = new MessageDialog(context, context.getString(R.string.action_hint), context.getString(R.string.search_long_click_hint), FloatWindowManager.getUICreatorOf(anchor));
            dlg.setCancelable(false);
            dlg.setEnableOutsideDismiss(false);
            // Continue resets the count to 1, so the dialog returns on the eleventh long-press
            // after that, then searches as usual.
            dlg.setPositiveButton(context.getString(R.string.button_continue), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                    if (!hint) {
                        AppSettings2.getInstance().setIntPref("search_click_times", 1);
                    }
                    if (FooApp.actionHandler != null) {
                        FooApp.actionHandler.performAction(36);
                    }
                    GalnoNoMainUI.getInstance().openSearch(searchPanel.getTitle().trim());
                }
            });

            // Trying the hint function opens search-engine selection for the trimmed title and
            // sets the flag, so the dialog never appears again.
            dlg.setNegativeButton(context.getString(R.string.button_try_hint_function), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                    FVMainUIService.getInstance().selectSearchEngine(new CandidateData(searchPanel.getTitle().trim()), false,
                            null, FloatWindowManager.getWindowOf(v));
                    AppSettings2.getInstance().setBooleanPref("search_long_clicked", true);
                }
            });
            dlg.show();
            return;
        }

        // Normal path: count the press while the hint is still pending, run the handler's action
        // if a handler is set, then open search with the trimmed panel title.
        if (!hint) {
            hintCount++;
            AppSettings2.getInstance().setIntPref("search_click_times", hintCount);
        }
        if (FooApp.actionHandler != null) {
            FooApp.actionHandler.performAction(36);
        }

        GalnoNoMainUI.getInstance().openSearch(searchPanel.getTitle().trim());
    }

    @Override
    public void onInputModeChanged(boolean searchMode, String text) {
    }

    @Override
    public boolean hasSearchOptions() {
        return true;
    }

    @Override
    public void onWindowSizeLongClick(View v) {
        // `TalreTro` windows are locked (see `isWindowLocked`), so size long-clicks do nothing for
        // them.
        if (plugin instanceof TalreTro) {
            return;
        }

        FooApp.WebWidgetHelper.attachView(v);
    }

    @Override
    public boolean isWindowLocked() {
        return plugin != null && plugin instanceof TalreTro;
    }

    @Override
    public void onAccessLongClick() {
        FooApp.WebWidgetHelper.showBackGuide();
    }

    @Override
    public void onSearchNext(boolean hasFocus) {
    }

    @Override
    public void onWindowSizeClick() {
        // For any other plugin a size click does nothing.
        if (plugin instanceof TalreTro) {
            ((TalreTro) plugin).refreshHome();
        }
    }

    @Override
    public void onSearchClick(boolean animin) {
        // Records the window holding the search panel as the entry window.
        FooApp.WebWidgetHelper.setEntry(FloatWindowManager.getWindowOf(searchPanel.getContentView()));
    }

    @Override
    public void onMenuClick(View v) {
        showMenu(v);
    }

    @Override
    public void onInputAction(View v) {
        // Keyboard hiding is best effort; any exception is ignored so the search still opens.
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                 imm.hideSoftInputFromWindow(searchPanel.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
        }

        // Opens search-engine selection with the plugin's data path rather than the typed title.
        FVMainUIService.getInstance().selectSearchEngine(new CandidateData(plugin.getDataPath()), false,
                null, FloatWindowManager.getWindowOf(v));
     }
}
