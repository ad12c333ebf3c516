package app.dialogs2;

import android.content.Context;
import android.view.View;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.dialog.UserPasswordDialog;

import app.model.TaskContext;
import app.util2.ResourceUtil;
import app.util2.StringResources;

/**
 * Asks for a user name and password for url. After begin returns, confirmed, username and password
 * hold the answer.
 */
public class LoginTask extends DialogTask {
    private String url;
    private StandardDialog dialog = null;
    public boolean confirmed = false;
    public String username;
    public String password;
    private app.model.TaskContext task;

    public LoginTask(String url) {
        this(null, url);
    }

    public LoginTask(app.model.TaskContext task, String url) {
        super();
        type = 12;
        this.task = task;
        this.url = url;
    }

    @Override
    public boolean isDialogShowing() {
        return dialog != null && dialog.isShown();
    }

    @Override
    public void showDialog(Context context) {
        // Built on the application context, not on the context passed in.
        final UserPasswordDialog userDialog = new UserPasswordDialog(FooApp.context, ResourceUtil.getString(StringResources.action_login), "", "", task);
        userDialog.setNegativeButton(StringResources.button_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userDialog.dismiss();
                dialog = null;
                release();
            }
        });

        userDialog.setPositiveButton(StringResources.button_confirm, new View.OnClickListener() {
            // Cancel leaves confirmed false, with username and password still null.
            @Override
            public void onClick(View v) {
                userDialog.dismiss();
                dialog = null;
                username = userDialog.getAccount();
                password = userDialog.getPassword();
                confirmed = true;
                release();
            }
        });

        userDialog.setInfo(url);
        userDialog.show();
        // These fields are reset after show(), but still on the main thread and before any click
        // handler can run. So an answer is never wiped.
        confirmed = false;
        username = null;
        password = null;
        dialog = userDialog;
    }

}
