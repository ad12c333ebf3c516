/*
 * Dialog holding a seek bar inflated from seek_bar_dialog, with a default range of 0 to 100. Only
 * changes made by the user's touch are passed to the registered SeekBarListener, so setProgress
 * and setMax2 never call it. setShownString changes the text the seek bar displays.
 */
package com.galnono.android.dialog;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

import com.galnono.android.fooclasses.ShowNumberSeekBar;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import callback.SeekBarListener;
import com.galnono.android.galnono.fvvideoplayer.R;

public class SeekBarDialog extends StandardDialog {

    ShowNumberSeekBar seekBar;
    SeekBarListener progressListener;

    public SeekBarDialog(Context context, String title, TaskContext taskContext) {
        super(context, title, taskContext);
        init(context);
    }

    public int getProgress() {
        return seekBar.getProgress();
    }

    /**
     * Must run before any setter here, since they all use the seek bar it finds.
     */
    public void init(Context context) {
        View v = ThemeLayoutInflater.from(context).inflate(R.layout.seek_bar_dialog, null);
        setBodyView(v);
        seekBar = (ShowNumberSeekBar) v.findViewById(R.id.seekbar);
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, boolean fromUser) {
                // fromUser filters out changes made by setProgress, so code-driven updates do not
                // trigger the listener.
                if (fromUser && progressListener != null)
                    progressListener.onProgressChanged(seekBar, progress);
            }
        });
    }

    public void setProgressListener(SeekBarListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Call before setProgress when raising the range; a progress above the current maximum is
     * clamped to it.
     */
    public void setMax2(int max) {
        seekBar.setMax(max);
    }

    public void setProgress(int progess) {
        seekBar.setProgress(progess);
    }

    public void setShownString(String text) {
        seekBar.setShownString(text);
    }
}
