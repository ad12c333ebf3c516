/*
 * A workflow step that pauses the running process to show one of three dialogs, chosen by uiType:
 * 0 picks an item from a list or map, 1 asks yes or no, and 2 reads a value. createController
 * resolves the first argument and posts a dialog task to the main handler. It then blocks on a
 * signal id until a listener or callback signals that id. The answer comes back as the payload of
 * the StartNode it returns. Arguments round-trip through a BinaryBundle, and the parameter lists
 * and format descriptor are built once and held in static fields shared by all instances.
 */
package app.workflow2;

import android.graphics.Bitmap;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.nodes.StartNode;
import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import app.workflow3.Event;
import app.workflow3.EventEntry;
import app.workflow3.ProcessInstance;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import workflow.TaskUtils;
import workflow2.Descriptor;
import workflow2.WfData;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import workflow3.EmptyValue;
import workflow3.ListValue;
import workflow3.LongValue;
import workflow3.MapValue;
import workflow3.Screen;
import workflow3.Text;
import com.galnono.android.galnono.fvvideoplayer.R;

public class DialogAction extends WorkflowActivity {
    /**
     * These are the parameter lists for types 0, 1 and 2; getItems builds each one on first use
     * and reuses it afterwards.
     */
    private static List taskParams;
    private static List dialogParams;
    private static List inputParams;
    /**
     * arg1 is the dialog content: the choice source, the message, or for type 2 a data-type id.
     * arg2 is read only by type 2, where its name becomes the dialog text when it resolves to a
     * non-empty value.
     */
    WfData arg1;
    WfData arg2;
    public int uiType;
    /**
     * Format descriptors keyed by uiType; only getFormat writes to it, and only for type 0.
     */
    static SparseArray uiCache;

    /**
     * Single ActivityArg objects that getItems puts into the shared type 2 list.
     */
    static ActivityArg dataParam;
    static ActivityArg typeParam;

    /**
     * Starts as type 0, the choice dialog, with both arguments unset.
     */
    public DialogAction(int id) {
        super(id, 21);
        this.uiType = 0;
        this.arg1 = null;
        this.arg2 = null;
    }

    /**
     * Every type maps to the same layer drawable, so the parameter has no effect.
     */
    public static int layerForType(int type) {
        return R.drawable.foo_task_layer;
    }

    /**
     * Joins localized strings with the storage path separator; for example, type 1 gives the
     * confirm string, the separator, then the dialog string. An unknown type gives an empty
     * string.
     */
    public static String typeLabel(int type) {
        if (type == 0) {
            return ResourceUtil.getString(StringResources.task_data_list) + StoragePaths.separator + ResourceUtil.getString(StringResources.dialog);
        }
        if (type == 1) {
            return ResourceUtil.getString(StringResources.button_confirm) + StoragePaths.separator + ResourceUtil.getString(StringResources.dialog);
        }
        if (type == 2) {
            return ResourceUtil.getString(StringResources.action_input) + StoragePaths.separator + ResourceUtil.getString(StringResources.data) + StoragePaths.separator + ResourceUtil.getString(StringResources.dialog);
        }
        return "";
    }

    @Override
    public void restore(BinaryBundle input) {
        super.restore(input);
        // A missing type key falls back to 0, the choice dialog.
        this.uiType = ((Integer) input.get("wf_ui_type", 0)).intValue();
        BinaryBundle arg1Bundle = (BinaryBundle) input.get("wf_ui_arg", null);
        // An absent bundle leaves the field at its current value, which is null on a fresh
        // instance.
        if (arg1Bundle != null) {
            this.arg1 = WfData.createFromData(arg1Bundle);
        }
        BinaryBundle arg2Bundle = (BinaryBundle) input.get("wf_ui_arg2", null);
        if (arg2Bundle != null) {
            this.arg2 = WfData.createFromData(arg2Bundle);
        }
    }

    @Override
    public void save(BinaryBundle output) {
        super.save(output);
        output.putInt("wf_ui_type", this.uiType);
        WfData wfData = this.arg1;
        // Null arguments write no key, so a later restore finds nothing for them.
        if (wfData != null) {
            BinaryBundle arg1Bundle = new BinaryBundle();
            wfData.storeTo(arg1Bundle);
            output.putObject("wf_ui_arg", arg1Bundle);
        }
        WfData wfData2 = this.arg2;
        if (wfData2 != null) {
            BinaryBundle arg2Bundle = new BinaryBundle();
            wfData2.storeTo(arg2Bundle);
            output.putObject("wf_ui_arg2", arg2Bundle);
        }
    }

    @Override
    public void setArg(int i, WfData wfData) {
        // Index 0 sets arg1 and any other index sets arg2; the type 2 branch assigns the same way
        // as the general one.
        if (this.uiType == 2) {
            if (i == 0) {
                this.arg1 = wfData;
                return;
            }
            this.arg2 = wfData;
            return;
        }
        if (i == 0) {
            this.arg1 = wfData;
        } else {
            this.arg2 = wfData;
        }
    }

