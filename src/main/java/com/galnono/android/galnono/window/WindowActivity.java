/*
 * Mirrors floating windows as separate entries in the system recents list, with one activity task
 * per window. showInRecents stores a WindowItem in a static map keyed by its hashCode and launches
 * this activity as a new document task carrying that key. initWindow looks the item up and links
 * it back to the activity. After delays it sets the layout, thumbnail background and task label,
 * then pushes the task to the back. Static helpers finish or background every registered task.
 * onDestroy closes the window's container unless it comes within two seconds of the latest launch.
 */
package com.galnono.android.galnono.window;

import app.util2.AndroidVersion;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvprocess.GalnoNoService;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.PathUtils2;
import app.util2.DeviceUtils;
import app.util2.DisplayUtil;
import app.util2.LogUtil;
import app.util2.AndroidUtils;

import java.util.HashMap;
import java.util.Iterator;

public class WindowActivity extends Activity {
    /**
     * Shared by all instances. The key is the item's hashCode, the same value sent as the key_hash
     * extra; entries are removed only in closeWindow.
     */
    private static HashMap<Integer, WindowItem> windowsByHash = new HashMap<>();
    /**
     * Static, so onDestroy measures from the most recent launch of any window.
     */
    private static long lastStartTime = 0;
    /**
     * Gates moveToBackIfNeeded: the task is moved back only after the activity has resumed or when
     * forced.
     */
    private boolean resumed = false;
    private boolean wasStopped = false;
    private WindowItem window;

