/*
 * Implements a workflow step that pauses a running process until a combination of configured
 * events matches or a timeout fires, and then either ends or hands control to a start branch or a
 * timeout branch. Editing code builds the two branches through insertNext and insertBefore, and
 * branchListener keeps the branch head fields current. save and restore persist the configuration
 * in a BinaryBundle. At run time createController can be called many times for the same process
 * instance. Per-instance progress lives in a WaitState stored on the instance, which moves from
 * waiting for events to waiting for a branch and is removed when the step ends.
 */
package app.workflow2;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;

import callback.DataCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.nodes.ListNode;
import app.nodes.ReferenceNode;
import app.nodes.StartNode;
import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import app.workflow3.ActivityState;
import app.workflow3.Event;
import app.workflow3.EventEntry;
import app.workflow3.EventListener;
import app.workflow3.ProcessInstance;
import workflow.TaskUtils;
import workflow2.Descriptor;
import workflow2.EventDesc;
import workflow2.WfData;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import workflow3.LongValue;
import com.galnono.android.galnono.fvvideoplayer.R;

public class WaitActivity  extends WorkflowActivity {

    /**
     * Parent keys for insertNext and insertBefore. They are compared by reference, so callers pass
     * these constants; autoboxed 1 and 2 also match through the Integer cache.
     */
    public static final Integer MODE_START = 1;
    public static final Integer MODE_TIMEOUT = 2;

	/**
	 * Conditions to wait for. At run time each one becomes a per-instance EventListener at the
	 * same index.
	 */
	public List<EventDesc> events;
	/**
	 * Operators that join condition i to the next one, read as Integer values 16 or 32 by the
	 * matching code and stored as single bytes when saved.
	 */
	public List eventOps;
	/**
	 * When above zero, a timeout listener is armed while waiting. Zero or less means no timeout.
	 */
	public int timeoutMillis;
	/**
	 * Head of the activity chain run after the conditions match. Null means the step ends right
	 * there.
	 */
	public WorkflowActivity startBranch;
	public WorkflowActivity timeoutBranch;
	/**
	 * Keeps a configured timeout armed but ignores it when its event arrives.
	 */
	public boolean timeoutDisabled = false;
    /**
     * Shared by every instance and built lazily by getFormat.
     */
    static Descriptor sDescriptor=null;
	
  	public WaitActivity(int id) {
		super(id, 2 );
	}

    /**
     * Returns one flag per listener, in list order. A null slot counts as matched, so positions
     * stay aligned with events and eventOps.
     */
    private boolean[] checkConditions(ProcessInstance instance, List listeners, Event e) {
        boolean[] results = new boolean[listeners.size()];
        int i = 0;
        for (Object l : listeners) {
            EventListener listener = (EventListener) l;
            results[i++] = (listener == null || listener.matches(instance, e));
        }
        return results;
    }
	
	/**
	 * Scans the conditions left to right by each EventDesc's validity. An invalid entry that is
	 * last, or is followed by op 16, gives false; a valid entry followed by op 32 gives true;
	 * otherwise the scan moves on. A valid last entry still reads its op, so eventOps needs one
	 * entry per event. Example: valid then invalid with ops [16,16] returns false, and invalid
	 * then valid with ops [32,16] returns true. A null or empty list returns false.
	 */
	public boolean isWaitFinished(){
		if (events==null || events.size()==0){
			return false;
		}
		for (int i = 0; i < events.size(); i++) {
			EventDesc  desc = events.get(i);
			if (desc.isValid() == false ){
				if (i == events.size()-1 ||  (Integer) eventOps.get(i) == 16 )
					return false;
			}else {
				if ((Integer) eventOps.get(i) == 32 )
					return true;
			}
		}
		return true;
	}
	
	/**
	 * Returns the same drawable for every category.
	 */
	public static int getTaskType(int category) {
		return R.drawable.foo_task_wait;
	}
	
