/*
 * Builds a dialog asking what to do when a copy target already exists, and reports the choice
 * through OverwriteCallback together with the state of an apply-to-all checkbox. The constructor
 * wires up the buttons and, when the source is a single file, fills in source and destination
 * details side by side. show, dismiss and isShowing pass straight through to the wrapped
 * StandardDialog.
 */
package fileoverwrite;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galnono.android.dialog.StandardDialog;

import app.model.TaskContext;
import app.permission.FileOverwriteTask;
import app.theme.ThemeLayoutInflater;
import app.util2.DateUtils;
import app.util2.FileUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FileOverwriteDialog {
    CheckBox applyToAllBox;
    Context context;
    View contentView;
    StandardDialog dialog = null;
    TaskContext fileTask;
    OverwriteCallback callback;
    /**
     * Result codes passed as the first argument of OverwriteCallback.onResult.
     */
    public static int RESULT_OVERWRITE = 1;
    public static int RESULT_SKIP = 2;
    public static int RESULT_RENAME = 3;
    public static int RESULT_CANCEL = 4;

    /**
     * The message names the destination through task.rightCallback, so that field must be set.
     * leftCallback may be null, in which case the file details stay hidden.
     */
    public FileOverwriteDialog(Context context, TaskContext fileTask, final FileOverwriteTask task, final OverwriteCallback callback) {
        this.context = context;
        this.fileTask = fileTask;
        this.contentView = ThemeLayoutInflater.from(context).inflate(R.layout.file_overwrite_option, null);
        this.callback = callback;
        TextView messageTextView = (TextView) this.contentView.findViewById(R.id.message);
        this.applyToAllBox = (CheckBox) this.contentView.findViewById(R.id.cbxApplyToAll);
        messageTextView.setText(context.getString(StringResources.file_exists_overwrite_prompt_message, new Object[]{task.rightCallback.getTitle2()}));
        this.dialog = new StandardDialog(context, ResourceUtil.getString(StringResources.action_overwrite), this.contentView, fileTask);
        this.dialog.setPositiveButton(StringResources.action_overwrite, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button closes the dialog first and then reports its own code along with the
                // checkbox state.
                FileOverwriteDialog.this.dismiss();
                callback.onResult(FileOverwriteDialog.RESULT_OVERWRITE, FileOverwriteDialog.this.applyToAllBox.isChecked());
            }
        });
        this.dialog.setNegativeButton(StringResources.action_skip, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileOverwriteDialog.this.dismiss();
                callback.onResult(FileOverwriteDialog.RESULT_SKIP, FileOverwriteDialog.this.applyToAllBox.isChecked());
            }
        });
        // Details are filled in only when a source is present and it is not a directory.
        if (!(task.leftCallback == null || task.leftCallback.isDirectory2())) {
            fillFileInfo(task);
        }
        if (task.autoClose) {
            // Rename is offered only when the task's autoClose flag is set.
            this.dialog.setMiddleButton(StringResources.action_rename, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileOverwriteDialog.this.dismiss();
                    callback.onResult(FileOverwriteDialog.RESULT_RENAME, FileOverwriteDialog.this.applyToAllBox.isChecked());
                }
            });
        }
        // The dialog is marked non-cancelable; the buttons are the only paths here that call the
        // callback.
        this.dialog.setCancelable(false);
    }

    private void fillFileInfo(FileOverwriteTask task) {
        this.contentView.findViewById(R.id.v_source).setVisibility(View.VISIBLE);
        this.contentView.findViewById(R.id.v_dest).setVisibility(View.VISIBLE);
        ((TextView) this.contentView.findViewById(R.id.source_path)).setText(task.leftCallback.getLocation());
        ((TextView) this.contentView.findViewById(R.id.source_size)).setText(FileUtils.formatSize(task.leftCallback.getSize()));
        ((TextView) this.contentView.findViewById(R.id.source_last_modified)).setText(DateUtils.formatDateTime(task.leftCallback.getLastModified()));
        TextView sourceNerVw = (TextView) this.contentView.findViewById(R.id.source_newer);
        sourceNerVw.setText("(" + ResourceUtil.getString(StringResources.fileobject_newer) + ")");
        ((TextView) this.contentView.findViewById(R.id.dest_path)).setText(task.rightCallback.getLocation());
        ((TextView) this.contentView.findViewById(R.id.dest_size)).setText(FileUtils.formatSize(task.rightCallback.getSize()));
        ((TextView) this.contentView.findViewById(R.id.dest_last_modified)).setText(DateUtils.formatDateTime(task.rightCallback.getLastModified()));
        TextView destNewerView = (TextView) this.contentView.findViewById(R.id.dest_newer);
        destNewerView.setText("(" + ResourceUtil.getString(StringResources.fileobject_newer) + ")");
        // Only a strictly later source time marks the source as newer. Equal times put the marker
        // beside the destination, for example when both files were modified in the same
        // millisecond.
        if (task.leftCallback.getLastModified() > task.rightCallback.getLastModified()) {
            sourceNerVw.setVisibility(View.VISIBLE);
            destNewerView.setVisibility(View.INVISIBLE);
            return;
        }
        sourceNerVw.setVisibility(View.INVISIBLE);
        destNewerView.setVisibility(View.VISIBLE);
    }

    public void dismiss() {
        this.dialog.dismiss();
    }

    public boolean isShowing() {
        // Reports the wrapped dialog's isShown result.
        return this.dialog.isShown();
    }

    public void show() {
        this.dialog.show();
    }

    public interface OverwriteCallback {
        void onResult(int result, boolean applyToAll);
    }
}
