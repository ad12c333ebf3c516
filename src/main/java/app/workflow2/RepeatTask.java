/*
 * Runs a body chain of activities, starting at child, once per count, list item or map entry taken
 * from its argument. Each call of createController either returns a ReferenceNode into the body
 * carrying the current item as payload, or, once the count is reached, removes the per-execution
 * RepeatState and returns an empty StartNode. The RepeatState kept in the ProcessInstance holds
 * the pass counter, the argument resolved on the first pass and the map keys, so the loop
 * continues across calls. Insertions with a non-null hint, remapping and ancestor visits reach
 * into the body as well as the task's own chain.
 */
package app.workflow2;

import android.graphics.Bitmap;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

import callback.DataCallback;

import app.nodes.ReferenceNode;
import app.nodes.StartNode;
import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import app.workflow3.ActivityState;
import app.workflow3.Event;
import app.workflow3.EventEntry;
import app.workflow3.ProcessInstance;
import workflow.TaskUtils;
import workflow2.Descriptor;
import workflow2.WfData;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import workflow3.DoubleValue;
import workflow3.ListValue;
import workflow3.LongValue;
import workflow3.MapValue;
import workflow3.Text;
import com.galnono.android.galnono.fvvideoplayer.R;

public class RepeatTask extends WorkflowActivity {

    /**
     * Per-execution loop state, stored in the ProcessInstance under this task.
     */
    class RepeatState extends ActivityState {
        /**
         * Map keys captured on the first pass over a map, so every pass indexes the same order.
         */
        public String[] keys = null;
        /**
         * Loop argument as resolved on the first pass, reused so the count does not change
         * mid-loop.
         */
        public WfData repeatArg = null;
        /**
         * Passes started so far; before a pass it is also the zero-based index of the item that
         * pass takes.
         */
        public long times = 0;

        RepeatState() {
        }

        @Override
        public void load(BinaryBundle b) {
            super.load(b);
            this.times = ((Long) b.get("wf_repeat_state_times", 0L)).longValue();
            BinaryBundle argBundle = (BinaryBundle) b.get("wf_repeat_state_repeat_arg", null);
            if (argBundle != null) {
                this.repeatArg = WfData.createFromData(argBundle);
            }
            this.keys = (String[]) b.get("wf_repeat_state_repeat_keys", null);
        }

        @Override
        public void save(BinaryBundle b) {
            super.save(b);
            b.putLong("wf_repeat_state_times", this.times);
            if (this.repeatArg != null) {
                BinaryBundle argBundle = new BinaryBundle();
                this.repeatArg.storeTo(argBundle);
                b.putObject("wf_repeat_state_repeat_arg", argBundle);
            }
            // Keys are written only when non-empty, so load leaves keys null for an empty or
            // missing array.
            if (this.keys != null && this.keys.length > 0) {
                b.putStringArray("wf_repeat_state_repeat_keys", this.keys);
            }
        }
    }

    static Descriptor descriptor = null;
    public WfData arg = null;
    /**
     * First activity of the loop body; later body activities follow through getOutput.
     */
    public WorkflowActivity child = null;
    /**
     * Installed on the body head. When the current head reports being replaced, child follows the
     * new activity and the listener moves onto it; reports about any other activity are ignored.
     */
    DataCallback childListener = new DataCallback() {
        @Override
        public void onData(Object oldChild, Object newData) {
            if (oldChild == RepeatTask.this.child) {
                RepeatTask.this.child = (WorkflowActivity) newData;
                if (RepeatTask.this.child != null) {
                    RepeatTask.this.child.setListener(RepeatTask.this.childListener);
                }
            }
        }
    };

    public RepeatTask(int activityId) {
        super(activityId, 12);
    }

    public static int typeId(int n) {
        return R.drawable.foo_task_repeat;
    }

    public static String title(int n) {
        return ResourceUtil.getString(StringResources.repeat).toUpperCase();
    }

