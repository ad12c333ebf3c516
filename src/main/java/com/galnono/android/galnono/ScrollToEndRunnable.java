/*
 * Scrolls the panel's recycler view to the position equal to the group's item count, reaching it
 * through the refresh runnable's listener and ignoring any exception along that chain.
 */
package com.galnono.android.galnono;

class ScrollToEndRunnable implements Runnable {
    final GroupRefreshRunnable refreshRunnable;

    ScrollToEndRunnable(GroupRefreshRunnable refreshRunnable) {
        this.refreshRunnable = refreshRunnable;
    }

    @Override
    public void run() {
        try {
            refreshRunnable.groupChangeListener.panel.widget.recyclerView
                    .scrollToPosition(refreshRunnable.groupChangeListener.panel.groupData.items
                            .size());
        } catch (Exception e) {
        }
    }
}
