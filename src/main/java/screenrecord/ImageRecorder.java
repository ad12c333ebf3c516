/*
 * Screen-capture handler that records a GIF: startRecording starts capture of the given rect, and
 * the first image that reaches processImage while recording lazily creates a GifRecordingThread
 * that pulls bitmaps from the image reader. Later images only signal that thread. State codes
 * match the other recorders (0 ready, 1 processing, 2 success, 3 recording, 4 paused). Teardown
 * runs through stop, pauseCapture or notifyStopped, and each of them detaches the thread under the
 * object lock so it is stopped once.
 */
package screenrecord;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ImageReader;

import app.capture.RecordCallback;
import app.capture.ScreenCaptureHandler;

public class ImageRecorder extends ScreenCaptureHandler {

    private boolean recording = false;

    private GifRecordingThread gifThread = null;


    private RecordCallback callback = null;
    private int state = 0; //READY:0


    public ImageRecorder(Context context) {
        super(context);
        minWidth = 1;
        minHeight = 1;
        setMaxImages(1);
        enabled = false;
    }

    public RecordCallback getCallback() {
        return callback;
    }

    public int getState() {
        return this.state;
    }

    public String getOutputPath() {
        return GifRecordingThread.tempDir;
    }

    public boolean isRecording() {
        return recording;
    }

    public void pause() {
        if (gifThread != null)
            gifThread.pauseCapture();
        if (callback != null) {
            callback.onPause();
        }
        this.state = 4;
    }

    public void release() {

        // finishGif runs on its own thread; on failure, pauseCapture drops the state to 0, clears
        // recording, reports onStop and stops the GIF thread.
        this.state = 1; //PROCESSING:1
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GifRecordingThread.finishGif();
                    if (callback != null) {
                        callback.onRelease();
                    }
                    state = 2; //SUCCESS:2
                } catch (Exception e) {
                    e.printStackTrace();
                    pauseCapture();
                }
            }
        }).start();
    }

    public void resume() {
        if (gifThread != null)
            gifThread.resumeCapture();
        if (callback != null) {
            callback.onResume();
        }
        this.state = 3;// RECORDING:3
    }

    /**
     * The lock lets only one of several concurrently delivered images create the thread; while not
     * recording and with no thread, images are ignored, and later images are signalled outside the
     * lock.
     */
    @Override
    protected void processImage(ImageReader img) {
        GifRecordingThread thread;
        synchronized (this) {
            thread = gifThread;
            if (thread == null && recording) {
            thread = new GifRecordingThread(new GifRecordingThread.FrameSource() {
                public Bitmap nextFrame() {
                    return acquireBitmap(imageReader);
                }

                public void onCaptureDone() {
                    notifyStopped();
                }
            });
            gifThread = thread;
            // Opening before start means that, if the first nextFrame returns null, the thread's
            // wait returns at once and it tries again.
            thread.onFrameAvailable();
            thread.start();
            return;
            }
        }
        if (thread != null)
            thread.onFrameAvailable();
    }

    public void setCallback(RecordCallback callback) {
        this.callback = callback;
    }

    /**
     * Guarded by recording, which only pauseCapture and notifyStopped clear, so a second call
     * during a recording does nothing.
     */
    public void startRecording(Rect rect) {

        if (recording)
            return;

        recording = true;
        startCapture(rect);
        if (callback != null) {
            callback.onStart();
        }
        this.state = 3;
    }

    /**
     * The capture source is torn down before the GIF thread is stopped; the thread's exit then
     * reaches notifyStopped, where stopGifThread finds the field already null.
     */
    public void stop() {
        scheduleStop();
        releaseResources();
        stopGifThread();
    }

    // The thread is taken under the lock, so a stop racing the recording thread stops it only once.
    private void stopGifThread() {
        GifRecordingThread thread;
        synchronized (this) {
            thread = gifThread;
            gifThread = null;
        }
        if (thread != null) {
            thread.stopCapture();
        }
    }

    @Override
    protected void pauseCapture() {
        this.state = 0;
        recording = false;
        super.pauseCapture();

        if (callback != null) {
            callback.onStop();
        }
        stopGifThread();
    }

    @Override
    protected void sleepBriefly() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached from the GIF thread's finally block via onCaptureDone; it resets state and recording
     * so a new startRecording is accepted, and reports time 0.
     */
    @Override
    protected void notifyStopped() {
        this.state = 0;
        recording = false;
        super.notifyStopped();
        if (callback != null) {
            callback.onTimeUpdate(0);
        }
        stopGifThread();

    }


}
