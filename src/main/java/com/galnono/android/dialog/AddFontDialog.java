/*
 * Collects a font name and a font file path, and checks both before the caller reads them back.
 * init inflates the body and wires the checks: the name is checked when its input loses focus, and
 * the path when a file is chosen. validInput runs both checks on demand. Each check either writes
 * an error text onto its own input or clears it, so the inputs show the latest result.
 */
package com.galnono.android.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import callback.DataCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.input.FVEditInput;
import com.galnono.android.dialog.input.FVFileInput;

import app.util2.StringResources;
import app.util2.ResourceUtil;
import app.util2.ResourceIds2;
import app.util2.AndroidUtils;
import app.theme.ThemeLayoutInflater;
import app.model.TaskContext;
import com.galnono.android.galnono.fvvideoplayer.R;

public class AddFontDialog extends StandardDialog {
    FVEditInput nameInput;
    FVFileInput pathInput;

    public AddFontDialog(Context context, String title, TaskContext taskContext) {
        super(context, title, taskContext);
        init(context);
    }

    /**
     * An empty path gives can_not_be_null. A path that Typeface cannot load, either because it
     * returns null or because it throws, gives format_error. The error text is cleared only when
     * the font actually loads.
     */
    private boolean validPath() {
        String path = pathInput.getInputValue();
        try {
            if (AndroidUtils.isEmpty(path)) {
                pathInput.setErrorText(ResourceUtil.getString(StringResources.can_not_be_null));
                return false;
            }
            if (Typeface.createFromFile(path) == null) {
                pathInput.setErrorText(ResourceUtil.getString(StringResources.format_error));
                return false;
            }
            pathInput.setErrorText(null);
            return true;
        } catch (Exception e) {
            pathInput.setErrorText(ResourceUtil.getString(StringResources.format_error));
            return false;
        }
    }

    private boolean validName() {
        String name = nameInput.getInputValue();
        if (AndroidUtils.isEmpty(name)) {
            nameInput.setErrorText(ResourceUtil.getString(StringResources.can_not_be_null));
            return false;
        }
        // A name that already has a stored font path counts as taken.
        if (!AndroidUtils.isEmpty(AppSettings2.getFontPath(name))) {
            nameInput.setErrorText(ResourceUtil.getString(StringResources.already_exists));
            return false;
        }

        // The name also clashes with any entry of the system_fonts string array. String.equals
        // makes this comparison exact and case-sensitive.
        String[] fonts = FooApp.context.getResources().getStringArray(ResourceIds2.system_fonts);
        for (int i = 0; i < fonts.length; i++) {
            if (name.equals(fonts[i])) {
                nameInput.setErrorText(ResourceUtil.getString(StringResources.already_exists));
                return false;
            }
        }
        nameInput.setErrorText(null);
        return true;
    }

    public void init(Context context) {
        View fontQuickAddView = ThemeLayoutInflater.from(context).inflate(R.layout.add_font_dialog, null);
        setBodyView(fontQuickAddView);

        nameInput = (FVEditInput) fontQuickAddView.findViewById(R.id.add_font_dlg_font_name);
        pathInput = (FVFileInput) fontQuickAddView.findViewById(R.id.add_font_dlg_font_path);
        nameInput.setFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    validName();
            }
        });
        pathInput.setOnFileChooseListener(new DataCallback() {
            @Override
            public void onData(Object data, Object source) {
                validPath();
            }
        });
    }

    public String getFontName() {
        return nameInput.getInputValue();
    }

    public String getFontPath() {
        // Reads the identifier of the chosen file object, not the input text that validPath loads.
        return pathInput.getInputFile().getIdentifier();
    }

    public boolean validInput() {
        // The && stops at a bad name, so validPath does not run and the path error text keeps its
        // previous state.
        return validName() && validPath();
    }
}
