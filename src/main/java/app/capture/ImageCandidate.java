/*
 * Holds one captured image as a result candidate. It keeps the full-size source bitmap, an
 * optional watermarked copy and downsampled copies for display, and writes them out to share, hand
 * off or save. Construction downsamples the display copy and picks JPEG or PNG from the screenshot
 * format setting; updateBitmap later paints strokes or a mask onto the source and can swap it.
 * Watermark feature flags decide, per use, whether preview, export, save or edit get the
 * watermarked copy. Saving and sharing compress on a new thread, schedule a waiting toast that is
 * cancelled when the write finishes, and post results and follow-up actions to the main handler.
 */
package app.capture;

import app.document.DocumentRWUtil;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.gesture.ocrresult.OCRTextResultAdapter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

import app.media.FileScanner;
import app.source.LocalFile;
import app.util2.AndroidUtils;
import app.util2.DisplayUtil;
import app.util2.FileLogger;
import app.util2.FileTypes;
import app.util2.FileUtils;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ShareUtils;
import app.util2.StoragePermissionUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.WatermarkHelper;

public class ImageCandidate extends CandidateData {
    /**
     * Defaults to JPEG; initialize switches both fields together to PNG, so the file suffix always
     * matches the encoder.
     */
    private String extension = ".jpg";
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private final static String SHARE_FILE_PATH = StoragePaths.tmpDir + "/candidateShare.png";
    /**
     * Delay before waitingTask shows its toast; work that finishes sooner removes it, so no toast
     * appears.
     */
    private int delayMs = 500;

    /**
     * Zero-pads to two digits: 7 gives "07", while 12 or a four-digit year pass through unchanged.
     */
    private String pad(int number) {
        return (number < 10 ? "0" : "") + number;
    }



    /**
     * Bitmap written by saveImageInternal: the watermarked copy when one exists and the save flag
     * is on, else the untouched source.
     */
    private Bitmap getPreviewBitmap() {
        if (filteredBitmap != null && WatermarkHelper.isImageSaveEnabled()) {
            return filteredBitmap;
        }
        return sourceBitmap;
    }

    /**
     * Bitmap written for sharing and saveThen, chosen the same way but by the share flag.
     */
    private Bitmap getExportBitmap() {
        if (filteredBitmap != null && WatermarkHelper.isImageShareEnabled()) {
            return filteredBitmap;
        }
        return sourceBitmap;
    }

    /**
     * Builds a 14-character local-time stamp of year, month, day, hour, minute and second;
     * Calendar months count from 0, so January is stored as 0 and printed as "01".
     */
    private String createTimestamp() {
        Calendar cal = new GregorianCalendar();
        return pad(cal.get(Calendar.YEAR))
                + pad(cal.get(Calendar.MONTH) + 1)
                + pad(cal.get(Calendar.DAY_OF_MONTH))
                + pad(cal.get(Calendar.HOUR_OF_DAY))
                + pad(cal.get(Calendar.MINUTE))
                + pad(cal.get(Calendar.SECOND));
    }


    public ImageCandidate(String text, Bitmap bitmap, Rect bounds, boolean isOCR, boolean showMask) {
        super(text, bitmap, true, isOCR, showMask);
        this.bounds = bounds;
        // Must run after the super call and the field initializers, since it reads the bitmap set
        // there and overwrites sourceBitmap, which starts as null.
        initialize();
    }

    /**
     * Candidate for an image already on disk; with filePath set, save and share reuse that file
     * until needsSave is set.
     */
    public ImageCandidate(Bitmap bitmap, String file) {
        super(null, bitmap, true);
        this.filePath = file;
        initialize();
    }

    private void initialize() {
        // Keeps the caller's bitmap as sourceBitmap and replaces the shown bitmap with a
        // downsampled copy, which may be the same object when no resize is needed.
        bitmap = resizeForDisplay(sourceBitmap = bitmap);

        if (AppSettings2.getInstance().getScreenshotFormat().equals("PNG")) {
            extension = ".png";
            compressFormat = Bitmap.CompressFormat.PNG;
        }

        index = sourceBitmap.hashCode();
    }

