/*
 * Appends text lines and stack traces to a fixed file on external storage, gated by a flag read
 * from settings when the class loads. Each write opens the shared writer in append mode if needed,
 * writes, flushes and closes it again, so no file handle stays open between calls. Every method is
 * synchronized on the class, so concurrent callers take turns on the one writer, and the force
 * variants write even when the flag is off.
 */
package app.util2;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;

import com.galnono.android.AppSettings2;

public abstract class FileLogger {
    /**
     * Read once at class initialization, so a later change to the setting has no effect unless
     * this field is assigned.
     */
    public static boolean enabled = AppSettings2.getInstance().getBoolean("file_log_enable", false);
    static PrintWriter writer = null;

    public static synchronized void close() {
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }

    public static synchronized void log(String log) {
        logLine(log, false);
    }

    public static synchronized void logWithException(String log, Throwable e) {
        if (!enabled)
            return;

        if (writer == null)
            openWriter();

        // If openWriter failed the writer is still null, and the message is dropped without any
        // error.
        if (writer == null)
            return;

        writer.println(log);
        e.printStackTrace(writer);
        writer.flush();
        close();
    }

    public static synchronized void logLine(String line, boolean force) {
        if (!force && !enabled)
            return;

        if (writer == null)
            openWriter();

        if (writer == null)
            return;

        writer.println(line);
        writer.flush();
        close();
    }

    public static synchronized void logException(Throwable e) {
        logStackTrace(e, false);
    }

    public static synchronized void logStackTrace(Throwable e, boolean force) {
        try {
            if (!force && !enabled)
                return;

            if (writer == null)
                openWriter();

            if (writer == null)
                return;

            e.printStackTrace(writer);
            writer.flush();
            close();
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }

    private static synchronized void openWriter() {
        if (writer != null)
            return;

        try {
            // The true argument appends, so earlier entries survive each reopen.
            writer = new PrintWriter(new BufferedWriter(new FileWriter("/sdcard/fvlog.txt", true)));
        } catch (Exception e) {
            writer = null;
        }
    }
}
