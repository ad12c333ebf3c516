/*
 * Shows a dialog that collects a text value and one of three choices labelled grant, ask and deny.
 * The text field is checked on every edit and again through validateInput, by whether
 * UriUtils.extractDomain finds a domain in it. The caller reads the results back with getFileName
 * and getSelectedType.
 */
package app.picker;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.dialog.input.FVChoiceInput;
import com.galnono.android.dialog.input.FVEditInput;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.util.ArrayList;
import java.util.List;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.UriUtils;

public class ZipCompressDialog2 extends StandardDialog {

    FVEditInput fileNameInput;
    FVEditInput passwordInput;
    FVChoiceInput typeInput;
    /**
     * Text placed in the file-name field when init runs.
     */
    String initialValue;
    /**
     * Index of the choice selected at start; getSelectedType reads the live widget instead.
     */
    int selectedType;

    public ZipCompressDialog2(Context context, String title, String initialValue, int type, TaskContext taskContext) {
        super(context, title, taskContext);
        this.initialValue = initialValue;
        this.selectedType = type;
        // init reads initialValue and selectedType, so both must be assigned before this call.
        init(context);
    }

    private void init(Context c) {
        View root = ThemeLayoutInflater.from(c)
                .inflate(R.layout.foo_zip_compress_dlg, null);
        setBodyView(root);

        // The lookups go through dialogView, after setBodyView has been given the inflated layout.
        fileNameInput = (FVEditInput) this.dialogView.findViewById(R.id.zip_compress_dlg_filename);
        passwordInput = (FVEditInput) this.dialogView.findViewById(R.id.zip_compress_dlg_password);
        // The password field stays hidden, so the dialog shows only the text field and the choice.
        passwordInput.setVisibility(View.GONE);
        typeInput = (FVChoiceInput) this.dialogView.findViewById(R.id.zip_compress_dlg_type);

        fileNameInput.setInputName(ResourceUtil.getString(R.string.web_site));
        fileNameInput.setInputValue(this.initialValue);

        typeInput.setInputName(ResourceUtil.getString(R.string.state));
        List<String> vis = new ArrayList<>();
        vis.add(ResourceUtil.getString(R.string.button_grant));
        vis.add(ResourceUtil.getString(R.string.button_ask));
        vis.add(ResourceUtil.getString(R.string.button_deny));
        // Indexes follow the order added above: 0 is grant, 1 is ask and 2 is deny. selectedType
        // picks among them.
        typeInput.setChoices(vis, selectedType);
        typeInput.setCancelable(true);

        // Applies the same empty-domain rule as validateInput, so the error text appears or clears
        // while typing.
        fileNameInput.setTextWatcher(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                String domain = UriUtils.extractDomain(fileNameInput.getInputValue());
                if (AndroidUtils.isEmpty(domain)) {
                    fileNameInput.setErrorText(ResourceUtil.getString(R.string.can_not_be_null));
                } else
                    fileNameInput.setErrorText(null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        } );
    }

    public int getSelectedType() {
        return typeInput.getSelectedIndex();
    }

    public String getFileName() {
        return fileNameInput.getInputValue();
    }

    /**
     * Returns false and sets the error text when no domain can be extracted. Otherwise it clears
     * any earlier error and returns true.
     */
    public boolean validateInput(){
        String domain = UriUtils.extractDomain(fileNameInput.getInputValue());
        if (AndroidUtils.isEmpty(domain)) {
            fileNameInput.setErrorText(ResourceUtil.getString(R.string.can_not_be_null));
            return false;
        } else {
            fileNameInput.setErrorText(null);
            return true;
        }
    }
}
