/*
 * Picks one of several chains of activities at run time by comparing a resolved switch value with
 * each branch's value, and falls back to a default chain when none match. Branch values, chain
 * heads and disabled flags are kept in three parallel lists with the same index, and branch index
 * -1 in the insert methods means the default chain. A single shared listener keeps the stored
 * chain heads current when a head activity reports a replacement. save and restore write these
 * lists as an array of nested bundles, and the remap methods walk every chain.
 */
package app.workflow2;

import android.graphics.Bitmap;
import android.util.SparseIntArray;

import callback.DataCallback;

import java.util.ArrayList;
import java.util.List;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import app.nodes.ReferenceNode;
import app.nodes.StartNode;
import app.workflow3.Event;
import app.workflow3.EventEntry;
import app.workflow3.ProcessInstance;
import workflow.TaskUtils;
import workflow2.Descriptor;
import workflow2.WfData;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import com.galnono.android.galnono.fvvideoplayer.R;

public class BranchTask extends WorkflowActivity {

  /**
   * Static, so one descriptor serves every instance; getFormat builds it on first use.
   */
  static Descriptor switchCmtInfo;

  public WfData switchArg;

  public boolean showDefaultUi = true;
  public WorkflowActivity defaultActivity;
  /**
   * Entry i of branchArgs, branchActivities and branchDisabled all describe the same branch, so
   * any change to the branch count must touch all three lists. The constructor starts them with
   * one empty, enabled branch.
   */
  public ArrayList branchArgs = new ArrayList();
  public ArrayList branchActivities = new ArrayList<>();
  public List branchDisabled = new ArrayList();

  public boolean defaultDisabled = false;

  /**
   * When a head activity reports (from, data), data replaces the slot that holds from: the default
   * head, or each branch head identical to from. A null data empties that slot. The new head gets
   * this listener so that its own later replacements are also tracked.
   */
  DataCallback activityListener = new DataCallback() {
    @Override
    public void onData(Object from, Object data) {
      if (from == defaultActivity) {
        defaultActivity = (WorkflowActivity) data;
        if (defaultActivity != null) {
          defaultActivity.setListener(activityListener);
        }
      } else if (branchActivities != null) {
        for (int i = 0; i < branchActivities.size(); i++) {
          if (branchActivities.get(i) != null && branchActivities.get(i) == from) {
            branchActivities.set(i, (WorkflowActivity) data);
            if (data != null) {
              ((WorkflowActivity) branchActivities.get(i)).setListener(activityListener);
            }
          }
        }
      }
    }
  };

  /**
   * Seeds a single branch that has no value, no chain and is not disabled.
   */
  public BranchTask(int activityId) {
    super(activityId, 23);
    branchArgs.add(null);
    branchActivities.add(null);
    branchDisabled.add(false);
  }

  /**
   * The argument is ignored; the same drawable id is returned for any input.
   */
  public static int branchTaskIdFor(int nullType) {
    return R.drawable.foo_task_branch_main;
  }

  public static String branchName(int nullType) {
    return ResourceUtil.getString(StringResources.branch);
  }


  /**
   * A null param inserts after this task in the outer chain. Otherwise param is a branch index,
   * with -1 for the default chain. An empty slot takes the item as its head and re-enables the
   * branch. An occupied slot appends the item through the head, so inserting B into branch 2 whose
   * head is A calls A.insertNext(B, null) and A stays at index 2. An index past the list size
   * throws from ArrayList.
   */
  @Override
  public void insertNext(WorkflowActivity item, Object param) {
    if (param == null) {
      super.insertNext(item, null);
    } else {
      int branch = (int) param;
      if (branch == -1) {
        if (defaultActivity == null) {
          defaultActivity = item;
        } else {
          defaultActivity.insertNext(item, null);
        }
        defaultActivity.setListener(activityListener);
      } else {
        WorkflowActivity next = (WorkflowActivity) branchActivities.get(branch);
        if (next == null) {
          branchActivities.set(branch, item);
          branchDisabled.set(branch, false);
        } else {
          next.insertNext(item, null);
          // The head is re-pointed here so that the setListener call below goes to the branch head
          // and not to the appended item.
          item = next;
        }
        item.setListener(activityListener);

      }

    }
  }

  /**
   * The default chain is visited first, then each branch in index order, then the base class. The
   * search stops at the first visitor that returns true.
   */
  @Override
  public boolean visitAncestors(ActivityVisitor visitor) {
    if (defaultActivity != null) {
      if (defaultActivity.visitAncestors(visitor))
        return true;
    }
    if (branchActivities != null) {
      for (int i = 0; i < branchActivities.size(); i++) {
        if (branchActivities.get(i) != null) {
          if (((WorkflowActivity) branchActivities.get(i)).visitAncestors(visitor))
            return true;
        }
      }

    }


    return super.visitAncestors(visitor);
  }

