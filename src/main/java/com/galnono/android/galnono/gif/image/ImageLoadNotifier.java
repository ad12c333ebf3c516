/*
 * Runs on the main handler and refreshes the item's cell, finding its position again because the
 * list may have changed since the post.
 */
package com.galnono.android.galnono.gif.image;

class ImageLoadNotifier implements Runnable {
    final ImageLoadListener listener;

    ImageLoadNotifier(ImageLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        int idx = listener.adapter.items == null ? -1 : listener.adapter.items.indexOf(listener.item);
        if (idx >= 0)
            listener.adapter.notifyItemChanged(idx);
    }
}
