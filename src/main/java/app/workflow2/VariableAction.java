package app.workflow2;

import android.graphics.Bitmap;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ThemeColorMap;

import com.galnono.android.StoragePaths;

import workflow.TaskUtils;

import workflow2.Descriptor;
import workflow2.WfData;
import workflow2.Workflow;
import workflow2.WorkflowActivity;

import workflow3.DataRef;
import workflow3.EmptyValue;
import workflow3.LongValue;
import workflow3.MapValue;
import workflow3.SettingDefaultItem;
import workflow3.Text;

import app.workflow3.Event;
import app.workflow3.EventEntry;
import app.workflow3.ProcessInstance;

import app.nodes.StartNode;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * A workflow step whose behaviour depends on actionId. It can create a named variable (0), write
 * into a create step's value (1), read a value with an optional sub-path (2), or describe a
 * value's type as a map (3). restore and save persist actionId and up to three args. The editor
 * works through setArg, createArg and getItems. Execution goes through createController, which
 * returns a StartNode whose payload holds the result.
 */
public class VariableAction extends WorkflowActivity {
    /**
     * Selects the mode. For any value outside 0 to 3, isRunnable and accepts return false, and
     * getFormat and getItems return null.
     */
    public int actionId;
    /**
     * The meaning of each arg depends on the mode. For create, arg1 is the initial value and arg2
     * the name. For write, arg1 is the input, arg2 the target reference and arg3 the sub-path
     * text. For read, arg1 is the variable and arg2 the path text. For type, arg1 is the value to
     * inspect.
     */
    public WfData arg1 = null;
    public WfData arg2 = null;
    public WfData arg3 = null;

    /**
     * Current value of a create step. Write steps that target this step replace it directly
     * through this public field.
     */
    public WfData resultValue = EmptyValue.instance;

    /**
     * Descriptors keyed by actionId, built lazily by getFormat and shared by every instance.
     */
    static SparseArray<Descriptor> infoCache;
    private static WorkflowActivity.ActivityArg nameParam;
    private static WorkflowActivity.ActivityArg initValueParam;
    private static WorkflowActivity.ActivityArg subExpressParam;
    /**
     * These static lists are shared by all instances, and getItems edits them in place on each
     * call. A returned list therefore reflects the args of the most recent caller and should not
     * be kept.
     */
    private static List<ActivityArg> setParams;
    private static List<ActivityArg> readParams;
    private static List<ActivityArg> typeParams;
    private static List<ActivityArg> createParams;
    /**
     * Maps a variable name to the activityId of the create step that declared it. Entries are
     * added in restore and never removed here, and a later step with the same name overwrites the
     * earlier entry.
     */
    public static HashMap<String, Integer> variableMap = new HashMap<>();

    // actionId: 0 create, 1 write, 2 read, 3 type
    public VariableAction(int id) {
        super(id,16);
    }

    /**
     * Every mode uses the same icon.
     */
    public static int getIconRes(int value) {
        return R.drawable.foo_var;
    }

    /**
     * Builds the display name for a mode; any mode other than 0 to 3 yields null.
     */
    public static String getLabel(int value) {
        if (value == 0)
            return ResourceUtil.getString(StringResources.create_var);
        else if (value == 1)
            return ResourceUtil.getString(StringResources.action_set) + StoragePaths.separator + ResourceUtil.getString(StringResources.variable);
        else if (value == 2)
            return ResourceUtil.getString(StringResources.action_get) + StoragePaths.separator + ResourceUtil.getString(StringResources.variable);
        else if (value == 3)
            return ResourceUtil.getString(StringResources.variable) + StoragePaths.separator + ResourceUtil.getString(StringResources.type);
        return null;
    }

    @Override
    public void restore(BinaryBundle bundle) {
        super.restore(bundle);
        // A missing key defaults to 0, which means create.
        actionId = (int) bundle.get("wf_var_action_id", 0);
        if (activityId == 11)
            activityId = 11;
        // Each arg is stored as a nested bundle under its own key. When a key is absent, that
        // field keeps its current value, which is null for a new instance.
        BinaryBundle argBundle = (BinaryBundle) bundle.get("wf_var_arg1", null);
        if (argBundle != null)
            arg1 = WfData.createFromData(argBundle);
        argBundle = (BinaryBundle) bundle.get("wf_var_arg2", null);
        if (argBundle != null)
            arg2 = WfData.createFromData(argBundle);
        argBundle = (BinaryBundle) bundle.get("wf_var_arg3", null);
        if (argBundle != null)
            arg3 = WfData.createFromData(argBundle);

        // Fills in defaults when no arg1 was stored. Write and read get SettingDefaultItem, while
        // create and type keep arg1 null.
        if (arg1 == null) {
            if (actionId == 0) {
                arg1 = null;
            } else if (actionId == 1 || actionId == 2) {
                arg1 = SettingDefaultItem.instance;
            }
        }

        // Only a literal, non-empty Text name is registered for a create step. A name that is a
        // reference or some other data type is not added to variableMap.
        if (actionId == 0) {
            if (arg2 instanceof Text) {
                String varName = ((Text) arg2).text;
                if (!AndroidUtils.isEmpty(varName)) {
                    variableMap.put(varName, activityId);
                }
            }
        }
    }

