/*
 * Records a chosen screen region and keeps a RegionRecorderPanel over it from release until the
 * recording ends. onRelease shows the panel from ScreenRecorderManager at the stored Rect. onStop
 * and onTimeUpdate run the base handling first, then dismiss and drop the panel on the main
 * thread.
 */
package com.galnono.android.galnono.screencapture;

import android.graphics.Rect;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvprocess.GalnoNoService;

import app.media2.Recorder;

import callback.DataCallback;

public class RegionRecorder extends ScreenRecorderController {
    private RegionRecorderPanel panel = null;
    private Rect region = null;

    public RegionRecorder(Recorder recorder, DataCallback dataCallback) {
        super(recorder, dataCallback);
    }

    /**
     * Must be called before the runnable posted by onRelease runs, because that runnable reads
     * region when showing the panel.
     */
    public void setRegion(Rect rect) {
        this.region = rect;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The panel field is only read and written inside runnables posted to FooApp.mainHandler, so
        // show and dismiss run in the order they were posted.
        FooApp.mainHandler.post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                if (RegionRecorder.this.panel != null) {
                    RegionRecorder.this.panel.dismiss();
                    RegionRecorder.this.panel = null;
                }
            }
        });
    }

    /**
     * Replaces the base onRelease rather than extending it, so the region panel is shown instead
     * of the screen panel.
     */
    @Override
    public void onRelease() {
        FooApp.mainHandler.post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                RegionRecorder.this.panel = ScreenRecorderManager.getInstance().getRegionPanel();
                RegionRecorder.this.panel.showPanel(RegionRecorder.this.region);
                // Errors from refreshLayout are printed so they do not escape the posted runnable.
                try {
                    GalnoNoService galnoNoService = GalnoNoService.getInstance();
                    if (galnoNoService != null) {
                        galnoNoService.refreshLayout();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onTimeUpdate(long seconds) {
        // The base class handles the output file before the panel is removed.
        super.onTimeUpdate(seconds);
        FooApp.mainHandler.post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                if (RegionRecorder.this.panel != null) {
                    RegionRecorder.this.panel.dismiss();
                    RegionRecorder.this.panel = null;
                }
            }
        });
    }
}
