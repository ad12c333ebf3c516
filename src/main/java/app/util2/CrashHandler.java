/*
 * Installs itself as the process-wide uncaught exception handler. On a crash it records app and
 * device details plus the stack trace, appends them through FileLogger when external storage is
 * mounted, and shows a toast. init must run first, because it supplies the context used while
 * handling and saves the previous handler. After handling, control either passes to that saved
 * handler or the process exits, depending on exitOnCrash. The single instance keeps the info map
 * and the last trace between calls.
 */
package app.util2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static CrashHandler instance = new CrashHandler();

    /**
     * Keys are overwritten on each crash, so the map holds only the latest values.
     */
    private Map infos = new HashMap();
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    private boolean saveToFile = true;
    private boolean exitOnCrash = false;

    private CrashHandler() {
    }

    /**
     * Leaves the map unchanged if the package lookup fails.
     */
    private void collectDeviceInfo(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String time = (dateFormat.format(new Date()));
                infos.put("time", time);
                infos.put("device", Build.MODEL + "#" + Build.DEVICE + "#" + Build.VERSION.RELEASE + "#" + AndroidVersion.getSdkInt());
                infos.put("versionName", versionName + " (" + pi.versionCode + ")");
                infos.put("processName", AndroidUtils.getCurrentProcessName(context));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    public static CrashHandler getInstance() {
        return instance;
    }

    private String crashInfo = null;

    private String getStackTraceString(Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);

        pw.close();
        return sw.toString();
    }

    /**
     * Returns false only for a null throwable, and the caller ignores the result.
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }

        collectDeviceInfo(context);
        crashInfo = getStackTraceString(ex);
        if (saveToFile) {
            saveCrashInfo();
            // A Toast needs a Looper on its own thread, so a fresh thread prepares one and then
            // loops, which keeps that thread alive.
            new Thread() {
                public void run() {
                    Looper.prepare();
                    Toast.makeText(context, "Crash log has been saved to /sdcard/fvlog.txt", Toast.LENGTH_LONG).show();
                    Looper.loop();
                }
            }.start();
        }
        return true;
    }

    private void saveCrashInfo() {
        StringBuffer sb = new StringBuffer();
        sb.append("\r\n**************************\r\n");
        // Entry order follows the HashMap, so the order of fields in the log is not fixed.
        for (Map.Entry<String, String> entry : ((Set<Map.Entry<String, String>>) infos.entrySet())) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key + "=" + value + "\n");

        }
        sb.append(crashInfo);

        try {
            // When storage is not mounted the report is dropped without notice, and logging errors
            // are only printed.
            if ((Environment.getExternalStorageState()).equals(Environment.MEDIA_MOUNTED)) {
                FileLogger.logLine(sb.toString(), DeviceUtils.isVivo());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Call before any crash can occur, because handleException reads context.
     */
    public void init(Context context) {
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void setExitOnCrash(boolean exitOnCrash) {
        this.exitOnCrash = exitOnCrash;
    }

    public void setSaveToFile(boolean saveToFile) {
        this.saveToFile = saveToFile;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        handleException(ex);
        // When exitOnCrash is true the process ends with status 0 and the previous handler is
        // skipped.
        if (!exitOnCrash) {
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, ex);
            }

        } else {
            System.exit(0);
        }
    }
}
