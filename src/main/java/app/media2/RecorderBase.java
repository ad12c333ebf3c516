/*
 * Shared base for recorders: it holds the output path and the numeric state, builds the default
 * timestamped output path, and checks the output directory for write access and free space. It can
 * also point an existing MediaMuxer at a different file through reflection. Subclasses supply the
 * audio, video and start/stop lifecycle through the abstract methods.
 */
package app.media2;

import android.content.res.Configuration;
import android.media.MediaMuxer;
import android.os.StatFs;

import java.io.File;
import java.io.FileDescriptor;
import java.util.Calendar;
import java.util.GregorianCalendar;

import app.document.DocumentRWUtil;
import app.item.FileItem2;
import app.capture.CaptureListener;
import app.capture.RecordCallback;
import com.galnono.android.AppSettings2;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ReflectUtil;

public abstract class RecorderBase implements Recorder {
    protected String path = null;
    protected int state = 0; // 0 : stoped， 1：准备中, 2: 准备完成 3:录制中 4: 暂停中

    /**
     * Warms the parent directory's FileItem2 from cache, or reloads it. Any failure is only
     * printed, so the constructor never throws from this step.
     */
    public RecorderBase(String path) {
        this.path = path;

        try {
            FileItem2 item = FileItem2.create(PathUtils2.getParentPath(path));
            if (!item.loadFromCache()) {
                item.reload();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The name is "Recorder_" plus 14 digits from timestampName and ".mp4". The directory comes
     * from the "s_record_location" preference and falls back to the record dir; withTrailingSlash
     * supplies the separator.
     */
    public static String defaultOutputPath() {
        String path = "Recorder_" + timestampName() + ".mp4";
        return PathUtils2.withTrailingSlash(AppSettings2.getInstance().getStringPref("s_record_location", PathUtils2.getRecordDir())) + path;
    }

    @Override
    public void setOutputPath(String path) {
        this.path = path;
    }

    @Override
    public String getOutputPath() {
        return path;
    }

    @Override
    public int getState() {
        return state;
    }

    public void onConfigurationChanged(Configuration newConfig) {

    }

    /**
     * Non-local parent paths, and any exception while resolving the parent, both count as not
     * writable.
     */
    protected boolean canWriteOutput() {
        try {
            String dirPath = PathUtils2.getParentPath(path);
            return PathUtils2.isLocalPath(dirPath) && new File(dirPath).canWrite();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Non-local directories always pass. For local ones the free bytes must reach 150 MiB, and a
     * StatFs failure returns false.
     */
    protected boolean hasEnoughSpace() {
        String path2 = PathUtils2.getParentPath(path);
        if (PathUtils2.isLocalPath(path2)) {

            try {
                StatFs stat = new StatFs(path2);
                long blockSize = stat.getBlockSize();
                long blocks = stat.getAvailableBlocks();
                // A zero block size or total block count is treated as enough space, so recording
                // is not blocked when StatFs reports no figures. A full disk still has its total.
                if (blockSize == 0 || stat.getBlockCount() == 0)
                    return true;

                // For example, a block size of 4096 and 38400 available blocks gives 157286400
                // bytes, exactly 150*1024*1024, so the check passes.
                long size = blockSize * blocks;
                LogUtil.logError("VideoScreenRecorder", "##########" + size);

                return size >= 150L * 1024 * 1024;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return false;
        } else {
            return true;
        }
    }

	/**
	 * Pads 0 to 9 with a leading zero, for example 7 becomes "07". Four-digit years pass through
	 * unchanged.
	 */
	private static String padTwoDigits(int value) {
		if (value < 10) {
			return "0" + value;
		} else {
			return "" + value;
		}
	}

	private static String timestampName() {
		GregorianCalendar cal = new GregorianCalendar();
		int y = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so January yields 0 and is shifted to 1.
		int m = cal.get(Calendar.MONTH) + 1;
		int d = cal.get(Calendar.DAY_OF_MONTH);
		int hh = cal.get(Calendar.HOUR_OF_DAY);
		int mm = cal.get(Calendar.MINUTE);
		int ss = cal.get(Calendar.SECOND);
		return padTwoDigits(y) + padTwoDigits(m) + padTwoDigits(d) + padTwoDigits(hh)
				+ padTwoDigits(mm) + padTwoDigits(ss);
	}

    /**
     * Keeps only the file name and puts it in the record dir, for example "dir/a.mp4" becomes
     * record dir + "/a.mp4".
     */
    public static String resolveStoragePath(String inputPath) {
        return PathUtils2.getRecordDir() + "/" + PathUtils2.getName(inputPath);
    }

    // Replaces the muxer's native object with one writing to the descriptor of the given path.
    public static boolean setMuxerOutput(MediaMuxer muxer, String path) {
        if (muxer == null || path == null) {
            return false;
        }

        try {
            // The existing native object is released before the replacement is set up on the
            // content descriptor for the path, and the final argument 0 is the MPEG-4 output
            // format. The result of setField is returned. Any reflection or descriptor error
            // returns false.
            ReflectUtil muxerRef = ReflectUtil.wrap(muxer);
            FileDescriptor fd = DocumentRWUtil.getContentFileDescriptor(path);
            long oldObj = (Long) muxerRef.getField("mNativeObject");
            muxerRef.invoke("nativeRelease", new Class[]{long.class}, new Object[]{oldObj});

            return muxerRef.setField("mNativeObject", muxerRef.invoke("nativeSetup", new Class[]{FileDescriptor.class, int.class}, new Object[]{
                    fd, 0
            }));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public abstract boolean prepareAudio();

    public abstract void resetVideo();

    @Override
    public abstract boolean isRecording();

    @Override
    public abstract void setCallback(CaptureListener callback);

    @Override
    public abstract void setConfig(RecordCallback configListener);

    @Override
    public abstract RecordCallback getConfig();

    @Override
    public abstract void start();

    @Override
    public abstract void stop();

    /**
     * Empty hook that subclasses may override.
     */
    public void onReset() {
    }

    public abstract boolean setAudioEnabled(boolean enable);

    public abstract boolean isAudioEnabled();

}
