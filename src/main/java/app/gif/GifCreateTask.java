/*
 * Builds an animated GIF from a list of display items as a background task and writes it to a
 * timestamped file in the configured save folder. The constructor sets up the encoder with the
 * shared frame delay. task() then resolves the path, makes sure the folder exists, streams each
 * frame into the encoder while reporting per-frame progress, finishes the encoder and asks the
 * media scanner to index local files. Subclasses can change a frame's bitmap or delay by
 * overriding getFrameBitmap and getFrameDelay. The progress dialog is created lazily on the first
 * showProgressDialog call and reused afterwards.
 */
package app.gif;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.ui.FooUiCreator;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.task.TaskResult;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import app.dialogs.TaskProgressDialog;
import app.item.FileItem2;
import app.media3.GifEncoder;
import app.source.LocalFile;
import app.task.GifTask;
import app.util2.DisplayItem;
import app.util2.FileLogger;
import app.util2.FileUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import ftpserver.session.TransferProgress;

public class GifCreateTask extends GifTask {
    private TaskProgressDialog progressDialog = null;
    private TransferProgress progress = new TransferProgress();
    private String gifPath = null;
    private int width = 0;
    private int height = 0;
    private FooUiCreator parentWindow = null;

    /**
     * The name is "Gif_" plus a 14-digit timestamp and ".gif". The folder comes from the
     * "s_shot_location" preference, falling back to the default save folder. A trailing slash is
     * forced so that plain concatenation gives a valid path.
     */
    public static String getGifPath() {
        String filename = "Gif_" + getTimestamp() + ".gif";
        String dir = AppSettings2.getInstance().getStringPref("s_shot_location", PathUtils2.getDefaultSaveDir());
        dir = PathUtils2.withTrailingSlash(dir);
        return dir + filename;
    }

    /**
     * Values below 10 get a leading zero, so 7 becomes "07"; larger values, including the
     * four-digit year, pass through unchanged.
     */
    private static String padTwoDigits(int n) {
        return (n < 10 ? "0" : "") + n;
    }

    /**
     * Calendar.MONTH is zero-based, so a MONTH of 2 is written as "03". The result has the form
     * yyyyMMddHHmmss and only resolves to the second, so two calls within the same second give the
     * same name.
     */
    private static String getTimestamp() {
        GregorianCalendar gc = new GregorianCalendar();
        return padTwoDigits(gc.get(Calendar.YEAR))
                + padTwoDigits(gc.get(Calendar.MONTH) + 1)
                + padTwoDigits(gc.get(Calendar.DATE))
                + padTwoDigits(gc.get(Calendar.HOUR_OF_DAY))
                + padTwoDigits(gc.get(Calendar.MINUTE))
                + padTwoDigits(gc.get(Calendar.SECOND));
    }

    /**
     * A raw list whose elements task() casts to DisplayItem.
     */
    private List frames;
    protected GifEncoder encoder;

    /**
     * The delay given here applies to every frame unless getFrameDelay returns a positive value.
     * If width or height is 0, the encoder size is never set and frames are not offset.
     */
    public GifCreateTask(List frames, int delay, int width, int height, FooUiCreator parentWindow) {
        super(parentWindow);
        this.frames = frames;
        encoder = new GifEncoder();
        encoder.setRepeat(0);
        encoder.setDelay(delay);

        this.width = width;
        this.height = height;
        this.parentWindow = parentWindow;
    }

    @Override
    public void createProgressDialog() {
        // Built once and kept. showProgressDialog calls this first, so progressDialog is non-null
        // by the time it is used there.
        if (progressDialog == null) {
            StandardDialog dialog = new StandardDialog(FooApp.context, null, parentWindow);
            dialog.setEnableOutsideDismiss(true);
            progressDialog = new TaskProgressDialog(FooApp.context, this, dialog, parentWindow);
            progressDialog.setTextMode(true);
        }
    }

    @Override
    public String getSourcePath() {
        // Stays null until task() has computed the path.
        return gifPath;
    }

    /**
     * Returning -1 keeps the delay given to the constructor. Only a positive value calls setDelay,
     * and that happens before the frame is added.
     */
    protected long getFrameDelay(DisplayItem f) {
        return -1;
    }

