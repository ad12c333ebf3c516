/*
 * Receives Universal Image Loader results for one adapter item. It stores the bitmap on that item,
 * rounded when the adapter's scaleThumbnail flag is set, and posts an ImageLoadNotifier to the
 * main handler to refresh the item's cell.
 */
package com.galnono.android.galnono.gif.image;

import android.graphics.Bitmap;
import android.view.View;

import com.galnono.android.FooApp;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import app.util2.DisplayItem;
import app.util2.ImageUtils;

class ImageLoadListener implements ImageLoadingListener {
    final MediaItemAdapter adapter;
    final DisplayItem item;

    ImageLoadListener(MediaItemAdapter adapter, DisplayItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }

    /**
     * A failure leaves item.bitmap null, so the placeholder stays.
     */
    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failure) {

    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // An item removed, or a list replaced, while loading is skipped, so no bitmap is kept for
        // it.
        if (adapter.items != null && adapter.items.indexOf(item) >= 0) {
            if (adapter.isScaleThumbnail()) {
                item.bitmap = ImageUtils.makeRoundIcon(loadedImage, null);
            } else {
                item.bitmap = loadedImage;
            }

            FooApp.mainHandler.post(new ImageLoadNotifier(this));
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {

    }
}
