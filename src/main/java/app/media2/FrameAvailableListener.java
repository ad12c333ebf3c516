/*
 * Passes SurfaceTexture frame callbacks to a VideoWriter stage. Under the writer's lock it marks a
 * frame available and wakes waiting threads, except while the writer's state is 4.
 */
package app.media2;

import android.graphics.SurfaceTexture;

import app.util2.LogUtil;

class FrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {
    final VideoWriter.Stage owner;

    FrameAvailableListener(VideoWriter.Stage o){
        this.owner = o;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (owner.writer.lock) {
            owner.frameAvailable = true;
            if (owner.writer.state != 4)
                owner.writer.lock.notifyAll();
            LogUtil.logError("VideoGLEncoder", "##########FrameAvailable 0 ");
        }
    }
}
