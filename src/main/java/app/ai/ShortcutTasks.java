/*
 * Registers ActionClose entries that let matched task names either open a plugin or stop a running
 * workflow. registerDefaultTasks adds one plugin entry for action 24 and one stop entry per saved
 * workflow, once per process through a static flag. onWorkflowEvent keeps the stop entries in step
 * with workflow renames and deletions by unregistering by key and re-adding. Stop entries are
 * keyed by the workflow-prefixed name, which is the key the rename path unregisters.
 */
package app.ai;

import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.plugin.PluginBase;

import java.util.List;

import app.action.ActionClose;
import app.action.ActionMatcher;
import app.plugin.action.ActionPlugin;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.workflow.WorkflowPlugin;
import workflow.TaskUtils;
import workflow.WorkflowManager;
import workflow.WorkflowManager2;
import workflow2.Workflow;

public abstract class ShortcutTasks {
    /**
     * Set only after every default entry is added, and nothing resets it, so later calls return at
     * once.
     */
    private static boolean registered = false;

    public static void registerDefaultTasks() {
        if (registered)
            return;

        // The entry uses action 24's key, icon and color, with priority 0 and match level 2.
        addTask(ResourceUtil.getString(R.string.flashlight), ActionPlugin.toActionKey(24), ActionPlugin.getOrCreateAction(24).iconRes, ActionPlugin.getOrCreateAction(24).bgColor, 0, 2);

        // Each non-null workflow becomes a stop entry with priority 1 and match level 0; a null
        // list adds none.
        List<Workflow> workflows = WorkflowManager2.listMatchingWorkflows(null);
        if (workflows != null) {
            for (Workflow workflow : workflows) {
                if (workflow != null)
                    addCustomTask(workflow.name, 1, 0);
            }
        }

        registered = true;
    }

    public static void onWorkflowEvent(int actionCode, TypedMap params) {
        if (params == null)
            return;

        // For 801 both the from and to names are needed: the old prefixed key is dropped and a
        // stop entry is added under the new name. If either name is missing, nothing changes.
        if (actionCode == 801) {
            String name = params.getString("from");
            String newName = params.getString("to");
            if (name != null && newName != null) {
                ActionClose.unregister(WorkflowPlugin.addWorkflowPrefix(name));
                addCustomTask(newName, 1, 0);
            }

        } else if (actionCode == 800) {
            // The Workflow parameter is unregistered as given, without the workflow prefix added.
            String workflowName = params.getString("Workflow");
            ActionClose.unregister(workflowName);
        }
    }

    private static void addTask(String taskName, final String actionName, int iconRes, int color, int priority, int matchLevel) {
        addTaskWithAction(taskName, actionName, iconRes, color, priority, matchLevel, null);
    }

    private static void addTaskWithAction(String taskName, final String actionName, int iconRes, int color, int priority, int matchLevel, TypedMap params) {
        // Executing opens the plugin named by actionName with the captured params and always
        // reports success.
        ActionClose action = new ActionClose(priority, new ActionMatcher(taskName, matchLevel)) {

            @Override
            public boolean execute() {
                FooApp.WebWidgetHelper.openPlugin(actionName, params);
                return true;
            }

        };
        action.setKey(actionName);
        action.setIconRes(iconRes, color);
        ActionClose.register(action);
    }

    private static void addCustomTask(String actionId, int priority, int matchLevel) {
        // The item supplies both the icon and the id used at execution, so it must be non-null for
        // registration to complete.
        PluginBase.PluginItem item = WorkflowPlugin.getWorkflowItem(actionId);

        ActionClose action = new ActionClose(priority, new ActionMatcher(actionId, matchLevel)) {

            @Override
            public boolean execute() {
                // The workflow is looked up again by its stripped id when the entry runs. A
                // workflow deleted since registration yields only a true return, with no toast.
                Workflow workflow = WorkflowManager2.findWorkflow(WorkflowPlugin.stripWorkflowPrefix(item.id));
                if (workflow != null) {
                    // Only a workflow whose task is enabled is cancelled, but the stop toast shows
                    // for any workflow that is found.
                    if (TaskUtils.isTaskEnabled(workflow))
                        WorkflowManager.getInstance().cancelByWorkflowInfo(workflow);
                    ToastUtils.show(ResourceUtil.getString(R.string.custom_task) + ": " + actionId + ResourceUtil.getString(R.string.action_stop), Toast.LENGTH_LONG);
                }
                return true;
            }
        };

        action.setKey(WorkflowPlugin.addWorkflowPrefix(actionId));
        action.setIconRes(item.iconRes, item.bgColor);

        ActionClose.register(action);
    }
}
