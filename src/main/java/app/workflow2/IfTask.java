/*
 * Branches a workflow on a comparison. At run time two operands are resolved against the process
 * and compared with the operator code in compareOp, and control passes to the head of either the
 * match chain or the else chain. Each branch is a chain of activities linked through getOutput,
 * and only its head is kept in matchTask or elseTask. A shared listener lets a head report its
 * replacement so those fields stay current. Editing calls take a branch tag that decides whether
 * an activity goes after this task or into a branch, and save, restore and the remap methods also
 * walk both branch subtrees.
 */
package app.workflow2;

import android.util.SparseIntArray;

import java.util.List;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import app.workflow3.Event;
import app.workflow3.EventEntry;
import app.workflow3.ProcessInstance;
import app.nodes.ReferenceNode;
import app.nodes.StartNode;
import callback.DataCallback;
import workflow.TaskUtils;
import workflow2.Descriptor;
import workflow2.WfData;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import workflow3.SettingDefaultItem;
import com.galnono.android.galnono.fvvideoplayer.R;

public
class IfTask extends WorkflowActivity
{
    /**
     * Starts as the shared SettingDefaultItem instance and falls back to it when remapping fails,
     * while operand2 falls back to null instead.
     */
    public WfData operand1 = SettingDefaultItem.instance;
    public WfData operand2 = null;

    /**
     * Operator code passed unchanged to TaskUtils.compareByOp; restore sets it to 0 when the key
     * is missing.
     */
    public int	compareOp = 1;

    public WorkflowActivity    matchTask = null;
    public WorkflowActivity    elseTask = null;

    /**
     * Starts as true, but restore sets it false when the saved bundle lacks the key.
     */
    public
    boolean showOtherUi = true;

    /**
     * When true, createController never enters the else chain, even if one exists.
     */
    public
    boolean elseDisabled = false;

    public static final
    Integer matchBranchTag = 1; //比较运算为真的分支
    /**
     * Tag for the else branch; like matchBranchTag, it is compared by reference in insertNext and
     * insertBefore.
     */
    public static final
    Integer elseBranchTag = 2;

    public
    IfTask(int activityId)
    {
        super(activityId, 1);
    }

    public static
    String getDisplayName(int depth)
    {
        return ResourceUtil.getString (StringResources.task_action_if);
    }

    public static
    int findTypeId(int depth)
    {
        return R.drawable.foo_task_if;
    }


    private
    boolean evaluateCondition(ProcessInstance process, Workflow parent)
    {
        boolean result;
        WfData op1;
        WfData op2;

        // Both operands are resolved against the running process before the comparison; the log
        // shows the names of the resolved values, or null.
        op1 = TaskUtils.resolveData(process, operand1, false);
        op2 = TaskUtils.resolveData(process, operand2, false);

        result = TaskUtils.compareByOp(op1, op2, compareOp);
        if(parent.logActivity)
            TaskUtils.appendLog(parent,
                    "op1:" + (op1 == null ? "null" : op1.getName() ) +
                            ", op2:" + (op2 == null ? "null" : op2.getName() ) + ", compare result:" + result);

        return result;
    }

    @Override
    public void   insertNext(WorkflowActivity anotherWf, Object branch)
    {
        // A null branch means the activity goes after this task in its own chain, which the base
        // class handles.
        if(branch == null)
        {
            super.insertNext(anotherWf, null);

            return;
        }

        // Tags are compared with ==, so callers pass matchBranchTag or elseBranchTag.
        // Integer.valueOf caching also makes an autoboxed 1 or 2 match.
        if(branch == matchBranchTag)
        {
            // An empty branch takes the activity as its head; otherwise insertNext on the current
            // head places it.
            if(matchTask == null)
                matchTask = anotherWf;
            else
                matchTask.insertNext(anotherWf, null);

            // The listener is registered on every call, so the head, new or old, reports its
            // replacement to childListener.
            matchTask.setListener(childListener);

            return;
        }

        if(branch == elseBranchTag)
        {
            // The new activity's output is pointed at the current else head, which is null when
            // the branch is empty, before the activity is attached.
            anotherWf.setOutput(elseTask);

            if(elseTask == null)
                elseTask = anotherWf;
            else
                elseTask.insertNext(anotherWf, null);

            elseTask.setListener(childListener);

            return;
        }
    }

