/*
 * Callbacks for one image load, keyed by its URL and target view: it started, failed with a
 * LoadFailure, completed with a Bitmap, or was cancelled.
 */
package image.listener;

import android.graphics.Bitmap;
import android.view.View;

import app.image.LoadFailure;

public interface ImageLoadListener {

    void onLoadStarted(String url, View view);

    void onLoadFailed(String url, View view, LoadFailure failure);

    void onLoadComplete(String url, View view, Bitmap bitmap);

    void onLoadCancelled(String url, View view);
}