    @Override
    public void remapArgs(Workflow workflowRootNode, SparseIntArray remap) {
        // When remapIds reports failure, the argument is cleared to null. Both arguments are
        // handled before the base class does its own remap.
        if (!TaskUtils.remapIds(this.arg1, workflowRootNode, remap)) {
            this.arg1 = null;
        }
        if (!TaskUtils.remapIds(this.arg2, workflowRootNode, remap)) {
            this.arg2 = null;
        }
        super.remapArgs(workflowRootNode, remap);
    }

    /**
     * iconResId is a cache, and 0 means the layer has not been looked up yet.
     */
    public int getLayer() {
        if (this.iconResId == 0) {
            this.iconResId = layerForType(this.uiType);
        }
        return this.iconResId;
    }

    @Override
    public void onPrepare(int i) {
        // For type 2, a missing arg2 is filled with the empty value, which makes isRunnable false
        // until onResult clears it again.
        if (this.uiType == 2 && this.arg2 == null) {
            this.arg2 = EmptyValue.instance;
        }
    }

    @Override
    public boolean isRunnable() {
        // True only for a type 2 step with no arg2; types 0 and 1 never report runnable.
        return this.uiType == 2 && this.arg2 == null;
    }

    @Override
    public boolean accepts(int i) {
        // True only for type 2 and an index of 1 or more; index 0 is refused.
        return this.uiType == 2 && i >= 1;
    }

