/*
 * Runs one instance of a workflow definition, keeping per-activity state objects, per-activity
 * outputs and unsaved named data. A caller sets the start activity and event with beginActivity
 * and then calls executeNext repeatedly. Each step records the controller's payload as that
 * activity's output and either moves on or hands control to the workflow manager.
 * awaitSignal/signal form a counter-based wait handshake, and awaitTimeout/release form a separate
 * pause.
 */
package app.workflow3;

import android.os.ConditionVariable;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import app.nodes.LabelNode;
import app.nodes.ListNode;
import app.nodes.ReferenceNode;
import app.nodes.StartNode;
import app.nodes.StopNode;
import app.util2.BinaryBundle;
import app.util2.LogUtil;
import workflow.WorkflowManager;
import workflow.WorkflowManager2;
import workflow2.WfData;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import workflow3.PayloadItem;

public class ProcessInstance {
    public int processId;
    public int parentId;

    /**
     * State objects keyed by activity id, guarded by locking the map itself.
     */
    SparseArray states = new SparseArray();
    /**
     * Outputs keyed by activity id; getData answers ids 0 and -1 without consulting this map.
     */
    SparseArray stateData = new SparseArray();

    /**
     * Values whose entry is a PayloadItem count as pending waits, and their callbacks run on
     * terminate.
     */
    HashMap namedData = new HashMap();
    /**
     * The waiter adds one before waiting and one after, so with a single waiter the value is odd
     * while it blocks.
     */
    AtomicInteger signalCounter = new AtomicInteger(2);

    private Workflow definition;
    WorkflowActivity currentActivity;

    private WfData inputData;
    /**
     * Activity id whose output is the current result; 0 stands for the input data.
     */
    private int currOutput;
    private boolean paused = false;
    private ConditionVariable pauseLock;

    /**
     * Consumed and cleared by the next executeNext, so it reaches at most one controller.
     */
    Event pendingEvent;

    public ProcessInstance(Workflow _flow, WfData _input) {
        this.definition = _flow;
        this.currentActivity = null;
        this.inputData = _input;
        currOutput = 0;
    }

    public boolean hasNoPendingWaits() {
        synchronized (namedData) {
            for (Object o : namedData.values()) {
                if (o instanceof PayloadItem)
                    return false;
            }
        }
        return true;
    }

    public WorkflowActivity getActivity(int id) {
        return definition.getActivityById(id);
    }

    /**
     * Id 0 returns the input, -1 returns null, and any other id returns the stored output, or null
     * if none was stored.
     */
    public WfData getData(int i) {
        if (i == 0) {
            return inputData;
        }

        if (i == -1) {
            return null;
        }

        synchronized (stateData) {
            return (WfData)stateData.get(i);
        }
    }

    public ActivityState getState(WorkflowActivity a) {
        synchronized (states) {
            return (ActivityState)states.get(a.getActivityId());
        }
    }

    public WfData getOutput() {
        if (currOutput == 0) {
            return inputData;
        }
        return getData(currOutput);
    }

    public int getSignalCounter() {
        return signalCounter.get();
    }

    public WorkflowActivity getCurrentActivity() {
        return currentActivity;
    }

    public WfData getNamedData(String name) {
        synchronized (namedData) {
            return (WfData)namedData.get(name);
        }
    }

    public Workflow getDefinition() {
        return definition;
    }

    /**
     * Blocks only if last still equals the counter; otherwise a signal already moved it and the
     * call returns at once. Example: with the counter at 2, awaitSignal(2) raises it to 3 and
     * waits, signal(2) sees 3 and wakes it, and the finally step makes it 4. wait() releases this
     * monitor so that signal can enter.
     */
    public void awaitSignal(int last, long timeout) {
        synchronized (this) {
            try {
                if (last != signalCounter.get()) {
                    return;
                }

                signalCounter.addAndGet(1);
                try {
                    if (timeout > 0) {
                        wait(timeout);
                    } else {
                        wait();
                    }
                } finally {
                    signalCounter.addAndGet(1);
                }
            } catch (InterruptedException ex) {
                // Restores the interrupt flag; other exceptions are dropped.
                Thread.currentThread().interrupt();
            } catch (Exception ex) {}
        }
    }

