/*
 * A batch-rename dialog that applies a regex find-and-replace to the base names of a list of files
 * and returns the new names in list order. getReplacedNames reads the pattern, the replacement and
 * the case option from the body view. On any invalid input or failed replacement it shows a toast
 * and returns null for the whole batch. Extensions are split off before replacing and appended
 * again unchanged.
 */
package app.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.backup.FileActions;
import app.talretro.StringIds;
import app.item.FileItem2;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.FileUtils;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.dialog.input.FVCheckboxInput;

import java.util.ArrayList;
import java.util.List;

import app.util2.AndroidUtils;
import com.galnono.android.galnono.fvvideoplayer.R;

public class RenameReplaceDialog extends StandardDialog {
    private FVCheckboxInput caseSensitiveInput;
    private List files;
    private EditText patternInput;
    private EditText replaceInput;

    public RenameReplaceDialog(Context context, String title, List files, TaskContext taskContext) {
        super(context, title, taskContext);
        this.files = files;
        View bodyView = ThemeLayoutInflater.from(context).inflate(R.layout.rename_replace_character, null);
        setBodyView(bodyView);
        this.patternInput = (EditText) bodyView.findViewById(R.id.item_text1);
        this.replaceInput = (EditText) bodyView.findViewById(R.id.item_text2);
        this.caseSensitiveInput = (FVCheckboxInput) bodyView.findViewById(R.id.case_sensitive);
    }

    public List getReplacedNames() {
        String pattern = this.patternInput.getText().toString();
        // An empty pattern is rejected, since it would match at every position.
        if ("".equals(pattern)) {
            ToastUtils.show(StringIds.can_not_be_null, Toast.LENGTH_LONG);
            return null;
        }
        if (!this.caseSensitiveInput.isChecked()) {
            // The inline (?i) flag makes the regex ignore case when the checkbox is unchecked.
            pattern = "(?i)" + pattern;
        }
        String replacement = this.replaceInput.getText().toString();
        // An empty replacement is allowed and simply deletes the matches. A non-empty replacement
        // must itself pass isValidFileName.
        if (!TextUtils.isEmpty(replacement) && !FileUtils.isValidFileName(replacement)) {
            ToastUtils.show(StringIds.include_special_charact, Toast.LENGTH_LONG);
            return null;
        }
        ArrayList names = new ArrayList();
        for (FileItem2 item : (List<FileItem2>) this.files) {
            String[] nameParts = FileActions.splitNameAndExtension(item);
            String newName;
            try {
                // The pattern is a regex, and the replacement may use $n group references. For
                // example, "photo_001" with pattern "_(\d+)" and replacement "-$1" becomes
                // "photo-001". A bad regex or group reference throws one of the caught exceptions
                // and aborts the batch.
                newName = nameParts[0].replaceAll(pattern, replacement);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                ToastUtils.show(StringIds.task_fail, Toast.LENGTH_LONG);
                return null;
            }
            // A replacement that empties the base name aborts the batch, because the file would be
            // left with only its extension.
            if (TextUtils.isEmpty(newName)) {
                ToastUtils.show(ResourceUtil.getString(StringIds.task_fail) + ":" + ResourceUtil.getString(StringIds.can_not_be_null), Toast.LENGTH_LONG);
                return null;
            }
            // The extension part is appended back, so "photo-001" plus ".jpg" becomes
            // "photo-001.jpg".
            names.add(newName + nameParts[1]);
        }
        return names;
    }

    @Override
    public void show(FrameLayout.LayoutParams layoutParams, boolean fullscreen) {
        super.show(layoutParams, fullscreen);
        // Focus is set at once, but the soft keyboard is requested 200 ms later on the main
        // handler.
        this.patternInput.requestFocus();
        FooApp.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AndroidUtils.showSoftInput3(RenameReplaceDialog.this.patternInput);
            }
        }, 200);
    }
}