    @Override
    public void save(BinaryBundle bundle) {
        super.save(bundle);

        // Only non-null args are written, so restore's null checks bring back exactly the same
        // null slots.
        bundle.putInt("wf_var_action_id", actionId);
        if (arg1 != null) {
            BinaryBundle argBundle = new BinaryBundle();
            arg1.storeTo(argBundle);
            bundle.putObject("wf_var_arg1", argBundle);
        }
        if (arg2 != null) {
            BinaryBundle argBundle = new BinaryBundle();
            arg2.storeTo(argBundle);
            bundle.putObject("wf_var_arg2", argBundle);
        }
        if (arg3 != null) {
            BinaryBundle argBundle = new BinaryBundle();
            arg3.storeTo(argBundle);
            bundle.putObject("wf_var_arg3", argBundle);
        }
    }

    @Override
    public void setArg(int index, WfData data) {
        // In create mode, index 0 goes into arg1 only when arg1 is already non-null, and otherwise
        // lands in arg2. For example, with arg1 null, setArg(0, x) sets arg2 to x and leaves arg1
        // null.
        if (actionId == 0) {
            if (index == 0) {
                if (arg1 == null)
                    arg2 = data;
                else
                    arg1 = data;
            } else if (index == 1) {
                arg2 = data;
            }
        } else {
            if (index == 0) {
                arg1 = data;
            } else if (index == 1) {
                arg2 = data;
            } else if (index == 2) {
                arg3 = data;
            }
        }
    }

    @Override
    public void remapArgs(Workflow workflow, SparseIntArray activitiesIdMap) {
        // An arg whose ids cannot be remapped is dropped to null. The final flag passed to
        // remapIdsIn is true for arg2 only in read mode and for arg3 only in write mode.
        if (!TaskUtils.remapIds(arg1, workflow, activitiesIdMap))
            arg1 = null;
        if (!TaskUtils.remapIdsIn(arg2, workflow, activitiesIdMap, actionId == 2)) // read
            arg2 = null;
        if (!TaskUtils.remapIdsIn(arg3, workflow, activitiesIdMap, actionId == 1)) // write
            arg3 = null;
        // The base class remaps its own state after the args have been handled.
        super.remapArgs(workflow, activitiesIdMap);
    }

    @Override
    public void onPrepare(int index) {
        // Fills the open slot with EmptyValue. In create mode only one slot is filled, arg1 first.
        // In write and read modes, arg3 and arg2 are overwritten whatever they held before.
        if (actionId == 0) { // create
            if (arg1 == null) {
                arg1 = EmptyValue.instance;
            } else if (arg2 == null) {
                arg2 = EmptyValue.instance;
            }
        } else if (actionId == 1) { // set
            arg3 = EmptyValue.instance;
        } else if (actionId == 2) { // read
            arg2 = EmptyValue.instance;
        }
    }

    @Override
    public boolean isRunnable() {
        // A step is runnable while its slot is null. In write mode, for example, arg3 starts null,
        // so the step is runnable. onPrepare then sets arg3 to EmptyValue, which makes the step
        // not runnable and makes accepts(2) true. onResult resets arg3 to null.
        if (actionId == 0) { // create
            return (arg1 == null || arg2 == null);
        } else if (actionId == 1) { // set
            return arg3 == null;
        } else if (actionId == 2) { // read
            return arg2 == null;
        }
        return false;
    }

    @Override
    public boolean accepts(int index) {
        // In create mode the index is ignored. The step accepts input on any slot as long as at
        // least one of arg1 and arg2 is set.
        if (actionId == 0) { // create
            return (arg1 != null || arg2 != null);
        } else if (actionId == 1) { // set
            return index == 2 && arg3 != null;
        } else if (actionId == 2) { // read
            return index == 1 && arg2 != null;
        }
        return false;
    }

