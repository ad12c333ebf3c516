/*
 * Writes a resized copy of an image file and returns the new path, or null on failure. JPEG and
 * PNG files are decoded, scaled in one step and re-encoded. GIFs go frame by frame through a
 * decoder and encoder on a private looper thread, while the calling thread blocks on a
 * ConditionVariable until the frames are done. showResizeDialog ties this to the UI: it asks for a
 * size, runs resizeToFile on a worker thread, quits the looper thread and reports the result
 * through the main handler. Output goes next to the source unless setOutputPath was called, and is
 * announced to the media scanner while saveToGallery is on.
 */
package com.galnono.android.galnono;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.backup.FileActions;
import app.item.FileItem2;
import app.media3.GifEncoder;
import app.model.TaskContext;
import app.source.LocalFile;
import app.util2.FileTypes;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ShareUtils;
import app.util2.ToastUtils;
import app.util2.TypedMap;

import com.galnono.android.utils.GifDecoder;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageResizer {
    private String sourcePath;
    private String outputPath;

    /**
     * Count of GIF frames encoded so far; compared with the decoder's frame count to decide
     * whether the resize completed.
     */
    private int progress;
    /**
     * Handler bound to the private looper thread; that thread assigns it inside startThread.
     */
    private Handler handler;
    /**
     * Closed before frame processing starts and opened by the frame task when it stops, so
     * resizeWithEngine can block until then.
     */
    private ConditionVariable condition = new ConditionVariable();
    private Thread thread;
    /**
     * Consecutive null frames seen; reset to 0 whenever a frame decodes.
     */
    private int retryCount;
    /**
     * Volatile because cancel() can be called from another thread while the looper thread reads
     * the flag.
     */
    private volatile boolean cancelled;
    private boolean saveToGallery = true;

    public ImageResizer(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    /**
     * An explicit outputPath wins. Otherwise _N is added before the extension, starting at 1 and
     * counting past files that already exist: for /p/cat.png with /p/cat_1.png present, the result
     * is /p/cat_2.png.
     */
    private String getOutputPath(String sourcePath) {
        if (outputPath != null)
            return outputPath;

        // An empty source path yields null.
        if (PathUtils2.isEmptyPath(sourcePath))
            return null;
        String ext = "."+PathUtils2.getExtension(sourcePath);
        String nameNoExt = PathUtils2.stripExtension(sourcePath);
        String retPath = nameNoExt + "_1" + ext;
        int i = 1;
        while (new File(retPath).exists()) {
            i++;
            retPath = nameNoExt + "_" + i + ext;
        }

        return retPath;
    }

    /**
     * Creates the looper thread at most once; a new one is made only after quitThread clears the
     * field.
     */
    private void startThread() {
        if (thread == null) {
            ConditionVariable ready = new ConditionVariable();
            thread = new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    handler = new Handler();
                    // Opened only after handler is assigned, so the caller returns from
                    // ready.block() with a usable handler.
                    ready.open();
                    Looper.loop();
                    LogUtil.logError("FVImageResizer", "thead exit!!!!!");
                }
            };
            thread.start();
            ready.block();
        }
    }


    /**
     * The resize runs on a new thread so decoding and encoding do not block the main thread, and
     * all dialog work is posted back to the main handler.
     */
    public static void showResizeDialog(TaskContext parentTask, String origPath) {
        int[] size = ImageUtils.getImageSize(origPath);
        ImageResolutionDialog dlg = new ImageResolutionDialog(FooApp.context, parentTask, size[0], size[1], 1.0f, origPath);
        dlg.setPositiveButton(R.string.button_confirm, v -> {
            // Confirming without a scaled size closes the dialog without writing a file.
            if (!dlg.isScaled()) {
                dlg.dismiss();
                return;
            }

            int[] newSize = dlg.getScaledSize();
            // While the worker runs, the dialog shows progress and cannot be cancelled.
            dlg.showProgress(true, true);
            dlg.setCancelable(false);
            dlg.cancelResize();
            new Thread(() -> {
                ImageResizer resizer = new ImageResizer(origPath);
                String resizedFilePath = resizer.resizeToFile(newSize[0], newSize[1]);
                // Stops the looper thread that GIF resizing may have started. For JPEG and PNG no
                // thread was created, so this only clears the field.
                resizer.quitThread();
                FooApp.mainHandler.post(() -> {
                    dlg.dismiss();
                    dlg.showProgress(false, true);
                    // A null path means the resize failed, so the dialogs close and nothing else
                    // is shown.
                    if (resizedFilePath == null) {
                        return;
                    }

                    List<FileItem2> results = new ArrayList<>();
                    results.add(FileItem2.create(resizedFilePath));
                    TypedMap valueSet = new TypedMap();
                    valueSet.putValue("parent_path", PathUtils2.getParentPath(resizedFilePath));
                    valueSet.putValue("files", results);
                    FooApp.WebWidgetHelper.setItemData(102, valueSet);

                    MessageDialog msgDlg = new MessageDialog(FooApp.context, null, parentTask);
                    msgDlg.setEnableOutsideDismiss(true);
                    msgDlg.setTitle(ResourceUtil.getString(R.string.action_hint));
                    StringBuilder sb = new StringBuilder();
                    sb.append(ResourceUtil.getString(R.string.search_engine_type_image))
                            .append(" ").append(ResourceUtil.getString(R.string.hint_save_to));


                    msgDlg.setMessageText(sb.toString());
                    // The path appears as a link that opens the file plugin at that location.
                    msgDlg.setUnderlinedExtLink(resizedFilePath, view -> {
                        TypedMap valueSet2 = new TypedMap();
                        valueSet2.putValue("url", resizedFilePath);
                        FooApp.WebWidgetHelper.openPlugin("file", valueSet2);
                        msgDlg.dismiss();
                    });

                    msgDlg.setMiddleButton(R.string.action_share, view -> {
                        msgDlg.dismiss();
                        ShareUtils.shareText(resizedFilePath);
                    });
                    msgDlg.setDefaultNegativeButton();
                    msgDlg.setPositiveButton(R.string.action_open_file, view -> {
                        FileActions.openFile(resizedFilePath);
                        msgDlg.dismiss();
                    });

                    msgDlg.show();

                });
            }).start();

        });
        dlg.setNegativeButton(R.string.button_cancel, v -> dlg.dismiss());
        dlg.show();
    }

    public void quitThread() {
        if (handler != null)
            handler.getLooper().quit();
        thread = null;
    }

    /**
     * GIF files go to resizeWithEngine. Every other file must decode with BitmapFactory and be
     * JPEG or PNG; otherwise a toast is shown and null returned. Any exception also yields null.
     */
    public String resizeToFile(int width, int height) {
        try {
            if (FileTypes.isGifFile(sourcePath))
                return resizeWithEngine(width, height);

            Bitmap bitmapResource = BitmapFactory.decodeFile(sourcePath);

            if (bitmapResource == null) {
                ToastUtils.show(R.string.unsupported_format, Toast.LENGTH_LONG);
                return null;
            }
            Bitmap.CompressFormat format = null;

            if (FileTypes.isJpegFile(sourcePath))
                format = Bitmap.CompressFormat.JPEG;
            else if (FileTypes.isPngFile(sourcePath))
                format = Bitmap.CompressFormat.PNG;

            if (format == null) {
                ToastUtils.show(R.string.unsupported_format, Toast.LENGTH_LONG);
                return null;
            }

            // Filtered scaling to exactly the requested width and height; aspect ratio is not
            // enforced here, because the caller supplies both dimensions.
            Bitmap dst = Bitmap.createScaledBitmap(bitmapResource, width, height, true);
            String output = getOutputPath(sourcePath);
            boolean success = ImageUtils.saveBitmap(dst, output, format, 90);
            if (!success)
                return null;

            if (saveToGallery) {
                FileItem2 file = FileItem2.create(output);
                ((LocalFile) file).notifyDeleted();
                // The media scanner broadcast makes the new file show up in the gallery.
                FooApp.context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(file.getIdentifier()))));
            }
            return output;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs in two phases: setup on the calling thread, then per-frame work posted to the looper
     * thread while the caller waits on condition. Returns null if setup throws or the decoder
     * cannot open. It also returns null, and deletes the partial output, when frames run out
     * early, the resize is cancelled, or a later exception occurs.
     */
    public String resizeWithEngine(int width, int height) {
        GifDecoder decoder;
        String output;
        GifEncoder encoder;
        FileItem2 dstFile;
        OutputStream os;
        Handler handler;
        try {
            startThread();
            cancelled = false;
            decoder = GifDecoder.open(sourcePath, false, 0);
            if (decoder == null)
                return null;

            output = getOutputPath(sourcePath);
            encoder = new GifEncoder();
            encoder.setRepeat(0);

            dstFile = FileItem2.create(output);
            os = dstFile.openOutputStream2(null);
            encoder.start(os);
            encoder.setSize(width, height);

            progress = 0;
            // Local copy of the handler field, used for the first post below.
            handler = this.handler;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }


        try {
            // Closed before posting so the block() below waits for the frame task to open it.
            condition.close();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bitmap frame = decoder.nextFrame();
                        // A null frame is retried up to 5 times, 100 ms apart. After that, or on
                        // cancel, the task stops and releases the waiting caller.
                        if (frame == null || cancelled) {
                            if (retryCount < 5 && !cancelled) {
                                retryCount++;
                                ImageResizer.this.handler.postDelayed(this, 100);
                            } else {
                                condition.open();
                            }
                            return;
                        }
                        retryCount = 0;
                        progress++;
                        // Each frame is scaled to the target size and keeps the source frame's
                        // delay.
                        Bitmap newFrame = Bitmap.createScaledBitmap(frame, width, height, true);
                        encoder.setDelay(decoder.getDelay());
                        encoder.addFrame(newFrame);

                        // The task reposts itself 10 ms later until progress reaches the frame
                        // count. For a 3-frame GIF, the third pass sees 3 < 3 as false and opens
                        // condition.
                        if (progress < decoder.getFrameCount() && !cancelled) {
                            ImageResizer.this.handler.postDelayed(this, 10);
                        } else {
                            condition.open();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An exception on the looper thread still opens condition, so the caller
                        // is released.
                        condition.open();
                    }
                }
            });
            condition.block();
            // finish runs before the result is judged, so the encoder is closed on failure as well
            // as on success.
            encoder.finish();
            // Fewer frames than the decoder reports, or a cancel, counts as failure; the failure
            // toast appears only when not cancelled.
            if (progress < decoder.getFrameCount() || cancelled) {
                if (!cancelled)
                    ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
                decoder.release();
                os.close();
                dstFile.deleteQuietly();
                return null;
            }

            decoder.release();
            os.close();
            if (saveToGallery)
                FooApp.context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(dstFile.getIdentifier()))));
            return output;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                decoder.release();
                os.close();
            } catch (Exception ignored) {
            }
            dstFile.deleteQuietly();
        }
        return null;
    }

    public void setSaveToGallery(boolean save) {
        saveToGallery = save;
    }

    public void setOutputPath(String path) {
        outputPath = path;
    }

    public void cancel() {
        cancelled = true;
    }

}
