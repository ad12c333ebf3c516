package com.galnono.android.subtitle;

import com.galnono.android.FooApp;

import player.AbstractPlayer;
import subtitle.SubtitleLine;
import subtitles.SubtitleFile;

/**
 * Loads the subtitle file in the background and, while started, checks the player position
 * every 200 ms, telling the listener each time the shown cue changes (null when none is due).
 */
class DefaultSubtitleController extends SubtitleController implements Runnable {
    private SubtitleListener listener;
    private AbstractPlayer player;
    private volatile SubtitleFile file;
    private SubtitleLine shown;
    private boolean running;
    private volatile int loadId;

    @Override
    void setListener(SubtitleListener l) {
        listener = l;
    }

    @Override
    void start() {
        running = true;
        FooApp.mainHandler.removeCallbacks(this);
        FooApp.mainHandler.post(this);
    }

    @Override
    void pause() {
        running = false;
        FooApp.mainHandler.removeCallbacks(this);
    }

    @Override
    void resume() {
        start();
    }

    @Override
    void stop() {
        pause();
        show(null);
    }

    @Override
    void release() {
        stop();
        loadId++;
        player = null;
        file = null;
    }

    @Override
    void setMediaPlayer(AbstractPlayer player) {
        this.player = player;
    }

    @Override
    void setSubtitlePath(String path) {
        final int id = ++loadId;
        file = null;
        show(null);
        if (path == null) {
            return;
        }
        SubtitleLoader.loadAsync(path, new SubtitleLoader.LoadCallback() {
            @Override
            public void onLoaded(SubtitleFile subtitleFile) {
                if (id != loadId) {
                    return;
                }
                file = subtitleFile;
                if (listener != null) {
                    listener.onSubtitles(subtitleFile.getLines());
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void show(SubtitleLine line) {
        if (line != shown) {
            shown = line;
            if (listener != null) {
                listener.onSubtitleText(line);
            }
        }
    }

    @Override
    public void run() {
        if (!running) {
            return;
        }
        try {
            SubtitleFile f = file;
            if (f != null && player != null) {
                show(f.lineAt(player.getCurrentPosition()));
            }
        } catch (Exception e) {
            // A player that is being released cannot report its position.
        }
        FooApp.mainHandler.postDelayed(this, 200);
    }
}
