package accessibility.input;

import app.util2.AndroidVersion;
import android.content.Intent;
import android.os.Build;

import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.BinaryBundle;
import app.util2.DeviceUtils;
import app.util2.LogUtil;
import callback.DataCallback;
import com.galnono.android.FooApp;
import com.galnono.android.MainUIShadowActivity;
import com.galnono.android.ShadowActivity;

/**
 * Launches packageName/activityName and keeps polling until that activity is in front, then
 * reports true. After cancel, the next poll reports false.
 */
public class StartAppAction extends BaseAction {
    public String packageName;
    public String activityName;
    public String label;

    DataCallback callback = null;
    boolean cancelled = false;
    boolean waitForActivity = false;

    // 0: initial, 1: waiting before launching, 2: waiting for the launch result, 3: waiting for the app to show
    int state = 0;
    int elapsedMillis = 0;

    /**
     * Each run inspects the foreground package and activity and reposts itself as needed.
     * Returning without posting ends the loop without a callback, as when callback is null or the
     * service is not running.
     */
    Runnable checkTask = new Runnable() {
        public void run() {
            try {
                if (StartAppAction.this.callback == null) {
                    return;
                }
                if (!StartAppAction.this.controller.isServiceRunning()) {
                    return;
                }
                if (StartAppAction.this.cancelled) {
                    StartAppAction.this.callback.onData(false, null);
                    return;
                }
                String currentPackage = StartAppAction.this.controller.getCurrentPackage();
                if (StartAppAction.this.packageName.equals(currentPackage)) {
                    LogUtil.logError("EEE", "compare activity:" + StartAppAction.this.activityName + ", " + StartAppAction.this.controller.getCurrentActivity());
                    // Both names must match exactly. The right package showing another activity
                    // does not count as success.
                    if (StartAppAction.this.activityName.equals(StartAppAction.this.controller.getCurrentActivity())) {
                        LogUtil.logError("EEE", "start app succ");
                        StartAppAction.this.callback.onData(true, null);
                        return;
                    }
                    StartAppAction action = StartAppAction.this;
                    // A result other than -1 is handed to scheduleRetry, and this loop stops here.
                    int retryDelayTime = action.controller.startActivity(action.packageName, StartAppAction.this.activityName);
                    if (retryDelayTime != -1) {
                        StartAppAction.this.controller.scheduleRetry(retryDelayTime);
                        return;
                    } else if (StartAppAction.this.state == 0) {
                        // In state 0, while another activity of the target app is showing, back is
                        // sent once per 1500 ms window (every 15 polls of 100 ms).
                        if (StartAppAction.this.elapsedMillis >= 1500) {
                            StartAppAction.this.elapsedMillis = 0;
                        }
                        if (StartAppAction.this.elapsedMillis == 0) {
                            LogUtil.logError("EEE", "wrong activity, send back");
                            StartAppAction.this.controller.performBack();
                        }
                        StartAppAction.this.elapsedMillis += 100;
                        FooApp.mainHandler.postDelayed(this, 100);
                    } else if (3 == StartAppAction.this.state && StartAppAction.this.elapsedMillis >= 1500) {
                        StartAppAction.this.elapsedMillis = 0;
                        StartAppAction.this.controller.performBack();
                    }
                } else {
                    if (StartAppAction.this.state == 0) {
                        // With waitForActivity the launch is deferred. State 1 polls every 200 ms
                        // from 200 up to 1500 ms, so the app can come to the front by itself
                        // before launchApp runs.
                        if (StartAppAction.this.waitForActivity) {
                            StartAppAction.this.state = 1;
                            StartAppAction.this.elapsedMillis = 200;
                            FooApp.mainHandler.postDelayed(this, (long) StartAppAction.this.elapsedMillis);
                            return;
                        }
                        StartAppAction.this.launchApp();
                    } else if (StartAppAction.this.state == 1) {
                        if (StartAppAction.this.elapsedMillis < 1500) {
                            StartAppAction.this.elapsedMillis += 200;
                            FooApp.mainHandler.postDelayed(this, 200L);
                            return;
                        }
                        StartAppAction.this.launchApp();
                    }
                }
                // State 2 waits for setLaunchResult. 0 keeps polling, 1 moves to state 3, and -1
                // falls back to the package's launch intent. Any other value ends the loop without
                // a callback.
                if (StartAppAction.this.state == 2) {
                    if (StartAppAction.this.launchResult == 0) {
                        FooApp.mainHandler.postDelayed(this, 100);
                    } else if (StartAppAction.this.launchResult == 1) {
                        StartAppAction.this.state = 3;
                        StartAppAction.this.elapsedMillis = 0;
                        FooApp.mainHandler.postDelayed(this, 100);
                    } else if (StartAppAction.this.launchResult == -1) {
                        Intent launchIntent = FooApp.context.getPackageManager().getLaunchIntentForPackage(StartAppAction.this.packageName);
                        AndroidUtils.startActivitySafe(FooApp.context, launchIntent);
                        StartAppAction.this.elapsedMillis = 0;
                        StartAppAction.this.state = 3;
                        FooApp.mainHandler.postDelayed(this, 100);
                    } else {
                        return;
                    }
                } else if (StartAppAction.this.state == 3) {
                    LogUtil.logError("EEE", "waiting start app result");
                    StartAppAction.this.elapsedMillis += 100;
                    // Every 1600 ms in state 3 the launching hint is shown and the next poll waits
                    // 400 ms, with the counter restarting from 0.
                    if (StartAppAction.this.elapsedMillis >= 1600) {
                        StartAppAction.this.controller.showLaunchingHint();
                        StartAppAction.this.elapsedMillis = 0;
                        FooApp.mainHandler.postDelayed(this, 400);
                        return;
                    }
                    FooApp.mainHandler.postDelayed(this, 100);
                }
            } catch (Throwable t) {
                // Any exception during a poll reports failure and stops the loop.
                StartAppAction.this.callback.onData(false, null);
            }
        }
    };
    private int launchResult = 0;

