/*
 * Implements one configurable workflow step whose behaviour is chosen by the integer actionId. The
 * actions include reading time, location, input method or screen size, switching mute, rotation,
 * Wi-Fi, Bluetooth and location, setting volume, running a shell command, sharing, toasting,
 * notifying, vibrating, setting wallpaper, and changing the floating icon. The editor-side methods
 * (getItems, getSubItems, createArg, setArg, onPrepare, onResult) manage up to four fixed argument
 * slots plus the inherited dynArgs list, and for actions 17 and 27 dynamicTypes records the kind
 * of each dynamic slot. At run time createController resolves those arguments against the running
 * process and performs the action. It often blocks on wf.awaitSignal until a callback signals,
 * then returns a StartNode whose payload carries any result. save and restore persist the slots
 * through BinaryBundle keys, while the static parameter lists are built once and shared by every
 * instance.
 */
package app.workflow2;

import app.util2.AndroidVersion;
import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.Toast;

import callback.DataCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.MainUIShadowActivity;
import com.galnono.android.ShadowActivity;
import com.galnono.android.StoragePaths;
import com.galnono.android.SystemControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.config.AppHideConfig;
import app.nodes.StartNode;
import app.permission2.PermissionManager;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.AppCache;
import app.util2.BinaryBundle;
import app.util2.LocationHelper;
import app.util2.ResourceUtil;
import app.util2.RootShell;
import app.util2.ShareUtils;
import app.util2.ShortcutRegistry;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import app.util2.ToastUtils;
import app.util2.VibrateUtil;
import app.workflow3.ActivityState;
import app.workflow3.Event;
import app.workflow3.EventEntry;
import app.workflow3.ProcessInstance;
import workflow.TaskUtils;
import workflow2.Descriptor;
import workflow2.WfData;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import workflow3.AppItem;
import workflow3.BoolItem;
import workflow3.BroadcastItem;
import workflow3.DateItem;
import workflow3.FileCondition;
import workflow3.ListValue;
import workflow3.LocationValue;
import workflow3.LongValue;
import workflow3.NotifyValue;
import workflow3.ScreenPos;
import workflow3.SettingDefaultItem;
import workflow3.Text;
import com.galnono.android.galnono.fvvideoplayer.R;

public class SystemAction extends WorkflowActivity {
    /**
     * Shared by every instance and keyed by actionId; getFormat creates it lazily and only ever
     * stores descriptors for actions 0 and 16.
     */
    static SparseArray helpCache = null;
    public int actionId;
    /**
     * Fixed argument slots for editor indexes 0 to 3. setArg and createArg map an index onto them,
     * and save writes each one only when it is non-null.
     */
    public WfData arg1 = null;
    public WfData arg2 = null;
    public WfData arg3 = null;
    public WfData arg4 = null;
    /**
     * View ids recorded by onPrepare, one per dynamic argument of actions 17 and 27, kept
     * index-aligned with dynArgs so entry i describes dynArgs entry i. Action 16 adds slots to
     * dynArgs without adding entries here.
     */
    public List<Integer> dynamicTypes = null;
    /**
     * Parameter descriptions are built lazily by getItems and shared by all instances. Some lists
     * are cleared, resized or mutated on each call, so every editor of the same action sees the
     * same objects.
     */
    private static List ringtoneParams = null;
    private static List notificationParams = null;
    private static List iconPosParams = null;
    /**
     * Individual parameter objects that getItems reuses to assemble lists and getSubItems reuses
     * to offer optional extras. They stay null until getItems has run for action 17 or 27.
     */
    private static ActivityArg titleParam = null;
    private static ActivityArg messageParam = null;
    private static ActivityArg progressParam = null;
    private static ActivityArg runTaskParam = null;
    private static ActivityArg iconParam = null;
    private static ActivityArg iconPosParam = null;
    private static ActivityArg iconPosBothParam = null;
    private static List shellParams = null;
    private static List timeParams = null;
    private static List vibrateDurationParams = null;
    private static List volumeParams = null;
    private static List volumeParams0 = null;
    private static List notifyParams = null;
    private static List pictureParams = null;
    private static List vibrateParams = null;
    private static List backupParams = null;
    private static List restoreParams = null;
    private static List inputMethodParams = null;



    /**
     * Forwards the id together with a constant 6 to the base constructor; the actionId field of
     * this class is read from the bundle in restore.
     */
    public SystemAction(int actionId) {
        super(actionId, 6);
    }
    @Override
    public void restore(BinaryBundle param) {
        super.restore(param);
        actionId = (Integer) param.get("wf_sys_action_id", 0);
        BinaryBundle b = (BinaryBundle) param.get("wf_sys_action_arg", null);
        if (b != null) arg1 = WfData.createFromData(b);
        BinaryBundle b2 = (BinaryBundle) param.get("wf_sys_action_arg2", null);
        if (b2 != null) arg2 = WfData.createFromData(b2);
        BinaryBundle b3 = (BinaryBundle) param.get("wf_sys_action_arg3", null);
        if (b3 != null) arg3 = WfData.createFromData(b3);
        BinaryBundle b4 = (BinaryBundle) param.get("wf_sys_action_arg4", null);
        if (b4 != null) arg4 = WfData.createFromData(b4);
        // Restore only creates the dynamic type list when the stored array has at least one
        // element, which mirrors save writing it only when non-empty.
        int[] dynTypes = (int[]) param.get("wf_sys_action_dyn_types", null);
        if (dynTypes != null && dynTypes.length > 0) {
            dynamicTypes = new ArrayList<>();
            for (int i = 0; i < dynTypes.length; i++) dynamicTypes.add(dynTypes[i]);
        }

    }
    @Override
    public List getChildren() {
        List<Integer> p = null;
        if (actionId == 4) {
            p = new ArrayList<>();
            p.add(1);
        } else if (actionId == 5 || actionId == 6 || actionId == 15) {
            p = new ArrayList<>();
            p.add(2);
        } else if (actionId == 7 || actionId == 8) {
            p = new ArrayList<>();
            p.add(3);
        } else if (actionId == 19) {
            p = new ArrayList<>();
            p.add(5);
        }
        return p;
    }
    @Override
    public void save(BinaryBundle b) {
        super.save(b);

        b.putInt("wf_sys_action_id", actionId);
        if (arg1 != null) {
            BinaryBundle b2 = new BinaryBundle();
            arg1.storeTo(b2);
            b.putObject("wf_sys_action_arg", b2);
        }
        if (arg2 != null) {
            BinaryBundle b2 = new BinaryBundle();
            arg2.storeTo(b2);
            b.putObject("wf_sys_action_arg2", b2);
        }
        if (arg3 != null) {
            BinaryBundle b2 = new BinaryBundle();
            arg3.storeTo(b2);
            b.putObject("wf_sys_action_arg3", b2);
        }
        if (arg4 != null) {
            BinaryBundle b2 = new BinaryBundle();
            arg4.storeTo(b2);
            b.putObject("wf_sys_action_arg4", b2);
        }
        if (dynamicTypes != null && dynamicTypes.size() > 0) {
            int[] dynTypes = new int[dynamicTypes.size()];
            for (int i = 0; i < dynamicTypes.size(); i++) {
                dynTypes[i] = dynamicTypes.get(i);
            }
            b.putIntArray("wf_sys_action_dyn_types", dynTypes);
        }
    }
    @Override
    public ActivityState buildEditor(BinaryBundle params) {
        if (actionId == 17) {
            SendNotifyState sendNotifyState = new SendNotifyState();
            sendNotifyState.load(params);
            return sendNotifyState;
        }
        return null;
    }

