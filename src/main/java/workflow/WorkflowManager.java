/*
 * Keeps a registry of workflow process records, runs each process on its own thread, and saves
 * waiting processes so they can be brought back after a restart. createProcess adds a record,
 * startProcess starts its thread, and runProcess loops on executeNext, blocking in
 * awaitIndefinitely whenever the process reports it is waiting. Before such a wait,
 * addEventsAndPush records the listeners that may resume the process and the activity to resume.
 * Those listeners set up the single timeout alarm, the broadcast receiver's actions and the file
 * watchers. dispatchEvent matches incoming events against the listeners on the main handler and
 * resumes each matching process with the activity popped from its stack. The processes list is the
 * shared state and is locked on itself; saveAllProcesses writes it to runningInfo plus one file
 * per waiting process, and the constructor reads these back through loadSavedProcesses.
 */
package workflow;

import app.util2.AndroidVersion;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import com.galnono.android.FooActionReceiver;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.BinaryBundle;
import app.util2.DateUtils;
import app.util2.FileUtils;
import app.util2.KeepAwakeManager;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;

import app.monitor.ActionHandler;
import app.workflow2.WaitActivity;
import app.workflow3.Event;
import app.workflow3.EventListener;
import app.workflow3.ProcessInstance;
import app.schedule.LocationTrigger;

import workflow2.EventDesc;
import workflow2.WfData;
import workflow2.Workflow;
import workflow2.WorkflowActivity;

import workflow3.BroadcastItem;
import workflow3.LongValue;
import workflow3.MapValue;
import workflow3.Text;

import callback.DataCallback;
import callback.DismissListener2;

/**
 * Singleton reached through getInstance. Constructing it has side effects: it loads saved
 * processes, starts threads for them and posts processCheckTask, so the first getInstance call
 * does all of that.
 */
public class WorkflowManager {
    /**
     * Filled lazily by getInstance; the constructor is package-private, so other code in this
     * package could still build a second manager.
     */
    public static WorkflowManager instance;
    /**
     * Each process state file sits here under its decimal process id, next to runningInfo;
     * cleanupStaleFiles treats every other numeric name in this directory as a process id.
     */
    public static final String processDir = PathUtils2.getAppDir() + "/data/workflows/process";
    public static final String runningInfoFile = processDir + "/runningInfo";

    /**
     * createProcess takes ids with addAndGet(1), so a fresh run starts at 1 and parentId 0 can
     * mean "no parent". loadSavedProcesses sets it to the highest restored id; with restored ids 3
     * and 7 the next new process gets 8.
     */
    public static AtomicInteger nextProcessId = new AtomicInteger();
    /**
     * Only read here: idleCheckTask does nothing while this is above zero.
     */
    public static AtomicInteger activeCount = new AtomicInteger(0);
    /**
     * Set when a process takes a step, finishes or fails to start. saveAllProcesses writes only
     * while it is set and clears it after a successful write; with no records and the flag clear,
     * a save returns true without touching the disk.
     */
    private static boolean processStatusChanged = false;

    public static MessageDialog currentDialog = null;

    /**
     * Manager-side state kept for one process. The status values are listed below, the activity
     * stack holds what to resume when an awaited event arrives, and listeners holds what can
     * resume it. Inner class, so each record is tied to this manager.
     */
    class ProcessRecord {
        ProcessInstance process;
        int status; // 1 running, 2 waiting, 3 terminated; 0 while a restored process starts

        /**
         * addEventsAndPush pushes the activity a process waits in, and dispatchEvent and
         * processCheckTask pop it to resume. saveAllProcesses stores it as activity ids from
         * bottom to top, and loadSavedProcesses rebuilds it in the same order.
         */
        Stack activityStack;
        /**
         * Entries that read back from disk with type 0 are kept as null placeholders, so positions
         * match the saved array; canResume skips them.
         */
        List listeners;

        /**
         * Set to the running thread's id at the start of runProcess.
         */
        long threadId;
    }

    /**
     * Output of finished child processes, keyed by the child's process id and read through
     * getOutputData.
     */
    SparseArray outputData = new SparseArray<WfData>();

    /**
     * ProcessRecord entries. The list itself is the monitor for every multi-threaded access. After
     * loading, restored records come first and records started during loading follow them.
     */
    List processes = new ArrayList<ProcessRecord>();

    /**
     * Number of leading records in processes that were restored from disk.
     */
    private int restoredCount = Integer.MAX_VALUE;

    /**
     * The one PendingIntent behind the single workflow alarm; the four fields below track which
     * time it is set for, whether it is exact and which process asked for it.
     */
    PendingIntent timeoutIntent = null;
    /**
     * Time in seconds of the alarm now registered, or null after it fires or is cancelled.
     */
    LongValue timeoutEvent = null;
    boolean timeoutRegistered = false;
    boolean timeoutExact = false;
    /**
     * Process whose listener set the current alarm; terminateProcess compares against it to decide
     * whether the alarm must be moved to another process.
     */
    int timeoutProcId = 0;

    /**
     * Runs on the main handler. It reposts itself every second until every record is waiting, then
     * makes one pass over the restored listeners. Processes whose deadline has already been
     * reached are resumed, and other deadlines, broadcast actions and file watchers are registered
     * again. With no records at all it returns without reposting, so it is never run again after
     * that.
     */
    Runnable processCheckTask = new Runnable() {
        @Override
        public void run() {
            // The lock is held for the whole pass, including the resumeProcess calls, so no record
            // is added or removed while the lists below are built.
            synchronized (processes) {
                if (processes.size() == 0) return;

                for (int i = 0; i < processes.size(); i++) {
                    ProcessRecord pr = (ProcessRecord) processes.get(i);
                    // Status 0 (a restored process still starting) and 1 both count as not ready.
                    // Waiting for status 2 everywhere ensures each restored thread has parked with
                    // its listeners before they are acted on.
                    if (pr.status != 2) {
                        FooApp.mainHandler.postDelayed(this, 1000);
                        return;
                    }
                }

                // Whole seconds, the unit type-3 listener values use; registerTimeoutAlarm
                // multiplies by 1000 for the alarm.
                LongValue time = new LongValue(new Date().getTime() / 1000);
                Event ev = new Event(3, time);
                ArrayList appendRecords = new ArrayList();
                ArrayList actions = new ArrayList();
                ArrayList modifyStartNames = new ArrayList();
                ArrayList modifyStopNames = new ArrayList();
                for (int i = 0; i < processes.size(); i++) {
                    ProcessRecord pr = (ProcessRecord) processes.get(i);
                    if (pr.listeners != null && pr.listeners.size() > 0) {
                        for (EventListener el : (List<EventListener>) pr.listeners) {
                            // For a type-3 listener, canConnect decides between two cases. If it
                            // accepts the current time, the record is queued for resume and its
                            // remaining listeners are skipped. Otherwise a LongValue deadline is
                            // handed to registerTimeoutAlarm.
                            if (el.type == 3) {
                                if (el.data.canConnect(time)) {
                                    appendRecords.add(pr);
                                    break;
                                }
                                if (el.data instanceof LongValue) {
                                    // A LongValue second value equal to 1 asks for an exact alarm;
                                    // anything else leaves the choice to registerTimeoutAlarm.
                                    boolean exact = el.secondData != null && el.secondData instanceof LongValue && ((LongValue) el.secondData).value == 1;
                                    registerTimeoutAlarm((LongValue) el.data, exact, pr.process.processId);
                                }
                            } else if (el.type == 14) {
                                if (el.data.type == 1) {
                                    actions.add(((Text) el.data).text);
                                } else if (el.data.type == 9) {
                                    actions.add(((BroadcastItem) el.data).action);
                                }
                            } else if (el.type >= 24 && el.type <= 29) {
                                EventDesc eventDesc = el.resolveHandler(pr.process);
                                if (eventDesc != null) {
                                    modifyStartNames.add(((Text) eventDesc.conditions.get(0).data).text);
                                }
                            } else if (el.type >= 30 && el.type <= 38) {
                                EventDesc eventDesc = el.resolveHandler(pr.process);
                                if (eventDesc != null) {
                                    modifyStopNames.add(((Text) eventDesc.conditions.get(0).data).text);
                                }
                            }
                        }
                    }
                }

                // Each queued record resumes with the top of its activity stack and the type-3
                // event just built, then an idle check is scheduled 30 seconds later.
                if (appendRecords.size() > 0) {
                    for (ProcessRecord pr : (ArrayList<ProcessRecord>) appendRecords) {
                        resumeProcess(pr.process, (WorkflowActivity) pr.activityStack.pop(), ev);
                    }
                    FooApp.mainHandler.postDelayed(idleCheckTask, 30000);
                }
                // Both calls happen even when the lists are empty; registerReceiverActions
                // re-registers only if a new action appears.
                registerReceiverActions(actions);
                FileWatchers.startWatching(modifyStartNames, modifyStopNames);
            }
        }
    };

