/*
 * Modal dialog shown during audio recording. It starts the wave view and a once-per-second timer
 * that writes the elapsed time as HH:mm:ss. Only its two buttons close it. Done sets a flag that
 * callers read through isConfirmed after dismissal, and dismiss cancels any pending tick.
 */
package com.galnono.android.modules.note;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.ui.AudioWaveView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import app.talretro.StringIds;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;
import com.galnono.android.galnono.fvvideoplayer.R;

public class AudioRecordDialog extends StandardDialog {
    private AudioWaveView waveView;
    private SimpleDateFormat df;
    private TextView tv;
    private Runnable run;
    private boolean confirmed = false;
    private long elapsedMillis = 0;
    private long startTime;

    public AudioRecordDialog(Context context, TaskContext taskContext) {
        super(context, ResourceUtil.getString(StringIds.audio_record), taskContext);

        View rootView = ThemeLayoutInflater.from(context).inflate(R.layout.audio_recording_dlg, null);

        // Formatting the duration as a Date in GMT avoids the local time zone offset, so 1000 ms
        // prints as 00:00:01. The hour field wraps after 24 hours.
        df = new SimpleDateFormat("HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        
        tv = (TextView) rootView.findViewById(R.id.time);
        elapsedMillis = 1000;
        // The display starts at one second and startTime is backdated by the same second, which
        // keeps elapsedMillis in step with wall-clock elapsed time.
        startTime = System.currentTimeMillis() - 1000;

        tv.setText(df.format(new Date(elapsedMillis)));
        
        waveView = (AudioWaveView) rootView.findViewById(R.id.wave);
        waveView.start();

        setCancelable(false);
        setBodyView(rootView);
        setDefaultNegativeButton();
        setPositiveButton(StringIds.action_done, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmed = true;
                dismiss();
            }
        });

        run = new Runnable() {

            @Override
            public void run() {


                elapsedMillis += 1000;

                tv.setText(df.format(new Date(elapsedMillis)));

                // next tick is aligned to the start time so delays do not accumulate
                if (isShown()) {
                    // Example: with elapsedMillis at 5000 and 5030 ms actually passed, the delay
                    // is 970 ms, so the next tick lands on the 6000 mark.
                    FooApp.mainHandler.postDelayed(run, (elapsedMillis - (System.currentTimeMillis() - startTime)) + 1000);
                }
            }
        };
        // The first tick uses the same formula; right after construction the delay comes out at
        // about 1000 ms.
        FooApp.mainHandler.postDelayed(run, (elapsedMillis - (System.currentTimeMillis() - startTime)) + 1000);
    }

    @Override
    public void dismiss() {
        // Removing the runnable cancels a tick that is already queued. The isShown check inside
        // the runnable only stops it from posting further ticks.
        FooApp.mainHandler.removeCallbacks(run);
        super.dismiss();
    }

    public boolean isConfirmed() {
        return confirmed;
    }

}