    @Override
    public void setArg(int index, WfData arg) {
        boolean isDyn = false;
        if (actionId == 17 && index > 1 || actionId == 27 && index > 0)
            isDyn = true;
        else if (actionId == 16 && index > 3)
            isDyn = true;

        int dynCnt = 0;
        if (actionId == 17) {
            dynCnt = 2;
        } else if (actionId == 16) {
            dynCnt = 4;
        } else if (actionId == 27)
            dynCnt = 1;

        if (!isDyn || index < dynCnt) {
            if (index == 0) arg1 = arg;
            else if (index == 1) arg2 = arg;
            else if (index == 2) arg3 = arg;
            else if (index == 3) arg4 = arg;
            return;
        }
        index -= dynCnt;

        // set only replaces an existing slot. Slots are created by onPrepare, so an index beyond
        // the current dynArgs size is dropped instead of growing the list.
        if (dynArgs == null || index >= dynArgs.size()) return;
        dynArgs.set(index, arg);
    }

    @Override
    public void remapArgs(Workflow wf, SparseIntArray newID) {
        if (!TaskUtils.remapIds(arg1, wf, newID)) arg1 = SettingDefaultItem.instance;
        if (!TaskUtils.remapIds(arg2, wf, newID)) arg2 = null;
        super.remapArgs(wf, newID);
    }

    @Override
    public void onPrepare(int viewId) {
        if (actionId != 16 && actionId != 17 && actionId != 27) return;

        if (dynArgs == null) dynArgs = new ArrayList<>();
        dynArgs.add(null);

        if (actionId == 17 || actionId == 27) {
            if (dynamicTypes == null) dynamicTypes = new ArrayList<>();
            // The viewId becomes the slot's type, which getItems, getSubItems, createArg and
            // createController later compare against 22 and 24.
            dynamicTypes.add(viewId);
        }
    }

    @Override
    public boolean isRunnable() {
        if (actionId == 16)
            return true;
        else if (actionId == 17 || actionId == 27)
            return dynArgs == null || dynArgs.size() < 2;

        return false;
    }

    @Override
    public boolean accepts(int index) {
        return (actionId == 17 && index >= 2) || (actionId == 27 && index >= 1) || (actionId == 16 && index >= 4);
    }

    @Override
    public Thumbnail createCache() {
        // The thumbnail uses the action title and the drawable from getIconResId. The same
        // drawable id also picks the theme color, and y carries the action id.
        Thumbnail c = new Thumbnail(getActionTitle(actionId), ResourceUtil.getBitmap(getIconResId(actionId)), ThemeColorMap.getThemeColor(getIconResId(actionId)));
        c.y = actionId;
        return c;
    }

    @Override
    public void onResult(int outIndex) {
        boolean isDyn = false;
        if (actionId == 17 && outIndex > 1 || actionId == 27 && outIndex > 0)
            isDyn = true;
        else if (actionId == 16 && outIndex > 3)
            isDyn = true;

        int dynCnt = 0;
        if (actionId == 17) {
            dynCnt = 2;
        } else if (actionId == 16) {
            dynCnt = 4;
        } else if (actionId == 27)
            dynCnt = 1;
        if (!isDyn || outIndex < dynCnt) return;
        outIndex -= dynCnt;

        if (dynArgs == null || outIndex >= dynArgs.size()) return;

        dynArgs.remove(outIndex);
        if (dynamicTypes == null) return;
        dynamicTypes.remove(outIndex);
    }

