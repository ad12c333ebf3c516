/*
 * Panel for the cast dialog showing the current media item with a play/pause control and a volume
 * bar. Views are resolved once when inflation finishes, so the setters work only on an instance
 * built from its layout, for instance through inflate3.
 */
package com.galnono.android.cast;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.galnono.android.FooApp;
import com.galnono.android.BroadcastIntent;
import com.galnono.android.widget.FVMediaFloatWidget;

import app.theme.ThemeLayoutInflater;
import com.galnono.android.galnono.fvvideoplayer.R;


public class CastDialogPlayingView extends LinearLayout {

    private FVMediaFloatWidget playingWidget;
    private SeekBar volumeSeekBar;
    private boolean inited = false;
    private Context context;

    public CastDialogPlayingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Inflated without a parent, so the caller decides where to attach it and the root's layout
     * attributes are not applied.
     */
    public static CastDialogPlayingView inflate3(Context c) {
        return (CastDialogPlayingView) ThemeLayoutInflater.from(c).inflate(R.layout.cast_dialog_playing, null);
    }

    private void initViews() {
        if (inited)
            return;

        inited = true;

        playingWidget = findViewById(R.id.playingItem);
        playingWidget.getCloseView().setVisibility(View.GONE);
        playingWidget.getWaveView().setVisibility(View.GONE);
        // Play/pause is not handled here; it sends a toggle broadcast, choosing the video action
        // for media type 0 and the music action otherwise.
        playingWidget.getPauseView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String action = "com.galnono.android.intent.TOGGLE_MUSIC";
                // media type 0 is video
                if (playingWidget.getMediaType() == 0)
                    action = "com.galnono.android.intent.TOGGLE_VIDEO";

                FooApp.context.sendBroadcast(new BroadcastIntent(action));
            }
        });

        volumeSeekBar = (SeekBar) findViewById(R.id.volume_seekbar);
        // The bar spans 0 to 100, so setProgress takes a value in that range.
        volumeSeekBar.setMax(100);

    }


    public void setWidgetListener(FVMediaFloatWidget.MediaInfo2 info){
        playingWidget.bind(info);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    public void setProgress(int progress){
        volumeSeekBar.setProgress(progress);
    }

    public void setProgressListener(SeekBar.OnSeekBarChangeListener listener){
        volumeSeekBar.setOnSeekBarChangeListener(listener);
    }
}
