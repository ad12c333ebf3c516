/*
 * Encodes 16-bit PCM sample arrays with an Android MediaCodec encoder chosen by MIME type and
 * passes each encoded buffer to an EncoderListener. prepare builds the MediaFormat and codec from
 * the config and, when an AudioController is given, routes its samples into queueInput;
 * startEncoding then starts the codec. queueInput wraps samples in an EncodeTask that runs on a
 * single-thread executor or inline, and each task queues one input buffer and then drains whatever
 * output is ready. The int state field orders the calls, and stop queues the codec release behind
 * any encode tasks already waiting.
 */
package app.media2;

import app.util2.AndroidVersion;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util2.PathUtils2;
import app.util2.FileLogger;
import app.util2.LogUtil;

public class AudioEncoder {
    private MediaCodec codec;
    private MediaFormat format;
    /**
     * Microsecond origin subtracted from every input pts so the stream starts at zero; -1 means
     * the next encoded frame sets it, and releaseCodec restores -1.
     */
    private long startTimeUs = -1;
    /**
     * Last queued input pts, relative to startTimeUs; emitBuffer also overwrites it.
     */
    private long lastPtsUs = -1;
    /**
     * Pts of the last buffer drainOutput accepted, used to drop buffers whose timestamps do not
     * increase; -1 accepts the next one unchecked.
     */
    private long lastOutputPtsUs = -1;
    /**
     * 3 is set only by stop and left only when releaseCodec sets 0; EncodeTask encodes only while
     * this is 2, so tasks still queued at a pause or stop are dropped.
     */
    private int state = 0; // 0: idle, 1: prepared, 2: started, 3: stopping, 4: paused
    private EncoderListener listener;
    private AacEncoderConfig config = null;
    /**
     * One worker thread, so encode tasks run in submission order and the release task from stop
     * runs after all of them; stop shuts it down and startEncoding creates a new one when needed.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private int pendingIndex = -1;
    /**
     * When false, drainOutput still dequeues and releases output buffers but skips
     * listener.onData.
     */
    private boolean outputEnabled = true;
    /**
     * Set when the codec reports its output format, cleared by every prepare call.
     */
    private boolean formatReady = false;
    /**
     * Set by startEncoding; false makes queueInput and stop run their tasks on the calling thread.
     */
    private boolean async = true;

    public interface EncoderListener {
        void onData(ByteBuffer data, MediaCodec.BufferInfo info);

        void onFormatChanged(MediaFormat format);
    }

    /**
     * The controller field is assigned here though declared further down; it stays null without a
     * controller, and each later use checks for null.
     */
    public AudioEncoder(AudioController control) {
        config = new AacEncoderConfig();
        this.control = control;
        if (control != null) {
            config.aacProfile = control.getState();
        }
    }

    /**
     * Creates the codec by the name in codecInfo and configures it as an encoder with no surface
     * or crypto; it is not started here.
     */
    private MediaCodec createCodec(MediaCodecInfo codecInfo, MediaFormat format) throws IOException {
        MediaCodec codec = MediaCodec.createByCodecName(codecInfo.getName());
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return codec;
    }


