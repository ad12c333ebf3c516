/*
 * Stores the sort chosen in the dialog as an int under the toolbar's sort key, then rebuilds the
 * sort from that key and applies it to the list.
 */
package com.galnono.android.modules.fs.ui.widget;

import app.dialogs.SortChoiceDialog;
import app.sort.ViewSortUtil;

/**
 * Listener for sort choice dialog
 */
class SortChoiceListener implements SortChoiceDialog.OnSortSelectedListener {
    final SortItemListener itemListener;

    SortChoiceListener(SortItemListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public void onSortSelected(int sort) {
        ViewSortUtil.setIntSetting(itemListener.sortKey, sort);
        itemListener.toolbar.selectHandler.setSortMode(ViewSortUtil.createSortByKey(itemListener.sortKey), true);
    }
}
