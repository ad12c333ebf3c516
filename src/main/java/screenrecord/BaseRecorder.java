/*
 * Recorder base that adds a capture-region setter and ignores any output path it is given.
 */
package screenrecord;

import android.graphics.Rect;

import app.media2.Recorder;

public abstract class BaseRecorder implements Recorder {
	public abstract void setRegion(Rect region);

	@Override
	public void setOutputPath(String outputPath) {
	}
}