	/**
	 * Ignores type and returns the localized wait action name.
	 */
	public static String getActionName(int type) {
		return ResourceUtil.getString(StringResources.task_action_wait);
	}
	
	@Override
	public WfData createArg(int index) {
		return null;
	}
	
	/**
	 * Returns true only when both values are present and cannot be swapped for each other. A null
	 * on either side counts as no difference, so the existing listener is kept.
	 */
	private boolean differs(WfData s1, WfData s2 ) {
		if (s1 == null || s2 == null) {
			return false;
		}
		//对data的判断，非完全相等，也可能只是某一部分
		//要用反向判断
		return !s1.canSwap(s2);
	}

	
	/**
	 * A null parent extends the main chain. MODE_START or MODE_TIMEOUT appends to that branch and
	 * makes next its head when the branch is empty, then registers branchListener on the head so
	 * later head replacements reach this activity. Other parent values are ignored.
	 */
	@Override
	public void insertNext(WorkflowActivity next, Object parent) {
		if (parent == null) {
			super.insertNext(next, null);
		}else if (parent == MODE_START){
			if (startBranch == null) {
				startBranch = next;
			}else {
				startBranch.insertNext(next, null);
			}
			startBranch.setListener(branchListener);
		}else if (parent == MODE_TIMEOUT) {
			next.setOutput(timeoutBranch);
			if (timeoutBranch == null) {
				timeoutBranch = next;
			} else{
				timeoutBranch.insertNext(next, null);
			}
			timeoutBranch.setListener(branchListener);
		} 
	}
	
	/**
	 * For a branch, this walks to the last activity of the chain and inserts newNode before it. An
	 * empty branch falls back to insertNext, so newNode becomes the head.
	 */
	@Override
	public void insertBefore(WorkflowActivity newNode, Object parent) {
		if (parent == null) {
			super.insertBefore(newNode, null);
		}else if (parent == MODE_START){
			if (startBranch == null) {
				this.insertNext(newNode, parent);
			}else {
				WorkflowActivity output = startBranch;
				while (output.getOutput() != null) {
					output = output.getOutput();
				}
				output.insertBefore(newNode, null);
			}
		}else if (parent == MODE_TIMEOUT) {
			if (timeoutBranch == null) {
				this.insertNext(newNode, parent);
			} else{
				WorkflowActivity output = timeoutBranch;
				while (output.getOutput() != null) {
					output = output.getOutput();
				}
				output.insertBefore(newNode, null);
			}
		} 
	}
	
	/**
	 * Tracks head changes in either branch. When the current head is the source, the matching
	 * field takes the new value and the listener is attached to it; a null value empties that
	 * branch. Sources other than the two heads are ignored.
	 */
	DataCallback branchListener = new DataCallback() {
		
		@Override
		public void onData(Object source, Object value) {
			if (source == startBranch ) {				
				startBranch = (WorkflowActivity) value;
				if (startBranch != null) 
					startBranch.setListener(branchListener);
			} else if (source == timeoutBranch) {
				timeoutBranch = (WorkflowActivity) value;
				if (timeoutBranch != null) 
					timeoutBranch.setListener(branchListener);
			}
		}
	};
	
	 
	 
	/**
	 * Visits the start branch, then the timeout branch, then the base chain, and stops at the
	 * first visit that returns true.
	 */
	@Override
	public boolean visitAncestors(ActivityVisitor visitor) {
		if (startBranch != null) {
			if (startBranch.visitAncestors(visitor))
				return true;
		}
		if (timeoutBranch != null) {
			if (timeoutBranch.visitAncestors(visitor)) {
				return true;
			}
		}
		return super.visitAncestors(visitor);
	}

