package app.media2;

import android.graphics.Path;
import android.graphics.Rect;

/**
 * The root recorder used where media projection is missing (API 18 to 20) for region and GIF
 * recording. It records the whole screen through the root shell like RootScreenRecorder: this
 * path has no GL pass, so the region, shape and output size the panels pass are not applied.
 */
public class LegacyRecorder extends RootScreenRecorder {

    final Object frameLock = new Object();

    /** Waits on frameLock for the frames a SurfaceFrameListener reports. */
    class FrameWaiter {
        final LegacyRecorder recorder = LegacyRecorder.this;
        boolean frameAvailable;
    }

    public LegacyRecorder(String path) {
        super(path);
    }

    public void setCaptureRegion(int screenWidth, int screenHeight, Rect rect, Path clipPath) {
    }

    public void configureRegion(int destHeight, int destBitrate, Rect region, Path clipPath) {
    }
}
