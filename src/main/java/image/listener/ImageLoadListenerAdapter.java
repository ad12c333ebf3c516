/*
 * Implements every ImageLoadListener callback with an empty body, so a subclass overrides only the
 * events it cares about and all others are ignored.
 */
package image.listener;

import android.graphics.Bitmap;
import android.view.View;

import app.image.LoadFailure;

public class ImageLoadListenerAdapter implements ImageLoadListener {

    @Override
    public void onLoadStarted(String url, View view) {
    }

    @Override
    public void onLoadFailed(String url, View view, LoadFailure failure) {
    }

    @Override
    public void onLoadComplete(String url, View view, Bitmap bitmap) {
    }

    @Override
    public void onLoadCancelled(String url, View view) {
    }
}