	/**
	 * Reads back what save writes, under the same keys. When a count is positive, the matching
	 * array must be present. A zero count leaves events or eventOps as they were rather than
	 * clearing them. Loaded branch heads get branchListener attached.
	 */
	@Override
	public void restore(BinaryBundle state) {
		super.restore(state);
        int eventNumber = (Integer) state.get("wf_wait_events_num", 0);
        if (eventNumber > 0) {
            events = new ArrayList<EventDesc>();
            BinaryBundle[] bundles = (BinaryBundle[]) state.get("wf_wait_events", null);
            for (int i = 0; i < bundles.length; i++) {
                BinaryBundle bundle = bundles[i];
                EventDesc desc = EventDesc.fromBundle(bundle);
                events.add(desc);
            }
        }
        int opCount = (Integer) state.get("wf_wait_op_num", 0);
        if (opCount > 0) {
            eventOps = new ArrayList<Integer>();
            byte[] bytes = (byte[]) state.get("wf_wait_ops", null);
            int i = 0;
            while (i < bytes.length) {
                // The byte is sign-extended on widening, so ops round-trip only within -128..127;
                // 16 and 32 fit.
                eventOps.add((int) bytes[i++]);
            }
        }
        timeoutMillis = (Integer) state.get("wf_wait_timeout", 0);
        BinaryBundle start = (BinaryBundle) state.get("wf_wait_start_activity", null);
        if (start != null) {
            startBranch = WorkflowActivity.load(start);
            if (startBranch != null)
                startBranch.setListener(branchListener);
        }
        BinaryBundle timeoutBundle = (BinaryBundle) state.get("wf_wait_timeout_activity", null);
        if (timeoutBundle != null) {
            timeoutBranch = WorkflowActivity.load(timeoutBundle);
            if (timeoutBranch != null)
                timeoutBranch.setListener(branchListener);
        }
        timeoutDisabled = (Boolean) state.get("wf_wait_timeout_disabled", Boolean.FALSE);
	}
 

	/**
	 * Counts are written even when zero so restore can skip the arrays. Each event and each branch
	 * chain is saved into its own nested bundle.
	 */
	@Override
	public void save(BinaryBundle state) {
		super.save(state);

        state.putInt("wf_wait_events_num", events == null ? 0 : events.size());
        if (events != null && events.size() > 0) {
            int len = events.size();
            BinaryBundle[] bundles = new BinaryBundle[len];

            for (int i = 0; i < len; i++) {
                BinaryBundle temp = new BinaryBundle();
                events.get(i).save(temp);
                bundles[i] = temp;

            }
            state.putObjectArray("wf_wait_events", bundles);
        }
        state.putInt("wf_wait_op_num", eventOps == null ? 0 : eventOps.size());

        if (eventOps != null && eventOps.size() > 0) {
            int len = eventOps.size();
            byte[] temp = new byte[len];

            for (int i = 0; i < len; i++) {
                // Narrowing to byte keeps only the low eight bits, so ops must stay within byte
                // range to survive restore.
                temp[i] = (byte) (int) eventOps.get(i);
            }
            state.putByteArray("wf_wait_ops", temp);
        }
        state.putInt("wf_wait_timeout", timeoutMillis);
        if (startBranch != null) {
            BinaryBundle temp = new BinaryBundle();
            startBranch.save(temp);
            state.putObject("wf_wait_start_activity", temp);
        }
        if (timeoutBranch != null) {
            BinaryBundle temp = new BinaryBundle();
            timeoutBranch.save(temp);
            state.putObject("wf_wait_timeout_activity", temp);
        }
        state.putBoolean("wf_wait_timeout_disabled", timeoutDisabled);
	}

	/**
	 * The editor state is a WaitState loaded from the given bundle, the same type that
	 * createController stores per instance.
	 */
	@Override
	public ActivityState buildEditor(BinaryBundle state) {
		WaitState wait = new WaitState();
		wait.load(state);
		return wait;
	}
	
	/**
	 * A null list or an out-of-range row returns null rather than throwing.
	 */
	@Override
	public EventDesc  getValueAt(int row) {
		if (row < 0 || events == null || row >= events.size()) {
			return null;
		}
		return events.get(row);
	}
	
