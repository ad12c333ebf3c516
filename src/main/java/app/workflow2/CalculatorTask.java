/*
 * Evaluates a user-entered arithmetic formula when the workflow runs and passes the number on as
 * this activity's result. The formula text is kept in `formula` and saved under one bundle key.
 * Extra inputs live in the inherited `dynArgs` list: pin 0 means the formula and pin n means
 * `dynArgs[n-1]`. At run time each extra input is resolved, turned into a double and bound to a
 * one-letter variable, then `ExpressionParser` computes the value, which goes into the returned
 * node's payload as a whole or fractional number. The editor rows from `getItems` and the
 * description from `getFormat` are built lazily into static fields shared by every instance.
 */
package app.workflow2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.ExpressionParser;
import app.util2.LogUtil;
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
import workflow3.Text;
import com.galnono.android.galnono.fvvideoplayer.R;

public
class CalculatorTask extends WorkflowActivity
{
    String  formula;

	public
	CalculatorTask(int activityId)
	{
		super(activityId, 19);
	}

	public static
	String getDisplayName(int depth)
	{
		return ResourceUtil.getString (StringResources.calculator);
	}

	public static
	int findTypeId(int d)
	{
		return R.drawable.foo_task_calculator;
	}


	@Override
	public void    restore(BinaryBundle bb)
	{
		super.restore(bb);
		formula = (String) bb.get("wf_calc_formula", null);

	}

	@Override
	public void    save(BinaryBundle bb)
	{
		super.save(bb);
		bb.putString("wf_calc_formula", formula);

	}

	@Override
	public WfData  createArg(int argIndex)
	{
		// Pin 0, or any negative index, is the formula itself; an empty formula yields no
		// argument.
		if(argIndex <= 0)
		{
			if (AndroidUtils.isEmpty(formula))
				return null;
			return new Text(formula);
		}

		// Higher pins are shifted down by one, so pin 1 reads dynArgs[0]; pins past the end of the
		// list return null.
		--argIndex;

		if(dynArgs == null || argIndex >= dynArgs.size() )
			return null;

		return (WfData)dynArgs.get(argIndex);
	}

	@Override
	public void    setArg(int argIndex, WfData newValue)
	{
		if(argIndex <= 0)
		{
			// Only Text values replace the formula; any other value written to pin 0 is ignored.
			if (newValue instanceof Text)
				formula = ((Text) newValue).text;
			return;
		}

		--argIndex;

		ArrayList list = dynArgs;
		// Writes past the end of the list are dropped rather than growing it; slots are added only
		// by onPrepare.
		if(list == null || argIndex >= list.size() )
			return;

		list.set(argIndex, newValue);
	}

	@Override
	public int     getDataType()
	{
		return 26;
	}

	@Override
	public boolean   accepts(int argIndex)
	{
		// Only the variable pins above 0 accept values this way; pin 0 does not.
		return argIndex > 0;
	}

	@Override
	public boolean   isRunnable()
	{
		// Variables are the letters a to z, so at most 26 extra inputs fit; this reports false
		// once 26 slots exist.
		return dynArgs == null || dynArgs.size() < 26;
	}

	@Override
	public void      onPrepare(int argIndex)
	{
		if(dynArgs == null)
			dynArgs = new ArrayList();

		// Each call appends one empty slot, which becomes the next variable letter; the argIndex
		// parameter is not used.
		dynArgs.add(null);
	}

	@Override
	public
	void onResult(int argIndex)
	{
	    int dynIndex;

		if(argIndex <= 0)
			return;

		// Pin 3 removes dynArgs[2], variable c, and every later variable moves down one letter.
		dynIndex = argIndex - 1;

		if(dynArgs != null && dynIndex < dynArgs.size() )
			dynArgs.remove(dynIndex);
	}

	public
	int getTypeId()
	{
	    // An iconResId of 0 is replaced on first use by the drawable id, which this field then holds.
	    if(iconResId == 0)
            iconResId = findTypeId(0);
	    
	    return iconResId;
	}


