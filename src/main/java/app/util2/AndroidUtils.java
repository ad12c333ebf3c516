/*
 * Static Android helpers shared across the app; they read global state from FooApp (context,
 * handlers, plugins, flags) and settings from AppSettings2. Several groups are call chains that
 * funnel into one worker. Window add, update and remove calls go to a registered windowPlugin
 * unless told to go direct. Alarm helpers narrow to scheduleAlarmInternal. Activity launches
 * narrow to startIntentFull, which deals with the keyguard, the shadow activity and file-URI
 * exposure by rewriting URIs through grantUriPermissions, toContentUri and toShareableUri. Lazily
 * filled static caches hold the main Handler, CPU type, home activities, input-method packages,
 * the GL texture limit and generated app icons, while other helpers cover length-prefixed stream
 * framing, device-id derivation and touch-stroke geometry.
 */
package app.util2;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUriExposedException;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import androidx.core.content.FileProvider;

import app.config.AppHideConfig;
import app.config.GestureConfig;
import app.config.PinStore;
import app.item.FileItem2;
import app.model.TaskContext;
import app.search3.SearchEngine;
import app.search3.SearchManager;
import app.theme.ThemeResources;
import task.ProgressHandle;
import task.TaskStarter;
import com.galnono.android.AccessibilityHelper;
import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.FvProvider;
import com.galnono.android.MainUIShadowActivity;
import com.galnono.android.ShadowActivity;
import com.galnono.android.StoragePaths;
import com.galnono.android.clipboard.ClipboardMgr;
import com.galnono.android.clipboard.FVClipboardItem;
import com.galnono.android.keywords.KeywordList;
import com.galnono.android.plugin.MainInterface;
import com.galnono.android.simpleorm.OrmEntity;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import workflow.WorkflowManager2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public abstract class AndroidUtils {
    /**
     * Shared formatter built with the default locale pattern; SimpleDateFormat is not
     * synchronized, so threads formatting with this one instance at the same time can corrupt each
     * other's output.
     */
    public static final DateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat();
    /**
     * Built from a GregorianCalendar in the device's default time zone, so its millisecond value
     * depends on that zone rather than being a fixed UTC instant.
     */
    public static final Date EPOCH_1900 = new GregorianCalendar(1900, Calendar.JANUARY, 1).getTime();
    private static int counter = 93;
    /**
     * Default port per file-transfer scheme, filled once by the static block below when the class
     * loads.
     */
    private static final TypedMap portRegistry = new TypedMap();

    static {
        portRegistry.putValue("ftp", 21);
        portRegistry.putValue("ftps", 990);
        portRegistry.putValue("ftpes", 990);
        portRegistry.putValue("sftp", 22);
    }

    private static final String RUNNING_FLAG_FILE = PathUtils2.getAppDir() + "/data/fvrunning";
    static int cachedIndex = -1;
    private static Random random = new Random();

    /**
     * True when every path maps to the same MIME type; an empty list also returns true. While the
     * reference type is still null, each path's type simply becomes the new reference, so leading
     * paths with no known type are skipped rather than compared.
     */
    private static boolean allSameMimeType(List<String> paths) {
        String mimeType = null;
        for(int i = 0 ; i < paths.size() ; i ++) {
            if(mimeType == null) {
                mimeType = FileTypes.getMimeType(paths.get(i));
            } else if(!mimeType.equals(FileTypes.getMimeType(paths.get(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares thread identity with the main looper's thread, so it gives a correct answer even on
     * threads that never prepared a Looper.
     */
    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Both calls are only requests that the VM may ignore; any exception is swallowed so callers
     * can use this anywhere.
     */
    public static void forceGc() {
        try {
            Runtime.getRuntime().gc();
            System.runFinalization();
        } catch (Exception e) {
        }
    }

    /**
     * Classifies by FileTypes checks in a fixed order: audio 4, video 3, image 2, text 5, and 6
     * for anything else or an empty path. When more than one check would accept a path, the first
     * one in this order wins.
     */
    public static int getLinkType(String path) {
        if (isEmpty(path))
            return 6;
        if (FileTypes.isAudioFile(path)) {
            return 4;
        }
        if (FileTypes.isVideoFile(path)) {
            return 3;
        }
        if (FileTypes.isImageFile(path)) {
            return 2;
        }
        if (FileTypes.isTextFile(path)) {
            return 5;
        }
        return 6;
    }

    /**
     * Reads a 4-byte big-endian length and then exactly that many bytes, the reverse of the
     * framing writeString produces. A negative length makes the array allocation throw
     * NegativeArraySizeException, and an early end of stream surfaces as the IOException rethrown
     * by readFully.
     */
    public static byte[] readPrefixedBytes(InputStream in) {
        int n = readInt(in);
        byte[] bs = new byte[n];
        readFully(in, bs, 0, n);
        return bs;
    }

    /**
     * Writes n as four bytes, most significant first; 258 becomes 00 00 01 02. readInt decodes the
     * same order, so the two must stay in step.
     */
    public static void writeInt(OutputStream out, int n) throws IOException {
        out.write(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) (n >>> 0)});
    }

    /**
     * Lists activities that accept ACTION_PROCESS_TEXT for plain text. From Marshmallow on,
     * MATCH_ALL is passed so the system's default filtering does not narrow the result.
     */
    public static List getTextProcessors() {
        Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/*");
        List<ResolveInfo> intentList = FooApp.context.getPackageManager().queryIntentActivities(intent,
                AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : 0);
        // Removes this app's own entry so it is not offered to itself; the loop stops after the
        // first removal, so any further activities of this package remain in the list.
        for (int i = 0; intentList != null && i < intentList.size(); ++i) {
            if (intentList.get(i).activityInfo.packageName.equals(FooApp.context.getPackageName())) {
                intentList.remove(i);
                break;
            }
        }
        return intentList;
    }


    /**
     * A null or empty watermark text returns origin as is; a null origin with a suffix gives a
     * string starting with "null", as Java string concatenation does.
     */
    public static String appendSuffix(String origin) {
        String suffix = WatermarkHelper.getTextContent();
        return isEmpty(suffix) ? origin : origin + suffix;
    }


    /**
     * Loops because InputStream.read may return fewer bytes than asked; each pass continues at off
     * + readn. Reaching end of stream before len bytes throws IOException, and every Throwable,
     * checked or not, is rethrown unchanged through sneakyThrow, so callers need no throws clause.
     */
    public static void readFully(InputStream in, byte b[], int off, int len) {
        try {
            int readn = 0;

            while (readn < len) {
                int n = in.read(b, off + readn, len - readn);
                if (n == -1)
                    throw new IOException("read stream return -1");
                readn += n;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * getBytes uses the platform default charset, and readString decodes with the same default, so
     * writer and reader only agree when both run with one charset. The framing is a writeInt byte
     * count followed by the bytes.
     */
    public static void writeString(OutputStream out, String s) throws IOException {
        byte[] bs = s.getBytes();
        writeInt(out, bs.length);
        out.write(bs);
    }

    /**
     * 在{@code s1}和{@code s2}之间插入逗号拼接
     * {@code s2}为空的话，则返回{@code s1}，不加逗号。
     *
     * @param s1 string1
     * @param s2 string2
     */
    public static String joinWithComma(String s1, String s2) {
        // Empty s2 means no comma at all, so joinWithComma("a", "") is "a"; a null s1 with a
        // non-empty s2 yields "null," followed by s2.
        if (isEmpty(s2)) {
            return s1;
        }
        return s1 + "," + s2;
    }

    /**
     * Formats the share template with link, cuts the result at its last '[', then appends the
     * watermark URL with every "####" replaced by query, or by an empty string when query is null.
     */
    public static String buildShareUrl(String link, String query) {
        String ss = ResourceUtil.getFormattedString(StringResources.share_url_format, link);

        // A '[' at index 0 is kept, since only a positive index truncates; with no '[' at all
        // lastIndexOf gives -1 and nothing is cut.
        int n = ss.lastIndexOf("[");
        if (n > 0)
            ss = ss.substring(0, n);

        String textUrl = WatermarkHelper.getTextUrl();
        if (!isEmpty(textUrl)) {
            try {
                // replaceAll treats its replacement as a regex replacement string, so a '$' or
                // backslash in query can throw; the catch then returns ss without the watermark
                // URL.
                ss += textUrl.replaceAll("####", query == null ? "" : query);
            } catch (Exception e) {
            }
        }
        return ss;
    }

    /**
     * Inverse of writeInt. Each byte is masked with 0xFF before shifting, because Java bytes are
     * signed and sign extension would otherwise fill the upper bits; bytes 00 00 01 02 give 258.
     */
    public static int readInt(InputStream in) {
        byte bs[] = new byte[4];
        readFully(in, bs, 0, 4);
        return (bs[0] & 0xFF) << 24 | (bs[1] & 0xFF) << 16 | (bs[2] & 0xFF) << 8
                | (bs[3] & 0xFF);
    }

    /**
     * Starts with the numeric level and a space, then two spaces per level; indent(2) is "2"
     * followed by five spaces. A zero or negative level gives only the number and one space.
     */
    public static String indent(int level) {
        StringBuilder sb = new StringBuilder();
        sb.append(level).append(" ");
        for (int i = 0; i < level; ++i)
            sb.append("  ");
        return sb.toString();
    }

    /**
     * On Oreo and later the argument is ignored and the fixed type 2038 is returned; earlier
     * versions keep the caller's type.
     */
    public static int overlayWindowType(int windowType) {
        return isOreoOrLater() ? 2038 : windowType;
    }

    /**
     * BIG_ENDIAN defers to readInt; any other order reads the four bytes least significant first,
     * so bytes 02 01 00 00 give 258.
     */
    public static int readIntOrdered(InputStream in, ByteOrder order) {
        if (order == ByteOrder.BIG_ENDIAN)
            return readInt(in);
        byte bs[] = new byte[4];
        readFully(in, bs, 0, 4);
        return (bs[3] & 0xFF) << 24 | (bs[2] & 0xFF) << 16 | (bs[1] & 0xFF) << 8
                | (bs[0] & 0xFF);
    }


    /**
     * Used by getCpuType to confirm a 64-bit arm guess: true only when FooApp.abi is set and does
     * not mention armv7.
     */
    private static boolean isArm64() {
        return FooApp.abi != null && !FooApp.abi.contains("armv7");
    }

    /**
     * Memo for getCpuType, where 0 means not yet known. The final fallback of 1 is never stored,
     * so a failed detection is attempted again on the next call.
     */
    private static int cpuType = 0;


    /**
     * Codes returned: 1 for arm (32-bit or unconfirmed 64-bit), 2 for x86, 3 for mips, 4 for
     * arm64. Build.CPU_ABI decides first; only when it is null or unrecognised is /proc/cpuinfo
     * scanned line by line, and the first line that decides anything ends the search.
     */
    public static int getCpuType() {
        try {
            if (cpuType != 0)
                return cpuType;

            String abi = Build.CPU_ABI;

            LogUtil.logError("EEE", "@@@@@ CPU API: " + abi);
            if (abi != null) {
                abi = abi.toLowerCase();
                if (abi.contains("arm")) {
                    // An ABI such as "arm64-v8a" counts as 4 only when isArm64 agrees; otherwise
                    // it is reported as plain arm, 1.
                    if (abi.contains("64") && isArm64()) {
                        cpuType = 4;
                        return 4;
                    } else {
                        cpuType = 1;
                        return 1;
                    }
                } else if (abi.contains("x86")
                        || abi.contains("386")
                        || abi.contains("686")) {
                    cpuType = 2;
                    return 2;
                } else if (abi.contains("mips")) {
                    cpuType = 3;
                    return 3;
                }
            }

            // Reached only when the ABI string was null or matched none of the families above.
            RandomAccessFile reader = new RandomAccessFile("/proc/cpuinfo", "r");
            try {
            String line = reader.readLine();
            while (line != null) {

                line = line.toLowerCase();
                if (line.contains("processor")) {
                    if (line.contains("arm")) {
                        if (line.contains("64") && isArm64()) {
                            cpuType = 4;
                            return 4;
                        } else {
                            cpuType = 1;
                            return 1;
                        }
                    } else if (line.contains("x86")
                            || line.contains("386")
                            || line.contains("686")) {
                        cpuType = 2;
                        return 2;
                    } else if (line.contains("mips")) {
                        cpuType = 3;
                        return 3;
                    }
                } else if (line.contains("flags") || line.contains("features")) {
                    if (line.contains("sse")) {
                        cpuType = 2;
                        return 2;
                    } else if (line.contains("thumb")) {
                        cpuType = 1;
                        return 1;
                    }
                } else if (line.contains("pentium")) {
                    cpuType = 2;
                    return 2;
                }
                line = reader.readLine();
            }
            } finally {
                reader.close();
            }
        } catch (Exception e) {

        }
        // Also the result when reading cpuinfo fails or no line decides; this value is not cached
        // in cpuType.
        return 1;
    }

    static Object handlerLock = new Object();
    static Handler mainHandler = null;

    /**
     * Creates one Handler on the main looper on first use. The null check is repeated inside the
     * lock so that two first callers who both passed the outer check do not each build a Handler.
     */
    public static Handler getMainHandler() {
        if (mainHandler == null) {
            synchronized (handlerLock) {
                if (mainHandler == null)
                    mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        return mainHandler;
    }

    /**
     * Sizes the buffer from FileUtils.getRawResourceSize and fills it with one read call; any
     * exception, such as an unknown resource id, returns null.
     */
    public static byte[] readRawResource(int res) {

        try {
            byte[] bs = new byte[FileUtils.getRawResourceSize(FooApp.context, res)];
            InputStream in = FooApp.context.getResources().openRawResource(res);
            in.read(bs);
            in.close();
            return bs;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Scratch array reused by getAngleFromList, grown to the list size plus 1024 when too small.
     * It is one static array, so calls on several threads at once write into the same storage.
     */
    private static float[] sortBuffer = new float[1024];

    /**
     * Elements must be Integer values, unboxed by the cast, laid out as alternating x and y. Only
     * the first nums.size() slots are passed on, so stale values further in sortBuffer are
     * ignored; a null list gives 0.
     */
    public static int getAngleFromList(ArrayList nums) {
        if (nums == null)
            return 0;

        if (sortBuffer == null || sortBuffer.length < nums.size())
            sortBuffer = new float[nums.size() + 1024];

        for (int i = 0; i < nums.size(); ++i) {
            sortBuffer[i] = (int) nums.get(i);
        }

        return computeAngle(sortBuffer, 0, nums.size());
    }

    /**
     * For HTTPS connections this installs a TLSv1.2 SSLContext initialised with null key and trust
     * managers, which JSSE takes to mean the platform defaults, plus the default hostname
     * verifier. Plain HTTP connections are left untouched, and on failure the stack trace is
     * printed and the connection keeps its previous factory.
     */
    public static void trustAllCertificates(HttpURLConnection httpURLConnection) {
        try {
            if (httpURLConnection instanceof HttpsURLConnection) {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, null, new SecureRandom());

                ((HttpsURLConnection) httpURLConnection).setSSLSocketFactory(sc.getSocketFactory());
                ((HttpsURLConnection) httpURLConnection).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes with the platform default charset, matching how writeString encodes.
     */
    public static String readString(InputStream in) {
        return new String(readPrefixedBytes(in));
    }

    /**
     * Takes the last point as (x2, y2) and walks backward through earlier points until one lies
     * farther away than the touch slop; the direction from that point to the last one gives the
     * result in degrees. Fewer than two points in range, or a stroke that never leaves the slop
     * circle, gives 0.
     */
    public static int computeAngle(float points[], int begin, int end) {
        if (points == null || points.length < 4)
            return 0;

        // Out-of-range bounds are replaced by the whole array rather than rejected, so begin
        // becomes 0 and end becomes points.length.
        if (begin < 0 || begin >= points.length)
            begin = 0;

        if (end < 0 || end > points.length)
            end = points.length;

        if (end - begin < 4)
            return 0;

        float x2 = points[end - 2];
        float y2 = points[end - 1];

        int slop = ViewDimens.getTouchSlop();

        // i is the index of each earlier point's y value, stepping back two floats per point and
        // starting from the point just before the last.
        for (int i = end - 1 - 2; i >= begin + 1; i -= 2) {
            float x1 = points[i - 1];
            float y1 = points[i];

            // Squared distances are compared so no square root is needed.
            if ((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) > slop * slop) {
                // Nearly equal x means a vertical stroke: 0 when the last point is lower on screen
                // (larger y), 180 when it is higher.
                if (Math.abs(x1 - x2) < 0.1) {
                    return y2 > y1 ? 0 : 180;
                }
                // atan yields -90 to 90; adding 270 when moving right and 90 when moving left
                // spreads the result over a full circle. From (0,0) to (10,0) gives 0 + 270 = 270;
                // from (0,0) to (10,10) gives atan(1) = 45, plus 270 = 315; from (0,0) to (-10,0)
                // gives 90.
                return (int) (Math.atan((y1 - y2) / (x1 - x2)) * 180 / Math.PI)
                        + (x2 > x1 ? 270 : 90);
            }
        }
        return 0;
    }

    public static boolean isAccessibilityWindow(WindowManager.LayoutParams lp) {
        return lp.type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
    }

    /**
     * Null is ignored, and any Throwable from recycle is swallowed, so recycling a node that was
     * already recycled does not reach the caller.
     */
    public static void recycleNode(AccessibilityNodeInfo nodeInfo) {
        if (nodeInfo != null) {
            try {
                nodeInfo.recycle();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Returns the id persisted in data/uuid under the app dir, creating it on first call as the
     * MD5 hex of a random UUID, 32 lowercase hex chars. Any I/O failure returns an empty string
     * and stores nothing, so the next call tries again.
     */
    public static String getUuid() {
        try {
            File file = new File(PathUtils2.getAppDir() + "/data/uuid");
            if (file.exists()) {
                return FileUtils.readFileText(file);
            }
            String ss = md5Hex(UUID.randomUUID().toString());
            FileUtils.writeStringWithCharsetName(file, ss, "UTF-8");
            return ss;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Compares each enabled service's id, in the package/class form, against two candidate service
     * class names. Only services whose feedback types include FEEDBACK_GENERIC are returned by the
     * query, so others are never matched.
     */
    public static boolean isAccessibilityServiceEnabled(final Context context) {
        final AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        final List<AccessibilityServiceInfo> serviceInfoList = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);
        String pkgName = context.getPackageName();

        String accessibilityServiceName = "com.galnono.android.galnono.fvprocess.FooAccessibilityService";
        String accessibilityServiceName2 = "com.galnono.android.galnono.fvprocess.FooAccessibilityServiceAdv";
        String ss;
        // When the package name is a prefix of the class name it is cut off, leaving the short
        // ".Class" form; otherwise the full class name is put after the slash.
        if (accessibilityServiceName.startsWith(pkgName)) {
            ss = accessibilityServiceName.substring(pkgName.length());
            accessibilityServiceName = ss;
        }

        if (accessibilityServiceName2.startsWith(pkgName)) {
            ss = accessibilityServiceName2.substring(pkgName.length());
            accessibilityServiceName2 = ss;
        }

        for (AccessibilityServiceInfo info : serviceInfoList) {
            String id = info.getId();
            String accId = pkgName + "/" + accessibilityServiceName;
            if (accId.equals(id)) {
                return true;
            }

            accId = pkgName + "/" + accessibilityServiceName2;
            if (accId.equals(id))
                return true;
        }

        return false;
    }

    /**
     * Removes pending posts of this exact Runnable instance from the shared main handler; other
     * posts are untouched.
     */
    public static void removeMainCallbacks(final Runnable runnable) {
        Handler handler = getMainHandler();
        handler.removeCallbacks(runnable);
    }

    /**
     * Looks for this process's pid among running app processes and returns its name, or null when
     * the pid is not listed.
     */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    public static boolean isOreoOrLater() {
        return AndroidVersion.getSdkInt() >= Build.VERSION_CODES.O;
    }

    /**
     * direct is false, so when a windowPlugin is registered it receives the removal and the
     * WindowManager is not called.
     */
    public static void removeViewSafe(WindowManager wm, View view) {
        removeViewInternal(wm, view, false);
    }

    /**
     * Prefers the configuration kept in FooApp and falls back to the current resources
     * configuration when that is null.
     */
    public static Configuration getConfiguration2() {
        return FooApp.configuration != null ? FooApp.configuration : FooApp.context.getResources().getConfiguration();
    }

    /**
     * Open failures, corruption, disk I/O errors and any SQLiteException whose message mentions a
     * missing column are grouped together; everything else returns false. The three subclass
     * checks match regardless of message, while the generic SQLiteException check needs the text.
     */
    public static boolean isSqliteCorruption(Exception e) {

        if (e instanceof android.database.sqlite.SQLiteCantOpenDatabaseException)
            return true;

        if (e instanceof android.database.sqlite.SQLiteDatabaseCorruptException)
            return true;

        if (e instanceof android.database.sqlite.SQLiteDiskIOException)
            return true;

        if (e instanceof android.database.sqlite.SQLiteException
                && e.getMessage() != null
                && e.getMessage().contains("no such column")) {
            return true;
        }

        return false;
    }

    /**
     * With a windowPlugin registered and direct false, only the plugin's onWindowRemoved runs and
     * the WindowManager is never called, so the plugin is in charge of removal; direct true
     * bypasses it. WindowManager errors, such as a view that is not attached, are logged rather
     * than thrown.
     */
    public static void removeViewInternal(WindowManager wm, View view, boolean direct) {
        if (FooApp.windowPlugin != null && !direct) {
            FooApp.windowPlugin.onWindowRemoved(wm, view);
            return;
        }

        try {
            wm.removeView(view);
        } catch (Exception e) {
            LogUtil.logError("Utils", "removeView Exception " + e.getMessage());
        }
    }

    /**
     * The returned id has the same package/class form as InputMethodInfo.getId, so it can be
     * compared with IME list entries; any failure gives null.
     */
    public static String getDefaultInputMethod() {
        try {
            return Settings.Secure.getString(FooApp.context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Accepts one optional leading sign followed by at least one digit, so "+" or "-" alone is
     * false. There is no length check, so digit strings too large for int still return true, and
     * Character.isDigit also accepts non-ASCII digits.
     */
    public static boolean isIntegerString(String str) {
        if (isEmpty(str))
            return false;
        int start = 0;
        if (str.charAt(0) == '-' || str.charAt(0) == '+')
            start = 1;
        if (start == str.length())
            return false;
        for (int i = start; i < str.length(); ++i)
            if (!Character.isDigit(str.charAt(i)))
                return false;
        return true;
    }

    /**
     * direct is false, so a registered windowPlugin takes the removal instead of the
     * WindowManager.
     */
    public static void removeViewImmediateSafe(WindowManager wm, View view) {
        removeViewImmediateInternal(wm, view, false);
    }

    /**
     * Returns {id, label, subtype} of the active IME, or null. When the secure setting gives an
     * id, a case-insensitive id match picks the IME; when it is empty, the first IME that lists
     * the current subtype is taken instead.
     */
    public static Object[] getCurrentInputMethodInfo() {
        try {
            InputMethodManager mgr = (InputMethodManager) FooApp.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            List<InputMethodInfo> inputMethodInfoList = mgr.getInputMethodList();

            InputMethodInfo currentInputInfo = null;
            String id = getDefaultInputMethod();
            InputMethodSubtype subType = mgr.getCurrentInputMethodSubtype();

            for (int i = 0; i < inputMethodInfoList.size(); i++) {
                InputMethodInfo info = inputMethodInfoList.get(i);
                if (isEmpty(id)) {
                    for (int sub = 0; sub < info.getSubtypeCount(); ++sub) {
                        if (subType.equals(info.getSubtypeAt(sub))) {
                            currentInputInfo = info;
                            break;
                        }
                    }
                } else if (info.getId().equalsIgnoreCase(id)) {
                    currentInputInfo = info;
                }


                // Stops at the first match, so later IMEs with the same id or subtype are never
                // considered.
                if (currentInputInfo != null)
                    break;
            }

            if (currentInputInfo == null)
                return null;

            return new Object[]{currentInputInfo.getId(), currentInputInfo.loadLabel(FooApp.context.getPackageManager()).toString(),
                    subType};
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Like isIntegerString but allows one '.' anywhere after the sign, so "1.5", ".5" and "5."
     * pass and "1.2.3" fails. A lone "+" or "-" returns true here, because the loop has no
     * characters left to reject.
     */
    public static boolean isNumberString(String str) {
        if (isEmpty(str))
            return false;
        int start = 0;
        if (str.charAt(0) == '-' || str.charAt(0) == '+')
            start = 1;
        boolean hasDot = false;
        for (int i = start; i < str.length(); ++i) {
            if (!Character.isDigit(str.charAt(i)))
                if (str.charAt(i) == '.' && !hasDot)
                    hasDot = true;
                else
                    return false;
        }
        return true;
    }

    /**
     * Same routing as removeViewInternal, but the WindowManager path removes synchronously with
     * removeViewImmediate; an IllegalArgumentException, as thrown for a view that is not attached,
     * also has its stack trace printed.
     */
    public static void removeViewImmediateInternal(WindowManager wm, View view, boolean direct) {
        if (FooApp.windowPlugin != null && !direct) {
            FooApp.windowPlugin.onWindowRemoved(wm, view);
            return;
        }

        try {
            wm.removeViewImmediate(view);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            LogUtil.logError("Utils", "removeViewImmediate IllegalArgumentException " + e.getMessage());
        } catch (Exception e) {
            LogUtil.logError("Utils", "removeViewImmediate Exception " + e.getMessage());
        }
    }

    /**
     * Same preference order as getConfiguration2: the configuration stored in FooApp first, then
     * the live resources.
     */
    public static int getOrientation() {
        return FooApp.configuration != null ? FooApp.configuration.orientation : FooApp.context.getResources().getConfiguration().orientation;
    }

    /**
     * A keyword is reserved when it matches, ignoring case, either built-in plugin keyword or any
     * keyword key from AppSettings2; AppSettings2.init() runs before the keys are read. A null
     * keyword throws, since equalsIgnoreCase is called on it.
     */
    public static boolean isKeywordReserved(String keyword) {
        if (keyword.equalsIgnoreCase(ResourceUtil.getString(StringResources.weather_plugin_keyword)) ||
                keyword.equalsIgnoreCase(ResourceUtil.getString(StringResources.news_plugin_keyword)))
            return true;
        AppSettings2.init();
        List<String> menulist = AppSettings2.getKeywordKeys();
        if (menulist != null) {
            for (String s : menulist) {
                if (s.equalsIgnoreCase(keyword)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The parent, when present, must be a ViewGroup or the cast throws ClassCastException; a view
     * with no parent is left as is.
     */
    public static void removeFromParent(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null)
            parent.removeView(view);
    }

    /**
     * A null WindowManager falls back to the app context's; the result is one of the
     * Surface.ROTATION_* constants of the default display.
     */
    public static int getRotation2(WindowManager wm) {
        if (wm == null)
            wm = (WindowManager) FooApp.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getRotation();
    }

    /**
     * Exact class-name match against five editable widget classes; subclasses or other editable
     * widgets under different names return false.
     */
    public static boolean isEditTextClass(CharSequence className) {
        return EditText.class.getName().equals(className)
                || AutoCompleteTextView.class.getName().equals(className)
                || MultiAutoCompleteTextView.class.getName().equals(className)
                || AppCompatAutoCompleteTextView.class.getName().equals(className)
                || AppCompatMultiAutoCompleteTextView.class.getName().equals(className);
    }

    /**
     * When the path is already known to FileItem2, tries name_1.ext, name_2.ext and so on until
     * FileItem2.create(...).loadFromCache() returns false for a candidate. If /a/b.txt and
     * /a/b_1.txt are both taken, the result is /a/b_2.txt. A free path, or any exception, returns
     * the input unchanged.
     */
    public static String uniqueFileName(String path) {
        try {
            FileItem2 f = FileItem2.create(path);
            if (f.loadFromCache()) {

                String ext = PathUtils2.getExtension(path);

                // Cuts the extension together with its dot; a path without extension is used
                // whole, so candidates look like name_1 with no dot.
                String noExtPath = isEmpty(ext) ? path : path.substring(0, path.length() - ext.length() - 1);
                int index = 1;
                while (true) {
                    String np = noExtPath + "_" + index + (isEmpty(ext) ? "" : "." + ext);
                    if (!FileItem2.create(np).loadFromCache()) {
                        return np;
                    }
                    ++index;
                }

            }
        } catch (Exception e) {

        }
        return path;


    }

    /**
     * First account whose name is a valid address by Patterns.EMAIL_ADDRESS, or null when no
     * account qualifies.
     */
    public static String getAccountEmail() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager am = AccountManager.get(FooApp.context);
        for (Account account : am.getAccounts()) {
            if (emailPattern.matcher(account.name).matches()) {
                return account.name;
            }
        }
        return null;
    }

    /**
     * Null, empty or only whitespace as String.trim sees it, which strips chars up to U+0020.
     */
    public static boolean isBlank(CharSequence str) {
        return str == null || str.toString().trim().length() == 0;
    }

    /**
     * Sends an explicit ACTION_PROCESS_TEXT intent to the chosen activity with the text as
     * EXTRA_PROCESS_TEXT; null or empty text does nothing. Delivery goes through
     * FooApp.WebWidgetHelper.sendIntent instead of startActivity.
     */
    public static void startTextProcessor(ResolveInfo resolveInfo, String text) {
        if (isEmpty(text))
            return;

        Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/*");

        intent.putExtra(Intent.EXTRA_PROCESS_TEXT, text);
        intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));

        FooApp.WebWidgetHelper.sendIntent(intent, false, "", null);
    }

    /**
     * Returns the stored auth_account preference when it is a valid address, otherwise a fixed
     * placeholder, so the result is never null.
     */
    public static String getAuthEmail() {
        String accountEmail = AppSettings2.getInstance().getStringPref("auth_account", null);
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        if (accountEmail == null || !emailPattern.matcher(accountEmail).matches())
            accountEmail = "a@f.c";
        return accountEmail;
    }


    /**
     * Only null or zero length counts; whitespace is non-empty here, unlike isBlank.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Always queues on the main looper, even when already on the main thread, so the runnable
     * never runs inline.
     */
    public static void postToMain(Runnable runnable) {
        getMainHandler().post(runnable);
    }

    /**
     * A SecurityException from getDeviceId propagates to the caller; getStableDeviceId catches it,
     * but its catch then returns an empty string instead of falling back to the random id.
     */
    public static String getDeviceId() {
        final TelephonyManager tm = (TelephonyManager) FooApp.context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
            return tm.getDeviceId();
        return null;
    }

    /**
     * True only for two fixed marker strings compared exactly.
     */
    public static boolean isFakeKeyApp(String pkg) {
        return "###FAKE##KEYBOARD##APP##KEY".equals(pkg) || "###FAKE##STATUSBAR##APP##KEY".equals(pkg);
    }


    /**
     * delay is in milliseconds, measured on the uptime clock that Handler uses.
     */
    public static void postToMainDelayed(Runnable runnable, long delay) {
        getMainHandler().postDelayed(runnable, delay);
    }

    /**
     * Returns ANDROID_ID when it is non-empty and not the fixed value compared below. Otherwise it
     * tries, in order, the first account address prefixed "E_", the telephony id prefixed "I_"
     * when it is usable and does not start with ten zeros, and finally "R_" plus the persisted
     * random id from getUuid. The prefixes keep ids from different sources distinct; any exception
     * returns an empty string.
     */
    public static String getStableDeviceId() {
        try {
            String androidId = Settings.Secure.getString(
                    FooApp.context.getContentResolver(), Settings.Secure.ANDROID_ID);

            if (isEmpty(androidId) || androidId.equalsIgnoreCase("DEFACE")) {
                String accountEmail = getAccountEmail();
                if (!isEmpty(accountEmail))
                    return "E_" + accountEmail;

                String deviceId = getDeviceId();
                if (!isEmpty(deviceId) && !deviceId.equalsIgnoreCase("DEFACE") && !deviceId.startsWith("0000000000"))
                    return "I_" + deviceId;

                return "R_" + getUuid();
            }
            return androidId;
        } catch (Exception e) {
            return "";
        }

    }

    /**
     * True only for the six codes -2, -6, -8, -10, -12 and -14; every other value, including 0 and
     * positive codes, is false.
     */
    public static boolean isNetworkErrorCode(int code) {
        if (code != -6 && code != -14 && code != -2 && code != -8 && code != -12)
            if (code != -10)
                return false;
        return true;
    }

    /**
     * Copies in to path and reports whether the byte count equals totalSize, with -1 accepting any
     * length. An existing file of exactly totalSize is taken as complete without reading the
     * stream; any other existing file is deleted first, including every existing file when
     * totalSize is -1. On a short copy or an exception the partial file is deleted and false
     * returned. The stream is never closed here; the caller owns it.
     */
    public static boolean writeStreamToFile(InputStream in, String path, int totalSize) {
        File f = new File(path);
        if (f.exists()) {
            if (f.length() == totalSize)
                return true;

            f.delete();
        }

        OutputStream out = null;
        try {
            out = new FileOutputStream(f);
            int n = 0;
            int readLen = 0;
            byte[] buf = new byte[8192];
            while ((n = in.read(buf, 0, buf.length)) > 0) {
                out.write(buf, 0, n);
                readLen += n;
            }
            out.flush();
            out.close();
            out = null;

            if (readLen == totalSize || totalSize == -1) {
                return true;
            } else {
                new File(path).delete();
            }
        } catch (Exception e) {
            if (out != null)
                try {
                    out.close();
                } catch (Exception ee) {
                }

            e.printStackTrace();
            new File(path).delete();
        }

        return false;
    }

    public static String getDeviceModel() {
        return Build.MODEL + " " + Build.PRODUCT;
    }

    public static boolean isFullRect(final int[] rect) {
        return rect[0] == 0 && rect[1] == 0 && rect[2] == -1 && rect[3] == -1;
    }

    public static boolean copyStream(InputStream in, OutputStream out) {
        try {
            byte[] buf = new byte[8192];
            int n = 0;
            while ((n = in.read(buf, 0, buf.length)) > 0) {
                out.write(buf, 0, n);
            }
            out.flush();
            return true;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * When the model already begins with the manufacturer name, only the model is returned,
     * capitalised; otherwise the result is the capitalised manufacturer, a space and the model.
     * The prefix test is case-sensitive.
     */
    public static String getManufacturerModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first char and leaves the rest as is; null or empty gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * The PowerManager query exists only from Marshmallow on, so earlier versions report true.
     */
    public static boolean isIgnoringBatteryOptimizations2() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = FooApp.context.getPackageName();
            PowerManager pm = (PowerManager) FooApp.context.getSystemService(Context.POWER_SERVICE);
            return pm.isIgnoringBatteryOptimizations(packageName);
        }
        return true;
    }


    /**
     * Tests the store channel FooApp.channel, which must be non-null. Any string without one of the
     * listed substrings counts as true.
     */
    public static boolean isCustomRom() {
        // Lowercasing makes each substring test case-insensitive, so a channel name in any letter
        // case matches.
        String api = FooApp.channel.toLowerCase();

        if (api.contains("google"))
            return false;
        if (api.contains("xda"))
            return false;
        if (api.contains("samsung"))
            return false;
        if (api.contains("transsion"))
            return false;
        if (api.contains("amazon"))
            return false;

        return true;

    }

    /**
     * Same as drawableToBitmapScaled at scale 1, so a BitmapDrawable returns its own bitmap rather
     * than a copy.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        return drawableToBitmapScaled(drawable, 1);
    }

    /**
     * Package names of installed IMEs, filled on first use. Once non-empty it is never refreshed,
     * so IMEs installed later are not seen while the process lives; an empty result is queried
     * again on each call.
     */
    private static List inputMethodPackages = new ArrayList<>();

    /**
     * Fills the cache on first use, leaving out one hard-coded package so it never counts as an
     * input method, then does a linear exact match.
     */
    public static boolean isInputMethodPackage(String pkg) {
        if (isEmpty(pkg))
            return false;

        if (inputMethodPackages.size() == 0) {
            InputMethodManager mgr = (InputMethodManager) FooApp.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            List<InputMethodInfo> inputMethodInfoList = mgr.getInputMethodList();
            for (int i = 0; i < inputMethodInfoList.size(); ++i) {
                InputMethodInfo info = inputMethodInfoList.get(i);
                if ("com.google.android.googlequicksearchbox".equals(info.getPackageName()))
                    continue;
                inputMethodPackages.add(info.getPackageName());
            }
        }

        for (int i = 0; i < inputMethodPackages.size(); ++i) {
            if (((String) inputMethodPackages.get(i)).equals(pkg))
                return true;
        }
        return false;
    }

    /**
     * Entries are "package,activityClass" strings for exported home activities, loaded once by
     * loadHomeActivities; the list itself is the lock for every access.
     */
    private static List homeActivities = new ArrayList();

    /**
     * Returns true unconditionally, as do isFeatureOn3 through isFeatureOn7 below.
     */
    public static boolean isFeatureOn2() {
        return true;
    }

    public static boolean isFeatureOn3() {
        return true;
    }

    public static boolean isFeatureOn4() {
        return true;
    }

    public static boolean isFeatureOn5() {
        return true;
    }

    public static boolean isFeatureOn6() {
        return true;
    }

    public static boolean isFeatureOn7() {
        return true;
    }


    /**
     * A BitmapDrawable returns its own bitmap, unscaled and shared with the drawable, so callers
     * must not recycle it as if it were a copy. Other drawables are drawn at intrinsic size times
     * scale, so 48x48 at 0.5 gives 24x24. A drawable with no intrinsic size, which reports -1,
     * makes createBitmap throw IllegalArgumentException.
     */
    public static Bitmap drawableToBitmapScaled(Drawable drawable, float scale) {
        if (drawable == null)
            return null;

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap((int) (drawable.getIntrinsicWidth() * scale),
                (int) (drawable.getIntrinsicHeight() * scale),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * homeActivities holds "package,activity" entries, so contains(pkg) matches only when the
     * caller passes that combined form; a bare package name matches here only through the
     * hard-coded launcher prefix, while startsWithHomeEntry matches bare names.
     */
    public static boolean isHomeApp(String pkg) {
        if (isEmpty(pkg))
            return false;

        synchronized (homeActivities) {
            if (homeActivities.size() == 0) {
                loadHomeActivities();
            }

            return homeActivities.contains(pkg)
                    || pkg.startsWith("com.sec.android.app.launcher,");
        }

    }

    /**
     * Like drawableToBitmapScaled but sized from width and height times scale instead of the
     * intrinsic size; the BitmapDrawable shortcut ignores all three.
     */
    public static Bitmap drawableToBitmapSized(Drawable drawable, float scale, int width, int height) {
        if (drawable == null)
            return null;

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap((int) (width * scale),
                (int) (height * scale),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }


    /**
     * Requires the "pkg," prefix, so "com.a" does not match an entry "com.ab,Main". A null pkg is
     * compared as "null,".
     */
    public static boolean startsWithHomeEntry(String pkg) {
        synchronized (homeActivities) {
            if (homeActivities.size() == 0) {
                loadHomeActivities();
            }

            for (Object homeActivity : homeActivities) {
                String s = (String) homeActivity;
                if (s.startsWith(pkg + ","))
                    return true;
            }
        }
        return false;
    }


    /**
     * Maps each item to getIdentifier(); buildShareIntent then hands these strings on as file
     * paths.
     */
    public static List toPackageNames(List<FileItem2> appList) {
        List<String> l = new ArrayList<>();
        for (FileItem2 appItem : appList) {
            l.add(appItem.getIdentifier());
        }
        return l;
    }

    /**
     * Decides whether a stroke of x,y pairs stays close to the chord from its first point to its
     * last. An inner point fails the test when its distance from that chord exceeds four touch
     * slops, or when it runs back against the overall direction by more than that. Fewer than
     * three points, or an exception, returns true.
     */
    public static boolean isStraightLine(float points[], int begin, int end) {
        try {
            if (points == null || points.length <= 4)  // 2 points, or less
                return true;

            if (begin < 0 || begin >= points.length)
                begin = 0;

            if (end < 0 || end > points.length)
                end = points.length;

            if (end - begin <= 4) // no point between the two end points
                return true;

            // Coordinates are truncated to int before any of the geometry.
            int x0 = (int) points[begin];
            int y0 = (int) points[begin + 1];

            int x1 = (int) points[end - 2];
            int y1 = (int) points[end - 1];

            // A vertical chord uses |x - x0| as the distance; otherwise the chord is y = kx + b
            // and f = sqrt(k*k + 1) normalises the point-to-line distance |kx - y + b| / f.
            boolean vertical = (x0 == x1);
            double k = vertical ? 0 : (y0 - y1) / (double) (x0 - x1);
            double b = y1 - k * x1;
            double f = vertical ? 0 : Math.sqrt(k * k + 1);

            int maxDelta = ViewDimens.getTouchSlop() * 4;

            // xInc and yInc record the chord's overall direction; px and py track the last point
            // that moved forward on both axes.
            boolean xInc = x1 > x0;
            boolean yInc = y1 > y0;
            int px = x0;
            int py = y0;

            for (int i = begin + 2; i < end - 2; i += 2) { // end - 2 is the last point, and is excluded
                int x = (int) points[i];
                int y = (int) points[i + 1];

                // s1 and s2 are true when this point moved the chord's way in x and in y relative
                // to px and py. An unchanged coordinate counts as not increasing, so it agrees
                // with an axis on which the chord is flat or decreasing.
                boolean s1 = (xInc == (x > px));
                boolean s2 = (yInc == (y > py));
                if (s1 && s2) {
                    px = x;
                    py = y;
                } else if ((!s1 && Math.abs(x - px) >= maxDelta) || (!s2 && Math.abs(y - py) >= maxDelta)) {
                    if (distance(px, py, x, y) > maxDelta)
                        return false;
                }

                int dis = 0;
                if (vertical) {
                    dis = Math.abs(x - x0);
                } else {
                    // For the chord (0,0) to (100,0), k = 0, b = 0 and f = 1, so the inner point
                    // (50,30) is 30 away and is rejected when four touch slops are less than 30.
                    dis = (int) (Math.abs(k * x - y + b) / f);
                }
                if (dis > maxDelta) {
                    return false;
                }
            }
        } catch (Exception e) {
            LogUtil.logError("EEE", "determine line exception: " + e.toString());
        }
        return true;
    }

    /**
     * Only URIs beginning with FvProvider.contentUriPrefix are resolved: the rest of the string is
     * passed as the argument of the provider's "queryPath" call and the returned "path" is used.
     * Any other URI, a null bundle or an empty path gives null.
     */
    public static String getPathFromUri(Uri uri) {
        String imagePath = null;

        if (uri != null
                && uri.toString().startsWith(FvProvider.contentUriPrefix)
                && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.KITKAT) {

            String id = uri.toString().substring(FvProvider.contentUriPrefix.length());
            ContentResolver cr = FooApp.context.getContentResolver();
            android.os.Bundle bundle = cr.call(Uri.parse(FvProvider.providerUri), "queryPath", id, null);
            if (bundle != null) {
                imagePath = bundle.getString("path");
                if (!isEmpty(imagePath))
                    return imagePath;
            }

        }
        return null;
    }

    /**
     * Compares leading edges in reading direction: under RTL r1 comes first when its right edge is
     * further right, otherwise when its left edge is further left. In both cases r1's top must
     * also be above r2's bottom.
     */
    public static boolean isLeftOf(Rect r1, Rect r2) {
        if ((LocaleUtils.isRtl && r1.right > r2.right) ||
                (!LocaleUtils.isRtl && r1.left < r2.left))
            return r1.top < r2.bottom;
        return false;
    }

    /**
     * Asks for one FVClipboardItem row ordered by createTime descending, with limit "1"; null when
     * there are no rows or the query fails.
     */
    public static FVClipboardItem getLatestClipboardItem() {
        try {
            List<FVClipboardItem> itemList = OrmEntity.query(FVClipboardItem.class, false, null, null, null, null, "createTime desc", "1", null);
            if (itemList == null || itemList.size() == 0)
                return null;

            return itemList.get(0);
        } catch (Exception e) {

        }
        return null;
    }

    public static boolean isNotBlank(CharSequence str) {
        return !isBlank(str);
    }

    /**
     * time is seconds since the Unix epoch and is widened to long before multiplying, so the
     * product cannot overflow int. The date is taken in the default time zone and month and day
     * are zero-padded, so month 3 and day 7 print as 03 and 07.
     */
    public static String formatDate(int time) {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis((long) time * 1000L);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        return "" + year + "/" + (month < 10 ? "0" + month : month) + "/" + (day < 10 ? "0" + day : day);
    }

    /**
     * Hashes the string's bytes in the platform default charset and writes each byte as two
     * lowercase hex digits, 32 chars in all; the pad loop turns byte 0x0A into "0a". An empty
     * string is returned if MD5 is unavailable.
     */
    public static final String md5Hex(String clearString) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(clearString.getBytes());
            byte[] digest = messageDigest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                String hexCode = Integer.toHexString(0xFF & digest[i]);
                while (hexCode.length() < 2) {
                    hexCode = "0" + hexCode;
                }
                hexString.append(hexCode);

            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Reads the first item of the primary clip, preferring plain text and falling back to its HTML
     * text; null when there is no clip, no text, or reading throws.
     */
    public static String getClipboardText() {
        try {
            ClipboardManager mgr = (ClipboardManager) FooApp.context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = mgr.getPrimaryClip();
            if (clipData == null)
                return null;

            ClipData.Item item = clipData.getItemAt(0);
            CharSequence cs = item.getText();
            if (cs == null) {
                cs = item.getHtmlText();
            }

            if (cs != null) {
                return cs.toString();
            }
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Screen-coordinate hit test with both far edges inclusive, so x = left + width still counts
     * as inside; isPointInWindow uses window coordinates and excludes the far edges.
     */
    public static boolean isPointInView(final int x, final int y, final View v) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        int width = v.getWidth();
        int height = v.getHeight();
        int vx = location[0];
        int vy = location[1];
        if (x >= vx && x <= vx + width && y >= vy && y <= vy + height)
            return true;

        return false;
    }


    /**
     * One-shot alarm delaySeconds from now; the chain runs through scheduleAlarmDelayed and
     * scheduleAlarmAt to scheduleAlarmInternal with needRepeat and needWakeUp both false.
     */
    public static void scheduleAlarm(final Context context, final PendingIntent alarmIntent, final int delaySeconds, boolean needRepeatReserve) {
        scheduleAlarmDelayed(context, alarmIntent, delaySeconds, false, needRepeatReserve);
    }

    /**
     * Opens the system exemption request only on Marshmallow and later and only when the app is
     * not already exempt. The launch uses the app context through startActivitySafe, so it is not
     * tied to any activity.
     */
    public static void requestIgnoreBatteryOptimization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = FooApp.context.getPackageName();
            PowerManager pm = (PowerManager) FooApp.context.getSystemService(Context.POWER_SERVICE);
            boolean ignoring = pm.isIgnoringBatteryOptimizations(packageName);
            if (!ignoring) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivitySafe(FooApp.context, intent);
            }
        }
    }

    /**
     * Maps three legacy family names to built-in typefaces, then asks AppSettings2 for a font file
     * path; an unknown or empty name gives Typeface.DEFAULT. Typeface.createFromFile can throw
     * when the file cannot be loaded.
     */
    public static Typeface getTypeface(String typeface) {
        if (isEmpty(typeface))
            return Typeface.DEFAULT;
        if (typeface.equals("Droid Sans"))
            return Typeface.SANS_SERIF;
        if (typeface.equals("Droid Serif"))
            return Typeface.SERIF;
        if (typeface.equals("Droid Sans Mono"))
            return Typeface.MONOSPACE;
        String path = AppSettings2.getFontPath(typeface);
        if (path != null)
            return Typeface.createFromFile(path);

        return Typeface.DEFAULT;
    }

    /**
     * Same inclusive screen hit test as isPointInView, but on a hit it also writes the point
     * relative to the view's top-left into htOffset[0] and htOffset[1] when htOffset is not null.
     * A view at (100,200) hit at (130,250) gives offsets 30 and 50.
     */
    public static boolean hitTestView(int x, int y, View v, int[] htOffset) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        int width = v.getWidth();
        int height = v.getHeight();
        int vx = location[0];
        int vy = location[1];
        if (x >= vx && x <= vx + width && y >= vy && y <= vy + height) {
            if (htOffset != null) {
                htOffset[0] = x - vx;
                htOffset[1] = y - vy;
            }
            return true;
        }

        return false;
    }

    /**
     * The trigger is now plus delaySeconds in epoch milliseconds; the GMT zone does not change
     * getTimeInMillis, so RTC alarms get an absolute time. inexact is forwarded into the
     * needRepeat slot of scheduleAlarmInternal, so true makes a repeating alarm with period
     * delaySeconds. delaySeconds * 1000 is computed in int and wraps for delays above 2,147,483
     * seconds.
     */
    public static void scheduleAlarmDelayed(final Context context, final PendingIntent alarmIntent, final int delaySeconds, boolean inexact,
                                            boolean needRepeatReserve) {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        calendar.add(GregorianCalendar.SECOND, delaySeconds);
        scheduleAlarmAt(context, alarmIntent, calendar.getTimeInMillis(), delaySeconds * 1000, inexact, needRepeatReserve);
    }

    /**
     * Runs the accessibility-overlay check and goes through addViewInternal with direct false, so
     * a registered windowPlugin intercepts the add.
     */
    public static boolean addViewToWindow(WindowManager wm, View view, WindowManager.LayoutParams params) {
        return addViewWithFlag(wm, view, params, true);
    }

    /**
     * Version code of this package from PackageInfo; 0 when the lookup fails.
     */
    public static int getVersionCode() {
        int v = 0;
        try {
            v = FooApp.context.getPackageManager().getPackageInfo(FooApp.context.getPackageName(), 0).versionCode;
        } catch (Exception e) {

        }
        return v;
    }

    /**
     * Window-relative hit test; the right and bottom edges are excluded, unlike isPointInView.
     */
    public static boolean isPointInWindow(View v, int x, int y) {
        int[] location = new int[2];
        v.getLocationInWindow(location);
        int sx = location[0];
        int sy = location[1];
        if (x >= sx && x < sx + v.getWidth() && y >= sy && y < sy + v.getHeight())
            return true;

        return false;
    }

    /**
     * triggerTime is absolute epoch milliseconds for RTC_WAKEUP; delayMills is used only as the
     * repeat interval when inexact is true.
     */
    public static void scheduleAlarmAt(final Context context, final PendingIntent alarmIntent, final long triggerTime, final long delayMills,
                                       boolean inexact, boolean needRepeatReserve) {
        scheduleAlarmInternal(context, alarmIntent, triggerTime, delayMills, inexact, needRepeatReserve, false);
    }

    /**
     * direct is always false on this path, so a windowPlugin, when registered, decides.
     */
    public static boolean addViewWithFlag(WindowManager wm, View view, WindowManager.LayoutParams params, boolean checkAccessibilityWindow) {
        return addViewInternal(wm, view, params, checkAccessibilityWindow, false);
    }


    /**
     * Builds the id in the package/class form used by InputMethodInfo.getId and the default-IME
     * setting, so it can be compared with getDefaultInputMethod.
     */
    public static String getImeId() {
        return FooApp.context.getPackageName() + "/com.galnono.android.galnono.fvprocess.FooInputMethodService";
    }

    /**
     * Null and empty count as equal to each other; otherwise the strings are compared ignoring
     * case.
     */
    public static boolean equalsIgnoreCaseNullable(String s1, String s2) {
        if (s1 == null || s1.length() == 0) {
            return s2 == null || s2.length() == 0;
        } else if (s2 == null || s2.length() == 0) {
            return false;
        } else {
            return s1.equalsIgnoreCase(s2);
        }
    }

    /**
     * Picks the AlarmManager call from the flags and platform level: needRepeat makes a repeating
     * alarm; otherwise needWakeUp uses setAlarmClock, needRepeatReserve an exact alarm, and the
     * default an inexact one. From Marshmallow on, both one-shot variants use the allow-while-idle
     * calls. Exceptions are printed, not thrown, so a rejected alarm gives no signal to the
     * caller.
     */
    public static void scheduleAlarmInternal(final Context context, final PendingIntent alarmIntent, final long triggerTime, final long delayMills,
                                             boolean needRepeat, boolean needRepeatReserve, boolean needWakeUp) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // From Android 12 exact alarms need a special grant; without it both exact options are
            // cleared so scheduling drops to the inexact call instead of throwing
            // SecurityException.
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S && (needWakeUp || needRepeatReserve) && !am.canScheduleExactAlarms()) {
                needRepeatReserve = false;
                needWakeUp = false;
            }

            if (!needRepeat) {
                // 一次性任务
                if (needWakeUp && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP)
                    am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerTime, alarmIntent), alarmIntent);
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (needRepeatReserve)
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
                    else
                        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
                } else {
                    if (needRepeatReserve)
                        am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
                    else
                        am.set(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
                }
            } else {
                // Starts at triggerTime and repeats every delayMills.
                am.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, delayMills, alarmIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * With a windowPlugin registered and direct false, the plugin's onBeforeAdd decides and its
     * result is returned without touching the WindowManager. Otherwise, when overlays are enabled,
     * params are clamped into the default display, the type may become an accessibility overlay,
     * and the view is added. params is changed in place, so the caller sees the clamped values and
     * any new type; a failure is logged and false returned.
     */
    public static boolean addViewInternal(WindowManager wm, View view, WindowManager.LayoutParams params, boolean checkAccessibilityWindow, boolean direct) {
        if (FooApp.windowPlugin != null  && !direct)
            return FooApp.windowPlugin.onBeforeAdd(wm, view, params);

        try {
            if (FooApp.overlayEnabled) {
                try {
                    DisplayMetrics metrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(metrics);
                    // Negative positions are moved to 0 first, and the size clamps below use these
                    // adjusted values.
                    if (params.x < 0)
                        params.x = 0;

                    if (params.y < 0)
                        params.y = 0;

                    if (params.width > 0 && params.x + params.width > metrics.widthPixels) {
                        // Width is trimmed to end 10 px short of the screen edge: a 1080-pixel
                        // screen with x 900 and width 400 gives width 1080 - 900 - 10 = 170.
                        params.width = metrics.widthPixels - params.x - 10;
                    }

                    if (params.height > 0 && params.y + params.height > metrics.heightPixels) {
                        MainInterface mainInterface = FooApp.WebWidgetHelper;
                        // Height also leaves room for the navigation bar as reported by
                        // WebWidgetHelper, or 10 dp when that helper is null.
                        params.height = metrics.heightPixels - params.y - 10 - (mainInterface == null ? ViewDimens.dpToPx(10) : mainInterface.getNavBarHeight(false));
                    }
                } catch (Throwable e) {
                }
            }

            // Done only when the caller asked for the check and on API 22 and later, where
            // TYPE_ACCESSIBILITY_OVERLAY exists.
            if (checkAccessibilityWindow && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                AccessibilityHelper accHelper = FooApp.accessibilityHelper;
                if (accHelper != null && accHelper.shouldUseAccessibilityOverlay(view)) {
                    params.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
                    LogUtil.logError("Utils", "addViewToWindow reset the type to accessibility");
                }
            }

            wm.addView(view, params);
            return true;
        } catch (SecurityException e) {
            LogUtil.logErrorThrowable("Utils", "addViewToWindow SecurityException " + e.getMessage(), e);
        } catch (Exception e) {
            LogUtil.logErrorThrowable("Utils", "addViewToWindow " + e.getMessage(), e);

        }
        return false;
    }

    /**
     * Takes the middle 16 hex chars, indices 8 to 23, of the MD5 of the stable device id. If
     * md5Hex returns an empty string, substring throws StringIndexOutOfBoundsException.
     */
    public static String getDeviceHash() {
        String codeToCalculate = getStableDeviceId();
        String code = md5Hex(codeToCalculate);

        return code.substring(8, 24);
    }

    /**
     * A null action returns false, since equalsIgnoreCase(null) is false.
     */
    public static boolean isSendIntent(Intent intent) {
        return Intent.ACTION_SEND.equalsIgnoreCase(intent.getAction())
                || Intent.ACTION_SEND_MULTIPLE.equalsIgnoreCase(intent.getAction());
    }

    /**
     * Replaces NumberPicker's private mSelectionDivider drawable through reflection with a solid
     * ColorDrawable of color. When no field of that name is found, nothing changes; access errors
     * are printed.
     */
    public static void setDividerColor(NumberPicker picker, int color) {
        try {
            java.lang.reflect.Field[] pickerFields = NumberPicker.class.getDeclaredFields();
            for (java.lang.reflect.Field pf : pickerFields) {
                if (pf.getName().equals("mSelectionDivider")) {
                    pf.setAccessible(true);
                    try {
                        ColorDrawable colorDrawable = new ColorDrawable(color);
                        pf.set(picker, colorDrawable);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * userId is left out, rather than sent as 0, when no positive serverUserId is stored.
     */
    public static void fillDeviceInfo(BinaryBundle bundle) {
        bundle.putString("e", getAuthEmail());
        bundle.putString("d2", getDeviceHash());
        bundle.putInt("v", getVersionCode());
        int userId = AppSettings2.getInstance().getIntPref("serverUserId", 0);
        if (userId > 0) {
            bundle.putInt("userId", userId);
        }
    }


    /**
     * Tests FooApp.storeName, not the hardware: a case-sensitive substring match that is false
     * when storeName is null.
     */
    public static boolean isTranssionDevice() {
        return FooApp.storeName != null && FooApp.storeName.contains("transsion");
    }

    /**
     * From Android 10 the public setTextColor is used, the divider is always recoloured regardless
     * of setDivider, and the result is true. Earlier versions reflect into mSelectorWheelPaint for
     * the drawn wheel values and recolour the first EditText child, returning false even when that
     * works; setDivider matters only on this path.
     */
    public static boolean setPickerTextColor(NumberPicker picker, int color, boolean setDivider) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            picker.setTextColor(color);
            setDividerColor(picker, color);
            return true;
        }

        final int count = picker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = picker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    java.lang.reflect.Field selectorWheelPaintField = picker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    try {
                        ((Paint) selectorWheelPaintField.get(picker)).setColor(color);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    ((EditText) child).setTextColor(color);
                    picker.invalidate();
                    // Stops after the first EditText child, whether or not the paint field was
                    // found.
                    break;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            }
        }

        if (setDivider) {
            setDividerColor(picker, color);
        }
        return false;
    }

    /**
     * Cancels every alarm whose PendingIntent matches this one; it is a no-op when none is set.
     */
    public static void cancelAlarm(final Context context, final PendingIntent alarmIntent) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmIntent);
    }


    /**
     * Exact, case-sensitive id match; null when no IME has that id or the lookup throws.
     */
    public static String getInputMethodLabel(String id) {
        try {
            InputMethodManager mgr = (InputMethodManager) FooApp.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            List<InputMethodInfo> inputMethodInfoList = mgr.getInputMethodList();
            for (int i = 0; i < inputMethodInfoList.size(); ++i) {
                InputMethodInfo info = inputMethodInfoList.get(i);
                if (info.getId().equals(id)) {
                    return info.loadLabel(FooApp.context.getPackageManager()).toString();
                }
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Queries MAIN/HOME activities and stores the exported ones as "package,class", returning
     * early when the list is already filled. A failure leaves the list empty, so the next caller
     * of isHomeApp or startsWithHomeEntry tries again.
     */
    public static void loadHomeActivities() {
        synchronized (homeActivities) {
            try {
                if (homeActivities.size() != 0) {
                    return;
                }
                PackageManager pm = FooApp.context.getPackageManager();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);

                List<ResolveInfo> ris = pm.queryIntentActivities(intent, AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : 0);
                // Re-enters the monitor already held by the outer block, which Java allows for the
                // same thread.
                synchronized (homeActivities) {
                    for (ResolveInfo ri : ris) {
                        if (!ri.activityInfo.exported)
                            continue;
                        homeActivities.add(ri.activityInfo.packageName + "," + ri.activityInfo.name);
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Plugin URLs pass at once. Otherwise the text before the first '/' must have no leading or
     * trailing '-', contain a '.', have no empty label before its last dot, and use only ASCII
     * letters, digits, '.', '-' or ':'. "a.b:80/x" passes while "a..b", ".a.b" and "ab" fail;
     * "a.b." passes because split drops trailing empty labels.
     */
    public static boolean isDomainLike(String path) {
        if (isEmpty(path))
            return false;
        if (PathUtils2.isPluginUrl(path))
            return true;

        String domain = path;
        int n = domain.indexOf("/");
        // A '/' at index 0 is not cut, so a path starting with '/' keeps it and then fails the
        // character check.
        if (n > 0) {
            domain = domain.substring(0, n);
        }

        if (domain.startsWith("-") || domain.endsWith("-"))
            return false;

        if (domain.indexOf(".") == -1)
            return false;

        String[] ss = domain.split("\\.");
        if (ss.length > 1) {
            for (int i = 0; i < ss.length; ++i) {
                if (isEmpty(ss[i].trim()))
                    return false;
            }
        } else {
            return false;
        }

        char[] cs = domain.toCharArray();
        for (char c : cs) {

            String ss2 = String.valueOf(c);
            if (ss2.equals(":") || ".".equals(ss2) || "-".equals(ss2) || ss2.matches("[a-zA-Z]") || ss2.matches("[0-9]")) {

            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Null views are ignored, and setVisibility is skipped when the view already has that
     * visibility.
     */
    public static void setVisibilitySafe(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * IDs not found in container are skipped, since findViewById returns null and
     * setVisibilitySafe ignores null.
     */
    public static void setVisibilityOfViews(ViewGroup container, int[] viewsId, int visibility) {
        for (int i = 0; i < viewsId.length; ++i) {
            View v = container.findViewById(viewsId[i]);
            setVisibilitySafe(v, visibility);
        }
    }

    /**
     * forceProvider is false here, so file URIs are never turned into FileProvider URIs on this
     * path.
     */
    public static void fixFileUris(Intent intent, boolean allowProvider) {
        grantUriPermissions(intent, allowProvider, false);
    }


    /**
     * Asks KeywordList for the tags asynchronously and blocks on lock for up to 3 seconds while
     * TagLookupCallback is expected to fill tag[0]; the wait is skipped when finished[0] is
     * already true.
     */
    public static String getUrlTag(String path) {
        final Object lock = new Object();
        final String[] tag = new String[1];
        tag[0] = null;
        final boolean[] finished = new boolean[1];
        FileItem2 item = FileItem2.create(path);
        KeywordList.getUrlTags(UriUtils.buildFolderUri(item), new TagLookupCallback(tag, item, lock, finished));

        synchronized (lock) {
            try {
                if (!finished[0])
                    lock.wait(3000);
            } catch (Exception e) {

            }
        }
        Log.e("EEE", "after wait tag result:" + tag[0]);
        if (!isEmpty(tag[0])) {
            if (tag[0].startsWith("app://")) {
                tag[0] = tag[0].substring("app://".length());
            }
        } else {
            // Without a tag, a base name holding two or more dots, such as a.b.c, becomes the tag
            // itself; a name starting with a dot or with only one dot gives null.
            String basename = PathUtils2.getName(path);
            int pos = basename.indexOf(".");
            if (pos > 0 && basename.lastIndexOf(".") > 0 && pos != basename.lastIndexOf(".")) { // contains 2 or more dots
                tag[0] = basename;
            }
        }

        return tag[0];

    }

    /**
     * VectorDrawable exists only from Lollipop, so earlier versions always answer false.
     */
    public static boolean isVectorDrawable(Drawable drawable) {
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP)
            return drawable instanceof VectorDrawable;
        return false;
    }

    /**
     * Little-endian packing: each short becomes its low byte followed by its high byte, so 0x0102
     * gives 02 01, and the output is 2 * count bytes long.
     */
    public static byte[] shortsToBytes(short[] arr, int start, int count) {
        byte[] bs = new byte[count << 1];

        for (int i = 0; i < count; ++i) {
            bs[i * 2] = (byte) (arr[start + i]);
            bs[i * 2 + 1] = (byte) (arr[start + i] >> 8);
        }
        return bs;
    }

    /**
     * Rewrites an intent's file or content URIs into forms a receiving app can open, then adds
     * read permission, and write permission when a FileProvider URI was made. SEND reads
     * EXTRA_STREAM, SEND_MULTIPLE reads its URI list, and any other action uses getData. For each
     * URI, forceProvider on Android 7+ sends file URIs through FileProvider; otherwise
     * allowProvider false turns file URIs into content URIs with toContentUri, and allowProvider
     * true turns content URIs into file URIs with toShareableUri.
     */
    public static void grantUriPermissions(Intent intent, boolean allowProvider, boolean forceProvider) {
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.KITKAT)
            return;

        boolean actionSend = Intent.ACTION_SEND.equalsIgnoreCase(intent.getAction());
        boolean actionSendMultiple = Intent.ACTION_SEND_MULTIPLE.equalsIgnoreCase(intent.getAction());

        boolean useProvider = false;
        if (forceProvider && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N)
            useProvider = true;

        Uri sharedUri = null;
        Uri uri = null;
        ArrayList<Uri> uriArrayList = null;

        if(actionSend) {
            if (Intent.ACTION_SEND.equalsIgnoreCase(intent.getAction()))
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        }else if(actionSendMultiple) {
            uriArrayList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        }else {
            uri = intent.getData();
        }

        ArrayList<Uri> uriList = new ArrayList<>();
        boolean grantPermission = false;
        if (uri != null && uri.getScheme() != null) {
            if (useProvider && uri.getScheme().equalsIgnoreCase("file")) {
                String filePath = Uri.decode(uri.toString()).substring("file://".length());
                try {
                    uri = FileProvider.getUriForFile(FooApp.context, FooApp.fileProviderAuthority, new File(filePath));
                    grantPermission = true;
                } catch (Exception e) {
                    // A FileProvider failure, such as a path outside its configured roots, falls
                    // back to this app's own content URI.
                    uri = toContentUri(uri, intent.getType());
                }
                sharedUri = uri;
            } else if (!allowProvider && uri.getScheme().equalsIgnoreCase("file")) {
                sharedUri = toContentUri(uri, intent.getType());
            } else if (allowProvider && !uri.getScheme().equalsIgnoreCase("file")) {
                sharedUri = toShareableUri(uri);
            }
        } else if (uriArrayList != null && uriArrayList.size() > 0) {
            for (Uri u : uriArrayList) {
                Uri u2 = null;
                if (u.getScheme().equalsIgnoreCase("file")) {
                }

                if (u.getScheme().equalsIgnoreCase("content")) {
                }

                if (useProvider && u.getScheme().equalsIgnoreCase("file")) {
                    String filePath = Uri.decode(u.toString()).substring("file://".length());
                    u2 = FileProvider.getUriForFile(FooApp.context, FooApp.fileProviderAuthority, new File(filePath));
                    grantPermission = true;
                } else if (!allowProvider && u.getScheme().equalsIgnoreCase("file")) {
                    u2 = toContentUri(u, null);
                } else if (allowProvider && !u.getScheme().equalsIgnoreCase("file")) {
                    u2 = toShareableUri(u);

                }

                // A null conversion keeps the original URI, so the rewritten list has the same
                // length and order as the input.
                if (u2 != null)
                    u = u2;
                uriList.add(u);
            }
        }

        // A single rewritten URI goes back where it came from: EXTRA_STREAM for SEND, or the data
        // field with the intent's type kept for other actions. A rewritten list is always written
        // as EXTRA_STREAM.
        if (sharedUri != null) {
            String t = intent.getType();
            if (actionSend) {
                intent.putExtra(Intent.EXTRA_STREAM, sharedUri);
            } else {
                intent.setDataAndType(sharedUri, t);
            }
        } else if (uriList.size() > 0) {
            intent.putExtra(Intent.EXTRA_STREAM, uriList);
        }

        if (grantPermission) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // Read permission is added even when no URI was rewritten.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Adds this app's package as utm_source in the referrer, with '=' encoded as %3D so it stays
     * inside the referrer value.
     */
    public static String getMarketUrl(String packageName) {
        if (packageName == null)
            return null;
        String url = "market://details?id=" + packageName +
                "&referrer=utm_source%3D" + FooApp.context.getPackageName();
        return url;
    }

    /**
     * Creates an IWXAPI for WeChatShare.appId with the check flag set and asks whether the app is
     * installed.
     */
    public static boolean isWeChatInstalled() {
        IWXAPI api = WXAPIFactory.createWXAPI(FooApp.context, WeChatShare.appId, true);
        return api.isWXAppInstalled();
    }

    /**
     * Errors are swallowed; flag 0 is a plain show request with no forcing.
     */
    public static void showSoftInput3(EditText et) {
        try {
            InputMethodManager mgr = (InputMethodManager) FooApp.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(et, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Returns false only when WebWidgetHelper.tryEnable(true) is true and the boolean setting attr
     * is false (default true), showing the unlock toast when showTips is set. In every other case,
     * including tryEnable returning false, access is granted.
     */
    public static boolean checkAccess(Context context, String attr, boolean showTips) {
        if (FooApp.WebWidgetHelper.tryEnable(true)) {
            if (!AppSettings2.getInstance().getBoolean(attr, true)) {
                if (showTips) {
                    showUnlockView(context);
                }
                return false;
            }
        }
        return true;
    }

    private static int maxTextureSize = 0;

    /**
     * Cached in three layers: this static field, the maxGlTextureSize2 preference, and a one-time
     * probe that builds a throwaway 64x64 pbuffer GLES2 context just to read GL_MAX_TEXTURE_SIZE.
     * Any failure or zero result stores 4096, so the probe runs once unless the preference is
     * cleared. EGL14 exists only from API 17, so older versions return 4096 without storing it.
     */
    public static int getMaxTextureSize() {
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.JELLY_BEAN_MR1)
            return 4096;

        if (maxTextureSize == 0) {
            int v = AppSettings2.getInstance().getIntPref("maxGlTextureSize2", 0);
            if (v > 0) {
                maxTextureSize = v;
                return maxTextureSize;
            }

            try {
                final EGLDisplay dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                int[] vers = new int[2];
                // Major and minor EGL versions are written into vers[0] and vers[1].
                EGL14.eglInitialize(dpy, vers, 0, vers, 1);

                int[] configAttr = {
                        EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
                        EGL14.EGL_LEVEL, 0,
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                        EGL14.EGL_NONE
                };
                EGLConfig[] configs = new EGLConfig[1];
                int[] numConfig = new int[1];
                EGL14.eglChooseConfig(dpy, configAttr, 0, configs,
                        0, 1, numConfig, 0);
                // No matching config: record 4096 and skip building a context.
                if (numConfig[0] == 0) {
                    // TROUBLE! No config found.
                    maxTextureSize = 4096;
                    AppSettings2.getInstance().setIntPref("maxGlTextureSize2", maxTextureSize);
                    return maxTextureSize;
                }
                EGLConfig config = configs[0];

                int[] surfAttr = {
                        EGL14.EGL_WIDTH, 64,
                        EGL14.EGL_HEIGHT, 64,
                        EGL14.EGL_NONE
                };
                EGLSurface surf = EGL14.eglCreatePbufferSurface(dpy, config, surfAttr, 0);

                final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
                int[] ctxAttrib = {
                        EGL_CONTEXT_CLIENT_VERSION, 2,
                        EGL14.EGL_NONE
                };
                EGLContext ctx = EGL14.eglCreateContext(dpy, config, EGL14.EGL_NO_CONTEXT, ctxAttrib, 0);

                // A context must be current on this thread before glGetIntegerv can return a
                // value.
                EGL14.eglMakeCurrent(dpy, surf, surf, ctx);
                int[] maxSize = new int[1];
                GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
                maxTextureSize = maxSize[0];

                // Unbinds before destroying the surface and context and terminating the display,
                // so no EGL state stays bound to this thread.
                EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(dpy, surf);
                EGL14.eglDestroyContext(dpy, ctx);
                EGL14.eglTerminate(dpy);
            } catch (Exception e) {

            }

            if (maxTextureSize == 0)
                maxTextureSize = 4096;
            AppSettings2.getInstance().setIntPref("maxGlTextureSize2", maxTextureSize);
        }
        return maxTextureSize;
    }

    /**
     * Kills the first listed process whose name equals pkgName exactly; killProcess only affects
     * processes this app is allowed to kill.
     */
    public static void killProcessByName(String pkgName) {
        if (pkgName != null) {
            try {
                ActivityManager am = (ActivityManager) FooApp.context.getSystemService(Activity.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();

                for (ActivityManager.RunningAppProcessInfo p : pids) {
                    if (p.processName.equals(pkgName)) {
                        LogUtil.logError("Utils", "killProcess " + pkgName);
                        android.os.Process.killProcess(p.pid);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * context is not used; the toast goes through ToastUtils.
     */
    public static void showUnlockView(Context context) {
        ToastUtils.show(StringResources.action_unlock_view, Toast.LENGTH_SHORT);
    }

    /**
     * HIDE_NOT_ALWAYS does not hide a keyboard that was shown with SHOW_FORCED; errors, such as a
     * view with no window, are swallowed.
     */
    public static void hideSoftInput(View view) {
        try {
            InputMethodManager mgr = (InputMethodManager) FooApp.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {

        }
    }

    /**
     * Parses the text of the first EditText child that has a non-blank value; -1 when none is
     * found or the text is not an integer. A blank EditText does not end the search, so a later
     * one can still supply the value.
     */
    public static int getPickerValue(NumberPicker picker) {
        final int count = picker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = picker.getChildAt(i);
            if (child instanceof EditText) {
                String result = ((EditText) child).getText().toString();
                try {
                    if (!isBlank(result))
                        return Integer.parseInt(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * True when either value lies strictly between min and max times the other. With min 0.8 and
     * max 1.2, 90 against 100 passes because 90 > 80 and 90 < 120.
     */
    public static boolean isRatioBetween(int r1, int r2, float min, float max) {
        return (r1 > r2 * min && r1 < r2 * max) || (r2 > r1 * min && r2 < r1 * max);
    }

    /**
     * skip may return fewer bytes than asked, so it loops until count bytes are gone; a 0 from
     * skip with bytes still left is treated as end of stream and throws.
     */
    public static void skipFully(InputStream in, int count) throws IOException {
        while (count > 0) {
            long skipNum = in.skip(count);
            count -= skipNum;
            if (count > 0 && skipNum == 0) // read return -1
                throw new IOException("in skip, read return -1");
        }
    }

    /**
     * Acts only while the main UI is visible, posting to FooApp.mainHandler so setSelectable runs
     * on that handler's thread from any caller.
     */
    public static void refreshFloatingView() {
        if (FooApp.mainUiVisible && FooApp.WebWidgetHelper != null) {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    FooApp.WebWidgetHelper.setSelectable(true, true);
                }
            });
        }
    }

    public static Intent createViewIntent(String path, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("url", path);

        String tpe = type;
        if (tpe != null && "application/x-shockwave-flash".equals(tpe))
            tpe = "video/*";

        intent.setDataAndType(path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path), tpe);
        return intent;
    }

    /**
     * Direction from (x1,y1) to (x2,y2) in degrees, in screen coordinates where y grows downward:
     * right 0, down 90, up -90, left -180. From the origin to (1,1) gives 45; to (-1,1), atan
     * gives -45 and x2 < x1 adds 180, giving 135. Equal integer x gives plus or minus 90, and the
     * same point gives -90.
     */
    public static int getAngleBetween(float x1, float y1, float x2, float y2) {

        if ((int) x1 == (int) x2) {
            return y2 > y1 ? 90 : -90;
        } else {
            int angle = (int) (Math.atan((y2 - y1) / (x2 - x1))  * 180 / Math.PI);
            if(angle >= 0) {
                return x2 > x1 ? angle : angle - 180;
            }
            return x2 > x1 ? angle : angle + 180;
        }
    }

    /**
     * An interrupt is swallowed and the thread's interrupt flag stays cleared, so the caller
     * cannot see it.
     */
    public static void sleepMillis(int mills) {
        try {
            Thread.sleep(mills, 0);
        } catch (Exception e) {

        }
    }


    /**
     * Sends ACTION_CLOSE_SYSTEM_DIALOGS, ignoring any failure, and then notifies the accessibility
     * helper whether or not the broadcast went through.
     */
    public static void closeSystemDialogs() {
        try {
            Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            FooApp.context.sendBroadcast(intent);
        } catch (Throwable e) {
        }

        AccessibilityHelper accessibilityHelper = FooApp.accessibilityHelper;
        if (accessibilityHelper != null) {
            accessibilityHelper.onCloseSystemDialogs();
        }
    }


    /**
     * Falls back to the raw permission string when the platform does not know the permission.
     */
    public static CharSequence getPermissionLabel(String permission) {
        try {
            PackageManager manager = FooApp.context.getPackageManager();
            PermissionInfo info = manager.getPermissionInfo(permission, 0);
            return info.loadLabel(manager);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Utils -> getPermissionLabel", e.getMessage(), e);
        }
        return permission;
    }

    /**
     * Euclidean distance truncated toward zero; (0,0) to (3,4) gives 5.
     */
    public static int distance(float x1, float y1, float x2, float y2) {
        float x = x1 - x2;
        float y = y1 - y2;
        return (int) Math.sqrt(x * x + y * y);
    }

    /**
     * Splits on the whole delimiter string, not on a set of chars, keeping empty pieces for
     * leading or adjacent delimiters but dropping a trailing empty piece. ",a,,b," split on ","
     * gives ["", "a", "", "b"]. An empty delimiter or no match returns a list holding only s.
     */
    public static List splitKeep(String s, String delimiters) {
        int offset = 0;
        int next = 0;
        List<String> result = new ArrayList<>();
        if (!isEmpty(delimiters)) {
            next = s.indexOf(delimiters, offset);
            while (next >= 0) {
                if (next > offset)
                    result.add(s.substring(offset, next)); //substring excludes the char at index end.
                else
                    result.add("");

                offset = next + delimiters.length();
                next = s.indexOf(delimiters, offset);
            }

            if (offset < s.length()) {
                result.add(s.substring(offset));
            }
        }

        if (result.size() == 0) {
            result.add(s);
        }

        return result;
    }

    /**
     * Turns this app's provider URIs back into file URIs through getPathFromUri, and "media"
     * authority URIs into file URIs through PathUtils2.toLocalPath. File URIs, other providers,
     * and URIs with no path found come back unchanged.
     */
    public static Uri toShareableUri(Uri uri) {
        if (uri == null)
            return uri;

        String scheme = uri.getScheme();
        if (scheme == null)
            return uri;

        if (!scheme.equalsIgnoreCase("file")) {
            if (scheme.equalsIgnoreCase("content")) {
                String authority = uri.getAuthority();
                if (authority == null)
                    return uri;

                if (authority.equalsIgnoreCase("media") || authority.equalsIgnoreCase(FvProvider.authority)) {
                    if (authority.equalsIgnoreCase(FvProvider.authority)) {
                        String path = getPathFromUri(uri);
                        if (path != null) {
                            uri = Uri.fromFile(new File(path));
                        }
                        return uri;
                    }else {
                        String path = PathUtils2.toLocalPath(uri.toString());
                        if(!isEmpty(path)) {
                            uri = Uri.fromFile(new File(path));
                        }
                    }
                }
            }
        }
        return uri;
    }

    /**
     * Runs getprop and scans its "[key]: [value]" lines, returning the first value whose key
     * matches exactly, or defValue when none does or the command fails. A property with an empty
     * value does not match the pattern, since (.+) needs at least one char, so it also gives
     * defValue.
     */
    public static String getSystemProperty(String key, String defValue) {
        Process process = null;
        List<String> lines = new ArrayList<>();
        String patternStr = "\\[(.+)\\]: \\[(.+)\\]";
        Pattern pattern = Pattern.compile(patternStr);
        String line;
        try {
            process = Runtime.getRuntime().exec("getprop");
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while ((line = br.readLine()) != null) {
                lines.add(line);
                Matcher matcher = pattern.matcher(line);

                if (matcher.find()) {
                    MatchResult result = matcher.toMatchResult();
                    if (result.group(1).equals(key)) {
                        return result.group(2);
                    }
                }
            }
            br.close();
        } catch (Exception e) {
        } finally {
            try {
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception ee) {
            }
        }
        return defValue;
    }

    /**
     * No-op when no progress handle is set; pairs with notifyTaskEnd.
     */
    public static void notifyTaskStart() {
        ProgressHandle h = FooApp.progressHandle;
        if (h != null) {
            h.onTaskStart();
        }
    }

    /**
     * Enters the start chain with no file list, no rethrow and the keyguard respected, so a failed
     * launch ends in a toast rather than an exception.
     */
    public static void startActivitySafe(Context context, Intent i) {
        startIntent(context, i, null, false);
    }


    /**
     * Only file URIs are converted; others come back unchanged. A path outside StoragePaths.tmpDir
     * is first looked up with PathUtils2.resolveUri; when that fails, and always for temp files,
     * the app's provider registers the path with the given or guessed MIME type and its id is
     * appended to contentUriPrefix. Returns null when neither route yields a URI.
     */
    public static Uri toContentUri(Uri uri, String type) {
        if (uri == null)
            return uri;

        String scheme = uri.getScheme();
        if (scheme == null)
            return uri;

        if (scheme.equalsIgnoreCase("file")) {
            String path = PathUtils2.normalizePath(Uri.decode(uri.toString()).substring("file://".length()));

            Uri contentUri = null;

            if (!path.startsWith(StoragePaths.tmpDir))
                contentUri = PathUtils2.resolveUri(FooApp.context.getContentResolver(), path);

            if (contentUri == null && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.KITKAT) {

                ContentResolver cr = FooApp.context.getContentResolver();
                android.os.Bundle bundle = new android.os.Bundle();
                bundle.putString("path", path);
                bundle.putString("type", AndroidUtils.isEmpty(type) ? FileTypes.getMimeType(path) : type);
                bundle = cr.call(Uri.parse(FvProvider.providerUri), "createId", null, bundle);
                if (bundle != null) {
                    int id = bundle.getInt("id");
                    contentUri = Uri.parse(FvProvider.contentUriPrefix + id);
                }
            }
            return contentUri;
        }
        return uri;
    }

    /**
     * Full display size including system decorations, taken from Display.getRealSize.
     */
    public static Point getRealScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point realSize = new Point();
        display.getRealSize(realSize);
        return realSize;
    }

    public static boolean matchesMimeType(String type1, String type2) {
        try {
            String[] sgs = type1.split("/");
            String[] sgs2 = type2.split("/");
            if ((sgs[0].equals("*") || sgs2[0].equals("*") || sgs[0].equalsIgnoreCase(sgs2[0])) &&
                    (sgs[1].equals("*") || sgs2[1].equals("*") || sgs[1].equalsIgnoreCase(sgs2[1]))) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * The keyguard is not ignored on this path, and a failed launch shows a toast unless exception
     * is true.
     */
    public static void startIntent(Context context, Intent intent, ArrayList<String> sameTypeFileList, boolean exception) {
        startIntentWithFlags(context, intent, sameTypeFileList, exception, false);
    }

    /**
     * Always registers the normalised path with the app's provider, unlike toContentUri, which
     * tries the resolver first; null when the provider returns no bundle.
     */
    public static Uri createContentUri(String path, String type) {
        path = PathUtils2.normalizePath(path);
        Uri contentUri = null;

        ContentResolver cr = FooApp.context.getContentResolver();
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putString("path", path);
        bundle.putString("type", AndroidUtils.isEmpty(type) ? FileTypes.getMimeType(path) : type);
        bundle = cr.call(Uri.parse(FvProvider.providerUri), "createId", null, bundle);
        if (bundle != null) {
            int id = bundle.getInt("id");
            contentUri = Uri.parse(FvProvider.contentUriPrefix + id);
        }
        return contentUri;

    }


    /**
     * Snapshots floating-icon, gesture, start-page, theme and workflow settings into a
     * BinaryBundle; any exception while reading them returns null.
     */
    public static BinaryBundle buildDeviceSettings() {
        try {
            BinaryBundle bundle = new BinaryBundle();
            bundle.putInt("icon_size", AppSettings2.getInstance().getFloatIconRealSize());
            bundle.putInt("icon_percentage", AppSettings2.getInstance().getIntPref("float_icon_show_percentage", 80));
            bundle.putInt("icon_alpha", AppSettings2.getInstance().getIntPref("icon_alpha", 50));
            // icon_side is 3 when the icon floats on both sides, else 1 when float_gravity is 0
            // and 2 otherwise.
            bundle.putInt("icon_side", AppSettings2.getInstance().getBoolean("float_on_both_side", false) ? 3 :
                    (AppSettings2.getInstance().getIntPref("float_gravity", 1) == 0 ? 1 : 2));
            try {
                int[] pos = AppSettings2.getInstance().getPortLayoutPosition();
                // icon_pos is the portrait y position as a percentage of the longer screen side:
                // -1 when unset, -2 for a zero screen size, -3 on error. A y of 960 on a screen
                // whose longer side is 1920 gives 50.
                int posRate = -1;
                if (pos[1] != -1) {
                    Point size = getRealScreenSize(FooApp.context);
                    int mMax = Math.max(size.x, size.y);
                    if (mMax == 0)
                        posRate = -2;
                    else
                        posRate = pos[1] * 100 / Math.max(size.x, size.y);
                }
                bundle.putInt("icon_pos", posRate);
            } catch (Exception e) {
                bundle.putInt("icon_pos", -3);
            }

            bundle.putInt("icon_l_h_2", AppSettings2.getInstance().getIntPref("float_line_height_2", 20));
            bundle.putInt("icon_l_w_2", AppSettings2.getInstance().getIntPref("float_line_width_2", 30));
            bundle.putInt("icon_l_alpha", AppSettings2.getInstance().getIntPref("float_line_alpha", 50));
            // icon_show is 1 when AppHideConfig.getDefaultHide() returns 0, and 0 otherwise.
            bundle.putInt("icon_show", AppHideConfig.getDefaultHide() == 0 ? 1 : 0);
            bundle.putInt("icon_disable", AppSettings2.getInstance().getBoolean("global_icon_disabled", false) ? 1 : 0);

            // Gesture slots 1 to 8 are written under fixed keys only when configured; unset slots
            // are left out rather than defaulted.
            GestureConfig.GestureItem gg = GestureConfig.findItem(1);
            if (gg != null)
                bundle.putInt("ges_up", gg.action);

            gg = GestureConfig.findItem(2);
            if (gg != null)
                bundle.putInt("ges_down_s", gg.action);

            gg = GestureConfig.findItem(3);
            if (gg != null)
                bundle.putInt("ges_down_l", gg.action);

            gg = GestureConfig.findItem(4);
            if (gg != null)
                bundle.putInt("ges_side_l", gg.action);

            gg = GestureConfig.findItem(5);
            if (gg != null)
                bundle.putInt("ges_side_s", gg.action);

            gg = GestureConfig.findItem(6);
            if (gg != null)
                bundle.putInt("ges_click", gg.action);

            gg = GestureConfig.findItem(7);
            if (gg != null)
                bundle.putInt("ges_db_click", gg.action);

            gg = GestureConfig.findItem(8);
            if (gg != null)
                bundle.putInt("ges_longpress", gg.action);

            bundle.putInt("app_circles", AppSettings2.getInstance().getIntPref("appSwitcherCircles", 2));
            bundle.putInt("start_page", AppSettings2.getInstance().getIntPref("startup_page", 2));
            bundle.putInt("fix_app", PinStore.getPinCount());
            bundle.putString("theme", AppSettings2.getInstance().getThemePackage());

            int autoCount = WorkflowManager2.countWorkflows(true);
            int manualCount = WorkflowManager2.countWorkflows(false) - autoCount;

            bundle.putInt("task_auto", autoCount);
            bundle.putInt("task_manual", manualCount);

            return bundle;
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Repeatedly takes the first rect and absorbs neighbours of similar height along its row; when
     * that merges nothing and the rect is roughly square (height between 0.6 and 1.4 times its
     * width), it tries its column instead. Absorbed rects are removed from rects, so the input
     * list is empty afterwards; lists with fewer than two entries are returned as the same object.
     */
    public static List mergeRects(List rects) {
        if (rects == null || rects.size() < 2)
            return rects;

        ArrayList newList = new ArrayList();
        while (rects.size() > 0) {
            Rect rect = (Rect) rects.remove(0);
            if (!expandRect(rect, rects, true, true)
                    && rect.width() * 6 / 10 < rect.height() && rect.height() < rect.width() * 14 / 10)
                expandRect(rect, rects, false, true);

            newList.add(rect);
        }
        return newList;
    }

    /**
     * Always asks for a toast on failure; the toast is skipped only when exception makes
     * startIntentFull rethrow.
     */
    public static void startIntentWithFlags(Context context, Intent intent, ArrayList<String> sameTypeFileList, boolean exception, boolean ignoreKeyguard) {
        startIntentFull(context, intent, sameTypeFileList, exception, ignoreKeyguard, true);
    }

    /**
     * Reads groups of four ints as left, top, right, bottom and keeps rects whose width or height
     * reaches minSize. A null or empty array gives null, not an empty list.
     */
    public static ArrayList buildRects(int[] nums, int minSize) {
        ArrayList rectList = null;
        for (int i = 0; nums != null && i < nums.length; i += 4) {
            if (rectList == null)
                rectList = new ArrayList();
            Rect rect = new Rect(nums[i], nums[i + 1],
                    nums[i + 2], nums[i + 3]);
            if (rect.width() >= minSize || rect.height() >= minSize) {
                rectList.add(rect);
            }
        }
        return rectList;
    }

    /**
     * With base true and themed resources in use, returns the underlying unthemed Resources.
     */
    public static Resources getResources(boolean base) {
        Resources resources = FooApp.context.getResources();
        if (base && resources instanceof ThemeResources) {
            return ((ThemeResources) resources).getBaseResources();
        } else {
            return resources;
        }
    }

    /**
     * Grows rect by absorbing rects in the same row (horizontal) or column (vertical). Candidates
     * must be within 30% of rect's height, or width, and have their center within 30% of that size
     * from rect's center line; gaps up to 80% of that size are bridged. The scan restarts after
     * each absorption so the grown bounds can reach more candidates. rect is always reset to the
     * final bounds, and the result says whether anything merged.
     */
    public static boolean expandRect(Rect rect, List rects, boolean horizontal, boolean changeRect) {
        ArrayList<Rect> matchRects = new ArrayList<>();

        // Integer percentages: a rect 100 wide allows candidate widths from 70 to 130. All limits
        // come from the starting rect and do not change as it grows.
        int limitWidthMin = (100 - 30) * rect.width() / 100;
        int limitWidthMax = (100 + 30) * rect.width() / 100;
        int limitHeightMin = (100 - 30) * rect.height() / 100;
        int limitHeightMax = (100 + 30) * rect.height() / 100;

        int limitTopMin = rect.centerY() - 30 * rect.height() / 100;
        int limitTopMax = rect.centerY() + 30 * rect.height() / 100;
        int limitLeftMin = rect.centerX() - 30 * rect.width() / 100;
        int limitLeftMax = rect.centerX() + 30 * rect.width() / 100;

        for (int i = 0; i < rects.size(); i++) {
            Rect r = (Rect) rects.get(i);
            if (r == rect)
                continue;
            if (horizontal ? (limitHeightMin <= r.height() && r.height() <= limitHeightMax &&
                    limitTopMin <= r.centerY() && r.centerY() <= limitTopMax) : (limitWidthMin <= r.width() && r.width() <= limitWidthMax
                    && limitLeftMin <= r.centerX() && r.centerX() <= limitLeftMax)) {
                matchRects.add(r);
            }
        }

        int left = rect.left;
        int right = rect.right;
        int h = horizontal ? rect.height() : rect.width();
        // A horizontal pass on a rect 50 high bridges gaps of up to 40 px.
        int dis = 80 * h / 100;
        int top = rect.top;
        int bottom = rect.bottom;
        boolean merged = false, r = false;

        do {
            r = false;
            for (int i = 0; i < matchRects.size(); i++) {
                Rect rr = matchRects.get(i);
                if (horizontal) {
                    // Only a candidate reaching past the current left or right edge can extend it;
                    // one lying wholly inside the bounds is never taken and stays in matchRects.
                    if (rr.left < left) {
                        if (rr.right >= left - dis) {
                            left = rr.left;
                            r = true;
                        }
                    } else if (rr.right > right) {
                        if (rr.left <= right + dis) {
                            right = rr.right;
                            r = true;
                        }
                    }
                } else {
                    if (rr.top < top) {
                        if (rr.bottom >= top - dis) {
                            top = rr.top;
                            r = true;
                        }
                    } else if (rr.bottom > bottom) {
                        if (rr.top <= bottom + dis) {
                            bottom = rr.bottom;
                            r = true;
                        }
                    }

                }

                // The cross-axis bounds also widen to cover the absorbed rect.
                if (r) {
                    if (horizontal) {
                        if (rr.top < top)
                            top = rr.top;

                        if (rr.bottom > bottom)
                            bottom = rr.bottom;
                    } else {
                        if (rr.left < left)
                            left = rr.left;

                        if (rr.right > right)
                            right = rr.right;
                    }
                    // Removing the match and breaking restarts the scan over the remaining
                    // candidates with the new bounds.
                    matchRects.remove(i);
                    if (changeRect)
                        rects.remove(rr);

                    break;
                }
            }
            if (r)
                merged = true;
        } while (r);

        rect.set(left, top, right, bottom);
        return merged;
    }

    /**
     * Every launch in this chain ends here. FLAG_ACTIVITY_NEW_TASK is added except when an
     * Activity starts a non-MAIN intent that has data. A locked keyguard defers the launch:
     * insecure devices retry after ScreenUtils.showUnlockScreen, secure ones show a toast and pass
     * the intent to FooApp.taskStarter. Otherwise the launch is direct, or goes through
     * MainUIShadowActivity when the context is not an Activity and the component is absent or
     * belongs to another app.
     */
    public static void startIntentFull(Context context, final Intent intent, final ArrayList<String> sameTypeFileList, final boolean throwException, boolean ignoreKeyguard, boolean showToastIfOpenError) {
        final boolean mainActivity = Intent.ACTION_MAIN.equals(intent.getAction());
        int flags = intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK;

        final boolean send = Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction());
        intent.setFlags(context instanceof Activity && !mainActivity && intent.getData() != null ? flags & (~Intent.FLAG_ACTIVITY_NEW_TASK) : flags);
        boolean viewAudio = intent.getType() != null && intent.getType().toLowerCase().startsWith("audio/");
        boolean secureEnabled = ScreenUtils.isDeviceSecure();
        // On a secure locked device, an audio type or ignoreKeyguard lets the launch go ahead
        // directly; an insecure locked device is always unlocked first.
        if ((!secureEnabled || (!ignoreKeyguard && !viewAudio)) && ScreenUtils.isKeyguardLocked()) {
            // Balanced by onTaskEnd in the unlock runnable, or by the delayed notifyTaskEnd three
            // seconds later on the secure path.
            notifyTaskStart();
            if (!secureEnabled) {
                Runnable runnable = new Runnable() {

                    @Override
                    public void run() {

                        try {
                            // The retry passes ignoreKeyguard false, so it defers again if the
                            // device is still locked.
                            startIntent(context, intent, sameTypeFileList, throwException);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        ProgressHandle h = FooApp.progressHandle;
                        if (h != null) {
                            h.onTaskEnd();
                        }
                    }
                };
                ScreenUtils.showUnlockScreen(runnable);
            } else {
                ToastUtils.show(StringResources.action_unlock_view, Toast.LENGTH_LONG);
                FooApp.mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        notifyTaskEnd();
                    }
                }, 3000);
                TaskStarter taskStarter = FooApp.taskStarter;
                if (taskStarter != null) {
                    taskStarter.startAfterUnlock(intent, sameTypeFileList);
                }
            }
        } else {
            try {
                ComponentName cn = intent.getComponent();
                if (cn != null && (cn.getPackageName() == null || cn.getClassName() == null
                        || cn.getPackageName().equalsIgnoreCase(FooApp.context.getPackageName()))
                        || context instanceof Activity) {
                    Bundle bundle = intent.getBundleExtra("bundle");
                    // With a file list, one copy of the intent is started per path with the
                    // original type; a FileUriExposedException on a copy rewrites that copy
                    // through FileProvider and starts it once more.
                    if (sameTypeFileList == null) {
                        if (context instanceof Activity && send) {
                            // A send from an Activity drops NEW_TASK so the share target opens in
                            // the caller's task.
                            intent.setFlags(intent.getFlags() & (~Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                        context.startActivity(intent, bundle);
                    } else {
                        if (context instanceof Activity && send) {
                            intent.setFlags(intent.getFlags() & (~Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                        String type = intent.getType();
                        for (String uriPath : sameTypeFileList) {
                            Uri uri = uriPath.startsWith("/") ? Uri.fromFile(new File(uriPath)) : Uri.parse(uriPath);
                            Intent mIntent = new Intent(intent);
                            mIntent.setDataAndType(uri, type);
                            try {
                                context.startActivity(mIntent, bundle);
                            } catch (Exception e) {
                                if (e instanceof FileUriExposedException) {
                                    grantUriPermissions(mIntent, false, true);
                                    context.startActivity(mIntent, bundle);
                                } else {
                                    throw e;
                                }

                            }
                        }
                    }
                } else {
                    // The shadow activity receives the intent, the file list and the keyguard flag
                    // as extras, with 18 as start_activity_request.
                    Intent shadowIntent = new Intent(FooApp.context, MainUIShadowActivity.class);
                    shadowIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shadowIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    shadowIntent.putExtra("start_activity_request", 18);
                    if (sameTypeFileList != null) {
                        shadowIntent.putStringArrayListExtra("sameTypeFiles", sameTypeFileList);
                    }
                    shadowIntent.putExtra("startIntent", intent);
                    shadowIntent.putExtra("ignoreScreenLock", ignoreKeyguard);
                    ShadowActivity.startShadowActivity(shadowIntent, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // On Android 7+, a file URI exposure is retried once after rewriting through
                // FileProvider with clipData cleared; the retry is posted to FooApp.mainHandler,
                // and nothing is retried when that handler is null.
                if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N && e instanceof FileUriExposedException) {
                    grantUriPermissions(intent, false, true);
                    intent.setClipData(null);
                    if (FooApp.mainHandler != null) {
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                startIntentWithFlags(context, intent, sameTypeFileList, throwException, false);
                            }
                        });
                    }
                } else if (throwException) {
                    throw e;
                } else if (showToastIfOpenError) {
                    ToastUtils.show(StringResources.msg_operation_unsupported, Toast.LENGTH_LONG);
                }
            }
        }
    }

    /**
     * Creates StoragePaths.tmpDir and any missing parents; failures are ignored.
     */
    public static void ensureDataDir() {
        try {
            if (!new File(StoragePaths.tmpDir).exists()) {
                new File(StoragePaths.tmpDir).mkdirs();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Letter icons generated by getAppIcon, keyed by package and guarded by synchronizing on the
     * map itself; entries are never removed.
     */
    static HashMap bitmapCache = new HashMap();

    /**
     * Shared paint and text size for letter icons; textSizeCache is set by the first icon drawn,
     * and every later icon uses that size.
     */
    static Paint textPaint = null;
    static int textSizeCache = 0;

    /**
     * Returns a cached letter icon, else SearchManager's icon, else draws the first letter of the
     * engine's name in its color on a transparent 40 dp square and caches that. Icons from
     * SearchManager are not cached here. Null when pkg has neither a search nor a translate
     * engine.
     */
    public static Bitmap getAppIcon(String pkg) {
        synchronized (bitmapCache) {
            Bitmap bitmap = (Bitmap) bitmapCache.get(pkg);

            if (bitmap != null) {
                return bitmap;
            }
        }

        Bitmap bitmap = SearchManager.getInstance().loadIcon(pkg);
        if (bitmap != null) {
            return bitmap;
        }

        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setStrokeWidth(1);
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            textPaint.setAntiAlias(true);
        }
        int size = ViewDimens.dpToPx(40);

        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect r = new Rect();


        SearchEngine searchEngine = SearchManager.getInstance().getEngine(pkg);
        if (searchEngine == null) {
            searchEngine = SearchManager.getInstance().getTranslateEngine(pkg);
        }
        if (searchEngine == null)
            return null;

        int textSize = textSizeCache == 0 ? 30 : textSizeCache;
        // Only the first icon shrinks: starting at 30 dp, the size drops by 2 dp until the letter
        // is no wider than three quarters of the square. Later calls measure once at the cached
        // size and leave the loop.
        while (true) {
            textPaint.setTextSize(ViewDimens.dpToPx(textSize));
            textPaint.getTextBounds(searchEngine.getName(), 0, 1, r);
            if (r.width() > 3 * size / 4 && textSizeCache == 0)
                textSize -= 2;
            else
                break;
        }
        if (textSizeCache == 0)
            textSizeCache = textSize;
        // Alpha is forced to opaque so an engine color stored without alpha still shows.
        textPaint.setColor(0xff000000 | searchEngine.getColor());
        // Centers the glyph from its measured bounds and lifts it by 1 dp.
        canvas.drawText(searchEngine.getName(), 0, 1, (size - r.width()) / 2, (size + (r.height())) / 2 - ViewDimens.dpToPx(1), textPaint);

        synchronized (bitmapCache) {
            bitmapCache.put(pkg, bitmap);
        }
        return bitmap;
    }

    /**
     * Each element, null or empty ones included, is followed by a newline, so a non-empty array
     * always gives a result ending in "\n" and null entries become blank lines.
     */
    public static String joinLines(String[] lines) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            if (!isEmpty(line))
                sb.append(line);
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Builds an explicit MAIN/LAUNCHER intent for the component and starts it through the start
     * chain, so a failure ends in a toast instead of an exception.
     */
    public static void launchActivity(Context context, String packge, String activity) {
        Intent i = new Intent();
        LogUtil.logError("EEE", "start pkg:" + packge + ", activity:" + activity);
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setClassName(packge, activity);

        startActivitySafe(context, i);
    }

    /**
     * Writes the state unconditionally for a component of this package named by class string;
     * DONT_KILL_APP keeps the process running.
     */
    public static void setComponentEnabled(boolean enabled, String componentClz) {
        PackageManager pm = FooApp.context.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(FooApp.context.getPackageName(), componentClz), enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Returns null when there are more than 100 items, since buildSendMultipleIntent is called
     * with checkCount true and shows a toast.
     */
    public static Intent buildShareIntent(List<FileItem2> appList) {
        List<String> pkgList = toPackageNames(appList);
        return buildSendMultipleIntent(pkgList, true);
    }

    /**
     * Exceptions from stopForeground are swallowed.
     */
    public static void stopForegroundSafe(Service ser, boolean removeNotif) {
        try {
            ser.stopForeground(removeNotif);
        } catch (Exception e) {
        }
    }

    /**
     * Writes only when the state would change: enabling acts only on an explicitly DISABLED
     * component, so one left at its manifest default is not forced to ENABLED, while disabling
     * acts on any other state.
     */
    public static void setComponentEnabledFor(Class clz, boolean enabled) {
        Context context = FooApp.context;
        ComponentName name = new ComponentName(context, clz);
        PackageManager pm = context.getPackageManager();
        int enableState = pm.getComponentEnabledSetting(name);
        if (enabled && enableState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                || !enabled && enableState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            pm.setComponentEnabledSetting(name, enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    public static Intent buildSendMultipleIntent(List<String> pathList, boolean checkCount) {

        if (pathList.size() > 100) {
            if (checkCount) {
                ToastUtils.show(StringResources.share_too_many_files, Toast.LENGTH_SHORT);
            }
            return null;
        }

        if (pathList.size() == 1) {
            return buildSendIntent(FooApp.context, pathList.get(0));
        }

        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND_MULTIPLE);
        i.setType("*/*");

        if (allSameMimeType(pathList)) {
            String mimeType = FileTypes.getMimeType(pathList.get(0));
            if (mimeType != null && !mimeType.equals("*/*"))
                i.setType(mimeType);
        }

        ArrayList<Uri> uriList = new ArrayList<>();
        for (String path : pathList) {
            uriList.add(Uri.fromFile(new File(path)));
        }

        if (AppSettings2.getInstance().getBoolean("store_to_clipboard", true))
            ClipboardMgr.addClipList(pathList);

        i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        return i;
    }

    /**
     * Seconds since the epoch truncated to int; formatDate takes the same unit.
     */
    public static int getUnixTime() {
        return (int) (System.currentTimeMillis() / 1000);
    }



    /**
     * Inverse of toBase64: decodes with Base64 DEFAULT flags, unmarshalls the bytes and rewinds
     * the parcel to position 0 before the creator reads it.
     */
    public static Object unmarshallFromBase64(final String base64, Parcelable.Creator creator) {
        byte[] bs = Base64.decode(base64, 0);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bs, 0, bs.length);
        parcel.setDataPosition(0);
        Object r = creator.createFromParcel(parcel);
        parcel.recycle();
        return r;
    }

    /**
     * Uses the same alpha-and-enabled pairing as setViewEnabled.
     */
    public static void setImageEnabled(ImageView imageView, boolean enabled) {
        setViewEnabled(imageView, enabled);
    }

    /**
     * A null type lets buildSendIntentWithType guess the MIME type from the path.
     */
    public static Intent buildSendIntent(Context context, String path) {
        return buildSendIntentWithType(context, path, null);
    }

    /**
     * Runs only while the main UI is hidden, the opposite of refreshFloatingView, posting
     * setLoading(true) to FooApp.mainHandler.
     */
    public static void refreshFloatingViewAsync() {
        if (FooApp.mainUiVisible == false && FooApp.WebWidgetHelper != null) {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    FooApp.WebWidgetHelper.setLoading(true);
                }
            });
        }
    }

    /**
     * Keeps alpha in step with the enabled state, 1 when enabled and 0.5 when disabled. Nothing
     * happens when the view already has the requested state, so a custom alpha on such a view is
     * kept.
     */
    public static void setViewEnabled(View view, boolean enabled) {
        if (enabled && !view.isEnabled()) {
            view.setAlpha(1f);
            view.setEnabled(true);
        } else if (!enabled && view.isEnabled()) {
            view.setAlpha(0.5f);
            view.setEnabled(false);
        }
    }

    public static Intent buildSendIntentWithType(Context context, String path, String type) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Uri imageUri = Uri.fromFile(new File(path));
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        String t = type != null ? type : FileTypes.getMimeType(path);
        if (t != null) {
            i.setType(t);
        }
        i.putExtra(Intent.EXTRA_STREAM, imageUri);
        if (FileTypes.isApkFile(path)) {
            boolean blth = false;
            if (!AppSettings2.getInstance().hasKey("blth_found")) {
                List<AppCache.AppItem> items = AppCache.queryIntent(context, i, 7);
                for (int m = 0; m < items.size(); ++m) {
                    if (items.get(m).packageName.toLowerCase().indexOf("bluetooth") != -1) {
                        blth = true;
                        break;
                    }
                }
                AppSettings2.getInstance().setBooleanPref("blth_found", blth);
            } else {
                blth = AppSettings2.getInstance().getBoolean("blth_found", false);
            }

            if (!blth) {
                i.setType("application/*");
            }
        }
        return i;
    }

    /**
     * In e-ink mode every given animation gets duration 0; otherwise durations are left alone.
     */
    public static void applyAnimationDuration(Animation... anim) {
        if (AppSettings2.getInstance().isEInkMode()) {
            for (Animation animation : anim) {
                animation.setDuration(0);
            }
        }
    }

    /**
     * No-op when no progress handle is set; pairs with notifyTaskStart.
     */
    public static void notifyTaskEnd() {
        ProgressHandle h = FooApp.progressHandle;
        if (h != null) {
            h.onTaskEnd();
        }
    }

    /**
     * Same result as java.util.Objects.equals: two nulls are equal, and otherwise o1.equals
     * decides.
     */
    public static boolean objectsEqual(Object o1, Object o2) {
        if (o1 == null) {
            return o2 == null;
        } else {
            return o1.equals(o2);
        }
    }

    /**
     * One string goes through ShareUtils.buildTextIntent; any other count, including zero, is sent
     * as SEND_MULTIPLE with a CharSequence list in EXTRA_TEXT.
     */
    public static Intent buildTextShareIntent(List<String> f) {
        if (f.size() == 1) {
            return ShareUtils.buildTextIntent(f.get(0), null);
        }
        ArrayList<CharSequence> titles = new ArrayList<>();
        titles.addAll(f);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");
        intent.putCharSequenceArrayListExtra(Intent.EXTRA_TEXT, titles);
        return intent;
    }

    /**
     * Null gives null. Only the object's own fields are written, with no class name, so the reader
     * must pass the matching Creator to unmarshallFromBase64.
     */
    public static String toBase64(final Parcelable parcelable) {
        if (parcelable == null)
            return null;
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        byte[] bs = parcel.marshall();
        parcel.recycle();
        return Base64.encodeToString(bs, 0);
    }

    /**
     * direct is false, so a registered windowPlugin receives the update.
     */
    public static void updateViewSafe(WindowManager wm, View view, WindowManager.LayoutParams params) {
        updateViewInternal(wm, view, params, false);
    }

    /**
     * With a windowPlugin registered and direct false, the update is reported through the plugin's
     * onWindowAdded, the same callback it gets for adds. Layout errors from the WindowManager are
     * logged, not thrown.
     */
    public static void updateViewInternal(WindowManager wm, View view, WindowManager.LayoutParams params, boolean direct) {
        if (FooApp.windowPlugin != null && !direct) {
            FooApp.windowPlugin.onWindowAdded(wm, view, params);
            return;
        }

        try {
            wm.updateViewLayout(view, params);
        } catch (IllegalArgumentException e) {
            LogUtil.logError("EEE", "updateViewLayout IllegalArgumentException " + e.getMessage());
        } catch (Exception e) {
            LogUtil.logError("EEE", "updateViewLayout Exception " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runtime.exec splits command on whitespace and runs it without a shell, so pipes and quoting
     * are not interpreted. Standard output lines are collected each with '\n'; on failure "err:"
     * and the message are appended, and standard error is not read.
     */
    public static String runShellCommand(final String command) {

        Process process = null;
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            process = Runtime.getRuntime().exec(command);
            reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (Exception e) {
            e.printStackTrace();
            sb.append("err:").append(e.getMessage()).append('\n');
        } finally {
            try {
                process.destroy();
            } catch (Exception e) {

            }
        }

        return sb.toString();
    }

    /**
     * The visible widget's task context wins; otherwise FooApp.uiCreator is returned.
     */
    public static TaskContext getActiveController() {
        if (FooApp.WebWidgetHelper != null && FooApp.WebWidgetHelper.isVisible())
            return FooApp.WebWidgetHelper.getTaskContext();
        return FooApp.uiCreator;
    }

    /**
     * Perpendicular distance from (x2,y2) to the line through (x0,y0) and (x1,y1), truncated to
     * int. Equal integer x values are treated as a vertical line, giving |x2 - x0|. For the line
     * (0,0) to (10,0) and the point (5,3) the result is 3.
     */
    public static int pointToLineDistance(float x0, float y0, float x1, float y1, float x2, float y2) {
        boolean vertical = (int) x0 == (int) x1;

        double k = vertical ? 0 : (y0 - y1) / (x0 - x1);
        double b = y1 - k * x1;
        double f = vertical ? 0 : Math.sqrt(k * k + 1);
        return (int) (vertical ? Math.abs(x2 - x0) :
                (int) (Math.abs(k * x2 - y2 + b) / f));
    }

    /**
     * Returns the rect containing (x, y) whose center is closest to it, optionally expanded with its neighbours.
     */
    public static Rect findRectAt(List rects, int x, int y, boolean expand) {
        Rect found = null;
        if (rects != null && rects.size() != 0) {
            int minDistance = Integer.MAX_VALUE;
            for (int i = 0; i < rects.size(); i++) {
                Rect r = (Rect) rects.get(i);
                // Only rects containing the point compete, and Rect.contains excludes the right
                // and bottom edges.
                if (r.contains(x, y)) {
                    int dx = r.centerX() - x;
                    int dy = r.centerY() - y;
                    int dis = (int) Math.sqrt(dx * dx + dy * dy);
                    if (minDistance > dis) {
                        found = r;
                        minDistance = dis;
                    }
                }
            }

            // Expansion reads rects without removing entries, but the found Rect is itself resized
            // in place, so that list element changes too. The same roughly-square rule as
            // mergeRects decides whether a vertical pass follows.
            if (found != null && expand && !expandRect(found, rects, true, false)
                    && found.width() * 6 / 10 < found.height() && found.height() < found.width() * 14 / 10)
                expandRect(found, rects, false, false);
        }
        return found;
    }

    /**
     * 0: other, 1: galnono path, 2: folder link
     */
    public static int getPathType(String path) {
        if (isEmpty(path))
            return 0;
        if (PathUtils2.isPluginUrl(path))
            return 1;
        if (path.startsWith("folder://"))
            return 2;
        return 0;
    }

    /**
     * Logs the current call stack by wrapping a new Exception; nothing is thrown.
     */
    public static void printStack() {
        LogUtil.logErrorThrowable("BBB", "printStack", new Exception());
    }


    public static void openFileWithComponent(String path, String packageName, String clzName) {
        String mimeType = FileTypes.getMimeType(path);

        String type = mimeType;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (mimeType != null && "application/x-shockwave-flash".equals(mimeType))
            type = "video/*";
        intent.setDataAndType(path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path), type);
        if (!AndroidUtils.isEmpty(packageName) && !AndroidUtils.isEmpty(clzName)) {
            intent.setComponent(new ComponentName(packageName, clzName));
        }

        boolean defaultContentUri = AppSettings2.getInstance().getBoolean("defaultContentUri", AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N);
        // With defaultContentUri off, allowProvider is always true; with it on, only local media
        // paths keep true, and other file paths become content URIs through toContentUri.
        // defaultContentUri defaults to on from Android 7.
        boolean allowProvider = !PathUtils2.isLocalPath(path) || !defaultContentUri || !PathUtils2.isMediaPath(path) ? !defaultContentUri : true;
        fixFileUris(intent, allowProvider);
        startActivitySafe(FooApp.context, intent);
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // T is inferred as RuntimeException at call sites, so no throws clause is required, and
        // erasure makes the cast a no-op, so the original checked exception propagates unchanged.
        // The RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) t;
    }

    /** Archive package infos carry no source dir (Android 2.2 on): it must be set to load their icon. */
    public static boolean needsApkSourceDir() {
        return AndroidVersion.getSdkInt() >= Build.VERSION_CODES.FROYO;
    }

    /** The installed package a folder is named after (as Android/data/<package>/), else null. */
    public static String getPackageNameFromPath(String path) {
        // A trailing slash is dropped first so the last path segment is taken; that name must
        // contain a dot after its first char and be an installed package, otherwise null.
        String name = PathUtils2.getName(path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
        return name != null && name.indexOf('.') > 0 && PackageUtils.isPackageInstalled(FooApp.context, name) ? name : null;
    }
}
