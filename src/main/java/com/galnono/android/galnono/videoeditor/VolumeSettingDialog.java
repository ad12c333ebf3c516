/*
 * Lets the user set the main and background audio volumes (0 to 100) and a silence checkbox for
 * video playback, reporting each change to a VolumeChangeListener while the dialog is open. Both
 * seek bars funnel into the same path: the value is stored in a field, a delayed Runnable is
 * re-posted on the main handler, and silence is recomputed from the two bar positions. The
 * checkbox flips silence directly without touching either volume. Starting values come from
 * AudioUtil and are kept, so saveSettings can write them back after any interaction.
 */
package com.galnono.android.galnono.videoeditor;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.fooclasses.ShowNumberSeekBar;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.AudioUtil;
import app.util2.ResourceUtil;

public class VolumeSettingDialog extends StandardDialog {

    private Context context;

    private VolumeChangeListener listener = null;

    private TaskContext dialogCallback;

    /**
     * Current slider values, read by the runnables when they run, so a listener always gets the
     * latest value rather than the one present at posting time.
     */
    private int mainVolume;
    private int backgroundVolume;
    /**
     * Values from AudioUtil at construction, never changed afterwards; saveSettings writes these,
     * not the current ones.
     */
    private int initialMainVolume;
    private int initialBackgroundVolume;
    private boolean silenced;
    private boolean initiallySilenced;
    /**
     * Set by either seek bar change or a checkbox click; saveSettings does nothing while it is
     * false.
     */
    private boolean userInteracted = false;
    /**
     * When false the background bar is hidden and counted as 0 when deciding silence, so the main
     * bar alone can silence.
     */
    private boolean backgroundEnabled = true;

    private ShowNumberSeekBar mainVolumeSeekBar;
    private ShowNumberSeekBar backgroundVolumeSeekBar;

    private ImageView silenceImage;
    private TextView backgroundLabel;

    /**
     * Posted with a 30 ms delay after removing any pending copy, so a drag producing many progress
     * callbacks reaches the listener once, 30 ms after the last change.
     */
    private Runnable mainVolumeRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onVolumeChanged(mainVolume);
            }
        }
    };

    private Runnable backgroundVolumeRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onBackgroundVolumeChanged(backgroundVolume);
            }
        }
    };

    public VolumeSettingDialog(Context context, TaskContext c, boolean currentlySilenced, boolean hasAudioStream) {
        super(context, ResourceUtil.getString(R.string.menu_setting), c);
        this.context = context;
        this.dialogCallback = c;
        this.silenced = currentlySilenced;
        this.initiallySilenced = currentlySilenced;
        this.initialMainVolume = this.mainVolume = AudioUtil.getVolumeOrigin();
        this.initialBackgroundVolume = this.backgroundVolume = AudioUtil.getVolumeBack();
        this.backgroundEnabled = hasAudioStream;

        View body = ThemeLayoutInflater.from(context).inflate(R.layout.video_volume_setting_dialog, null);

        mainVolumeSeekBar = body.findViewById(R.id.audio_seekbar);
        // Progress is set before the change listener is attached, so these initial values neither
        // fire callbacks nor mark the dialog as interacted.
        mainVolumeSeekBar.setProgress(mainVolume);
        mainVolumeSeekBar.setShownNumber(mainVolume);
        mainVolumeSeekBar.setMax(100);
        mainVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mainVolumeSeekBar.setShownNumber(progress);
                mainVolume = progress;
                userInteracted = true;
                FooApp.mainHandler.removeCallbacks(mainVolumeRunnable);
                FooApp.mainHandler.postDelayed(mainVolumeRunnable, 30);
                updateSilenceFromVolumes();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        backgroundLabel = body.findViewById(R.id.background_audio);
        backgroundVolumeSeekBar = body.findViewById(R.id.background_audio_seekbar);
        backgroundVolumeSeekBar.setProgress(backgroundVolume);
        backgroundVolumeSeekBar.setShownNumber(backgroundVolume);
        backgroundVolumeSeekBar.setMax(100);
        backgroundVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                backgroundVolumeSeekBar.setShownNumber(progress);
                backgroundVolume = progress;
                userInteracted = true;
                FooApp.mainHandler.removeCallbacks(backgroundVolumeRunnable);
                FooApp.mainHandler.postDelayed(backgroundVolumeRunnable, 30);
                updateSilenceFromVolumes();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Without an audio stream the background bar and its label are hidden and the bar is also
        // disabled below.
        if (!backgroundEnabled) {
            backgroundVolumeSeekBar.setVisibility(View.GONE);
            backgroundLabel.setVisibility(View.GONE);
        }

        silenceImage = body.findViewById(R.id.silence_img);
        if (!hasAudioStream) {
            backgroundVolumeSeekBar.setEnabled(false);
        }
        refreshSilenceIcon();
        // Toggling only changes the flag, not the volumes, so a later slider move can undo it:
        // silenced with main at 50, moving main to 51 makes shouldBeSilenced false and
        // updateSilenceFromVolumes clears silence again.
        silenceImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userInteracted = true;
                silenced = !silenced;
                refreshSilenceIcon();
                if (listener != null) {
                    listener.onSilenceChanged(silenced);
                }
            }
        });

        setBodyView(body);
    }

    /**
     * Besides swapping the checkbox image, dims both bars to half opacity while silenced.
     */
    private void refreshSilenceIcon() {
        if (silenced) {
            silenceImage.setImageResource(R.drawable.checkbox_selected);
            mainVolumeSeekBar.setAlpha(0.5f);
            backgroundVolumeSeekBar.setAlpha(0.5f);
        } else {
            silenceImage.setImageResource(R.drawable.checkbox_unselected);
            mainVolumeSeekBar.setAlpha(1f);
            backgroundVolumeSeekBar.setAlpha(1f);
        }
    }

    /**
     * Derives silence from the bar positions, not the fields, and notifies only when the state
     * actually flips; e.g. main 0 with background 0 (or hidden) sets silence once, and further
     * zero positions send nothing.
     */
    private void updateSilenceFromVolumes() {
        int mainVal = mainVolumeSeekBar.getProgress();
        int bgVal = backgroundEnabled ? backgroundVolumeSeekBar.getProgress() : 0;
        boolean shouldBeSilenced = mainVal == 0 && bgVal == 0;
        if (shouldBeSilenced && !silenced) {
            silenced = true;
            refreshSilenceIcon();
            if (listener != null) {
                listener.onSilenceChanged(silenced);
            }
        } else if (!shouldBeSilenced && silenced) {
            silenced = false;
            refreshSilenceIcon();
            if (listener != null) {
                listener.onSilenceChanged(silenced);
            }
        }
    }
    /**
     * onVolumeChanged and onBackgroundVolumeChanged arrive debounced on the main handler;
     * onSilenceChanged is called immediately from the click or slider callback.
     */
    public interface VolumeChangeListener {
        void onVolumeChanged(int volume);

        void onBackgroundVolumeChanged(int volume);

        void onSilenceChanged(boolean silenced);
    }

    public void setListener(VolumeChangeListener listener) {
        this.listener = listener;
    }

    public boolean isInitiallySilenced() {
        return initiallySilenced;
    }

    public boolean hasUserInteracted() {
        return userInteracted;
    }

    // Writes the values the dialog was opened with back to the stored audio settings.
    public void saveSettings() {
        if (userInteracted) {
            AudioUtil.setSilenceEnabled(initiallySilenced);
            AudioUtil.setVolumeBack(initialBackgroundVolume);
            AudioUtil.setVolumeOrigin(initialMainVolume);
        }
    }
}