    @Override
    public
    boolean visitAncestors(ActivityVisitor visitor)
    {
        // Stops at the first visit that returns true, in this order: match chain, else chain, then
        // the base traversal.
        if(matchTask != null && matchTask.visitAncestors(visitor) )
            return true;

        if(elseTask != null && elseTask.visitAncestors(visitor) )
            return true;

        return super.visitAncestors(visitor);
    }

    @Override
    public
    void          insertBefore(WorkflowActivity anotherWf, Object branch)
    {
        WorkflowActivity pre;

        if(branch == null)
        {
            super.insertBefore(anotherWf, null);
            return;
        }

        // An empty branch gets the activity as its head through insertNext. Otherwise the chain is
        // walked to its last activity and the insert is delegated there with a null branch.
        if(branch == matchBranchTag)
        {
            if(matchTask == null)
            {
                insertNext(anotherWf, branch);
                return;
            }

            for(pre= matchTask; pre.getOutput() != null; )
                pre = pre.getOutput();

            pre.insertBefore(anotherWf, null);

            return;
        }

        if(branch == elseBranchTag)
        {
            if(elseTask == null)
            {
                insertNext(anotherWf, branch);
                return;
            }

            for(pre = elseTask; pre.getOutput() != null; )
                pre = pre.getOutput();

            pre.insertBefore(anotherWf, null);

            return;
        }
    }

    /**
     * Receives the old head and its replacement. If from is one of the branch heads, that field
     * takes the new activity and the listener is registered on it again; a null replacement
     * empties the branch.
     */
    DataCallback childListener = new DataCallback()
    {
        @Override
        public
        void onData(Object from, Object to)
        {
            if(from == matchTask)
            {
                matchTask = (WorkflowActivity) to;
                if(to != null)
                    matchTask.setListener(childListener);
            }
            else
            if(from == elseTask)
            {
                elseTask = (WorkflowActivity) to;
                if(elseTask != null)
                    elseTask.setListener(childListener);
            }
        }
    };

    @Override
    public
    void    restore(BinaryBundle bb)
    {
        Boolean b;
        Integer i;

        super.restore(bb);

        operand1 = WfData.createFromData((BinaryBundle) bb.get("wf_if_operand1", null) );

        operand2 = WfData.createFromData((BinaryBundle) bb.get("wf_if_operand2", null) );

        i = (Integer) bb.get("wf_if_op", 0);

        compareOp = i;

        b = (Boolean) bb.get("wf_if_show_other_ui", false);
        showOtherUi = b;

        BinaryBundle bb2;

        // Branch chains are stored as nested bundles and rebuilt with WorkflowActivity.load. The
        // listener is attached again so that head replacements in the loaded chains are tracked.
        bb2 = (BinaryBundle) bb.get("wf_if_match", null);
        if(bb2 != null)
        {
            matchTask = WorkflowActivity.load(bb2);
            if (matchTask != null)
                matchTask.setListener(childListener);
        }

        bb2 = (BinaryBundle) bb.get("wf_if_otherwise", null);
        if(bb2 != null)
        {
            elseTask = WorkflowActivity.load(bb2);
            if (elseTask != null)
                elseTask.setListener(childListener);
        }

        b = (Boolean) bb.get("wf_if_else_disabled", false);
        elseDisabled = b;

    }

    @Override
    public
    void    save(BinaryBundle bb)
    {
        BinaryBundle bb2;

        super.save(bb);

        // Null operands and empty branches write no key at all.
        if(operand1 != null)
        {
            bb2 = new BinaryBundle();
            operand1.storeTo(bb2);
            bb.putObject("wf_if_operand1", bb2);
        }

        if(operand2 != null)
        {
            bb2 = new BinaryBundle();
            operand2.storeTo(bb2);
            bb.putObject("wf_if_operand2", bb2);
        }

        bb.putInt("wf_if_op", compareOp);
        bb.putBoolean("wf_if_show_other_ui", showOtherUi);


        // Each branch head saves itself into its own nested bundle, which restore reads back under
        // the same key.
        if(matchTask != null)
        {
            bb2 = new BinaryBundle();
            matchTask.save(bb2);
            bb.putObject("wf_if_match", bb2);
        }

        if(elseTask != null)
        {
            bb2 = new BinaryBundle();
            elseTask.save(bb2);

            bb.putObject("wf_if_otherwise", bb2);
        }

        bb.putBoolean("wf_if_else_disabled", elseDisabled);
    }

