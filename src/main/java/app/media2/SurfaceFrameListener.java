package app.media2;

import android.graphics.SurfaceTexture;

class SurfaceFrameListener implements SurfaceTexture.OnFrameAvailableListener {
    final LegacyRecorder.FrameWaiter waiter;

    SurfaceFrameListener(LegacyRecorder.FrameWaiter waiter) {
        this.waiter = waiter;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (waiter.recorder.frameLock) {
            waiter.frameAvailable = true;
            waiter.recorder.frameLock.notifyAll();
        }
    }
}
