/*
 * Wakes threads waiting on the recorder's frame lock when the projection surface delivers a frame.
 * It sets the shared frameAvailable flag in every case and skips the lock entirely once the
 * listener is released.
 */
package app.media2;

import android.graphics.SurfaceTexture;

class ProjectionFrameListener implements SurfaceTexture.OnFrameAvailableListener {
    final MediaProjectionRecorder.FrameListener frameListener;

    ProjectionFrameListener(MediaProjectionRecorder.FrameListener listener) {
        frameListener = listener;
    }
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (frameListener.released) {
            frameListener.frameAvailable = true;
            return;
        }
        synchronized (frameListener.recorder.frameLock) {
            frameListener.frameAvailable = true;
            // No notify is sent while the recorder's state is 4; the flag stays set for the next
            // wait.
            if (frameListener.recorder.state != 4) {
                frameListener.recorder.frameLock.notifyAll();
            }
        }
    }
}
