package app.dialogs2;

import android.content.Context;
import android.view.View;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;

import app.model.TaskContext;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.TypedMap;

/**
 * Warns that url has an invalid certificate. After begin, succeeded true with resultCode 2 means
 * the user chose to continue.
 */
public class SslWarningTask extends DialogTask {
    private String url;
    private MessageDialog dialog = null;
    private app.model.TaskContext task;

    public SslWarningTask(String url) {
        this(null, url);
    }

    public SslWarningTask(app.model.TaskContext task, String url) {
        super();
        type = 11;
        this.task = task;
        this.url = url;
    }

    @Override
    public boolean isDialogShowing() {
        return dialog != null && dialog.isShown();
    }

    @Override
    public void showDialog(Context context) {

        // Falls back to the application context when the task gives none.
        dialog = new MessageDialog(context == null ? FooApp.context : context, ResourceUtil.getString(StringResources.action_hint), null, task);
        dialog.setMessageText(ResourceUtil.getString(StringResources.web_ssl_invalid));
        // Opening the link in the web widget releases the wait without success, the same as
        // cancel.
        dialog.setUnderlinedExtLink(url, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TypedMap p = new TypedMap();
                p.putValue("url", url);
                FooApp.WebWidgetHelper.openPlugin("web", p);
                dialog.dismiss();
                release();
            }
        });
        dialog.setPositiveButton(StringResources.button_continue, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resultCode = 2;
                succeeded = true;
                release();
            }
        });

        dialog.setNegativeButton(StringResources.button_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                release();
            }
        });
        dialog.show();
    }

}