    @Override
    public void insertBefore(WorkflowActivity activity, Object hint) {
        // A null hint targets the chain this task sits in. Any other hint targets the body.
        if (hint == null) {
            super.insertBefore(activity, null);
            return;
        }
        // Body insert: an empty body takes the activity as its head through insertNext. Otherwise
        // the walk reaches the last body activity and calls insertBefore on it with a null hint.
        WorkflowActivity a = this.child;
        if (a == null) {
            insertNext(activity, hint);
            return;
        }
        while (a.getOutput() != null) {
            a = a.getOutput();
        }
        a.insertBefore(activity, null);
    }

    @Override
    public void insertNext(WorkflowActivity activity, Object hint) {
        // A null hint inserts into the task's own chain. Otherwise an empty body takes the
        // activity as head, or child.insertNext receives it. Either way the listener is set again
        // on the head.
        if (hint == null) {
            super.insertNext(activity, null);
            return;
        }
        WorkflowActivity a = this.child;
        if (a == null) {
            this.child = activity;
        } else {
            a.insertNext(activity, null);
        }
        this.child.setListener(this.childListener);
    }

    @Override
    public boolean visitAncestors(WorkflowActivity.ActivityVisitor visitor) {
        // Visits the body first; this task's own ancestors are visited only when the body visit
        // returns false.
        return (this.child != null && this.child.visitAncestors(visitor)) || super.visitAncestors(visitor);
    }

    @Override
    public void restore(BinaryBundle b) {
        super.restore(b);
        // Older data stored a plain repeat count under wf_repeat_times. A positive value becomes a
        // LongValue, and a saved wf_repeat_arg overrides it.
        int times = ((Integer) b.get("wf_repeat_times", 0)).intValue();
        if (times > 0) {
            this.arg = new LongValue(times);
        }
        BinaryBundle argBundle = (BinaryBundle) b.get("wf_repeat_arg", null);
        if (argBundle != null) {
            this.arg = WfData.createFromData(argBundle);
        }
        BinaryBundle childBundle = (BinaryBundle) b.get("wf_repeat_child", null);
        if (childBundle != null) {
            // The reloaded body head needs the listener so that replacements are tracked.
            this.child = WorkflowActivity.load(childBundle);
            if (this.child != null)
                this.child.setListener(this.childListener);
        }
    }

    @Override
    public void save(BinaryBundle b) {
        super.save(b);
        if (this.arg != null) {
            BinaryBundle argBundle = new BinaryBundle();
            this.arg.storeTo(argBundle);
            b.putObject("wf_repeat_arg", argBundle);
        }
        if (this.child != null) {
            BinaryBundle childBundle = new BinaryBundle();
            this.child.save(childBundle);
            b.putObject("wf_repeat_child", childBundle);
        }
    }

    @Override
    public ActivityState buildEditor(BinaryBundle b) {
        RepeatState state = new RepeatState();
        state.load(b);
        return state;
    }

    @Override
    public void setArg(int i, WfData data) {
    }

    @Override
    public void remapAll(Workflow wfCtx, SparseIntArray m) {
        // Remaps this task, then the whole body, then the rest of the chain after this task.
        remapSelf(wfCtx, m);
        if (this.child != null) {
            this.child.remapAll(wfCtx, m);
        }
        if (getOutput() != null) {
            getOutput().remapAll(wfCtx, m);
        }
    }

    @Override
    public void remapArgs(Workflow wfCtx, SparseIntArray m) {
        // A failed remap drops the argument; the body's arguments are remapped along with this
        // task's.
        if (!TaskUtils.remapIds(this.arg, wfCtx, m)) {
            this.arg = null;
        }
        if (this.child != null) {
            this.child.remapArgs(wfCtx, m);
        }
        super.remapArgs(wfCtx, m);
    }

    public int cachedTypeId() {
        if (this.iconResId == 0) {
            this.iconResId = typeId(0);
        }
        return this.iconResId;
    }

