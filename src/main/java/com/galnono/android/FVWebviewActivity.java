package com.galnono.android;

import app.util2.AndroidVersion;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util2.PathUtils2;
import app.util2.LogUtil;
import app.util2.StringResources;
import app.util2.AndroidUtils;
import app.util2.ToastUtils;
import com.galnono.android.fooclasses.BaseActivity;

/**
 * Hosts file picking and queued callbacks for code outside any activity, moving itself to the back
 * after each resume.
 */
public class FVWebviewActivity extends BaseActivity {
    ShadowActivity.ActivityResultListener resultCallback = null;
    /**
     * Callbacks queued by start until an instance is created; each one runs once.
     */
    public static List pendingRunnables = new ArrayList();

    public static Activity instance;

    public static FVWebviewActivity getInstance() {
        return (FVWebviewActivity) instance;
    }

    private static Object lock = new Object();
    public static void start(Runnable callback) {
        LogUtil.logError("FVWebviewActivity", "FVWebviewActivity start called");
        Intent intent = new Intent(FooApp.context, FVWebviewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (FooApp.targetSdkVersion >= Build.VERSION_CODES.M && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M) {
            LocalSocketService service = LocalSocketService.instance;
            if (service != null) {
                // The value from getPriority is passed as currentStatusBarHeight; negative values
                // are not sent.
                int statusBarHeight = service.getPriority();
                if (statusBarHeight >= 0) {
                    intent.putExtra("currentStatusBarHeight", statusBarHeight);
                }
            }
        }
        if (callback != null) {
            synchronized (pendingRunnables) {
                pendingRunnables.add(callback);
            }
        }

        FooApp.context.startActivity(intent);
    }

    public void setResultCallback(ShadowActivity.ActivityResultListener resultListener) {
        resultCallback = resultListener;
    }

    public void pickFile(String mime) {
        if (AndroidUtils.isBlank(mime)) {
            // A blank mime type means any type.
            mime = "*/*";
        }
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType(mime);
        try {
            startActivityForResult(Intent.createChooser(intent, getText(StringResources.pick_and_return_file_title)), 11);
        } catch (Exception ex) {
            ToastUtils.show(ex.toString(), Toast.LENGTH_LONG);
            // If the chooser cannot start, the callback still receives request 11 with resultCode
            // 0 and null data.
            onActivityResult(11, 0, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are dropped while no callback is set; a set callback stays for later requests.
        if (resultCallback != null) {
            resultCallback.onResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (FooApp.targetSdkVersion >= Build.VERSION_CODES.M && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M) {
            // A passed height of exactly 0 means fullscreen without a title; a missing extra reads
            // as -1 and takes the transparent-bars branch.
            if (getIntent().getIntExtra("currentStatusBarHeight", -1) == 0) {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(0);
                window.setNavigationBarColor(0x00000000);

            }
        } else {
            // Below API 23, on either the device or the target, the activity shows no UI.
            setTheme(android.R.style.Theme_NoDisplay);
        }

        synchronized (lock) {
            instance = this;
            // The hash lets onDestroy clear instance only when no newer activity has replaced it.
            createdHash = hashCode();
        }

        LogUtil.logError("FVWebviewActivity", "#######FVWebviewActivity oncreate");

        synchronized (pendingRunnables) {
            Iterator<Runnable> iter = pendingRunnables.iterator();
            while (iter.hasNext()) {
                // Queued callbacks run 100 ms later on the main handler; the queue is emptied so
                // none runs twice.
                FooApp.mainHandler.postDelayed(iter.next(), 100);
            }
            pendingRunnables.clear();
        }
    }

    private int createdHash = 0;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.logError("FVWebviewActivity", "#######FVWebviewActivity onDestroy");
        synchronized (lock) {
            // When a newer activity already replaced instance, this destroy leaves it and its
            // queue untouched.
            if (instance != null && createdHash == instance.hashCode()) {
                instance = null;
                synchronized (pendingRunnables) {
                    pendingRunnables.clear();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.logError("FVWebviewActivity", "#######FVWebviewActivity onresume");
        Activity act = this;
        // Moves the task to the back 500 ms after every resume, so this activity never stays in
        // front.
        FooApp.mainHandler.postDelayed(() -> act.moveTaskToBack(true), 500);
    }
}
