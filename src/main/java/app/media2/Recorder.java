package app.media2;

import app.capture.CaptureListener;
import app.capture.RecordCallback;

/**
 * A screen recorder. State: 0 stopped, 1 preparing, 2 prepared, 3 recording, 4 paused.
 * release() asks for capture permission and, once granted, starts the recording.
 */
public interface Recorder {
    void setOutputPath(String path);

    String getOutputPath();

    int getState();

    boolean isRecording();

    void setCallback(CaptureListener callback);

    void setConfig(RecordCallback config);

    RecordCallback getConfig();

    void prepare();

    void release();

    void start();

    void pause();

    void stop();
}
