/*
 * Builds the body of a save dialog with a file name field prefilled by
 * VideoCreateTask.generateFileName() and a save folder read from the s_record_location preference,
 * defaulting to the record directory. Tapping the path row opens a folder picker whose result
 * updates both the shown label and savePath, so getFileName() and getSavePath() return whatever
 * the user last entered or picked.
 */
package app.videoedit;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.dialogs.PathPickerDialog2;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;

import com.galnono.android.AppSettings2;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.dialog.input.FVEditInput;
import com.galnono.android.galnono.fvvideoplayer.R;

public class VideoSaveDialog extends StandardDialog {
    private FVEditInput nameInput;
    private String savePath;
    private Context context;
    private TaskContext task;

    public VideoSaveDialog(Context context, TaskContext task) {
        super(context, ResourceUtil.getString(R.string.action_save), task);
        this.context = context;
        this.task = task;

        View view = ThemeLayoutInflater.from(context).inflate(R.layout.video_edit_save_dialog, null);
        nameInput = view.findViewById(R.id.current_name);
        nameInput.setInputName(ResourceUtil.getString(R.string.name));
        nameInput.setInputValue(VideoCreateTask.generateFileName());
        // The chosen folder lives only in this dialog; the picker result is not written back to
        // the preference here.
        savePath = AppSettings2.getInstance().getStringPref("s_record_location", PathUtils2.getRecordDir());
        // Final so the picker callback can update the label.
        final TextView pathView = view.findViewById(R.id.current_save_path);
        pathView.setText(savePath);
        view.findViewById(R.id.save_path_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PathPickerDialog2.openDialog(ResourceUtil.getString(R.string.setting_def_save_location), savePath,
                        new PathPickerDialog2.PathResultCallback() {
                            @Override
                            public void onResult(String path) {
                                pathView.setText(path);
                                savePath = path;
                            }
                        }
                        , false, task);
            }
        });
        setBodyView(view);
    }

    /**
     * Reads the field's current text, not the prefilled name.
     */
    public String getFileName() {
        return nameInput.getInputValue();
    }

    public String getSavePath() {
        return savePath;
    }
}