    @Override
    public Thumbnail createCache() {
        // Every mode uses the same icon and theme color, and y records the mode on the thumbnail.
        Bitmap bitmap = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(getIconRes(actionId)));
        Thumbnail ret = new Thumbnail(getLabel(actionId), bitmap, ThemeColorMap.getThemeColor(getIconRes(actionId)));
        ret.y = actionId;
        return ret;
    }

    @Override
    public void onResult(int oldSoltId) {
        // In create mode, slot 1 always clears arg2. Any other slot clears arg2 when arg1 is null
        // and clears arg1 otherwise.
        if (actionId == 0) { // create
            if (oldSoltId == 1) {
                arg2 = null;
            } else if (arg1 == null) {
                arg2 = null;
            } else {
                arg1 = null;
            }

        } else if (actionId == 1) { // set
            arg3 = null;

        } else if (actionId == 2) { // read
            arg2 = null;
        }
    }

    @Override
    public EventEntry createController(ProcessInstance process, Event event) {
        // The node is always returned. For mode 3 with an unknown type, or for an unrecognised
        // mode, its payload stays null.
        StartNode node = new StartNode();
        Workflow root = TaskUtils.getRootNode(process);
        if (root.logActivity) TaskUtils.appendLog(root, "execute: " + getLabel(actionId));
        try {
            if (actionId == 0) { // create
                // Storing the resolved value into a fresh bundle and rebuilding it from that
                // bundle makes resultValue a separately created object. A null resolution becomes
                // EmptyValue.
                WfData data = TaskUtils.resolveData(process, arg1, false);
                if (data != null) {
                    BinaryBundle bundle = new BinaryBundle();
                    data.storeTo(bundle);
                    resultValue = WfData.createFromData(bundle);
                } else {
                    resultValue = EmptyValue.instance;
                }

                // The name is resolved at run time and the value is stored as named process data
                // under "wfVarPrefix_" plus the name. If the name does not resolve to Text, the
                // value is not stored by name.
                WfData t = TaskUtils.resolveData(process, arg2, false);
                if (t instanceof Text)
                    process.putNamedData("wfVarPrefix_" + ((Text) t).text, resultValue);
                node.payload = resultValue;

            } else if (actionId == 1) { // write
                WfData data = TaskUtils.resolveData(process, arg1, true);
                WfData target = arg2;
                // The write happens only when arg2 is a DataRef to a create step. In every other
                // case nothing is written, but the payload is still set to arg2.
                if (target instanceof DataRef) {
                    WorkflowActivity targetActivity = process.getActivity(((DataRef)target).activityId);
                    if ((targetActivity instanceof VariableAction) && ((VariableAction) targetActivity).actionId == 0) {
                        if (arg3 != null && arg3 instanceof Text) {
                            // assignPath builds an updated value from the target's current value
                            // at the arg3 path. It is stored on the target, as its output and
                            // under its name, only when that current value is null or EmptyValue.
                            WfData updated = TaskUtils.assignPath(process, ((VariableAction) targetActivity).resultValue, ((Text) arg3).text, data);
                            if (((VariableAction) targetActivity).resultValue == null || ((VariableAction) targetActivity).resultValue instanceof EmptyValue) {
                                ((VariableAction) targetActivity).resultValue = updated;
                                process.storeOutput(targetActivity, updated);
                                WfData t = TaskUtils.resolveData(process, ((VariableAction) targetActivity).arg2, false);
                                if (t instanceof Text)
                                    process.putNamedData("wfVarPrefix_" + ((Text) t).text, updated);
                            }
                        } else {
                            ((VariableAction) targetActivity).resultValue = data;
                            process.storeOutput(targetActivity, data);
                            WfData t = TaskUtils.resolveData(process, ((VariableAction) targetActivity).arg2, false);
                            if (t instanceof Text)
                                process.putNamedData("wfVarPrefix_" + ((Text) t).text, data);
                        }
                    }
                }
                // The payload is the target reference itself, not the value that was written.
                node.payload = arg2;

            } else if (actionId == 2) { // read
                // Resolves the variable, then applies the arg2 path when it is non-empty Text. A
                // null result is turned into EmptyValue.
                WfData data = TaskUtils.resolveData(process, arg1, false);
                WfData pathArg = arg2;
                if (pathArg instanceof Text) {
                    String path = ((Text) pathArg).text;
                    if (!AndroidUtils.isEmpty(path)) {
                        data = TaskUtils.resolvePath(process, data, path);
                    }
                }
                if (data == null)
                    node.payload = EmptyValue.instance;
                else
                    node.payload = data;

            } else if (actionId == 3) { // type
                // json { type:Number, name:Text, members:Text }
                WfData value = TaskUtils.resolveData(process, arg1, true);
                // A null value is looked up with type -2. When findDataType returns null, no map
                // is built.
                WfData.DataType dataType = WfData.findDataType(value == null ? -2 : value.type);
                if (dataType != null) {
                    MapValue mapValue = new MapValue();
                    mapValue.putMember("type", new LongValue(dataType.id));
                    mapValue.putMember("name", new Text(dataType.name));
                    WfData.Option[] options = WfData.getOptions(dataType.id);
                    // Members are the option labels joined inside brackets. For example, labels a
                    // and b give "[a,b]". The entry is left out when the type has no options.
                    if (options != null && options.length > 0) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("[");
                        for (int i = 0; i < options.length; i++) {
                            if (i > 0) sb.append(",");
                            sb.append(options[i].label);
                        }
                        sb.append("]");
                        mapValue.putMember("members", new Text(sb.toString()));
                    }
                    node.payload = mapValue;
                }
            }
            return node;
        } finally {
            // The finally block runs even when a step above throws, so every execution that is
            // logged at its start also gets an end entry.
            if (root.logActivity)
                TaskUtils.appendLog(root, getLabel(actionId) + " execution end, return:" + (node.payload != null ? node.payload.getName() : "null"));
        }
    }


    @Override
    public Descriptor getFormat() {
        if (infoCache == null)
            infoCache = new SparseArray<>();

        // Each mode's descriptor is built once. Its items follow the arg slot order the editor
        // uses: two items for create, three for write, two for read and one for type. Write sets
        // no value label.
        Descriptor d = infoCache.get(actionId);
        if (d == null) {
            if (actionId == 0) {
                d = new Descriptor();
                d.label = ResourceUtil.getString(StringResources.create_var);
                d.items = new ArrayList<>();
                d.items.add(ResourceUtil.getString(StringResources.init_value));
                d.items.add(ResourceUtil.getString(StringResources.name));
                d.value = ResourceUtil.getString(StringResources.variable) + StoragePaths.separator + ResourceUtil.getString(StringResources.value);
                infoCache.put(actionId, d);
            } else if (actionId == 1) {
                d = new Descriptor();
                d.label = ResourceUtil.getString(StringResources.var_write_cmt_func);
                d.items = new ArrayList<>();
                d.items.add(ResourceUtil.getString(StringResources.action_input));
                d.items.add(ResourceUtil.getString(StringResources.var_write_cmt_input2)); // var
                d.items.add(ResourceUtil.getString(StringResources.var_write_cmt_input3)); // subvar
                infoCache.put(actionId, d);
            } else if (actionId == 2) {
                d = new Descriptor();
                d.label = ResourceUtil.getString(StringResources.var_read_cmt_func);
                d.items = new ArrayList<>();
                d.items.add(ResourceUtil.getString(StringResources.var_write_cmt_input2)); // var
                d.items.add(ResourceUtil.getString(StringResources.var_write_cmt_input3)); // subvar
                d.value = ResourceUtil.getString(StringResources.variable) + StoragePaths.separator + ResourceUtil.getString(StringResources.value);
                infoCache.put(actionId, d);
            } else if (actionId == 3) {
                d = new Descriptor();
                d.label = ResourceUtil.getString(StringResources.data) + StoragePaths.separator + ResourceUtil.getString(StringResources.type);
                d.items = new ArrayList<>();
                d.items.add(ResourceUtil.getString(StringResources.action_input)
                        + StoragePaths.separator + ResourceUtil.getString(StringResources.data));
                d.value = ResourceUtil.getString(StringResources.var_type_cmt_output);
                infoCache.put(actionId, d);
            }
        }
        return d;
    }

    @Override
    public String getLabel() {
        // When the label is empty, the mode's default name is stored into label, so it is computed
        // only once.
        if (AndroidUtils.isEmpty(label))
            label = getLabel(actionId);
        return label;
    }

    @Override
    public int getDataType() {
        // Only create mode reports a data type, taken from arg1. It returns -1 when arg1 is null
        // or in any other mode.
        if (actionId == 0)
            return this.arg1 != null ? this.arg1.type : -1;
        return -1;
    }

    @Override
    public WfData createArg(int index) {
        if (actionId == 0) {
            // Mirrors setArg: in create mode, slot 0 reads arg1 and falls back to arg2 when arg1
            // is null.
            if (index == 0)
                return this.arg1 != null ? this.arg1 : this.arg2;
            if (index == 1)
                return this.arg2;

        } else {
            if (index == 0) {
                // In write mode, an empty input slot is shown as SettingDefaultItem instead of
                // null.
                if (actionId == 1 && this.arg1 == null) // set
                    return SettingDefaultItem.instance;
                return this.arg1;
            }
            if (index == 1)
                return arg2;
            if (index == 2)
                return arg3;
        }
        return null;
    }

    @Override
    public List<ActivityArg> getItems() {
        if (actionId == 0) {
            // The two create entries are built once. nameParam is bound to index 1.
            if (createParams == null) {
                createParams = new ArrayList<>(2);
                initValueParam = new ActivityArg();
                initValueParam.fixed = true;
                initValueParam.name = ResourceUtil.getString(StringResources.init_value);

                nameParam = new ActivityArg();
                nameParam.indices = new int[] {1};
                nameParam.fixed = true;
                nameParam.showLabel = false;
                nameParam.editable = false;
                nameParam.name = ResourceUtil.getString(StringResources.name);
            }

            // The shared list is rebuilt on every call so that it contains only the entries whose
            // args are non-null.
            createParams.clear();
            if (arg1 != null)
                createParams.add(initValueParam);
            if (arg2 != null)
                createParams.add(nameParam);
            return createParams;

        } else if (actionId == 1) {
            // The two base write entries are built once. The second is bound to index 20.
            if (setParams == null) {
                setParams = new ArrayList<>(2);
                ActivityArg params = new ActivityArg();
                params.fixed = false;
                setParams.add(params);

                params = new ActivityArg();
                params.indices = new int[]{20};
                params.showLabel = false;
                params.fixed = false;
                params.editable = false;
                params.name = ResourceUtil.getString(StringResources.action_set) +
                        StoragePaths.separator + ResourceUtil.getString(StringResources.variable);
                setParams.add(params);

                // The sub-expression entry is shared by the write and read lists and is created by
                // whichever mode runs first.
                if (subExpressParam == null) {
                    subExpressParam = new ActivityArg();
                    subExpressParam.indices = new int[]{1};
                    subExpressParam.showLabel = false;
                    subExpressParam.editable = false;
                    subExpressParam.fixed = true;
                    subExpressParam.name = ResourceUtil.getString(StringResources.sub_var_express);
                }
            }

            // Adjusts the shared list so it has a third entry exactly when arg3 is set. If arg3 is
            // set and the size is 2, the entry is appended. If arg3 is null and the size is 3,
            // index 2 is removed. The empty branch covers the case where the list already matches.
            if ((arg3 == null && setParams.size() == 2) || (arg3 != null && setParams.size() == 3)) {

            } else if (arg3 == null && setParams.size() == 3) {
                setParams.remove(2);
            } else if (arg3 != null && setParams.size() == 2)
                setParams.add(subExpressParam);
            return setParams;

        } else if (actionId == 2) {
            if (readParams == null) {
                // The read list starts with one variable entry that has an empty indices array.
                readParams = new ArrayList<>(2);
                ActivityArg params = new ActivityArg();
                params.indices = new int[]{};
                params.name = ResourceUtil.getString(StringResources.variable);
                readParams.add(params);

                if (subExpressParam == null) {
                    subExpressParam = new ActivityArg();
                    subExpressParam.indices = new int[]{1};
                    subExpressParam.showLabel = false;
                    subExpressParam.editable = false;
                    subExpressParam.fixed = true;
                    subExpressParam.name = ResourceUtil.getString(StringResources.sub_var_express);
                }
            }

            // Same sizing rule as for write, driven by arg2. The list has two entries when a path
            // is set and one otherwise.
            if ((arg2 == null && readParams.size() == 1) || (arg2 != null && readParams.size() == 2)) {

            } else if (arg2 == null && readParams.size() == 2) {
                readParams.remove(1);
            } else if (arg2 != null && readParams.size() == 1)
                readParams.add(subExpressParam);
            return readParams;

        } else if (actionId == 3) {
            // Type mode always has a single entry for the value to inspect.
            if (typeParams == null) {
                typeParams = new ArrayList<>(1);
                ActivityArg param = new ActivityArg();
                param.name = ResourceUtil.getString(StringResources.variable);
                typeParams.add(param);
            }
            return typeParams;
        }
        return null;
    }
}
