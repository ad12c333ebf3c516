package app.imagesearch;

import android.graphics.Bitmap;
import android.net.Uri;

import com.galnono.android.FooApp;

import java.io.File;

import app.search3.LoadCallback;
import app.util2.ImageUtils;

/**
 * An image engine whose own page takes the image: the image is kept in a local file and its URI is
 * the result. The web plugin opens the page of the engine key and hands that URI to the page's file
 * chooser. loadIconFromUrl decodes the file first, as for the uploading engines.
 */
public class FileImageSearch extends ImageSearchUploader {
    public FileImageSearch(String id, String name) {
        super(id, name, null, null);
    }

    /**
     * Reports on the calling thread; null when there is no bitmap or it cannot be saved.
     */
    @Override
    public void loadIcon(Bitmap bitmap, LoadCallback listener) {
        File file = new File(FooApp.context.getCacheDir(), "image_search.jpg");
        boolean saved = ImageUtils.saveBitmap(bitmap, file.getPath(), Bitmap.CompressFormat.JPEG, 90);
        listener.onResult(saved ? Uri.fromFile(file).toString() : null);
    }
}