    /**
     * ctr is the waiter's snapshot. If no one waits yet (the counter equals ctr), adding 2 makes a
     * later awaitSignal(ctr) return at once, so the signal is not lost. If a waiter is blocked
     * (the counter equals ctr+1), it is woken. A ctr of -1 wakes all waiters.
     */
    public void signal(int ctr) {
        synchronized (this) {
            if (ctr == -1) {
                notifyAll();
            } else if (signalCounter.get()  == ctr) {
                signalCounter.addAndGet(2);
            } else if (signalCounter.get() == ctr + 1) {
                notifyAll();
            }
        }
    }

    public boolean isAtDefinitionStart() {
        return currentActivity == definition.rootActivity;
    }

    public boolean isPaused() {
        return paused;
    }

    public void load(BinaryBundle b) {
        processId = (Integer)b.get("wf_process_id", 0);
        parentId = (Integer)b.get("wf_process_parent_id", 0);
        // A missing flag restores as paused.
        paused = (Boolean)b.get("wf_process_paused", true);

        String wfName = (String)b.get("wf_process_wf_name", null);
        // The definition must be resolved before the states are rebuilt, because each saved key is
        // looked up as an activity that builds its own state.
        this.definition = WorkflowManager2.findWorkflow(wfName);

        BinaryBundle binaryBundle = (BinaryBundle)b.get("wf_process_input_data", null);
        if (binaryBundle != null) {
            this.inputData = WfData.createFromData(binaryBundle);
        }

        currOutput = (Integer)b.get("wf_process_curr_output", 0);

        int num = (Integer)b.get("wf_process_states_num", 0);
        states.clear();

        // save omits both the count and the array when a map is empty, so a zero count means there
        // is nothing to read.
        if (num > 0) {
            BinaryBundle[] bundles = (BinaryBundle[])b.get("wf_process_states", null);
            for (int i = 0; i < bundles.length; i++) {
                int key =  (Integer)bundles[i].get("wf_process_state_key", 0);
                WorkflowActivity activity = definition.getActivityById(key);
                ActivityState e = activity.buildEditor(bundles[i]);
                states.put(key, e);
            }
        }

        // Named data, the current activity and the pending event are not restored, so a loaded
        // process runs nothing until beginActivity.
        num = (Integer)b.get("wf_process_data_num", 0);
        stateData.clear();

        if (num > 0) {
            BinaryBundle[] bundles = (BinaryBundle[])b.get("wf_process_data", null);
            for (int i = 0; i < bundles.length; i++) {
                int key =  (Integer)bundles[i].get("wf_process_data_key", 0);
                WfData val = WfData.createFromData(bundles[i]);
                stateData.put(key, val);
            }
        }
    }

    /**
     * Runs each pending PayloadItem callback and empties named data, then calls finish on every
     * state; the states stay in the map. Exceptions are caught and dropped.
     */
    public void terminate() {
        try {
            synchronized (namedData) {
                for (Object o : namedData.values()) {
                    if (o instanceof PayloadItem) {
                        ((PayloadItem)o).callback.run();
                    }
                }
                namedData.clear();
            }

            if (states.size() > 0) {
                for (int i = 0; i < states.size(); i++) {
                    int key = states.keyAt(i);
                    ActivityState state = (ActivityState)states.get(key);
                    state.finish();
                }
            }
        } catch (Exception e) {}
    }

    public void save(BinaryBundle b) {
        b.putInt("wf_process_id", processId);
        b.putInt("wf_process_parent_id", parentId);
        b.putBoolean("wf_process_paused", paused);

        b.putString("wf_process_wf_name", definition.name);

        if (inputData != null) {
            BinaryBundle binaryBundle = new BinaryBundle();
            inputData.storeTo(binaryBundle);
            b.putObject("wf_process_input_data", binaryBundle);
        }

        b.putInt("wf_process_curr_output", currOutput);

        if (states.size() > 0) {
            b.putInt("wf_process_states_num", states.size());

            // Entries follow the sparse array's key order, each in its own bundle tagged with its
            // key.
            BinaryBundle[] bundles = new BinaryBundle[states.size()];
            for (int i = 0; i < states.size(); i++) {
                BinaryBundle bi = new BinaryBundle();
                int key = states.keyAt(i);
                ActivityState val = (ActivityState)states.get(key);
                bi.putInt("wf_process_state_key", key);
                val.save(bi);
                bundles[i] = bi;
            }

            b.putObjectArray("wf_process_states", bundles);
        }

        if (stateData.size() > 0) {
            b.putInt("wf_process_data_num", stateData.size());

            BinaryBundle[] bundles = new BinaryBundle[stateData.size()];
            for (int i = 0; i < stateData.size(); i++) {
                BinaryBundle bi = new BinaryBundle();
                int key = stateData.keyAt(i);
                WfData val = (WfData)stateData.get(key);
                bi.putInt("wf_process_data_key", key);
                // A null output is saved as a bundle holding only its key.
                if (val != null) {
                    val.storeTo(bi);
                }
                bundles[i] = bi;
            }

            b.putObjectArray("wf_process_data", bundles);
        }
    }

