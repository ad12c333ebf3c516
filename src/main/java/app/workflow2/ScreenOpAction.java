/*
 * Defines one workflow step whose behaviour is chosen by actionId, covering screen operations such
 * as replaying recorded input, custom gestures, find-and-click, text input, reading screen text,
 * layout or a view id, opening an app by package, a full-screen mask overlay, and waking or
 * locking the screen. The editing methods share one mapping: argument index 0 is actionArg, and
 * for actions 0, 6, 10 and 11 each higher index k is dynArgs[k-1]; for actions 6 and 10,
 * dynArgTypes carries a type code at the same position. save and restore write these fields to a
 * BinaryBundle under fixed keys. createController runs the chosen operation on the calling thread.
 * It starts each asynchronous helper call with a signal number taken from the process, waits on
 * that number, and puts any result in the payload of the returned StartNode. The mask view and the
 * wake lock are kept in the process's named data, so a later step (action 5 or 8) or a timer can
 * release them.
 */
package app.workflow2;

import app.util2.AndroidVersion;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.PowerManager;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import callback.DataCallback;

import com.galnono.android.FooApp;
import com.galnono.android.FooDeviceAdminReceiver;
import com.galnono.android.StoragePaths;

import accessibility.input.ActionList;
import accessibility.input.GestureAction;

import app.nodes.StartNode;
import app.permission2.PermissionManager;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.AppCache;
import app.util2.BinaryBundle;
import app.util2.DeviceUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import app.util2.ToastUtils;

import app.workflow3.Event;
import app.workflow3.EventEntry;
import app.workflow3.ProcessInstance;

import workflow3.AppItem;
import workflow3.BoolItem;
import workflow3.DataRef;
import workflow3.EmptyValue;
import workflow3.GestureCondition;
import workflow3.ListValue;
import workflow3.LongValue;
import workflow3.PayloadItem;
import workflow3.Screen;
import workflow3.ScreenInput;
import workflow3.ScreenPos;
import workflow3.SettingDefaultItem;
import workflow3.Text;

import java.util.ArrayList;
import java.util.List;

import workflow.TaskUtils;
import workflow.WorkflowManager;

import workflow2.WfData;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Workflow activity where every overridden method branches on actionId. Identifiers 0, 6, 10 and
 * 11 take a variable number of extra arguments in dynArgs; most other identifiers use only
 * actionArg, or actionArg2 as argument index 1.
 */
public class ScreenOpAction extends WorkflowActivity {
    /**
     * Selects the operation. getActionName, getItems, setArg and createController all switch on
     * it, and it is persisted under "wf_screenop_action_id". Identifier 1 has a name in
     * getActionName but no branch in createController.
     */
    public int actionId;
    /**
     * Read only by getItems for action 0, where 0, 1 and 2 pick the argument layout. Any other
     * value makes getItems return null for that action.
     */
    public int subActionId;
    /**
     * Per-instance cache of descriptors for action 0 with sub action 0: one action slot followed
     * by one text slot per entry in dynArgs. It is rebuilt only when its size no longer equals
     * dynArgs.size() + 1.
     */
    private List paramList;
    /**
     * Argument at index 0. save and restore persist it as a nested bundle, and remapArgs sets it
     * to null when its references cannot be remapped.
     */
    public WfData actionArg = null;

    /**
     * Argument at index 1 for actions without dynArgs. restore moves a stored value into dynArgs
     * for actions 0 and 6, so for those actions it is normally null after loading.
     */
    public WfData actionArg2 = null;

    /**
     * Integer type codes matched to dynArgs by position, used by actions 6 and 10. Code 1 is
     * index, 2 timeout, 4 location, 5 IME click, 6 view id and 7 long press, following
     * getParamDesc. findArgByKey looks up an argument by one of these codes, and onResult removes
     * entries from both lists together so the positions stay matched.
     */
    List dynArgTypes = null;

    /**
     * Passes the same value 14 to the superclass for every instance. The operation itself is set
     * later through actionId or restore.
     */
    public ScreenOpAction(int id) {
        super(id, 14);
    }

    /**
     * Adds at most one action to actionList. The data is resolved first, and only a
     * GestureCondition contributes. If the gesture was recorded at the current screen width it is
     * added unchanged. Otherwise TaskUtils.scalePoints maps its points from the recorded size to
     * the current size, and a new GestureAction keeps the original gesture time. Any other data
     * type, null, or null from the scaling adds nothing. Only the width is compared, so a gesture
     * recorded at the same width is added as is.
     */
    private void appendScreenGesture(ProcessInstance process, ActionList actionList, WfData data) {
        WfData d = TaskUtils.resolveData(process, data, false);
        if (d instanceof GestureCondition) {
            Point screenSize = FooApp.WebWidgetHelper.getScreenSize(false);
            GestureCondition gestureCondition = (GestureCondition) d;
            if (gestureCondition.screenWidth == screenSize.x) {
                actionList.addAction(gestureCondition.gesture);
                return;
            }
            // Recorded on a screen of another size: scale the points first
            ArrayList points = TaskUtils.scalePoints(gestureCondition.screenWidth, gestureCondition.screenHeight, gestureCondition.gesture.pathPoints, screenSize.x, screenSize.y);
            if (points != null) {
                actionList.addAction(GestureAction.create(points, gestureCondition.gesture.gestureTime));
            }
        }
    }


    /**
     * Descriptor lists shared by every instance through static fields. screenOpParams,
     * gestureParams and selectedParams are cleared and refilled on each call, so a list returned
     * for one instance changes when another instance asks for its items.
     */
    private static List appPluginParams;
    private static List contactParams;
    private static List inputParams;
    private static List screenOpParams;
    private static List gestureParams;
    private static List inputParamsDefault;
    private static List screenLocationParams;


    /**
     * Descriptors created once per type code by getParamDesc. The same object is returned on every
     * later call and is shared by all instances, so changing one of these changes every list that
     * holds it.
     */
    private static WorkflowActivity.ActivityArg txtParam;
    private static WorkflowActivity.ActivityArg screenInputPosParam;
    private static WorkflowActivity.ActivityArg customGestureParam;
    private static WorkflowActivity.ActivityArg screenLocationParam;
    private static WorkflowActivity.ActivityArg clickImeActionParam;
    private static WorkflowActivity.ActivityArg screenViewIdParam;
    private static WorkflowActivity.ActivityArg actionLongPressParam;
    private static WorkflowActivity.ActivityArg timeoutParam;

    /**
     * Public static result of getSubItems. It is cleared and refilled on each call, so a caller
     * that keeps a reference sees the contents of the most recent call.
     */
    public static List selectedParams;


    private static List timeoutParams;
    /**
     * Optional argument codes offered for action 10: location, index, timeout and IME click. The
     * array length (4) is also the cap isRunnable checks against the size of dynArgs.
     */
    private static final int[] inputArgTypes = new int[]{4, 1, 2, 5};

    /**
     * Optional argument codes offered for action 6: index, location, timeout, view id and long
     * press. The array length (5) is the cap isRunnable uses for action 6.
     */
    private static final int[] findClickArgTypes = new int[]{1, 4, 2, 6, 7};