	@Override
	public
	Thumbnail createCache()
	{
		Thumbnail c;

		c = new Thumbnail(
					ResourceUtil.getString (StringResources.calculator),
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
			
			commentInfo.label = ResourceUtil.getString (StringResources.calulator_cmt_func);
			
			commentInfo.items = new ArrayList();
			
			commentInfo.items.add(ResourceUtil.getString (StringResources.calulator_cmt_input1) );
			commentInfo.items.add(ResourceUtil.getString (StringResources.calulator_cmt_input2) );
			
			commentInfo.value = ResourceUtil.getString (StringResources.task_current_result);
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
		Workflow                root;

		node = new StartNode();
		root = TaskUtils.getRootNode(process);

		try
        {
            if(root.logActivity)
            {
                TaskUtils.appendLog(root, "execute: " + getDisplayName(0) );
                TaskUtils.appendLog(root, "param: " + formula);
            }

            // An empty formula ends with a node that has no payload; the finally block still logs
            // the end.
            if(AndroidUtils.isEmpty(formula) )
                return node;

            ExpressionParser parser;

            if(dynArgs == null || dynArgs.size() == 0)
            {
                parser = new ExpressionParser(formula);
            }
            else
            {
                char c;
                Double  result;
                Map map;
                WfData data;

                map = new HashMap();

                // dynamic arguments are bound to the variables a, b, c, ...
                for(int i = 0; i < dynArgs.size(); ++i)
                {
                    // Each input is resolved in the process context; a value that does not convert
                    // to a number counts as 0.0.
                    data = TaskUtils.resolveData(process, (WfData) dynArgs.get(i), false);

                    result = TaskUtils.toDoubleOrNull(data);

                    if(result == null)
                        result = 0.0;

                    // Index 0 binds "a" and index 1 binds "b", so with inputs 4 and 2 the formula
                    // a/b gives 2.0.
                    c = (char) ('a' + i);

                    map.put("" + c, result);
                }

                parser = new ExpressionParser(formula, (HashMap) map);
            }

            try{
                double result;
                Double d;

                result = parser.parse();

                d = result;

                // whole results up to one billion are returned as integers
                if(d.longValue() <= 1000L * 1000 * 1000 && Math.abs(result - d.longValue() ) < 0.0000001)
                    node.payload = new LongValue(d.longValue() );
                else
                    node.payload = new DoubleValue(result);
            }
            catch(Exception e)
            {
                // A parse failure is logged and swallowed, which leaves the payload null.
                LogUtil.logErrorThrowable("EEE", "cal exception", e);
                if(root.logActivity)
                    TaskUtils.appendLog(root, "calculate exception:" + e.toString() );
            }

        }
        finally{
            if(root.logActivity)
                TaskUtils.appendLog(root, getDisplayName(0) + " execution end, return:" + (node.payload != null ? node.payload.getName() : "null"));

        }

		return node;
	}
	
	static
	List items;
	
	static
	ActivityArg inputItem;

	@Override
	public
	List         getSubItems()
	{
		return null;
	}

	@Override
	public
	List         getItems()
	{
		// The formula row is created once and stays at index 0 of the static list shared by all
		// instances.
		if(items == null)
		{
			items = new ArrayList(1);

			inputItem = new ActivityArg();
			inputItem.editable = false;
			inputItem.showLabel = false;
			inputItem.name = ResourceUtil.getString (StringResources.calculator);
			inputItem.indices = new int[] {1};
			items.add(inputItem);
		}

		ActivityArg item;
		int argCount;
		int resultIndex;

		// The list already has the formula row plus one row per variable, so it is returned as is
		// and its names are not rewritten.
		if(items.size() == 1 + (dynArgs == null ? 0 : dynArgs.size() ) )
			return items;

		resultIndex = 0;

		argCount = dynArgs == null ? 0 : dynArgs.size();

		for(int i = 0 ; i < argCount; ++i, ++resultIndex)
		{
			// Existing variable rows are reused and renamed; missing ones are appended with
			// indices {2}.
			if(resultIndex + 1 < items.size() )
				item = (ActivityArg) items.get(resultIndex + 1);
			else
			{
				item = new ActivityArg();
				item.indices = new int[] {2};
				items.add(item);
			}

			item.name = ResourceUtil.getString (StringResources.parameter) + " - (" + (char) ('a' + i) + ")";
		}

		// Removes trailing rows until argCount + 1 remain; for example, 4 rows with one variable
		// loses two, leaving the formula row and "a".
		for(int j = items.size() - 1; j > argCount; --j)
		{
			items.remove(items.size() - 1);
		}

		return items;
	}
}
