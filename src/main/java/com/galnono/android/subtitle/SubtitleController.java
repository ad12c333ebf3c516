/*
 * Abstract contract for a subtitle driver: a listener is set, and start, pause, resume, stop and
 * release drive timing against a player, with output delivered through SubtitleListener.
 */
package com.galnono.android.subtitle;

import player.AbstractPlayer;

import subtitle.SubtitleLine;

import java.util.List;

public abstract class SubtitleController {

    abstract void setListener(SubtitleListener l);

    abstract void start();

    abstract void pause();

    abstract void resume();

    abstract void stop();

    abstract void release();

    abstract void setMediaPlayer(AbstractPlayer player);

    abstract void setSubtitlePath(String path);

    interface SubtitleListener {
        void onSubtitles(List iSubtitles);

        void onSubtitleText(SubtitleLine line);
    }
}
