/*
 * Holds a message dialog back until it has been tapped enough times in quick succession. Each
 * onTap call raises a counter, shows the dialog and resets the count once the target is reached,
 * and schedules a runnable on the main handler that clears the count after a pause.
 */
package com.galnono.android.galnono;

import android.content.Context;

import app.model.TaskContext;
import app.util2.ResourceUtil;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.fvvideoplayer.R;

public class TapToShowDialog extends MessageDialog {

    private int tapTarget;
    private int tapCount;


    /**
     * Defaults the target to five taps.
     */
    public TapToShowDialog(Context context, TaskContext callbackContext) {
        this(context, 5, callbackContext);
    }

    /**
     * Cancelled and posted again by every tap, so it fires only after a pause.
     */
    private final Runnable resetTapCount = () -> tapCount = 0;

    public void onTap() {
        FooApp.mainHandler.removeCallbacks(resetTapCount);
        tapCount++;
        if (tapCount >= tapTarget) {
            show();
            tapCount = 0;
        }
        // taps more than 500 ms apart start the count again
        FooApp.mainHandler.postDelayed(resetTapCount, 500);
    }

    /**
     * The tapCount parameter is the target and is stored in tapTarget; the counter field starts at
     * 0.
     */
    public TapToShowDialog(Context context, int tapCount, TaskContext callbackContext) {
        super(context, ResourceUtil.getString(R.string.action_hint), "2026-03-30 22:03:48", callbackContext);
        tapTarget = tapCount;
        setDefaultNegativeButton();
    }
}
