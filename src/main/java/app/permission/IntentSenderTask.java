/*
 * Runs an IntentSender through MainUIShadowActivity with request 29 and reports the outcome.
 * showDialog registers this task as result listener, starts the activity and sets launched.
 * onResult clears launched, maps RESULT_OK to resultCode 4 and anything else to 3, removes the
 * listener on the main handler and releases the task.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.galnono.android.FooApp;
import com.galnono.android.MainUIShadowActivity;
import com.galnono.android.ShadowActivity;

import app.dialogs2.DialogTask;

public class IntentSenderTask extends DialogTask implements ShadowActivity.ActivityResultListener {
    private IntentSender sender;

    public IntentSenderTask(IntentSender sender) {
        this.sender = sender;
        type = 13;
    }

    /**
     * Serves as the dialog-showing state: true from launch until the result for request 29
     * arrives.
     */
    private boolean launched;

    @Override
    public void onResult(int request, int result, Intent data) {
        switch (request) {
            // Only request 29 is handled; other requests leave launched and resultCode unchanged.
            case 29:
                launched = false;
                if (result == Activity.RESULT_OK)
                    resultCode = 4;
                else
                    resultCode = 3;
                FooApp.mainHandler.post(() -> {
                    ShadowActivity.removeResultListener(IntentSenderTask.this);
                });
                release();
                break;
        }
    }

    @Override
    public boolean isDialogShowing() {
        return launched;
    }

    @Override
    public void showDialog(Context context) {
        ShadowActivity.addResultListener(this);
        Intent i = new Intent(FooApp.context, MainUIShadowActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("start_activity_request", 29);
        i.putExtra("intentSender", sender);
        ShadowActivity.startShadowActivity(i, false);
        launched = true;
    }

}
