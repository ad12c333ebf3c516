package message;

import android.content.Context;
import android.widget.Toast;

import app.util2.ResourceUtil;
import app.util2.ToastUtils;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Error hint of the floating-icon service.
 */
public class ErrorDialog {
    /**
     * Shows the message in a dialog; true when the dialog was shown. When no dialog can be shown
     * the message goes to a toast and false is returned.
     */
    public static boolean show(Context context, String message) {
        try {
            MessageDialog dialog = new MessageDialog(context, ResourceUtil.getString(R.string.action_hint), message, FooApp.uiCreator);
            dialog.setDefaultNegativeButton();
            dialog.show();
            return true;
        } catch (Exception e) {
            ToastUtils.show(message, Toast.LENGTH_LONG);
            return false;
        }
    }
}
