/*
 * Runs the logcat command on a background thread and copies into a file only the lines that
 * contain the pid of one of the app's running processes. A lazily created singleton holds at most
 * one thread: start stops any previous thread before launching a new one, and stop only sets a
 * flag that the thread checks between reads. The thread destroys the logcat process and closes its
 * reader and the output file in its finally block.
 */
package app.util2;

import android.app.ActivityManager;
import android.content.Context;

import com.galnono.android.FooApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.regex.Pattern;

public class LogcatRecorder {
    private class LogcatThread extends Thread {
        private Process process;
        private BufferedReader reader = null;
        /**
         * Volatile so that a requestStop call from another thread is seen by the read loop.
         */
        private volatile boolean running = true;
        private String command = null;
        private Pattern filter = null;
        private FileOutputStream output = null;

        public LogcatThread(String dir) {
            try {
                output = new FileOutputStream(new File(dir, "fvlogcat.txt"));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            List<ActivityManager.RunningAppProcessInfo> processInfos = ((ActivityManager) FooApp.context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
            // On a null, empty or over-ten process list, command stays null and run returns at
            // once, but its finally block still closes the output file opened above.
            if (processInfos == null || processInfos.size() == 0 || processInfos.size() > 10) {
                LogUtil.logErrorForce("FileLogcat", "invalid processInfos");
                return;
            }

            // Keep only logcat lines that belong to one of the running app processes
            String filterStr = "";
            for (int i = 0; i < processInfos.size(); i++) {
                if (i > 0)
                    filterStr += "|";
                // For pids 1234 and 1300 the pattern is " 1234 | 1300 ", an alternation that finds
                // either pid only when it has a space on each side.
                filterStr += " " + processInfos.get(i).pid + " ";
            }
            filter = Pattern.compile(filterStr);
            command = "logcat";
        }

        public void requestStop() {
            running = false;
        }

        @Override
        public void run() {
            try {
                if (command == null) {
                    return;
                }
                process = Runtime.getRuntime().exec(command);
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
                String line = null;
                // readLine blocks, so after requestStop the loop ends only once another line
                // arrives or the stream ends.
                while (running && (line = reader.readLine()) != null) {
                    // The flag is checked again after the blocking read, so a line that arrives
                    // after the stop request is not written.
                    if (!running) {
                        break;
                    }

                    if (line.length() == 0) {
                        continue;
                    }

                    // If the file could not be opened, output is null and lines are still read but
                    // thrown away.
                    if (output != null && filter.matcher(line).find()) {
                        output.write((line + "\n").getBytes());
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                LogUtil.logError("FileLogcat", "FileLogcat exit");
                if (process != null) {
                    // Destroying the process ends the logcat child, which would otherwise keep
                    // running after this thread exits.
                    process.destroy();
                    process = null;
                }

                if (reader != null) {
                    try {
                        reader.close();
                        reader = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    output = null;
                }
            }
        }

    }

    private static LogcatRecorder instance;
    private LogcatThread logcatThread = null;
    private static String logDir;

    private LogcatRecorder(Context c) {
        init(c);
    }

    public static LogcatRecorder getInstance() {
        if (instance == null) {
            instance = new LogcatRecorder(FooApp.context);
        }
        return instance;
    }

    public void init(Context c) {
        // The context is ignored and the directory is always the same fixed path.
        logDir = "/sdcard";
    }

    public void start() {
        if (logcatThread != null) {
            stop();
        }

        logcatThread = new LogcatThread(logDir);
        logcatThread.start();
    }

    public void stop() {

        if (logcatThread != null) {
            logcatThread.requestStop();
            // Dropping the reference lets start create a new thread while the old one may still be
            // blocked in its last read.
            logcatThread = null;
        }
    }

}
