package app.task;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;

import java.io.File;
import java.io.OutputStream;

import app.dialogs.TaskProgressDialog;
import app.item.FileItem2;
import app.media3.GifEncoder;
import app.media3.ScreenSize;
import app.model.TaskContext;
import app.talretro.StringIds;
import app.util2.FileUtils;
import app.util2.ImageUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import ftpserver.session.TransferProgress;

/**
 * Makes a GIF of a video clip: every frame between startMs and endMs at the "video_to_gif_fps"
 * rate, scaled to the screen width like VideoGifCreateTask, saved under getGifPath().
 */
public class VideoGifTask extends GifTask {
    private final File video;
    private final long startMs, endMs;
    private String outputPath = null;
    private volatile boolean stopped = false;
    private TaskProgressDialog progressDialog = null;
    private final TransferProgress progress = new TransferProgress();

    public VideoGifTask(File video, long startMs, long endMs, TaskContext taskContext) {
        super(taskContext);
        this.video = video;
        this.startMs = startMs;
        this.endMs = endMs;
    }

    @Override
    public String getSourcePath() {
        return outputPath;
    }

    @Override
    public String getRunningTitle() {
        return ResourceUtil.getString(StringIds.saving_file_msg);
    }

    @Override
    public String getSuccessTitle() {
        return ResourceUtil.getFormattedString(StringIds.file_create_success, "Gif");
    }

    @Override
    public int getTaskType() {
        return TASK_TYPE_GIT_CREATE;
    }

    @Override
    public void createProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new TaskProgressDialog(FooApp.context, this, getUiCreator());
            progressDialog.setTextMode(true);
        }
    }

    @Override
    public void showProgressDialog(boolean waitingForCpu) {
        createProgressDialog();
        progressDialog.requestRefresh(waitingForCpu);
    }

    @Override
    public void hideProgressDialog() {
        if (progressDialog != null)
            progressDialog.hide();
    }

    @Override
    public boolean isProgressDialogShown() {
        return progressDialog != null && progressDialog.isShowing();
    }

    @Override
    protected void onStop() {
        stopped = true;
    }

    @Override
    protected boolean task() {
        int fps = Math.max(1, AppSettings2.getInstance().getVideoToGifFps());
        long stepMs = 1000 / fps;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        OutputStream out = null;
        GifEncoder encoder = null;
        try {
            retriever.setDataSource(video.getAbsolutePath());
            long end = endMs > startMs ? endMs : Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            progress.progress = 2;
            progress.totalBytes = Math.max(1, (end - startMs) / stepMs + 1);
            progress.readable = false;
            progress.writable = false;
            onProgress(progress);
            int width = 0, height = 0;
            for (long t = startMs; t <= end && !stopped; t += stepMs) {
                // option 3 is the exact frame, 2 the closest sync frame
                Bitmap bm = retriever.getFrameAtTime(t * 1000, 3);
                if (bm == null)
                    bm = retriever.getFrameAtTime(t * 1000, 2);
                if (bm != null) {
                    if (encoder == null) {
                        width = ScreenSize.currentSize().width;
                        height = (int) ((float) bm.getHeight() / bm.getWidth() * width);
                        outputPath = getGifPath();
                        if (!FileUtils.ensureDirectory(PathUtils2.getParentPath(outputPath)))
                            return false;
                        out = FileItem2.create(outputPath).openOutputStream2(null);
                        encoder = new GifEncoder();
                        encoder.setRepeat(0);
                        encoder.setDelay((int) stepMs);
                        encoder.setSize(width, height);
                        encoder.start(out);
                    }
                    Bitmap b = ImageUtils.scaleToFit(bm, width, height);
                    encoder.addFrame(b);
                    b.recycle();
                    if (b != bm)
                        bm.recycle();
                }
                progress.doneBytes++;
                onProgress(progress);
            }
            if (encoder == null || stopped)
                return false;
            encoder.finish();
            out.close();
            out = null;
            if (PathUtils2.isLocalPath(outputPath))
                FooApp.context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(outputPath))));
            ToastUtils.show(getSuccessTitle() + ": " + outputPath, Toast.LENGTH_LONG);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                    // a stopped or failed GIF is not kept
                    FileItem2.create(outputPath).deleteQuietly();
                }
                retriever.release();
            } catch (Exception e) {
            }
        }
    }
}
