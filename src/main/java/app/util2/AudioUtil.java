/*
 * Static helpers for 16-bit audio and its settings: writeHeader bit-packs a 7-byte frame header
 * from an AacEncoderConfig, scaleSamples and resampleBuffer rework PCM sample arrays, and the rest
 * read or write video-edit audio preferences in AppSettings2 or gate a task behind permissions.
 * The methods share no state of their own.
 */
package app.util2;

import android.Manifest;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;

import app.media2.AacEncoderConfig;
import app.permission2.PermissionCallback;
import app.permission2.PermissionManager;

import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public abstract class AudioUtil {
    /**
     * headerBuffer needs at least 7 bytes. For packetSize 1000, byte 4 gets (1000 & 0x7FF) >> 3 =
     * 125 and byte 5 gets ((1000 & 7) << 5) + 0x1F = 0x1F.
     */
    public static void writeHeader(AacEncoderConfig config, byte[] headerBuffer, int packetSize) {
        int sampleRateIdx = AacEncoderConfig.getSampleRateIndex(config.sampleRate);
        int channelIdx = config.channelCount;
        int profile = config.aacProfile;

        headerBuffer[0] = (byte) 0xFF;
        headerBuffer[1] = (byte) 0xF9;
        headerBuffer[6] = (byte) 0xFC;
        // Byte 2 holds profile - 1 in its top two bits, the sample-rate index in bits 2 to 5 and
        // bit 2 of channelIdx in bit 0.
        headerBuffer[2] = (byte) (((profile - 1) << 6) + (sampleRateIdx << 2) + (channelIdx >> 2));
        headerBuffer[3] = (byte) (((channelIdx & 3) << 6) + (packetSize >> 11));
        headerBuffer[4] = (byte) ((packetSize & 0x7FF) >> 3);
        headerBuffer[5] = (byte) (((packetSize & 0x07) << 5) & 0xFF);
        headerBuffer[5] += 0x1F;
    }

    /**
     * len is the exclusive end index, not a count. Out-of-range products wrap: 30000 * 2.0f
     * narrows to int 60000 and then to short -5536.
     */
    public static void scaleSamples(short[] samples, int offset, int len, float scale) {
        for (int i = offset; i < len; i++) {
            samples[i] = (short) (samples[i] * scale);
        }
    }

    /**
     * Returns true without running toRun when everything is already granted, so the caller runs it
     * itself. Otherwise it requests only the missing permissions and returns false. Its callback
     * later posts toRun to the main handler, opens the app settings screen on a permanent denial,
     * or shows a toast.
     */
    public static boolean runWithRecordPermission(Runnable toRun) {
        boolean hasBase = PermissionManager.getInstance().isAllGranted();
        boolean hasRecord = PermissionManager.getInstance().hasPermissions(FooApp.context, new String[]{Manifest.permission.RECORD_AUDIO});
        if ((!hasBase || !hasRecord)) {
            List<String> permissions = new ArrayList<>();
            if (!hasBase) {
                permissions.addAll(Arrays.asList(PermissionManager.getRequiredPermissions()));
            }
            if (!hasRecord) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
            PermissionManager.getInstance().requestPermissions(permissions.toArray(new String[permissions.size()]), new PermissionCallback() {
                @Override
                public void onResult(HashMap permissions) {
                    // hasBase and hasRecord hold the state from before the request, so a group is
                    // rechecked only if it was missing then.
                    if ((hasBase || PermissionManager.getInstance().isAllGranted()) && (hasRecord || isGranted(Manifest.permission.RECORD_AUDIO))) {
                        FooApp.mainHandler.post(toRun);
                    } else if ((!hasBase && isPermanentlyDenied(PermissionManager.getRequiredPermissions())) || (!hasRecord && isPermanentlyDenied(Manifest.permission.RECORD_AUDIO))) {
                        FooApp.WebWidgetHelper.launchIntent(FooApp.context, PackageUtils.createAppSettingsIntent(FooApp.context.getPackageName()), true);
                    } else {
                        ToastUtils.show(ResourceUtil.getString(StringResources.permission_denied), Toast.LENGTH_LONG);
                    }
                }
            }, FooApp.context, FooApp.uiCreator, null);
            return false;
        }
        return true;
    }

    public static int getVolumeBack() {
        return AppSettings2.getInstance().getIntPref("video_edit_volume_back", 80);
    }

    public static int getVolumeOrigin() {
        return AppSettings2.getInstance().getIntPref("video_edit_volume_org", 100);
    }

    static public int getChannelCount(List audioInfo) {
        return 2;
    }

    public static boolean isSilenceEnabled() {
        return AppSettings2.getInstance().getBoolean("video_edit_silence", false);
    }

    /**
     * Drops or doubles one frame (channelCount samples) every skipStep samples, which scales the
     * length by destPerSecond/oldPerSecond. The result is not flipped; its position ends on a
     * whole frame.
     */
    public static ShortBuffer resampleBuffer(short[] samples, int channelCount, int oldPerSecond, int destPerSecond) {
        int newLen = samples.length * destPerSecond / oldPerSecond;

        int op = newLen > samples.length ? 0 : 1;
        int v = Math.abs(newLen - samples.length);
        // Example: 1000 stereo samples from 44100 to 48000 give newLen 1088, v 88 and skipStep
        // 2000/88 = 22, already a whole frame.
        int skipStep = samples.length * channelCount / v;
        if (op == 0) {
            skipStep = samples.length * channelCount / v;
        }
        int rem = skipStep % channelCount;
        if (rem != 0) {
            skipStep = skipStep - rem;
        }
        if (skipStep == 0) {
            skipStep = channelCount;
        }
        ShortBuffer dest = ShortBuffer.allocate(newLen);

        int i = 0;
        while (i < samples.length) {
            // j % channelCount writes the frame starting at i twice.
            if (i > 0 && i % skipStep == 0) {
                if (op != 0) {
                    i += channelCount;
                    continue;
                }
                if (dest.remaining() >= channelCount * 2) {
                    for (int j = 0; j < channelCount * 2; j++) {
                        dest.put(samples[i + j % channelCount]);
                    }
                    i += channelCount;
                    continue;
                }
            } else if (dest.remaining() > 0) {
                dest.put(samples[i]);
                i++;
                continue;
            }
            break;
        }
        // The loop can stop mid-frame when dest fills, so the partial frame is dropped by moving
        // the position back.
        rem = dest.position() % channelCount;
        if (rem > 0) {
            ((Buffer) dest).position(dest.position() - rem);
        }
        return dest;
    }

    public static void setVolumeBack(int v) {
        AppSettings2.getInstance().setIntPref("video_edit_volume_back", v);
    }

    public static void setVolumeOrigin(int v) {
        AppSettings2.getInstance().setIntPref("video_edit_volume_org", v);
    }

    public static void setSilenceEnabled(boolean enabled) {
        AppSettings2.getInstance().setBooleanPref("video_edit_silence", enabled);
    }
}
