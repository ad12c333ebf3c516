/*
 * Base class for one step in a doubly linked chain of workflow activities, with persistence, id
 * remapping and a static factory keyed by integer type numbers. Each node keeps an input and an
 * output neighbour. Inserting or detaching rewires both neighbours and tells an optional listener
 * when the node at the input end changes. Walks such as findById, getMaxId, remapAll, remapArgs
 * and save start at one node and follow output links to the end. save nests each successor's
 * bundle inside its predecessor's, and load with restore rebuilds the chain by creating each node
 * from its stored type, restoring it and linking it back.
 */
package workflow2;

import android.graphics.Bitmap;
import android.util.SparseIntArray;

import callback.DataCallback;

import java.util.ArrayList;
import java.util.List;

import app.util2.BinaryBundle;

import app.workflow2.AppAction;
import app.workflow2.BranchTask;
import app.workflow2.BroadcastTask;
import app.workflow2.CalculatorTask;
import app.workflow2.DialogAction;
import app.workflow2.FileAction;
import app.workflow2.IfTask;
import app.workflow2.JavaScriptAction;
import app.workflow2.MusicAction;
import app.workflow2.NullCheckTask;
import app.workflow2.PictureAction;
import app.workflow2.RandomRangeTask;
import app.workflow2.RepeatTask;
import app.workflow2.ScreenOpAction;
import app.workflow2.SleepTask;
import app.workflow2.StopTask;
import app.workflow2.SubTask;
import app.workflow2.SystemAction;
import app.workflow2.SystemStateTask;
import app.workflow2.TextAction;
import app.workflow2.ToastAction;
import app.workflow2.VariableAction;
import app.workflow2.WaitActivity;
import app.workflow2.WebAction;
import app.workflow2.WorkflowAction;

import app.workflow3.ActivityState;
import app.workflow3.Event;
import app.workflow3.EventEntry;
import app.workflow3.ProcessInstance;

import workflow.TaskUtils;

public abstract class WorkflowActivity {
    public boolean disabled = false;
    public boolean expanded = true;
    /**
     * Neighbour on the input side. Null marks the node at the input end of the chain, which is the
     * only case in which insertNext and detach call listener.
     */
    protected WorkflowActivity input = null;
    /**
     * Neighbour on the output side. Every walk in this class follows this link, and save writes
     * the whole chain reachable through it.
     */
    protected WorkflowActivity output = null;
    protected int dataType = 0;
    protected int activityId;
    protected int activityType;
    /**
     * Raw list of WfData, one per dynamic argument, where positions matter. Entries may be null
     * after remapArgs or restore, and save keeps their slots as empty bundles.
     */
    protected ArrayList dynArgs = null;
    /**
     * Called with this node and its replacement when this node stops being, or is replaced as, the
     * input end of the chain; detach clears it.
     */
    DataCallback listener = null;
    /**
     * Built on first use by getThumbnail through createCache.
     */
    private Thumbnail thumbnail = null;
    /**
     * save in this class writes neither label nor iconResId.
     */
    protected String label = null;
    protected int iconResId = 0;


    public WorkflowActivity(int activityId, int activityType){
        this.activityId = activityId;
        this.activityType = activityType;
    }

    public void setActivityId(int activityId){
        this.activityId = activityId;
    }

    public int getActivityId(){
        return activityId;
    }

    public String getName(){
        return null;
    }

    public void setInput(WorkflowActivity input){
        this.input = input;
    }

    public List getChildren(){
        return null;
    }

    public void setOutput(WorkflowActivity output){
        this.output = output;
    }

    public void setListener(DataCallback listener){
        this.listener = listener;
    }

