/*
 * Base for tasks that produce GIF files. Subclasses name their source, and getGifPath builds an
 * output path from a time stamp in the screenshot location preference, or the default save
 * directory when that is unset.
 */
package app.task;

import java.util.GregorianCalendar;

import com.galnono.android.AppSettings2;
import com.galnono.android.task.BaseTask;

import app.model.TaskContext;
import app.util2.PathUtils2;

public abstract class GifTask extends BaseTask {
    public GifTask(TaskContext configManager) {
        super(configManager);
    }

    public static String getGifPath() {
        String fileName = "Gif_" + getTimestamp() + ".gif";
        return PathUtils2.withTrailingSlash(AppSettings2.getInstance().getStringPref("s_shot_location", PathUtils2.getDefaultSaveDir())) + fileName;
    }

    private static String padTwoDigits(int i) {
        StringBuilder sb;
        String prefix = "";
        if (i < 10) {
            sb = new StringBuilder();
            sb.append(prefix);
            prefix = "0";
        } else {
            sb = new StringBuilder();
        }
        sb.append(prefix);
        sb.append(i);
        return sb.toString();
    }

    /**
     * Fields are year, month, day, hour of day, minute and second from Calendar. MONTH counts from
     * zero, hence the +1, and values below 10 get a leading zero, so minute 7 becomes "07".
     */
    private static String getTimestamp() {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        int i = gregorianCalendar.get(1);
        return padTwoDigits(i) + padTwoDigits(gregorianCalendar.get(2) + 1) + padTwoDigits(gregorianCalendar.get(5)) + padTwoDigits(gregorianCalendar.get(11)) + padTwoDigits(gregorianCalendar.get(12)) + padTwoDigits(gregorianCalendar.get(13));
    }

    public abstract String getSourcePath();
}
