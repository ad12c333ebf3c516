/*
 * Checks whether one input resolves to nothing and returns the answer as a boolean payload. The
 * input is kept in argument, starts as the shared SettingDefaultItem, and is saved as a nested
 * bundle. Every pin reads and writes that same field.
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
import workflow2.WfData;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import workflow3.BoolItem;
import workflow3.EmptyValue;
import workflow3.SettingDefaultItem;
import com.galnono.android.galnono.fvvideoplayer.R;

public
class NullCheckTask extends WorkflowActivity
{
	WfData argument = SettingDefaultItem.instance;

	public
	NullCheckTask(int activityId)
	{
		super(activityId, 20);
	}
	
	public static
	String getDisplayName(int depth)
	{
		return ResourceUtil.getString (StringResources.is_null) + ResourceUtil.getString(StringResources.mark_question);
	}
	
	public static
	int findTypeId(int depth)
	{
		return R.drawable.foo_process;
	}
	

	@Override
	public void    restore(BinaryBundle bb)
	{
		super.restore(bb);

		// When the key is missing, the current argument is kept, which is the default item unless
		// it was set earlier.
		bb = (BinaryBundle) bb.get("wf_null_arg", null);

		if(bb != null)
			argument = WfData.createFromData(bb);

	}

	@Override
	public void    save(BinaryBundle bb)
	{
		BinaryBundle bb2;

		super.save(bb);

		if(argument != null)
		{
			bb2 = new BinaryBundle();
			argument.storeTo(bb2);
			bb.putObject("wf_null_arg", bb2);
		}
	}
	
	@Override
	public void    setArg(int pin, WfData v)
	{
		// The pin number is ignored; any write replaces the single input.
		argument = v;
	}

	@Override
	public
	void   remapArgs(Workflow workflow, SparseIntArray idMap)
	{
		// If the references cannot be remapped, the input is reset to the default item.
		if(!TaskUtils.remapIds(argument, workflow, idMap) )
			argument = SettingDefaultItem.instance;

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

	@Override
	public
	EventEntry  createController(ProcessInstance process, Event msgFile)
	{  
		EventEntry node;
		Workflow                root;
		WfData result;
		WfData param;
		
		node = new StartNode();
		root = TaskUtils.getRootNode(process);

        param = TaskUtils.resolveData(process, argument, false);

        BoolItem boolItem;

        // A resolved value of null or an EmptyValue gives true; any other resolved value gives
        // false.
        if(param == null || ( param instanceof EmptyValue) )
            boolItem = new BoolItem(true);
        else
            boolItem = new BoolItem(false);

        result = boolItem;
        boolItem.mode = 1;

        node.payload = result;

        if(root.logActivity)
        {
            TaskUtils.appendLog(root,
                    getDisplayName(0) + " executed" + ", result:" + boolItem.value);
        }

		return node;
	}

	@Override
	public
	String       getLabel()
	{
		// Always returns the display name; the inherited label field is not used here.
		return getDisplayName(0);
	}
	
	static
	List items;

	@Override
	public
	List         getSubItems()
	{
		return null;
	}

    @Override
    public WfData  createArg(int index)
    {
        return argument;
    }

    @Override
    public
    int getDataType()
    {
        return 22;
    }
	
	@Override
	public
	List         getItems()
	{
		ActivityArg item;

		// A single row for the input, built once into a static list shared by all instances, with
		// an empty indices array.
		if(items == null)
		{
			items = new ArrayList(1); 
		
			item = new ActivityArg();
			item.name = ResourceUtil.getString (StringResources.data);
			item.indices = new int[0];
			items.add(item);
		}

		return items;
	}
}