    /**
     * Searches only this node and the nodes reached through output links, never the input side.
     * The one-element array lets the anonymous visitor hand back its match, and returning true
     * stops the walk at the first node with the id. Returns null when no node matches.
     */
    public WorkflowActivity findById(final int id){
        final WorkflowActivity[] result = new WorkflowActivity[]{null};
        visitAncestors(new ActivityVisitor() {
            @Override
            public boolean accept(WorkflowActivity activity) {
                if (id == activity.getActivityId()){
                    result[0] = activity;
                    return true;
                }else{
                    return false;
                }
            }
        });
        return result[0];
    }

    // implements in the sub class
    public abstract WfData createArg(int defaultArg);

    // update the data
    public abstract void setArg(int arg, WfData dataArg);

    public boolean isRunnable(){
        return false;
    }

    public ActivityState buildEditor(BinaryBundle param){
        return null;
    }

    public boolean accepts(int keyCode){
        return false;
    }

    public void onPrepare(int depth){
    }


    public abstract EventEntry createController(ProcessInstance pi, Event e);
    public void onResult(int resultCode){
    }

    public void reset(){
    }

    /**
     * Splices activity between this node and its current input, so it becomes this node's new
     * input. Example: with A as B's input, B.insertNext(X) gives A, X, B in that order. The hint
     * argument is not read here.
     */
    public void insertNext(WorkflowActivity activity, Object hint){
        activity.setOutput(this);
        activity.setInput(input);
        if (input != null){
            input.setOutput(activity);
        }
        // This test must run before input is overwritten below, so only an insertion at the input
        // end is reported, as (this, activity).
        if (input == null && listener != null){
            listener.onData(this, activity);
        }

        input = activity;
    }

    /**
     * Mirror of insertNext on the output side: activity goes between this node and its output and
     * becomes the new output. The listener is not called because the input end does not change,
     * and hint is not read.
     */
    public void insertBefore(WorkflowActivity activity, Object hint){
        activity.setInput(this);
        activity.setOutput(output);
        if (output != null){
            output.setInput(activity);
        }
        output = activity;
    }

    /**
     * Unlinks this node by joining its two neighbours directly. If this node was the input end,
     * listener learns that output now takes that role; output is null when the chain held only
     * this node. All three references are cleared afterwards, so a later reinsertion starts with
     * no listener.
     */
    public void detach(){
        if (input != null){
            input.setOutput(output);
        }
        if (output != null){
            output.setInput(input);
        }
        if (input == null && listener != null){
            listener.onData(this, output);
        }
        input = null;
        output = null;
        listener = null;
    }

    /**
     * Calls the visitor on this node, then recursively on each output neighbour, and stops as soon
     * as a call returns true. The result says whether any call did. Recursion depth equals the
     * number of nodes visited.
     */
    public boolean visitAncestors(ActivityVisitor v){
        if (v.accept(this)){
            return true;
        }
        WorkflowActivity output = getOutput();
        if (output == null){
            return false;
        }
        return output.visitAncestors(v);
    }

    /**
     * The visitor always returns false, so every node from here to the output end is seen. Because
     * the maximum starts at 0 the result is never negative: ids 3, 7 and 5 give 7, and a chain
     * with only ids of 0 or below gives 0.
     */
    public int getMaxId(){
        final int[] maxId = new int[]{0};
        visitAncestors(new ActivityVisitor() {
            @Override
            public boolean accept(WorkflowActivity activity) {
                if (activity.getActivityId() > maxId[0]){
                    maxId[0] = activity.getActivityId();
                }
                return false;
            }
        });
        return maxId[0];
    }

    public EventDesc getValueAt(int index){
        return null;
    }