    @Override
    public Thumbnail createCache() {
        Bitmap drawableToBitmap = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(getLayer()));
        Thumbnail thumb = new Thumbnail(getLabel(), drawableToBitmap, ThemeColorMap.getThemeColor(getLayer()));
        // The thumbnail's y field carries the dialog type.
        thumb.y = this.uiType;
        return thumb;
    }

    @Override
    public void onResult(int i) {
        // Clearing arg2 for type 2 lets isRunnable report true again.
        if (this.uiType == 2) {
            this.arg2 = null;
        }
    }

    @Override
    public EventEntry createController(ProcessInstance processInstance, Event event) {
        final String varDesc;
        StartNode eventEntry = new StartNode();
        // arg1 is resolved against the running process and then unescaped; the result is the
        // content each dialog type works from.
        WfData resolveData = TaskUtils.resolveData(processInstance, this.arg1, true);
        WfData unescapeText = TaskUtils.unescapeText(resolveData);
        Workflow rootNode = TaskUtils.getRootNode(processInstance);

        if (rootNode.logActivity) TaskUtils.appendLog(rootNode, "execute: " + typeLabel(this.uiType));
        try {
            // Each dialog task carries this id, and this thread later waits on the same id, which
            // ties the reply to this call.
            final int signal = processInstance.getSignalCounter();
            int type = this.uiType;
            if (type == 0) {
                // With no content, or below with no labels, the step returns at once with a null
                // payload and shows no dialog.
                if (unescapeText == null) {
                    return eventEntry;
                }

                List choices = new ArrayList();
                if (unescapeText instanceof ListValue) {
                    // Each list item becomes one label at the same index, so ChoiceClickListener
                    // can map a tapped row straight back to getItem. Null items keep an empty
                    // label so the indices still line up.
                    for (int i2 = 0; i2 < ((ListValue) unescapeText).itemCount(); i2++) {
                        WfData item = ((ListValue) unescapeText).getItem(i2);
                        String label = "";
                        if (item instanceof Screen) {
                            label = ((Screen) item).screenId;
                        } else if (item instanceof Text) {
                            label = ((Text) item).text;
                        } else if (item != null) {
                            label = item.getName();
                        }
                        choices.add(label);
                    }
                } else if (unescapeText instanceof MapValue) {
                    // For a map, the labels are its keys in HashMap iteration order, and
                    // ChoiceClickListener looks up the value again by the tapped key.
                    HashMap<String,WfData> hashMap = ((MapValue) unescapeText).members;
                    if (hashMap != null) {
                        for (String key : hashMap.keySet()) {
                            choices.add(key);
                        }
                    }
                }
                if (choices.size() == 0) {
                    return eventEntry;
                }
                FooApp.mainHandler.post(new ChoiceDialogTask(this, choices, unescapeText, eventEntry, processInstance, signal));
            } else if (type == 1) {
                // The message falls back to the confirm string plus a question mark when there is
                // no content. Otherwise it is the text of a Text value, or the name of any other
                // value.
                if (unescapeText == null) {
                    varDesc = ResourceUtil.getString(StringResources.button_confirm) + "?";
                } else if (!(unescapeText instanceof Text)) {
                    varDesc = unescapeText.getName();
                } else {
                    varDesc = ((Text) unescapeText).text;
                }

                FooApp.mainHandler.post(new ConfirmDialogTask(this, varDesc, eventEntry, processInstance, signal));
            } else if (type == 2) {
                // arg2 is resolved without unescaping; when the result is non-empty, its name
                // becomes the dialog text in place of the type name.
                WfData data = TaskUtils.resolveData(processInstance, this.arg2, false);
                ActivityArg activityArg = new ActivityArg();
                activityArg.editable = false;
                activityArg.showLabel = false;
                String typeName;
                if (unescapeText instanceof LongValue && ((LongValue) unescapeText).type3 == 3) {
                    // a data type id was given: ask for a value of that type
                    activityArg.indices = new int[1];
                    activityArg.indices[0] = (int) ((LongValue) unescapeText).value;
                    WfData.DataType dataType = WfData.findDataType(activityArg.indices[0]);
                    // An unknown type id leaves typeName null, so the dialog text is null when
                    // arg2 is also empty.
                    typeName = dataType != null ? dataType.name : null;
                } else {
                    // Any other content leaves indices unset and uses the generic data label.
                    typeName = ResourceUtil.getString(StringResources.data);
                }
                FooApp.mainHandler.post(new ReadDataTask(this, !TaskUtils.isEmpty(data) ? data.getName() : typeName, activityArg, processInstance, eventEntry, signal));
            }

            // blocks until the dialog reports its result
            processInstance.awaitSignal(signal, -1);
            // The listener sets the payload before it signals; if the dialog failed to show, the
            // payload is still null here.
            return eventEntry;
        } finally {
            // The finally block logs the end with the payload's name, or "null", including on the
            // early returns where no dialog is shown.
            if (rootNode.logActivity) TaskUtils.appendLog(rootNode, typeLabel(this.uiType) + " execution end, return:" + (eventEntry.payload == null ? "null" : eventEntry.payload.getName()));
        }
    }

    @Override
    public Descriptor getFormat() {
        // uiCache is created on first use. Only type 0 gets a descriptor, built once and then
        // served from the cache, while types 1 and 2 get null.
        if (uiCache == null) {
            uiCache = new SparseArray();
        }
        Descriptor descriptor = (Descriptor) uiCache.get(this.uiType);
        if (descriptor != null || this.uiType != 0) {
            return descriptor;
        }
        Descriptor descriptor2 = new Descriptor();
        descriptor2.label = ResourceUtil.getString(StringResources.task_data_list) + StoragePaths.separator + ResourceUtil.getString(StringResources.dialog);
        descriptor2.items = new ArrayList();
        descriptor2.items.add(ResourceUtil.getString(StringResources.task_data_list) + StoragePaths.separator + ResourceUtil.getString(StringResources.condition_operator_or) + StoragePaths.separator + ResourceUtil.getString(StringResources.hash_map));
        descriptor2.value = ResourceUtil.getString(StringResources.list_ui_cmt_output);
        uiCache.put(this.uiType, descriptor2);
        return descriptor2;
    }

    @Override
    public String getLabel() {
        // An empty label is replaced by the type label and kept, so a later change to uiType does
        // not update it.
        if (AndroidUtils.isEmpty(this.label)) {
            this.label = typeLabel(this.uiType);
        }
        return this.label;
    }

    @Override
    public int getDataType() {
        return 2;
    }

    @Override
    public WfData createArg(int index) {
        // Index 0 returns arg1 and any other index returns arg2, matching setArg.
        return index == 0 ? this.arg1 : this.arg2;
    }

    @Override
    public List getItems() {
        int type = this.uiType;
        if (type == 0) {
            // The type 0 list holds one content parameter and is built only on the first call.
            if (taskParams == null) {
                taskParams = new ArrayList(1);
                ActivityArg arg = new ActivityArg();
                arg.indices = new int[]{11, 10};
                arg.name = ResourceUtil.getString(StringResources.content);
                taskParams.add(arg);
            }
            return taskParams;
        } else if (type == 1) {
            if (dialogParams == null) {
                dialogParams = new ArrayList(1);
                ActivityArg arg2 = new ActivityArg();
                arg2.indices = new int[]{1};
                arg2.name = ResourceUtil.getString(StringResources.message);
                dialogParams.add(arg2);
            }
            return dialogParams;
        } else if (type != 2) {
            // Types other than 0, 1 and 2 have no parameters.
            return null;
        } else {
            if (inputParams == null) {
                inputParams = new ArrayList(3);
                typeParam = new ActivityArg();
                typeParam.indices = new int[]{2};
                typeParam.position = 3;
                typeParam.editable = false;
                typeParam.showLabel = false;
                typeParam.name = ResourceUtil.getString(StringResources.data) + StoragePaths.separator + ResourceUtil.getString(StringResources.type);
                dataParam = new ActivityArg();
                dataParam.indices = new int[]{1};
                ActivityArg activityArg = dataParam;
                activityArg.showLabel = true;
                activityArg.editable = false;
                activityArg.fixed = true;
                activityArg.name = ResourceUtil.getString(StringResources.action_input) + StoragePaths.separator + ResourceUtil.getString(StringResources.action_hint);
            }
            // The shared list is refilled on every call because its contents depend on this
            // instance: the type parameter is always added, and the data hint only when arg2 is
            // set. A list returned earlier changes along with it.
            inputParams.clear();
            inputParams.add(typeParam);
            if (this.arg2 != null) {
                inputParams.add(dataParam);
            }
            return inputParams;
        }
    }
}
