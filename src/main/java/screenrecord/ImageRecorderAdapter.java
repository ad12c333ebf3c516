/*
 * Adapts ImageRecorder to the Recorder interface by forwarding each call, with prepare mapped to
 * resume. The region is only stored until start passes it to startRecording, so it must be set
 * before start.
 */
package screenrecord;

import android.graphics.Rect;

import com.galnono.android.FooApp;

import app.capture.CaptureListener;
import app.capture.RecordCallback;

public class ImageRecorderAdapter extends BaseRecorder {

	private ImageRecorder recorder = null;
	private Rect region = null;


	public ImageRecorderAdapter() {
		recorder = new ImageRecorder(FooApp.context);
	}


	@Override
	public void prepare() {
		recorder.resume();
	}

	@Override
	public boolean isRecording() {
		return recorder.isRecording();
	}

	/**
	 * The CaptureListener becomes the recorder's overlay listener, separate from the
	 * RecordCallback given through setConfig.
	 */
	@Override
	public void setCallback(CaptureListener callback) {
		recorder.setOverlayListener(callback);
	}

	@Override
	public void release() {
		recorder.release();
	}

	@Override
	public String getOutputPath() {
		return recorder.getOutputPath();
	}

	@Override
	public void setConfig(RecordCallback config) {
		recorder.setCallback(config);
	}

	@Override
	public int getState() {
		return recorder.getState();
	}

	@Override
	public void setRegion(Rect region) {
		this.region = region;
	}

	@Override
	public RecordCallback getConfig() {
		return recorder.getCallback();
	}

	@Override
	public void pause() {
		recorder.pause();
	}

	@Override
	public void start() {
		recorder.startRecording(region);
	}

	@Override
	public void stop() {
		recorder.stop();
	}
}