    private StartAppAction(int actionId) {
        super(actionId);
    }

    public static StartAppAction create(String packageName2, String activityName2, String label2) {
        StartAppAction action = new StartAppAction(1);
        action.packageName = packageName2;
        action.activityName = activityName2;
        action.label = label2;
        return action;
    }

    static protected StartAppAction fromData(BinaryBundle data) {
        StartAppAction action = new StartAppAction(1);
        action.load(data);
        return action;
    }

    @Override
    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public void load(BinaryBundle data) {
        super.load(data);
        this.packageName = (String) data.get("pkg", null);
        this.activityName = (String) data.get("activity", null);
        this.label = (String) data.get("label", null);
    }

    @Override
    public void save(BinaryBundle data) {
        super.save(data);
        data.putString("pkg", this.packageName);
        data.putString("activity", this.activityName);
        data.putString("label", this.label);
    }

    /**
     * Resets state and the cancel flag so the same action can run again. The first poll is posted,
     * not run inline.
     */
    public void execute(DataCallback callback2, ActionController controller2, boolean waitForActivity2) {
        this.callback = callback2;
        this.state = 0;
        this.cancelled = false;
        this.controller = controller2;
        this.waitForActivity = waitForActivity2;
        FooApp.mainHandler.post(this.checkTask);
    }

    private void launchApp() {
        LogUtil.logError("EEE", "execute start app");
        Intent intent = new Intent();
        this.launchResult = 0;
        this.elapsedMillis = 0;
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        // FLAG_ACTIVITY_NEW_TASK, required when starting an activity from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(this.packageName, this.activityName);
        // A direct start moves to state 3. If it throws, launchResult becomes -1 with state 2, so
        // the next poll retries through the launch intent. Devices matched by the DeviceUtils
        // checks go through the shadow activity instead.
        if (!DeviceUtils.isMiui() && (!DeviceUtils.isHuawei() || AndroidVersion.getSdkInt() < Build.VERSION_CODES.O)) {
            try {
                FooApp.context.startActivity(intent);
                this.state = 3;
            } catch (Exception e) {
                this.launchResult = -1;
                this.state = 2;
            }
        } else {
            // launch through the shadow activity, which reports the result back via setLaunchResult
            Intent shadowIntent = new Intent(FooApp.context, MainUIShadowActivity.class);
            // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP.
            shadowIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            shadowIntent.putExtra("start_activity_request", 18);
            shadowIntent.putExtra("broadcase_start_exception_result", true);
            shadowIntent.putExtra("startIntent", intent);
            ShadowActivity.startShadowActivity(shadowIntent, false);
            this.state = 2;
        }
    }

    /**
     * Read by the polling loop in state 2, which acts on 0, 1 and -1.
     */
    public void setLaunchResult(int launchResult2) {
        this.launchResult = launchResult2;
    }
}