    /**
     * finishAndRemoveTask also drops the recents entry. An exception ends the loop and is only
     * printed.
     */
    public static void finishAllWindows() {
        try {
            for (WindowItem item : windowsByHash.values()) {
                if (item.activity != null)
                    item.activity.finishAndRemoveTask();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void moveToBackIfNeeded(boolean force) {
        if (!resumed && !force) {
            return;
        }
        moveTaskToBack(false);
    }

    public static void moveAllToBack() {
        try {
            for (WindowItem item : windowsByHash.values()) {
                if (item.activity != null)
                    item.activity.moveTaskToBack(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches entries by equals and removes only those that have an activity, so an item without
     * one stays registered; Iterator.remove avoids a ConcurrentModificationException.
     */
    public static void closeWindow(WindowItem WindowItem) {
        try {
            Iterator<HashMap.Entry<Integer, WindowItem>> it = windowsByHash.entrySet().iterator();
            while (it.hasNext()) {
                HashMap.Entry<Integer, WindowItem> entry = it.next();
                if (entry.getValue().equals(WindowItem) && entry.getValue().activity != null) {
                    entry.getValue().activity.finishAndRemoveTask();
                    it.remove();
                    LogUtil.logDebug("WindowActivity", "onWindowRemoved " + WindowItem.getPluginName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void showInRecents(WindowItem WindowItem) {
        try {
            // Launches only when the UI has started, the setting is on, the item is not already
            // registered and the widget helper is showing.
            if (FooApp.uiStarted && AppSettings2.getInstance().getBoolean("window_in_recents_2", false) && !windowsByHash.values().contains(WindowItem) && FooApp.WebWidgetHelper.isShowing()) {
                Intent intent = new Intent(FooApp.context, WindowActivity.class);
                // NEW_DOCUMENT with MULTIPLE_TASK gives each launch its own task and recents
                // entry, even though every launch uses the same activity class.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                // Registered before launch so initWindow in the new activity can find it by the
                // hash extra.
                windowsByHash.put(WindowItem.hashCode(), WindowItem);

                intent.putExtra("key_hash", WindowItem.hashCode());
                AndroidUtils.startActivitySafe(FooApp.context, intent);
                lastStartTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyTaskDescription() {
        try {
            // The recents label is the window's plugin name.
            setTaskDescription(new ActivityManager.TaskDescription(window.getPluginName()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initWindow() {
        // In full mode the layout is set at once; otherwise it is set inside the delayed block
        // below.
        boolean isFullMode = AppSettings2.getInstance().isMainUiFullMode(DisplayUtil.isPortrait());
        if (isFullMode) {
            setContentView(R.layout.window_activity);
        }
        // A missing extra gives 0. If no item matches, the task is closed, and the service is
        // started to show the main UI when that UI is not running.
        int hash = getIntent().getIntExtra("key_hash", 0);
        window = windowsByHash.get(hash);
        if (window == null) {
            finishAndRemoveTask();
            LogUtil.logDebug("WindowActivity", "handle intent");
            Intent intent;
            if (FVMainUIService.getInstance() == null) {
                intent = new Intent(this, GalnoNoService.class);
                intent.putExtra("show_main_ui", true);
                GalnoNoService.startFooService(FooApp.context, intent);
            }

            return;
        }

        // Back-link used by the static helpers to finish or background this task.
        window.activity = this;
        // After 1000 ms the background loads and resumed becomes true; 200 ms later the label is
        // set and the task moves back, about 1.2 s after creation.
        FooApp.mainHandler.postDelayed(() -> {
            if (!isFullMode)
                setContentView(R.layout.window_activity);
            loadBackground();

            resumed = true;
            FooApp.mainHandler.postDelayed(() -> {
                try {
                    applyTaskDescription();
                    moveToBackIfNeeded(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 200);
        }, 1000);
    }

    /**
     * Shows the window's thumbnail in R.id.content when both exist; a null thumbnail leaves the
     * view as it was.
     */
    public void loadBackground() {
        Bitmap b = window.getWindowThumbnail();
        if (b != null) {
            ImageView iv = findViewById(R.id.content);
            if (iv != null)
                iv.setImageBitmap(b);

        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Window w = getWindow();
            w.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            if (StoragePaths.appVersion < 23 || AndroidVersion.getSdkInt() < Build.VERSION_CODES.M) {
                // Below API 23: translucent when the request extra is 11, or when it is 10 on
                // MIUI; otherwise NoDisplay.
                if ((getIntent().hasExtra("start_activity_request") && getIntent().getIntExtra("start_activity_request", -1) == 11) ||
                        (getIntent().getIntExtra("start_activity_request", -1) == 10) && DeviceUtils.isMiui()) {
                    setTheme(android.R.style.Theme_Translucent_NoTitleBar);
                } else {
                    setTheme(android.R.style.Theme_NoDisplay);
                }
            }

            if (StoragePaths.appVersion >= 23 && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M) {
                final int sh = getIntent().getIntExtra("currentStatusBarHeight", -1);
                // On API 23 and up, a status bar height of 0 means fullscreen with no title; any
                // other value, including a missing extra (-1), draws edge to edge behind
                // transparent bars.
                if (sh == 0) {
                    requestWindowFeature(Window.FEATURE_NO_TITLE);
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);

                } else {

                    w.clearFlags(
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                    );

                    w.getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    );
                    w.addFlags(
                            WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                    );

                    w.setStatusBarColor(Color.TRANSPARENT);
                    w.setNavigationBarColor(Color.TRANSPARENT);

                }
            }

            initWindow();
            // Outside full mode resumed is set at once, so a later moveToBackIfNeeded can act
            // right away.
            if (!AppSettings2.getInstance().isMainUiFullMode(DisplayUtil.isPortrait())) {
                resumed = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure during setup closes the task.
            finishAndRemoveTask();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.logDebug("WindowActivity", "onDestroy " + (System.currentTimeMillis() - lastStartTime));
        // Destroys within 2000 ms of the latest launch leave the window open.
        if (System.currentTimeMillis() - lastStartTime < 2000) {
            LogUtil.logErrorForce("WindowActivity", "Destroy called, but keep the window");
            return;
        }
        if (window != null) {
            FVMainUIService.getInstance().getMainView().contentManager.closeWindow(this.window.container);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.logDebug("WindowActivity", "onResume");
        loadBackground();
        applyTaskDescription();

        // Full mode with a floating window waits 1000 ms. Even with 0 the runnable runs after
        // onResume returns, so it sees resumed as true.
        int delay = AppSettings2.getInstance().isMainUiFullMode(DisplayUtil.isPortrait()) && window.isWindowFloating() ? 1000 : 0;
        FooApp.mainHandler.postDelayed(() -> moveToBackIfNeeded(false), delay);

        resumed = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.logDebug("WindowActivity", "onStart");
        // On return from a stop, floating windows are removed from the window list panel and
        // others are added.
        if (wasStopped) {
            WindowListPanel windowListPanel = FVMainUIService.getInstance().getMainView().contentManager.getWindowStack();
            if (window.isWindowFloating()) {
                windowListPanel.onRemove(window);
            } else {
                windowListPanel.onAdd(window);
            }

        }
        wasStopped = false;

    }

    @Override
    protected void onStop() {
        super.onStop();
        applyTaskDescription();
        // Marks the stop so the next onStart updates the panel.
        wasStopped = true;
    }

    @Override
    public boolean showAssist(Bundle args) {
        return super.showAssist(args);
    }

}
