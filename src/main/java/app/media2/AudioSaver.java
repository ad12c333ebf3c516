/*
 * Records from the AudioRecorder singleton through an AudioEncoder and writes each encoded frame
 * to a file, prefixed with a 7-byte ADTS header. start prepares the encoder under the record
 * permission and reports the result through SaveCallback. open creates the output stream and
 * starts the encoder, and close stops the encoder and closes the stream. The encoder listener
 * tracks the first and last presentation times for getDurationMs and stops writing after the first
 * I/O failure.
 */
package app.media2;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import app.item.FileItem2;
import app.util2.AudioUtil;
import app.util2.LogUtil;

public class AudioSaver {
    private String path;
    private AudioEncoder encoder = null;
    private OutputStream output = null;
    private SaveCallback callback = null;
    private long lastTimeUs = 0;
    private long firstTimeUs = -1;
    private volatile boolean writeFailed = false;

    public AudioSaver(String path) {
        this.path = path;
        AudioRecorder recorder = AudioRecorder.getInstance();
        // Writes the recorder's shared static channel mask, so every later AudioRecord it builds
        // uses this mask and getState reports 2 channels.
        recorder.setChannelConfig(AudioFormat.CHANNEL_OUT_STEREO);
        encoder = new AudioEncoder(recorder);
        encoder.setListener(new AudioEncoder.EncoderListener() {
            @Override
            public void onFormatChanged(MediaFormat format) {
                LogUtil.logError("AudioSaver", "onFormatChange");
            }

            @Override
            public void onData(ByteBuffer buffer, MediaCodec.BufferInfo info) {
                try {
                    // firstTimeUs stays -1 until the first encoded buffer arrives, then stays
                    // fixed for the session.
                    if (firstTimeUs < 0)
                        firstTimeUs = info.presentationTimeUs;
                    LogUtil.logError("AudioSaver", "create audio " + info.presentationTimeUs + ", size " + info.size);
                    // Each frame is the 7-byte header followed by info.size encoded bytes, and the
                    // header is given the total length. For example, a 371-byte payload gives a
                    // 378-byte frame.
                    byte[] adtsData = new byte[info.size + 7];
                    AudioUtil.writeHeader(encoder.getConfig(), adtsData, adtsData.length);
                    buffer.get(adtsData, 7, info.size);

                    if (output != null && !writeFailed) {
                        try {
                            output.write(adtsData);
                        } catch (IOException e) {
                            // After a write failure the callback gets onFailure once; later frames
                            // are still encoded but not written. The outer catch handles the
                            // rethrown exception.
                            writeFailed = true;
                            if (callback != null)
                                callback.onFailure();
                            throw e;
                        }
                    }

                    lastTimeUs = info.presentationTimeUs;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Difference between the last and first encoded timestamps, in milliseconds. For example, 0
     * and 2,500,000 µs give 2500. Before any frame it is (0 - (-1)) / 1000, which is 0.
     */
    public long getDurationMs() {
        return (lastTimeUs - firstTimeUs) / 1000;
    }

    public interface SaveCallback {
        void onSuccess();

        void onFailure();
    }

    public void start(SaveCallback cb) {
        callback = cb;
        if (AudioUtil.runWithRecordPermission(new Runnable() {
            @Override
            public void run() {
                if (encoder.prepare()) {
                    if (callback != null)
                        callback.onSuccess();
                } else {
                    if (callback != null)
                        callback.onFailure();
                }
            }
        })) {
            // When runWithRecordPermission returns true, the encoder is prepared right here. The
            // Runnable holds the same prepare-and-report step for when it is run instead.
            if (encoder.prepare()) {
                if (callback != null)
                    callback.onSuccess();
            } else {
                if (callback != null)
                    callback.onFailure();
            }
        }
    }

    public boolean open() {
        // Returns false while the recorder is already capturing. A failure creating the stream or
        // starting the encoder also returns false.
        if (AudioRecorder.getInstance().isRecording())
            return false;
        try {
            output = FileItem2.create(path).openOutputStream2(null);

            writeFailed = false;
            encoder.setStartTimeUs(0);
            encoder.start();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void close() {
        // Expects open to have set output; output is cleared only when close succeeds.
        encoder.stop();
        try {
            output.close();
            output = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