    /**
     * Writes this node's own fields, then the whole output chain as nested bundles. For A, B, C in
     * output order, A's bundle holds B's under the output key, and B's holds C's. The input link
     * is not written, because restore rebuilds it from the nesting.
     */
    public void save(BinaryBundle output){
        output.putInt("wf_activity_id", activityId);
        output.putInt("wf_activity_type", activityType);
        output.putInt("wf_activity_data_type", dataType);
        output.putBoolean("wf_activity_disabled", disabled);
        output.putBoolean("wf_activity_expanded", expanded);

        // The parameter shadows the field, so the neighbour is reached through this.output while
        // plain output names the target bundle.
        if (this.output != null){
            BinaryBundle outBundle = new BinaryBundle();
            this.output.save(outBundle);
            output.putObject("wf_activity_output", outBundle);
        }
        if (dynArgs != null && dynArgs.size() > 0){
            BinaryBundle[] bundleParams = new BinaryBundle[dynArgs.size()];

            for (int i = 0; i < dynArgs.size(); i++){
                // A null argument is still stored as an empty bundle, so later arguments keep
                // their indexes.
                BinaryBundle bundle = new BinaryBundle();
                if (dynArgs.get(i) != null){
                    ((WfData)dynArgs.get(i)).storeTo(bundle);
                }
                bundleParams[i] = bundle;
            }
            output.putObjectArray("wf_activity_dyn_args", bundleParams);
        }
    }

    /**
     * Reads each field with a default for a missing key, then rebuilds the output chain through
     * load. load restores each successor in turn, so this recurses to the end of the saved chain.
     */
    public void restore(BinaryBundle input){
        activityId = (Integer)input.get("wf_activity_id", 0);
        activityType = (Integer)input.get("wf_activity_type", 0);
        dataType = (Integer)input.get("wf_activity_data_type", 0);
        disabled = (Boolean)input.get("wf_activity_disabled", false);
        expanded = (Boolean) input.get("wf_activity_expanded", true);

        BinaryBundle outputBundle = (BinaryBundle)input.get("wf_activity_output", null);
        if (outputBundle != null){
            output = WorkflowActivity.load(outputBundle);
            if (output != null){
                // Sets the back link, which save does not store.
                output.setInput(this);
            }
        }
        // dynamic param
        BinaryBundle[] bundleParams = (BinaryBundle[]) input.get("wf_activity_dyn_args", null);
        // dynArgs is replaced only when stored arguments exist. Otherwise it keeps whatever value
        // it had before restore.
        if (bundleParams != null && bundleParams.length > 0){
            dynArgs = new ArrayList();
            for (int i = 0; i < bundleParams.length; i++){
                dynArgs.add(WfData.createFromData(bundleParams[i]));
            }
        }
    }

    public List getItems(){
        return null;
    }

    public List getSubItems(){
        return null;
    }

    public WorkflowActivity getOutput(){
        return output;
    }

    /**
     * Builds the thumbnail once through the subclass's createCache and reuses it afterwards. A
     * null result is not kept, so createCache runs again on the next call.
     */
    public Thumbnail getThumbnail(){
        if (thumbnail == null){
            thumbnail = createCache();
        }
        return thumbnail;
    }

    public Descriptor getFormat(){
        return null;
    }

    protected abstract Thumbnail createCache();

    /**
     * Asks wf.nextId for a candidate and changes the id only when that candidate is positive and
     * differs from the current one. It then records old to new in map and sets
     * wf.activityAttached. Example: activityId 4 with nextId 9 records 4 to 9 and sets activityId
     * to 9.
     */
    protected void remapSelf(Workflow wf, SparseIntArray map){
        int newId = wf.nextId();
        int oldId = activityId;
        if (oldId != newId && newId > 0){
            map.put(oldId, newId);
            activityId = newId;
            wf.activityAttached = true;
        }
    }

    /**
     * Remaps this node and each node along the output chain, so map ends up holding every id that
     * changed.
     */
    public void remapAll(Workflow wf, SparseIntArray map){
        remapSelf(wf, map);
        if (getOutput() != null){
            getOutput().remapAll(wf, map);
        }
    }

