/*
 * Drives the panel shown around a GIF screen recording and hands off the finished file. onRelease
 * shows the GIF panel over the region given to setRegion, and onStop and onTimeUpdate dismiss it.
 * Each panel change runs in a Runnable posted to FooApp.mainHandler, so the panel field is read
 * and written only inside those posted tasks. onTimeUpdate does the finishing work on its first
 * call: it checks the output file, passes it to the callback or opens it, and then marks the
 * recorder stopped.
 */
package com.galnono.android.galnono.screencapture;

import android.graphics.Rect;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvprocess.GalnoNoService;

import app.item.FileItem2;
import app.media2.Recorder;
import app.util2.FileTypes;
import app.util2.ScreenUtils;
import callback.DataCallback;

public class GifRecorder extends ScreenRecorderController {
    private GifRecorderPanel panel = null;
    private Rect region = null;
    /**
     * Set only once onTimeUpdate's finishing sequence completes without an exception. An exception
     * before that leaves it false, so a later update runs the whole sequence again.
     */
    private boolean stopped = false;

    public GifRecorder(Recorder task, DataCallback callback) {
        super(task, callback);
    }

    @Override
    public void onStop() {
        super.onStop();
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (panel != null) {
                    panel.dismiss();
                    panel = null;
                }
            }
        });
    }


    @Override
    public void onRelease() {
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // region is read when this task runs, so a setRegion call made after onRelease but
                // before the task executes is still the one shown.
                panel = ScreenRecorderManager.getInstance().getGifPanel();
                panel.showPanel(region);
                try {
                    GalnoNoService galnonoService = GalnoNoService.getInstance();
                    if (galnonoService != null) {
                        galnonoService.refreshLayout();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
    }

    @Override
    public void onTimeUpdate(final long time) {
        // This return comes before the try, so later calls also skip the finally block and
        // updateState.
        if(stopped) return;

        try {
            unbindRecordService();
            ScreenUtils.releaseWakeLock();

            GalnoNoService galnonoService = GalnoNoService.getInstance();

            if (galnonoService != null) {
                try {
                    String path = recordTask.getOutputPath();
                    FileItem2 item2 = FileItem2.create(path);
                    // A file that loadFromCache rejects, or that has zero size, is deleted instead
                    // of delivered.
                    if (item2.loadFromCache() && item2.getSize() > 0) {
                        if (callback != null) {
                            callback.onData(true, path);
                            // Clearing the callback keeps the failure report below from firing
                            // after a success.
                            callback = null;
                        } else {
                            if (FileTypes.isVideoFile(path)) {
                                galnonoService.actionHandler.openVideo(path);
                            } else {
                                galnonoService.actionHandler.openFile(path);
                            }
                        }
                    } else
                        item2.deleteQuietly();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            refreshPanel();

            // A callback is still set here when the service is missing, the file was empty or
            // unloadable, or the lookup threw, so the caller gets false with no path.
            if (callback != null) {
                callback.onData(false, null);
                callback = null;
            }

            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (panel != null) {
                        panel.dismiss();
                        panel = null;
                    }
                }
            });

            stopped = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            GalnoNoService finalService = GalnoNoService.getInstance();
            if (finalService != null) {
                finalService.updateState();
            }
        }
    }

    public void setRegion(Rect r) {
        region = r;
    }

}
