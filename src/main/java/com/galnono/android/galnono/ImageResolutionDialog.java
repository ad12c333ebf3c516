/*
 * Dialog with a 1 to 200 percent seek bar that shows the scaled pixel size in its title and an
 * estimated output file size below. Each scale change rewrites the shared scaledSize pair under
 * its lock, then debounces a size estimate on the worker handler by 200 ms. The worker either
 * compresses a scaled copy of the decoded bitmap or, for GIFs, runs a real resize into a temp
 * file. The result is posted to the main handler, which passes it to the listener and shows it
 * when positive.
 */
package com.galnono.android.galnono;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.item.FileItem2;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.FileTypes;
import app.util2.FileUtils;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.fooclasses.ShowNumberSeekBar;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ImageResolutionDialog extends StandardDialog {

    private static final String TAG = "FVImageResolutionSettin";

    public interface ResolutionCallback {
        void onFileSize(long size);
    }

    private boolean hasCustomScale = false;
    /**
     * Held as a whole percent: the constructor turns a factor of 0.5 into 50 and truncates 0.333
     * to 33.
     */
    private int scale = 100;
    private Context context;
    private String imagePath;
    /**
     * Also serves as the lock shared by the UI thread, which writes it in setScale, and the
     * worker, which reads it.
     */
    private int[] scaledSize;
    private int[] originalSize;
    private ShowNumberSeekBar scaleSeekBar;
    private int originalScale;
    private ImageResizer resizeTask;
    private TaskContext taskContext;
    /**
     * Decoded on the first non-GIF run and reused by later runs.
     */
    private Bitmap mPreviewBitmap;
    private TextView fileSizeView;

    private long fileSize;
    private ResolutionCallback listener;

    public ImageResolutionDialog(Context context, TaskContext taskContext, int width, int height, float scale, String imagePath) {
        super(context, ResourceUtil.getString(R.string.menu_setting), taskContext);
        this.context = context;
        this.taskContext = taskContext;
        this.imagePath = imagePath;
        this.originalScale = (int) FileItem2.create(imagePath).getSize();

        scaledSize = new int[2];
        this.originalSize = new int[2];
        this.originalSize[0] = width;
        this.originalSize[1] = height;
        this.scale = (int) (scale * 100);
        LayoutInflater inflater = ThemeLayoutInflater.from(context);
        View view = inflater.inflate(R.layout.image_resolution_setting_dialog, null);

        scaleSeekBar = view.findViewById(R.id.scale_seekbar);
        scaleSeekBar.setProgress(this.scale);
        scaleSeekBar.setShownNumber(this.scale);
        scaleSeekBar.setMin(1);
        scaleSeekBar.setMax(200);
        scaleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                scaleSeekBar.setShownNumber(progress);
                setScale(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        fileSizeView = view.findViewById(R.id.file_size);
        fileSizeView.setVisibility(View.INVISIBLE);

        setScale(this.scale);
        setBodyView(view);

        FooApp.workHandler.post(mCalculateRunnable);
    }

    /**
     * GIF path: runs a real resize into a temp file, reads its size and deletes it. Returns 0 on a
     * null output path or any exception.
     */
    private long calculateFileSize() {
        // Every run reuses one ImageResizer and writes to the same temp path, then deletes the
        // output after reading its size.
        String tempOutputPath = StoragePaths.tmpDir + "/tmp";
        if (resizeTask == null) {
            resizeTask = new ImageResizer(imagePath);
        }
        try {
            resizeTask.setOutputPath(tempOutputPath);
            // Don't save to gallery for preview
            resizeTask.setSaveToGallery(false);
            int targetWidth;
            int targetHeight;
            // Both values are copied under the lock so the width and height come from the same
            // setScale call.
            synchronized (scaledSize) {
                targetWidth = scaledSize[0];
                targetHeight = scaledSize[1];
            }
            // Small percentages can truncate to 0, for example 1 percent of 50 px, so each side is
            // raised to at least 1.
            String outputImagePath = resizeTask.resizeWithEngine(Math.max(1, targetWidth), Math.max(1, targetHeight));
            if (outputImagePath != null) {
                FileItem2 outputFile = FileItem2.create(outputImagePath);
                long size = outputFile.getSize();
                outputFile.deleteQuietly();
                return size;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private Runnable mCalculateRunnable = () -> {
        long start = System.currentTimeMillis();
        int targetWidth;
        int targetHeight;
        int targetScale;
        synchronized (scaledSize) {
            targetWidth = scaledSize[0];
            targetHeight = scaledSize[1];
            targetScale = scale;
        }
        if (!FileTypes.isGifFile(imagePath)) {
            if (mPreviewBitmap == null) {
                mPreviewBitmap = BitmapFactory.decodeFile(imagePath);
            }

            Bitmap.CompressFormat format = null;
            if (FileTypes.isJpegFile(imagePath)) {
                format = Bitmap.CompressFormat.JPEG;
            } else if (FileTypes.isPngFile(imagePath)) {
                format = Bitmap.CompressFormat.PNG;
            }

            // Files that are neither JPEG nor PNG return without posting anything, so the size
            // view stays hidden.
            if (format == null) {
                return;
            }

            Bitmap resizeBitmap = mPreviewBitmap;

            // At 100 percent the decoded bitmap is measured directly, without a scaled copy.
            if (targetScale != 100) {
                resizeBitmap = Bitmap.createScaledBitmap(mPreviewBitmap, Math.max(1, targetWidth), Math.max(1, targetHeight), true);
            }

            fileSize = ImageUtils.getCompressedSize(resizeBitmap, format, 90);
        } else {
            fileSize = calculateFileSize();
        }

        // The listener also receives 0, but the size text is shown only for a positive result.
        FooApp.mainHandler.post(() -> {
            if (listener != null) {
                listener.onFileSize(fileSize);
            }
            if (fileSize > 0) {
                fileSizeView.setVisibility(View.VISIBLE);
                fileSizeView.setText(ResourceUtil.getString(R.string.size) + " : ~" + FileUtils.formatSizeWithThreshold(fileSize, 1024 * 1024));
            }
        });
        LogUtil.logError(TAG, "mCalculateRunnable " + (System.currentTimeMillis() - start) + ", FileSize " + fileSize
                + ", scale " + scale);
    };

    /**
     * Integer math truncates: 1920x1080 at 33 percent gives 633x356.
     */
    private void setScale(int percent) {
        synchronized (scaledSize) {
            scaledSize[0] = originalSize[0] * percent / 100;
            scaledSize[1] = originalSize[1] * percent / 100;
            scale = percent;
        }
        updateTitle();
    }

    private void updateTitle() {
        setTitle(ResourceUtil.getString(R.string.picture_resolution) + " " + scaledSize[0] + "x" + scaledSize[1]);
        // Removing the pending run means that during a quick drag only the last value is computed,
        // 200 ms after it. A run already in progress is not stopped.
        FooApp.workHandler.removeCallbacks(mCalculateRunnable);
        fileSizeView.setVisibility(View.INVISIBLE);
        fileSize = 0;
        FooApp.workHandler.postDelayed(mCalculateRunnable, 200);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Returns the live array that the worker reads and setScale rewrites.
     */
    public int[] getScaledSize() {
        return scaledSize;
    }

    public float getScaleFactor() {
        return (float) scale / 100;
    }

    public boolean isScaled() {
        return scale != 100;
    }

    public void setListener(ResolutionCallback listener) {
        this.listener = listener;
    }

    public void cancelResize() {
        if (resizeTask != null) {
            resizeTask.cancel();
        }
    }
}
