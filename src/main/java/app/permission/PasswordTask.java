/*
 * Asks for a password in an EditTextDialog. Confirm stores the entered text, cancel sets
 * cancelled, and both dismiss the dialog. Every dismissal releases the task, after which callers
 * read getPassword and isCancelled.
 */
package app.permission;

import android.content.Context;
import android.text.InputType;
import android.view.View;

import callback.DismissListener2;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.EditTextDialog;

import app.util2.DeviceUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;

public class PasswordTask extends app.dialogs2.DialogTask {
    public PasswordTask() {
        type = 5;
    }

    EditTextDialog dialog = null;
    String password = null;
    /**
     * setHint must come before the first showDialog, because the dialog is built once with this
     * hint.
     */
    String hint = ResourceUtil.getString(app.util2.StringResources.password);
    private boolean cancelled = false;

    @Override
    public boolean isDialogShowing() {
        return dialog != null && dialog.isShown();
    }

    @Override
    public void showDialog(Context context) {
        // The dialog is built once and reused, while the buttons and dismiss listener below are
        // bound again on each call.
        if (dialog == null) {
            dialog = new EditTextDialog(context == null ? FooApp.context : context, hint, currentTask.getUiCreator());
            // Input is masked as a password except on MIUI 10 and later.
            if(!DeviceUtils.isMiui10Plus()){
                dialog.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        }
        dialog.setPositiveButton(StringResources.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                password = dialog.getText();
                dialog.dismiss();
            }
        });

        dialog.setNegativeButton(StringResources.button_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelled = true;
                dialog.dismiss();
            }
        });
        // Release runs on any dismissal. Closing without a button leaves password null and
        // cancelled false.
        dialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                release();
            }
        });
        dialog.show();
        dialog.showKeyboard();
    }

    /**
     * Null unless the user confirmed.
     */
    public String getPassword() {
        return password;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }
}