    /**
     * Pin writes are ignored; the operands are set through the public fields.
     */
    @Override
    public
    void    setArg(int pin, WfData v)
    {
    }

    @Override
    public
    void     remapAll(Workflow wf, SparseIntArray maps)
    {
        // Remaps this task first, then both branch chains, then the activities after it.
        remapSelf(wf, maps);

        if(matchTask != null)
            matchTask.remapAll(wf, maps);

        if(elseTask != null)
            elseTask.remapAll(wf, maps);

        if(getOutput() != null)
            getOutput().remapAll(wf, maps);
    }


    @Override
    public
    void     remapArgs(Workflow wf, SparseIntArray maps)
    {

        // An operand whose references cannot be remapped is reset: operand1 to the default item,
        // operand2 to null.
        if(!TaskUtils.remapIds(operand1, wf, maps) )
            operand1 = SettingDefaultItem.instance;

        if(!TaskUtils.remapIds(operand2, wf, maps) )
            operand2 = null;

        if(matchTask != null)
            matchTask.remapArgs(wf, maps);

        if(elseTask != null)
            elseTask.remapArgs(wf, maps);

        super.remapArgs(wf, maps);
    }

    public
    int getTypeId()
    {
        if(iconResId == 0)
            iconResId = findTypeId(0);

        return iconResId;
    }


    @Override
    public
    Thumbnail createCache()
    {
        Thumbnail c;

        c = new Thumbnail(getLabel(),
                AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(getTypeId() ) ),
                ThemeColorMap.getThemeColor(getTypeId() ));

        // The bitmap built from the type icon in the constructor call is replaced by the else
        // drawable.
        c.bitmap = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(R.drawable.foo_task_else) );

        return c;
    }

    @Override
    public
    EventEntry  createController(ProcessInstance process, Event msgFile)
    {
        Workflow    parent;

        parent = TaskUtils.getRootNode(process);
        // A null event is the first entry into this task; any other event ends the task with a
        // StartNode and skips the evaluation.
        if(msgFile == null)
        {
            if (parent.logActivity)
                TaskUtils.appendLog(parent, "execute: " + getDisplayName(0));

            // A true result enters the match chain even when elseDisabled is set. A false result
            // goes to the else chain only if that chain is enabled and present.
            if (evaluateCondition(process, parent))
            {
                if (parent.logActivity)
                    TaskUtils.appendLog(parent, "execute IF branch");
                return new ReferenceNode(matchTask);
            }
            else
            if (!elseDisabled && elseTask != null)
            {
                if (parent.logActivity)
                    TaskUtils.appendLog(parent, "execute ELSE branch");
                return new ReferenceNode(elseTask);
            }
            else
            {
                if (parent.logActivity)
                    TaskUtils.appendLog(parent, getDisplayName(0) + " execution end");
                return new StartNode();
            }
        }
        else{
            if (parent.logActivity)
                TaskUtils.appendLog(parent, getDisplayName(0) + " execution end");
            return new StartNode();
        }
    }

    static
    Descriptor commentInfo;
    
    @Override
    public
    Descriptor   getFormat()  
	{
		// Shared by all instances; only the label is filled in.
		if(commentInfo == null)
		{
			commentInfo = new Descriptor();
			
			commentInfo.label = ResourceUtil.getString (StringResources.if_cmt_func);
		}
		
		return commentInfo;
	}
	
	@Override
	public
	String       getLabel()
	{
		if(AndroidUtils.isEmpty(label) )
			label = getDisplayName(0);
		
		return label;
	}
	
	@Override
	public
	WfData  createArg(int argIndex)
	{
			// Neither operand is exposed as a pin argument, which matches the no-op setArg.
			return null;
	}
	
	@Override
	public
	List         getItems(){
		return null;  
	}
}