    /**
     * Maps a type code to its descriptor, building it on the first request and caching it in a
     * static field. Code 0 is the text argument, and codes 1 to 7 are the optional arguments used
     * in dynArgTypes. Any other code returns null, and getItems then adds that null to its list.
     * count is set to the code itself, so each descriptor carries the code it was built for. Names
     * are looked up once, when the descriptor is first built.
     */
    private WorkflowActivity.ActivityArg getParamDesc(int type) {
        if (type == 0) {
            if (txtParam == null) {
                txtParam = new WorkflowActivity.ActivityArg();
                txtParam.indices = new int[]{1};
                txtParam.name = ResourceUtil.getString(StringResources.txt);
                txtParam.count = type;
            }
            return txtParam;
        } else if (type == 1) {
            if (screenInputPosParam == null) {
                screenInputPosParam = new WorkflowActivity.ActivityArg();
                screenInputPosParam.indices = new int[]{2};
                screenInputPosParam.name = ResourceUtil.getString(StringResources.screen_input_pos_index);
                screenInputPosParam.fixed = true;
                screenInputPosParam.editable = false;
                screenInputPosParam.showLabel = false;
                screenInputPosParam.count = type;
            }
            return screenInputPosParam;
        } else if (type == 2) {
            if (timeoutParam == null) {
                timeoutParam = new WorkflowActivity.ActivityArg();
                timeoutParam.indices = new int[]{2};
                // The name joins the timeout label with the millisecond unit, for example
                // "timeout(ms)" style text. The value createController reads for action 6 may
                // still be given in seconds.
                timeoutParam.name = ResourceUtil.getString(StringResources.timeout) + "(" + ResourceUtil.getString(StringResources.time_unit_milliseconds) + ")";
                timeoutParam.editable = false;
                timeoutParam.showLabel = false;
                timeoutParam.count = type;
            }
            return timeoutParam;
        } else if (type == 3) {
            if (customGestureParam == null) {
                customGestureParam = new WorkflowActivity.ActivityArg();
                customGestureParam.indices = new int[]{23};
                customGestureParam.editable = false;
                customGestureParam.showLabel = false;
                customGestureParam.name = ResourceUtil.getString(StringResources.custom_gesture);
                customGestureParam.count = type;
            }
            return customGestureParam;
        } else if (type == 4) {
            if (screenLocationParam == null) {
                screenLocationParam = new WorkflowActivity.ActivityArg();
                screenLocationParam.indices = new int[]{24, 1, 11};
                screenLocationParam.editable = false;
                screenLocationParam.name = ResourceUtil.getString(StringResources.screen) + StoragePaths.separator + ResourceUtil.getString(StringResources.location);
                screenLocationParam.count = type;
            }
            return screenLocationParam;
        } else if (type == 5) {
            if (clickImeActionParam == null) {
                clickImeActionParam = new WorkflowActivity.ActivityArg();
                clickImeActionParam.indices = new int[]{22};
                clickImeActionParam.editable = false;
                clickImeActionParam.showLabel = false;
                clickImeActionParam.name = ResourceUtil.getString(StringResources.click_ime_action);
                clickImeActionParam.count = type;
            }
            return clickImeActionParam;
        } else if (type == 6) {
            if (screenViewIdParam == null) {
                screenViewIdParam = new WorkflowActivity.ActivityArg();
                screenViewIdParam.indices = new int[]{1};
                screenViewIdParam.name = ResourceUtil.getString(StringResources.screen_view_id);
                screenViewIdParam.count = type;
            }
            return screenViewIdParam;
        }
        // Code 7 sits outside the else-if chain, but since every earlier branch returns, the
        // outcome is the same as one more else-if.
        if (type == 7) {
            if (actionLongPressParam == null) {
                actionLongPressParam = new WorkflowActivity.ActivityArg();
                actionLongPressParam.indices = new int[]{22};
                actionLongPressParam.editable = false;
                actionLongPressParam.showLabel = false;
                actionLongPressParam.name = ResourceUtil.getString(StringResources.action_long_press);
                actionLongPressParam.count = type;
            }
            return actionLongPressParam;
        }
        return null;
    }


    /**
     * Icon per action type: 3 gets the apps icon, 4 and 5 share the layer icon, and every other
     * value, including unknown ones, gets the click icon.
     */
    public static int getIconRes(int actionType) {
        if (actionType == 3)
            return R.drawable.foo_apps;
        else if (actionType == 4 || actionType == 5) {
            return R.drawable.foo_task_layer;
        }
        return R.drawable.foo_click;
    }

    /**
     * Localized display name for an identifier. Identifiers 10 and 13 join two strings with
     * StoragePaths.separator. Identifiers without a branch, such as 2, return null, which getLabel
     * and the log lines in createController then receive.
     */
    public static String getActionName(int actionId) {
        if (actionId == 0) {
            return ResourceUtil.getString(StringResources.record_action);
        } else if (actionId == 6) {
            return ResourceUtil.getString(StringResources.task_screen_op_find_and_click);
        } else if (actionId == 10) {
            return ResourceUtil.getString(StringResources.action_input) + StoragePaths.separator + ResourceUtil.getString(StringResources.txt);
        } else if (actionId == 11) {
            return ResourceUtil.getString(StringResources.custom_gesture);
        } else if (actionId == 7) {
            return ResourceUtil.getString(StringResources.message_screen_on);
        } else if (actionId == 8) {
            return ResourceUtil.getString(StringResources.message_screen_off);
        } else if (actionId == 9) {
            return ResourceUtil.getString(StringResources.task_get_screen_text);
        } else if (actionId == 12) {
            return ResourceUtil.getString(StringResources.task_get_screen_layout);
        } else if (actionId == 3) {
            return ResourceUtil.getString(StringResources.task_screen_op_forceclose_app);
        } else if (actionId == 1) {
            return ResourceUtil.getString(StringResources.wf_screen_op_wechat_share);
        } else if (actionId == 4) {
            return ResourceUtil.getString(StringResources.task_screen_op_open_mask_view);
        } else if (actionId == 5) {
            return ResourceUtil.getString(StringResources.task_screen_op_close_mask_view);
        }else if (actionId == 13) {
            return ResourceUtil.getString(StringResources.action_get)+StoragePaths.separator+ResourceUtil.getString(StringResources.screen_view_id);
        }
        return null;
    }

