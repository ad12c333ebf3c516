package app.workflow;

import android.view.ViewGroup;

import app.view.ExitListener;

import com.galnono.android.modules.autotask.AutoTaskItemPlugin;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginContent;

import java.util.ArrayList;

import app.util2.ThemeColorMap;
import app.util2.TypedMap;

import workflow.WorkflowManager2;

import workflow2.Workflow;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Wraps one named workflow as a plugin. A static list shared by all instances holds one PluginItem
 * per workflow, keyed by "Workflow____" plus the name. getWorkflowItem finds or creates that item
 * and recomputes whether it is unavailable. renameWorkflow rewrites the id and label in place. The
 * plugin's view is an AutoTaskItemPlugin for the workflow name.
 */
public class WorkflowPlugin extends PluginBase {
    ExitListener listener;
    /**
     * Shared by all instances; it grows by one entry for each name not seen before, and nothing
     * here removes entries.
     */
    private static ArrayList workflowItems = new ArrayList();

    private String workflowName;

    public WorkflowPlugin(String workflowName) {
        this.workflowName = workflowName;
    }

    public static PluginItem getWorkflowItem(String workflow) {
        String id = addWorkflowPrefix(workflow);
        for (int i = 0; i < workflowItems.size(); i++) {
            if (((PluginItem) workflowItems.get(i)).id.equals(id)) {
                Workflow w = WorkflowManager2.findWorkflow(stripWorkflowPrefix(id));
                if (w != null) {
                    ((PluginItem) workflowItems.get(i)).unavailable = w.hasMimeTypes() ? false : true;
                }
                return (PluginItem) workflowItems.get(i);
            }
        }
        PluginItem item = new PluginItem();
        // New items start hidden, not pinned on top and not touchable, with the assignment icon
        // and its theme color.
        item.hidden = true;
        item.pinnedOnTop = false;
        item.iconRes = R.drawable.home_assignment;
        item.bgColor = ThemeColorMap.getThemeColor(item.iconRes);
        item.id = id;
        item.label = workflow;
        item.touchable = false;
        Workflow w = WorkflowManager2.findWorkflow(stripWorkflowPrefix(id));
        if (w != null) {
            item.unavailable = w.hasMimeTypes() ? false : true;
        }
        workflowItems.add(item);
        return item;
    }

    public static final boolean isWorkflowKey(String key) {
        return key.startsWith("Workflow____");
    }

    public static final String stripWorkflowPrefix(String key) {
        // 12 is the length of "Workflow____"; for example, "Workflow____Backup" gives "Backup".
        // Callers should check isWorkflowKey first.
        return key.substring(12);
    }

    public static final String addWorkflowPrefix(String key) {
        return "Workflow____" + key;
    }

    public static void renameWorkflow(String oldName, String newName) {
        // Finds the item by its old name, creating it if absent, then moves it to the new id and
        // label. Afterwards getWorkflowItem(newName) returns this same item.
        PluginItem pitem = getWorkflowItem(oldName);
        pitem.id = addWorkflowPrefix(newName);
        pitem.label = newName;
        pitem.renamePlugin(addWorkflowPrefix(oldName), pitem.id);
    }

    @Override
    public void setExitListener(ExitListener l) {
        listener = l;
    }

    @Override
    public int openWithArgs(TypedMap m) {
        // Returns 0 without reading the arguments.
        return 0;
    }

    @Override
    public PluginContent createPluginView(ViewGroup parent) {
        return new AutoTaskItemPlugin(parent, workflowName);
    }

    @Override
    public ExitListener getExitListener() {
        return listener;
    }

    @Override
    public PluginItem getItemInfo() {
        return getWorkflowItem(workflowName);
    }
}
