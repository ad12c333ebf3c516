/*
 * Runs another workflow, named by subProcess, as a child process and waits for it to end. On the
 * first call without saved state, it resolves dynArgs into input data, creates the child,
 * registers a listener for event type 20 carrying the child id, and starts the child once this
 * process pauses. Later calls finish when that event arrives or the manager no longer holds the
 * child, and return the child's output as payload. Argument index 0 is the process name, and
 * indices 1 and up map to dynArgs slot index-1.
 */
package app.workflow2;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import app.nodes.ListNode;
import app.nodes.StartNode;
import app.workflow3.ActivityState;
import app.workflow3.Event;
import app.workflow3.EventEntry;
import app.workflow3.EventListener;
import workflow3.ListValue;
import workflow3.LongValue;
import app.workflow3.ProcessInstance;
import workflow3.Text;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import workflow.TaskUtils;
import workflow.WorkflowManager;
import workflow.WorkflowManager2;
import workflow2.Descriptor;
import workflow2.WfData;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import com.galnono.android.galnono.fvvideoplayer.R;

public class SubTask extends WorkflowActivity {
  /**
   * Static and built lazily in getFormat, so all instances share it.
   */
  static Descriptor cmtInfo;
  /**
   * Both lists are static and shared across instances. paramList is rebuilt whenever its size
   * differs from dynArgs.size() + 1.
   */
  private static List subTaskParamDefs;
  private static List paramList;
  public Text subProcess;


  public SubTask(int activityId) {
    super(activityId, 17);
  }

  public static int subTaskIdFor(int processType) {
    return R.drawable.foo_task_subtask;
  }

  public static String subTaskName(int processType) {
    return ResourceUtil.getString(StringResources.sub_task);
  }

  @Override
  public void restore(BinaryBundle bundle) {
    super.restore(bundle);

    String txt = (String) bundle.get("wf_sub_proc_name", null);
    // Only a non-empty stored name creates subProcess; otherwise it stays null.
    if(!AndroidUtils.isEmpty(txt)){
      subProcess = new Text(txt);
      // text refers to another process
      subProcess.textType = 7;
    }
  }

  @Override
  public void save(BinaryBundle bundle) {
    super.save(bundle);
    // A missing or empty name is not written, and restore treats its absence as no sub process.
    if(subProcess != null && !AndroidUtils.isEmpty(subProcess.text)){
      bundle.putString("wf_sub_proc_name", subProcess.text);
    }
  }

  @Override
  public ActivityState buildEditor(BinaryBundle state) {
    // Each call creates fresh state loaded from the given bundle.
    SubTaskState subTaskState = new SubTaskState();
    subTaskState.load(state);
    return subTaskState;
  }

  @Override
  public void setArg(int index, WfData arg) {
    if(index == 0){
      if(arg instanceof Text){
        subProcess = (Text) arg;
      }
    }else if(index > 0){
      if(dynArgs != null && index - 1 < dynArgs.size()){
        dynArgs.set(index - 1, arg);
      }else{
        if(dynArgs == null){
          dynArgs = new ArrayList<>();
        }
        dynArgs.add(arg);
      }
    }
  }

  public int getTaskId() {
    if (iconResId == 0) {
      iconResId = subTaskIdFor(0);
    }
    return iconResId;
  }


  @Override
  public void onPrepare(int index) {
    // Each call adds one null parameter slot, whatever the index.
    if (dynArgs == null) {
      dynArgs = new ArrayList<>();
    }
    dynArgs.add(null);
  }

  @Override
  public boolean isRunnable() {
    return true;
  }

  @Override
  public boolean accepts(int index) {
    return index > 0;
  }