	@Override
	public void setArg(int index, WfData data) {
	 
	}
	
	/**
	 * Remaps this activity, then both branches, then the rest of the main chain through getOutput.
	 */
	@Override
	public void remapAll(Workflow workflow, SparseIntArray map) {
		remapSelf(workflow, map);
		if (startBranch != null) {
			startBranch.remapAll(workflow, map);
		}
		if (timeoutBranch != null) {
			timeoutBranch.remapAll(workflow, map);
		}
		if (getOutput() != null) {
			getOutput().remapAll(workflow, map);
		}
	}
	
	/**
	 * Branches are remapped before the base class handles this activity's own arguments.
	 */
	@Override
	public void remapArgs(Workflow workflow, SparseIntArray map) {
		if (startBranch != null) {
			startBranch.remapArgs(workflow, map);
		}
		if (timeoutBranch != null) {
			timeoutBranch.remapArgs(workflow, map);
		}
		super.remapArgs(workflow, map);
	}
	
   /**
    * iconResId caches the drawable id; 0 means not yet computed.
    */
   public int getLabelId() {
	   if (iconResId == 0) {
		   iconResId = getTaskType(0);
	   }
	   return iconResId;
   }
	/**
	 * Builds the thumbnail from the wait icon, the label and the theme color tied to the icon id.
	 */
	@Override
	public Thumbnail createCache() {
		Drawable drawable = ResourceUtil.getDrawable(getLabelId() );
		Bitmap b = AndroidUtils.drawableToBitmap(drawable);
		return new Thumbnail(getLabel(), b, ThemeColorMap.getThemeColor(getLabelId()));
	}
	
