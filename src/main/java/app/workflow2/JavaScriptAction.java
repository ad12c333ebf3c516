/*
 * Runs a stored script asynchronously and holds the workflow process until the script reports
 * back. On the first call, no wait state exists yet, so it stores one that listens for event type
 * 39 tagged with the process definition name, and starts the script. The script's callback
 * dispatches that same event, carrying the result as override data. On the next call, the matching
 * event clears the wait state and returns a StartNode whose payload is the result. Any other event
 * keeps the process listening.
 */
package app.workflow2;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.agent.JsExecutor;
import app.nodes.ListNode;
import app.nodes.StartNode;
import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.ToastUtils;
import app.workflow3.Event;
import app.workflow3.EventEntry;
import app.workflow3.EventListener;
import app.workflow3.ProcessInstance;
import workflow.WorkflowManager;
import workflow2.WfData;
import workflow2.WorkflowActivity;
import workflow3.Text;

public class JavaScriptAction extends WorkflowActivity {

    /**
     * Only argument 0 can set this; a restored bundle rebuilds it from the stored code string.
     */
    Text script = null;
    String userInput = null;

    public JavaScriptAction(int activityId) {
        super(activityId, 26);
    }

    public static String typeName(int type) {
        return "JavaScript";
    }

    @Override
    public void restore(BinaryBundle bundle) {
        super.restore(bundle);
        // Both values fall back to null when their keys are absent, and script then stays null.
        userInput = (String) bundle.get("wf_quickjs_user_input", null);
        String code = (String) bundle.get("wf_quickjs_code", null);
        if (code != null)
            script = new Text(code);
    }

    @Override
    public void save(BinaryBundle bundle) {
        super.save(bundle);
        // The user input is written only together with the code, so input without a script is not
        // persisted.
        if (script != null) {
            bundle.putString("wf_quickjs_code", script.text);
            bundle.putString("wf_quickjs_user_input", userInput);
        }
    }

    @Override
    public void setArg(int argIndex, WfData newArg) {

        // Any other index, or a non-Text value, is ignored and the current script is kept.
        if (argIndex == 0 && newArg instanceof Text) {
            script = (Text) newArg;
        }
    }

    public String getCode() {
        return script != null ? script.text : null;
    }

    public String getUserInput() {
        return userInput;
    }

    /**
     * An existing Text is changed in place, so any holder of the same Text object sees the new
     * code.
     */
    public void setCode(String code) {
        if (script == null) {
            script = new Text(code);
        } else {
            script.text = code;
        }
    }

    public void setUserInput(String input) {
        this.userInput = input;
    }

    @Override
    protected WorkflowActivity.Thumbnail createCache() {
        return null;
    }

    @Override
    public EventEntry createController(ProcessInstance process, Event runtimeEvent) {
        // The state stored by the first run marks the difference between starting the script and
        // waiting for its result.
        WaitActivity.WaitState state = (WaitActivity.WaitState) process.getState(this);
        if (state == null) {
            // first run: start the script and wait for its finish event
            String taskId = process.getDefinition().name;
            JsExecutor executor = JsExecutor.get(taskId);
            // The listener carries the task id, which lets the finish event be matched back to
            // this process by definition name.
            EventListener listener = new EventListener(39, 0, 0);
            listener.setData(new Text(taskId));
            state = new WaitActivity.WaitState();
            state.listenerStates = new ArrayList<>();
            state.listenerStates.add(listener);
            state.stateId = activityId;
            state.waitForEvent = true;
            // Runs when the wait ends, so a process that stops waiting also interrupts the running
            // script.
            state.finishCallback = new Runnable() {
                @Override
                public void run() {
                    executor.interrupt();
                }
            };
            // The state must be stored before evaluation starts, because the callback's event may
            // arrive and be matched against it.
            process.putState(this, state);

            // A null script runs as an empty string, so the finish event is still dispatched.
            executor.evaluateAsync(script != null ? script.text : "", true, (success, result) -> {
                // After an interrupt, the result is treated as a hint message and shown only if it
                // is non-empty.
                if (executor.isInterrupted()) {
                    String hint = (String) result;
                    if (!AndroidUtils.isEmpty(hint)) {
                        ToastUtils.show(hint, Toast.LENGTH_LONG);
                    }
                }
                // The executor is reset before the event goes out, whether or not the run was
                // interrupted.
                JsExecutor.reset(executor);
                // The event data holds the task id for matching, and the override data holds the
                // script's result text.
                Event finishEvent = new Event(39, new Text(taskId));
                finishEvent.overrideData = new Text((String) result);
                WorkflowManager.getInstance().dispatchEvent(finishEvent);
            });

        } else if (runtimeEvent.type == 39) {
            // Both fields must be Text; otherwise the event falls through to the listener list
            // below.
            if (runtimeEvent.data instanceof Text && runtimeEvent.overrideData instanceof Text) {
                String id = ((Text) runtimeEvent.data).text;
                // The match ignores case, so an id that differs from the definition name only in
                // letter case still completes this activity.
                if (process.getDefinition().name.equalsIgnoreCase(id)) {
                    process.putState(this, null); //reset activity state
                    EventEntry node = new StartNode();
                    // The result becomes the node's payload for the next activity and is also
                    // shown as a toast when non-empty.
                    node.payload = runtimeEvent.overrideData;
                    if (node.payload instanceof Text) {
                        String hint = ((Text) node.payload).text;
                        if (!AndroidUtils.isEmpty(hint)) {
                            ToastUtils.show(hint, Toast.LENGTH_LONG);
                        }
                    }
                    return node;
                }
            }
        }

        // This is reached when the wait state exists but the event is not this script's finish, so
        // the process keeps waiting on the same listeners.
        return new ListNode(state.listenerStates);
    }

    @Override
    public String getLabel() {
        return JavaScriptAction.typeName(0);
    }

    @Override
    public int getDataType() {
        return 0x1;
    }

    @Override
    public WfData createArg(int argIndex) {
        switch (argIndex) {
            case 0:
                // This returns the live script object, so a caller who edits it changes this
                // action's code.
                return script;
            default:
                return null;
        }
    }

    @Override
    public List getItems() {
        return Collections.EMPTY_LIST;
    }

}
