/*
 * Shows a message dialog and blocks the running workflow until the dialog is dismissed or 30
 * seconds pass. The text argument, or the process output when no text is set, is resolved and
 * unescaped. The result is handed to a ShowDialogTask posted to the main handler, together with
 * the current signal counter. The controller then waits on that counter and returns an empty
 * StartNode, so the dialog passes no data onward.
 */
package app.workflow2;

import android.graphics.Bitmap;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

import app.nodes.StartNode;
import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import app.workflow3.Event;
import app.workflow3.EventEntry;
import app.workflow3.ProcessInstance;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import workflow.TaskUtils;
import workflow2.Descriptor;
import workflow2.WfData;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import workflow3.SettingDefaultItem;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ToastAction extends WorkflowActivity {
    /**
     * This is built lazily and shared by all instances, so its label is fixed by the resources
     * available on the first call.
     */
    static Descriptor action = null;
    private static List items = null;

    WfData text;

    public ToastAction(int activityId) {
        super(activityId, 3);
        // New instances start with the default placeholder, while restore sets null when no text
        // was stored; both cases fall back to the process output at run time.
        text = SettingDefaultItem.instance;
    }

    public static int getIconRes(int id) {
        return R.drawable.foo_task_layer;
    }

    public static String getLabel(int id) {
        return ResourceUtil.getString(StringResources.message) + StoragePaths.separator +
                ResourceUtil.getString(StringResources.dialog);
    }

    @Override
    public void restore(BinaryBundle bundle) {
        super.restore(bundle);
        BinaryBundle textBundle = (BinaryBundle) bundle.get("wf_toast_text", null);
        if (textBundle != null) {
            text = WfData.createFromData(textBundle);
        } else
            text = null;

    }

    @Override
    public void save(BinaryBundle bundle) {
        super.save(bundle);
        if (text != null) {
            BinaryBundle textBundle = new BinaryBundle();
            text.storeTo(textBundle);
            bundle.putObject("wf_toast_text", textBundle);
        }
    }

    @Override
    public void setArg(int argIndex, WfData newArg) {
        // Every argument index replaces the single text argument.
        text = newArg;
    }

    @Override
    public void remapArgs(Workflow task, SparseIntArray idsMap) {
        // A text whose ids cannot be remapped falls back to the default placeholder.
        if (!TaskUtils.remapIds(text, task, idsMap))
            text = SettingDefaultItem.instance;
        super.remapArgs(task, idsMap);
    }

    public int resolveIconRes() {
        if (iconResId == 0)
            iconResId = getIconRes(0);
        return iconResId;
    }

    @Override
    public Thumbnail createCache() {
        Bitmap defaultBitmap = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(resolveIconRes()));
        Thumbnail cache = new Thumbnail(getLabel(),
                defaultBitmap, ThemeColorMap.getThemeColor(resolveIconRes()));
        return cache;
    }

    @Override
    public EventEntry createController(ProcessInstance process, Event runtimeEvent) {
        Workflow task = TaskUtils.getRootNode(process);
        if (task.logActivity)
            TaskUtils.appendLog(task, "execute: " + getLabel(0));
        // without an explicit text, show the process output
        WfData content = text != null && text.type != -1 ? text : process.getOutput();
        content = TaskUtils.resolveNested(process, content);
        content = TaskUtils.unescapeText(content);
        // The counter is read before posting, so the dismissal signal matches the value awaited
        // below even if the dialog closes quickly.
        int requiredSignalCount = process.getSignalCounter();
        FooApp.mainHandler.post(new ShowDialogTask(this, content, process, requiredSignalCount));
        // The wait is bounded at 30 * 1000 ms, or 30 seconds, so a dialog left open does not block
        // the workflow indefinitely.
        process.awaitSignal(requiredSignalCount, 30 * 1000l);

        if (task.logActivity)
            TaskUtils.appendLog(task, getLabel(0) + " execution end");
        return new StartNode();
    }

    @Override
    public Descriptor getFormat() {
        if (action == null) {
            action = new Descriptor();
            action.label = ResourceUtil.getString(StringResources.action_show) + StoragePaths.separator + ResourceUtil.getString(StringResources.message);
        }
        return action;
    }

    @Override
    public String getLabel() {
        if (AndroidUtils.isEmpty(label))
            label = getLabel(0);

        return label;
    }

    @Override
    public WfData createArg(int argIndex) {
        // Every index returns the same text argument.
        return text;
    }

    @Override
    public List getItems() {
        // A single shared argument, the content, is created on first use.
        if (items == null) {
            items = new ArrayList(1);
            ActivityArg arg = new ActivityArg();
            arg.name = ResourceUtil.getString(StringResources.content);
            items.add(arg);
        }
        return items;
    }

}
