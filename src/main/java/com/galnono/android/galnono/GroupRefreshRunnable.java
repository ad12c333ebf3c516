package com.galnono.android.galnono;

import android.widget.FrameLayout;

import app.util2.ViewDimens;

import com.galnono.android.FooApp;

/**
 * Applies the panel size again after the group changes, using the same formula as the constructor.
 */
class GroupRefreshRunnable implements Runnable {
    final GroupChangeListener groupChangeListener;

    GroupRefreshRunnable(GroupChangeListener groupChangeListener) {
        this.groupChangeListener = groupChangeListener;
    }

    @Override
    public void run() {
        try {
            // The first argument passed to the listener is the new item count.
            if (groupChangeListener.panel.dataChangedListener != null)
                groupChangeListener.panel.dataChangedListener
                        .onDataChanged(groupChangeListener.panel.widget.getGroup().items.size(), null,
                                null);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) groupChangeListener.panel.scrollView
                    .getLayoutParams();
            int contentHeight = groupChangeListener.panel.widget.computeHeight();
            lp.height = contentHeight + groupChangeListener.verticalPadding;
            lp.topMargin = groupChangeListener.centerY
                    - lp.height / 2;
            // The width uses the widget's current columnCount, while the overflow check below uses
            // the columns given at construction.
            lp.width = groupChangeListener.panel.widget.columnCount * ShortcutGroupWidget.itemSize
                    + ViewDimens.dpToPx(10) * 2;
            groupChangeListener.panel.scrollView.setLayoutParams(lp);
            if (groupChangeListener.panel.groupData.items != null) {
                int count = groupChangeListener.panel.groupData.items.size();
                // Once items exceed maxRows * columns (for example more than 4 * 5 = 20), the list
                // scrolls to the end after 100 ms.
                if (count > groupChangeListener.maxRows * groupChangeListener.columns) {
                    FooApp.mainHandler.postDelayed(new ScrollToEndRunnable(this), 100);
                }
            }
        } catch (Exception e) {
        }
    }
}