    @Override
    public EventEntry createController(ProcessInstance wf, Event e) {
        EventEntry out = new StartNode();

        // The log flag is read from the root node returned by getRootNode, and both the start
        // entry and the end entry in finally depend on it.
        Workflow root = TaskUtils.getRootNode(wf);
        if (root.logActivity)
            TaskUtils.appendLog(root, "execute: " + getActionTitle(actionId));


        try {
            if (actionId == 3) {

                DateItem dateData = new DateItem();
                out.payload = dateData;
            } else if (actionId == 4) {
                // Location state is sampled before the permission request, so the later check uses
                // the state at the start of the action. The permission wait and the fix wait each
                // allow up to 60 seconds.
                final int sid = wf.getSignalCounter();
                boolean locationOn = SystemControl.isLocationEnabled();
                PermissionManager.getInstance().requestPermission(1, wf.getDefinition().name, null, new PermissionManager.ResultCallback2() {
                    @Override
                    public void onResult(boolean result) {
                        wf.signal(sid);
                    }
                });
                wf.awaitSignal(sid, 60000L);

                final LocationValue[] res = new LocationValue[1];
                // Location services are only requested when the fine-location permission is held
                // and location was off. requireLocation gets a 10000 timeout and a message built
                // from the task name.
                if (PermissionManager.getInstance().hasPermission(FooApp.context, Manifest.permission.ACCESS_FINE_LOCATION) && !locationOn) {
                    TaskUtils.requireLocation(wf, 10000, false, ResourceUtil.getString(StringResources.task) + " - " + wf.getDefinition().name + " " + ResourceUtil.getString(StringResources.colon) + " " + ResourceUtil.getString(StringResources.error_open_gps), true, ResourceUtil.getString(StringResources.location));

                }
                final int sid2 = wf.getSignalCounter();
                LocationHelper.requestLocation(new DataCallback() {
                    @Override
                    public void onData(Object from, Object p) {
                        res[0] = (LocationValue) p;
                        wf.signal(sid2);
                    }
                }, 50);
                wf.awaitSignal(sid2, 60000L);
                // If no fix arrived within the wait, res[0] is still null and so is the payload.
                out.payload = res[0];

            } else if (actionId == 5) {
                // The permission is requested first, and the mute is applied once the callback
                // fires or 60 seconds pass, whether or not the permission was granted.
                final int sid = wf.getSignalCounter();
                PermissionManager.getInstance().requestPermission(2, wf.getDefinition().name, null, new PermissionManager.ResultCallback2() {
                    @Override
                    public void onResult(boolean result) {
                        wf.signal(sid);
                    }
                });
                wf.awaitSignal(sid, 60000L);

                // A missing or non-boolean arg1 means mute without vibration.
                boolean vibrate = arg1 instanceof BoolItem ? ((BoolItem) arg1).value : false;
                SystemControl.setMute(true, vibrate);
            } else if (actionId == 6) {
                final int sid = wf.getSignalCounter();
                PermissionManager.getInstance().requestPermission(2, wf.getDefinition().name, null, new PermissionManager.ResultCallback2() {
                    @Override
                    public void onResult(boolean result) {
                        wf.signal(sid);
                    }
                });
                wf.awaitSignal(sid, 60000L);
                SystemControl.setMute(false, false);
            } else if (actionId == 7) {
                // Uses the same permission wait as the mute actions, with its own request code;
                // the rotation setting is applied regardless of the outcome.
                final int sid = wf.getSignalCounter();
                PermissionManager.getInstance().requestPermission(3, wf.getDefinition().name, null, new PermissionManager.ResultCallback2() {
                    @Override
                    public void onResult(boolean result) {
                        wf.signal(sid);
                    }
                });
                wf.awaitSignal(sid, 60000L);
                SystemControl.setAutoRotation(true);
            } else if (actionId == 8) {
                final int sid = wf.getSignalCounter();
                PermissionManager.getInstance().requestPermission(3, wf.getDefinition().name, null, new PermissionManager.ResultCallback2() {
                    @Override
                    public void onResult(boolean result) {
                        wf.signal(sid);
                    }
                });
                wf.awaitSignal(sid, 60000L);
                SystemControl.setAutoRotation(false);

            } else if (actionId == 9) {
                // Wi-Fi is only switched when its state differs from the target. A visible
                // floating widget is adjusted with setAnimated before the change and with
                // setWindowFlags afterwards. The delayed callback and the awaitSignal timeout both
                // bound the pause at 1500 ms.
                if (!SystemControl.isWifiEnabled()) {
                    boolean isFloatingVisible = FooApp.WebWidgetHelper.isVisible();
                    if (isFloatingVisible) FooApp.WebWidgetHelper.setAnimated(true, true);
                    final int sid = wf.getSignalCounter();
                    FooApp.WebWidgetHelper.runWithDelay(1500, new DataCallback() {
                        @Override
                        public void onData(Object from, Object p) {
                            wf.signal(sid);
                        }
                    });
                    SystemControl.setWifiEnabled(true);
                    wf.awaitSignal(sid, 1500);
                    if (isFloatingVisible) FooApp.WebWidgetHelper.setWindowFlags(true, true);
                }
            } else if (actionId == 10) {
                if (SystemControl.isWifiEnabled()) {
                    boolean isFloatingVisible = FooApp.WebWidgetHelper.isVisible();
                    if (isFloatingVisible) FooApp.WebWidgetHelper.setAnimated(true, true);
                    final int sid = wf.getSignalCounter();
                    FooApp.WebWidgetHelper.runWithDelay(1500, new DataCallback() {
                        @Override
                        public void onData(Object from, Object p) {
                            wf.signal(sid);
                        }
                    });
                    SystemControl.setWifiEnabled(false);
                    wf.awaitSignal(sid, 1500);
                    if (isFloatingVisible) FooApp.WebWidgetHelper.setWindowFlags(true, true);
                }
            } else if (actionId == 11) {
                // Bluetooth follows the same guarded pattern as Wi-Fi, with the same 1500 ms bound
                // and the same widget handling around the change.
                if (!SystemControl.isBluetoothEnabled()) {
                    boolean isFloatingVisible = FooApp.WebWidgetHelper.isVisible();
                    if (isFloatingVisible) FooApp.WebWidgetHelper.setAnimated(true, true);
                    final int sid = wf.getSignalCounter();
                    FooApp.WebWidgetHelper.runWithDelay(1500, new DataCallback() {
                        @Override
                        public void onData(Object from, Object p) {
                            wf.signal(sid);
                        }
                    });
                    SystemControl.setBluetoothEnabled(true);
                    wf.awaitSignal(sid, 1500);
                    if (isFloatingVisible) FooApp.WebWidgetHelper.setWindowFlags(true, true);
                }
            } else if (actionId == 12) {
                if (SystemControl.isBluetoothEnabled()) {
                    boolean isFloatingVisible = FooApp.WebWidgetHelper.isVisible();
                    if (isFloatingVisible) FooApp.WebWidgetHelper.setAnimated(true, true);
                    final int sid = wf.getSignalCounter();
                    FooApp.WebWidgetHelper.runWithDelay(1500, new DataCallback() {
                        @Override
                        public void onData(Object from, Object p) {
                            wf.signal(sid);
                        }
                    });
                    SystemControl.setBluetoothEnabled(false);
                    wf.awaitSignal(sid, 1500);
                    if (isFloatingVisible) FooApp.WebWidgetHelper.setWindowFlags(true, true);
                }
            } else if (actionId == 13 || actionId == 14) {
                String failReason = null;
                // The optional arg1 value, as text or by name, becomes the failure reason for
                // requireLocation. The call happens only when the current state differs from the
                // requested one, with true meaning switch on for action 13.
                WfData arg0 = TaskUtils.resolveData(wf, arg1, false);
                if (arg0 != null) failReason = arg0 instanceof Text ? ((Text) arg0).text : arg0.getName();
                if (!SystemControl.isLocationEnabled() && actionId == 13 || SystemControl.isLocationEnabled() && actionId == 14) {
                    TaskUtils.requireLocation(wf, 10000, false, null, actionId == 13, failReason);
                }
            } else if (actionId == 15) {
                WfData arg0 = TaskUtils.resolveData(wf, arg1, false);
                // Volume is set only when arg1 resolves to a LongValue whose type3 is 1 and arg2
                // resolves to a LongValue; otherwise nothing is changed and no permission is
                // requested. Both values are narrowed to int, so long values outside the int range
                // wrap.
                if (arg0 instanceof LongValue && ((LongValue) arg0).type3 == 1) {
                    WfData volumeData = TaskUtils.resolveData(wf, arg2, false);
                    if (volumeData instanceof LongValue) {
                        final int sid = wf.getSignalCounter();
                        PermissionManager.getInstance().requestPermission(2, wf.getDefinition().name, null, new PermissionManager.ResultCallback2() {
                            @Override
                            public void onResult(boolean result) {
                                wf.signal(sid);
                            }
                        });
                        wf.awaitSignal(sid, 60000L);
                        int streamType = (int) ((LongValue) arg0).value;
                        int volume = (int) ((LongValue) volumeData).value;
                        SystemControl.setVolumeRange(streamType, volume);
                    }
                }
            } else if (actionId == 16) {
                // The shell is only opened for non-empty command text. arg2 chooses root, arg3
                // gives the wait in milliseconds (left at -1 when absent), and arg4 names the
                // shell passed to getShell, or an empty string when it is not text.
                WfData arg0 = TaskUtils.resolveData(wf, arg1, false);
                String cmd = null;
                int timeout = -1;
                Process p = null;
                if (arg0 instanceof Text) {
                    cmd = ((Text) arg0).text;
                    if (!AndroidUtils.isEmpty(cmd)) {
                        boolean isRoot = arg2 instanceof BoolItem ? ((BoolItem) arg2).value : false;
                        timeout = arg3 instanceof LongValue ? (int) ((LongValue) arg3).value : -1;

                        p = TaskUtils.getShell(wf, isRoot, arg4 instanceof Text ? ((Text) arg4).text : "");
                    }
                }

                if (p != null) {
                    if (dynArgs != null) {
                        // quoted is index-aligned with dynArgs. Slots that resolve to null or to
                        // empty text stay null, and substituteArgs then leaves the matching argN
                        // in the command unchanged.
                        String[] quoted = new String[dynArgs.size()];
                        for (int i = 0; i < dynArgs.size(); ++i) {
                            WfData dynamic = TaskUtils.resolveData(wf, (WfData) dynArgs.get(i), false);
                            if (dynamic == null) continue;

                            String text = dynamic instanceof Text ? ((Text) dynamic).text : dynamic.getName();
                            if (AndroidUtils.isEmpty(text)) continue;

                            // quote the argument so the shell keeps it literal
                            String dbText = "";
                            // Backslash, double quote, dollar and backtick each get a preceding
                            // backslash, because these characters stay special inside double
                            // quotes in a POSIX shell. For example, the text a"b$c becomes
                            // "a\"b\$c".
                            for (int j = 0; j < text.length(); j++) {
                                char c = text.charAt(j);
                                if (c == '\\') dbText = dbText + "\\";
                                else if (c == '\"' || c == '$' || c == '`') dbText = dbText + "\\";
                                dbText = dbText + c;
                            }

                            text = dbText;
                            quoted[i] = "\"" + text + "\"";
                        }
                        cmd = substituteArgs(cmd, quoted);
                    }
                    final Process shell = p;
                    final int sid = wf.getSignalCounter();
                    final String[] outputs = new String[1];
                    final String argCmd = cmd;
                    // The command runs on its own thread so the caller's wait can time out. Output
                    // lines are joined with newlines into outputs[0], and the signal fires whether
                    // or not a result list came back.
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            List result = RootShell.execCommand(shell, argCmd);
                            if (result != null) {
                                for (int i = 0; i < result.size(); ++i) {
                                    if (i > 0) {
                                        outputs[0] = outputs[0] + "\n";
                                        outputs[0] = outputs[0] + (String) result.get(i);
                                    } else
                                        outputs[0] = (String) result.get(i);
                                }
                            }
                            wf.signal(sid);
                        }
                    };
                    t.start();
                    // If the wait ends before the thread finishes, outputs[0] may still be null or
                    // partial. A null or blank result becomes an empty Text payload.
                    wf.awaitSignal(sid, timeout);

                    String o = outputs[0];
                    out.payload = new Text(AndroidUtils.isBlank(o) ? "" : o);
                }
            }
            else if (actionId == 21) {
                // Element 0 becomes the text and element 1 its display name. textType 12 marks the
                // value so action 20 can recognise it and build a label.
                Object[] i = AndroidUtils.getCurrentInputMethodInfo();
                if (i != null) {
                    Text t = new Text((String) i[0]);
                    t.textName = (String) i[1];
                    t.textType = 12;
                    out.payload = t;
                }

            } else if (actionId == 25) {
                // True only when the widget is visible and floating is also enabled.
                boolean visible = FooApp.WebWidgetHelper.isVisible() && FooApp.WebWidgetHelper.isFloatingEnabled();
                out.payload = new BoolItem(visible);
            } else if (actionId == 26) {
                // type3 5 matches the default that createArg builds for action 27's first slot, so
                // this value can feed that action.
                int mode = AppHideConfig.getModeHideOption();
                LongValue v = new LongValue(mode);
                v.type3 = 5;
                out.payload = v;
            } else if (actionId == 29) {
                ScreenPos pos = new ScreenPos();
                Point size = FooApp.WebWidgetHelper.getScreenSize(false);
                pos.x = size.x;
                pos.screenW = size.x;
                pos.y = size.y;
                pos.screenH = size.y;
                out.payload = pos;
            }

