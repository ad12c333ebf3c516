/*
 * Shows a download confirmation dialog that edits a DownloadHelper.DownloadRequest in place. The
 * constructor fills the name, folder and thread fields from the request and hides the optional
 * rows. Choosing a folder writes saveDir at once, while the name, multi-thread flag and thread
 * count are copied back only in dismiss. validInput is the check to run before dismissing, since
 * dismiss stores whatever the name field holds.
 */
package app.download.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import callback.DataCallback;
import callback.DataChangedListener;
import app.talretro.StringIds;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.FileUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.dialog.input.FVCheckboxInput;
import com.galnono.android.dialog.input.FVChoiceInput;
import com.galnono.android.dialog.input.FVEditInput;
import com.galnono.android.dialog.input.FVFileInput;
import com.galnono.android.fooclasses.DrawBorderTextView;

import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class DownloadConfirmDialog extends StandardDialog {

    /**
     * The request being edited; dismiss writes the final field values into it.
     */
    private DownloadHelper.DownloadRequest listener;
    private FVEditInput nameInput;
    private FVCheckboxInput multiThreadCheckbox;
    private FVChoiceInput threadChoice;

    public DownloadConfirmDialog(Context context, DownloadHelper.DownloadRequest info, TaskContext tc) {
        super(context, ResourceUtil.getString(StringIds.action_download), tc);
        listener = info;
        View v = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.download_confirm_dialog, null);
        setBodyView(v);
        nameInput = (FVEditInput) v.findViewById(R.id.name);
        nameInput.setInputValue(info.fileName);
        FVFileInput pathInput = (FVFileInput) v.findViewById(R.id.path);
        pathInput.setChooseFolder(true);
        pathInput.setInputValue(info.saveDir);
        // The chosen folder arrives in extra, is normalized and stored straight into the request,
        // so it is kept even though dismiss never touches saveDir.
        pathInput.setOnFileChooseListener(new DataCallback() {
            @Override
            public void onData(Object data, Object extra) {
                info.saveDir = PathUtils2.normalizePath((String) extra);
            }
        });

        View uaView = v.findViewById(R.id.user_agent);
        // The user agent row is always hidden in this dialog.
        uaView.setVisibility(View.GONE);

        multiThreadCheckbox = (FVCheckboxInput) v.findViewById(R.id.enable_multi_thread_download);
        threadChoice = (FVChoiceInput) v.findViewById(R.id.thread_count);

        multiThreadCheckbox.setChecked(info.multiThreadEnabled);
        // Checking or unchecking the box enables or disables the thread count picker to match.
        multiThreadCheckbox.setOnCheckListener(new DataChangedListener() {
            @Override
            public void onDataChanged(Object origin, Object oldValue, Object newValue) {
                threadChoice.setInteractive((Boolean) newValue);
            }
        });
        // The choices are the strings 2 through 32, so index = count - 2; a threadCount of 4
        // selects index 2, which shows 4.
        List<String> choices = new ArrayList<>();
        for (int i = 2; i <= 32; ++i) {
            choices.add("" + i);
        }
        threadChoice.setChoices(choices, info.threadCount - 2);
        threadChoice.setInteractive(info.multiThreadEnabled);
        // Both multi-thread controls start hidden and appear only after the more button is
        // clicked, which also hides that button.
        multiThreadCheckbox.setVisibility(View.GONE);
        threadChoice.setVisibility(View.GONE);

        DrawBorderTextView tv = (DrawBorderTextView) v.findViewById(R.id.more);
        tv.setBorderColor(ResourceUtil.getColor2(R.color.wf_action_border));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv.setVisibility(View.GONE);
                multiThreadCheckbox.setVisibility(View.VISIBLE);
                threadChoice.setVisibility(View.VISIBLE);
            }
        });

        // A length of zero or less is treated as unknown and hides both the size value and its
        // title.
        if (info.length > 0) {
            TextView sizeText = (TextView) v.findViewById(R.id.tv_size);
            sizeText.setText(FileUtils.formatSize(info.length));
        } else {
            v.findViewById(R.id.tv_size_title).setVisibility(View.GONE);
            v.findViewById(R.id.tv_size).setVisibility(View.GONE);
        }
    }

    @Override
    public void dismiss() {
        // Runs on every dismissal, after the superclass closes the dialog. It copies the trimmed
        // name, the checkbox state and the thread count (selected index plus 2, the inverse of the
        // constructor's offset) into the request.
        super.dismiss();
        listener.fileName = nameInput.getInputValue().trim();
        listener.multiThreadEnabled = multiThreadCheckbox.isChecked();
        listener.threadCount = threadChoice.getSelectedIndex() + 2;
    }

    public boolean validInput() {
        // A name that is empty after trimming puts an error on the field and returns false;
        // anything else passes.
        if (TextUtils.isEmpty(nameInput.getInputValue().trim())) {
            nameInput.setErrorText(ResourceUtil.getString(StringIds.can_not_be_null));
            return false;
        }
        return true;
    }
}
