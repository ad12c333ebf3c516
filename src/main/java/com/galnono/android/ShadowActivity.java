/*
 * Runs a short-lived, mostly invisible activity that carries out one system interaction for other
 * code and then finishes. startShadowActivity() launches it with an int start_activity_request
 * extra; onCreate picks a window style, then handleIntent() branches on the code to request screen
 * capture, pick files or a document tree, set wallpapers, create shortcuts, pick, configure or
 * bind widgets, launch intents, show the input-method picker, ask for default-app roles or toggle
 * clipboard monitoring. Objects that cannot ride in an intent come through the static pendingData
 * map. Each result, including code-0 results sent after a failed launch, goes to every registered
 * listener before the activity finishes.
 */
package com.galnono.android;

import com.galnono.android.adb.GalnoNoAdbClient;

import app.util2.AndroidVersion;
import android.app.WallpaperManager;
import android.app.role.RoleManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.ocr2.OcrPaths;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.DeviceUtils;
import app.util2.FileLogger;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.widget.SysWidgetManager;
import callback.DataCallback;
import callback.ReceiverCallback;
import com.galnono.android.clipboard.ClipboardMonitor;
import com.galnono.android.fooclasses.BaseActivity;

public class ShadowActivity extends BaseActivity {
    public static final String TAG = "ShadowActivity";
    private static final boolean DEBUG = OcrPaths.debugEnabled;
    /**
     * Created in onCreate before handleIntent, because several request branches post delayed work
     * on it.
     */
    protected Handler handler;
    private MediaProjectionManager mediaProjectionManager;
    /**
     * Every listener receives every result seen here, so implementations must filter on
     * requestCode themselves.
     */
    public interface ActivityResultListener {
        void onResult(int requestCode, int resultCode, Intent data);
    }
    /**
     * Shared by all instances; adding and removing lock on the list itself.
     */
    private static ArrayList resultListeners = new ArrayList();
    /**
     * Static hand-off keyed by request number: 15 holds a bitmap, 17 a "package,class" string, 20
     * a widget configure request and 23 a data callback. Keys 17, 20 and 23 are removed when read,
     * and 15 after the wallpaper attempt.
     */
    private static HashMap pendingData = new HashMap();

