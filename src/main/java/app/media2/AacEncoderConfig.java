package app.media2;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.util.HashMap;

/**
 * Defaults are stereo, AAC-LC, and the AudioRecorder sample rate. bitRate is 128 * 1024 = 131,072
 * bits per second.
 */
public class AacEncoderConfig {
    private static final int DEFAULT_SAMPLE_RATE = AudioRecorder.sampleRate;
    public String mimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
    // 比特率 - 128kbps
    public int bitRate = 128 * 1024;
    public int channelCount = 2;
    public int sampleRate = DEFAULT_SAMPLE_RATE;
    public int aacProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
    // AAC 采样率索引映射
    // 将标准采样率映射到 AAC 规范中的索引
    private static HashMap<Integer, Integer> sampleRateIndexMap = new HashMap<>();

    static {
        // 初始化采样率索引映射
        initSampleRateIndexMap();
    }

    /**
     * 获取 AAC 标头使用的采样率索引
     *
     * @param sampleRate 采样率
     * @return 采样率的索引，如果未找到则为 -1
     */
    public static int getSampleRateIndex(int sampleRate) {
        // A rate outside the table, such as 20000, gives -1 instead of throwing.
        if (!sampleRateIndexMap.containsKey(sampleRate)) {
            return -1;
        }
        return sampleRateIndexMap.get(sampleRate);
    }

    // 初始化采样率到索引的映射
    private static void initSampleRateIndexMap() {
        // Indices are the sampling frequency index codes from the MPEG-4 audio standard, the
        // values written into AAC stream headers.
        sampleRateIndexMap.put(96000, 0);
        sampleRateIndexMap.put(88200, 1);
        sampleRateIndexMap.put(64000, 2);
        sampleRateIndexMap.put(48000, 3);
        sampleRateIndexMap.put(44100, 4);
        sampleRateIndexMap.put(32000, 5);
        sampleRateIndexMap.put(24000, 6);
        sampleRateIndexMap.put(22050, 7);
        sampleRateIndexMap.put(16000, 8);
        sampleRateIndexMap.put(12000, 9);
        sampleRateIndexMap.put(11025, 10);
        sampleRateIndexMap.put(8000, 11);
        sampleRateIndexMap.put(7350, 12);
    }
}