    /**
     * Every broadcast action registered so far. registerReceiverActions only adds to it, so the
     * receiver's filter grows to cover all of them.
     */
    private ArrayList actions = new ArrayList();
    private WorkflowReceiver receiver = new WorkflowReceiver();
    private boolean receiverRegistered = false;
    /**
     * Set just before each receiver registration; the receiver compares headset broadcasts against
     * it.
     */
    private long lastHeadsetTime = 0;

    /**
     * Exact match only; registerReceiverActions rewrites the plug-in and plug-out names to this
     * action before registering.
     */
    public boolean isHeadsetAction(String action) {
        return "android.intent.action.HEADSET_PLUG".equals(action);
    }

    /**
     * Turns each received broadcast into a BroadcastItem with its action, type, data string and
     * extras, and hands it to the singleton as a type-14 event.
     */
    public class WorkflowReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            BroadcastItem item = new BroadcastItem();
            item.action = intent.getAction();
            item.mimeType = intent.getType();
            item.url = intent.getDataString();
            item.reversed = true;

            Bundle b = intent.getExtras();
            if (b != null) {
                // Extras go through TaskUtils.toData and must come back as a MapValue; when the
                // result is null, item.extras stays unset.
                MapValue m = (MapValue) TaskUtils.toData(b);
                if (m != null) {
                    item.extras = m;
                }
            }

            // ignore the sticky headset broadcast delivered right after registering
            if (isHeadsetAction(item.action)) {
                // Example: registered at time t, a plug broadcast at t+800 ms is dropped, and one
                // at t+2000 ms is dispatched.
                long current = System.currentTimeMillis();
                if (current - lastHeadsetTime < 1500L)
                    return;
            }