    /**
     * Rewrites the ids inside each dynamic argument using map, such as the one remapAll fills,
     * then continues along the output chain. An argument for which TaskUtils.remapIds returns
     * false becomes null, and later arguments keep their positions.
     */
    public void remapArgs(Workflow wf, SparseIntArray map){
        if (dynArgs != null && dynArgs.size() > 0){
            for (int i = 0; i < dynArgs.size(); i++){
                if (!TaskUtils.remapIds((WfData)dynArgs.get(i), wf, map)){
                    dynArgs.set(i, null);
                }
            }
        }
        if (getOutput() != null){
            getOutput().remapArgs(wf, map);
        }
    }

    public int getDataType(){
        return dataType;
    }


    /**
     * args holds Integer keys matched by position to dynArgs: with args 5, 9 and key 9 the result
     * is dynArgs.get(1). The first match wins. Any exception during the lookup is swallowed and
     * yields null, for example a non-Integer key, a null dynArgs or an index past the end of
     * dynArgs.
     */
    public WfData findArgByKey(List args, int key){
        if (args == null){
            return null;
        }
        try {
            for (int i = 0; i < args.size(); i++){
                if (key == ((Integer)args.get(i)).intValue()){
                    return (WfData) dynArgs.get(i);
                }
            }
        } catch (Exception e){
        }
        return null;
    }

    /**
     * get the dynamic arg
     * null if the index is out of range
     */
    public WfData getDynArg(int key){
        // key is a position in dynArgs, not a lookup key, so a stored null entry also comes back
        // as null.
        if (dynArgs == null || key < 0 || key >= dynArgs.size()){
            return null;
        }
        return (WfData)dynArgs.get(key);
    }

    public int getType(){
        return activityType;
    }

    public String getLabel(){
        return label;
    }

    /**
     * Holds a display title, an image and a size. The constructor sets only title, thumbnail and
     * size, which leaves bitmap null and x and y at their field defaults.
     */
    public static class Thumbnail {
        public Bitmap bitmap;
        public Bitmap thumbnail;
        public String title;
        public int size;
        public int x = 0;
        public int y = -1;

        public Thumbnail(String title, Bitmap thumbnail, int size){
            this.title = title;
            this.thumbnail = thumbnail;
            this.size = size;
        }

    }


    /**
     * Returning true from accept ends a visitAncestors walk early.
     */
    public interface ActivityVisitor{
        boolean accept(WorkflowActivity activity);
    }


    /**
     * Maps a raw value to a subtype number through a static helper of the class that create builds
     * for the same type. Types 16, 21 and 23 return the helper's result at once, which gives the
     * same result as assigning it. Any type outside 1 to 24, including 26, gives 0.
     */
    public static int getSubtypeValue(int type, int value){
        int subtype = 0;
        if (type == 1){
            subtype = IfTask.findTypeId(value);
        }else if (type == 2){
            subtype = WaitActivity.getTaskType(value);
        }else if (type == 3){
            subtype = ToastAction.getIconRes(value);
        }else if (type == 4){
            subtype = BroadcastTask.typeId(value);
        }else if (type == 5){
            subtype = AppAction.getIconRes(value);
        }else if (type == 6){
            subtype = SystemAction.getIconResId(value);
        }else if (type == 7){
            subtype = TextAction.getIconRes(value);
        }else if (type == 8){
            subtype = FileAction.getIconResource(value);
        }else if (type == 9){
            subtype = StopTask.stopTaskIdFor(value);
        }else if (type == 10){
            subtype = WebAction.getActionIcon(value);
        }else if (type == 11){
            subtype = WorkflowAction.getIconResId(value);
        }else if (type == 12){
            subtype = RepeatTask.typeId(value);
        }else if (type == 13){
            subtype = MusicAction.getIconRes(value);
        }else if (type == 14){
            subtype = ScreenOpAction.getIconRes(value);
        }else if (type == 15){
            subtype = SleepTask.findTypeId(value);
        }else if (type == 16){
            return VariableAction.getIconRes(value);
        }else if (type == 17){
            subtype = SubTask.subTaskIdFor(value);
        }else if (type == 18){
            subtype = SystemStateTask.getStateIcon(value);
        }else if (type == 19){
            subtype = CalculatorTask.findTypeId(value);
        }else if (type == 20){
            subtype = NullCheckTask.findTypeId(value);
        }else if (type == 21){
            return DialogAction.layerForType(value);
        }else if (type == 22) {
            subtype = PictureAction.getIconRes(value);
        }else if (type == 23){
            return BranchTask.branchTaskIdFor(value);
        }else if (type == 24) {
            subtype = RandomRangeTask.typeId(value);
        }
        return subtype;
    }