  @Override
  public Thumbnail createCache() {
    Bitmap bitmap = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(getTaskId()));
    return new Thumbnail(getLabel(), bitmap, ThemeColorMap.getThemeColor(getTaskId()));
  }

  @Override
  public void onResult(int index) {
    if(index > 0 && dynArgs != null && dynArgs.size() > index - 1){
      dynArgs.remove(index - 1);
    }
  }

  /**
   * Per-run state stored on the ProcessInstance under this task. It holds the child process id and
   * the listeners that wait for it.
   */
  class SubTaskState extends ActivityState {
    LongValue stateId2;
    List stateListeners;

    @Override
    public void load(BinaryBundle bundle) {
      super.load(bundle);

      long v = (long) bundle.get("wf_sub_proc_state_id", 0L);
      // An id of 0 is treated as no child.
      if (v != 0) {
        stateId2 = new LongValue(v);
      }
      BinaryBundle[] tmpListeners = (BinaryBundle[]) bundle.get("wf_sub_proc__state_listeners", null);
      if (tmpListeners != null && tmpListeners.length > 0) {
        stateListeners = new ArrayList<>();
        for (int k = 0; k < tmpListeners.length; k++) {
          EventListener l = new EventListener(tmpListeners[k]);
          // Listeners of type 0 come back as null placeholders, which keeps the list positions.
          // save writes an empty bundle for each null entry.
          if (l.type == 0) {
            stateListeners.add(null);
          } else {
            stateListeners.add(l);
          }
        }
      }
    }

    @Override
    public void save(BinaryBundle bundle) {
      super.save(bundle);
      if (stateId2 != null) {
        bundle.putLong("wf_sub_proc_state_id", stateId2.value);
      }

      if (stateListeners != null && stateListeners.size() > 0) {
        BinaryBundle[] tmpListeners = new BinaryBundle[stateListeners.size()];
        for (int k = 0; k < stateListeners.size(); k++) {
          tmpListeners[k] = new BinaryBundle();
          if (stateListeners.get(k) != null) {
            ((EventListener) stateListeners.get(k)).save(tmpListeners[k]);
          }
        }
        bundle.putObjectArray("wf_sub_proc__state_listeners", tmpListeners);
      }
    }
  }


  @Override
  public EventEntry createController(ProcessInstance process, Event event) {
    Workflow rootNode = TaskUtils.getRootNode(process);
    if (rootNode.logActivity) {
      TaskUtils.appendLog(rootNode, "execute: " + subTaskName(0));
    }

    String procName = subProcess == null ? null : subProcess.text;
    Workflow procWorkflow = WorkflowManager2.findWorkflow(procName);
    // A missing workflow, or one flagged autoStart, is not run, and the task ends with a
    // StartNode.
    if (procWorkflow == null || procWorkflow.autoStart) {
      if (rootNode.logActivity) {
        String errorMsg = "invalid sub task: " + (procWorkflow != null ? procWorkflow.name : "null");
        TaskUtils.appendLog(rootNode, errorMsg);
        TaskUtils.appendLog(rootNode, subTaskName(0) + " execution end");
      }
      return new StartNode();
    }

    EventEntry ret;
    SubTaskState state = (SubTaskState) process.getState(this);
    // No saved state means this is the first entry, so the child must be created.
    if (state == null) {
      state = new SubTaskState();
      WfData inputData = null;
      // One argument is passed as is via resolveData. Several are each resolved with resolveNested
      // and collected in order into a ListValue. With none, the child gets null input.
      if(dynArgs != null && dynArgs.size() > 0){
        if(dynArgs.size() == 1){
          inputData = TaskUtils.resolveData(process, (WfData) dynArgs.get(0), true);
        }else{
          ListValue lv = new ListValue();
          inputData = lv;
          for (int i = 0; i < dynArgs.size(); i++) {
            lv.addItem(TaskUtils.resolveNested(process, (WfData) dynArgs.get(i)));
          }
        }
      }
      // The state is registered before the child is created and removed again if creation fails.
      // This way a later call starts over instead of waiting on a child that does not exist.
      process.putState(this, state);
      final ProcessInstance child = WorkflowManager.getInstance().createProcess(procWorkflow, inputData, process.processId);
      if (child == null) {
        process.removeState(this);
        return new StartNode();
      }
      // The child id drives both the wait listener's data and the completion check below.
      state.stateId2 = new LongValue(child.processId);
      state.stateListeners = new ArrayList<>();
      // wait for the resume event carrying the child process id
      EventListener l = new EventListener(20, 0 , 0);
      l.setData(state.stateId2);
      state.stateListeners.add(l);

      // This runs on the handler's thread and re-posts itself every 100 ms until the parent
      // pauses. The child is started only once this process is waiting for its event.
      FooApp.mainHandler.post(new Runnable() {
        @Override
        public void run() {
          if (!process.isPaused()) {
            FooApp.mainHandler.postDelayed(this, 100);
            return;
          }
          WorkflowManager.getInstance().startProcess(child);
        }
      });

      ret = new ListNode(state.stateListeners);
      if (rootNode.logActivity) {
        TaskUtils.appendLog(rootNode, "wait child finish");
      }
    } else if ((event != null && event.type == 20 && event.data instanceof LongValue
        && event.data.canMerge(state.stateId2))
        || !WorkflowManager.getInstance().containsProcess((int) state.stateId2.value)) {
      ret = new StartNode();
      process.removeState(this);

      // The output is fetched by child id after the state is dropped, and travels on as the
      // StartNode payload.
      ret.payload = WorkflowManager.getInstance().getOutputData((int) state.stateId2.value);

      if (rootNode.logActivity) {
        String output = "execution end, return:" + (ret.payload == null ? "null" : ret.payload.getName());
        TaskUtils.appendLog(rootNode, subTaskName(0) + " " + output);
      }
    } else {
      // Any other event re-registers the same listeners, so the task keeps waiting.
      ret = new ListNode(state.stateListeners);
    }
    return ret;
  }


  @Override
  public Descriptor getFormat() {
    if (cmtInfo == null) {
      cmtInfo = new Descriptor();
      cmtInfo.label = ResourceUtil.getString(StringResources.subtask_cmt_func);
      cmtInfo.items = new ArrayList<>();
      cmtInfo.items.add(ResourceUtil.getString(StringResources.parameter));
      cmtInfo.value = ResourceUtil.getString(StringResources.sub_task) + StoragePaths.separator + ResourceUtil.getString(StringResources.output);
    }
    return cmtInfo;
  }

  @Override
  public String getLabel() {
    if (AndroidUtils.isEmpty(label)) {
      label = subTaskName(0);
    }

    return label;
  }

  @Override
  public int getDataType() {
    return -1;
  }

  @Override
  public WfData createArg(int index) {
    // Returns the same index mapping that setArg uses. Out-of-range and negative indices give
    // null.
    if(index == 0){
      return subProcess;
    }else if(index > 0){
      if(dynArgs != null && index - 1 < dynArgs.size()) {
        return (WfData) dynArgs.get(index - 1);
      }
    }
    return null;
  }

  @Override
  public List getItems() {
    if(subTaskParamDefs == null) {
      subTaskParamDefs = new ArrayList(1);
      final ActivityArg param = new ActivityArg();
      param.indices = new int[]{1};
      // process selector
      param.position = 7;
      param.fixed = false;
      param.showLabel = false;
      param.editable = false;
      param.name = ResourceUtil.getString(StringResources.sub_task);
      subTaskParamDefs.add(param);
    }
    if(dynArgs == null || dynArgs.size() == 0){
      return subTaskParamDefs;
    }

    if(paramList == null){
      paramList = new ArrayList();
    }

    if(paramList.size() == dynArgs.size() + 1){
      return paramList;
    }

    paramList.clear();
    paramList.addAll(subTaskParamDefs);
    for (int i = 0; i < dynArgs.size(); i++) {
      final ActivityArg p = new ActivityArg();
      p.name = ResourceUtil.getString(StringResources.parameter);
      paramList.add(p);
    }
    return paramList;
  }
}
