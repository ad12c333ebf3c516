/*
 * Shows an app picker for an intent inside a floating window and hands the chosen package back to
 * the caller. showApkPicker builds a fresh SelectApkWidget on each call and configures it from the
 * sorter, default key and enabled flag set earlier. If the widget has something to show, it is
 * placed in a new float window and the service is told a dialog is open. Closing the picker closes
 * the window, and closing the window runs the caller's dismiss listener and clears the dialog
 * flag. If nothing is shown, the dismiss listener is still called, but later on the main handler.
 */
package com.galnono.android.galnono.ui;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import callback.DismissListener2;
import callback.ItemList;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.widget.SelectApkWidget;

import app.util2.AppCache;

public class AppPickerLauncher {
    private FVMainUIService mainService;
    private SelectApkWidget apkPicker;
    /**
     * Stored here and passed to the next picker as its show-URI-title setting.
     */
    private boolean enabled = true;
    private FooFloatWndUI floatWnd;
    private ItemList.Sorter apkSorter;
    private String defaultApkKey;

    public AppPickerLauncher(FVMainUIService mainService) {
        this.mainService = mainService;
    }

    /**
     * Only affects pickers built after this call.
     */
    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    public int getPickerX() {
        if (apkPicker != null) return apkPicker.queryFlags;
        return 0;
    }

    public boolean isPickerShown() {
        return floatWnd != null && floatWnd.isShown();
    }

    /**
     * Also applied to a picker that already exists, so a change shows up without building a new
     * picker.
     */
    public void setApkSorter(ItemList.Sorter s) {
        apkSorter = s;
        if (apkPicker != null) apkPicker.setApkSorter(apkSorter);
    }

    public void setDefaultApkKey(String key) {
        defaultApkKey = key;
    }

    public void showApkPicker(final Intent querIntent, boolean fullLabel, final String title, boolean hclick, int height, final ItemList callback, ItemList.Filter filter, DismissListener2 dismissListener2) {
        // Only one picker window at a time: a second call while one is shown does nothing, and its
        // callbacks are never run.
        if (isPickerShown()) return;
        apkPicker = new SelectApkWidget(FooApp.context);
        apkPicker.initViews(false, mainService.getMainView().isDrawerVisible(), false, mainService.getMainView().isDrawerVisible());
        apkPicker.setShowUriTitle(enabled);
        apkPicker.setApkFilter(filter);
        apkPicker.setApkSorter(apkSorter);
        if (defaultApkKey != null) apkPicker.setDefaultApkKey(defaultApkKey);

        // The selection is posted to the main handler, so the picker is dismissed first and then
        // the caller's callback runs, outside the widget's own select handling.
        boolean show = apkPicker.showForIntent(querIntent, new ItemList() {
            @Override
            public void onSelect(final String pkgName, final AppCache.PreferEntry appInfo) {
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        apkPicker.dismiss();
                        if (callback != null)
                            callback.onSelect(pkgName, appInfo);
                    }
                });
            }
        }, fullLabel, title, hclick);

        // show is false when the widget has nothing to display for the intent.
        if (show) {
            if (FVMainUIService.getInstance() != null)
                FVMainUIService.getInstance().setDialogShowing(true);

            floatWnd = (FooFloatWndUI) FooApp.floatWindowManager.createWindow(mainService);
            apkPicker.adjustHeight(height, 2, fullLabel);
            // Dismissing the picker closes its float window. That in turn runs the window listener
            // below, so both paths end in the same cleanup.
            apkPicker.setOnDismissListener(new DismissListener2() {
                @Override
                public void onDismiss() {
                    floatWnd.dismiss();
                }
            });
            apkPicker.dismissAnimated(null);
            floatWnd.setContentView(apkPicker, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            floatWnd.attachToWindow();
            floatWnd.setOnDismissListener(new DismissListener2() {
                @Override
                public void onDismiss() {
                    if (dismissListener2 != null) dismissListener2.onDismiss();

                    if (FVMainUIService.getInstance() != null)
                        FVMainUIService.getInstance().setDialogShowing(false);
                    // refreshPending is read on the widget at close time, so changes made while
                    // the picker was open trigger a single refresh.
                    if (apkPicker.refreshPending) FooApp.WebWidgetHelper.refresh();
                }
            });
            floatWnd.show();
        } else {
            // Posted instead of called directly, so the caller's dismiss handler never runs before
            // showApkPicker returns.
            if (dismissListener2 != null) FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismissListener2.onDismiss();
                }
            });
        }
    }


}
