/*
 * Shows a dialog that collects the archive file name, an optional password and an archive type for
 * compressing into a given directory. The name field starts as a base name plus the selected type
 * as a lowercase extension. Each type change rewrites it the same way. A text watcher marks the
 * field with an error whenever the path it forms in that directory already exists. After the
 * dialog closes, callers read the result through getTargetPath and getPassword.
 */
package app.archive2;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;

import app.talretro.StringIds;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.DeviceUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;

import callback.ChoicesChangeListener;

import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.dialog.input.FVChoiceInput;
import com.galnono.android.dialog.input.FVEditInput;

import java.io.File;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ZipCompressDialog extends StandardDialog {
    /**
     * Folder the archive is written into. getTargetPath joins it with the typed file name, so it
     * must be set before initViews runs.
     */
    private String directory;
    FVEditInput filenameInput;
    FVEditInput passwordInput;
    FVChoiceInput typeInput;

    public ZipCompressDialog(Context context, String title, String directory, String fileName, TaskContext taskContext) {
        super(context, title, taskContext);
        this.directory = directory;
        // initViews ends with an existence check that calls getTargetPath, which reads
        // this.directory; the assignment above must come first.
        initViews(context, directory, fileName);
    }

    private void initViews(Context context, String directory, String fileName) {
        setBodyView(ThemeLayoutInflater.from(context).inflate(R.layout.foo_zip_compress_dlg, null));
        this.filenameInput = (FVEditInput) this.dialogView.findViewById(R.id.zip_compress_dlg_filename);
        this.passwordInput = (FVEditInput) this.dialogView.findViewById(R.id.zip_compress_dlg_password);
        // The password field gets the input type below except when DeviceUtils.isMiui10Plus()
        // returns true. In that case the field keeps whatever input type the layout gives it.
        if (!DeviceUtils.isMiui10Plus()) {
            this.passwordInput.setInputType(129);
        }
        this.typeInput = (FVChoiceInput) this.dialogView.findViewById(R.id.zip_compress_dlg_type);
        // A null or empty name falls back to the directory's name without extension, as returned
        // by PathUtils2.getNameWithoutExt.
        if (AndroidUtils.isEmpty(fileName)) {
            fileName = PathUtils2.getNameWithoutExt(directory);
        }
        final String inputValue = this.typeInput.getInputValue();
        // The extension comes from the type choice that is selected at inflation time. For
        // example, base "Photos" with type "ZIP" yields "Photos.zip".
        this.filenameInput.setInputValue(fileName + "." + inputValue.toLowerCase());
        // Holds a final copy because fileName may have been reassigned above, and the anonymous
        // listener can only capture an effectively final value.
        final String baseName = fileName;
        this.typeInput.setChoicesChangeListener(new ChoicesChangeListener() { 
            @Override 
            public void onChoiceChanged(int position, Object choice) {
                // A type change replaces the whole field, so a name the user typed is lost. A null
                // choice leaves the field untouched.
                if (choice != null) {
                    ZipCompressDialog.this.filenameInput.setInputValue(baseName + "." + ((String) choice).toLowerCase());
                }
            }
        });
        this.filenameInput.setTextWatcher(new TextWatcher() { 
            @Override 
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override 
            public void afterTextChanged(Editable editable) {
                // Runs after every edit: the error is set while the combined path exists and
                // cleared as soon as it does not.
                if (new File(ZipCompressDialog.this.getTargetPath()).exists()) {
                    ZipCompressDialog.this.filenameInput.setErrorText(ResourceUtil.getString(StringIds.operation_fail_file_exist));
                } else {
                    ZipCompressDialog.this.filenameInput.setErrorText(null);
                }
            }

            @Override 
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
        });
        // The watcher is attached after the initial value is set, so this line performs the check
        // for that starting name.
        if (new File(getTargetPath()).exists()) {
            this.filenameInput.setErrorText(ResourceUtil.getString(StringIds.operation_fail_file_exist));
        }
    }

    public String getTargetPath() {
        String inputValue = this.filenameInput.getInputValue();
        String dir = this.directory;
        // Avoids a doubled separator: "/sdcard/" and "a.zip" give "/sdcard/a.zip", and "/sdcard"
        // gives the same result through the other branch.
        if (dir.endsWith("/")) {
            return dir + inputValue;
        }
        return dir + "/" + inputValue;
    }

    public String getPassword() {
        return this.passwordInput.getInputValue();
    }
}