    /**
     * Reads fields back from the keys written by save. Missing ids default to 0, and missing
     * argument bundles leave actionArg and actionArg2 at their current values. The dynArgs checks
     * below see dynArgs as left by super.restore, which is why super.restore runs first.
     */
    @Override
    public void restore(BinaryBundle b) {
        super.restore(b);

        actionId = (int) b.get("wf_screenop_action_id", 0);
        subActionId = (int) b.get("wf_screenop_sub_action_id", 0);
        // Arguments are stored as nested bundles and rebuilt through WfData.createFromData. A null
        // bundle means save had nothing to write.
        BinaryBundle wfData = (BinaryBundle) b.get("wf_screenop_action_arg", null);
        if (wfData != null)
            actionArg = WfData.createFromData(wfData);
        wfData = (BinaryBundle) b.get("wf_screenop_action_arg2", null);
        if (wfData != null)
            actionArg2 = WfData.createFromData(wfData);

        // Move a stored second argument into the dynamic argument list
        if (actionId == 0 && dynArgs == null && actionArg2 != null) {
            dynArgs = new ArrayList<>();
            dynArgs.add(actionArg2);
            actionArg2 = null;
        } else if (actionId == 6 && dynArgs == null && actionArg2 != null) {
            dynArgs = new ArrayList<>();
            dynArgs.add(actionArg2);
            actionArg2 = null;

            dynArgTypes = new ArrayList<>();
            dynArgTypes.add(2);
        }

        // One signed byte per type code, widened back to int. The codes in use (0 to 7) fit in a
        // byte, so the values written by save come back unchanged. An empty or missing array
        // leaves dynArgTypes as set above.
        byte[] ba = (byte[]) b.get("wf_screenop_action_dyn_arg_types", null);
        if (ba != null && ba.length > 0) {
            dynArgTypes = new ArrayList<>();
            for (int i = 0; i < ba.length; i++) {
                dynArgTypes.add((int) ba[i]);
            }
        }

    }

    /**
     * Returns the single-element list [4] only for action 8 on Android versions below P; every
     * other case returns null.
     */
    @Override
    public List getChildren() {
        if (actionId == 8 && AndroidVersion.getSdkInt() < Build.VERSION_CODES.P) {
            List children = new ArrayList();
            children.add(4);
            return children;
        }
        return null;
    }

    /**
     * Mirror of restore using the same keys. Null arguments are not written, so a later restore
     * leaves those fields at their defaults. The type codes are written only when the list is
     * non-empty.
     */
    @Override
    public void save(BinaryBundle b) {
        super.save(b);
        b.putInt("wf_screenop_action_id", actionId);
        b.putInt("wf_screenop_sub_action_id", subActionId);
        if (actionArg != null) {
            BinaryBundle data = new BinaryBundle();
            actionArg.storeTo(data);
            b.putObject("wf_screenop_action_arg", data);
        }

        if (actionArg2 != null) {
            BinaryBundle data = new BinaryBundle();
            actionArg2.storeTo(data);
            b.putObject("wf_screenop_action_arg2", data);
        }

        if (dynArgTypes != null && dynArgTypes.size() > 0) {
            byte[] ba = new byte[dynArgTypes.size()];
            for (int i = 0; i < dynArgTypes.size(); i++) {
                // Unboxes each Integer and narrows it to a byte. This is lossless for codes from
                // -128 to 127, which covers every code getParamDesc knows.
                ba[i] = (byte) (int) (Integer) dynArgTypes.get(i);
            }
            b.putByteArray("wf_screenop_action_dyn_arg_types", ba);
        }
    }

    /**
     * Stores an edited argument. For actions 0, 10, 6 and 11, an index above 0 addresses
     * dynArgs[index-1]. An index at or beyond the end appends instead: index 5 with two entries
     * lands at position 2, not 4. Appending adds nothing to dynArgTypes, because the two lists
     * grow together in onPrepare. For a slot typed 4 (location), raw input becomes a ScreenPos
     * that records the current screen size. If the input fails to parse, a format-error toast is
     * shown and the old value is kept.
     */
    @Override
    public void setArg(int index, WfData data) {
        if (index > 0 && (actionId == 0 || actionId == 10
                || actionId == 6 || actionId == 11)) {
            --index;
            if (dynArgs == null)
                dynArgs = new ArrayList<>();
            if (index >= dynArgs.size()) {
                dynArgs.add(data);
            } else if (dynArgTypes != null && ((int) dynArgTypes.get(index)) == 4) {
                // Data that is already a reference or a ScreenPos is stored directly, and so is
                // null, which clears the slot.
                if (data == null || data instanceof DataRef || data instanceof ScreenPos) {
                    dynArgs.set(index, data);
                } else if (data instanceof ListValue) {
                    ListValue listValue = (ListValue) data;
                    // A list with fewer than two items cannot give x and y. A list whose first or
                    // second item is a DataRef is kept as is, to be resolved at run time. Other
                    // lists fall through to the range parse below.
                    if (listValue.itemCount() < 2) {
                        ToastUtils.show(StringResources.format_error, Toast.LENGTH_LONG);
                        return;
                    }
                    WfData item1 = listValue.getItem(0);
                    WfData item2 = listValue.getItem(1);
                    if ((item1 instanceof DataRef) || (item2 instanceof DataRef)) {
                        dynArgs.set(index, data);
                        return;
                    }
                }

                // Example: parsed values 100 and 200 on a 1080×2340 screen give ScreenPos x=100,
                // y=200, screenW=1080, screenH=2340. createController later scales this by the
                // screen size at run time.
                LongValue[] ranges = TaskUtils.parseRangePair(null, data, false);
                if (ranges == null) {
                    ToastUtils.show(StringResources.format_error, Toast.LENGTH_LONG);
                    return;
                }
                ScreenPos pos = new ScreenPos();
                pos.x = (int) ranges[0].value;
                pos.y = (int) ranges[1].value;
                Point point = FooApp.WebWidgetHelper.getScreenSize(false);
                pos.screenW = point.x;
                pos.screenH = point.y;

                dynArgs.set(index, pos);
            } else {
                dynArgs.set(index, data);
            }
            return;
        } else if (index == 0 && actionId == 13) {
            if (data == null || data instanceof DataRef || data instanceof ScreenPos || data instanceof EmptyValue || data instanceof SettingDefaultItem) {
                actionArg = data;
            } else if (data instanceof ListValue) {
                ListValue listValue = (ListValue) data;
                if (listValue.itemCount() < 2) {
                    ToastUtils.show(StringResources.format_error, Toast.LENGTH_LONG);
                    return;
                }
                WfData item1 = listValue.getItem(0);
                WfData item2 = listValue.getItem(1);
                if ((item1 instanceof DataRef) || (item2 instanceof DataRef)) {
                    actionArg = data;
                    return;
                }
            }
            LongValue[] ranges = TaskUtils.parseRangePair(null, data, false);
            if (ranges == null) {
                ToastUtils.show(StringResources.format_error, Toast.LENGTH_LONG);
                return;
            }
            ScreenPos pos = new ScreenPos();
            pos.x = (int) ranges[0].value;
            pos.y = (int) ranges[1].value;
            Point point = FooApp.WebWidgetHelper.getScreenSize(false);
            pos.screenW = point.x;
            pos.screenH = point.y;

            actionArg = pos;
            return;
        }
        // For other actions, index 0 sets actionArg and index 1 sets actionArg2; any higher index
        // is ignored. For action 3, the AppItem's activity is cleared on the passed object itself,
        // and createController for this action reads only the package from it.
        if (index == 0) {
            actionArg = data;
            if (actionId == 3 && (data instanceof AppItem)) {
                ((AppItem) data).activity = null;
            }
        } else if (index == 1) {
            actionArg2 = data;
        }
    }

