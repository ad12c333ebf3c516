/*
 * Pauses a running workflow for a number of milliseconds taken from one input. The input is kept
 * in delay, saved as a nested bundle and exposed only on pin 0. At run time it is resolved against
 * the process and accepted only as a LongValue or DoubleValue. A positive count makes the process
 * wait through awaitSignal, and then a StartNode with no payload is returned.
 */
package app.workflow2;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import app.workflow3.Event;
import app.workflow3.EventEntry;
import app.workflow3.ProcessInstance;
import app.nodes.StartNode;
import workflow.TaskUtils;
import workflow2.Descriptor;
import workflow2.WfData;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import workflow3.DoubleValue;
import workflow3.LongValue;
import com.galnono.android.galnono.fvvideoplayer.R;

public
class SleepTask extends WorkflowActivity
{
	/**
	 * Editor rows, built once by getItems and shared by every instance.
	 */
	private static
	List items;

	public WfData delay = null;

	public
	SleepTask(int activityId)
	{
		super(activityId, 15);
	}
	
	public static
	String getDisplayName(int depth)
	{
		return ResourceUtil.getString (StringResources.interval_time);
	}
	
	public static
	int findTypeId(int depth)
	{
		return R.drawable.foo_task_timelapse;
	}
	
	
	@Override
	public void    restore(BinaryBundle bb)
	{
		super.restore(bb);
		bb = (BinaryBundle) bb.get("wf_delay_time", null);

		if(bb != null)
			delay = WfData.createFromData(bb);

	}

	@Override
	public void    save(BinaryBundle bb)
	{
		BinaryBundle bb2;

		super.save(bb);

		if(delay != null)
		{
			bb2 = new BinaryBundle();
			delay.storeTo(bb2);
			bb.putObject("wf_delay_time", bb2);
		}
	}
	
	@Override
	public void    setArg(int pin, WfData v)
	{
		// Writes to any other pin are dropped.
		if(pin == 0)
			delay = v;
	}
	
	@Override
	public
	void   remapArgs(Workflow workflow, SparseIntArray idMap)
	{
		// A delay whose references cannot be remapped is cleared to null.
		if(!TaskUtils.remapIds(delay, workflow, idMap) )
			delay = null;

		super.remapArgs(workflow, idMap);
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
                    ThemeColorMap.getThemeColor(getTypeId() ) );
			
		return c;		
	}

	static
	Descriptor commentInfo;

	@Override
	public
	Descriptor   getFormat()
	{
		if(commentInfo == null)
		{

			commentInfo = new Descriptor();

			commentInfo.label = ResourceUtil.getString (StringResources.sleep_cmt_func);

			commentInfo.items = new ArrayList();

			commentInfo.items.add(ResourceUtil.getString (StringResources.sleep_cmt_input1) );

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
	EventEntry  createController(ProcessInstance process, Event msgFile)
	{
		EventEntry node;
		WfData param;
		Workflow                root;
		long millis;

		node = new StartNode();
		root = TaskUtils.getRootNode(process);

		try
        {

            if(root.logActivity)
                TaskUtils.appendLog(root, "execute: " + getDisplayName(0) );

            param = TaskUtils.resolveData(process, delay, false);

            // A null or non-numeric value ends the task at once without waiting; the finally block
            // still logs the end.
            if(!( (param instanceof LongValue || param instanceof DoubleValue) ) )
            {
                if(root.logActivity)
                    TaskUtils.appendLog(root, "invalid param:" + (param == null ? "null" : param.getName() ));

                return node;
            }

            // The cast truncates a double toward zero, so 1500.9 waits 1500 ms and 0.9 becomes 0,
            // which means no wait.
            if(param instanceof LongValue)
                millis = ( (LongValue) param).value;
            else
                millis = (long) ( (DoubleValue) param).value;

            if(root.logActivity)
                TaskUtils.appendLog(root, "param: " + millis);

            // Zero or negative counts skip the wait. The process's current signal counter is
            // passed along with the duration.
            if(millis > 0)
            {
                process.awaitSignal( process.getSignalCounter(), millis);
            }
        }
        finally{
            if(root.logActivity)
                TaskUtils.appendLog(root, getDisplayName(0) + " execution end");

        }

		return node;
	}
	
	@Override
	public
	WfData  createArg(int index)
	{
		// Pin 0 is the delay; other pins have no argument.
		return index == 0 ? delay : null;
	}
	
	@Override
	public
	List         getItems()
	{
		ActivityArg item;
		
		// The single row's label shows the time unit as milliseconds, which matches how
		// createController reads the value.
		if(items == null)
		{
			items = new ArrayList(1); 
		
			item = new ActivityArg();
			item.indices = new int[] {2};
			item.name = ResourceUtil.getString (StringResources.time) + " (" + ResourceUtil.getString (StringResources.time_unit_milliseconds) + ")";
			items.add(item);
		}

		return items;
	}
}