    /*
    Encode an audio frame
     */
    private void encodeFrame(short[] buffer, int offset, int len, long ptsUs) {

        // The first frame after a release fixes the time origin unless setStartTimeUs already set
        // one.
        if (startTimeUs < 0) {
            startTimeUs = ptsUs;
            FileLogger.log("start to encode audio");
        }
        try {

            // Waits at most 100 microseconds; when no input buffer is free the frame is dropped
            // but output is still drained below.
            int inputIndex = codec.dequeueInputBuffer(100);
            if (inputIndex >= 0) {
                ByteBuffer inputBuffer = null;
                // getInputBuffer exists from API 21; older devices index into the getInputBuffers
                // array.
                if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP)
                    inputBuffer = codec.getInputBuffer(inputIndex);
                else inputBuffer = codec.getInputBuffers()[inputIndex];
                if (inputBuffer != null) {
                    // clear resets position and limit so the samples are written from the start of
                    // the buffer.
                    inputBuffer.clear();
                    // put throws BufferOverflowException when len exceeds the buffer capacity in
                    // shorts; the catch below logs it and this frame is lost.
                    inputBuffer.asShortBuffer().put(buffer, offset, len);
                    // Example: startTimeUs 5,000,000 and ptsUs 5,023,219 give pts 23,219, so the
                    // first frame gets pts 0 unless setStartTimeUs chose an earlier origin.
                    long pts = ptsUs - startTimeUs;
                    if (pts == 0) {
                        FileLogger.log("audio encoder inputBuffer ready");
                    }
                    lastPtsUs = pts;
                    // Size is len * 2 because each short sample takes two bytes, e.g. 1024 samples
                    // queue 2048 bytes.
                    codec.queueInputBuffer(inputIndex, 0, len * 2, pts, 0);
                } else {
                    FileLogger.log("audio encoder inputBuffer not ready");
                }
            }

            // Draining after each input frees output buffers; without it the codec can stop
            // handing out input buffers.
            drainOutput();

        } catch (Throwable t) {
            // Any failure, including a codec in the wrong state, is logged and swallowed so the
            // caller's thread or the executor keeps running.
            t.printStackTrace();
            FileLogger.logException(t);
        }
    }


    /**
     * Runs as the release task after stop; stop and release sit in separate try blocks so release
     * is still attempted when stop throws, and state returns to idle either way so prepare can run
     * again.
     */
    private void releaseCodec() {
        try {
            codec.stop();
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logException(e);
        }
        try {
            codec.release();
            // These resets come after release, so they are skipped when release throws.
            codec = null;
            startTimeUs = -1;
            lastPtsUs = -1;
            lastOutputPtsUs = -1;
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logException(e);
        }
        state = 0;
    }

    /**
     * Linear scan of the platform codec list that returns the first encoder whose supported types
     * match the MIME type ignoring case, or null when none does.
     */
    private static MediaCodecInfo findEncoder(String codecName) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(codecName)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    /**
     * Stored in config.aacProfile, which getSampleRate and getSampleRateValue read back; prepare
     * reads config only when it builds the format, so calls after prepare do not reach the codec.
     */
    public void setSampleRate(int sampleRate) {
        config.aacProfile = sampleRate;
    }

    /**
     * Stored in config.sampleRate, which getChannelCount reads back; like setSampleRate it only
     * affects a codec built by a later prepare.
     */
    public void setChannelCount(int channelCount) {
        config.sampleRate = channelCount;
    }

    /**
     * Returns true without reconfiguring when already prepared, and false once started, stopping
     * or paused. With a AudioController, setEnabled(false) must return true before the engine's
     * samples are routed into queueInput as copies.
     */
    public boolean prepare() {
        // Cleared on every call, including the early returns, so hasOutputFormat reports false
        // until the codec reports a format again.
        formatReady = false;
        // Started, stopping or paused encoders cannot be prepared until releaseCodec returns state
        // to idle.
        if (state > 1) {
            FileLogger.log("Audio encoder state error");
            return false;
        }
        if (state == 1)
            return true;
        boolean checkPermission = true;
        if (control != null) {
            // A false result aborts before any codec is created, leaving state idle.
            checkPermission = control.setEnabled(false);
            if (!checkPermission) {
                FileLogger.log("Audio encoder checkPermission error");
                return false;
            }
            // Controller samples are queued with copy set, so the task keeps its own array while
            // waiting on the executor; queueInput ignores them unless the encoder is started.
            control.setCallback(new SampleListener() {
                @Override
                public void onSamples(short[] buffer, int offset, int len, long ptsUs) {
                    queueInput(buffer, offset, len, ptsUs, true);
                }
            });
        }

        // Reused by every drainOutput call to receive output buffer metadata.
        bufferInfo = new MediaCodec.BufferInfo();
        format = MediaFormat.createAudioFormat(config.mimeType, config.sampleRate, config.aacProfile);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, config.channelCount);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitRate);
        // Requests input buffers of 204800 bytes, room for 102400 samples in one encodeFrame call.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 204800);
        MediaCodecInfo codecInfo = findEncoder(config.mimeType);
        try {
            codec = createCodec(codecInfo, format);
        } catch (IOException e) {
            e.printStackTrace();
            FileLogger.logException(e);
            return false;
        }
        // checkPermission is true here, with or without a controller, since a false value returned
        // earlier.
        state = 1;
        return checkPermission;
    }


    public void setListener(EncoderListener callback) {
        this.listener = callback;
    }


    /**
     * Only a started or paused encoder stops. In async mode the release task runs after pending
     * encode tasks, which skip because state is already 3; if the executor was already shut down,
     * state drops straight to idle.
     */
    public void stop() {
        if (state == 2 || state == 4) {
            state = 3;
            if (async) {
                if (!executor.isShutdown()) {
                    executor.submit(new EncodeTask(1));
                    executor.shutdown();
                } else state = 0;

            } else {
                // In synchronous mode the codec is released on the calling thread before stop
                // returns.
                new EncodeTask(1).run();
            }

            if (control != null)
                control.reset();

        }
    }

    /**
     * Only state changes to 4; queueInput and waiting tasks then skip samples while the codec
     * stays started. startTimeUs is kept, so pts after resume include the paused interval if the
     * caller's ptsUs kept advancing.
     */
    public void pause() {
        if (state != 2)
            return;
        if (control != null)
            control.reset();
        state = 4;
    }

    /**
     * Only a paused encoder resumes; the controller's isReady is called again as in startEncoding.
     */
    public void resume() {
        if (state != 4)
            return;
        if (control != null)
            control.isReady();
        state = 2;
    }

    public void setOutputEnabled(boolean enabled) {
        this.outputEnabled = enabled;
    }

    public AacEncoderConfig getConfig() {
        return config;
    }

    /**
     * Both this and getSampleRateValue return config.aacProfile, the field setSampleRate writes.
     */
    public int getSampleRate() {
        return config.aacProfile;
    }

    public int getSampleRateValue() {
        return config.aacProfile;
    }

    /**
     * Returns config.sampleRate, the field setChannelCount writes.
     */
    public int getChannelCount() {
        return config.sampleRate;
    }

    public boolean hasOutputFormat() {
        return formatReady;
    }

    private AudioController control = null;

    private MediaCodec.BufferInfo bufferInfo;

    /**
     * Sets the origin encodeFrame subtracts; a value of zero or more set before the first frame
     * replaces that frame's pts as origin. Example: origin 1,000,000 and a first frame at
     * 1,500,000 give pts 500,000. releaseCodec resets it to -1.
     */
    public void setStartTimeUs(long usec) {
        startTimeUs = usec;
    }

    /**
     * One unit of work: action 0 encodes one sample range, action 1 releases the codec. Tasks
     * share the outer codec and state, so they run one at a time on the single-thread executor or
     * inline on the caller.
     */
    class EncodeTask implements Runnable {
        private short samples[] = null;
        long ptsUs = 0;
        private int action = 0; // 0: encode 1:release
        private int offset, length;

        public EncodeTask(short[] samples, int offset, int length, long ptsUs) {
            this.samples = samples;
            this.ptsUs = ptsUs;
            this.action = 0;
            this.offset = offset;
            this.length = length;
        }

        public EncodeTask(int action) {
            this.action = action;
        }

        @Override
        public void run() {
            try {


                if (action == 0) {
                    // state is read when the task runs, not when it was queued, so frames waiting
                    // during a pause or stop are discarded.
                    if (state == 2 && samples != null) {
                        encodeFrame(samples, offset, length, ptsUs);
                        // Drops the array reference once the frame is encoded.
                        samples = null;
                    }
                } else if (action == 1) {
                    releaseCodec();
                }
            } catch (Exception e) {
                e.printStackTrace();
                FileLogger.logException(e);
            }

        }

    }

    public void start() {
        startEncoding(true);
    }

    /**
     * Only from prepared; recreates the executor when an earlier stop shut it down, since a
     * shut-down executor rejects new tasks. state becomes 2 before the controller's isReady call.
     */
    public void startEncoding(boolean async) {
        if (state != 1)
            return;
        this.async = async;
        if (async && executor.isShutdown())
            executor = Executors.newSingleThreadExecutor();
        codec.start();
        state = 2;
        lastPtsUs = -1;
        lastOutputPtsUs = -1;
        if (control != null)
            control.isReady();
    }

    /**
     * Returns the larger of the last input pts and last accepted output pts, e.g. 46,438 when
     * input is at 46,438 and output at 23,219.
     */
    public long getLastPtsUs() {
        return lastPtsUs > lastOutputPtsUs ? lastPtsUs : lastOutputPtsUs;
    }


    /**
     * Same effect as the format-change branch of drainOutput: notifies the listener, then sets
     * formatReady.
     */
    public void onFormatChanged(MediaFormat outputFormat) {
        if (listener != null)
            listener.onFormatChanged(outputFormat);
        formatReady = true;
    }

    /**
     * Forwards one buffer regardless of outputEnabled and sets both pts trackers to its timestamp
     * without the increasing check drainOutput applies.
     */
    public void emitBuffer(ByteBuffer data, MediaCodec.BufferInfo info) {
        if (listener != null)
            listener.onData(data, info);
        lastOutputPtsUs = lastPtsUs = info.presentationTimeUs;
    }

    /**
     * Pulls output until nothing is ready within 100 microseconds, a format change, a codec config
     * buffer, another negative index or end of stream; each dequeued index is released exactly
     * once on every path.
     */
    public void drainOutput() {
        while (true) {
            int encoderIndex = codec.dequeueOutputBuffer(bufferInfo, 100);
            if (encoderIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            } else if (encoderIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                LogUtil.logError("AudioEncoder", "###audio encoder get encoded data $$$$$$ 2");
                MediaFormat newFormat = codec.getOutputFormat();
                if (listener != null)
                    listener.onFormatChanged(newFormat);
                formatReady = true;
                // Stops after a format change, so buffers already waiting are read by the next
                // encodeFrame's drain.
                break;

            } else if (encoderIndex < 0) {
                LogUtil.logDebug("AudioEncoder", "invalid encoderIndex " + encoderIndex);
                FileLogger.log("audio encoder invalid encoderIndex " + encoderIndex);
                break;
            } else {

                ByteBuffer encodedData = null;
                if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP)
                    encodedData = codec.getOutputBuffer(encoderIndex);
                else encodedData = codec.getOutputBuffers()[encoderIndex];
                if (encodedData == null) {
                    LogUtil.logErrorForce("AudioEncoder", "Encoded buffer is null");
                } else if (bufferInfo.size != 0) {

                    // Codec config bytes are not sent to the listener; the loop stops after
                    // releasing the buffer.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        LogUtil.logError("AudioEncoder", "audio encoder: codec config buffer");
                        codec.releaseOutputBuffer(encoderIndex, false);

                        break;
                    }

                    // Ensure monotonically increasing PTS
                    if (lastOutputPtsUs < 0) {
                        lastOutputPtsUs = bufferInfo.presentationTimeUs;
                    } else {
                        // Example: with last 23,219, a buffer at 23,300 is only 81 microseconds
                        // later and is dropped, as is one at 23,219 or earlier; each dropped
                        // buffer is released before continue, so it is not released again below.
                        if (lastOutputPtsUs >= bufferInfo.presentationTimeUs || (bufferInfo.presentationTimeUs - lastOutputPtsUs) < 100) {
                            codec.releaseOutputBuffer(encoderIndex, false);
                            continue;
                        }

                        lastOutputPtsUs = bufferInfo.presentationTimeUs;

                    }

                    // position and limit bound the encoded bytes the listener reads.
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                    // The listener gets the codec's own buffer, which is released right after
                    // onData returns, so it must copy any bytes it keeps.
                    if (listener != null && outputEnabled)
                        listener.onData(encodedData, bufferInfo);
                }


                codec.releaseOutputBuffer(encoderIndex, false);

                // End of stream is checked after release, using the flags of the buffer just
                // handled.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // EOS
                    break;
                }
            }

        }
    }

    /**
     * Ignored unless started. With copy false the task holds the caller's array, so in async mode
     * the caller must not change it until the task has run; copy true snapshots samples[offset,
     * offset+length) into a new array at index 0.
     */
    public void queueInput(short[] samples, int offset, int length, long ptsUs, boolean copy) {
        if (state != 2) {
            return;
        }

        short[] data = samples;
        int off = offset;
        if (copy) {
            data = new short[length];
            System.arraycopy(samples, offset, data, 0, length);
            off = 0;
        }
        if (async) {
            executor.submit(new EncodeTask(data, off, length, ptsUs));
        } else {
            new EncodeTask(data, off, length, ptsUs).run();
        }


    }


}