    /**
     * Drops either fixed argument when TaskUtils.remapIds reports failure. The superclass remap
     * runs afterwards.
     */
    @Override
    public void remapArgs(Workflow workflow, SparseIntArray map) {
        if (!TaskUtils.remapIds(actionArg, workflow, map))
            actionArg = null;
        if (!TaskUtils.remapIds(actionArg2, workflow, map))
            actionArg2 = null;
        super.remapArgs(workflow, map);
    }

    /**
     * Called with a type code when an optional argument is added. For actions 10 and 6, it appends
     * a default value and the code together. Timeout (2) defaults to 3000, IME click (5) and long
     * press (7) default to a BoolItem true with mode 1, and every other code gets null. For
     * actions 0 and 11, it appends an empty slot for another text or gesture. Every other action
     * is left unchanged.
     */
    @Override
    public void onPrepare(int type) {
        int action = actionId;
        if (action != 0 && action != 11) {
            if ((action != 10) && action != 6)
                return;

            WfData defaultValue = null;
            // When dynArgTypes is null, dynArgs is replaced with a new empty list as well. Both
            // lists then start from zero and keep the same length after the two adds below.
            if (dynArgTypes == null) {
                dynArgs = new ArrayList<>();
                dynArgTypes = new ArrayList<>();
            }

            // Default value for the newly added optional argument
            if (type == 2) {
                defaultValue = new LongValue(3000);
            } else if (type == 5) {
                defaultValue = new BoolItem(true);
                ((BoolItem) defaultValue).mode = 1;
            } else if (type == 7) {
                defaultValue = new BoolItem(true);
                ((BoolItem) defaultValue).mode = 1;
            }
            dynArgs.add(defaultValue);
            dynArgTypes.add(type);
            return;
        }
        if (dynArgs == null)
            dynArgs = new ArrayList<>();
        dynArgs.add(null);
    }

