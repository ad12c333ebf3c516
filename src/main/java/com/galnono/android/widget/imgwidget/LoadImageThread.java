/*
 * Loads one image for a LargeZoomImageView on a background thread. GIF files go to the view's
 * frame decoder, and onComplete then runs on this thread. Other images have their bounds read and
 * get an inSampleSize; the bitmap is then decoded, tile decoding starts when the image was
 * downsampled, and the bitmap is posted to the main thread. When no bitmap is arranged, the
 * finally block posts the broken-picture icon (unless cancelled) and onComplete to the main
 * thread.
 */
package com.galnono.android.widget.imgwidget;

import app.item.FileItem2;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.galnono.android.FooApp;
import com.galnono.android.adb.GalnoNoAdbClient;

import app.document.DocumentRWUtil;
import app.item.FileItem;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.FileTypes;
import app.util2.ImageUtils;
import app.util2.LogUtil;

import java.io.File;
import java.io.InputStream;
import com.galnono.android.galnono.fvvideoplayer.R;

class LoadImageThread extends Thread {
    final LargeZoomImageView view;
    final String path;
    final Runnable onComplete;

    LoadImageThread(LargeZoomImageView view, String path, Runnable onComplete) {
        this.view = view;
        this.path = path;
        this.onComplete = onComplete;
    }

    @Override
    public void run() {
        // Marks that a result has already been arranged; while it stays false, the finally block
        // posts the fallback.
        boolean loaded = false;
        try {
            if (!view.cancelled && (view.resolveSourcePath(path))) {
                if (FileTypes.isGifFile(view.filePath)) {
                    if (view.loadFromLoader()) {
                        loaded = true;
                        onComplete.run();
                    }

                    return;
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
                options.inJustDecodeBounds = true;

                boolean uriSource = PathUtils2.isContentUri(view.filePath);
                // Content URIs, and paths that need document access but cannot be read directly,
                // are opened through a stream or a file descriptor. EXIF rotation is read only for
                // directly readable files.
                boolean aboveAndroid10NotReadable = PathUtils2.needsDocumentAccess(view.filePath) && !new File(view.filePath).canRead();
                if (!uriSource && !aboveAndroid10NotReadable) {
                    BitmapFactory.decodeFile(view.filePath, options);
                    view.exifRotation = ImageUtils.getExifRotation(view.filePath);
                } else {
                    // Files the adb client allows are read through a FileItem2 stream that
                    // try-with-resources closes.
                    if (GalnoNoAdbClient.isAdbFileAllowed(view.filePath)) {
                        FileItem2 fitem = FileItem2.create(view.filePath);
                        try (InputStream is = fitem.openInputStream3(null)) {
                            BitmapFactory.decodeStream(is, null, options);
                        }

                    } else {
                        ParcelFileDescriptor pfd = null;
                        if (uriSource) {
                            pfd = FooApp.context.getContentResolver().openFileDescriptor(Uri.parse(view.filePath), "r");
                        } else {
                            pfd = DocumentRWUtil.openParcelFileDescriptor(view.filePath);
                        }
                        BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, options);
                        pfd.close();
                    }
                }
                view.imageWidth = options.outWidth;
                view.imageHeight = options.outHeight;
                int maxTextureSize = AndroidUtils.getMaxTextureSize();

                final Bitmap bitmap;
                final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

                Point screenSize = FooApp.WebWidgetHelper.getScreenSize(false);
                // Full size is kept only when each side is under the GPU texture limit and the
                // pixel count is under (screen + 100) in each direction. Example: on a 1080x2400
                // screen the limit is 1180*2500 = 2,950,000, so a 3000x1000 image is downsampled.
                if (view.imageWidth < maxTextureSize
                        && view.imageHeight < maxTextureSize
                        && view.imageHeight * view.imageWidth < (screenSize.x + 100) * (screenSize.y + 100)) {
                    decodeOptions.inSampleSize = 1;
                    view.sampleSize = 1;
                } else {
                    // 800 * 1.6 = 1280 is the target passed to calcInSampleSize.
                    int targetSize = (int) (1.6 * view.targetSize);
                    view.sampleSize = decodeOptions.inSampleSize = ImageUtils.calcInSampleSize(view.imageWidth, view.imageHeight, targetSize);
                }
                LogUtil.logError("EEE", "originalW:" + view.imageWidth + ",originalH:" + view.imageHeight + ", degree:" + view.exifRotation + ",sampleSize:" + view.sampleSize);
                decodeOptions.inJustDecodeBounds = false;

                // A cancel is checked before the full decode, which is the costly step.
                if (view.cancelled) {
                    return;
                }

                if (!uriSource && !aboveAndroid10NotReadable) {
                    bitmap = BitmapFactory.decodeFile(view.filePath, decodeOptions);
                } else {
                    if (GalnoNoAdbClient.isAdbFileAllowed(view.filePath)) {
                        FileItem2 fitem = FileItem2.create(view.filePath);
                        try (InputStream is = fitem.openInputStream3(null)) {
                            bitmap = BitmapFactory.decodeStream(is, null, decodeOptions);
                        }
                    } else {
                        ParcelFileDescriptor pfd = null;
                        if (uriSource) {
                            pfd = FooApp.context.getContentResolver().openFileDescriptor(Uri.parse(view.filePath), "r");
                        } else {
                            pfd = DocumentRWUtil.openParcelFileDescriptor(view.filePath);
                        }
                        bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, decodeOptions);
                        pfd.close();
                    }

                }
                if (bitmap != null) {
                    loaded = true;
                    // Tiles are needed only when the bitmap was downsampled; the tile thread is
                    // started here, before the bitmap is posted.
                    if(view.sampleSize >= 2 && !view.cancelled) {
                        view.startTileDecoding();
                    }
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // On the main thread: shows the bitmap and creates or updates the
                                // attacher with the sample size. On failure the broken-picture
                                // icon is shown instead, and onComplete runs either way.
                                try {
                                    view.setImageBitmap(bitmap);
                                    view.updateAttacher(decodeOptions.inSampleSize);
                                    Bitmap tmp = view.displayBitmap;
                                    view.displayBitmap = bitmap;
                                } catch (Exception e) {
                                    LogUtil.logErrorThrowable("EEE", "setImage exception " + e.getMessage(), e);
                                    view.setImageResource(R.drawable.file_format_pic_broken);
                                }
                            } finally {
                                onComplete.run();
                            }
                        }
                    });
                }

            } else {
                // The finally block calls onComplete on the UI thread.
            }

        } catch (Throwable e) {
            // Logged only; the finally block handles the fallback when loaded is still false.
            LogUtil.logErrorThrowable("EEE", "setImage exception " + e.getMessage(), e);

        } finally {
            // Any path that never reached a bitmap shows the broken-picture icon unless
            // cancelled, and calls onComplete on the UI thread.
            if (!loaded) {
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!view.cancelled) {
                            view.setImageResource(R.drawable.file_format_pic_broken);
                        }
                        onComplete.run();
                    }
                });
            }
        }


    }
}
