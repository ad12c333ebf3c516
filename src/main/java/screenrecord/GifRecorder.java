/*
 * Screen recorder that feeds a GifRecordingThread with RootShell.screenshot captures of the set
 * region and mirrors its lifecycle in an integer state: 1 processing, 2 success, 3 recording, 4
 * paused, and 0 after a reset or a finished capture. start builds and launches the thread, pause
 * and prepare suspend and resume it, and release finalizes the temp directory off the caller's
 * thread. When the thread's loop ends, it calls finishRecording back through its FrameSource.
 */
package screenrecord;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.capture.CaptureListener;
import app.capture.RecordCallback;

import app.util2.RootShell;

public class GifRecorder extends BaseRecorder {

	private Rect region = null;
	private int state = 0;
	private boolean started = false;
	private RecordCallback callback = null;
	private GifRecordingThread thread = null;

	/**
	 * Resumes a paused capture and sets state 3, the only value isRecording reports as recording.
	 */
	@Override
	public void prepare() {
		if (thread != null)
			thread.resumeCapture();
		if (callback != null)
			callback.onResume();
		state = 3;
	}

	@Override
	public boolean isRecording() {
		return state == 3;
	}

	@Override
	public void setCallback(CaptureListener callback) {
	}

	@Override
	public void release() {
		// The state stays 1 until finishGif returns, then becomes 2; if it throws, reset sets it
		// to 0 and reports onStop instead.
		state = 1; //PROCESSING:1
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					GifRecordingThread.finishGif();
					if (callback != null)
						callback.onRelease();
					state = 2; //SUCCESS:2
				} catch (Exception e) {
					e.printStackTrace();
					reset();
				}
			}
		}).start();
	}

	@Override
	public String getOutputPath() {
		return GifRecordingThread.tempDir;
	}

	@Override
	public void setConfig(RecordCallback config) {
		this.callback = config;
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public void setRegion(Rect region) {
		this.region = region;
	}

	@Override
	public RecordCallback getConfig() {
		return callback;
	}

	protected void reset() {
		state = 0;
		started = false;
		if (thread != null) {
			thread.stopCapture();
			thread = null;
		}
		if (callback != null) {
			callback.onStop();
		}
	}

	protected void finishRecording() {
		state = 0;
		started = false;
		if (thread != null) {
			thread.stopCapture();
			thread = null;
		}
		if (callback != null) {
			callback.onTimeUpdate(0);
		}
	}

	/**
	 * A null screenshot opens the thread's condition so that its block() returns at once and the
	 * loop retries; without this, nothing else here would wake it.
	 */
	protected Bitmap captureFrame() {
		Bitmap bmp = RootShell.screenshot(region);
		GifRecordingThread current = thread;
		if (bmp == null && current != null)
			current.onFrameAvailable();
		return bmp;
	}

	@Override
	public void pause() {
		if (thread != null)
			thread.pauseCapture();
		if (callback != null)
			callback.onPause();
		state = 4; //PAUSED
	}

	@Override
	public void start() {
		// Only reset and finishRecording clear this flag, so repeated start calls before then are
		// ignored.
		if (started)
            return;
		started = true;
		if (thread != null)
			thread.stopCapture();
		// onCaptureDone runs in the thread's finally block, so a duration-limit break or a stop
		// both end in finishRecording and onTimeUpdate(0).
		thread = new GifRecordingThread(new GifRecordingThread.FrameSource() {
			public Bitmap nextFrame() {
				return captureFrame();
			}

			public void onCaptureDone() {
				finishRecording();
			}
		});
		thread.start();
		if (callback != null)
			callback.onStart();
		state = 3; //RECORDING:3
	}

	@Override
	public void stop() {
		if (thread != null) {
			thread.stopCapture();
			thread = null;
		}
	}
}