    // Downsamples a bitmap whose long side exceeds the display so it stays within the texture size limit
    private Bitmap resizeForDisplay(Bitmap originalBitmap) {
        try {
            // Starts by assuming portrait; the swap below makes longSide the larger dimension and
            // lowers the cap to 8192 for landscape images, while portrait keeps 16384.
            long longSide = originalBitmap.getHeight();
            long shortSide = originalBitmap.getWidth();

            int maxTextureSize;
            if (longSide < shortSide) {
                longSide = originalBitmap.getWidth();
                shortSide = originalBitmap.getHeight();
                maxTextureSize = 8192;
            } else {
                maxTextureSize = 16384;
            }

            // Only images whose long side exceeds the display height are resized; smaller ones
            // fall through and are returned as is.
            if (longSide > DisplayUtil.getDisplayInfo(FooApp.context).height) {
                long textureMax = AndroidUtils.getMaxTextureSize();
                // Integer division happens before the multiply: with a texture limit of 4096 and a
                // short side of 1080, 4096 / 1080 is 3 and the target becomes 12288, which the
                // portrait cap of 16384 leaves alone.
                int targetSize = (int) (textureMax / shortSide * textureMax);
                LogUtil.logError("ImageCandidateData", "resizeShownBitmap textureSize " + textureMax + ", targetSize " + targetSize);
                if (targetSize > maxTextureSize) {
                    targetSize = maxTextureSize;
                    LogUtil.logError("ImageCandidateData", "resizeShownBitmap reset targetSize " + targetSize);
                }

                // calcInSampleSize turns the target into a sampling factor; a factor of 1 means no
                // reduction, so the original is kept.
                int sampleSize = ImageUtils.calcInSampleSize(originalBitmap.getWidth(), originalBitmap.getHeight(), targetSize);
                if (sampleSize > 1) {
                    LogUtil.logError("ImageCandidateData", "resizefshownbitmap sample " + sampleSize);
                    Bitmap resample = ImageUtils.resampleJpeg(originalBitmap, sampleSize);
                    return resample;
                }
            }

            LogUtil.logError("ImageCandidateData", "resizefshownbitmap return original, longSize " + longSide);
        } catch (Exception e) {
        }

        // Any failure while measuring or resampling also falls back to the original bitmap.
        return originalBitmap;
    }

