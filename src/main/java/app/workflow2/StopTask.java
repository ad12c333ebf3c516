/*
 * Runs in one of two modes chosen by processType. Mode 1 returns a StopNode. Mode 0 resolves its
 * one argument to a workflow name and cancels that workflow if it is running. Only mode 0 has an
 * argument, held in dynArgs slot 0, and setArg, onPrepare, onResult, isRunnable, createArg and
 * getItems all check the mode before touching it. getFormat and getItems cache their descriptors
 * in static fields shared by every instance.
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
import app.nodes.LabelNode;
import app.nodes.StartNode;
import app.nodes.StopNode;
import app.workflow3.Event;
import app.workflow3.EventEntry;
import app.workflow3.ProcessInstance;
import workflow3.Text;
import com.galnono.android.StoragePaths;
import workflow.TaskUtils;
import workflow.WorkflowManager;
import workflow.WorkflowManager2;
import workflow2.Descriptor;
import workflow2.WfData;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import com.galnono.android.galnono.fvvideoplayer.R;

public class StopTask extends WorkflowActivity {

  /**
   * Slot 0 holds the mode-0 descriptor and slot 1 the mode-1 descriptor. Each is built once and
   * shared.
   */
  static Descriptor[] cachedInfos;
  /**
   * Built once on the first mode-0 call to getItems, then reused by every instance.
   */
  static List paramDefs;

  public int processType = 0; // 0: stop task, 1: stop repeat

  public StopTask(int activityId) {
    super(activityId, 9);
  }

  public static int stopTaskIdFor(int processType) {
    if (processType == 0)
      return R.drawable.foo_task_stop;
    else
      return R.drawable.foo_task_stoprepeat;
  }

  public static String actionName(int processType) {
    // processType 1 gives the break-loop string; any other value gives the end-action string.
    return ResourceUtil.getString((processType == 1) ? StringResources.break_loop : StringResources.action_end);
  }

  @Override
  public void restore(BinaryBundle bundle) {
    super.restore(bundle);

    processType = (int) bundle.get("wf_stop_process_type", 0);
  }

  @Override
  public void save(BinaryBundle bundle) {
    super.save(bundle);

    bundle.putInt("wf_stop_process_type", processType);
  }

  /**
   * Applies only in mode 0. An index at or past the list size appends the argument at the end
   * rather than at that index, so setArg(5, x) on an empty list stores x in slot 0.
   */
  @Override
  public void setArg(int index, WfData arg) {
    if (processType == 0) {
      if (dynArgs == null) {
        dynArgs = new ArrayList<>();
      }
      if (index >= dynArgs.size()) {
        dynArgs.add(arg);
      } else {
        dynArgs.set(index, arg);
      }
    }
  }

  public int getTaskId() {
    // An iconResId of 0 is replaced by the icon id for the current mode and then kept. A later change
    // of processType does not update it.
    if (iconResId == 0) {
      iconResId = stopTaskIdFor(processType);
    }
    return iconResId;
  }

  @Override
  public void onPrepare(int index) {
    if(processType == 0){
      if(dynArgs == null) {
        dynArgs = new ArrayList<>();
      }
      if(dynArgs.size() <= 0){
        dynArgs.add(null);
      }
    }
  }

  @Override
  public boolean isRunnable() {
    if (processType == 0)
      return dynArgs == null || dynArgs.size() == 0;
    return false;
  }

  @Override
  public boolean accepts(int index) {
    return processType == 0;
  }
  @Override
  public Thumbnail createCache() {
    Bitmap bitmap = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(getTaskId()));
    return new Thumbnail(actionName(processType), bitmap, ThemeColorMap.getThemeColor(getTaskId()));
  }

  @Override
  public void onResult(int index) {
    if(processType == 0 && dynArgs != null){
      dynArgs.clear();
    }
  }

  @Override
  public EventEntry createController(ProcessInstance process, Event event) {
    Workflow rootNode = TaskUtils.getRootNode(process);
    if(rootNode.logActivity){
      TaskUtils.appendLog(rootNode, "execute: " + actionName(0));
    }

    // The finally block writes the end log on every return path, including the early LabelNode
    // return.
    try {
      EventEntry entry = null;
      if (processType == 1) {
        entry = new StopNode();
      } else if (dynArgs != null && dynArgs.size() > 0) {
        // An empty resolved argument yields a LabelNode without cancelling anything. A Text
        // argument supplies its raw text as the workflow name; any other type supplies getName().
        WfData arg0 = TaskUtils.resolveData(process, (WfData) dynArgs.get(0), false);
        if (TaskUtils.isEmpty(arg0)) {
          return new LabelNode();
        }

        String processName;
        if (arg0 instanceof Text){
          processName = ((Text) arg0).text;
        }else {
          processName = arg0.getName();
        }
        TaskUtils.appendLog(rootNode, "process name: " + processName);
        // The workflow is cancelled only when it is both found and currently running. StartNode is
        // returned in either case.
        Workflow proc = WorkflowManager2.findWorkflow(processName);
        if (proc != null) {
          if (WorkflowManager.getInstance().isWorkflowRunning(proc)) {
            WorkflowManager.getInstance().cancelByWorkflowInfo(proc);
          }
        }
        entry = new StartNode();
      } else {
        // Mode 0 with no argument slot also yields a LabelNode.
        entry = new LabelNode();
      }
      return entry;
    }finally {
      if(rootNode.logActivity){
        TaskUtils.appendLog(rootNode, actionName(0) + " execution end");
      }
    }
  }

  @Override
  public Descriptor getFormat() {
    if (cachedInfos == null) {
      cachedInfos=  new Descriptor[2];
    }
    if (processType == 0) {
      if (cachedInfos[0] == null) {
        cachedInfos[0] = new Descriptor();
        cachedInfos[0].label = ResourceUtil.getString(StringResources.action_stop) + StoragePaths.separator + ResourceUtil.getString(StringResources.task);
      }
      return cachedInfos[0];
    } else {
      if (cachedInfos[1] == null) {
        cachedInfos[1] = new Descriptor();
        cachedInfos[1].label = ResourceUtil.getString(StringResources.break_cmt_func);
      }
      return cachedInfos[1];
    }

  }

  @Override
  public String getLabel() {
    // An empty label is replaced by the mode's action name, which is then kept.
    if (AndroidUtils.isEmpty(label)) {
      label = actionName(processType);
    }

    return label;
  }

  @Override
  public WfData createArg(int index) {
    // Returns the stored argument only in mode 0 and for an index inside the list; any other case
    // gives null.
    if(processType == 0 && dynArgs != null && index < dynArgs.size() && index >= 0) {
      return (WfData) dynArgs.get(index);
    }
    return null;
  }

  @Override
  public List getItems() {
    // Returns null in mode 1, or in mode 0 before onPrepare has added a slot.
    if(processType == 0){
      if(dynArgs== null || dynArgs.size() <= 0) {
        return null;
      }
      if(paramDefs == null){
        paramDefs = new ArrayList();
        final ActivityArg param = new ActivityArg();
        param.fixed = true;
        param.editable = false;
        param.showLabel = false;
        param.indices = new int[]{1};
        // task selector
        param.position = 11;
        param.name = ResourceUtil.getString(StringResources.custom_task);
        paramDefs.add(param);
      }
      return paramDefs;
    }else{
      return null;
    }
  }

}