    /**
     * Uses the same type numbers as create. Unlike getSubtypeValue it also covers type 26, and any
     * other type, such as 25, returns null.
     */
    public static String getSubtypeLabel(int type, int subtype){
        if (type == 1){
            return IfTask.getDisplayName(subtype);
        }else if (type == 2){
            return WaitActivity.getActionName(subtype);
        }else if (type == 3){
            return ToastAction.getLabel(subtype);
        }else if (type == 4){
            return BroadcastTask.title(subtype);
        }else if (type == 5){
            return AppAction.getActionName(subtype);
        }else if (type == 6){
            return SystemAction.getActionTitle(subtype);
        }else if (type == 7){
            return TextAction.buildActionName(subtype);
        }else if (type == 8){
            return FileAction.getTitle(subtype);
        }else if (type == 9){
            return StopTask.actionName(subtype);
        }else if (type == 10){
            return WebAction.getActionTitle(subtype);
        }else if (type == 11){
            return WorkflowAction.getActionName(subtype);
        }else if (type == 12){
            return RepeatTask.title(subtype);
        }else if (type == 13){
            return MusicAction.getLabel(subtype);
        }else if (type == 14){
            return ScreenOpAction.getActionName(subtype);
        }else if (type == 15){
            return SleepTask.getDisplayName(subtype);
        }else if (type == 16){
            return VariableAction.getLabel(subtype);
        }else if (type == 17){
            return SubTask.subTaskName(subtype);
        }else if (type == 18){
            return SystemStateTask.getStateLabel(subtype);
        }else if (type == 19){
            return CalculatorTask.getDisplayName(subtype);
        }else if (type == 20){
            return NullCheckTask.getDisplayName(subtype);
        }else if (type == 21){
            return DialogAction.typeLabel(subtype);
        }else if (type == 22){
            return PictureAction.getLabel(subtype);
        }else if (type == 23){
            return BranchTask.branchName(subtype);
        }else if (type == 24){
            return RandomRangeTask.title(subtype);
        }else if (type == 26) {
            return JavaScriptAction.typeName(subtype);
        }
        return null;
    }

