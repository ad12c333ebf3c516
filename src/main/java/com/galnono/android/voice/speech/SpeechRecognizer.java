package com.galnono.android.voice.speech;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.voice.speech.baidu.BaiduRestVoiceRecognizer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.permission2.PermissionCallback;
import app.permission2.PermissionManager;
import app.util2.LocaleUtils;
import speech.recognizer.GoogleVoiceRecognizer;

/**
 * A speech recognition service. startRecording() records 16-bit mono audio from the microphone
 * until the speaker has been silent for SPEECH_TIMEOUT_MILLIS (or 30 s have passed); a streaming
 * recognizer gets the audio as it comes (onReadAudio), the others get it whole in mOutputStream
 * when doRecognize() runs after recording.
 */
public abstract class SpeechRecognizer {

    public interface RecognizerListener {
        void onStartRecord();

        void onStopRecord();

        void onStartRecognize();

        void onStopRecognize();

        void onError(String message);

        void onResult(String result, boolean lastResult);
    }

    public static int SPEECH_TIMEOUT_MILLIS = 2000;
    private static final int MAX_SPEECH_MILLIS = 30000;
    private static final int SILENCE_AMPLITUDE = 1500;
    private static final HashMap<Integer, SpeechRecognizer> recognizers = new HashMap<>();

    protected int mSampleRate = 8000;
    protected RecognizerListener mListener;
    protected final ByteArrayOutputStream mOutputStream = new ByteArrayOutputStream();
    private AudioRecord audioRecord;
    private volatile boolean recording;

    public abstract int getType();

    public abstract String getName();

    public abstract boolean init();

    public abstract boolean doRecognize();

    public abstract List parseAction(String text);

    public abstract boolean isStream();

    public abstract boolean isAvailable();

    public abstract boolean isLocal();

    public abstract String getDefaultDestLangName();

    public abstract List<String> getDestLangNames();

    public abstract int getNameColor();

    public abstract void setDefaultDestLangName(String langName);

    private static synchronized SpeechRecognizer get(int type) {
        SpeechRecognizer r = recognizers.get(type);
        if (r == null) {
            r = type == 2 ? new BaiduRestVoiceRecognizer() : new GoogleVoiceRecognizer();
            recognizers.put(type, r);
        }
        return r;
    }

    /** Google's (type 1) and Baidu's (type 2) services. */
    public static List<SpeechRecognizer> getSupportedRecognizer() {
        List<SpeechRecognizer> list = new ArrayList<>();
        list.add(get(1));
        list.add(get(2));
        return list;
    }

    /** The one chosen in the settings; by default Baidu's in China, else Google's. */
    public static SpeechRecognizer getDefaultRecoginizer() {
        int def = LocaleUtils.isChinaRegion() ? 2 : 1;
        return get(AppSettings2.getInstance().getIntPref("voice_recognizer", def) == 2 ? 2 : 1);
    }

    public static void setDefaultRecognizer(int type) {
        AppSettings2.getInstance().setIntPref("voice_recognizer", type);
    }

    public void setListener(RecognizerListener listener) {
        mListener = listener;
    }

    /** True when the microphone may be used now; else asks for it and runs onGranted once given. */
    public boolean checkAudioPermission(final Runnable onGranted) {
        return checkAudioPermission(onGranted, null, null);
    }

    /**
     * Like checkAudioPermission(onGranted); the request first explains itself, onCancel runs when
     * that is refused and onDenied when the system request is.
     */
    public boolean checkAudioPermission(final Runnable onGranted, final Runnable onDenied, Runnable onCancel) {
        final String perm = "android.permission.RECORD_AUDIO";
        if (PermissionManager.getInstance().hasPermission(FooApp.context, perm)) {
            return true;
        }
        PermissionManager.getInstance().requestPermissions(new String[]{perm}, new PermissionCallback() {
            @Override
            public void onResult(HashMap results) {
                Runnable next = isGranted(perm) ? onGranted : onDenied;
                if (next != null) {
                    next.run();
                }
            }
        }, onDenied != null || onCancel != null, onCancel, FooApp.context, null, null);
        return false;
    }

    public boolean isRunning() {
        return recording;
    }

    /** Audio of a streaming recognizer as it is recorded. */
    protected void onReadAudio(byte[] buffer, int offset, int size, long offsetMicros) {
    }

    public synchronized boolean startRecording() {
        if (recording) {
            return true;
        }
        int minSize = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, mSampleRate / 5));
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                audioRecord = null;
                return false;
            }
            mOutputStream.reset();
            if (isStream() && !doRecognize()) {
                audioRecord.release();
                audioRecord = null;
                return false;
            }
            audioRecord.startRecording();
        } catch (Exception e) {
            e.printStackTrace();
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            return false;
        }
        recording = true;
        if (mListener != null) {
            mListener.onStartRecord();
        }
        final AudioRecord record = audioRecord;
        new Thread(new Runnable() {
            @Override
            public void run() {
                readAudio(record);
            }
        }, "SpeechRecord").start();
        return true;
    }

    private void readAudio(AudioRecord record) {
        byte[] buffer = new byte[mSampleRate / 10 * 2];
        long bytesPerSecond = mSampleRate * 2L;
        long total = 0;
        long lastVoice = -1;
        while (recording) {
            int n = record.read(buffer, 0, buffer.length);
            if (n <= 0) {
                break;
            }
            long micros = total * 1000000L / bytesPerSecond;
            total += n;
            if (isStream()) {
                onReadAudio(buffer, 0, n, micros);
            } else {
                mOutputStream.write(buffer, 0, n);
            }
            long nowMillis = total * 1000L / bytesPerSecond;
            if (isVoice(buffer, n)) {
                lastVoice = nowMillis;
            }
            if (nowMillis > MAX_SPEECH_MILLIS || (lastVoice >= 0 && nowMillis - lastVoice > SPEECH_TIMEOUT_MILLIS)) {
                break;
            }
        }
        if (recording) {
            stopRecording();
        }
    }

    private static boolean isVoice(byte[] buffer, int size) {
        for (int i = 0; i + 1 < size; i += 2) {
            int s = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
            if (Math.abs(s) > SILENCE_AMPLITUDE) {
                return true;
            }
        }
        return false;
    }

    /** Ends the recording; a recognizer that is not streaming then recognizes what was recorded. */
    public void stopRecording() {
        AudioRecord record;
        synchronized (this) {
            if (!recording) {
                return;
            }
            recording = false;
            record = audioRecord;
            audioRecord = null;
        }
        try {
            record.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        record.release();
        if (mListener != null) {
            mListener.onStopRecord();
        }
        if (!isStream()) {
            doRecognize();
        }
    }

    public synchronized void release() {
        if (recording) {
            recording = false;
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                audioRecord.release();
                audioRecord = null;
            }
        }
    }
}
