/*
 * Captures 16-bit PCM from the microphone, the remote submix or another app's playback, and passes
 * it to a SampleListener in blocks of up to 2048 shorts. The constructor starts a worker thread
 * that waits on a ConditionVariable until isReady creates and starts an AudioRecord. The worker
 * then reads without stopping until reset clears recording or release sets stopped. setEnabled
 * separately checks whether recording works, using a throwaway AudioRecord. Sample rate, channel
 * mask and source are static, so every instance and the lazily created singleton share them.
 */
package app.media2;

import app.util2.AndroidVersion;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.ConditionVariable;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicBoolean;

import app.util2.PathUtils2;
import app.util2.FileLogger;
import app.util2.LogUtil;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import com.galnono.android.AppSettings2;
import com.galnono.android.StoragePaths;

public class AudioRecorder extends AudioController {


    /**
     * Lazily created shared instance returned by getInstance. release clears it when the instance
     * being released is this one.
     */
    private static AudioRecorder google = null;
    /**
     * Rates tried, highest first; only findSupportedParams uses them.
     */
    private static int[] SAMPLE_RATES = {44100, 22050, 11025, 8000};
    public static int sampleRate = 44100;
    public static int audioSource = MediaRecorder.AudioSource.MIC;
    public static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    /**
     * isReady sets it after a successful start; reset clears it, and so does the worker when it
     * exits. The worker reads only while it is true.
     */
    public volatile boolean recording = false;
    private AtomicBoolean stopped = new AtomicBoolean(false);
    private volatile AudioRecord audioRecord;
    // 回调函数。
    private SampleListener listener = null;
    /**
     * Gate the worker waits on while not recording. isReady, reset and release open it to wake the
     * worker.
     */
    private ConditionVariable recordCondition = new ConditionVariable();
    private RecordThread workerThread = null;
    private static String TAG = "l";
    private AudioPlaybackCaptureConfiguration captureConfig = null;


