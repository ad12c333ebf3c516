/*
 * TextView that shows subtitle lines produced by a DefaultSubtitleController, which it creates and
 * registers itself with. Each controller callback is reposted through AndroidUtils.postToMain
 * before it updates the text or reaches the optional outer listener. Playback calls pass straight
 * to the controller, and detaching from the window stops it. When auto-size is on, text size
 * scales with the view width relative to the display's longer side.
 */
package com.galnono.android.subtitle;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import player.AbstractPlayer;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;

import java.util.List;

import subtitle.SubtitleLine;
import app.util2.AndroidUtils;
import app.util2.DisplayUtil;

public class SubtitleView extends TextView implements SubtitleController.SubtitleListener {


    private SubtitleController controller;

    private SubtitleController.SubtitleListener listener;

    /**
     * The preferred size from settings, default 18, which applies unscaled when the view is as
     * wide as baseTextSize.
     */
    private int textSize;

    /**
     * The longer side of the display as reported by DisplayUtil; it is the divisor for
     * auto-sizing.
     */
    private float baseTextSize;

    private boolean autoSizeEnabled = true;

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }


    private void initialize() {
        controller = new DefaultSubtitleController();
        // Registering this view routes the controller's callbacks through onSubtitles and
        // onSubtitleText below.
        controller.setListener(this);

        textSize = AppSettings2.getInstance().getIntPref("subtitle_size", 18);
        autoSizeEnabled = AppSettings2.getInstance().getBoolean("subtitle_size_auto", true);

        // reference size is the larger side of the display
        DisplayUtil.DisplayInfo displayInfo = DisplayUtil.getDisplayInfo(FooApp.context);

        if (displayInfo.height > displayInfo.width) {
            baseTextSize = displayInfo.height;
        } else {
            baseTextSize = displayInfo.width;
        }
    }

    @Override
    public void onSubtitles(final List subtitles) {
        AndroidUtils.postToMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onSubtitles(subtitles);
            }
        });
    }

    @Override
    public void onSubtitleText(final SubtitleLine line) {
        AndroidUtils.postToMain(new Runnable() {
            @Override
            public void run() {
                // A null line clears the text and is not forwarded to the outer listener.
                if (line == null) {
                    setText("");
                } else {
                    // The line text is rendered as HTML, so tags such as <i> or <b> in a subtitle
                    // show as styling.
                    setText(Html.fromHtml(line.text));
                    if (listener != null)
                        listener.onSubtitleText(line);
                }
            }
        });
    }


    public void start() {
        controller.start();
    }

    public void pause() {
        controller.pause();
    }

    public void resume() {
        controller.resume();
    }

    public void stop() {
        controller.stop();
    }

    public void release() {
        controller.release();

    }

    @Override
    protected void onDetachedFromWindow() {
        // Leaving the window stops the controller; release is not called here.
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int wOld, final int hOld) {
        super.onSizeChanged(w, h, wOld, hOld);
        try {
            if (!autoSizeEnabled)
                return;

            // The scale is the view width over the display's longer side. For example, width 960,
            // base 1920 and size 18 give setTextSize(9). The check below skips zero width.
            final float base = w / baseTextSize;

            if (base > 0)
                setTextSize(base * textSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMediaPlayer(AbstractPlayer player) {
        controller.setMediaPlayer(player);
    }

    /**
     * The outer listener receives subtitle lists and non-null lines after the view has updated,
     * from the posted runnables.
     */
    public void setOnSubtitleListener(SubtitleController.SubtitleListener l) {
        listener = l;
    }

    public void setSubtitlePath(String id) {
        controller.setSubtitlePath(id);
    }
}