            Event ev = new Event(14, item);
            // dispatchEvent returns at once when there are no records; otherwise the matching
            // itself runs later on the main handler.
            WorkflowManager.getInstance().dispatchEvent(ev);
            
        }
    }

    /**
     * Repeats every 30 seconds while isIdle is false. Once idle, it makes a single setItemData
     * call if lockOnIdle is set, and then stops.
     */
    private Runnable idleCheckTask = new Runnable() {
        @Override
        public void run() {
            // Idle handling that is suppressed or disabled stops the task without rescheduling;
            // the next resume schedules it again.
            if (FooApp.idleSuppressed || !FooApp.idleEnabled)
                return;

            if (activeCount.get() > 0)
                return;

            if (!isIdle()) {
                FooApp.mainHandler.postDelayed(this, 30000);
            } else {
                if(FooApp.lockOnIdle)
                    FooApp.WebWidgetHelper.setItemData(9, null);
            }
        }
    };

    /**
     * Terminates every record whose parentId matches. terminateProcess only marks and wakes
     * records without removing them, so the index walk stays in step. Any exception ends the loop
     * silently.
     */
    private void stopChildProcesses(int parentId) {
        try {
            for (int i = 0; i < processes.size(); i++) {
                if (((ProcessRecord) processes.get(i)).process.parentId == parentId) {
                    terminateProcess(((ProcessRecord) processes.get(i)).process.processId);
                }
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Builds an empty ProcessInstance and fills it from processDir/pid. It returns null when the
     * file is missing or anything fails, and loadSavedProcesses treats that null as a lost
     * process.
     */
    private ProcessInstance loadProcessFile(int pid) {
        try {
            String filePath = processDir + "/" + pid;
            File file = new File(filePath);
            if (!file.exists()) {
                LogUtil.logError("EEE", "process file not exists:" + filePath);
                return null;
            }

            byte[] all = FileUtils.readFileBytes(filePath);
            BinaryBundle b = BinaryBundle.parse(all);
            ProcessInstance process = new ProcessInstance(null, null);
            process.load(b);

            return process;
        } catch (Exception e) {
            LogUtil.logErrorThrowable("EEE", "load process exception", e);
        }

        return null;
    }

    /**
     * Keeps one alarm for all processes. If canSwap accepts the new value, it replaces the current
     * one when exactness is asked for, when it is more than 600 seconds before the current one, or
     * when the current alarm is inexact. Otherwise, a value less than 600 seconds after the
     * current one that asks for exactness re-registers the current time as exact. Example: current
     * 1000 inexact, new 1300 exact, canSwap false: 300 is below 600, so the alarm stays at 1000
     * but becomes exact.
     */
    private void registerTimeoutAlarm(LongValue timeoutValue, boolean exact, int processId) {
        if (timeoutValue == null) {
            LogUtil.logError("EEE", "registerTimeoutAlarm with null value");
        }
        boolean need = false;
        if (timeoutEvent != null && timeoutRegistered) {
            if (timeoutEvent.canSwap(timeoutValue)) {
                // Values are in seconds, so 10 * 60 * 1L is ten minutes.
                if (exact || (timeoutEvent.value - timeoutValue.value > 10 * 60 * 1L) || !timeoutExact) {
                    timeoutEvent = timeoutValue;
                    timeoutProcId = processId;
                    need = true;
                }
            } else if (timeoutValue.value - timeoutEvent.value < 10 * 60 * 1L && (!timeoutExact) && exact) {
                // set more exact alarm
                need = true;
                // The existing time is kept; only the exactness changes when the alarm is
                // registered again below.
                timeoutValue = timeoutEvent;
                exact = true;
            }
        } else {
            // With nothing tracked, any value becomes the alarm.
            timeoutEvent = timeoutValue;
            timeoutProcId = processId;
            need = true;
        }

        if (need) {
            // The same PendingIntent is reused, so the old alarm is cancelled before the new time
            // is set.
            if (timeoutRegistered) {
                AndroidUtils.cancelAlarm(FooApp.context, timeoutIntent);
            }

            timeoutEvent = timeoutValue;
            GregorianCalendar c = new GregorianCalendar();
            long oldTime = c.getTimeInMillis();
            c.setTimeInMillis(timeoutEvent.value * 1000);
            LogUtil.logError("EEE", "Register WF TIMEOUT broadcast: " + DateUtils.formatCalendar(c) + ", millis: " + (timeoutEvent.value * 1000));

            // An alarm due within ten minutes of now is made exact whatever the caller asked; one
            // due five minutes ahead is exact even when exact is false.
            timeoutExact = exact || c.getTimeInMillis() - oldTime < 10 * 60 * 1000L;
            timeoutRegistered = true;
            AndroidUtils.scheduleAlarmInternal(FooApp.context, timeoutIntent, timeoutEvent.value * 1000, 0, false, true, timeoutExact);
        }
    }

    /**
     * Status 0 keeps processCheckTask waiting until this thread has parked. runProcess gets true
     * for isStartFromBoot, so its first pass skips executing and goes straight to waiting with the
     * restored listeners.
     */
    private void startRestoredProcess(ProcessRecord pr) {
        setProcessStatus(pr, 0, null);
        new Thread() {
            @Override
            public void run() {
                runProcess(true, pr);
            }
        }.start();
    }

    /**
     * Clearing the listeners first means no listener from the wait that just ended survives;
     * addEventsAndPush supplies the next set. The popped activity and the event are handed to
     * beginActivity before release is called.
     */
    private void resumeProcess(ProcessInstance process, WorkflowActivity top, Event ev) {
        ProcessRecord pr = findProcessRecord(process);
        if (pr != null && pr.listeners != null) {
            pr.listeners.clear();
        }

        process.beginActivity(top, ev);
        process.release();
    }

    /**
     * An existing file is deleted before writing the new bundle. Failures are only logged, so
     * saveAllProcesses goes on with the other records.
     */
    private void saveProcessFile(ProcessInstance process) {
        try {
            String filePath = processDir + "/" + process.processId;
            File file = new File(filePath);

            if (file.exists()) {
                file.delete();
            }

            BinaryBundle b = new BinaryBundle();
            process.save(b);

            FileUtils.writeBytes(file, b.toBytes());
        } catch (Exception e) {
            LogUtil.logErrorThrowable("EEE", "save process exception", e);
        }

    }


    /**
     * Body of every process thread. The main loop runs executeNext, parks while waiting, resumes
     * from the stack, handles the confirm dialog and stops on a terminal result or status 3. Then
     * it runs the start-condition loop for auto-start workflows with a WaitActivity root, informs
     * the listeners and the parent, and stops the children. Last, it terminates the process, may
     * start the workflow anew, and removes and saves the record.
     */
    private void runProcess(boolean isStartFromBoot, final ProcessRecord pr) {
        pr.threadId = Thread.currentThread().getId();
        ProcessInstance process = pr.process;
        boolean f = false;

        // Root definition, used for logging and status changes during the run.
        Workflow def = TaskUtils.getRootNode(process);
        setProcessStatus(pr, 1, def);
        boolean firstStart = true;

        try {
            // The wake locks and the task-start notice are released around each wait and in the
            // finally block, so they are held only while the process is actually executing.
            KeepAwakeManager.acquireAll();
            AndroidUtils.notifyTaskStart();

            boolean terminal = false;
            // a process restored while waiting for its start condition skips the main loop
            boolean runStartCondition = process.getCurrentActivity() != null && process.getCurrentActivity().getActivityId() == 10000001;
            while (!terminal && pr.status != 3 && !runStartCondition) {
                // Only top-level processes are reported to status listeners, with code 3 on each
                // pass; a throwing callback is skipped and the rest still run.
                if (process.parentId == 0) {
                    synchronized (statusListeners) {
                        for (DataCallback dc : (ArrayList<DataCallback>) statusListeners) {
                            try {
                                dc.onData(3, process);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }

                int resumeStatus;
                // Read before executeNext moves the process on; the confirm-dialog branch needs to
                // know whether this step started at the definition's start.
                boolean below = process.isAtDefinitionStart();
                // The first pass of a restored process executes nothing. It is treated as waiting,
                // and the save below is skipped because its state has just come from disk.
                if (firstStart && isStartFromBoot) {
                    LogUtil.logError("EEE", "restore process:" + process.toString() + " to wait status");
                    resumeStatus = 2;
                } else {
                    if (def.logActivity && firstStart && !isStartFromBoot) {
                        TaskUtils.appendLog(def, "process start");
                    }
                    resumeStatus = process.executeNext();
                    processStatusChanged = true;
                }

                // If terminateProcess ran during executeNext, continue goes back to the loop test,
                // which now exits.
                if (pr.status == 3)
                    continue;

                // Status 2 means waiting. The record is saved while waiting, then the thread
                // blocks until the process is woken by a resume or a termination.
                if (resumeStatus == 2) {
                    setProcessStatus(pr, 2, def);
                    if(!firstStart || !isStartFromBoot) {
                        saveAllProcesses();
                    }

                    KeepAwakeManager.releaseAll();
                    AndroidUtils.notifyTaskEnd();
                    process.awaitIndefinitely();
                    AndroidUtils.notifyTaskStart();
                    KeepAwakeManager.acquireAll();
                    // The thread checks for status 3 after each wait returns; this is how
                    // terminateProcess ends a waiting process.
                    if (pr.status != 3) {
                        setProcessStatus(pr, 1, def);
                    } else {
                        terminal = true;
                    }
                } else if (resumeStatus == 0 || resumeStatus == 4) {
                    if (pr.activityStack != null && pr.activityStack.size() != 0) {
                        int eventType = resumeStatus == 0 ? 4 : 21;
                        boolean resume = true;
                        if (eventType == 21) {
                            // unwind the stack down to the nearest activity of type 12
                            resume = false;
                            // Example: stack size 5 with the type-12 activity at index 2. k runs 2
                            // then 1, popping indexes 4 and 3, and the pop below then takes index
                            // 2 itself. With no type-12 activity, nothing is popped and the loop
                            // calls executeNext again.
                            for (int j = pr.activityStack.size() - 1; j >= 0; j--) {
                                if (((WorkflowActivity) pr.activityStack.elementAt(j)).getType() == 12) {
                                    for (int k = pr.activityStack.size() - 1 - j; k > 0; k--) {
                                        pr.activityStack.pop();
                                    }
                                    resume = true;
                                    break;
                                }
                            }
                        }
                        if (resume) {
                            WorkflowActivity wa = (WorkflowActivity) pr.activityStack.pop();
                            resumeProcess(process, wa, new Event(eventType, null));
                        }
                    } else {
                        terminal = true;
                    }
                } else if (resumeStatus == 3) {
                    // Status 3 ends the main loop.
                    terminal = true;
                } else if (resumeStatus == 1) {
                    // Status 1 needs no action, except at the start of a definition that both
                    // auto-starts and needs confirmation.
                    if (below && process.getDefinition().autoStart && process.getDefinition().confirmStart) {
                        // ask the user to confirm the auto started task; cancelling ends the process
                        final boolean[] one = {false};
                        // The counter is read before the dialog is posted, so the dismiss listener
                        // signals exactly the value this thread waits on.
                        final int cutter = process.getSignalCounter();
                        // The dialog is built on the work handler while this thread blocks in
                        // awaitSignal. Both buttons dismiss the dialog and every dismiss signals,
                        // but only cancel sets one[0], which makes the loop end; outside touches
                        // do not dismiss it.
                        FooApp.workHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                final MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getString(StringResources.custom_task),
                                        ResourceUtil.getString(StringResources.task) + ": " + process.getDefinition().name + " " + ResourceUtil.getString(StringResources.task_ready),
                                        FooApp.uiCreator);
                                dialog.setPositiveButton(StringResources.button_continue, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.setNegativeButton(StringResources.button_cancel, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        one[0] = true;
                                        dialog.dismiss();
                                    }
                                });
                                dialog.setEnableOutsideDismiss(false);
                                dialog.setDismissListener(new DismissListener2() {
                                    @Override
                                    public void onDismiss() {
                                        process.signal(cutter);
                                    }
                                });
                                dialog.show();
                            }
                        });
                        process.awaitSignal(cutter, -1);
                        if (one[0])
                            terminal = true;
                    }
                }
                firstStart = false;
            }


            // Clears the current activity, listeners and stack, so getCurrentActivity reports
            // nothing for this record from here on.
            process.beginActivity(null, null);

            if (pr.listeners != null) {
                pr.listeners.clear();
            }
            if (pr.activityStack != null) {
                pr.activityStack.clear();
            }

            if (def.logActivity) {
                TaskUtils.appendLog(def, "process end");
            }

            Workflow definition = process.getDefinition();
            // A restart is possible only for an untouched auto-start workflow whose root is a
            // WaitActivity.
            f = pr.status != 3 && definition.autoStart && definition.rootActivity instanceof WaitActivity;
            // A process restored inside its start condition always takes this path. Otherwise the
            // root WaitActivity's isWaitFinished decides.
            if (f || runStartCondition) {
                process.removeState(definition.rootActivity);
                if (runStartCondition) {
                    f = true;
                } else {
                    f = ((WaitActivity) definition.rootActivity).isWaitFinished();
                }
                if (pr.status != 3 && f) {
                    // process finish and start condition holds again
                    LogUtil.logError("EEE", "after process finish, check if condition is false");
                    // Activity 10000001 is the start-condition wait. Status 2 parks the thread
                    // again, status 0 ends the inner loop, and any other status just runs
                    // executeNext again. A restored start-condition process always gets 2, so only
                    // termination ends its loop.
                    process.beginActivity((WaitActivity) process.getActivity(10000001), null);
                    if (process.parentId == 0) {
                        synchronized (statusListeners) {
                            for (DataCallback dc : (ArrayList<DataCallback>) statusListeners) {
                                try {
                                    dc.onData(3, process);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }

                    boolean needStop = false;
                    while (pr.status != 3 && !needStop) {
                        int resumeStatus2;
                        if (runStartCondition) {
                            resumeStatus2 = 2;
                        } else {
                            resumeStatus2 = process.executeNext();
                        }

                        if (pr.status == 3)
                            continue;

                        if (resumeStatus2 == 2) {
                            setProcessStatus(pr, 2, def);
                            saveAllProcesses();
                            KeepAwakeManager.releaseAll();
                            AndroidUtils.notifyTaskEnd();
                            process.awaitIndefinitely();
                            AndroidUtils.notifyTaskStart();
                            KeepAwakeManager.acquireAll();
                            if (pr.status != 3) {
                                setProcessStatus(pr, 1, def);
                            } else {
                                needStop = true;
                            }
                        } else if (resumeStatus2 == 0) {
                            needStop = true;
                        }
                    }

                    process.beginActivity(null, null);
                    if (pr.listeners != null) {
                        pr.listeners.clear();
                    }

                    if (pr.activityStack != null) {
                        pr.activityStack.clear();
                    }

                    // Termination clears f, so no new process is started below; otherwise f stays
                    // true.
                    if (pr.status == 3) {
                        LogUtil.logError("EEE", "process end by user");
                        f = false;
                    } else {
                        LogUtil.logError("EEE", "process finish, start condition is false now");
                    }
                }
            }

            // Code 2 tells top-level status listeners the process is finishing.
            if (process.parentId == 0) {
                synchronized (statusListeners) {
                    for (DataCallback dc : (ArrayList<DataCallback>) statusListeners) {
                        try {
                            dc.onData(2, process);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            // A child process stores its output for getOutputData and posts a type-20 event
            // carrying its own id, which a parent waiting on a type-20 listener can match. The
            // post goes to the work handler so dispatch does not run on this thread.
            if (process.parentId != 0) {
                WfData outputData = process.getOutput();
                if (outputData != null) {
                    synchronized (this.outputData) {
                        LogUtil.logError("EEE", "set outputData for procId:" + pr.process.processId);
                        this.outputData.put(pr.process.processId, outputData);
                    }

                }
                final Event ev3 = new Event(20, new LongValue(pr.process.processId));

                FooApp.workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatchEvent(ev3);
                    }
                });
            }

            // Children are marked terminated and woken; their own threads remove their records.
            stopChildProcesses(pr.process.processId);

            process.terminate();
            // Starts a new process of the same definition, with a new id, while this record is
            // still in the list.
            if (f) {
                startWorkflow(definition, null);
            }
            // The process file is deleted and the record removed before saving, so runningInfo no
            // longer lists this process.
            deleteProcessFile(pr.process.processId);
            processStatusChanged = true;

            synchronized (processes) {
                processes.remove(pr);
            }
            saveAllProcesses();

        } finally {
            KeepAwakeManager.releaseAll();
            AndroidUtils.notifyTaskEnd();
        }

    }

    /**
     * Only type-3 events against listeners with data can be blocked: the event's time must pass
     * canSwap against the listener's value. Events of every other type are never blocked here.
     */
    private boolean isEventBlocked(Event ev, EventListener el) {
        if (ev.type == 3 && el.data != null) {
            if (!ev.data.canSwap(el.data))
                return true;
            else
                return false;
        }

        return false;
    }

    /**
     * Idle means no record is running and every waiting record can still be resumed. An empty list
     * counts as idle.
     */
    private boolean isIdle() {
        synchronized (processes) {
            if (processes.size() == 0)
                return true;

            for (ProcessRecord pr : (List<ProcessRecord>) processes) {
                if (pr.status == 1)
                    return false;
                if (!canResume(pr))
                    return false;
            }

            return true;
        }

    }

    /**
     * Locks the record, not the list. The log text maps 1 and 2 by name and any other value to the
     * last label; a null def falls back to the record's own definition.
     */
    private void setProcessStatus(ProcessRecord pr, int status, Workflow def) {
        synchronized (pr) {
            pr.status = status;
            if (pr.process.getDefinition().logActivity) {
                TaskUtils.appendLog(def == null ? pr.process.getDefinition() : def, "process status change to: " + (status == 1 ? "running" : (status == 2 ? "waiting" : "terminated")));
            }
        }
    }

    /**
     * Deletes numeric files with no matching record. A non-numeric name fails to parse and is
     * kept. A missing directory makes listFiles return null, and the outer catch ends the method.
     */
    private void cleanupStaleFiles() {
        try {
            File dir = new File(processDir);
            File[] subs = dir.listFiles();
            for (int i = 0; i < subs.length; i++) {
                if (!subs[i].getName().equals("runningInfo")) {
                    try {
                        int pid = Integer.parseInt(subs[i].getName());
                        boolean found = false;
                        synchronized (processes) {
                            for (int j = 0; j < processes.size(); j++) {
                                if (((ProcessRecord) processes.get(j)).process.processId == pid) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (!found) {
                            try {
                                subs[i].delete();
                            } catch (Exception e1) {
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The result of delete is ignored; a file that is already gone causes no error.
     */
    private void deleteProcessFile(int pid) {
        String filePath = processDir + "/" + pid;
        (new File(filePath)).delete();
    }

    /**
     * Synchronized, so concurrent first calls build only one manager.
     */
    public static synchronized WorkflowManager getInstance() {
        if (instance == null)
            instance = new WorkflowManager();

        return instance;
    }

    /**
     * The alarm's PendingIntent targets the app's action receiver with the workflow timeout
     * action. From Android S on, a PendingIntent must state its mutability, hence FLAG_MUTABLE
     * there and no flag before.
     */
    WorkflowManager() {
        try {
            LogUtil.logError("EEE", "Wf process manager");

            Intent intent = new Intent(FooApp.context, FooActionReceiver.class);
            intent.setAction("com.galnono.android.intent.WORKFLOW_TIMEOUT");

            int flag = 0;

            if(AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S)
                flag = PendingIntent.FLAG_MUTABLE;
            timeoutIntent = PendingIntent.getBroadcast(FooApp.context, 0, intent, flag);

            loadSavedProcesses();
            // Only the first restoredCount records are started here. Records added by
            // startWorkflow during loading come after them and already run on their own threads.
            // When loading stops early, restoredCount stays at MAX_VALUE and the size bound takes
            // over.
            for (int i = 0; i < processes.size() && i < restoredCount; i++)
                startRestoredProcess((ProcessRecord) processes.get(i));
        }catch (Throwable e){
            LogUtil.logErrorThrowable("EEE", "wfmgr init exception", e);
        }

        // Posted even when loading failed, so the check always runs once on the main handler.
        FooApp.mainHandler.post(processCheckTask);

    }

    /**
     * Matches by process id rather than by instance, so a reloaded instance with the same id finds
     * its record.
     */
    private ProcessRecord findProcessRecord(ProcessInstance pi) {
        synchronized (processes) {
            for (ProcessRecord pr : (List<ProcessRecord>) processes) {
                if (pr.process.processId == pi.processId) {
                    return pr;
                }
            }
        }
        return null;
    }

    /**
     * Only a paused process with listeners can match. For a listener of the same event type, the
     * matches call decides, except when the call comes from a trigger and the handler is a
     * LocationTrigger. In that case a new thread repeats the check with fromTrigger false and
     * resumes the process itself, and false is returned so the caller does not pop the stack as
     * well.
     */
    private boolean tryHandleEvent(Event ev, ProcessRecord pr, boolean fromTrigger) {
        if (pr.listeners != null && pr.listeners.size() > 0 && pr.process.isPaused()) {
            for (EventListener el : (List<EventListener>) pr.listeners) {
                if (ev.type == el.type) {
                    if (!isEventBlocked(ev, el)) {
                        if (fromTrigger) {
                            EventDesc e = el.resolveHandler(pr.process);
                            if (e instanceof LocationTrigger) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        if (tryHandleEvent(ev, pr, false)) {
                                            resumeProcess(pr.process, (WorkflowActivity) pr.activityStack.pop(), ev);

                                            FooApp.mainHandler.removeCallbacks(idleCheckTask);
                                            FooApp.mainHandler.postDelayed(idleCheckTask, 30000);
                                        }
                                    }
                                }.start();
                                return false;
                            }
                        }

                        if (!el.matches(pr.process, ev)) {
                            continue;
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A record that is not waiting, or has no listeners, is always resumable. A waiting record
     * with a type-20 listener naming a process id that is no longer in the list cannot be resumed.
     */
    private boolean canResume(ProcessRecord pr) {
        if (pr.status != 2) return true;

        if (pr.listeners == null || pr.listeners.size() == 0) {
            return true;
        }

        for (int j = 0; j < pr.listeners.size(); j++) {
            EventListener el = (EventListener) pr.listeners.get(j);
            if (el == null)
                continue;
            if (el.type == 20) {
                if (el.data instanceof LongValue) {
                    long id = ((LongValue) el.data).value;
                    if (!containsProcess((int) id)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Reads runningInfo and rebuilds each record from its own process file, its saved activity ids
     * and its saved listeners. Records that cannot be loaded are queued for a fresh start when
     * they auto-start, and duplicates and orphaned children are dropped. Without the info file
     * nothing is loaded and restoredCount stays untouched.
     */
    void loadSavedProcesses() {
        String infoPath = runningInfoFile;

        File info = new File(infoPath);
        if (!info.exists()) {
            LogUtil.logError("EEE", "info file not exists");
            return;
        }

        LogUtil.logError("EEE", "load saved process");

        synchronized (processes) {
            // Holds the list lock for the whole load; containsProcess, isWorkflowRunning and
            // cleanupStaleFiles take the same lock again from this thread.
            processes.clear();
            try {
                byte[] all = FileUtils.readFileBytes(infoPath);
                BinaryBundle b = BinaryBundle.parse(all);
                int procNum = (Integer) b.get("wf_process_num", 0);
                if (procNum > 0) {
                    BinaryBundle[] processes = (BinaryBundle[]) b.get("wf_processes", null);
                    ArrayList<String> toStart = new ArrayList<String>();
                    int maxProcessId = 0;
                    for (int i = 0; i < processes.length; i++) {
                        ProcessRecord pr = new ProcessRecord();
                        int processId = (Integer) processes[i].get("wf_procinfo_id", 0);
                        String workflowName = (String) processes[i].get("wf_procinfo_workflow_name", null);
                        pr.status = (Integer) processes[i].get("wf_procinfo_status", 0);

                        int[] resumeActivity = (int[]) processes[i].get("wf_procinfo_resume_activity", null);
                        BinaryBundle[] evList = (BinaryBundle[]) processes[i].get("wf_procinfo_ev_listers", null);
                        // A missing or unreadable process file loses that process. Its workflow is
                        // started anew after loading, but only if the workflow still exists and
                        // auto-starts.
                        pr.process = loadProcessFile(processId);
                        if (pr.process == null) {
                            LogUtil.logError("EEE", "load a null process");
                            Workflow w = WorkflowManager2.findWorkflow(workflowName);
                            if (w != null && w.autoStart) {
                                toStart.add(workflowName);
                            }

                            continue;
                        }

                        // A workflow that already has a top-level record from an earlier entry is
                        // not restored a second time.
                        if (isWorkflowRunning(pr.process.getDefinition())) {
                            continue;
                        }

                        LogUtil.logError("EEE", "load process:" + pr.process.toString() + ", status:" + pr.status);
                        if (pr.process.processId > maxProcessId) {
                            maxProcessId = pr.process.processId;
                        }
                        // Ids were saved from bottom to top, so pushing them in order rebuilds the
                        // same stack.
                        if (resumeActivity != null) {
                            pr.activityStack = new Stack<Object>();
                            for (int j = 0; j < resumeActivity.length; j++) {
                                WorkflowActivity a1 = pr.process.getActivity(resumeActivity[j]);
                                pr.activityStack.push(a1);
                            }
                        }
                        if (evList != null) {
                            pr.listeners = new ArrayList<EventListener>();
                            for (int j = 0; j < evList.length; j++) {
                                EventListener el = new EventListener(evList[j]);
                                // A null listener was saved as an empty bundle; entries that read
                                // back with type 0 become null again, keeping the positions.
                                pr.listeners.add(el.type == 0 ? null : el);
                            }
                        }
                        LogUtil.logError("EEE", "load event listener size:" + (pr.listeners == null ? 0 : pr.listeners.size()));

                        this.processes.add(pr);
                    }

                    // drop child processes whose parent was not restored
                    List<ProcessRecord> toRemove = new ArrayList<ProcessRecord>();
                    // Repeats until a pass removes nothing, so deeper descendants go too. Example:
                    // A lost, B a child of A, C a child of B: pass one removes B, pass two removes
                    // C, pass three removes nothing.
                    do {
                        toRemove.clear();
                        for (int i = 0; i < this.processes.size(); i++) {
                            int parentId = ((ProcessRecord) this.processes.get(i)).process.parentId;
                            if (parentId != 0) {
                                if (!containsProcess(parentId)) {
                                    toRemove.add((ProcessRecord) this.processes.get(i));
                                }
                            }
                        }

                        for (ProcessRecord pr : toRemove) {
                            LogUtil.logError("EEE", "删除子进程: " + pr.process.toString());
                            this.processes.remove(pr);
                        }

                    } while (toRemove.size() > 0);
                    // New ids continue above the highest restored id.
                    nextProcessId.set(maxProcessId);
                    LogUtil.logError("EEE", "load running process num:" + this.processes.size());
                    cleanupStaleFiles();

                    // Set before the queued starts below append their own records, so the
                    // constructor starts threads only for the restored ones.
                    restoredCount = this.processes.size();
                    // A name that no longer resolves gives null; isWorkflowRunning then returns
                    // false and startWorkflow returns at its null check.
                    for (int i = 0; i < toStart.size(); i++) {
                        Workflow w = WorkflowManager2.findWorkflow(toStart.get(i));
                        if (!isWorkflowRunning(w)) {
                            startWorkflow(w, null);
                        }

                    }
                }
            } catch (Exception e) {
                LogUtil.logErrorThrowable("EEE", "load process exception", e);
            }
        }

    }

    /**
     * Unlike the calls in runProcess, each callback here runs without a try, so an exception stops
     * the loop and reaches the caller.
     */
    public void notifyStatusListeners(int i) {
        synchronized (statusListeners) {
            for (DataCallback dc : (ArrayList<DataCallback>) statusListeners) {
                dc.onData(i, null);
            }
        }
    }

    /**
     * With no records the event is dropped before any callback. Otherwise the global listeners
     * receive it at once on the calling thread, and matching against process listeners runs later
     * on the main handler.
     */
    public void dispatchEvent(final Event ev) {
        synchronized (processes) {
            if (processes.size() == 0)
                return;
        }

        synchronized (listeners) {
            for (DataCallback dc : (List<DataCallback>) listeners) {
                dc.onData(null, ev);
            }
        }

        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    KeepAwakeManager.acquireAll();

                    // Any type-3 event cancels the single alarm and clears its tracking, so the
                    // next registerTimeoutAlarm call starts fresh.
                    if (ev.type == 3) {
                        timeoutRegistered = false;
                        timeoutProcId = 0;
                        timeoutEvent = null;
                        AndroidUtils.cancelAlarm(FooApp.context, timeoutIntent);
                    }

                    boolean resumed = false;
                    synchronized (processes) {
                        // Every record that matches is resumed in the same pass, each with the top
                        // of its own stack.
                        for (ProcessRecord pr : (List<ProcessRecord>) processes) {
                            if (tryHandleEvent(ev, pr, true)) {
                                resumeProcess(pr.process, (WorkflowActivity) pr.activityStack.pop(), ev);
                                resumed = true;
                            }
                        }
                    }
                    if (resumed) {
                        FooApp.mainHandler.postDelayed(idleCheckTask, 30000);
                    }
                } finally {
                    KeepAwakeManager.releaseAll();
                }

            }
        });
    }


    /**
     * Unregisters the receiver, cancels the alarm, stops all file watchers and saves the
     * workflows. Process records and threads are left as they are.
     */
    public void shutdown() {
        if (receiverRegistered) {
            receiverRegistered = false;
            FooApp.context.unregisterReceiver(receiver);
        }

        if (timeoutRegistered) {
            timeoutRegistered = false;
            AndroidUtils.cancelAlarm(FooApp.context, timeoutIntent);
        }

        // stop the registered file watchers
        FileWatchers.stopAll();

        WorkflowManager2.saveWorkflows(null);
    }

    /**
     * Matches by exact name and includes child processes. Unlike terminateProcess, it leaves the
     * alarm alone.
     */
    public void terminateWorkflowProcesses(Workflow info) {
        synchronized (processes) {
            for (ProcessRecord pr : (List<ProcessRecord>) processes) {
                if (pr.process.getDefinition().name.equals(info.name)) {
                    setProcessStatus(pr, 3, null);
                    pr.process.release();
                    pr.process.signal(-1);
                }
            }
        }
    }

    /**
     * Merges the new actions into the set and re-registers with the full set only when at least
     * one is new. Example: with {A} registered, [A, B] unregisters and registers A and B, and a
     * later [A] changes nothing.
     */
    public void registerReceiverActions(List actionName) {
        synchronized (actions) {
            int count = 0;
            for (String action : (List<String>) actionName) {
                // Both names are folded into the single HEADSET_PLUG action, the one the receiver
                // actually registers for.
                if(action.equals("android.intent.action.HEADSET_PLUG_IN") || action.equals("android.intent.action.HEADSET_PLUG_OUT")){
                    action = "android.intent.action.HEADSET_PLUG";
                }

                if (actions.contains(action)) continue;
                actions.add(action);
                count++;
            }

            if (count != 0) {
                if (receiverRegistered) {
                    receiverRegistered = false;
                    FooApp.context.unregisterReceiver(receiver);
                }

                IntentFilter filter = new IntentFilter();
                for (String action : (ArrayList<String>) actions) {
                    LogUtil.logError("EEE", "register action: " + action);
                    filter.addAction(action);
                }
                // Reset right before registering, so the sticky headset broadcast delivered on
                // registration falls inside the 1500 ms window and is dropped.
                lastHeadsetTime = System.currentTimeMillis();
                // From API 34 on, a runtime-registered receiver must say whether it is exported;
                // NOT_EXPORTED is used there.
                if(AndroidVersion.getSdkInt() >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                    FooApp.context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                }else {
                    FooApp.context.registerReceiver(receiver, filter);
                }

                receiverRegistered = true;
            }
        }
    }

    /**
     * Duplicates are checked with equals here, while addStatusListener compares by identity.
     */
    public void addEventListener(DataCallback dc) {
        synchronized (listeners) {
            if (!listeners.contains(dc))
                listeners.add(dc);
        }
    }

    public void addStatusListener(DataCallback dc) {
        synchronized (statusListeners) {
            for (DataCallback d : (ArrayList<DataCallback>) statusListeners) {
                if (d == dc) {
                    return;
                }
            }
            statusListeners.add(dc);
        }
    }

    public void removeEventListener(DataCallback dc) {
        synchronized (listeners) {
            listeners.remove(dc);
        }
    }

    public void removeStatusListener(DataCallback dc) {
        synchronized (statusListeners) {
            statusListeners.remove(dc);
        }
    }

    /**
     * Returns null when the child with this id stored no output or has not finished.
     */
    public WfData getOutputData(int pid) {
        synchronized (outputData) {
            return (WfData) outputData.get(pid);
        }
    }

    /**
     * Global callbacks that receive every dispatched event as (null, event), apart from the
     * per-record listeners.
     */
    List listeners = new ArrayList();
    /**
     * Callbacks told about top-level processes: code 1 at start, 3 on each run pass and 2 at the
     * end.
     */
    private ArrayList statusListeners = new ArrayList();

    /**
     * The record must already exist from createProcess, because it is looked up before the thread
     * starts. The thread reports code 1, starts the root activity and runs the process. If
     * anything throws, the file and the record are removed and the process is terminated.
     */
    public void startProcess(final ProcessInstance pi) {
        final ProcessRecord pr = findProcessRecord(pi);
        new Thread() {
            @Override
            public void run() {
                try {
                    if (pi.parentId == 0) {
                        synchronized (statusListeners) {
                            for (DataCallback dc : (ArrayList<DataCallback>) statusListeners) {
                                try {
                                    dc.onData(1, pi);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }

                    pi.beginActivity(pi.getDefinition().rootActivity, null);

                    runProcess(false, pr);

                } catch (Exception e) {
                    deleteProcessFile(pi.processId);
                    processStatusChanged = true;
                    synchronized (processes) {
                        processes.remove(pr);
                    }
                    pi.terminate();
                }

            }
        }.start();
    }

    /**
     * Three outcomes. If any process still has pending waits, nothing is written and false is
     * returned. With nothing changed, true is returned without writing. Otherwise runningInfo and
     * the waiting processes' files are written, and the result says whether every record was
     * waiting.
     */
    public boolean saveAllProcesses() {
        byte[] all;
        synchronized (processes) {
            if (processes.size() == 0 && !processStatusChanged) return true;
            LogUtil.logError("EEE", "save all processes, processStatusChanged:" + processStatusChanged);

            // Stays true unless a record that is not waiting is written below; the early returns
            // do not use it.
            boolean allWaiting = true;
            for (ProcessRecord pr : (List<ProcessRecord>) processes) {
                if (!pr.process.hasNoPendingWaits())
                    return false;
            }
            if (!processStatusChanged)
                return true;

            try {
                File dir = new File(processDir);
                if (!dir.exists())
                    new File(processDir).mkdirs();

                BinaryBundle out = new BinaryBundle();
                out.putInt("wf_process_num", processes.size());
                if (processes.size() > 0) {
                    BinaryBundle[] toSave = new BinaryBundle[processes.size()];

                    for (int i = 0; i < processes.size(); i++) {
                        toSave[i] = new BinaryBundle();
                        ProcessRecord pr = (ProcessRecord) processes.get(i);
                        toSave[i].putInt("wf_procinfo_id", pr.process.processId);
                        toSave[i].putInt("wf_procinfo_status", pr.status);
                        toSave[i].putString("wf_procinfo_workflow_name", pr.process.getDefinition().name);
                        LogUtil.logError("EEE", "save process id:" + pr.process.processId + ", status:" + pr.status);
                        if (pr.activityStack != null && pr.activityStack.size() > 0) {
                            int[] resumeIds = new int[pr.activityStack.size()];
                            // Each id goes to its own index, so although the loop runs downward
                            // the array still lists the stack from bottom to top.
                            for (int j = resumeIds.length - 1; j >= 0; j--) {
                                resumeIds[j] = ((WorkflowActivity) pr.activityStack.get(j)).getActivityId();
                            }
                            LogUtil.logError("EEE", "save resume activity size:" + resumeIds.length);

                            toSave[i].putIntArray("wf_procinfo_resume_activity", resumeIds);
                        }
                        if (pr.listeners != null && pr.listeners.size() > 0) {
                            BinaryBundle[] listeners = new BinaryBundle[pr.listeners.size()];
                            for (int j = 0; j < listeners.length; j++) {
                                listeners[j] = new BinaryBundle();
                                // A null listener is written as an empty bundle so the array keeps
                                // the list's positions.
                                if (pr.listeners.get(j) != null) {
                                    ((EventListener) pr.listeners.get(j)).save(listeners[j]);
                                }
                            }
                            LogUtil.logError("EEE", "save ev listener size:" + listeners.length);

                            toSave[i].putObjectArray("wf_procinfo_ev_listers", listeners);
                        }

                        // Only waiting records get their process file rewritten. Any other record
                        // keeps whatever file it had, and loadProcessFile returns null when it has
                        // none.
                        if (pr.status == 2) {
                            saveProcessFile(pr.process);
                        } else {
                            allWaiting = false;
                        }
                    }
                    out.putObjectArray("wf_processes", toSave);
                }

                all = out.toBytes();
                String infoPath = runningInfoFile;
                File info = new File(infoPath);
                FileUtils.writeBytes(info, all);
                LogUtil.logError("EEE", "after saved, info file exists:" + (new File(infoPath).exists()));
                // Cleared only after the write succeeds; after an exception the flag stays set, so
                // the next call tries again.
                processStatusChanged = false;

            } catch (Exception e) {
                LogUtil.logErrorThrowable("EEE", "save process exception 2", e);
            }
            return allWaiting;
        }
    }

    /**
     * The id -1 selects every record. Records are collected under the lock and handled outside it.
     * Each is marked 3 and woken, and its thread sees status 3 after its wait returns. If the
     * terminated record owned the alarm, the alarm is moved to the remaining records.
     */
    public void terminateProcess(int processId) {
        int enableTimer = 0;
        List<ProcessRecord> records = new ArrayList<ProcessRecord>();
        synchronized (processes) {
            for (ProcessRecord pr : (List<ProcessRecord>) processes) {
                if (processId == -1 || pr.process.processId == processId) {
                    records.add(pr);
                }
            }
        }
        for (int i = 0; i < records.size(); i++) {
            ProcessRecord pr = records.get(i);
            setProcessStatus(pr, 3, null);
            pr.process.release();
            pr.process.signal(-1);
            // The alarm belongs to the terminated process, so the alarm and its tracking are
            // cleared before being rebuilt below.
            if (pr.process.processId == timeoutProcId && timeoutRegistered) {
                AndroidUtils.cancelAlarm(FooApp.context, timeoutIntent);

                timeoutProcId = 0;
                timeoutRegistered = false;
                timeoutEvent = null;
                enableTimer = 1;
            }
        }
        if (enableTimer != 0) {
            // the cancelled alarm belonged to a terminated process, re-register the remaining timers
            List<EventListener> listeners = new ArrayList<EventListener>();
            records.clear();
            synchronized (processes) {
                for (ProcessRecord pr2 : (List<ProcessRecord>) processes) {
                    if (pr2.status != 3 && pr2.listeners != null) {
                        for (EventListener el : (List<EventListener>) pr2.listeners) {
                            if (el.type == 3) {
                                records.add(pr2);
                                listeners.add(el);
                            }
                        }
                    }

                }
            }

            for (int i = 0; i < listeners.size(); i++) {
                EventListener el = listeners.get(i);
                ProcessRecord pr = records.get(i);
                LongValue data = (LongValue) el.data;
                if (data != null) {
                    boolean exact = el.secondData != null && (el.secondData instanceof LongValue) && ((LongValue) el.secondData).value == 1;
                    registerTimeoutAlarm(data, exact, pr.process.processId);
                }
            }
        }
    }

    /**
     * A null workflow terminates every record. Otherwise only top-level records of that name are
     * terminated, and terminateProcess takes the list lock again on this thread.
     */
    public void cancelByWorkflowInfo(Workflow workflow) {
        synchronized (processes) {
            for (ProcessRecord pr : (List<ProcessRecord>) processes) {
                if (workflow == null || (pr.process.getDefinition().name.equals(workflow.name) && pr.process.parentId == 0)) {
                    terminateProcess(pr.process.processId);
                }
            }
        }
    }

    /**
     * Called when a process is about to wait. Its listeners are appended, each one sets up the
     * alarm, broadcast actions or file watchers it needs, and the activity it waits in is pushed
     * for the later resume. Null entries are skipped, and nothing happens when no record matches
     * the instance.
     */
    public void addEventsAndPush(final List events, final ProcessInstance procInstance, WorkflowActivity waitActivity) {
        synchronized (processes) {
            ProcessRecord pr = findProcessRecord(procInstance);
            ArrayList actions = new ArrayList();
            ArrayList modifyStartNames = new ArrayList();
            ArrayList modifyStopNames = new ArrayList();
            if (pr != null) {
                if (pr.listeners == null && events != null) {
                    pr.listeners = new ArrayList();
                }
                if (events != null) {
                    for (EventListener el : (List<EventListener>)events) {
                        if (el != null) {
                            pr.listeners.add(el);
                            if (el.type == 3) {
                                boolean exact = el.secondData != null && ((LongValue) el.secondData).value == 1;
                                registerTimeoutAlarm((LongValue) el.data, exact, pr.process.processId);
                            } else if (el.type == 14) {
                                // Broadcast listener data is told apart by class here, where
                                // processCheckTask uses the data type code instead.
                                if (el.data instanceof Text) {
                                    actions.add(((Text) el.data).text);
                                } else if (el.data instanceof BroadcastItem) {
                                    actions.add(((BroadcastItem) el.data).action);
                                }
                            } else if (el.type >= 24 && el.type <= 29) {
                                EventDesc eventDesc = el.resolveHandler(procInstance);
                                if (eventDesc != null) {
                                    modifyStartNames.add(((Text) eventDesc.conditions.get(0).data).text);
                                }
                            } else if (el.type >= 30 && el.type <= 38) {
                                EventDesc eventDesc = el.resolveHandler(procInstance);
                                if (eventDesc != null) {
                                    modifyStopNames.add(((Text) eventDesc.conditions.get(0).data).text);
                                }
                            }
                        }
                    }
                }
                if (pr.activityStack == null) {
                    pr.activityStack = new Stack();
                }
                // Pushed even when events is null; the next resume pops it.
                pr.activityStack.push(waitActivity);
                if (actions.size() > 0) {
                    registerReceiverActions(actions);
                }
                // Called even with two empty lists.
                FileWatchers.startWatching(modifyStartNames, modifyStopNames);
            }
        }
    }

    /**
     * Returns null for a null workflow or one with no root activity. Otherwise it returns the new
     * instance at once while the process runs on its own thread.
     */
    public ProcessInstance startWorkflow(Workflow wf, WfData input) {
        if (wf == null) {
            return null;
        }
        ProcessInstance process = createProcess(wf, input, 0);
        if (process != null) {
            startProcess(process);
        }

        return process;
    }

    /**
     * A workflow with an attached activity is saved by name and the flag cleared first. Without a
     * root activity it returns null and adds no record. Otherwise the id is taken under the list
     * lock and the record is added with status 1, before any thread runs it.
     */
    public ProcessInstance createProcess(Workflow wf, WfData input, int parentId) {
        ActionHandler handler = FooApp.actionHandler;
        if (handler != null) {
            handler.performAction(63);
        }
        if (wf.activityAttached) {
            WorkflowManager2.saveWorkflows(wf.name);
            wf.activityAttached = false;
        }
        if (wf.rootActivity == null)
            return null;
        ProcessInstance process = new ProcessInstance(wf, input);
        ProcessRecord pr = new ProcessRecord();
        synchronized (processes) {
            process.processId = nextProcessId.addAndGet(1);
            process.parentId = parentId;
            pr.process = process;
            pr.status = 1;
            processes.add(pr);
        }
        return process;
    }

    /**
     * Matches by id among all records, whatever their status.
     */
    public boolean containsProcess(int id) {
        synchronized (processes) {
            for (ProcessRecord p : (List<ProcessRecord>)processes) {
                if (p.process.processId == id) return true;
            }

            return false;
        }
    }

    /**
     * Compares names ignoring case and counts only top-level records. A null workflow prints the
     * stack and returns false.
     */
    public boolean isWorkflowRunning(Workflow wf) {
        if(wf == null){
            AndroidUtils.printStack();
            return false;
        }

        synchronized (processes) {
            for (ProcessRecord p : (List<ProcessRecord>)processes) {
                if (p.process.getDefinition().name.equalsIgnoreCase(wf.name) && p.process.parentId == 0) return true;
            }

            return false;
        }
    }

    public ProcessInstance getProcessById(int id) {
        synchronized (processes) {
            for (ProcessRecord p : (List<ProcessRecord>)processes) {
                if (p.process.processId == id) return p.process;
            }

            return null;
        }
    }

    /**
     * An id not in the list also returns 1, so callers cannot tell an unknown process from a
     * running one.
     */
    public int getProcessStatus(ProcessInstance process) {
        synchronized (processes) {
            for (ProcessRecord p : (List<ProcessRecord>)processes) {
                if (p.process.processId == process.processId) return p.status;
            }

            return 1;
        }
    }

    /**
     * Uses the first record whose name matches, ignoring case and whether it has a parent. When
     * the process has no current activity, the top of the stack is shown with peek, so it is left
     * in place for the resume.
     */
    public WorkflowActivity getCurrentActivity(Workflow wf) {
        synchronized (processes) {
            for (ProcessRecord pr : (List<ProcessRecord>)processes) {
                if (pr.process.getDefinition().name.equalsIgnoreCase(wf.name)) {
                    if (pr.process.getCurrentActivity() == null) {
                        if (pr.activityStack != null && pr.activityStack.size() > 0) {
                            return (WorkflowActivity) pr.activityStack.peek();
                        }
                        return null;
                    } else {
                        return pr.process.getCurrentActivity();
                    }

                }
            }
            return null;
        }

    }
}
