/*
 * Decodes a rounded thumbnail for one adapter item on the work handler, writes it to item.bitmap
 * and posts a ThumbnailNotifier to the main handler.
 */
package com.galnono.android.galnono.gif.image;

import android.graphics.Bitmap;

import com.galnono.android.FooApp;

import app.util2.DisplayItem;
import app.util2.ImageUtils;

class ThumbnailLoader implements Runnable {
    final MediaItemAdapter adapter;

    final DisplayItem item;

    ThumbnailLoader(MediaItemAdapter adapter, DisplayItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void run() {
        if (adapter.items != null && adapter.items.indexOf(item) >= 0) {
            // Skipped while the grid is not shown; the item keeps no bitmap and is tried again on
            // its next bind.
            if (!adapter.getRecyclerView().isShown()) return;
            Bitmap bitmap = adapter.decodeThumbnail(item.file.getIdentifier());
            item.bitmap = ImageUtils.makeRoundIcon(bitmap, null);
            FooApp.mainHandler.post(new ThumbnailNotifier(this));
        }
    }
}