    /**
     * Actions 0 and 11 always return true. Action 10 returns true while it holds fewer than 4
     * optional arguments, and action 6 while it holds fewer than 5, which is the number of codes
     * each offers. For example, action 10 with dynArgs of size 4 returns false. Every other action
     * returns false.
     */
    @Override
    public boolean isRunnable() {
        int action = actionId;
        if (action != 0 && action != 11) {
            if (action == 10) {
                return dynArgs == null || dynArgs.size() < inputArgTypes.length;
            }
            if (actionId == 6) {
                return dynArgs == null || dynArgs.size() < findClickArgTypes.length;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Index 0 is accepted only for action 11 when it has at least one extra gesture. In that case
     * onResult promotes the first extra gesture into actionArg. Any index above 0 is accepted for
     * actions 0, 10, 11 and 6.
     */
    @Override
    public boolean accepts(int index) {
        int action = actionId;
        if ((action == 0 || action == 10
                || action == 11 || action == 6) && index > 0)
            return true;
        else if (action == 11 && dynArgs != null && dynArgs.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Only action 3 gets the apps bitmap; every other action gets the click bitmap. The theme
     * color is always looked up with the click drawable.
     */
    @Override
    public WorkflowActivity.Thumbnail createCache() {
        Bitmap b = null;
        if (actionId == 3)
            b = ResourceUtil.getBitmap(R.drawable.foo_apps);
        else
            b = ResourceUtil.getBitmap(R.drawable.foo_click);
        Thumbnail ret = new Thumbnail(getActionName(actionId), b, ThemeColorMap.getThemeColor(R.drawable.foo_click));
        ret.y = actionId;
        return ret;
    }

    /**
     * For an accepted index above 0, it removes dynArgs[index-1] and the type code at the same
     * position, so later arguments and their codes move down together. Each list is bounds-checked
     * on its own. For action 11 at index 0, the first extra gesture replaces actionArg and is
     * taken out of dynArgs.
     */
    @Override
    public void onResult(int index) {
        int action = actionId;
        if ((action == 0 || action == 10
                || action == 11 || action == 6) && index > 0) {
            if (dynArgs != null) {
                int i = index - 1;
                if (i >= 0 && i < dynArgs.size())
                    dynArgs.remove(i);
                if (dynArgTypes != null && i >= 0 && i < dynArgTypes.size()) {
                    dynArgTypes.remove(i);
                }
            }
        } else if (action == 11 && dynArgs != null && dynArgs.size() > 0) {
            actionArg = (WfData) dynArgs.get(0);
            dynArgs.remove(0);
        }
    }

    /**
     * Runs the selected operation and blocks on process.awaitSignal where an asynchronous helper
     * call is involved. The returned StartNode carries a payload only for actions 6, 9, 10, 12 and
     * 13. An early return from inside the try still runs the logging in the finally block.
     */
    @Override
    public EventEntry createController(final ProcessInstance process, final Event event) {
        final EventEntry result = new StartNode();
        final Workflow flow = TaskUtils.getRootNode(process);


        if (flow.logActivity)
            TaskUtils.appendLog(flow, "execute: " + getActionName(actionId));

        try {
            if (actionId == 0) {
                // The signal number is read before the asynchronous call starts, so the callback
                // signals exactly the number awaitSignal waits on below, even if the reply arrives
                // first.
                final int signal = process.getSignalCounter();

                if (actionArg instanceof ScreenInput) {
                    List list = null;
                    // Each extra argument is resolved at run time. Text contributes its raw text
                    // and any other value contributes getName(), while a value that resolves to
                    // null is skipped, so the list can be shorter than dynArgs. The list stays
                    // null when there are no extras.
                    if (dynArgs != null && dynArgs.size() > 0) {
                        list = new ArrayList();

                        for (int i = 0; i < dynArgs.size(); ++i) {
                            WfData param = TaskUtils.resolveData(process, (WfData) dynArgs.get(i), false);
                            if (param != null) {
                                if (param instanceof Text)
                                    list.add(((Text) param).text);
                                else
                                    list.add(param.getName());
                            }
                        }
                    }

                    FooApp.WebWidgetHelper.executeCommand(((ScreenInput) actionArg).actionSet, list, new DataCallback() {
                        @Override
                        public void onData(Object key, Object value) {
                            process.signal(signal);
                        }
                    });
                }

                if (actionArg instanceof ScreenInput)
                    process.awaitSignal(signal, -1);

                // The 500 ms pause runs after every action-0 run, including when actionArg is not
                // a ScreenInput and nothing was executed.
                AndroidUtils.sleepMillis(500);
                return result;
            } else if (actionId == 3) {
                // The app is given either as an AppItem, whose pkg is used, or as any value whose
                // name is the package. A package with no entry in AppCache shows a "not found"
                // toast and returns without a payload. A null resolved value skips everything.
                WfData wfData = TaskUtils.resolveData(process, actionArg, true);
                if (wfData != null) {
                    String pkg = null;
                    if (wfData instanceof AppItem)
                        pkg = ((AppItem) wfData).pkg;
                    else
                        pkg = wfData.getName();

                    if (AppCache.findItemByKeyPrefix(pkg) == null) {
                        ToastUtils.show(pkg + " " + ResourceUtil.getString(StringResources.not_found), Toast.LENGTH_LONG);
                        return result;
                    }

                    // refreshFloatingView is called before the helper receives the package, and
                    // the step waits until the helper's callback signals.
                    final int signal = process.getSignalCounter();
                    AndroidUtils.refreshFloatingView();
                    FooApp.WebWidgetHelper.openFolder(pkg, new DataCallback() {
                        @Override
                        public void onData(Object key, Object value) {
                            process.signal(signal);
                        }
                    });

                    process.awaitSignal(signal, -1);
                }
                return result;
            } else if (actionId == 4) {
                // Reuses an existing mask from the process's named data, or builds one from the
                // loading layout on a light gray background. Its PayloadItem callback removes the
                // view, reposting itself to the main handler when called from another thread,
                // because window changes run on the main thread. Action 5 and the timeout runnable
                // both use this callback.
                WfData screenViewData = process.getNamedData("wfScreenMaskView");
                if (screenViewData == null || (!(screenViewData instanceof PayloadItem))) {
                    View view = LayoutInflater.from(FooApp.context).inflate(R.layout.loading_progress, null);
                    view.setBackgroundColor(0xffeeeeee);
                    PayloadItem payloadItem = new PayloadItem(view);
                    payloadItem.callback = new Runnable() {
                        @Override
                        public void run() {
                            if (AndroidUtils.isMainThread()) {
                                WindowManager windowManager = (WindowManager) FooApp.context.getSystemService("window");
                                AndroidUtils.removeViewImmediateSafe(windowManager, view);
                            } else {
                                FooApp.mainHandler.post(this);
                            }
                        }
                    };
                    process.putNamedData("wfScreenMaskView", payloadItem);
                }

                // The argument is resolved on the workflow thread before posting. A LongValue
                // becomes an automatic close delay in milliseconds. Any other value leaves the
                // mask up until action 5 runs.
                final WfData data = TaskUtils.resolveData(process, actionArg, false);
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Re-read on the main thread, because action 5 can remove the entry
                        // between posting and running. In that case nothing is shown.
                        WfData screenViewData = process.getNamedData("wfScreenMaskView");
                        if (screenViewData == null)
                            return;
                        WindowManager windowManager = (WindowManager) FooApp.context.getSystemService("window");

                        AndroidUtils.addViewToWindow(windowManager, (View) ((PayloadItem) screenViewData).payload, new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.MATCH_PARENT,
                                AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),
                                66328,
                                -2));

                        if (data instanceof LongValue) {
                            int timeout = (int) ((LongValue) data).value;
                            FooApp.mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // removeNamedData makes the close happen once: if action 5
                                    // already took the entry, this timer finds nothing and does
                                    // nothing.
                                    WfData maskData = process.removeNamedData("wfScreenMaskView");
                                    if (maskData != null && maskData instanceof PayloadItem) {
                                        ((PayloadItem) maskData).callback.run();
                                    }
                                }
                            }, timeout);
                        }
                    }
                });
            } else if (actionId == 5) {
                // Closing is posted to the main handler. When no mask entry exists, or the entry
                // is not a PayloadItem, nothing happens.
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        WfData screenViewData = process.removeNamedData("wfScreenMaskView");
                        if (screenViewData != null && (screenViewData instanceof PayloadItem)) {
                            ((PayloadItem) screenViewData).callback.run();
                        }
                    }
                });
            } else if (actionId == 6) {
                // When FooApp.enabled is set, it posts setSelectable(true, true) and then waits on
                // a fresh signal number that no callback here receives. The wait therefore acts as
                // a pause of at most 100 ms before the search starts.
                if (FooApp.enabled) {
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            FooApp.WebWidgetHelper.setSelectable(true, true);
                        }
                    });
                    process.awaitSignal(process.getSignalCounter(), 100);
                }

                WfData dataArg = TaskUtils.resolveData(process, actionArg, true);
                // Optional arguments are found by type code, not by position, so their order in
                // dynArgs does not matter. Absent codes give null, and the defaults below apply.
                WfData locationArg = findArgByKey(dynArgTypes, 4);
                WfData timeoutArg = findArgByKey(dynArgTypes, 2);
                WfData indexArg = findArgByKey(dynArgTypes, 1);
                WfData viewIdArg = findArgByKey(dynArgTypes, 6);

                WfData longPressArg = findArgByKey(dynArgTypes, 7);
                // Only a BoolItem enables long press; null or any other type means a normal click.
                final boolean longPress = longPressArg instanceof BoolItem ? ((BoolItem) longPressArg).value : false;


                // A view id given as a list uses its first item. An empty list stays a ListValue,
                // which yields no view id in the loop below.
                viewIdArg = TaskUtils.resolveData(process, viewIdArg, false);
                if (viewIdArg instanceof ListValue) {
                    ListValue listValue = (ListValue)viewIdArg;
                    if (listValue.itemCount() > 0)
                        viewIdArg = listValue.getItem(0);
                }

                // -1 is passed when no index argument is a LongValue.
                int index = -1;
                if (indexArg instanceof LongValue) {
                    index = (int) ((LongValue) indexArg).value;
                }

                String txt = null;
                // Empty text is passed as null, the same as no text.
                if (dataArg instanceof Text && !AndroidUtils.isEmpty(((Text) dataArg).text)) {
                    txt = ((Text) dataArg).text;
                }

                // Small values are taken as seconds
                long timeout = 1000;
                if (timeoutArg instanceof LongValue) {
                    timeout = ((LongValue) timeoutArg).value;
                    // Example: 5 becomes 5000 ms, and 10 becomes 10000 ms, but 11 stays 11 ms. The
                    // 3000 default from onPrepare is already in milliseconds. With no timeout
                    // argument at all, the step uses 1000 ms.
                    if (timeout <= 10) {
                        timeout *= 1000;
                    }
                }
                int x = -1;
                int y = -1;

                locationArg = TaskUtils.resolveData(process, locationArg, false);
                // A ScreenPos recorded on another screen width is scaled per axis. For example,
                // (540, 1170) recorded at 1080×2340 and run at 720×1560 gives 540*720/1080 = 360
                // and 1170*1560/2340 = 780. Multiplying before dividing keeps the integer result
                // close; the division truncates. Other values are parsed as an x/y pair, and
                // anything unparseable leaves -1, -1.
                if (locationArg instanceof ScreenPos) {
                    Point point2 = FooApp.WebWidgetHelper.getScreenSize(false);
                    if (point2.x != ((ScreenPos) locationArg).screenW) {
                        x = ((ScreenPos) locationArg).x * point2.x / ((ScreenPos) locationArg).screenW;
                        y = ((ScreenPos) locationArg).y * point2.y / ((ScreenPos) locationArg).screenH;
                    } else {
                        x = ((ScreenPos) locationArg).x;
                        y = ((ScreenPos) locationArg).y;
                    }
                } else if (locationArg != null) {
                    LongValue[] tmp = TaskUtils.parseRangePair(process, locationArg, false);
                    if (tmp != null && tmp.length == 2) {
                        x = (int) tmp[0].value;
                        y = (int) tmp[1].value;
                    }
                }

                // Final copies are needed because the anonymous callback below captures them.
                final long duration = timeout;
                final String fxtxt = txt;
                final int fx = x;
                final int fy = y;
                final int fi = index;
                long startTime = System.currentTimeMillis();
                final boolean[] retValue = new boolean[]{false};
                // Retry until found or the timeout has passed
                do {
                    final int signal = process.getSignalCounter();
                    String viewId = null;
                    if (viewIdArg != null) {
                        if (viewIdArg instanceof Screen)
                            viewId = ((Screen)viewIdArg).screenId;
                        else if (viewIdArg instanceof Text)
                            viewId = ((Text)viewIdArg).text;
                    }
                    FooApp.WebWidgetHelper.showNotification(fxtxt, fx, fy, fi, viewId, longPress, new DataCallback() {
                        @Override
                        public void onData(Object key, Object value) {
                            if (value instanceof Text)
                                retValue[0] = Boolean.parseBoolean(((Text) value).text);
                            else if (value instanceof String)
                                retValue[0] = Boolean.parseBoolean((String) value);
                            else
                                retValue[0] = false;
                            if (duration >= 1000)
                                AndroidUtils.sleepMillis(100);
                            process.signal(signal);
                        }
                    });

                    // Each attempt may wait up to the full timeout, and another attempt starts
                    // only while the total elapsed time is under the timeout. The total can
                    // therefore reach almost twice the timeout. For example, with 3000 ms and
                    // replies of "false" every 400 ms, about seven or eight attempts run.
                    process.awaitSignal(signal, timeout);
                    if ((System.currentTimeMillis() - startTime) < timeout && !retValue[0])
                        continue;
                    break;
                } while (true);

                // The payload is a BoolItem holding true when the helper reported success;
                // getDataType returns 2 for this action.
                result.payload = new BoolItem(retValue[0]);
                return result;
            } else if (actionId == 7) {
                // Reuses the wake lock stored under "wfScreenLock", or creates one and stores it
                // with a callback that releases it. Because it is not reference counted, repeated
                // acquires from several action-7 runs are undone by the single release in action
                // 8. Any exception is logged and swallowed, so the step returns normally.
                try {
                    PowerManager.WakeLock wakeLock = null;
                    WfData screenLock = process.getNamedData("wfScreenLock");
                    if (screenLock instanceof PayloadItem) {
                        wakeLock = (PowerManager.WakeLock) ((PayloadItem) screenLock).payload;
                    }
                    if (wakeLock == null) {
                        PowerManager manager = ((PowerManager) FooApp.context.getSystemService("power"));
                        wakeLock = manager.newWakeLock(268435462, "FV");
                        wakeLock.setReferenceCounted(false);
                        PayloadItem payloadItem = new PayloadItem(wakeLock);
                        final PowerManager.WakeLock finalWakeLock = wakeLock;
                        payloadItem.callback = new Runnable() {
                            @Override
                            public void run() {
                                finalWakeLock.release();
                            }
                        };

                        process.putNamedData("wfScreenLock", payloadItem);
                    }

                    LogUtil.logError("EEE", "acquire screen lock");
                    wakeLock.acquire();
                } catch (Exception e) {
                    LogUtil.logErrorThrowable("EEE", "turn on screen exception", e);
                }
            } else if (actionId == 8) {
                // The stored wake lock is removed and released first, so a later action 7 creates
                // a new one.
                WfData screenLock = process.removeNamedData("wfScreenLock");
                if (screenLock instanceof PayloadItem) {
                    ((PayloadItem) screenLock).callback.run();
                }

                final boolean[] retValue = new boolean[]{false};
                final int signal = process.getSignalCounter();
                // The process waits for the permission answer. If it is refused, the step returns
                // without locking; on MIUI devices it also shows a toast naming the device admin
                // requirement.
                PermissionManager.getInstance().requestPermission(4, process.getDefinition().name, FooApp.uiCreator, new PermissionManager.ResultCallback2() {
                    @Override
                    public void onResult(boolean success) {
                        retValue[0] = success;
                        process.signal(signal);
                        if (!success) {
                            if (DeviceUtils.isMiui())
                                ToastUtils.show(ResourceUtil.getFormattedString(StringResources.perms_need_hint, ResourceUtil.getString(StringResources.message_screen_off)) + ": " + ResourceUtil.getString(StringResources.device_admin), Toast.LENGTH_LONG);
                        }
                    }
                });
                process.awaitSignal(signal, -1);
                if (!retValue[0]) {
                    return result;
                }

                // DevicePolicyManager.lockNow requires an active device admin, so the lock happens
                // only when FooDeviceAdminReceiver is active. Otherwise the step ends without
                // locking.
                DevicePolicyManager dpm = (DevicePolicyManager) FooApp.context.getSystemService("device_policy");
                if (dpm.isAdminActive(new ComponentName(FooApp.context, FooDeviceAdminReceiver.class))) {
                    dpm.lockNow();
                }
            } else if (actionId == 9) {
                // Unlike action 6, this step does not pause after posting setSelectable. The
                // helper's reply becomes the payload. If no reply comes within 10000 ms, the
                // payload stays null.
                if (FooApp.enabled) {
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            FooApp.WebWidgetHelper.setSelectable(true, true);
                        }
                    });
                }
                final int signal = process.getSignalCounter();
                FooApp.WebWidgetHelper.onItemRefresh(new DataCallback() {
                    @Override
                    public void onData(Object key, Object value) {
                        result.payload = (WfData) value;
                        process.signal(signal);
                    }
                });

                process.awaitSignal(signal, 10000);
            } else if (actionId == 12) {
                // Same pattern as action 9, but through runScreenAction with -1, -1 as the
                // position. Action 13 passes a real position to the same call.
                if (FooApp.enabled) {
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            FooApp.WebWidgetHelper.setSelectable(true, true);
                        }
                    });
                }
                final int signal = process.getSignalCounter();
                FooApp.WebWidgetHelper.runScreenAction(-1, -1, new DataCallback() {
                    @Override
                    public void onData(Object key, Object value) {
                        result.payload = (WfData) value;
                        process.signal(signal);
                    }
                });

                process.awaitSignal(signal, 10000);
            } else if (actionId == 11) {
                // Collects actionArg first and then each extra gesture, in order, into one
                // ActionList, skipping entries that are not gestures. Nothing is executed when the
                // list ends up empty. Otherwise the step waits up to 10000 ms for completion and
                // then pauses 500 ms.
                ActionList actionList = new ActionList();
                appendScreenGesture(process, actionList, actionArg);

                if (dynArgs != null) {
                    for (int i = 0; i < dynArgs.size(); ++i) {
                        appendScreenGesture(process, actionList, (WfData) dynArgs.get(i));
                    }
                }

                if (actionList.actions != null && actionList.actions.size() > 0) {
                    final int signal = process.getSignalCounter();
                    FooApp.WebWidgetHelper.executeCommand(actionList, null, new DataCallback() {
                        @Override
                        public void onData(Object key, Object value) {
                            process.signal(signal);
                        }
                    });

                    process.awaitSignal(signal, 10000);
                    AndroidUtils.sleepMillis(500);
                }
            } else if (actionId == 10) {
                // The location is computed exactly as in action 6. The other options are read by
                // walking dynArgTypes. Defaults are timeout 3000, index 0 and IME click on. Unlike
                // action 6, the timeout here is always taken as milliseconds, so a value of 5
                // means 5 ms.
                WfData data = TaskUtils.resolveData(process, actionArg, true);
                WfData locationArg = TaskUtils.resolveData(process, findArgByKey(dynArgTypes, 4), false);

                int x = -1;
                int y = -1;
                if (locationArg instanceof ScreenPos) {
                    Point point = FooApp.WebWidgetHelper.getScreenSize(false);
                    if (point.x != ((ScreenPos) locationArg).screenW) {
                        x = ((ScreenPos) locationArg).x * point.x / ((ScreenPos) locationArg).screenW;
                        y = ((ScreenPos) locationArg).y * point.y / ((ScreenPos) locationArg).screenH;
                    } else {
                        x = ((ScreenPos) locationArg).x;
                        y = ((ScreenPos) locationArg).y;
                    }
                } else if (locationArg != null) {
                    LongValue[] tmp = TaskUtils.parseRangePair(process, locationArg, false);
                    if (tmp != null && tmp.length == 2) {
                        x = (int) tmp[0].value;
                        y = (int) tmp[1].value;
                    }
                }

                int timeout = 3000;
                int index = 0;
                boolean clickIme = true;
                if (dynArgTypes != null && dynArgTypes.size() > 0) {
                    for (int i = 0; i < dynArgTypes.size(); ++i) {
                        WfData param = getDynArg(i);
                        // Only a LongValue is read for index (1) and timeout (2), and only a
                        // BoolItem for IME click (5). A value of another type under those codes
                        // leaves the default.
                        if (param instanceof LongValue) {
                            if ((int) dynArgTypes.get(i) == 1) {
                                index = (int) ((LongValue) param).value;
                            } else if ((int) dynArgTypes.get(i) == 2) {
                                timeout = (int) ((LongValue) param).value;
                            }
                        } else if ((param instanceof BoolItem) && ((int) dynArgTypes.get(i) == 5)) {
                            clickIme = ((BoolItem) param).value;
                        }
                    }
                }

                String txt = null;
                if (data instanceof Text) {
                    txt = ((Text) data).text;
                }

                // With no text to type and no IME click, there is nothing to do, so the step
                // reports success without calling the helper.
                if (AndroidUtils.isEmpty(txt) && !clickIme) {
                    result.payload = new BoolItem(true);
                    return result;
                }

                long duration = timeout;
                long startTime = System.currentTimeMillis();
                final boolean[] retValue = new boolean[]{false};
                // Retry until the input succeeds, the timeout passes or the process has finished
                do {
                    // As in action 6, each attempt uses a new signal number. The callback sleeps
                    // 200 ms before signaling, and an attempt may wait up to the full duration.
                    final int signal = process.getSignalCounter();

                    FooApp.WebWidgetHelper.addFileEntry(txt, x, y, index, clickIme, new DataCallback() {
                        @Override
                        public void onData(Object key, Object value) {
                            if (value instanceof Text)
                                retValue[0] = Boolean.parseBoolean(((Text) value).text);
                            else if (value instanceof String)
                                retValue[0] = Boolean.parseBoolean((String) value);
                            else
                                retValue[0] = false;
                            AndroidUtils.sleepMillis(200);
                            process.signal(signal);
                        }
                    });

                    process.awaitSignal(signal, duration);
                    if ((System.currentTimeMillis() - startTime) < timeout && !retValue[0] && WorkflowManager.getInstance().getProcessStatus(process) != 3)
                        continue;
                    break;
                } while (true);

                result.payload = new BoolItem(retValue[0]);
                return result;
            } else if (actionId == 13) {
                // The position is derived as in action 6, with the same scaling for a ScreenPos.
                // Anything that is neither a ScreenPos nor a parseable pair leaves -1, -1, the
                // values action 12 sends. The helper's reply becomes the payload, and the step
                // waits up to 10000 ms for it.
                WfData data = TaskUtils.resolveData(process, actionArg, true);

                int x = -1;
                int y = -1;
                if (data instanceof ScreenPos) {
                    Point point = FooApp.WebWidgetHelper.getScreenSize(false);
                    if (point.x != ((ScreenPos) data).screenW) {
                        x = ((ScreenPos) data).x * point.x / ((ScreenPos) data).screenW;
                        y = ((ScreenPos) data).y * point.y / ((ScreenPos) data).screenH;
                    } else {
                        x = ((ScreenPos) data).x;
                        y = ((ScreenPos) data).y;
                    }
                } else if (data != null) {
                    LongValue[] tmp = TaskUtils.parseRangePair(process, data, false);
                    if (tmp != null && tmp.length == 2) {
                        x = (int) tmp[0].value;
                        y = (int) tmp[1].value;
                    }
                }


                final int signal = process.getSignalCounter();
                FooApp.WebWidgetHelper.runScreenAction(x, y, new DataCallback() {
                    @Override
                    public void onData(Object key, Object value) {
                        result.payload = (WfData) value;
                        process.signal(signal);
                    }
                });

                process.awaitSignal(signal, 10000);
            }
        } finally {
            // Runs on every exit, including early returns and exceptions. The log line records the
            // payload's name, or "null" when there is none.
            if (flow.logActivity) {
                TaskUtils.appendLog(flow, getActionName(actionId) + " execution end, return:" + (result.payload != null ? result.payload.getName() : "null"));
            }
        }

        // Reached by actions 4, 5, 7, 8, 9, 11, 12 and 13, which do not return inside their own
        // branch.
        return result;
    }

    /**
     * The label is cached from getActionName on first use. When the name is null, label stays null
     * and is looked up again on the next call. The final value comes from super.getLabel.
     */
    @Override
    public String getLabel() {
        if (label != null)
            return label;
        label = getActionName(actionId);
        return super.getLabel();
    }


    /**
     * Returns descriptors for the optional arguments of actions 10 and 6 that are not yet in
     * dynArgs, in the order of the offered array. For example, action 10 with dynArgTypes [2]
     * offers location, index and IME click. The static list is cleared on each call.
     */
    @Override
    public List getSubItems() {
        if (!(actionId == 10 || actionId == 6))
            return null;

        if (selectedParams == null)
            selectedParams = new ArrayList();
        selectedParams.clear();

        // Offer only the optional arguments that are not added yet
        int[] argTypes = actionId == 10 ? inputArgTypes : findClickArgTypes;
        // Works on a copy because entries are overwritten with -1 to mark codes already in use;
        // the shared constant arrays stay unchanged.
        int[] freeArgTypes = new int[argTypes.length];
        System.arraycopy(argTypes, 0, freeArgTypes, 0, argTypes.length);

        for (int i = 0; i < freeArgTypes.length; ++i) {
            if (dynArgTypes != null) {
                for (int j = 0; j < dynArgTypes.size(); ++j) {
                    if (freeArgTypes[i] == (int) dynArgTypes.get(j)) {
                        freeArgTypes[i] = -1;
                        break;
                    }
                }
            }
            if (freeArgTypes[i] == -1)
                continue;

            selectedParams.add(getParamDesc(freeArgTypes[i]));
        }
        return selectedParams;
    }

    /**
     * Result data type per action: 9, 12 and 13 return 11, action 6 returns 2, and every other
     * action returns 0.
     */
    @Override
    public int getDataType() {
        if (actionId == 9 || actionId == 12) {
            return 11;
        } else if (actionId == 6) {
            return 2;
        } else if (actionId == 13) {
            return 11;
        }
        return 0;
    }

    /**
     * Read counterpart of setArg with the same index mapping. For actions 0, 10, 6 and 11, an
     * index above 0 reads dynArgs[index-1], or null when beyond the end. Otherwise index 0 gives
     * actionArg, index 1 gives actionArg2, and anything else gives null.
     */
    @Override
    public WfData createArg(int index) {
        if (index > 0 && (actionId == 0 || actionId == 10
                || actionId == 6 || actionId == 11)) {
            int i = index - 1;
            if (dynArgs != null && i < dynArgs.size())
                return (WfData) dynArgs.get(i);
            return null;
        } else if (index == 0)
            return actionArg;
        else if (index == 1)
            return actionArg2;
        else
            return null;
    }

    /**
     * Builds the argument descriptor list for the editor, in the same index order setArg and
     * createArg use. Most lists are built once and shared through static fields. For actions 10, 6
     * and 11, the lists are rebuilt from the current extras. Actions with no branch, and action 0
     * with a sub action other than 0, 1 or 2, return null.
     */
    @Override
    public List getItems() {
        if (actionId == 3) {
            if (appPluginParams == null) {
                appPluginParams = new ArrayList(1);

                WorkflowActivity.ActivityArg arg = new WorkflowActivity.ActivityArg();
                arg.indices = new int[]{5};
                arg.name = ResourceUtil.getString(StringResources.app_plugin_name);
                appPluginParams.add(arg);
            }
            return appPluginParams;
        } else if (actionId == 0) {
            if (subActionId == 0) {
                if (inputParamsDefault == null) {
                    inputParamsDefault = new ArrayList(1);
                    WorkflowActivity.ActivityArg arg = new WorkflowActivity.ActivityArg();
                    arg.indices = new int[]{18};
                    arg.showLabel = false;
                    arg.editable = false;
                    arg.fixed = false;
                    arg.name = ResourceUtil.getString(StringResources.action_input) + " " + ResourceUtil.getString(StringResources.action);
                    inputParamsDefault.add(arg);
                }

                // With no extras, the shared default list is returned, so the per-instance
                // paramList is only needed once text slots exist.
                if (dynArgs == null || dynArgs.size() == 0)
                    return inputParamsDefault;

                if (paramList == null) {
                    paramList = new ArrayList();
                }

                // Rebuilt only when the count changes, since every text slot is described the same
                // way. Example: two texts need 1 + 2 = 3 descriptors.
                if (paramList.size() != (dynArgs.size() + 1)) {
                    paramList.clear();
                    paramList.addAll(inputParamsDefault);

                    for (int i = 0; i < dynArgs.size(); ++i) {
                        WorkflowActivity.ActivityArg arg = new WorkflowActivity.ActivityArg();
                        arg.indices = new int[]{1};
                        arg.name = ResourceUtil.getString(StringResources.txt);
                        arg.fixed = true;
                        paramList.add(arg);
                    }
                }
                return paramList;
            } else if (subActionId == 1) {
                // Sub action 1 always shows two slots: the input action and a contact.
                if (contactParams == null) {
                    contactParams = new ArrayList(2);

                    WorkflowActivity.ActivityArg arg = new WorkflowActivity.ActivityArg();
                    arg.indices = new int[]{18};
                    arg.showLabel = false;
                    arg.editable = false;
                    arg.fixed = false;
                    arg.name = ResourceUtil.getString(StringResources.action_input) + " " + ResourceUtil.getString(StringResources.action);
                    contactParams.add(arg);

                    arg = new WorkflowActivity.ActivityArg();
                    arg.indices = new int[]{1};
                    arg.fixed = true;
                    arg.name = ResourceUtil.getString(StringResources.wf_contact);
                    contactParams.add(arg);
                }

                return contactParams;
            } else if (subActionId == 2) {
                if (inputParams == null) {
                    inputParams = new ArrayList(1);
                    WorkflowActivity.ActivityArg arg = new WorkflowActivity.ActivityArg();
                    arg.indices = new int[]{18};
                    arg.showLabel = false;
                    arg.editable = false;
                    arg.fixed = false;
                    arg.name = ResourceUtil.getString(StringResources.action_input) + " " + ResourceUtil.getString(StringResources.action);
                    inputParams.add(arg);
                }
                return inputParams;
            }
        } else if (actionId == 10
                || actionId == 6) {
            if (screenOpParams == null)
                screenOpParams = new ArrayList(5);
            screenOpParams.clear();

            // Slot 0 is the text argument, followed by one descriptor per type code in dynArgTypes
            // order, so descriptor i+1 matches dynArgs[i]. An unknown code adds a null entry.
            screenOpParams.add(getParamDesc(0));
            if (dynArgTypes != null) {
                for (int i = 0; i < dynArgTypes.size(); ++i) {
                    WorkflowActivity.ActivityArg arg = getParamDesc((int) dynArgTypes.get(i));
                    screenOpParams.add(arg);
                }
            }
            return screenOpParams;
        } else if (actionId == 11) {
            if (gestureParams == null)
                gestureParams = new ArrayList(1);

            // One descriptor for actionArg plus one per extra gesture. For example, two extras
            // give 3, and the list is rebuilt only when that count changes. The same cached
            // gesture descriptor object fills every position.
            int count = 1 + (dynArgs != null ? dynArgs.size() : 0);
            if (gestureParams.size() == count)
                return gestureParams;
            gestureParams.clear();
            gestureParams.add(getParamDesc(3));

            if (dynArgs != null) {
                for (int i = 0; i < dynArgs.size(); ++i) {
                    WorkflowActivity.ActivityArg arg = getParamDesc(3);
                    gestureParams.add(arg);
                }
            }
            return gestureParams;
        } else if (actionId == 13) {
            if (screenLocationParams == null) {
                screenLocationParams = new ArrayList(1);
                ActivityArg activityArg = new ActivityArg();
                activityArg.indices = new int[]{24, 1, 11};
                // The location label adds the "null by default" text, which matches setArg
                // accepting EmptyValue and SettingDefaultItem for this action.
                activityArg.name = ResourceUtil.getString(StringResources.screen) + StoragePaths.separator + ResourceUtil.getString(StringResources.location)+ResourceUtil.getString(StringResources.comma)+ResourceUtil.getString(StringResources.null_by_default);
                screenLocationParams.add(activityArg);
            }
            return screenLocationParams;
        } else if (actionId == 4) {
            if (timeoutParams == null) {
                timeoutParams = new ArrayList(1);
                ActivityArg activityArg = new ActivityArg();
                // A single timeout in milliseconds. createController for action 4 uses it as the
                // auto-close delay when it resolves to a LongValue.
                activityArg.indices = new int[]{2};
                activityArg.editable = false;
                activityArg.name = ResourceUtil.getString(StringResources.timeout) + " (" + ResourceUtil.getString(StringResources.time_unit_milliseconds) + ")";
                timeoutParams.add(activityArg);
            }
            return timeoutParams;
        }
        return null;
    }
}
