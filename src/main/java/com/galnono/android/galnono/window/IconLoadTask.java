/*
 * Runs on a thread the adapter starts. It calls updateThumbnail on the window, then posts an
 * IconPositionCheckTask to the row's view so the rebind happens on the UI thread.
 */
package com.galnono.android.galnono.window;

class IconLoadTask implements Runnable {
    final WindowListAdapter adapter;
    final WindowListAdapter.ViewHolder holder;
    final WindowItem window;

    IconLoadTask(WindowListAdapter windowListAdapter, WindowItem windowItem, WindowListAdapter.ViewHolder viewHolder) {
        this.adapter = windowListAdapter;
        this.window = windowItem;
        this.holder = viewHolder;
    }

    public void run() {
        this.window.updateThumbnail();
        this.holder.itemView.post(new IconPositionCheckTask(this));
    }
}
