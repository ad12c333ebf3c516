/*
 * Dialog whose body is a seek bar that displays a number, starting at a given progress within 0 to
 * maxValue. Each progress change, from the user or from code, passes through updateNumber, which
 * subclasses can override, and getProgress reads the current value.
 */
package com.galnono.android.dialog;

import android.content.Context;
import android.widget.SeekBar;

import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.ShowNumberSeekBar;

import app.model.TaskContext;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class NumberSeekBarDialog extends StandardDialog {

    private ShowNumberSeekBar seekBar;

    public NumberSeekBarDialog(Context context, String title, int progress, int maxValue, TaskContext taskContext) {
        super(context, title, taskContext);
        // The seek bar is built in code with the application context instead of being inflated
        // from a layout.
        seekBar = new ShowNumberSeekBar(FooApp.context);
        super.setBodyView(seekBar);

        seekBar.configure(-1,
                ViewDimens.dpToPx(40), ViewDimens.dpToPx(20), ViewDimens.dpToPx(32), ViewDimens.dpToPx(40), ViewDimens.dpToPx(14)
                , ResourceUtil.getColor2(R.color.seekbar_text_thumb_bg));


        // The maximum is set before the progress so the start value is not clamped: with maxValue
        // 200 and progress 150, setting the progress first would cap it at the default maximum of
        // 100.
        seekBar.setMax(maxValue);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateNumber(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        seekBar.setProgress(progress);
        // Called directly because setProgress does not notify the listener when the value does not
        // change, for example when progress is 0.
        updateNumber(progress);
    }

    protected void updateNumber(int value) {
        seekBar.setShownNumber(value);
    }

    public int getProgress() {
        return seekBar.getProgress();
    }
}
