/*
 * Passes SurfaceTexture frame callbacks to a VideoProcessor stage. Under the processor's lock it
 * marks a frame available and wakes every thread waiting on that lock.
 */
package app.media2;

import android.graphics.SurfaceTexture;

import app.util2.LogUtil;

class FrameListener implements SurfaceTexture.OnFrameAvailableListener {
    final VideoProcessor.Stage owner;

    FrameListener(VideoProcessor.Stage s) {
        this.owner = s;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (owner.processor.lock) {
            owner.frameAvailable = true;
            owner.processor.lock.notifyAll();
            LogUtil.logError("VideoGLProcessor", "##########FrameAvailable 0 ");
        }
    }
}