    public void awaitIndefinitely() {
        awaitTimeout(-1);
    }

    /**
     * A negative timeout blocks until release(); otherwise the call waits at most timeout
     * milliseconds. Closing the lock afterwards makes the next pause block again.
     */
    public void awaitTimeout(long timeout) {
        if (pauseLock == null) {
            pauseLock = new ConditionVariable();
        }
        paused = true;
        if (timeout < 0) {
            pauseLock.block();
        } else {
            pauseLock.block(timeout);
        }
        paused = false;
        pauseLock.close();
    }

    public void removeState(WorkflowActivity a) {
        synchronized (states) {
            states.remove(a.getActivityId());
        }
    }

    public WfData removeNamedData(String key) {
        synchronized (namedData) {
            return (WfData)namedData.remove(key);
        }
    }

    @Override
    public String toString() {
        return definition.name + "(" + processId + ", " + parentId + ")";
    }

    /**
     * Opens the lock only while paused, so an idle lock is not left open. If no lock was ever
     * created, as after load restores paused as true, this just clears the flag.
     */
    public void release() {
        if (pauseLock != null && paused) {
            pauseLock.open();
        }
        if (pauseLock == null) {
            paused = false;
        }
    }

    // status: 0 finished, 1 continue, 2 list node, 3 label node, 4 stop node
    public int executeNext() {
        // Reached before beginActivity or after a list, label or unknown result cleared the
        // activity.
        if (currentActivity == null) {
            LogUtil.logError("EEE", "!!!! error execute 2");
            return 0;
        }

        EventEntry entry;

        // A disabled activity is passed over like a start node.
        if (currentActivity.disabled) {
            entry = new StartNode();
        } else {
            entry = currentActivity.createController(this, pendingEvent);
        }

        pendingEvent = null;

        // The output is stored even when the payload is null, but currOutput moves only for a
        // non-null payload.
        storeOutput(currentActivity, entry.payload);
        if (entry.payload != null) {
            currOutput = currentActivity.getActivityId();
        }

        // Reports 4 even when there is no next activity.
        if (entry instanceof StopNode) {
            currentActivity = currentActivity.getOutput();
            return 4;
        }

        if (entry instanceof StartNode) {
            currentActivity = currentActivity.getOutput();

            if (currentActivity == null) {
                return 0;
            }

            return 1;
        }

        // The manager gets the current activity with no event list, then execution jumps to the
        // referenced target.
        if (entry instanceof ReferenceNode) {
            WorkflowManager.getInstance().addEventsAndPush(null, this, currentActivity);
            currentActivity = ((ReferenceNode)entry).target;
            return 1;
        }

        // The items go to the manager with this activity, and the process stays idle until another
        // beginActivity.
        if (entry instanceof ListNode) {
            WorkflowManager.getInstance().addEventsAndPush(((ListNode)entry).items, this, currentActivity);
            currentActivity = null;
            return 2;
        }

        if (entry instanceof LabelNode) {
            currentActivity = null;
            return 3;
        }

        // Returns 1, but because the activity is cleared, the next call returns 0.
        LogUtil.logError("EEE", "!!!! error execute 1");
        currentActivity = null;
        return 1;
    }

    public void storeOutput(WorkflowActivity a, WfData d) {
        synchronized (stateData) {
            stateData.put(a.getActivityId(), d);
        }
    }

    public void putState(WorkflowActivity a, ActivityState d) {
        synchronized (states) {
            states.put(a.getActivityId(), d);
        }
    }

    public void beginActivity(WorkflowActivity activity, Event e) {
        // The earlier activity is only logged and then replaced.
        if (this.currentActivity != null) {
            //another activity is already running on this process
            LogUtil.logError("EEE", "!!!! duplicate running objs");
        }
        this.currentActivity = activity;
        this.pendingEvent = e;
    }


    // named data is not persisted
    public void putNamedData(String key, WfData d) {
        synchronized (namedData) {
            namedData.put(key, d);
        }
    }



}
