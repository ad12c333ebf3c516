/*
 * Holds mutable static values for download results: an action name, three extra keys, a request
 * code starting at 0, and -1 as a no-value marker.
 */
package app.download;

public abstract class DownloadIntent {
    public static String ACTION_DOWNLOAD_RESULT = "com.galnono.android.intent.DOWNLOAD_RESULT";
    public static String EXTRA_URL = "url";
    public static String EXTRA_DOWNLOAD_RESULT = "downloadResult";
    public static String EXTRA_DOWNLOAD_PARAM = "downloadParam";
    public static int requestCode = 0;
    public static int NO_VALUE = -1;
}
