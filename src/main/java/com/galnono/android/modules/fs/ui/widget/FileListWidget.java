/*
 * Turns a FileContentWidget into a sorted file list whose adapter has no item observer or menu
 * widget, using view mode 2 and a comparator built for the VIEW_SORT_FILE key.
 */
package com.galnono.android.modules.fs.ui.widget;

import android.content.Context;
import android.view.View;

import app.sort.ViewSortUtil;

import java.util.List;

public class FileListWidget extends FileContentWidget {
    public void setDataListView(List sortedList) {
        this.recyclerView.setVisibility(View.VISIBLE);
        this.emptyView.setVisibility(View.INVISIBLE);
        // Sorts the widget's current dataList, not the sortedList argument, before handing
        // sortedList to setDataList.
        sortList(this.dataList, this.sortComparator);
        super.setDataList(sortedList);
    }

    public FileListWidget(Context context) {
        super(context);
        getAdapter().setItemObserver(null);
        getAdapter().setMenuWidget(null);
        setViewMode(2);
        sortComparator = ViewSortUtil.createSortByKey("VIEW_SORT_FILE");
    }

}