    /**
     * If this returns null, the frame is skipped but still counted as done in the progress.
     */
    protected Bitmap getFrameBitmap(DisplayItem f) {
        return f.bitmap;
    }

    @Override
    public String getRunningTitle() {
        return ResourceUtil.getString(R.string.saving_file_msg);
    }

    @Override
    public String getSuccessTitle() {
        return ResourceUtil.getFormattedString(R.string.file_create_success, "Gif");
    }

    @Override
    public int getTaskType() {
        return TASK_TYPE_GIT_CREATE;
    }


    @Override
    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.hide();
        }
    }

    @Override
    public boolean isProgressDialogShown() {
        return progressDialog != null && progressDialog.isShowing();
    }

    @Override
    public void showProgressDialog(boolean show) {
        // Creating first guarantees that requestRefresh never runs on a null dialog.
        createProgressDialog();
        progressDialog.requestRefresh(show);
    }

    /**
     * Returns false on a missing folder, on any Exception and on running out of memory; the stream
     * opened here is always closed in the finally block.
     */
    @Override
    protected boolean task() {
        OutputStream os = null;
        try {
            progress.progress = 2;
            // Progress is counted in frames, not bytes: totalBytes is the frame count and
            // doneBytes rises by one per frame.
            progress.totalBytes = frames.size();
            progress.readable = false;
            progress.writable = false;


            // The path is fixed when the task runs, not when it is constructed, so getSourcePath
            // reflects the run.
            gifPath = GifCreateTask.getGifPath();
            String dir = PathUtils2.getParentPath(gifPath);
            // If the folder cannot be created, the task records an error result with code 10000
            // and the folder in the message, then stops before opening any file.
            if (!FileUtils.ensureDirectory(dir)) {
                String msg = ResourceUtil.getString(R.string.setting_def_save_location) + "," + ResourceUtil.getString(R.string.file_no_exist) + ":" + dir;
                setTaskResult(10000, new TaskResult.ErrorResult(msg, null));
                FileLogger.log(msg);
                return false;
            }

            FileItem2 fi = FileItem2.create(gifPath);
            os = fi.openOutputStream2(null);
            encoder.start(os);
            // The size is applied only when both dimensions are positive; otherwise it is left to
            // the encoder.
            if (width > 0 && height > 0) {
                encoder.setSize(width, height);
            }

            for (Iterator iterator = frames.iterator(); iterator.hasNext(); ) {
                DisplayItem f = (DisplayItem) iterator.next();
                Bitmap bmp = getFrameBitmap(f);
                int x = 0;
                int y = 0;
                if (bmp != null) {

                    if (width > 0 && height > 0) {
                        // These centering offsets appear only in the log line. For example, width
                        // 400 and a 300-pixel-wide bitmap give x = 200 - 150 = 50.
                        x = width / 2 - bmp.getWidth() / 2;
                        y = height / 2 - bmp.getHeight() / 2;
                    }
                    LogUtil.logError("GifCreateTask", "###########add frame x " + x + ", y " + y + ", w " + width + ", h " + height + ", imageW " + bmp.getWidth() + ", imageH " + bmp.getHeight());
                    long delay = getFrameDelay(f);
                    if (delay > 0)
                        encoder.setDelay((int) delay);
                    encoder.addFrame(bmp);
                }
                // The counter advances even when the bitmap is null, so doneBytes always reaches
                // totalBytes when the loop completes.
                progress.doneBytes++;
                onProgress(progress);
            }

            // Must run after the last addFrame and before the stream is closed in finally.
            encoder.finish();

            // notify media scanner to scan file
            if (fi instanceof LocalFile) {
                ((LocalFile) fi).notifyDeleted();
                // The broadcast carries a file URI built from the item's identifier, so it is sent
                // only for LocalFile items.
                Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(fi.getIdentifier())));
                FooApp.context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logException(e);
            return false;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            FileLogger.logException(e);
            ToastUtils.show(R.string.low_memory, Toast.LENGTH_LONG);
            return false;
        } finally {
            // A failure on close is only printed and does not change the task's return value.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }
}