	/**
	 * Decides the next step for one process instance on each call, with an event that may be null.
	 * It returns a ReferenceNode to run a branch, a StartNode on every path where the wait ends,
	 * or a ListNode of listeners to keep waiting on.
	 */
	@Override
	public EventEntry createController(ProcessInstance instance, Event e) {
		WaitState state = (WaitState) instance.getState(this);
		Workflow wf = TaskUtils.getRootNode(instance);
		
		if (wf.logActivity) {
			TaskUtils.appendLog(wf, "execute: " + getActionName(0));
		}
		// Only the case with no events and no timeout returns early, and it creates no state. With
		// a timeout and no events, the step still waits on the timeout listener alone.
		if (events == null || events.size() ==0  ) {
			if (timeoutMillis <= 0 ){
				if (wf.logActivity) {
					TaskUtils.appendLog(wf, getActionName(0) + " execution end");
				}
				return new StartNode();
			}
		}
		// A fresh state always starts in the waiting-for-events phase.
		if (state == null) {
			state = new WaitState();
			state.stateId = activityId;
			state.waitForEvent = true;
			instance.putState(this, state);
			if (wf.logActivity) {
				TaskUtils.appendLog(wf, "waiting for event");
			}
		}else {
			if (state.waitForBranch) {
				// While a branch runs, only a type 4 event ends the step. Any other event falls
				// through to the error path below, because waitForEvent is false.
				if (e != null && e.type == 4) {
					instance.removeState(this);
					if (wf.logActivity) { 
						TaskUtils.appendLog(wf, getActionName(0) + " execution end");
					}
					return new StartNode();
				}
			}
			// Only type 3 events, the type the timeout listener is built with, can fire the
			// timeout, and only while the state is still waiting for events.
			if (e != null && state.waitForEvent && e.type == 3 && timeoutMillis > 0 && timeoutDisabled == false) {
				if (state.timeoutEvent.matches(instance, e)){
					if (timeoutBranch != null) {
						// After these flags flip, later calls wait for the branch instead of
						// evaluating the conditions again.
						state.waitForEvent = false;
						state.waitForBranch = true;
						if (wf.logActivity) { 
							TaskUtils.appendLog(wf, "timeout, execute timeout branch");
						}
						return new ReferenceNode(timeoutBranch);
					} else {
						instance.removeState(this);
						if (wf.logActivity) { 
							TaskUtils.appendLog(wf, getActionName(0) + " timeout, execution end");
						}
						return new StartNode();
					}
					
				}
			}
		}
		if (state.waitForEvent) {
			boolean[] reuseRemap = null;
			// reuseRemap marks listeners created on this call. These need no refresh if the
			// conditions fail below.
			if (events != null) {
				reuseRemap = new boolean[events.size()];
				if (state.listenerStates == null) state.listenerStates = new ArrayList();
				for (int i = 0; i < events.size(); i++) {
					if (state.listenerStates.size()<= i) {
						reuseRemap[i] = true;
						EventListener listener = events.get(i).createInstance(instance, activityId, i);
						state.listenerStates.add(listener);
					} else {
						if (state.listenerStates.get(i) == null) {
							reuseRemap[i] = true;
							EventListener listener = events.get(i).createInstance(instance, activityId, i);
							state.listenerStates.set(i, listener);
						}  else {
							reuseRemap[i] = false;
						}
					}
				}
			}
			// With no events the listener list stays empty, so nothing can match and only the
			// timeout keeps the step waiting.
			boolean isListeningReady = state.listenerStates != null && state.listenerStates.size() > 0;
			boolean matched = false;
			if (isListeningReady) {
				boolean[] results = checkConditions(instance, state.listenerStates, e);
				// The scan stops with false when the current result is false and the previous op
				// is 16, and stops with true when the current result is true and the previous op
				// is 32; otherwise it takes the next result. Example: results [false, true] with
				// ops [32] gives true, and with ops [16] it stops at false. The bound is
				// eventOps.size(), so eventOps must not be longer than listenerStates.
				int i =1 ;
				matched = results[0];
				while ((i < eventOps.size() ) && (matched || (Integer) eventOps.get(i - 1) != 16) && (matched == false || (Integer) eventOps.get(i - 1) != 32)) {
					matched = results[i];
					i++;
					}
			}
			if (matched) {
				EventEntry c;
				if (startBranch != null) {
					state.waitForBranch = true;
					state.waitForEvent = false;
					if (wf.logActivity) { 
						TaskUtils.appendLog(wf, "event occurred, execute branch");
					}
					c = new ReferenceNode(startBranch);
				}else {
					instance.removeState(this);
					c = new StartNode();
				}
				// Only supported event types pass their data on as the payload.
				if (e != null && Event.isSupportedType(e.type)) {
					c.payload = e.getEffectiveData();
				}
				// The end is logged only when no branch follows, since the branch path has already
				// logged.
				if (wf.logActivity && startBranch == null) { 
					TaskUtils.appendLog(wf, getActionName(0) + " event occurred, execution end, return:" +(c.payload == null ? "null" : c.payload.getName()) );
				}
				 return c;
			} else {
				if (events != null) {
					for (int i = 0; i < events.size(); i++) {
						EventListener sub = (EventListener) state.listenerStates.get(i);
						if (reuseRemap[i] == false && (sub == null || sub.type != 3 || e == null || e.type != 3  ||differs(sub.data, e.data))) {
							// recreate every listener that was not just created, unless it received an equivalent event
							EventListener listener = events.get(i).createInstance(instance, activityId, i);
							state.listenerStates.set( i, listener );
						}
					}
				}
				// The deadline is created once per state from the current time in seconds plus
				// timeoutMillis, so repeated calls keep the same deadline.
				if (timeoutMillis > 0 && state.timeoutEvent == null) {
					state.timeoutEvent = new EventListener(3, 0, 0);
					LongValue date = new LongValue(new Date().getTime() / 1000 + timeoutMillis);
					state.timeoutEvent.setData(date);
				}
				// This local list shadows the events field for the rest of the block. The timeout
				// listener goes first, then one listener per condition, null slots included.
				List<EventListener> events = new ArrayList<EventListener>();
				if (state.timeoutEvent != null) events.add(state.timeoutEvent);
				if (state.listenerStates != null) events.addAll(state.listenerStates);
				return new ListNode(events);
			}
		}else {
			// Reached when the state waits for neither events nor a type 4 branch-ending event.
			// The state is removed and the step ends.
			LogUtil.logError("EEE", "error workflow");
			instance.removeState(this);
			if (wf.logActivity) { 
				TaskUtils.appendLog(wf, getActionName(0) + " error, execution end" );
			}
			return new StartNode();
		}
	}