    @Override
    public WorkflowActivity.Thumbnail createCache() {
        Bitmap bitmap = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(cachedTypeId()));
        return new WorkflowActivity.Thumbnail(getLabel(), bitmap, ThemeColorMap.getThemeColor(cachedTypeId()));
    }

    @Override
    public EventEntry createController(ProcessInstance execution, Event evt) {
        Workflow node = TaskUtils.getRootNode(execution);
        // Event type 21 or an empty body skips the loop and goes straight to the cleanup below.
        if ((evt == null || evt.type != 21) && this.child != null) {
            RepeatState state = (RepeatState) execution.getState(this);
            // First pass of this execution: create and register the state and log the start.
            if (state == null) {
                state = new RepeatState();
                execution.putState(this, state);
                if (node.logActivity) {
                    TaskUtils.appendLog(node, "execute: " + title(0));
                }
            }
            // Resolved once per loop, so the count and items stay fixed even if their source
            // changes during the passes.
            if (state.repeatArg == null) {
                state.repeatArg = TaskUtils.resolveData(execution, this.arg, true);
            }
            WfData pickupData = state.repeatArg;
            long repeatCount = 0;
            // A double is truncated (2.7 gives 2 passes) and a long is used as is. A list gives
            // its item count, a map its member count, any other non-null value one pass, and null
            // zero passes. A count of zero or less means no pass.
            if (pickupData instanceof DoubleValue) {
                repeatCount = new Double(((DoubleValue) pickupData).value).longValue();
            } else if (pickupData instanceof LongValue) {
                repeatCount = ((LongValue) pickupData).value;
            } else if (pickupData instanceof ListValue) {
                repeatCount = ((ListValue) pickupData).itemCount();
            } else if (pickupData instanceof MapValue) {
                MapValue mapValue = (MapValue) pickupData;
                repeatCount = mapValue.memberCount();
                // Map keys are copied once, on the first pass with members; each pass then takes
                // its entry by position in this copy.
                if (state.keys == null && repeatCount > 0) {
                    Object[] mapKeys = mapValue.members.keySet().toArray();
                    state.keys = new String[mapKeys.length];
                    for (int i = 0; i < state.keys.length; i++) {
                        state.keys[i] = (String) mapKeys[i];
                    }
                }
            } else if (pickupData != null) {
                repeatCount = 1;
            }
            if (node.logActivity) {
                TaskUtils.appendLog(node, "total: " + repeatCount + ", current:" + state.times);
            }
            // Example: list [a, b, c] gives three passes with payloads a, b and c. The fourth call
            // finds times = 3, which is not below 3, and ends the loop.
            if (state.times < repeatCount) {
                state.times++;
                EventEntry nextNode = new ReferenceNode(this.child);
                // The payload is the current list item, a map with key and value members for a map
                // entry, or otherwise the zero-based pass index (0, 1, ... for a count).
                if (pickupData instanceof ListValue) {
                    nextNode.payload = ((ListValue) pickupData).getItem((int) (state.times - 1));
                } else if (pickupData instanceof MapValue) {
                    MapValue entryMap = new MapValue();
                    entryMap.putMember("key", new Text(state.keys[(int) (state.times - 1)]));
                    entryMap.putMember("value", ((MapValue) pickupData).getMember(state.keys[(int) (state.times - 1)]));
                    nextNode.payload = entryMap;
                } else {
                    nextNode.payload = new LongValue(state.times - 1);
                }
                return nextNode;
            }
        }
        // Removing the state lets a later run of this task count from zero again.
        execution.removeState(this);
        if (node.logActivity) {
            TaskUtils.appendLog(node, title(0) + " execution end");
        }
        return new StartNode();
    }

    @Override
    public Descriptor getFormat() {
        // Descriptor built once and shared: the label, the accepted argument kinds (number, list
        // or map) and the output note.
        if (descriptor == null) {
            descriptor = new Descriptor();
            descriptor.label = ResourceUtil.getString(StringResources.repeat_cmt_func);
            descriptor.items = new ArrayList();
            descriptor.items.add(ResourceUtil.getString(StringResources.number_plugin_name) + "/" + ResourceUtil.getString(StringResources.task_data_list) + "/" + ResourceUtil.getString(StringResources.hash_map));
            descriptor.value = ResourceUtil.getString(StringResources.repeat_cmt_output);
        }
        return descriptor;
    }

    @Override
    public String getLabel() {
        if (AndroidUtils.isEmpty(this.label)) {
            this.label = title(0);
        }
        return this.label;
    }

    @Override
    public WfData createArg(int i) {
        return null;
    }

    @Override
    public List getItems() {
        return null;
    }
}
