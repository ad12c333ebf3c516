/*
 * Runs on the main handler and refreshes the item's cell only if the grid is shown and the item is
 * still in the list.
 */
package com.galnono.android.galnono.gif.image;

class ThumbnailNotifier implements Runnable {
    final ThumbnailLoader loader;

    ThumbnailNotifier(ThumbnailLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        if (!loader.adapter.getRecyclerView().isShown() || loader.adapter.items == null) return;

        int idx = loader.adapter.items.indexOf(loader.item);
        if (idx < 0) return;
        loader.adapter.notifyItemChanged(idx);
    }
}