    public static void addResultListener(ActivityResultListener listener){
        synchronized (resultListeners) {
            // Null and already registered listeners are ignored, so each listener is held at most
            // once.
            if (listener != null && !resultListeners.contains(listener)) {
                resultListeners.add(listener);
            }
            if ( DEBUG )
                Log.d(TAG, "#####addResultListener " + resultListeners.size());
        }
    }
    public static void removeResultListener (final ActivityResultListener listener){
        // Removal is posted to the main thread rather than done at once, so a listener that
        // removes itself inside onResult does not change the list while onActivityResult is still
        // looping over it.
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (resultListeners) {
                    if (listener != null && resultListeners.contains(listener)) {
                        resultListeners.remove(listener);
                    }

                    if (DEBUG)
                        Log.d(TAG, "#####addResultListener " + resultListeners.size());
                }
            }
        });

    }

    /**
     * Package of the app in front when screen capture was requested (request 10); onActivityResult
     * uses it to choose when to finish.
     */
    private String currentTopApp;

    private void openDocumentTree(Uri initUri) {
        LogUtil.logError(TAG, "#####openDocumentTree initial uri " + initUri);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Read, write, persistable and prefix grants ask for lasting access to the chosen tree and
        // everything below it.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        try {
            if (initUri != null) {
                // Opens the picker at the given tree, passed through DocumentFile.fromTreeUri;
                // with no URI the picker chooses its own start location.
                intent.putExtra("android.provider.extra.INITIAL_URI", DocumentFile.fromTreeUri(this, initUri).getUri() );
            }
            startActivityForResult(intent, 12);
        } catch (Exception e) {
            ToastUtils.show(e.toString(), Toast.LENGTH_LONG);
            // A launch failure is shown as a toast and then reported as result code 0 with null
            // data, so listeners are still told and the activity finishes.
            onActivityResult(12, 0, null);
        }
    }

    /**
     * Must be called before the matching request is started, since handleIntent reads the entry
     * during onCreate; a second put under the same key replaces the first.
     */
    public static void putPendingData(int key, Object data) {
        pendingData.put(key, data);
    }

    public static void startShadowActivity(Intent intent, boolean checkLaunchActivities) {
        // A null intent becomes a bare launch with no request extra, which handleIntent answers by
        // finishing at once; NEW_TASK is needed because the start uses the application context.
        if (intent == null) {
            intent = new Intent(FooApp.context, ShadowActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The service's priority is passed as currentStatusBarHeight only when it is 0 or more;
        // onCreate treats 0 as fullscreen and any other value, or none, as drawing under
        // transparent system bars.
        if (StoragePaths.appVersion >= Build.VERSION_CODES.M && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M
                && LocalSocketService.instance != null) {
            int priority = LocalSocketService.instance.getPriority();
            if (priority >= 0) {
                intent.putExtra("currentStatusBarHeight", priority);
            }
        }

        // checkLaunchActivities selects AndroidUtils.startActivitySafe instead of a direct
        // startActivity.
        if (checkLaunchActivities)
            AndroidUtils.startActivitySafe(FooApp.context, intent);
        else
            FooApp.context.startActivity(intent);

        // On Huawei or newer MIUI devices without background-start permission,
        // showPermissionRunnable is scheduled 2 seconds later; onCreate and onStart cancel it, so
        // it runs only if the activity has not come up by then.
        if (DeviceUtils.isHuaweiOrNewMiui()) {
            if (!DeviceUtils.isMiuiBackgroundStartAllowed(FooApp.context, false)) {
                FooApp.mainHandler.postDelayed(showPermissionRunnable, 2000);
            }
        }
    }

    private void startIntentSafely(ArrayList sameTypeFiles, final Intent intent, final boolean exceptionCallback, final boolean ignoreScreenLock, final boolean checkLaunchActivities) {
        try {
            // A null intent starts nothing but still falls through to the TRUE broadcast below.
            if (intent != null) {
                if (sameTypeFiles != null) {
                    AndroidUtils.startIntentFull(ShadowActivity.this, intent, sameTypeFiles, exceptionCallback, ignoreScreenLock, checkLaunchActivities);
                } else {
                    AndroidUtils.startIntentFull(ShadowActivity.this, intent, null, exceptionCallback, ignoreScreenLock, checkLaunchActivities);
                }
            }

            // With exceptionCallback set, callers get START_APP_FAIL carrying TRUE when
            // startIntentFull returned normally and FALSE when it threw.
            if (exceptionCallback) {
                Intent broadcast = new BroadcastIntent("com.galnono.android.intent.START_APP_FAIL");
                broadcast.putExtra("com.galnono.android.intent.START_APP_FAIL", Boolean.TRUE);
                sendBroadcast(broadcast);
            }
        } catch (Exception e) {
            if (exceptionCallback) {
                Intent broadcast = new BroadcastIntent("com.galnono.android.intent.START_APP_FAIL");
                broadcast.putExtra("com.galnono.android.intent.START_APP_FAIL", Boolean.FALSE);
                sendBroadcast(broadcast);
            }
        }
    }

    private void startFileChooser(String typeName) {
        if (DEBUG) {
            Log.d(TAG, "#####startFileChooser");
        }
        // A blank type widens the chooser to every MIME type.
        final String finalTypeName = AndroidUtils.isBlank(typeName) ? "*/*" : typeName;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(finalTypeName);

        Intent implicitIntent = intent;

        try {
            // Wrapped in a chooser titled from pick_and_return_file_title; the result comes back
            // under request code 11.
            Intent chooseIntent = Intent.createChooser(implicitIntent, getText(StringResources.pick_and_return_file_title));
            startActivityForResult(chooseIntent, 11);
        } catch (Exception e){
            ToastUtils.show(e.toString(), Toast.LENGTH_LONG);
            onActivityResult(11, 0, null);
        }


    }

    private void startMediaProjection() {
        mediaProjectionManager =  (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (DEBUG) {
            Log.d(TAG, "#####startMediaProjection");
        }
        FileLogger.log("request Media projection");
        try {
            // The system consent screen answers under request code 10; if no activity can handle
            // it, code 0 with null data is reported instead.
            startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 10);
        } catch (ActivityNotFoundException e) {
            ToastUtils.show(e.toString(), Toast.LENGTH_LONG);
            onActivityResult(10, 0, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (DEBUG) {
                Log.d(TAG, "#####onActivityResult " + resultCode + ", listener size " + resultListeners.size());
            }
            FileLogger.log("onActivityResult Media projection");
            // Every listener gets every result, including the code-0 results sent after a start
            // failure.
            for (ActivityResultListener l: (ArrayList<ActivityResultListener>) resultListeners){
                l.onResult(requestCode, resultCode, data);
            }


            // A capture requested while one specific app package was in front finishes after 3
            // seconds; every other result finishes at once.
            if (requestCode == 10 && currentTopApp != null && currentTopApp.contains("com.game.kkiruk.myadorablecats")) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 3000);
            } else {
                finish();
            }
        }catch (Exception e) {
            // A listener that throws ends the loop, so listeners after it miss this result, but
            // the activity still finishes.
            e.printStackTrace();
            finish();
        }
    }

    protected void handleIntent() {
        LogUtil.logError(TAG, "handleIntent");
        // Without a start_activity_request extra there is nothing to do, and the activity
        // finishes.
        if (getIntent().hasExtra("start_activity_request")) {
            int request = getIntent().getIntExtra("start_activity_request", -1);
            if (request == 10) {
                // Saved before the capture prompt opens so onActivityResult can read it.
                currentTopApp = getIntent().getStringExtra("currentTopApp");
                startMediaProjection();
            } else if (request == 11) {
                startFileChooser(getIntent().getStringExtra("accept_type"));
            } else if (request == 12) {
                Uri uri = (Uri) getIntent().getParcelableExtra("uri");
                openDocumentTree(uri);
            } else if (request == 29) {
                // Request 29 fires an IntentSender from the extras and reports its result under
                // 29; a SendIntentException becomes a code-0 result.
                IntentSender intentSender = getIntent().getParcelableExtra("intentSender");
                try {
                    startIntentSenderForResult(intentSender, request, null, 0, 0, 0, null);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                    onActivityResult(request, 0, null);
                }
            } else if (request == 15) {
                // The bitmap comes from pendingData, not from the intent; without one the activity
                // finishes at once.
                final Bitmap b = (Bitmap) pendingData.get(15);
                if (b != null) {
                    // setBitmap runs off the main thread while the task moves behind others (only
                    // if this activity is its task root, per the false argument); the thread shows
                    // a toast and then finishes the activity.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                WallpaperManager manager = WallpaperManager.getInstance(ShadowActivity.this);
                                manager.setBitmap(b);
                                ToastUtils.show(StringResources.task_success, Toast.LENGTH_LONG);
                            } catch (Exception e) {
                                e.printStackTrace();
                                ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
                            }
                            // The entry is removed whether or not setBitmap succeeded, so each
                            // request uses its bitmap once.
                            pendingData.remove(15);
                            if (pendingData.containsKey(15)) {
                                ToastUtils.show(StringResources.title_failed, Toast.LENGTH_LONG);
                            }
                            finish();
                        }
                    }).start();
                    moveTaskToBack(false);
                } else
                    finish();
            } else if (request == 16 || request == 24) {
                final String filePath = getIntent().getStringExtra("file");
                // Request 16 targets the home-screen wallpaper (FLAG_SYSTEM), request 24 the lock
                // screen (FLAG_LOCK).
                final int which = request == 16 ? WallpaperManager.FLAG_SYSTEM : WallpaperManager.FLAG_LOCK;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            WallpaperManager manager = WallpaperManager.getInstance(ShadowActivity.this);
                            Bitmap bitmap = ImageUtils.decodeFile(filePath);
                            // Only Android N and later accept a target flag, so the lock-screen
                            // case uses the four-argument setStream there (no crop hint, backup
                            // off); the home-screen case and older versions use the one-argument
                            // form.
                            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N &&
                                    which != WallpaperManager.FLAG_SYSTEM) {
                                manager.setStream(ImageUtils.toJpegStream(bitmap), null, false, which);
                            } else {
                                manager.setStream(ImageUtils.toJpegStream(bitmap));
                            }
                            // Recycled only after setStream has consumed the JPEG stream built
                            // from it.
                            bitmap.recycle();

                            ToastUtils.show(StringResources.task_success, Toast.LENGTH_LONG);
                        } catch (Throwable e) {
                            // Throwable also covers an OutOfMemoryError from decoding a large
                            // file; after the failure toast a garbage collection is requested.
                            e.printStackTrace();
                            ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
                            System.gc();
                        }
                        finish();
                    }
                }).start();
                moveTaskToBack(false);
            } else if (request == 17) {
                try {
                    // Key 17 holds "package,class"; for example "com.a,com.a.Maker" gives info[0]
                    // "com.a" and info[1] "com.a.Maker". A missing entry or a string without a
                    // comma throws and is reported as a code-0 result.
                    String className = (String) pendingData.remove(17);
                    String[] info = className.split(",");
                    Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
                    intent.setClassName(info[0], info[1]);
                    startActivityForResult(intent, request);
                } catch (Exception e) {
                    ToastUtils.show(e.toString(), Toast.LENGTH_LONG);
                    onActivityResult(request, 0, null);
                }
            } else if (request == 19) {
                try {
                    startActivityForResult(SysWidgetManager.getInstance().createPickIntent(), request);
                } catch (Exception e) {
                    ToastUtils.show(e.toString(), Toast.LENGTH_LONG);
                    onActivityResult(request, 0, null);
                }
            } else if (request == 20) {
                try {
                    // The configure request is taken out of pendingData under key 20, so each
                    // stored request is used once.
                    SysWidgetManager.ConfigureRequest configureRequest = (SysWidgetManager.ConfigureRequest)
                            pendingData.remove(20);
                    startActivityForResult(SysWidgetManager.getInstance().createConfigureIntent(configureRequest), request);
                } catch (Exception e) {
                    ToastUtils.show(e.toString(), Toast.LENGTH_LONG);
                    onActivityResult(request, 0, null);
                }
            } else if (request == 26) {
                try {
                    int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                    ComponentName componentName = getIntent().getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER);
                    // A missing widget id (default -1) or provider is turned into an exception so
                    // it takes the same failure path.
                    if (appWidgetId < 0 || componentName == null) {
                        throw new IllegalArgumentException();
                    }
                    // The bind request reuses request code 19, so listeners see bind and pick
                    // results, failures included, under the same code.
                    startActivityForResult(SysWidgetManager.getInstance()
                            .createBindIntent(appWidgetId, componentName), 19);
                } catch (Exception e) {
                    ToastUtils.show(e.toString(), Toast.LENGTH_LONG);
                    onActivityResult(19, 0, null);
                }
            } else if (request == 18) {
                final boolean exceptionCallback = getIntent().getBooleanExtra("broadcase_start_exception_result", false);
                final boolean ignoreScreenLock = getIntent().getBooleanExtra("ignoreScreenLock", false);
                final ArrayList sameTypeFiles = getIntent().getStringArrayListExtra("sameTypeFiles");

                // A list of intents is started 100 ms later, each without the launch-activity
                // check; a single intent starts at once unless it carries freeFormParamsAdded, in
                // which case it also waits 100 ms.
                if (getIntent().hasExtra("startIntentList")) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            List intents = getIntent().getParcelableArrayListExtra("startIntentList");

                            if (intents != null) {
                                for (Object di : intents) {
                                    Intent intent = (Intent) di;
                                    startIntentSafely(sameTypeFiles, intent, exceptionCallback, ignoreScreenLock, false);
                                }
                            }
                        }
                    }, 100);
                } else {
                    final Intent intent = (Intent) getIntent().getParcelableExtra("startIntent");
                    if (intent != null) {
                        if (!intent.getBooleanExtra("freeFormParamsAdded", false)) {
                            startIntentSafely(sameTypeFiles, intent, exceptionCallback, ignoreScreenLock, true);
                        } else {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startIntentSafely(sameTypeFiles, intent, exceptionCallback, ignoreScreenLock, true);
                                }
                            }, 100);
                        }
                    }
                }
                // finish() runs right away; runnables already posted on handler still fire
                // afterwards and use this activity as the launch context.
                finish();
            } else if (request == 21) {
                // Request 21 only keeps the activity alive for 300 ms before finishing.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 300);
            } else if (request == 22) {
                // Defaults to true, which waits 500 ms instead of 100 ms before opening the
                // picker.
                final boolean keyboardShownByGalnono = getIntent().getBooleanExtra("keyboardShown", true);
                final String target = getIntent().getStringExtra("target");
                // The callback is stored under key 23, not 22; without it the request cannot be
                // answered, so the activity finishes.
                final DataCallback dataCallback = (DataCallback) pendingData.remove(23);

                if (dataCallback == null) {
                    finish();
                    return;
                }

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final ReceiverCallback receiverCallback = new ReceiverCallback() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                if (intent.getAction().equals(Intent.ACTION_INPUT_METHOD_CHANGED)) {
                                    if (!isFinishing()) {
                                        dataCallback.onData(null, null);
                                        finish();
                                    }
                                    FooActionReceiver.removeListener(12, this);
                                }
                            }
                        };

                        InputMethodManager imm = (InputMethodManager) FooApp.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showInputMethodPicker();

                        // Timeout is 200 ms when a target was given and 3000 ms otherwise.
                        // Whichever of the timeout and the input-method-change event comes first
                        // calls onData and finishes; the isFinishing() checks keep the other from
                        // calling it again.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if (!isFinishing()) {
                                    dataCallback.onData(null, null);
                                    finish();
                                }
                                if (target == null) {
                                    FooActionReceiver.removeListener(12, receiverCallback);
                                }
                            }
                        }, target != null ? 200 : 3000);

                        // The input-method-change listener is registered only when no target was
                        // given. It is removed after such an event arrives or when the timeout fires.
                        if (target == null) {
                            FooActionReceiver.addListener(12, receiverCallback);
                        }
                    }
                }, keyboardShownByGalnono ? 500 : 100);
            } else if (request == 27) {
                // settings for browser
                if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.Q) {
                    // On Android Q and later asks for the browser role, with the result under 27;
                    // earlier versions just finish.
                    try {
                        startActivityForResult(FooApp.context.getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_BROWSER), request);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onActivityResult(request, 0, null);
                    }
                } else {
                    finish();
                }
            } else if (request == 28) {
                // settings for default apps
                try {
                    // Opens the default-apps settings screen; any launch failure becomes a code-0
                    // result under 28.
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS), request);
                } catch (Exception e) {
                    e.printStackTrace();
                    onActivityResult(request, 0, null);
                }
            } else if (request == 30) {
                boolean enableAdb = AppSettings2.getInstance().getBoolean("clip_adb_monitor_enable", false);

                // When the clipboard service is allowed, the adb monitor setting is on and the adb
                // client is connected, this monitor is not started and the activity just finishes.
                if (FooApp.clipboardServiceAllowed && enableAdb && GalnoNoAdbClient.isConnected()) {
                    finish();
                    return;
                }

                // Starts monitoring only if it is not already running; the activity then stays
                // alive and after 3 seconds moves its task to the back (true works even when it is
                // not the task root) instead of finishing.
                if (!ClipboardMonitor.getInstance().monitoring) {
                    ClipboardMonitor.getInstance().startMonitor();
                    handler.postDelayed(() -> moveTaskToBack(true), 3000);
                } else {
                    finish();
                }
            } else if (request == 31) {
                // Request 31 stops the monitor that request 30 started.
                ClipboardMonitor.getInstance().stopMonitor();
                finish();
            } else {
                // Unknown request codes finish immediately.
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG) {
            Log.d(TAG, "#####showActivity");
        }
        // Cancels the delayed permission prompt scheduled by startShadowActivity, since the
        // activity did start.
        FooApp.mainHandler.removeCallbacks(showPermissionRunnable);
        // Must exist before handleIntent below, which posts to it.
        handler = new Handler();

        // When both the app version value and the device are at Android M or later, the window
        // follows the currentStatusBarHeight extra: 0 means fullscreen with no title, and anything
        // else, including the default -1, lays content out under transparent status and navigation
        // bars.
        if (StoragePaths.appVersion >= Build.VERSION_CODES.M && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M) {
            int currentStatusBarHeight = getIntent().getIntExtra("currentStatusBarHeight", -1);
            if (currentStatusBarHeight == 0) {
                // requestWindowFeature has to run before any content is set, so it happens here
                // ahead of handleIntent.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                Window w = getWindow();
                w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                w.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                w.setStatusBarColor(0);
                w.setNavigationBarColor(0);
            }
        } else if (!getIntent().hasExtra("start_activity_request")) {
            // Below M, a launch with no request gets a theme that shows no window; handleIntent
            // finishes it anyway.
            setTheme(android.R.style.Theme_NoDisplay);
        } else if (getIntent().getIntExtra("start_activity_request", -1) == 11
                || (getIntent().getIntExtra("start_activity_request", -1) == 10 && DeviceUtils.isHuaweiOrNewMiui())) {
            // show the chooser, move the shadow activity to background immediately
            setTheme(android.R.style.Theme_Translucent_NoTitleBar);
            // Errors from moveTaskToBack are printed and ignored so the request is still handled
            // below.
            try {
                if (DeviceUtils.isHuaweiOrNewMiui()) {
                    moveTaskToBack(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Every other request below M gets the no-display theme.
            setTheme(android.R.style.Theme_NoDisplay);
        }

        handleIntent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cancelled again on each start, including restarts where onCreate is not called.
        FooApp.mainHandler.removeCallbacks(showPermissionRunnable);
    }
}