    /**
     * Writes the export bitmap to a new file under the share directory when none exists or
     * needsSave is set, records it in filePath, then posts action on the main thread; on failure a
     * toast is shown and action is not run.
     */
    public void saveThen(Runnable action) {
        FooApp.mainHandler.postDelayed(waitingTask, delayMs);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap exportBmp = getExportBitmap();

                OutputStream stream = null;
                try {
                    if (AndroidUtils.isEmpty(filePath) || needsSave) {
                        FileUtils.ensureNoMediaFile();
                        FileUtils.deleteMediaImages();
                        String newFilePath = createFilePath();

                        stream = LocalFile.fromPath(newFilePath).openOutputStream2(null);
                        // Quality 98 applies to JPEG; PNG encoding is lossless and ignores it.
                        exportBmp.compress(compressFormat, 98, stream);
                        stream.close();
                        stream = null;
                        // filePath changes only after the stream closes without error, so a failed
                        // write leaves the earlier path in place.
                        filePath = newFilePath;
                    }
                    // Cancels the pending waiting toast; if the write took longer than delayMs the
                    // toast has already shown.
                    FooApp.mainHandler.removeCallbacks(waitingTask);
                    if (action != null) {
                        FooApp.mainHandler.post(action);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
                } finally {
                    // Non-null only when an exception left the stream open, since the normal path
                    // nulls it after closing.
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Posted with delayMs before each background write and removed when the write finishes, so the
     * waiting toast appears only for slow writes.
     */
    private Runnable waitingTask = new Runnable() {
        @Override
        public void run() {
            ToastUtils.show(StringResources.msg_waiting, Toast.LENGTH_SHORT);
        }
    };

    /**
     * Optional view that updateBitmap refreshes so it shows the edited image.
     */
    private ImageView imageView = null;

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    /**
     * Takes an edited display bitmap and optionally a stroke path with its paint and a mask path,
     * both in display coordinates; strokes are painted onto sourceBitmap and the mask is applied
     * to it through clipByPath with transparent as the fill colour. Paths are transformed in
     * place, so the caller's Path objects end up in source coordinates.
     */
    public void updateBitmap(Bitmap bitmap, Path path, Paint paint, Path maskPath, boolean replaceSource) {
        if (bitmap == null) {
            return;
        }

        this.bitmap = bitmap;
        float widthRatio = 0;
        Matrix recognizeMatrix = null;
        if (path != null && paint != null) {
            Canvas canvas = new Canvas(sourceBitmap);

            // Float division keeps the fraction. 1080 / 540 gives 2, and 1080 / 720 gives 1.5,
            // so in that case the path is scaled by 1.5.
            widthRatio = (float) sourceBitmap.getWidth() / bitmap.getWidth();
            // Scaling happens only when the source is wider than the display copy; with a ratio of
            // 1 or less the path is drawn unscaled.
            if (widthRatio > 1) {
                recognizeMatrix = new Matrix();
                recognizeMatrix.setScale(widthRatio, widthRatio);
                path.transform(recognizeMatrix);
                LogUtil.logError("ImageCandidateData", "##############updateBitmap scale " + widthRatio);
            }
            canvas.drawPath(path, paint);
        }

        if (maskPath != null) {
            // Reuses the stroke scale, so the mask is scaled only when a stroke path and paint
            // were also given.
            if (recognizeMatrix != null) {
                maskPath.transform(recognizeMatrix);
            }
            ImageUtils.clipByPath(sourceBitmap, maskPath, Color.TRANSPARENT);
        }

        // Set after any edit, even one that carried no paths.
        this.checked = true;
        if (this.adapter != null && this.adapter instanceof OCRTextResultAdapter) {
            ((OCRTextResultAdapter) this.adapter).setThumbnail(bitmap);
        }
        if (this.imageView != null) {
            this.imageView.setImageBitmap(bitmap);
        }
        // When replaceSource is set, the edited bitmap becomes the source; an existing watermarked
        // copy either aliases it when the edit flag is on or is rebuilt from it, and the cached
        // resized copy is dropped so getResizedBitmap recomputes it.
        if (replaceSource) {
            sourceBitmap = bitmap;
            if (filteredBitmap != null) {
                if (WatermarkHelper.isImageEditEnabled()) {
                    filteredBitmap = sourceBitmap;
                } else {
                    applyWatermark();
                }
            }
            resizedBitmap = null;
        }
    }

    /**
     * Watermarked copy of sourceBitmap, or null when no watermark has been applied.
     */
    private Bitmap filteredBitmap = null;
    /**
     * Lazily built display-size copy of filteredBitmap; cleared when the source is replaced.
     */
    private Bitmap resizedBitmap = null;
    /**
     * Full-resolution bitmap used for drawing and saving; public, so other code can read or swap
     * it directly.
     */
    public Bitmap sourceBitmap = null;

    @Override
    public Bitmap getBitmap() {
        // With a watermark and the preview flag on, the display gets the downsampled watermarked
        // copy; otherwise it gets the downsampled original made in initialize.
        if (filteredBitmap != null && WatermarkHelper.isImagePreviewEnabled()) {
            return getResizedBitmap();
        } else {
            LogUtil.logError("ImageCandidateData", "getShownBitmap orgbitmap " + getOriginalBitmap().getWidth() + ", " + getOriginalBitmap().getHeight());
            return bitmap;
        }
    }

    /**
     * Does nothing unless the candidate is visible and has a display bitmap. Unlike saveThen, a
     * freshly written share file is not stored in filePath, so each share of an unsaved candidate
     * writes a new file.
     */
    @Override
    public void search(final boolean chooseAppToShare) {
        if (visible && bitmap != null) {

            FooApp.mainHandler.postDelayed(waitingTask, delayMs);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    OutputStream outputStream = null;
                    Bitmap exportBmp = getExportBitmap();
                    try {
                        String tmpFilePath;
                        if (AndroidUtils.isEmpty(filePath) || needsSave) {
                            FileUtils.ensureNoMediaFile();
                            FileUtils.deleteMediaImages();
                            tmpFilePath = createFilePath();

                            outputStream = LocalFile.fromPath(tmpFilePath).openOutputStream2(null);
                            exportBmp.compress(compressFormat, 98, outputStream);
                            outputStream.close();
                            outputStream = null;
                        } else {
                            tmpFilePath = filePath;
                        }

                        FooApp.mainHandler.removeCallbacks(waitingTask);
                        // The share chooser is started on the main thread, with chooseAppToShare
                        // passed straight through.
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ShareUtils.shareFileVia(tmpFilePath, true, ResourceUtil.getString(StringResources.action_share_via), chooseAppToShare, null);
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Path of the last file recorded for this candidate, or null; save and share reuse it unless
     * needsSave is true.
     */
    public String filePath = null;
    /**
     * Forces the next save or share to write a fresh file even though filePath is set;
     * saveImageInternal clears it after a successful write.
     */
    public boolean needsSave = false;

    /**
     * Rebuilds filteredBitmap from sourceBitmap after clearing the helper's cache; the source-app
     * watermark is used only when that setting is on and a current app is known. Always returns
     * true.
     */
    public boolean applyWatermark() {
        WatermarkHelper.getInstance().clearCache();

        if (AppSettings2.getInstance().getBoolean("watermark_current_app", false) && FooApp.currentAppAvailable) {
            filteredBitmap = WatermarkHelper.getInstance().addSourceWatermark(sourceBitmap);
        } else {
            filteredBitmap = WatermarkHelper.getInstance().addImageWatermark(sourceBitmap);
        }

        return true;
    }

    /**
     * Bitmap offered for editing, chosen like the others but by the edit flag.
     */
    public Bitmap getEditBitmap() {
        if (filteredBitmap != null && WatermarkHelper.isImageEditEnabled()) {
            return filteredBitmap;
        }
        return sourceBitmap;
    }

    public Bitmap getOriginalBitmap() {
        return sourceBitmap;
    }

    /**
     * Returns the current file's name, or a fresh Screenshot_ name that is not stored and changes
     * each second.
     */
    public String getFileName() {
        if (!AndroidUtils.isEmpty(filePath)) {
            return PathUtils2.getName(filePath);
        } else {
            return "Screenshot_" + createTimestamp() + extension;
        }
    }

    /**
     * Reuses filePath when it exists and needsSave is false; otherwise builds a name in the share
     * directory from the current millisecond count plus the extension.
     */
    public String createFilePath() {
        if (!AndroidUtils.isEmpty(filePath) && !needsSave) {
            return filePath;
        } else {
            return StoragePaths.imageShareDir + "/" + System.currentTimeMillis() + extension;
        }
    }

    /**
     * Call only when filteredBitmap is set, as getBitmap does; the result is cached until
     * updateBitmap replaces the source.
     */
    public Bitmap getResizedBitmap() {
        if (resizedBitmap == null) {
            resizedBitmap = resizeForDisplay(filteredBitmap);
        }

        return resizedBitmap;
    }

    /**
     * Saves to the configured screenshot location.
     */
    public void saveImage(Runnable action, boolean showSuccessMessage, String customName) {
        saveImageAs(action, showSuccessMessage, customName, null);
    }

    /**
     * A non-null saveDirectory overrides the configured location.
     */
    public void saveImageAs(Runnable action, boolean showSuccessMessage, String customName, String saveDirectory) {
        saveImageInternal(action, showSuccessMessage, customName, saveDirectory, false);
    }

    /**
     * Saves the preview bitmap to a folder and registers it with the media scanner;
     * copyToClipboard puts the scanned content URI on the clipboard. action is posted after the
     * write attempt whether it succeeded or failed, but not after the early returns before the
     * write.
     */
    public void saveImageInternal(final Runnable action, final boolean showSuccessMessage, final String customName, final String saveDirectory, boolean copyToClipboard) {

        // When the all-files access prompt is shown the save is abandoned and action is not run.
        if (StoragePermissionUtil.promptAllFilesAccess(FooApp.uiCreator, null, null)) {
            return;
        }

        // Fast path: a file already written, with no new name, directory or pending change, is
        // reported and its action run without writing again; if that file has gone missing it is
        // written anew.
        if (saveDirectory == null && !AndroidUtils.isEmpty(filePath) && !needsSave && AndroidUtils.isEmpty(customName)) {
            if (FileUtils.fileExists(filePath)) {
                if (showSuccessMessage) {
                    ToastUtils.show(FooApp.context.getString(StringResources.file_create_success, filePath), Toast.LENGTH_SHORT);
                }
                if (action != null) {
                    FooApp.mainHandler.post(action);
                }
                return;
            }
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap exportBmp = getPreviewBitmap();
                // Returns before the try, so action is not posted.
                if (exportBmp == null) {
                    return;
                }

                // Uses the s_shot_location preference, falling back to the default save directory,
                // unless saveDirectory was given; storage volumes are refreshed only for
                // non-default locations.
                String savePathString = saveDirectory == null ? AppSettings2.getInstance().getStringPref("s_shot_location", PathUtils2.getDefaultSaveDir()) : saveDirectory;
                if (!PathUtils2.isSamePath(savePathString, PathUtils2.getDefaultSaveDir())) {
                    DocumentRWUtil.updateStorageVolumes();
                    DocumentRWUtil.updateStorageVolumes();
                }

                // A path on no known mount is rejected with a toast naming it.
                if (PathUtils2.findMountRoot(savePathString) == null) {
                    ToastUtils.show(ResourceUtil.getString(StringResources.setting_def_save_location) + "," + ResourceUtil.getString(StringResources.file_no_exist) + ":" + savePathString, Toast.LENGTH_LONG);
                    return;
                }

                // The trailing slash lets the file name be appended directly below.
                savePathString = PathUtils2.withTrailingSlash(savePathString);
                if (!FileUtils.ensureDirectory(savePathString)) {
                    ToastUtils.show(ResourceUtil.getString(StringResources.setting_def_save_location) + "," + ResourceUtil.getString(StringResources.file_no_exist) + ":" + savePathString, Toast.LENGTH_LONG);
                    return;
                }

                // The waiting toast is scheduled only once the folder is known to be usable.
                FooApp.mainHandler.postDelayed(waitingTask, delayMs);

                OutputStream outputStream = null;
                try {
                    // A custom name replaces the Screenshot_ timestamp; the extension is always
                    // appended, so a customName of "scan" becomes "scan.jpg" in JPEG mode.
                    final String newFileName = AndroidUtils.isEmpty(customName) ? "Screenshot_" + createTimestamp() : customName;
                    final String newFilePath = savePathString + newFileName + extension;

                    LocalFile localFile = LocalFile.fromPath(newFilePath);
                    outputStream = localFile.openOutputStream2(null);

                    exportBmp.compress(compressFormat, 98, outputStream);
                    outputStream.flush();
                    outputStream.close();
                    outputStream = null;

                    // A custom name acts as a rename: the previous file at another path is
                    // deleted, and a failed delete is ignored.
                    if (!AndroidUtils.isEmpty(customName) && !AndroidUtils.isEmpty(filePath) && !PathUtils2.isSamePath(newFilePath, filePath)) {
                        try {
                            LocalFile.fromPath(filePath).deleteQuietly();
                        } catch (Exception e) {
                        }
                    }

                    // State and the success toast are updated only after flush and close succeed.
                    filePath = newFilePath;
                    needsSave = false;

                    FooApp.mainHandler.removeCallbacks(waitingTask);
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (showSuccessMessage) {
                                ToastUtils.show(FooApp.context.getString(StringResources.file_create_success, newFilePath), Toast.LENGTH_SHORT);
                            }
                        }
                    });

                    // Three scans follow: the app's own scanner for media paths, the scan
                    // broadcast, and MediaScannerConnection, whose callback supplies the content
                    // URI.
                    if (PathUtils2.isMediaPath(localFile.getIdentifier())) {
                        try {
                            FileScanner.scan(localFile.getIdentifier());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    FooApp.context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(newFilePath))));

                    MediaScannerConnection.scanFile(FooApp.context, new String[]{localFile.getIdentifier()},
                            new String[]{FileTypes.getMimeType(localFile.getTitle2())},
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(final String pathName, Uri uri) {
                                    LogUtil.logError("ImageCandidateData", "onScanCompleted " + pathName + ", uri " + uri);
                                    FileLogger.log("onScanCompleted " + pathName + ", uri " + uri);

                                    try {
                                        // The scanned path is handed to the widget helper under
                                        // item 102, and the URI is copied to the clipboard when
                                        // copyToClipboard was set; errors here are only logged.
                                        TypedMap data = new TypedMap();
                                        data.putValue("url", pathName);
                                        FooApp.WebWidgetHelper.setItemData(102, data);
                                        if (copyToClipboard) {
                                            ClipboardManager clipboard = (ClipboardManager) FooApp.context.getSystemService(FooApp.context.CLIPBOARD_SERVICE);
                                            LogUtil.logError("ImageCandidateData", "add to clipboard url:" + uri);
                                            ClipData clip = ClipData.newUri(FooApp.context.getContentResolver(), "Image", uri);
                                            clipboard.setPrimaryClip(clip);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Runs on every path through the try, so callers get action even after a
                    // failed write.
                    if (action != null) {
                        FooApp.mainHandler.post(action);
                    }
                }
            }
        }).start();
    }
}
