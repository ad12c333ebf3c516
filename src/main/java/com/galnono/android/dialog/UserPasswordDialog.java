/*
 * Standard dialog that collects an account and a password in two FVEditInput fields, both filled
 * in from the constructor's values. An info line stays out of sight until setInfo sets and reveals
 * it, and callers read the values back through getAccount and getPassword.
 */
package com.galnono.android.dialog;

import android.view.LayoutInflater;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.galnono.android.dialog.input.FVEditInput;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.DeviceUtils;
import com.galnono.android.galnono.fvvideoplayer.R;

public class UserPasswordDialog extends StandardDialog {
    public UserPasswordDialog(Context context, String title, String account, String password, TaskContext uiCreator) {
        super(context, title, uiCreator);
        LayoutInflater themeLayoutInflater = ThemeLayoutInflater.from(context);
        View vBody = themeLayoutInflater.inflate(R.layout.user_password_dlg, null);
        setBodyView(vBody);

        accountInput = vBody.findViewById(R.id.account_dlg_user);
        passwordInput = vBody.findViewById(R.id.account_dlg_password);
        accountInput.setInputValue(account);
        passwordInput.setInputValue(password);
        // Except on devices that DeviceUtils reports as MIUI 10 or later, the password field gets
        // the text-password input type; on those devices the layout's input type stays.
        if (!DeviceUtils.isMiui10Plus())
            passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        infoText = vBody.findViewById(R.id.account_dlg_info);
    }


    public String getPassword() {
        return passwordInput.getInputValue();
    }

    public String getAccount() {
        return accountInput.getInputValue();
    }

    /**
     * Renames both inputs and switches the password field to plain text input, replacing the
     * password type set in the constructor.
     */
    public void setInputNames(String user, String pass) {
        accountInput.setInputName(user);
        passwordInput.setInputName(pass);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    public void setInfo(String info) {
        // Setting info also makes the line visible, and nothing in this class hides it again.
        infoText.setText(info);
        infoText.setVisibility(View.VISIBLE);
    }

    FVEditInput accountInput;
    FVEditInput passwordInput;
    TextView infoText;
}