    /**
     * Factory keyed by type number: types 1 to 24 and 26 each build one subclass with the given
     * id, and any other type returns null, as does a constructor exception. Types 5, 6, 7, 8, 9,
     * 10, 11, 13, 14, 16, 18, 21 and 22 write subtype into a field of their own class, and the
     * remaining types ignore subtype.
     */
    public static WorkflowActivity create(int type, int activity, int subtype){
        // return the new instance
        switch (type){
            case 4:
                try {
                    return new BroadcastTask(activity);
                }catch (Exception e){
                    return null;
                }

            case 19:
                try {
                    return new CalculatorTask(activity);
                }catch (Exception e){
                    return null;
                }

            case 1:
                try {
                    return new IfTask(activity);
                }catch (Exception e){
                    return null;
                }
            case 2:
                try {
                    return new WaitActivity(activity);
                }catch (Exception e){
                    return null;
                }
            case 23:
                try {
                    return new BranchTask(activity);
                }catch (Exception e){
                    return null;
                }
            case 20:
                try {

                    return new NullCheckTask(activity);
                }catch (Exception e){
                    return null;
                }
            case 9:
                try {
                    StopTask task = new StopTask(activity);
                    task.processType = subtype;
                    return task;
                }catch (Exception e){
                    return null;
                }

            case 7:
                try {
                    TextAction task = new TextAction(activity);
                    task.actionId = subtype;
                    return task;
                }catch (Exception e){
                    return null;
                }

            case 5:
                try {
                    AppAction task = new AppAction(activity);
                    task.actionId = subtype;
                    return task;
                }catch (Exception e){
                    return null;
                }

            case 10:
                try {
                    WebAction task = new WebAction(activity);
                    task.actionId = subtype;
                    return task;
                }catch (Exception e){
                    return null;
                }

            case 14:
                try {
                    ScreenOpAction task = new ScreenOpAction(activity);
                    task.actionId = subtype;
                    return task;
                }catch (Exception e){
                    return null;
                }
            case 26:
                try {
                    return new JavaScriptAction(activity);
                }catch (Exception e){
                    return null;
                }
            case 8:
                try {
                    FileAction task = new FileAction(activity);
                    task.actionId = subtype;
                    return task;
                }catch (Exception e){
                    return null;
                }
            case 6:
                try {
                    SystemAction task = new SystemAction(activity);
                    task.actionId = subtype;
                    return task;
                }catch (Exception e){
                    return null;
                }

            case 12:
                try {
                    return new RepeatTask(activity);
                }catch (Exception e){
                    return null;
                }

            case 18:
                try {
                    SystemStateTask task = new SystemStateTask(activity);
                    task.stateId = subtype;
                    return task;
                }catch (Exception e){
                    return null;
                }
            case 15:
                try {
                    return new SleepTask(activity);
                }catch (Exception e){
                    return null;
                }
            case 13:
                try {
                    MusicAction task = new MusicAction(activity);
                    task.actionId = subtype;
                    return task;
                }catch (Exception e){
                    return null;
                }
            case 17:
                try {
                    return new SubTask(activity);
                }catch (Exception e){
                    return null;
                }
            case 3:
                try {
                    return new ToastAction(activity);
                }catch (Exception e){
                    return null;
                }
            case 22:
                try {
                    PictureAction task = new PictureAction(activity);
                    task.picType = subtype;
                    return task;
                }catch (Exception e){
                    return null;
                }
            case 11:
                try {
                    WorkflowAction task = new WorkflowAction(activity);
                    task.actionId = subtype;
                    return task;
                }catch (Exception e){
                    return null;
                }
            case 24:
                try {
                    return new RandomRangeTask(activity);
                }catch (Exception e){
                    return null;
                }
            case 16:
                try {
                    VariableAction task = new VariableAction(activity);
                    task.actionId = subtype;
                    return task;
                }catch (Exception e){
                    return null;
                }
            case 21:
                try {
                    DialogAction task = new DialogAction(activity);
                    task.uiType = subtype;
                    return task;
                }catch (Exception e){
                    return null;
                }
        }
        return null;
    }

    /**
     * Rebuilds one node, and through restore its whole output chain, from a bundle written by
     * save. create is called with subtype 0, and the stored state is then applied by restore.
     * Exceptions are caught and ret is returned as it stands, so an unknown type gives null.
     */
    public static WorkflowActivity load(BinaryBundle input) {
        WorkflowActivity ret = null;
        try {
            int type = (Integer)input.get("wf_activity_type", 0);
            int activity = (Integer)input.get("wf_activity_id", 0);
            ret = WorkflowActivity.create(type, activity, 0);
            if (ret != null){
                ret.restore(input);
            }
        } catch (Exception e){
        }
        return ret;
    }

    /**
     * Plain settings holder. Its defaults mark an argument as required, editable and labelled, not
     * fixed or locked, with no indices, position 0 and count 0.
     */
    public static class ActivityArg {
        public int[] indices = null;
        public int position = 0;
        public String name;
        public Object defaultValue = null;
        public boolean required = true;
        public boolean fixed = false;
        public boolean locked = false;
        public boolean editable = true;
        public boolean showLabel = true;
        public int count = 0;
    }
}