  @Override
  public void restore(BinaryBundle bundle) {
    super.restore(bundle);

    BinaryBundle bundle1 = (BinaryBundle) bundle.get("wf_switch_arg", null);
    switchArg = WfData.createFromData(bundle1);

    BinaryBundle defaultBundle = (BinaryBundle) bundle.get("wf_switch_default_activity", null);
    if (defaultBundle != null) {
      defaultActivity = WorkflowActivity.load(defaultBundle);
      if (defaultActivity != null) {
        defaultActivity.setListener(activityListener);
      }
    }


    // Both flags fall back to their field defaults when the bundle lacks them.
    showDefaultUi = (Boolean) bundle.get("wf_switch_show_default_ui", true);

    defaultDisabled = (Boolean) bundle.get("wf_switch_default_disable", false);

    BinaryBundle[] tmpBranches = (BinaryBundle[]) bundle.get("wf_switch_branches", null);
    // The lists are replaced only when a non-empty branch array is stored. Otherwise the
    // constructor's single empty branch remains.
    if (tmpBranches != null && tmpBranches.length > 0) {
      branchArgs.clear();
      branchActivities.clear();
      branchDisabled.clear();
      for (int j = 0; j < tmpBranches.length; j++) {
        BinaryBundle d = (BinaryBundle) tmpBranches[j].get("wf_switch_branch_data", null);
        // save always writes a data bundle, so null here only occurs when the key is absent.
        if (d != null) {
          branchArgs.add(WfData.createFromData(d));
        } else {
          branchArgs.add(null);
        }
        BinaryBundle a = (BinaryBundle) tmpBranches[j].get("wf_switch_branch_activity", null);
        if (a != null) {
          WorkflowActivity activity = WorkflowActivity.load(a);
          branchActivities.add(activity);
          if (activity != null) {
            activity.setListener(activityListener);
          }
        } else {
          branchActivities.add(null);
        }

        Boolean bdis = (Boolean) tmpBranches[j].get("wf_switch_branch_disable", false);
        if (bdis) {
        }
        branchDisabled.add(bdis);

        Boolean bexpanded = (Boolean) tmpBranches[j].get("wf_switch_branch_expanded", true);
        if (bexpanded) {
        }
      }
    }

  }

  @Override
  public void save(BinaryBundle bundle) {
    super.save(bundle);
    if (switchArg != null) {
      BinaryBundle data = new BinaryBundle();
      switchArg.storeTo(data);
      bundle.putObject("wf_switch_arg", data);
    }

    if (defaultActivity != null) {
      BinaryBundle data = new BinaryBundle();
      defaultActivity.save(data);
      bundle.putObject("wf_switch_default_activity", data);
    }

    bundle.putBoolean("wf_switch_show_default_ui", showDefaultUi);
    // Each branch becomes its own bundle holding its value, chain and disabled flag. An empty
    // bundle stands in for a missing value or chain, so the array length always equals the branch
    // count.
    if (branchArgs != null && branchArgs.size() > 0) {
      BinaryBundle[] tmpdatas = new BinaryBundle[branchArgs.size()];
      for (int i = 0; i < branchArgs.size(); i++) {
        BinaryBundle tmpDataBundle = new BinaryBundle();
        WfData data = (WfData) branchArgs.get(i);
        WorkflowActivity activity = (WorkflowActivity) branchActivities.get(i);
        boolean disabled = (boolean) branchDisabled.get(i);

        BinaryBundle b = new BinaryBundle();
        if (data != null) {
          data.storeTo(b);
        }
        tmpDataBundle.putObject("wf_switch_branch_data", b);

        BinaryBundle a = new BinaryBundle();
        if (activity != null) {
          activity.save(a);
        }
        tmpDataBundle.putObject("wf_switch_branch_activity", a);

        tmpDataBundle.putBoolean("wf_switch_branch_disable", disabled);
        tmpdatas[i] = tmpDataBundle;
      }
      bundle.putObjectArray("wf_switch_branches", tmpdatas);

      // This flag is written only when at least one branch exists; restore reads false when it is
      // absent.
      bundle.putBoolean("wf_switch_default_disable", defaultDisabled);
    }

  }


  @Override
  public void setArg(int index, WfData arg) {
  }

  /**
   * Remaps this task, then every branch chain, the default chain, and finally the activity that
   * follows this task.
   */
  @Override
  public void remapAll(Workflow proc, SparseIntArray mapping) {
    remapSelf(proc, mapping);
    if (branchActivities != null) {
      for (int i = 0; i < branchActivities.size(); i++) {
        if (branchActivities.get(i) != null) {
          ((WorkflowActivity) branchActivities.get(i)).remapAll(proc, mapping);
        }
      }
    }
    if (defaultActivity != null) {
      defaultActivity.remapAll(proc, mapping);
    }
    if (getOutput() != null) {
      getOutput().remapAll(proc, mapping);
    }

  }

