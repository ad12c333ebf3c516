/*
 * Menu callback that opens a sort choice dialog for one sort key, passing on the order and ext
 * flags it was built with. A SortChoiceListener that reads this object's key and toolbar handles
 * the selection.
 */
package com.galnono.android.modules.fs.ui.widget;

import android.view.View;

import app.dialogs.SortChoiceDialog;
import app.model.FloatWindowManager;

import com.galnono.android.plugin.PluginMenuItem;

/**
 * Listener for sort menu item selection
 */
class SortItemListener implements PluginMenuItem.ActionCallback {
    final FileToolbarWidget toolbar;
    final String sortKey;
    final boolean enableOrder;
    final boolean enableExt;

    SortItemListener(FileToolbarWidget toolbar, String sortKey, boolean enableOrder, boolean enableExt) {
        this.toolbar = toolbar;
        this.sortKey = sortKey;
        this.enableOrder = enableOrder;
        this.enableExt = enableExt;
    }

    @Override
    public void onAction(View plugin, String itemName) {
        // The dialog gets its UI creator from the toolbar's content view; all boolean flags except
        // enableOrder and enableExt are fixed here.
        SortChoiceDialog dialog = new SortChoiceDialog(
                toolbar.getContext(),
                sortKey,
                new SortChoiceListener(this),
                FloatWindowManager.getUICreatorOf(toolbar.getContentView()),
                true, true, enableOrder, true, enableExt, false, false);
        dialog.show();
    }
}
