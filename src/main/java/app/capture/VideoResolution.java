package app.capture;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import app.util2.DisplayUtil;
import app.util2.FileUtils;
import com.galnono.android.FooApp;
import com.galnono.android.AppSettings2;

public class VideoResolution {
    /**
     * Kept at index 1 of getResolutionList, which getCurrentResolution falls back to. 4194304 is 4
     * × 1024 × 1024.
     */
    public static VideoResolution defaultResolution = new VideoResolution(720, 1280, "720P", 4194304);
    public static List resolutionList = null;
    public static List presetResolutions = null;

    public static final DecimalFormat sizeFormat = new DecimalFormat("0.00");

    public int width;
    public int height;
    public String label;
    public int bitrate;

    /**
     * Creates a resolution labelled like "1920×1080" with the given bitrate.
     */
    public VideoResolution(int w, int h, int bitratePerSec) {
        // For example, (1920, 1080, …) gets the label "1920×1080".
        this(w, h, w + "×" + h, bitratePerSec);
    }

    /** Common presets used when the device supports a range of resolutions. */
    public static List getPresetResolutions() {
        if (presetResolutions == null) {
            presetResolutions = new ArrayList();
            presetResolutions.add(new VideoResolution(2560, 1440, 6291456));
            presetResolutions.add(new VideoResolution(1920, 1080, 4194304));
            presetResolutions.add(new VideoResolution(1440, 1080, 4194304));
            presetResolutions.add(new VideoResolution(1280,  720, 4194304));
            presetResolutions.add(new VideoResolution( 960,  640, 4194304));
            presetResolutions.add(new VideoResolution( 800,  480, 2097152));
            presetResolutions.add(new VideoResolution( 640,  360, 1048576));
            presetResolutions.add(new VideoResolution( 320,  240, 1048576));
        }
        return presetResolutions;
    }

    /** Human-readable bitrate string. */
    public static String formatBitrate(int bitrate) {
        if (bitrate < 0) return "N/A";
        long unit = FileUtils.getUnitScale(bitrate);
        // If the scale for 4194304 is 1048576, this prints "4.00M".
        return sizeFormat.format((double) bitrate / unit) + unitSuffix(unit);
    }

    /** Estimate a reasonable bitrate for the given resolution. */
    public static int bitrateFor(int w, int h) {
        // Either side reaching a threshold is enough. For example, 1280×720 gets 2097152, because
        // 1280 ≥ 800 but neither side reaches the next tier.
        if (w >= 2560 || h >= 1440) return 6291456;
        if (w >= 1440 || h >= 1080) return 4194304;
        if (w >= 800  || h >= 480 ) return 2097152;
        return 1048576;
    }

    /**
     * Recording resolutions offered to the user; 2K is added only when the
     * screen's shorter side is at least 1440 pixels.
     */
    public static List getResolutionList() {
        // Built once. The display size is read only on the first call.
        if (resolutionList == null) {
            resolutionList = new ArrayList();

            resolutionList.add(new VideoResolution(480, 854, "480P", 1048576));
            resolutionList.add(defaultResolution);
            resolutionList.add(new VideoResolution(1080, 1920, "1080P", 4194304));

            DisplayUtil.DisplayInfo dm = DisplayUtil.getDisplayInfo(FooApp.context);
            // Uses the shorter side, so the check holds in both orientations.
            int w = dm.width >= dm.height ? dm.height : dm.width;
            if (w >= 1440) {
                resolutionList.add(new VideoResolution(1440, 2560, "2K", 6291456));
            }

        }
        return resolutionList;
    }

    /** Return the user's last-chosen resolution (or the default). */
    public static VideoResolution getCurrentResolution() {
        List list = getResolutionList();
        int resWidth  = AppSettings2.getInstance().getScreenRecordResolution();
        // Falls back to index 1, the 720P default.
        VideoResolution result = (VideoResolution) list.get(1);
        for (Object o : list) {
            VideoResolution vr = (VideoResolution) o;
            // The stored setting is compared with the pixel count, e.g. 720 × 1280 = 921600 for
            // 720P.
            if (resWidth == vr.width * vr.height) {
                result = vr;
                break;
            }
        }

        int bt = AppSettings2.getInstance().getScreenRecordBitrate();
        // A custom bitrate is applied to a copy, so the shared cached instance keeps its preset.
        // Values of 0 or less keep the preset.
        if (bt > 0) result = new VideoResolution(result.width, result.height, result.label, bt);

        return result;
    }

    /** Bitrate presets the user can choose from in the preferences UI. */
    public static List getBitrateOptions() {
        ArrayList bitrates = new ArrayList();
        bitrates.add(Integer.valueOf(512000));
        bitrates.add(Integer.valueOf(1048576));
        bitrates.add(Integer.valueOf(2097152));
        bitrates.add(Integer.valueOf(3145728));
        bitrates.add(Integer.valueOf(4194304));
        bitrates.add(Integer.valueOf(5242880));
        bitrates.add(Integer.valueOf(6291456));
        bitrates.add(Integer.valueOf(8388608));
        bitrates.add(Integer.valueOf(10485760));
        bitrates.add(Integer.valueOf(20971520));
        bitrates.add(Integer.valueOf(31457280));
        bitrates.add(Integer.valueOf(41943040));
        return bitrates;
    }

    private static String unitSuffix(long scale) {
        // Binary scales: 1073741824 = 1024³, 1048576 = 1024², 1024 = 1024¹.
        if (scale >= 1073741824L) return "G";
        if (scale >= 1048576L)    return "M";
        if (scale >= 1024L)       return "K";
        return "";
    }

    public VideoResolution(int w, int h, String label, int bitrate) {
        this.width   = w;
        this.height  = h;
        this.label   = label;
        this.bitrate = bitrate;
    }

}