  /**
   * A switch or branch value that remapIds reports as not remappable is set to null. The branch
   * slot and its chain are kept. The base class remaps its own arguments last.
   */
  @Override
  public void remapArgs(Workflow proc, SparseIntArray mapping) {
    if(!TaskUtils.remapIds(switchArg, proc, mapping)){
      switchArg = null;
    }

    if (defaultActivity != null) {
      defaultActivity.remapArgs(proc, mapping);
    }
    if (branchArgs != null && branchArgs.size() > 0) {
      for (int i = 0; i < branchArgs.size(); i++) {
        if(!TaskUtils.remapIds((WfData) branchArgs.get(i), proc, mapping)){
          branchArgs.set(i, null);
        }

        if (branchActivities.get(i) != null) {
          ((WorkflowActivity) branchActivities.get(i)).remapArgs(proc, mapping);
        }
      }
    }

    super.remapArgs(proc, mapping);

  }

  public int getTaskId() {
    // The icon id is computed on the first call and then cached in iconResId.
    if (iconResId == 0) {
      iconResId = branchTaskIdFor(0);
    }
    return iconResId;
  }


  @Override
  public Thumbnail createCache() {
    // The thumbnail takes its label and theme color from the main branch icon. Its bitmap is then
    // replaced with a second drawable, while the color still comes from getTaskId.
    Bitmap bitmap = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(getTaskId()));
    Thumbnail thumbnail = new Thumbnail(ResourceUtil.getString(StringResources.branch), bitmap, ThemeColorMap.getThemeColor(getTaskId()));
    thumbnail.bitmap = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(R.drawable.foo_task_branch));
    return thumbnail;
  }

  @Override
  public EventEntry createController(ProcessInstance process, Event event) {
    Workflow rootNode = TaskUtils.getRootNode(process);
    if (rootNode.logActivity) {
      TaskUtils.appendLog(rootNode, "execute: " + branchName(0));
    }

    // A null event means the task is being entered and a branch must be chosen. Any other event
    // ends the task with a StartNode without evaluating the branches.
    if (event == null) {
      WfData data = TaskUtils.resolveData(process, switchArg, false);
      if(rootNode.logActivity){
        TaskUtils.appendLog(rootNode, "data: " + (data == null ? "null" : data.getName()));
      }
      // The first enabled branch whose resolved value satisfies compareByOp with operator 1 wins,
      // so branch order matters. If the switch value resolves to null, the loop never runs and the
      // default path is taken. For example, with the value "b" and branches ["a", "b" disabled,
      // "b"], the result is index 2.
      int index = -1;
      for (int i = 0; data != null && i < branchArgs.size(); i++) {
        if ((boolean) branchDisabled.get(i)) continue;
        WfData compare = TaskUtils.resolveData(process, (WfData) branchArgs.get(i), false);
        if (TaskUtils.compareByOp(data, compare, 1)) {
          index = i;
          break;
        }
      }

      WorkflowActivity proc = null;
      // With no match, the default chain runs unless it is disabled. A matching branch with an
      // empty chain also leaves proc null.
      if (index == -1) {
        if (defaultDisabled) {
          proc = null;
        } else
          proc = defaultActivity;
      } else {
        proc = (WorkflowActivity) branchActivities.get(index);
      }

      // With nothing to run, the task ends at once with a StartNode. Otherwise a ReferenceNode
      // wraps the chosen chain head.
      if (proc == null) {
        if (rootNode.logActivity) {
          TaskUtils.appendLog(rootNode, branchName(0) + " execution end");
        }
        return new StartNode();
      }
      if (rootNode.logActivity) {
        TaskUtils.appendLog(rootNode, "execute branch " + index);
      }
      return new ReferenceNode(proc);
    } else {
      if (rootNode.logActivity) {
        TaskUtils.appendLog(rootNode, branchName(0) + " execution end");
      }
      return new StartNode();
    }

  }


  @Override
  public Descriptor getFormat() {
    if (switchCmtInfo == null) {
      switchCmtInfo = new Descriptor();
      switchCmtInfo.label = ResourceUtil.getString(StringResources.switch_cmt_func);
    }
    return switchCmtInfo;
  }

  @Override
  public String getLabel() {
    return branchName(0);
  }

  @Override
  public WfData createArg(int index) {
    return null;
  }

  @Override
  public List getItems() {
    return null;
  }

  /**
   * A null param inserts before this task in the outer chain. For a branch or the default chain
   * (-1), an empty chain falls through to insertNext, which makes the item its head. Otherwise the
   * chain is walked to its last activity via getOutput and insertBefore is called there; for a
   * chain A→B→C this becomes C.insertBefore(item, null).
   */
  @Override
  public void insertBefore(WorkflowActivity item, Object param) {
    if (param == null) {
      super.insertBefore(item, null);
      return;
    }
    int branch = (int) param;
    if (branch == -1) {
      if (defaultActivity == null) {
        insertNext(item, param);
        return;
      }
      WorkflowActivity t = defaultActivity;
      while (t.getOutput() != null) {
        t = t.getOutput();
      }
      t.insertBefore(item, null);
    } else {

      WorkflowActivity prev = (WorkflowActivity) branchActivities.get(branch);
      if (prev == null) {
        insertNext(item, param);
      } else {
        WorkflowActivity t = prev;
        while (t.getOutput() != null) {
          t = t.getOutput();
        }
        t.insertBefore(item, null);
      }
    }
  }
}