    /**
     * Diagnostic sweep over each rate with mono and stereo 16-bit. For each combination it logs
     * whether getMinBufferSize accepts it and whether an AudioRecord built with it reaches
     * STATE_INITIALIZED, releasing each test recorder. Any throwable counts as unsupported so the
     * sweep continues.
     */
    public static void findSupportedParams() {
        FileLogger.log("device " +  Build.MODEL + "#" + Build.DEVICE + "#" + Build.VERSION.RELEASE + "#" + AndroidVersion.getVersionInfo());
        for (int sampleRate : SAMPLE_RATES) {
            for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT}) {
                for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
                    try {
                        LogUtil.logError(TAG, "Attempting rate " + sampleRate + "Hz, bits: " + audioFormat + ", channel: "
                                + channelConfig);
                        int audioBufSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
                        if (audioBufSize == AudioRecord.ERROR_BAD_VALUE) {
                            FileLogger.log("Unsupported params sampleRate " + sampleRate + ", format " + audioFormat + ", channel " + channelConfig);
                            continue;
                        }

                        boolean createSuccess = false;
                        AudioRecord recorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, audioBufSize);
                        if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                            createSuccess = true;
                            FileLogger.log("**Support params sampleRate " + sampleRate + ", format " + audioFormat + ", channel " + channelConfig);
                        }
                        try {
                            recorder.release();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (!createSuccess) {
                            FileLogger.log("Unsupported params sampleRate " + sampleRate + ", format " + audioFormat + ", channel " + channelConfig);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        FileLogger.log("Unsupported params sampleRate " + sampleRate + ", format " + audioFormat + ", channel " + channelConfig);
                    }
                }
            }
        }
    }

    /**
     * Creates the shared instance on the first call; each new instance starts its own worker
     * thread.
     */
    public static AudioRecorder getInstance() {
        if (google == null) google = new AudioRecorder();
        return google;
    }


    /**
     * The worker starts right away and waits on recordCondition until isReady succeeds.
     */
    public AudioRecorder() {
        workerThread = new RecordThread();
        workerThread.start();
    }

    /**
     * Chooses REMOTE_SUBMIX only when the app runs as a system app and the s_record_internal_audio
     * setting is on, otherwise DEFAULT. Only isReady calls this, so setEnabled uses MIC until the
     * first isReady.
     */
    private void updateAudioSource() {
        if (PackageUtils.isCurrentAppSystem() && AppSettings2.getInstance().getBoolean("s_record_internal_audio", false)) {
            audioSource = MediaRecorder.AudioSource.REMOTE_SUBMIX;
        } else
            audioSource = MediaRecorder.AudioSource.DEFAULT;
        FileLogger.log("reset audio " + audioSource);
    }


    public static boolean micAvailable = false;

    @Override
    public boolean setEnabled(boolean enabled) {
        // skip the probe when the microphone has already been found available
        if (!enabled && micAvailable) {
            return true;
        }
        // The check mirrors isReady: it takes the minimum buffer for the static rate and channel
        // mask and raises it to at least 7000 bytes.
        int sampleRate = AudioRecorder.sampleRate;
        short audioCodec = AudioFormat.ENCODING_PCM_16BIT;
        int bufferRecorder = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioCodec);
        if (bufferRecorder == AudioRecord.ERROR_BAD_VALUE) {
            LogUtil.logErrorForce(TAG, "audioBufSize error");
            FileLogger.log("AudioRecorder audioBufSize error");
            return false;
        }
        if (bufferRecorder < 7000) {
            bufferRecorder = 7000;
        }
        AudioRecord mAudioRecord = null;
        try {
            mAudioRecord = new AudioRecord(audioSource, sampleRate, channelConfig
                    , audioCodec, bufferRecorder);

            LogUtil.logDebug(TAG, "mAudioRecord startRecording()");
            mAudioRecord.startRecording();
            byte[] data = new byte[2048];
            // Only ERROR_INVALID_OPERATION marks the microphone unavailable; any other read result
            // sets micAvailable. The finally block stops and releases this recorder on every
            // return path.
            int s = mAudioRecord.read(data, 0, data.length);
            if (s == AudioRecord.ERROR_INVALID_OPERATION) {
                micAvailable = false;
                return false;
            }
            micAvailable = true;
            return true;
        } catch (IllegalStateException e) {
            // With file logging on, a failed construction or start runs the full
            // findSupportedParams sweep before the exception is logged.
            if (FileLogger.enabled) {
                findSupportedParams();
                FileLogger.logException(e);
            }
            e.printStackTrace();
            return false;
        } finally {
            if (mAudioRecord != null) {
                try {
                    mAudioRecord.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    FileLogger.logException(e);
                }
                mAudioRecord.release();
            }
        }
    }

    @Override
    public int getState() {
        // Reports the channel count from the static mask: 1 for CHANNEL_IN_MONO and 2 for any
        // other mask.
        if (AudioFormat.CHANNEL_IN_MONO == channelConfig) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public void setCallback(SampleListener sampleListener) {
        listener = sampleListener;
    }

    @Override
    public boolean isReady() {
        // A recorder that is already running counts as success, and the existing AudioRecord is
        // left as it is.
        if (recording) {
            LogUtil.logDebug(TAG, "Audio Recording has started");
            return true;
        }
        updateAudioSource();

        int sampleRate = AudioRecorder.sampleRate;
        short audioCodec = AudioFormat.ENCODING_PCM_16BIT;
        int bufferRecorder = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioCodec);
        if (bufferRecorder == AudioRecord.ERROR_BAD_VALUE) {
            LogUtil.logErrorForce(TAG, "audioBufSize error");
            return false;
        }
        if (bufferRecorder < 7000) {
            bufferRecorder = 7000;
        }

        int i;
        // Up to four attempts, with the buffer set to the minimum size times 1, 2, 3 and 4. An
        // IllegalStateException releases that attempt and moves to the next. A busy microphone, or
        // a recorder that does not reach RECORDSTATE_RECORDING, ends the method with false at
        // once. i reaches 5 only when all four attempts threw.
        for (i = 1; i < 5; i++) {
            try {
                // A capture config set through setCaptureConfig switches to playback capture
                // through AudioRecord.Builder, which needs API 29.
                if (captureConfig != null) {
                    AudioFormat audioFormat = new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(channelConfig)
                            .build();
                    audioRecord = new AudioRecord.Builder()
                            .setAudioPlaybackCaptureConfig(captureConfig)
                            .setAudioFormat(audioFormat)
                            .setBufferSizeInBytes(bufferRecorder * i)
                            .build();
                } else {
                    audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig
                            , audioCodec, bufferRecorder * i);
                }
                // A newly built microphone recorder should be in RECORDSTATE_STOPPED, and any
                // other state is treated as the microphone being in use. Playback capture skips
                // this check.
                if (captureConfig == null && audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                    LogUtil.logError(TAG, "mic is in use");
                    audioRecord.release();
                    audioRecord = null;
                    return false;
                }
                LogUtil.logDebug(TAG, "mAudioRecord st artRecording()");
                audioRecord.startRecording();
                // A failed start is shown as a long toast: two string resources joined by the
                // storage path separator.
                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                    audioRecord.release();
                    audioRecord = null;
                    String title = ResourceUtil.getString(StringResources.audio_record);
                    title += StoragePaths.separator + ResourceUtil.getString(StringResources.title_failed);
                    ToastUtils.show(title, Toast.LENGTH_LONG);
                    return false;
                }
                break;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                FileLogger.logException(e);
                if (audioRecord != null) {
                    audioRecord.release();
                    audioRecord = null;
                }
            }
        }

        if (i >= 5) return false;

        // recording must be true before the condition opens. A worker that wakes to find it false
        // goes back to waiting.
        recording = true;

        recordCondition.open();
        FileLogger.log("AudioRecorder started");
        return true;
    }

    @Override
    public void reset() {
        FileLogger.log("AudioRecorder stop");
        recording = false;
        recordCondition.open();
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
            captureConfig = null;
        }
    }

    public void release() {
        // Wakes the worker so it sees stopped and exits, and its finally block stops and releases
        // any AudioRecord. The worker is not restarted, so this instance does not record again.
        stopped.set(true);
        recordCondition.open();
        if (this == google) google = null;
    }

    public boolean isRecording() {
        return recording;
    }

    class RecordThread extends Thread {
        @Override
        public void run() {
            LogUtil.logDebug(TAG, "start recording");
            FileLogger.log("AudioRecorder worker start recording");
            try {
                short[] buffer = new short[2048];
                while (!stopped.get()) {

                    // close followed by block waits until the next open. If the worker wakes while
                    // recording is false, the read loop exits at once, logs no data, and the
                    // worker comes back here to wait.
                    if (!recording || audioRecord == null) {
                        recordCondition.close();
                        recordCondition.block();
                        FileLogger.log("start recording");
                    }

                    // Taken before the reads, so the timestamp passed to the listener, converted
                    // to microseconds, marks the start of the block.
                    long now = System.nanoTime();

                    // Fills the whole 2048-short buffer with repeated reads unless recording
                    // stops. For example, reads returning 1024 and 1024 deliver one block of 2048.
                    // A negative read result is stored in pos, so that block is reported as no
                    // data.
                    int pos = 0;
                    int ret = 0;
                    while (pos < buffer.length && !stopped.get()) {
                        // Reads the volatile field once per read, so reset setting it to null
                        // after the check cannot change the reference used here.
                        AudioRecord record = audioRecord;
                        if (!recording || record == null) break;

                        ret = record.read(buffer, pos, buffer.length - pos);
                        if (ret < 0) {
                            String msg = "AudioRecorder read ret " + ret;
                            FileLogger.log(msg);
                            LogUtil.logDebug(TAG, msg);
                            pos = ret;
                            break;
                        }
                        pos += ret;
                    }

                    if (pos <= 0) {
                        String msg = "AudioRecorder read NO DATA ";
                        FileLogger.log(msg);
                        LogUtil.logDebug(TAG, msg);
                    } else if (listener != null)
                        listener.onSamples(buffer, 0, pos, now / 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
                FileLogger.logException(e);
            } finally {
                // Releases any remaining recorder when the worker exits, whether the loop ended
                // normally or after an exception.
                if (audioRecord != null) {
                    audioRecord.stop();
                    audioRecord.release();
                    audioRecord = null;
                    captureConfig = null;
                }
                recording = false;
            }
        }
    }

    /**
     * Takes effect at the next isReady; reset and worker exit clear it.
     */
    public void setCaptureConfig(AudioPlaybackCaptureConfiguration config) {
        captureConfig = config;
    }

    /**
     * setChannelConfig and setSampleRate2 write static fields, so they change the configuration
     * for every instance.
     */
    public void setChannelConfig(int c) {
        channelConfig = c;
    }

    public void setSampleRate2(int r) {
        sampleRate = r;
    }
}
