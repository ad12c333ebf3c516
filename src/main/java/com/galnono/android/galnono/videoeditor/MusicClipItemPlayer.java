/*
 * Wraps a MultiVideoPreviewPlayer built over one DisplayItem, keeping an integer state (codes
 * listed below) and forwarding the player's callbacks to listeners the caller sets. prepare moves
 * to state 1 and the prepared callback to 2; play sets 3 and starts a main-thread task that
 * reports duration and position to the progress listener each second while the state stays 3.
 * pause and resume switch between 3 and 4, stopping or restarting that task. The end and
 * prepare-listener callbacks set 5 or 6 and release the player, and every change is sent as (old,
 * new) to the state listener.
 */
package com.galnono.android.galnono.videoeditor;

import android.os.Handler;

import com.galnono.android.FooApp;

import java.util.ArrayList;
import java.util.List;

import app.util2.DisplayItem;
import app.util2.LogUtil;

public class MusicClipItemPlayer {
    // 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused, 5 completed, 6 error
    private int state = 0;
    private MultiVideoPreviewPlayer player;
    private int volume;
    private Handler handler;
    private int duration = 0;
    private int pendingSeek;
    private MultiVideoPreviewPlayer.OnSizeChangedListener stateListener;
    private MultiVideoPreviewPlayer.OnResolutionChangedListener progressListener;
    private MultiVideoPreviewPlayer.OnEndListener completionListener;
    private MultiVideoPreviewPlayer.OnPrepareListener errorListener;
    private MultiVideoPreviewPlayer.OnPreparedListener preparedListener;

    /**
     * Reschedules itself every 1000 ms on the shared main handler and stops only once the state
     * leaves 3 or the player is null. Duration is read lazily: if getDuration gives 0 on the first
     * tick, nothing is reported and it retries a second later; if it then gives 30000, that tick
     * and the later ones report (30000, pos).
     */
    Runnable progressTask = new Runnable() {
        public void run() {
            if (player == null || state != 3) {
                return;
            }
            // Duration is cached after the first positive read; onPrepared resets it to 0 so a
            // newly prepared player is read again.
            if (duration == 0) {
                duration = player.getDuration();
                if (duration <= 0) {
                    handler.postDelayed(this, 1000);
                    return;
                }
            }
            if (player.isPrepared()) {
                int pos = player.getCurrentPosition();
                LogUtil.logError("MusicClipItemPlayer", "Progress " + pos);
                if (progressListener != null)
                    progressListener.onResolutionChanged(player, duration, pos);
            }
            handler.postDelayed(this, 1000);
        }
    };

    public MusicClipItemPlayer(DisplayItem item) {
        List<DisplayItem> itemList = new ArrayList<DisplayItem>();
        itemList.add(item);
        handler = FooApp.mainHandler;
        // The player is given a one-element list, so it only ever covers this single item.
        player = new MultiVideoPreviewPlayer(itemList);
        player.setLooping(false);

        player.setOnPrepareListener(new MultiVideoPreviewPlayer.OnPrepareListener() {

            @Override
            public boolean onPrepare(MultiVideoPreviewPlayer player) {
                setState(6);
                releasePlayer();
                if (errorListener != null)
                    errorListener.onPrepare(player);
                return true;
            }
        });

        player.setOnEndListener(new MultiVideoPreviewPlayer.OnEndListener() {

            @Override
            public void onEnd(MultiVideoPreviewPlayer player) {
                setState(5);
                releasePlayer();
                if (completionListener != null)
                    completionListener.onEnd(player);
            }
        });
        player.setOnPreparedListener(new MultiVideoPreviewPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MultiVideoPreviewPlayer player) {
                setState(2);
                duration = 0;
                if (preparedListener != null)
                    preparedListener.onPrepared(player);
            }
        });
    }

    /**
     * The old state is captured first so the listener sees the transition; it is notified even
     * when the new state equals the old one.
     */
    private void setState(int state) {
        int popState = this.state;
        this.state = state;
        if (stateListener != null)
            stateListener.onSizeChanged(popState, state);
    }

    /**
     * Exceptions from release are swallowed so the end and prepare-listener callbacks still go on
     * to set state and notify their listeners.
     */
    private void releasePlayer() {
        if (player != null) {
            try {
                player.release();
            } catch (Exception e) {

            }
        }
    }

    public void setStateListener(MultiVideoPreviewPlayer.OnSizeChangedListener listener) {
        this.stateListener = listener;
    }

    public void setProgressListener(MultiVideoPreviewPlayer.OnResolutionChangedListener listener) {
        this.progressListener = listener;
    }

    public void setVolume(int vol) {
        this.volume = vol;
        // The value is kept in the field even when there is no player to forward it to.
        if (player != null)
            player.setEndTime(vol);
    }

    public void play() {
        // State is set to 3 before the task is posted, because the task's first run returns at
        // once unless the state is 3.
        setState(3);
        player.startProcessThread();
        // Removing pending runs first keeps a single progress chain, so repeated play calls never
        // report twice per second.
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
    }

    public void reset() {
        handler.removeCallbacks(progressTask);
        player.release();
    }

    public boolean isCompleted() {
        return state == 5;
    }

    public boolean isPaused() {
        return state == 4;
    }

    public boolean isPlaying() {
        return state == 3;
    }

    public boolean isPreparing() {
        return state == 2;
    }


    public boolean isStarted() {
        // True for states 1 to 4, i.e. from preparing up to paused.
        return state > 0 && state < 5;
    }

    public void pause() {
        if (player == null)
            return;
        // Only a playing player is paused; the progress task is cancelled in every case.
        if (state == 3) {
            player.pausePlayback();
            setState(4);
        }
        handler.removeCallbacks(progressTask);
    }

    public void prepare() {
        if (player != null && !player.isPrepared()) {
            setState(1);
            player.prepare();
        }
    }

    public void stop() {
        handler.removeCallbacks(progressTask);
        // State returns to 0 but the player is not released, unlike the end and prepare-listener
        // paths.
        player.stopProcessors();
        setState(0);
    }

    public void resume() {
        if (state == 4) {
            player.resumePlayback();
            setState(3);
        }
        // The task is reposted even when no resume happened; it then exits on its first run unless
        // the state is 3.
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
    }

    /**
     * pendingSeek is stored before any check, so it is kept even when the call returns false.
     * Seeking happens only in states 1 to 4 with a positive duration, and the target is clamped to
     * it: asking for 50000 with duration 30000 seeks to 30000.
     */
    public boolean seekTo(int pos) {
        pendingSeek = pos;
        if (!isStarted() || player == null) {
            return false;
        }

        int dur = player.getDuration();
        if (dur <= 0)
            return false;
        if (pos > dur)
            pos = dur;
        player.seekTo(pos);
        return true;
    }

    public void setCompletionListener(MultiVideoPreviewPlayer.OnEndListener completionListener) {
        this.completionListener = completionListener;
    }

    public void setErrorListener(MultiVideoPreviewPlayer.OnPrepareListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setPreparedListener(MultiVideoPreviewPlayer.OnPreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }
}