            // actions 15, 16 and 21 also go through the shared argument resolution below
            if ((actionId >= 3 && actionId <= 14) || actionId == 25 || actionId == 26 || actionId == 29) return out;

            // Resolved with true here, unlike the false used elsewhere in this method. Actions 15,
            // 16 and 21 reach this point but match no branch below, so they return out as it is.
            WfData arg0 = TaskUtils.resolveData(wf, arg1, true);
            if (actionId == 0) {
                // Only a BroadcastItem is passed through; any other resolved value leaves the
                // payload null.
                out.payload = arg0 instanceof BroadcastItem ? arg0 : null;
            } else if (actionId == 2) {
                // The value is resolved again through resolveNested and unescaped before display,
                // and empty text shows nothing. When the app UI is in the foreground or a float
                // window is open, ToastUtils shows the toast; otherwise ShortcutRegistry does.
                WfData arg2 = TaskUtils.resolveNested(wf, arg0);
                arg2 = TaskUtils.unescapeText(arg2);
                if (arg2 == null) return out;

                String text = arg2.getName();
                if (!AndroidUtils.isEmpty(text)) {
                    if (FooApp.foregroundUi || (FooApp.floatWindowManager != null && FooApp.floatWindowManager.getWindowCount() > 0))
                        ToastUtils.show(text, Toast.LENGTH_LONG);
                    else
                        ShortcutRegistry.showToast(text, Toast.LENGTH_LONG);
                }
            } else if (actionId == 1) {
                if (arg0 == null) return out;

                boolean defaultFp = false;
                // The setting defaults to true on Android N and later. The resulting flag is
                // inverted when it is passed to fixFileUris further down.
                if (AppSettings2.getInstance().getBoolean("defaultContentUri", AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N))
                    defaultFp = true;

                Intent sendIntent = null;
                // List items are split into file paths and texts, each capped at 50. If any file
                // is present, only files are shared and the texts are dropped, so a list of 60
                // files and 3 texts shares the first 50 files. A failure while building the text
                // intent is swallowed and leaves sendIntent null.
                if (arg0 instanceof ListValue) {
                    List<String> files = new ArrayList<>();
                    List<String> texts = new ArrayList<>();
                    for (int i = 0; i < ((ListValue) arg0).itemCount(); ++i) {
                        WfData item = ((ListValue) arg0).getItem(i);
                        if (item instanceof FileCondition) {
                            if (files.size() < 50)
                                files.add(((FileCondition) item).path);
                        } else if (texts.size() < 50)
                            texts.add(item.toString());
                    }

                    if (files.size() > 0) {
                        sendIntent = AndroidUtils.buildSendMultipleIntent(files, false);
                    } else {
                        try {
                            sendIntent = AndroidUtils.buildTextShareIntent(texts);
                        } catch (Exception ex) {
                        }
                    }
                } else if (arg0 instanceof FileCondition) {
                    sendIntent = AndroidUtils.buildSendIntent(FooApp.context, ((FileCondition) arg0).path);
                } else {
                    String text = null;
                    if (arg0 instanceof Text)
                        text = ((Text) arg0).text;
                    else
                        text = arg0.getName();

                    if (!AndroidUtils.isEmpty(text))
                        sendIntent = ShareUtils.buildTextIntent(text, null);
                }

                if (sendIntent == null) return out;

                // arg0 is reused for the target app. An AppItem supplies both the package and the
                // activity, and any other value is taken as a package name.
                arg0 = TaskUtils.resolveData(wf, arg2, false);

                String packageName = null;
                String activityName = null;
                if (arg0 instanceof AppItem) {
                    packageName = ((AppItem) arg0).pkg;
                    activityName = ((AppItem) arg0).activity;
                } else if (arg0 != null) {
                    packageName = arg0 instanceof Text ? ((Text) arg0).text : arg0.getName();
                }

                if (!AndroidUtils.isEmpty(packageName)) {
                    if (AndroidUtils.isEmpty(activityName)) {
                        // Without an explicit activity, the app cache is searched by key prefix.
                        // The component is only set when both names are known; otherwise the
                        // intent stays unaddressed.
                        AppCache.AppItem item2 = AppCache.findItemByKeyPrefix(packageName);
                        if (item2 != null)
                            activityName = item2.activityName;
                    }
                }

                AndroidUtils.refreshFloatingView();
                if (!AndroidUtils.isEmpty(packageName) && !AndroidUtils.isEmpty(activityName)) {
                    sendIntent.setComponent(new ComponentName(packageName, activityName));
                }
                AndroidUtils.fixFileUris(sendIntent, !defaultFp);
                AndroidUtils.startActivitySafe(FooApp.context, sendIntent);
            } else if (actionId == 17) {
                // Dynamic slots are read as stored, without resolving: the last BoolItem sets
                // ongoing and the last Text sets the tag. The title and the message fall back to
                // the workflow name when missing or empty, and the message fallback also appends
                // the current formatted time.
                boolean ongoing = false;
                String tag = null;
                for (int i = 0; dynArgs != null && i < dynArgs.size(); ++i) {
                    if (dynArgs.get(i) instanceof BoolItem) {
                        ongoing = ((BoolItem) dynArgs.get(i)).value;
                    } else if (dynArgs.get(i) instanceof Text) {
                        tag = ((Text) dynArgs.get(i)).text;
                    }
                }

                String title = null;
                if (arg0 == null) {
                    title = wf.getDefinition().name;
                } else {
                    title = arg0.getName();
                }

                if (AndroidUtils.isEmpty(title)) {
                    title = wf.getDefinition().name;
                }

                WfData messageData = TaskUtils.resolveData(wf, arg2, false);

                String text = null;
                if (messageData == null) {
                    text = wf.getDefinition().name + " " + AndroidUtils.formatDate(AndroidUtils.getUnixTime());
                } else {
                    text = messageData.getName();
                }

                if (AndroidUtils.isEmpty(text))
                    text = wf.getDefinition().name + " " + AndroidUtils.formatDate(AndroidUtils.getUnixTime());

                // Each run picks a fresh id from 100000 to 109999, so repeated sends normally
                // produce separate notifications.
                int id = new Random().nextInt(10000) + 100000;
                FooApp.WebWidgetHelper.showNotification(id, title, text, ongoing, tag);
            } else if (actionId == 18) {
                // Missing or non-numeric input gives 0, which vibrates for a default 200 ms and
                // returns immediately. A positive v vibrates for v ms, waits up to v ms on a fresh
                // signal id that nothing here signals, and then stops the vibrator. For example,
                // 500 vibrates, pauses about 500 ms, then stops.
                Double val = TaskUtils.toDouble(arg0);
                int v = val != null ? val.intValue() : 0;

                VibrateUtil.vibrate(FooApp.context, v > 0 ? v : 200L);
                if (v > 0) {
                    wf.awaitSignal(wf.getSignalCounter(), v);
                    VibrateUtil.stop(FooApp.context);
                }
            } else if (actionId == 19) {
                // Notifications are cleared only if the permission callback reported true within
                // 30 seconds. If the wait times out, ret[0] stays false.
                final int sid = wf.getSignalCounter();
                final boolean[] ret = {false};
                PermissionManager.getInstance().requestPermission(5, wf.getDefinition().name, FooApp.uiCreator, new PermissionManager.ResultCallback2() {
                    @Override
                    public void onResult(boolean result) {
                        ret[0] = result;
                        wf.signal(sid);
                    }
                });
                wf.awaitSignal(sid, 30000L);
                if (ret[0]) FooApp.WebWidgetHelper.clearNotifications();
            } else if (actionId == 20) {
                final int sid = wf.getSignalCounter();
                // A label is built only for Text marked with textType 12, as action 21 produces;
                // otherwise null is passed to the dialog. After the dialog callback, a further
                // wait of up to 400 ms follows on an id nothing signals.
                String command = null;
                if (arg0 instanceof Text && ((Text) arg0).textType == 12) {
                    command = AndroidUtils.getInputMethodLabel(((Text) arg0).text) + "(" + ((Text) arg0).text + ")";
                }
                FooApp.WebWidgetHelper.showError(43, command, null, new DataCallback() {
                    @Override
                    public void onData(Object from, Object p) {
                        wf.signal(sid);
                    }
                });
                wf.awaitSignal(sid, -1L);
                wf.awaitSignal(wf.getSignalCounter(), 400);
            } else if (actionId == 22 || actionId == 23) {
                String imagePath = null;
                if (arg0 instanceof FileCondition) {
                    imagePath = ((FileCondition) arg0).path;
                } else if (arg0 instanceof Text) {
                    imagePath = ((Text) arg0).text;
                    if (imagePath != null && !imagePath.startsWith("/") && imagePath.startsWith("content://")) {
                        imagePath = null;
                    }
                }

                if (!AndroidUtils.isEmpty(imagePath)) {
                    // The shadow activity receives the path under "file" and the request code
                    // under "start_activity_request", and is started with the NEW_TASK and
                    // CLEAR_TOP flags.
                    Intent i = new Intent(FooApp.context, MainUIShadowActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("start_activity_request", actionId == 22 ? 16 : 24);
                    i.putExtra("file", imagePath);
                    ShadowActivity.startShadowActivity(i, false);
                    AndroidUtils.sleepMillis(1000);
                }

            } else if (actionId == 24) {
                // Only a NotifyValue is passed through as the payload; anything else leaves it
                // null.
                if (arg0 instanceof NotifyValue) {
                    out.payload = arg0;
                }
            } else if (actionId == 28) {
                // The default icon position is copied into a ScreenPos, leaving the screen width
                // and height fields unset, unlike action 29.
                Point pos = FooApp.WebWidgetHelper.getDefaultIconPosition();
                ScreenPos screenPos = new ScreenPos();
                screenPos.x = pos.x;
                screenPos.y = pos.y;
                out.payload = screenPos;
            } else if (actionId == 27) {
                // Runs only when arg1 is a LongValue mode. Dynamic slots are matched by their
                // recorded type: a type 22 slot is taken as stored and applied only if it is a
                // BoolItem, and a type 24 slot is resolved and applied only if it is a ScreenPos.
                // The mode is then stored, and a property update is attempted with any exception
                // ignored.
                if (arg0 instanceof LongValue) {
                    WfData isPortrait = null;
                    WfData pos = null;
                    for (int i = 0; dynArgs != null && i < dynArgs.size(); ++i) {
                        if (dynamicTypes.get(i) == 22) {
                            isPortrait = (WfData) dynArgs.get(i);
                        } else if (dynamicTypes.get(i) == 24) {
                            pos = TaskUtils.resolveData(wf, (WfData) dynArgs.get(i), false);
                        }
                    }
                    if (isPortrait instanceof BoolItem) {
                        AppSettings2.getInstance().setBooleanPref("float_on_both_side", ((BoolItem) isPortrait).value);
                    }
                    if (pos instanceof ScreenPos) {
                        FooApp.WebWidgetHelper.setPosition(((ScreenPos) pos).x, ((ScreenPos) pos).y);
                    }
                    AppHideConfig.setModeHideOption((int) ((LongValue) arg0).value, false);
                    try {
                        FooApp.WebWidgetHelper.setProperty("global_app_default_hide", null);
                    }catch (Exception ex){}
                }
            } else if (actionId == 31) {
                // An empty path returns at once. The rename callback sets the payload to a
                // FileCondition only when it delivers a String, and the wait is given -1 as its
                // timeout.
                String path = null;
                if (arg0 instanceof FileCondition) {
                    path = ((FileCondition) arg0).path;
                } else if (arg0 instanceof Text) {
                    path = ((Text) arg0).text;
                }

                if (AndroidUtils.isEmpty(path)) return out;

                final int sid = wf.getSignalCounter();
                FooApp.WebWidgetHelper.renameItem(path, null, new DataCallback() {
                    @Override
                    public void onData(Object from, Object p) {
                        if (p instanceof String) out.payload = new FileCondition((String) p);
                        wf.signal(sid);
                    }
                }, FooApp.uiCreator);

                wf.awaitSignal(sid, -1);
            } else if (actionId == 32) {
                String path = null;
                if (arg0 instanceof FileCondition) {
                    path = ((FileCondition) arg0).path;
                } else if (arg0 instanceof Text) {
                    path = ((Text) arg0).text;
                }

                // path is null when arg0 is neither a FileCondition nor Text, and it is passed on
                // unchanged.
                FooApp.WebWidgetHelper.showMessageText(path);
            }

            return out;
        } finally {
            if (root.logActivity)
                TaskUtils.appendLog(root, getActionTitle(actionId) + " execution end, return:" + (out.payload == null ? "null" : out.payload.getName()));
        }
    }

    @Override
    public Descriptor getFormat() {
        if (helpCache == null) {
            helpCache = new SparseArray();
        }
        Descriptor info = (Descriptor) helpCache.get(actionId);
        if (info == null) {
            if (actionId == 16) {
                info = new Descriptor();
                info.label = ResourceUtil.getString(StringResources.shell_cmt_func);
                info.items = new ArrayList<>();
                info.items.add("Shell" + StoragePaths.separator + ResourceUtil.getString(StringResources.command));
                info.items.add(ResourceUtil.getString(StringResources.shell_cmt_input2));
                info.value = ResourceUtil.getString(StringResources.output);
                helpCache.put(actionId, info);
            }
            else if (actionId == 0) {
                info = new Descriptor();
                info.label = ResourceUtil.getString(StringResources.get_broadcast_cmt_func);
                info.items = new ArrayList<>();
                info.items.add(ResourceUtil.getString(StringResources.parameter));
                info.value = ResourceUtil.getString(StringResources.message_broadcast);
                helpCache.put(actionId, info);
            }
        }
        return info;
    }

    @Override
    public String getLabel() {
        // The first call stores the title in the inherited label field and then defers to the base
        // implementation. Later calls return the stored label directly.
        if (label != null) return label;

        label = getActionTitle(actionId);
        return super.getLabel();
    }

    /**
     * Titles are joined from localized strings with StoragePaths.separator. Ids with no branch
     * here, such as 30, return null.
     */
    public static String getActionTitle(int actionId) {
        String label = null;
        if (actionId == 0) {
            label = ResourceUtil.getString(StringResources.action_get) + StoragePaths.separator + ResourceUtil.getString(StringResources.message_broadcast);
        } else if (actionId == 1) {
            label = ResourceUtil.getString(StringResources.action_share);
        } else if (actionId == 2) {
            label = ResourceUtil.getString(StringResources.task_action_toast);
        } else if (actionId == 3) {
            label = ResourceUtil.getString(StringResources.action_get) + StoragePaths.separator + ResourceUtil.getString(StringResources.current) + StoragePaths.separator + ResourceUtil.getString(StringResources.time);
        } else if (actionId == 4) {
            label = ResourceUtil.getString(StringResources.action_get) + StoragePaths.separator + ResourceUtil.getString(StringResources.current) + StoragePaths.separator + ResourceUtil.getString(StringResources.location);
        } else if (actionId == 5) {
            label = ResourceUtil.getString(StringResources.audio_mute);
        } else if (actionId == 6) {
            label = ResourceUtil.getString(StringResources.action_close) + StoragePaths.separator + ResourceUtil.getString(StringResources.audio_mute);
        } else if (actionId == 7) {
            label = ResourceUtil.getString(StringResources.screen_auto_rotation);
        } else if (actionId == 8) {
            label = ResourceUtil.getString(StringResources.action_close) + StoragePaths.separator + ResourceUtil.getString(StringResources.screen_auto_rotation);
        } else if (actionId == 9) {
            label = ResourceUtil.getString(StringResources.action_open) + StoragePaths.separator + ResourceUtil.getString(StringResources.wifi);
        } else if (actionId == 10) {
            label = ResourceUtil.getString(StringResources.action_close) + StoragePaths.separator + ResourceUtil.getString(StringResources.wifi);
        } else if (actionId == 11) {
            label = ResourceUtil.getString(StringResources.action_open) + StoragePaths.separator + ResourceUtil.getString(StringResources.bluetooth);
        } else if (actionId == 12) {
            label = ResourceUtil.getString(StringResources.action_close) + StoragePaths.separator + ResourceUtil.getString(StringResources.bluetooth);
        } else if (actionId == 13) {
            label = ResourceUtil.getString(StringResources.action_open) + StoragePaths.separator + ResourceUtil.getString(StringResources.location) + StoragePaths.separator + ResourceUtil.getString(StringResources.services);
        } else if (actionId == 14) {
            label = ResourceUtil.getString(StringResources.action_close) + StoragePaths.separator + ResourceUtil.getString(StringResources.location) + StoragePaths.separator + ResourceUtil.getString(StringResources.services);
        } else if (actionId == 15) {
            label = ResourceUtil.getString(StringResources.action_set) + StoragePaths.separator + ResourceUtil.getString(StringResources.audio_volume);
        } else if (actionId == 16) {
            label = ResourceUtil.getString(StringResources.permission_execute) + StoragePaths.separator + "Shell" + StoragePaths.separator + ResourceUtil.getString(StringResources.command);
        } else if (actionId == 17) {
            label = ResourceUtil.getString(StringResources.action_send) + StoragePaths.separator + ResourceUtil.getString(StringResources.audio_type_notification);
        } else if (actionId == 18) {
            label = ResourceUtil.getString(StringResources.vibrate);
        } else if (actionId == 19) {
            label = ResourceUtil.getString(StringResources.setting_clear) + StoragePaths.separator + ResourceUtil.getString(StringResources.audio_type_notification);
        } else if (actionId == 20) {
            label = ResourceUtil.getString(StringResources.switch_inputmethod);
        } else if (actionId == 21) {
            label = ResourceUtil.getString(StringResources.action_get) + StoragePaths.separator + ResourceUtil.getString(StringResources.current) + StoragePaths.separator + ResourceUtil.getString(StringResources.inputmethod);
        } else if (actionId == 22) {
            label = ResourceUtil.getString(StringResources.setting_wall_paper);
        } else if (actionId == 23) {
            label = ResourceUtil.getString(StringResources.setting_wall_paper_on_lockscreen);
        } else if (actionId == 24) {
            label = ResourceUtil.getString(StringResources.action_get) + StoragePaths.separator + ResourceUtil.getString(StringResources.set_ringtone_notification);
        } else if (actionId == 25) {
            label = "FV" + StoragePaths.separator + ResourceUtil.getString(StringResources.window) + StoragePaths.separator + ResourceUtil.getString(StringResources.state);
        } else if (actionId == 26) {
            label = ResourceUtil.getString(StringResources.setting_main_icon) + StoragePaths.separator + ResourceUtil.getString(StringResources.state);
        } else if (actionId == 27) {
            label = ResourceUtil.getString(StringResources.action_set) + StoragePaths.separator + ResourceUtil.getString(StringResources.setting_main_icon);
        } else if (actionId == 28) {
            label = ResourceUtil.getString(StringResources.setting_main_icon) + StoragePaths.separator + ResourceUtil.getString(StringResources.setting_set_icon_pos);
        } else if (actionId == 29) {
            label = ResourceUtil.getString(StringResources.action_get) + StoragePaths.separator + ResourceUtil.getString(StringResources.screen) + StoragePaths.separator + ResourceUtil.getString(StringResources.picture_resolution);
        }else if (actionId == 31) {
            label = ResourceUtil.getString(StringResources.action_backup) + StoragePaths.separator + "FV";
        }else if (actionId == 32) {
            label = ResourceUtil.getString(StringResources.action_restore) + StoragePaths.separator + "FV";
        }
        return label;
    }

    @Override
    public List getSubItems() {
        if (actionId == 17) {
            if (dynamicTypes == null)
                dynamicTypes = new ArrayList<>();

            if (dynamicTypes.size() >= 2) return null;

            ArrayList list = new ArrayList();
            list.add(runTaskParam);
            list.add(progressParam);
            for (int i = 0; i < dynamicTypes.size(); ++i) {
                if (dynamicTypes.get(i) == 22)
                    list.remove(progressParam);
                else
                    list.remove(runTaskParam);
            }
            return list;
        }

        if (actionId == 27) {
            if (dynamicTypes == null)
                dynamicTypes = new ArrayList<>();

            if (dynamicTypes.size() >= 2) return null;

            ArrayList list = new ArrayList();
            list.add(iconPosParam);
            list.add(iconPosBothParam);
            for (int i = 0; i < dynamicTypes.size(); ++i) {
                if (dynamicTypes.get(i) == 22)
                    list.remove(iconPosBothParam);
                else
                    list.remove(iconPosParam);
            }
            return list;
        }
        return null;
    }

    @Override
    public int getDataType() {
        int dtype = 0;
        if (actionId == 0) {
            dtype |= 9;
        } else if (actionId == 3) {
            dtype |= 3;
        } else if (actionId == 4) {
            dtype |= 4;
        } else if (actionId == 16) {
            dtype |= 1;
        } else if (actionId == 21) {
            dtype |= 1;
        } else if (actionId == 24) {
            dtype |= 30;
        } else if (actionId == 28) {
            dtype |= 24;
        } else if (actionId == 25) {
            dtype |= 22;
        } else if (actionId == 26) {
            dtype |= 2;
        } else if (actionId == 29) {
            dtype |= 24;
        } else if (actionId == 31) {
            dtype |= 8;
        }
        return dtype;
    }

    @Override
    public WfData createArg(int index) {
        boolean isDyn = false;
        if (actionId == 17 && index > 1 || actionId == 27 && index > 0)
            isDyn = true;
        else if (actionId == 16 && index > 3)
            isDyn = true;

        int dynCnt = 0;
        if (actionId == 17) {
            dynCnt = 2;
        } else if (actionId == 16) {
            dynCnt = 4;
        } else if (actionId == 27)
            dynCnt = 1;

        if (isDyn && index >= dynCnt) {
            index -= dynCnt;
            if (dynArgs == null || index >= dynArgs.size()) return null;

            WfData data = (WfData) dynArgs.get(index);
            if (data == null && actionId == 27 && dynamicTypes.get(index) == 24) {
                Point pos = FooApp.WebWidgetHelper.getDefaultIconPosition();
                ScreenPos ret = new ScreenPos();
                ret.x = pos.x;
                ret.y = pos.y;
                data = ret;
            }

            return data;
        }

        if (index == 0) {
            // For action 27, a LongValue 0 with type3 5 is created and stored in arg1; this is the
            // same form action 26 returns.
            if (arg1 == null && actionId == 27) {
                arg1 = new LongValue(0);
                ((LongValue) arg1).type3 = 5;
                return arg1;
            }
            // Actions outside this list store the shared default item into an empty arg1. Those in
            // the list return null for an empty first slot.
            if (actionId != 5 && actionId != 15 && actionId != 31 && actionId != 32 && actionId != 16 && actionId != 17 && actionId != 18 && actionId != 20) {
                if (arg1 == null) {
                    arg1 = SettingDefaultItem.instance;
                }
            }
            return arg1;
        } else if (index == 1)
            return arg2;
        else if (index == 2)
            return arg3;
        else if (index == 3)
            return arg4;
        return null;
    }

    @Override
    public List getItems() {
        if (actionId == 31) {
            if (backupParams == null) {
                backupParams = new ArrayList();
                ActivityArg params = new ActivityArg();
                params.indices = new int[]{12, 1};
                params.name = ResourceUtil.getString(StringResources.action_backup) + StoragePaths.separator + ResourceUtil.getString(StringResources.folder);
                backupParams.add(params);
            }
            return backupParams;
        } else if (actionId == 32) {
            if (restoreParams == null) {
                restoreParams = new ArrayList();
                ActivityArg params = new ActivityArg();
                params.indices = new int[]{8, 1};
                params.name = ResourceUtil.getString(StringResources.action_backup) + StoragePaths.separator + ResourceUtil.getString(StringResources.file);
                restoreParams.add(params);
            }
            return restoreParams;
        }else if (actionId == 20) {
            if (inputMethodParams == null) {
                inputMethodParams = new ArrayList();
                ActivityArg params = new ActivityArg();
                params.indices = new int[]{1};
                params.position = 12;
                params.fixed = false;
                params.editable = false;
                params.showLabel = false;
                params.name = ResourceUtil.getString(StringResources.action_choose) + StoragePaths.separator + ResourceUtil.getString(StringResources.inputmethod);
                inputMethodParams.add(params);
            }
            return inputMethodParams;
        } else if (actionId == 0) {
            if (volumeParams0 == null) {
                volumeParams0 = new ArrayList(1);
                ActivityArg params = new ActivityArg();
                params.indices = new int[]{};
                params.name = ResourceUtil.getString(StringResources.action_choose) + StoragePaths.separator + ResourceUtil.getString(StringResources.action_input);
                volumeParams0.add(params);
            }
            return volumeParams0;
        } else if (actionId == 1) {
            if (notifyParams == null) {
                notifyParams = new ArrayList(2);
                ActivityArg params = new ActivityArg();
                params.indices = new int[]{1, 8};
                params.name = ResourceUtil.getString(StringResources.action_choose) + StoragePaths.separator + ResourceUtil.getString(StringResources.action_input);
                notifyParams.add(params);
                ActivityArg params2 = new ActivityArg();
                params2.indices = new int[]{5};
                params2.fixed = true;
                params2.position = 1;
                params2.editable = false;
                params2.showLabel = false;
                params2.name = ResourceUtil.getString(StringResources.action_choose) + StoragePaths.separator + ResourceUtil.getString(StringResources.app_plugin_name);
                notifyParams.add(params2);
            }
            return notifyParams;
        } else if (actionId == 2) {
            if (vibrateParams == null) {
                vibrateParams = new ArrayList(1);
                ActivityArg params = new ActivityArg();
                params.name = ResourceUtil.getString(StringResources.action_choose) + StoragePaths.separator + ResourceUtil.getString(StringResources.action_input);
                vibrateParams.add(params);
            }
            return vibrateParams;
        } else if (actionId == 24) {
            if (ringtoneParams == null) {
                ringtoneParams = new ArrayList(1);
                ActivityArg item = new ActivityArg();
                item.indices = new int[]{};
                item.editable = true;
                item.showLabel = true;
                item.name = ResourceUtil.getString(StringResources.set_ringtone_notification);
                ringtoneParams.add(item);
            }
            return ringtoneParams;
        } else if (actionId == 15) {
            if (volumeParams == null) {
                volumeParams = new ArrayList(2);
                ActivityArg params = new ActivityArg();
                params.indices = new int[]{2};
                params.position = 1;
                params.editable = false;
                params.showLabel = false;
                params.name = ResourceUtil.getString(StringResources.action_choose) + StoragePaths.separator + ResourceUtil.getString(StringResources.audio_volume) + StoragePaths.separator + ResourceUtil.getString(StringResources.type);
                volumeParams.add(params);
                params = new ActivityArg();
                params.indices = new int[]{2};
                params.position = 2;
                params.fixed = true;
                volumeParams.add(params);
            }
            // The range array is reused between calls, and the default is cleared first, so a
            // failed lookup or a non-LongValue arg1 leaves no stale range. For example, when
            // getVolumeRange fills {0, 15}, the field name gets (0 - 15) appended and that array
            // becomes the default.
            ActivityArg params = (ActivityArg) volumeParams.get(1);
            int[] range = (int[]) params.defaultValue;
            if (range == null) range = new int[2];
            params.defaultValue = null;
            boolean ret = false;
            if (arg1 instanceof LongValue) {
                ret = SystemControl.getVolumeRange((int) ((LongValue) arg1).value, range);
                if (ret) params.defaultValue = range;
            }
            params.name = ResourceUtil.getString(StringResources.audio_volume) + (ret ? ("(" + range[0] + " - " + range[1] + ")") : "");
            return volumeParams;

        } else if (actionId == 5) {
            if (vibrateDurationParams == null) {
                vibrateDurationParams = new ArrayList(1);
                ActivityArg params = new ActivityArg();
                params.indices = new int[]{22};
                params.editable = false;
                params.showLabel = false;
                params.position = 1;
                params.name = ResourceUtil.getString(StringResources.vibrate);
                vibrateDurationParams.add(params);
            }
            return vibrateDurationParams;
        } else if (actionId == 27) {
            if (iconPosParams == null) {
                iconPosParams = new ArrayList(1);
                iconParam = new ActivityArg();
                iconParam.indices = new int[]{2};
                iconParam.editable = false;
                iconParam.showLabel = false;
                iconParam.name = getActionTitle(27);
                iconParam.position = 5;
                iconPosParam = new ActivityArg();
                iconPosParam.indices = new int[]{24};
                iconPosParam.name = ResourceUtil.getString(StringResources.setting_set_icon_pos);
                iconPosParam.count = 24;
                iconPosBothParam = new ActivityArg();
                iconPosBothParam.showLabel = false;
                iconPosBothParam.editable = false;
                iconPosBothParam.name = ResourceUtil.getString(StringResources.setting_icon_pos_both);
                iconPosBothParam.indices = new int[]{22};
                iconPosBothParam.position = 1;
                iconPosBothParam.count = 22;
            }
            // Rebuilt on each call: the mode parameter comes first, then one entry per recorded
            // dynamic type in dynArgs order. Type 22 maps to the both-sides parameter and any
            // other type to the position parameter.
            iconPosParams.clear();
            iconPosParams.add(iconParam);
            if (dynamicTypes != null) {
                for (int i = 0; i < dynamicTypes.size(); ++i) {
                    if (dynamicTypes.get(i) == 22)
                        iconPosParams.add(iconPosBothParam);
                    else
                        iconPosParams.add(iconPosParam);
                }
            }
            return iconPosParams;
        } else if (actionId == 16) {
            if (shellParams == null) {
                shellParams = new ArrayList(4);
                ActivityArg params = new ActivityArg();
                params.indices = new int[]{1};
                params.name = "Shell" + StoragePaths.separator + ResourceUtil.getString(StringResources.command);
                params.position = 5;
                shellParams.add(params);
                params = new ActivityArg();
                params.indices = new int[]{22};
                params.position = 1;
                params.fixed = true;
                params.editable = false;
                params.showLabel = false;
                params.name = "Root" + StoragePaths.separator + "Shell";
                shellParams.add(params);
                params = new ActivityArg();
                params.indices = new int[]{2};
                params.fixed = true;
                params.editable = false;
                params.showLabel = false;
                params.name = ResourceUtil.getString(StringResources.timeout) + "(" + ResourceUtil.getString(StringResources.time_unit_milliseconds) + ")";
                shellParams.add(params);
                params = new ActivityArg();
                params.indices = new int[]{1};
                params.fixed = true;
                params.editable = false;
                params.showLabel = false;
                params.name = "shell " + ResourceUtil.getString(StringResources.type) + "(" + ResourceUtil.getString(StringResources.setting_default) + ": sh)";
                shellParams.add(params);
            }
            // Resized to four fixed entries plus one per dynamic argument, trimming from the end
            // or appending entries that accept several data kinds. Extras from the fifth entry on
            // are renamed arg1, arg2 and so on, the same keys substituteArgs replaces. For
            // example, two dynamic arguments give six entries, ending in -(arg1) and -(arg2).
            int dynSize = dynArgs == null ? 0 : dynArgs.size();
            dynSize += 4;
            if (shellParams.size() == dynSize) return shellParams;

            while (shellParams.size() > dynSize)
                shellParams.remove(shellParams.size() - 1);
            while (shellParams.size() < dynSize) {
                ActivityArg params = new ActivityArg();
                params.fixed = true;
                params.indices = new int[]{1, 2, 12, 8, 22};
                params.name = null;
                shellParams.add(params);
            }

            for (int i = 4; i < shellParams.size(); i++) {
                ActivityArg params = (ActivityArg) shellParams.get(i);
                params.name = ResourceUtil.getString(StringResources.parameter) + "-(arg" + (i - 3) + ")";
            }

            return shellParams;
        } else if (actionId == 17) {
            if (notificationParams == null) {
                notificationParams = new ArrayList();
                titleParam = new ActivityArg();
                titleParam.indices = new int[]{1};
                titleParam.fixed = true;
                titleParam.name = ResourceUtil.getString(StringResources.tag_title);

                messageParam = new ActivityArg();
                messageParam.indices = new int[]{1};
                messageParam.fixed = true;
                messageParam.name = ResourceUtil.getString(StringResources.message);
                progressParam = new ActivityArg();
                progressParam.indices = new int[]{22};
                progressParam.position = 1;
                progressParam.name = ResourceUtil.getString(StringResources.progress_ongoing);
                progressParam.count = 22;
                progressParam.editable = false;
                progressParam.showLabel = false;
                progressParam.fixed = false;

                runTaskParam = new ActivityArg();
                runTaskParam.indices = new int[]{1};
                runTaskParam.position = 11;
                runTaskParam.editable = false;
                runTaskParam.showLabel = false;
                runTaskParam.fixed = false;
                runTaskParam.count = 1;
                runTaskParam.name = ResourceUtil.getString(StringResources.task_hint_run_task);
            }
            // Cleared and refilled on each call: title and message first, then one parameter per
            // dynamic type, with 22 giving the ongoing flag and any other type the task parameter.
            notificationParams.clear();
            notificationParams.add(titleParam);
            notificationParams.add(messageParam);
            for (int i = 0; dynamicTypes != null && i < dynamicTypes.size(); ++i) {
                if (dynamicTypes.get(i) == 22)
                    notificationParams.add(progressParam);
                else
                    notificationParams.add(runTaskParam);
            }
            return notificationParams;
        } else if (actionId == 18) {
            if (timeParams == null) {
                timeParams = new ArrayList();
                ActivityArg params = new ActivityArg();
                params.indices = new int[]{2};
                params.name = ResourceUtil.getString(StringResources.time) + " (" + ResourceUtil.getString(StringResources.time_unit_milliseconds) + ")";
                timeParams.add(params);
            }
            return timeParams;
        } else if (actionId == 22 || actionId == 23) {
            if (pictureParams == null) {
                pictureParams = new ArrayList(1);
                ActivityArg params = new ActivityArg();
                params.indices = new int[]{27};
                params.name = ResourceUtil.getString(StringResources.action_choose) + StoragePaths.separator + ResourceUtil.getString(StringResources.picture_plugin_name);
                // defaultValue holds a Boolean here, whereas action 15 stores an int range in the
                // same field.
                params.defaultValue = true;
                pictureParams.add(params);
            }
            return pictureParams;
        }
        return null;
    }

    /**
     * Editor state for action 17 that holds a notification id, persisted under its own bundle key.
     * finish cancels that notification only when the id is positive, so the default 0 cancels
     * nothing.
     */
    class SendNotifyState extends ActivityState {
        public int notifyId = 0;

        @Override
        public void finish() {
            if (notifyId > 0)
                FooApp.WebWidgetHelper.cancelNotification(notifyId);
        }

        @Override
        public void load(BinaryBundle param) {
            super.load(param);

            notifyId = (Integer) param.get("wf_system_send_notify_id", 0);
        }

        @Override
        public void save(BinaryBundle b) {
            super.save(b);

            b.putInt("wf_system_send_notify_id", notifyId);
        }
    }

    /**
     * Scans cmd once from left to right. At each position, the first key among arg1, arg2 and so
     * on whose value is non-null and which starts there is replaced; otherwise one character is
     * copied. Replacement text is not rescanned. For example, echo arg1 arg2 with values {"a"
     * quoted, null} gives echo "a" arg2.
     */
    private static String substituteArgs(String cmd, String[] values) {
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        while (pos < cmd.length()) {
            String rep = null;
            int len = 0;
            for (int i = 0; i < values.length && rep == null; i++) {
                String key = "arg" + (i + 1);
                if (values[i] != null && cmd.startsWith(key, pos)) {
                    rep = values[i];
                    len = key.length();
                }
            }
            if (rep != null) {
                sb.append(rep);
                pos += len;
            } else {
                sb.append(cmd.charAt(pos));
                pos++;
            }
        }
        return sb.toString();
    }

    /**
     * The toggle actions, the volume actions and action 2 map to their own drawables; every other
     * id gets the generic system icon. createCache also uses the returned id to choose the theme
     * color.
     */
    public static int getIconResId(int aid) {
        if (aid == 9) return R.drawable.foo_task_wifi;
        if (aid == 10) return R.drawable.foo_task_wifi_off;
        if (aid == 6) return R.drawable.foo_task_volume_on;
        if (aid == 5) return R.drawable.foo_task_volume_off;
        if (aid == 7) return R.drawable.foo_task_rotation;
        if (aid == 8) return R.drawable.foo_task_lock_rotation;
        if (aid == 12) return R.drawable.foo_task_bluetooth_disabled;
        if (aid == 11) return R.drawable.foo_task_bluetooth;
        if (aid == 13) return R.drawable.foo_task_location_on;
        if (aid == 14) return R.drawable.foo_task_location_off;
        if (aid == 15) return R.drawable.foo_task_volume;
        if (aid == 2) return R.drawable.foo_task_layer;
        return R.drawable.foo_task_system;
    }

}
