/*
 * Confirms a move by showing a preview of the file names, the source and destination paths, and
 * the counts and total size of what is being moved. setFiles must come before show, because show
 * builds a CountTask over that list and updateProgress reads its first element. The counts are
 * filled in from the running task, at most about once every 800 ms while progress arrives and once
 * more when it finishes or stops. Dismissing the dialog stops the task.
 */
package app.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import callback.DismissListener2;

import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.modules.fs.ui.widget.WidgetFileContains;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskProgress;
import com.galnono.android.task.TaskProgressListener;
import com.galnono.android.task.TaskStatusListener;

import app.backup.FileActions;
import app.model.TaskContext;
import app.task.CountTask;
import app.task.FolderStats;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.FileUtils;
import app.media.MediaStoreFile;

import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class MoveConfirmDialog extends StandardDialog {
    TextView nameText;
    TextView sizeText;
    TextView fromText;
    TextView toText;

    /**
     * Shows folder, file, picture, music and video counts from the task result.
     */
    private WidgetFileContains contentsView;
    /**
     * Created anew on each show and null before that, so a dismiss before show stops nothing.
     */
    private CountTask task;
    private List files;

    public MoveConfirmDialog(Context context, String title, TaskContext taskContext) {
        super(context, title, taskContext);
        View bodyView = ThemeLayoutInflater.from(context).inflate(R.layout.dialog_move_confirm, null);
        setBodyView(bodyView);
        nameText = bodyView.findViewById(R.id.property_type_text);
        sizeText = bodyView.findViewById(R.id.property_type_size);
        fromText = bodyView.findViewById(R.id.property_type_from);
        toText = bodyView.findViewById(R.id.property_type_to);
        contentsView = bodyView.findViewById(R.id.v_file_contains);
        // Child views are bound before setCounts can be called on them.
        contentsView.bindViews();

        setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                // Stops the background count when the dialog closes, so it does not go on scanning
                // for a dialog no one sees.
                cancelTask();
            }
        });
    }

    private void cancelTask() {
        if (task != null) {
            task.stop();
        }
    }

    private void updateProgress() {
        if (task != null) {
            // View updates are posted to the main thread, because this method is called from the
            // task's listener callbacks.
            AndroidUtils.postToMain(new Runnable() {
                @Override
                public void run() {
                    FolderStats result = task.getResult();
                    contentsView.setCounts(result.dirCount, result.fileCount, result.pictureCount, result.musicCount, result.videoCount);
                    // Only the first file decides whether a zero folder count is shown; a
                    // MediaStoreFile list hides it.
                    boolean showZero = !(files.get(0) instanceof MediaStoreFile);
                    contentsView.setShowZeroFolder(showZero);
                    // A negative total size is shown as "N/A" rather than formatted.
                    sizeText.setText(result.totalSize < 0 ? "N/A" : FileUtils.formatSize(result.totalSize));
                }
            });
        }
    }

    public void setFiles(List files) {
        this.files = files;
        // The preview of names is built with a limit argument of 6.
        String contains = FileActions.joinNamesPreview(files, 6);
        nameText.setText(contains);
    }

    public void setPaths(String from, String to) {
        fromText.setText(from);
        toText.setText(to);
    }

    @Override
    public void show() {
        super.show();
        task = new CountTask(files);
        // Per-type counting fills the picture, music and video figures that contentsView shows.
        task.setCountByType(true);
        task.addProgressListener(new TaskProgressListener() {
            long lastUpdate = 0;

            @Override
            public void onProgress(BaseTask task, TaskProgress progress) {
                // Throttle UI updates while counting
                long now = System.currentTimeMillis();
                // lastUpdate starts at 0, so the first progress event always updates. After that,
                // an event 500 ms after the last update is dropped and one 900 ms after it is
                // shown.
                if (now - lastUpdate > 800) {
                    lastUpdate = now;
                    updateProgress();
                }
            }
        });
        task.addTaskStatusChangeListener(new TaskStatusListener() {
            @Override
            public void onTaskStatusChanged(BaseTask task, int oldStatus, int newStatus) {
                // A final update on finish or stopping shows the end totals even when the last
                // progress event was throttled.
                if (newStatus == BaseTask.TASK_STATUS_FINISH || newStatus == BaseTask.TASK_STATUS_STOPPING) {
                    updateProgress();
                }
            }
        });
        // Listeners are attached before start, so no early progress or status change is missed.
        task.start();
    }
}
