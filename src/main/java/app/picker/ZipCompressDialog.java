/*
 * Dialog for creating or editing a per-site user-agent rule. The filename field holds the site
 * pattern and the type choice holds a user-agent name; the password field is hidden. With a null
 * original the dialog creates a rule; otherwise it edits that rule's pattern. The live watcher and
 * validate() apply the same check: the extracted domain must be non-empty and either equal the
 * original pattern or have no existing rule. Callers read getFilename and getType afterwards.
 */
package app.picker;

import android.view.LayoutInflater;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import app.config.UserAgentDialog;
import app.config.UserAgentStore;
import app.config.WebUaRule;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.UriUtils;

import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.dialog.input.FVChoiceInput;
import com.galnono.android.dialog.input.FVEditInput;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.util.ArrayList;
import java.util.List;

public class ZipCompressDialog extends StandardDialog {
    FVEditInput filenameInput;
    FVEditInput passwordInput;
    FVChoiceInput typeInput;
    WebUaRule original;
    UserAgentDialog.UserAgentListener typeListener = null;

    public ZipCompressDialog(Context context, String title, WebUaRule original, TaskContext taskContext) {
        super(context, title, taskContext);
        this.original = original;
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = ThemeLayoutInflater.from(context);
        View view = inflater.inflate(R.layout.foo_zip_compress_dlg, null);
        setBodyView(view);
        filenameInput = (FVEditInput) dialogView.findViewById(R.id.zip_compress_dlg_filename);
        passwordInput = (FVEditInput) dialogView.findViewById(R.id.zip_compress_dlg_password);
        passwordInput.setVisibility(View.GONE);

        typeInput = (FVChoiceInput) dialogView.findViewById(R.id.zip_compress_dlg_type);

        filenameInput.setInputName(ResourceUtil.getString(R.string.web_site));
        if (original != null)
            filenameInput.setInputValue(original.pattern);
        else
            filenameInput.setHint("*.forexample.com");

        typeInput.setInputName(ResourceUtil.getString(R.string.setting_web_user_agent));
        List<String> types = new ArrayList<>();
        // Seeds the single choice with the name for mode 1 when creating, or for the rule's own
        // mode when editing.
        types.add(UserAgentStore.getName(original == null ? 1 : original.mode));
        typeInput.setChoices(types, 0);
        typeInput.setCancelable(false);

        filenameInput.setTextWatcher(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checks the extracted domain, not the raw text. Editing may keep the rule's own
                // pattern without an "already exists" error, since that case is tested before
                // hasRule.
                String newDomain = UriUtils.extractDomain(filenameInput.getInputValue());
                if (AndroidUtils.isEmpty(newDomain)) {
                    filenameInput.setErrorText(ResourceUtil.getString(R.string.can_not_be_null));
                } else if (original != null && original.pattern.equals(newDomain)) {
                    filenameInput.setErrorText(null);
                } else if (WebUaRule.hasRule(newDomain)) {
                    filenameInput.setErrorText(ResourceUtil.getString(R.string.already_exists));
                } else {
                    filenameInput.setErrorText(null);
                }

            }
        });

        // Passes the same list given to setChoices so the listener and callback can replace its
        // contents.
        typeInput.setOnChoiceClickListener(new TypeChoiceListener(this, types));

    }

    public void setTypeListener(UserAgentDialog.UserAgentListener l) {
        this.typeListener = l;
    }

    /**
     * Returns the user-agent display name, not the mode number.
     */
    public String getType() {
        return typeInput.getInputValue();
    }

    /**
     * Returns the raw field text; validate() checks the domain extracted from it.
     */
    public String getFilename() {
        return filenameInput.getInputValue();
    }

    /**
     * Repeats the watcher's checks on demand and returns false for an empty or conflicting domain,
     * leaving the error text on the field.
     */
    public boolean validate() {
        String newDomain = UriUtils.extractDomain(filenameInput.getInputValue());
        if (AndroidUtils.isEmpty(newDomain)) {
            filenameInput.setErrorText(ResourceUtil.getString(R.string.can_not_be_null));
            return false;
        } else if (original != null && original.pattern.equals(newDomain)) {
            filenameInput.setErrorText(null);
        } else if (WebUaRule.hasRule(newDomain)) {
            filenameInput.setErrorText(ResourceUtil.getString(R.string.already_exists));
            return false;
        } else {
            filenameInput.setErrorText(null);
        }

        return true;
    }


}