	/**
	 * Built once and shared through the static field, so the strings are resolved in the language
	 * active at the first call.
	 */
	@Override
	public Descriptor getFormat() {
		if (sDescriptor == null) {
			sDescriptor = new Descriptor();
			sDescriptor.label = ResourceUtil.getString(StringResources.wait_cmt_func);
			sDescriptor.items = new ArrayList();
			sDescriptor.items.add(ResourceUtil.getString(StringResources.conditions));
			sDescriptor.value = ResourceUtil.getString(StringResources.wait_cmt_output);
		}
		return sDescriptor;
	}
	
	@Override
	public String getLabel() {
		// An empty label is replaced by the action name and kept in the field.
		if (AndroidUtils.isEmpty(label))
			label = getActionName(0);
		return label;
	}
	
	/**
	 * Per-instance progress. waitForEvent and waitForBranch select the phase, timeoutEvent holds
	 * the deadline listener, and listenerStates holds one listener per condition at the same index
	 * as events.
	 */
	public static class WaitState extends ActivityState {
		EventListener timeoutEvent;
		public List listenerStates;
		public boolean waitForEvent = true;
		private boolean waitForBranch = false;
		
		
 
		@Override
		public void load(BinaryBundle state) {
			super.load(state);
			BinaryBundle timeout = (BinaryBundle) state.get("wf_wait_activity_state_timeout", null);
			if (timeout != null) {
				timeoutEvent = new EventListener(timeout);
			}
			
			BinaryBundle[] bundles = (BinaryBundle[]) state.get("wf_wait_activity_state_listeners", null);
			if (bundles != null && bundles.length > 0){
				listenerStates = new ArrayList();
				for ( int i = 0; i < bundles.length; i++ ) {
					EventListener listener = new EventListener(bundles[i]);
					if (listener.type == 0 ){
						listenerStates.add(null);
					}else {
						listenerStates.add(listener);
					}
				}
			}
			waitForEvent = (Boolean) state.get("wf_wait_activity_state_wait_event", Boolean.TRUE);
			waitForBranch = (Boolean) state.get("wf_wait_activity_state_wait_branch", Boolean.FALSE);
			
		}
		 
		@Override
		public void save(BinaryBundle state) {
			super.save(state);
			if (timeoutEvent != null) {
				BinaryBundle timeout = new BinaryBundle();
				timeoutEvent.save(timeout);
				state.putObject("wf_wait_activity_state_timeout", timeout);
			}
			// A null listener is written as an empty bundle so the array keeps its length and
			// indexes.
			if (listenerStates != null && listenerStates.size() > 0) {
				 BinaryBundle[] ls = new BinaryBundle[listenerStates.size()];
				 for (int i = 0; i < listenerStates.size(); i++) {
					 ls[i] = new BinaryBundle();
					 if (listenerStates.get(i) != null)
						 ((EventListener) listenerStates.get(i)).save(ls[i]);
				 }
				 state.putObjectArray("wf_wait_activity_state_listeners", ls);
			}
			state.putBoolean("wf_wait_activity_state_wait_event", waitForEvent);
			state.putBoolean("wf_wait_activity_state_wait_branch", waitForBranch);
		}
	}

	@Override
	public List getItems() {
		return null;
	}

 
}
