/*
 * Runs one numbered action, chosen by actionId, as a workflow step with up to two data arguments.
 * save and restore write actionId and both arguments to a BinaryBundle and read them back, and
 * remapArgs rewrites argument ids when the step is moved into another workflow. createController
 * first resolves both arguments to strings. For actions 19 and 10 it then blocks on a permission
 * request, and for action 50 it shows a volume panel and returns. Otherwise it passes the action
 * to a helper and blocks on the process signal counter until the helper's callback puts the result
 * into the returned start node. getItems, createArg and getChildren describe the inputs and
 * children that the step exposes.
 */
package app.workflow2;

import app.util2.AndroidVersion;
import android.os.Build;
import android.util.SparseIntArray;
import android.widget.Toast;

import callback.DataCallback;

import java.util.ArrayList;
import java.util.List;

import accessibility.input.ActionList;
import accessibility.input.ActionSetManager;
import app.config.GestureConfig;
import app.items.ShortcutItem;
import app.nodes.StartNode;
import app.permission2.PermissionManager;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.BinaryBundle;
import app.util2.DeviceUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import app.util2.ToastUtils;
import app.workflow3.Event;
import app.workflow3.EventEntry;
import app.workflow3.ProcessInstance;
import workflow.TaskUtils;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import workflow2.WfData;
import workflow3.LongValue;
import workflow3.SettingDefaultItem;
import workflow3.Text;
import com.galnono.android.galnono.fvvideoplayer.R;

public class WorkflowAction extends WorkflowActivity {
    /**
     * One ShortcutItem reused by every getIconResId call, and each call overwrites its action
     * before reading the icon.
     */
    private static ShortcutItem sharedState = new ShortcutItem();
    /**
     * Input lists are built on the first getItems call and then shared by all instances.
     */
    private static List defaultChoices;
    private static List extendedChoices;
    /**
     * SettingDefaultItem.instance marks an unset first argument, and createArg and remapArgs
     * compare against it. An unset dataArgument is null instead.
     */
    public WfData argument = SettingDefaultItem.instance;
    public WfData dataArgument = null;
    public int actionId = 0;
    private static List volumeChoices;

    public WorkflowAction(int id) {
        super(id, 11);
    }

    /**
     * Sets the action on the shared item both directly and through setAction, then returns
     * whatever iconResId the item holds afterwards.
     */
    public static int getIconResId(int action) {
        sharedState.action = action;
        sharedState.setAction(action);
        return sharedState.iconResId;
    }

    public static String getActionName(int i) {
        return GestureConfig.getDescription(i);
    }

    @Override
    public void save(BinaryBundle bundle) {
        super.save(bundle);
        bundle.putInt("wf_actions_id", actionId);
        if (argument != null) {
            BinaryBundle bb = new BinaryBundle();
            argument.storeTo(bb);
            bundle.putObject("wf_actions_arg", bb);
        }

        if (dataArgument != null) {
            BinaryBundle bb = new BinaryBundle();
            dataArgument.storeTo(bb);
            bundle.putObject("wf_actions_data_arg", bb);
        }

    }

    @Override
    public void restore(BinaryBundle bundle) {
        super.restore(bundle);
        // A missing id falls back to action 0.
        actionId = (Integer) bundle.get("wf_actions_id", 0);
        BinaryBundle bb = (BinaryBundle) bundle.get("wf_actions_arg", null);
        // When the key is absent, argument keeps its current value, which is the default marker on
        // a fresh instance, rather than becoming null.
        if (bb != null) {
            argument = WfData.createFromData(bb);
        }

        BinaryBundle dataBB = (BinaryBundle) bundle.get("wf_actions_data_arg", null);
        if (dataBB != null) {
            dataArgument = WfData.createFromData(dataBB);
        }

    }

    @Override
    public void setArg(int index, WfData arg) {
        if (index == 0)
            argument = arg;
        else if (index == 1) {
            dataArgument = arg;
        }
    }

    @Override
    public void remapArgs(Workflow root, SparseIntArray idMap) {
        // If remapping fails, the main argument falls back to the default marker while the data
        // argument is cleared. The base class remaps after both.
        if (!TaskUtils.remapIds(argument, root, idMap)) {
            argument = SettingDefaultItem.instance;
        }

        if (!TaskUtils.remapIds(dataArgument, root, idMap)) {
            dataArgument = null;
        }

        super.remapArgs(root, idMap);
    }

    @Override
    public Thumbnail createCache() {
        ShortcutItem item = new ShortcutItem();
        item.action = actionId;
        item.getSortOrder();
        if (item.action == 20) {
            item.iconResId = R.drawable.foo_action;
            item.iconId = ThemeColorMap.getThemeColor(item.iconResId);
            item.title = ResourceUtil.getString(StringResources.record_action);
        }
        return new Thumbnail(item.getTitle(), item.getBitmap(), item.getSortOrder());
    }

    @Override
    public EventEntry createController(final ProcessInstance process, Event event) {
        // The same start node is returned on every path. Only the helper callback sets its
        // payload, so permission denials and action 50 return it empty.
        EventEntry startNode = new StartNode();
        Workflow root = TaskUtils.getRootNode(process);
        try {
            String arg = null;
            if (argument != null) {
                WfData argD = WfData.resolve(process, argument);
                if (argD != null) {
                    // A Text value contributes its raw text and any other value contributes its
                    // name. An argument that resolves to null leaves the string null.
                    if (argD instanceof Text)
                        arg = ((Text) argD).text;
                    else
                        arg = argD.getName();
                }
            }

            String dataArg = null;
            if (dataArgument != null) {
                WfData dataArgD = WfData.resolve(process, dataArgument);
                if (dataArgD != null) {
                    if (dataArgD instanceof Text)
                        dataArg = ((Text) dataArgD).text;
                    else
                        dataArg = dataArgD.getName();
                }
            }

            if (root.logActivity)
                TaskUtils.appendLog(root, "execute: " + getActionName(actionId));

            if (actionId == 19) {
                // The one-element array lets the anonymous callback hand its result back. The
                // counter is read before the request so the callback signals the same value that
                // awaitSignal waits on.
                final boolean[] pass = new boolean[1];
                final int counter = process.getSignalCounter();
                PermissionManager.getInstance().requestPermission(5, process.getDefinition().name, null, new PermissionManager.ResultCallback2() {
                    @Override
                    public void onResult(boolean result) {
                        pass[0] = result;
                        process.signal(counter);
                    }
                });

                if (root.logActivity)
                    TaskUtils.appendLog(root, "waiting for notification permission check");

                // pass[0] is read only after this returns, once the callback has signalled.
                process.awaitSignal(counter, -1L);

                if (root.logActivity)
                    TaskUtils.appendLog(root, "notification permission check result:" + pass[0] );

                // When permission 5 is denied, the action is skipped.
                if (!pass[0])
                    return startNode;
            } else if (actionId == 10) {
                final boolean[] pass = new boolean[1];
                final int counter = process.getSignalCounter();
                PermissionManager.getInstance().requestPermission(4, process.getDefinition().name, null, new PermissionManager.ResultCallback2() {
                    @Override
                    public void onResult(boolean result) {
                        pass[0] = result;
                        process.signal(counter);
                        // When permission is denied and DeviceUtils.isMiui is true, the callback
                        // also shows a long toast naming the device admin permission that locking
                        // needs.
                        if (!result && DeviceUtils.isMiui())
                            ToastUtils.show(ResourceUtil.getFormattedString(StringResources.perms_need_hint, ResourceUtil.getString(StringResources.action_lock)) + ": " + ResourceUtil.getString(StringResources.device_admin), Toast.LENGTH_LONG);
                    }
                });

                if (root.logActivity)
                    TaskUtils.appendLog(root, "waiting for device admin permission check");

                process.awaitSignal(counter, -1L);
                if (root.logActivity)
                    TaskUtils.appendLog(root, "device admin permission check result:" + pass[0]);
                // When permission 4 is denied, the action is skipped.
                if (!pass[0])
                    return startNode;
            } else if (actionId == 50) {
                // Shows the volume panel of the audio stream the argument carries, or of stream 3 (music) when it resolves to nothing
                WfData wfData = TaskUtils.resolveData(process, argument, false);
                // Only a LongValue whose type3 is 1 supplies the stream. Any other non-null value
                // shows nothing. Action 50 never reaches the shared execute call.
                if (wfData instanceof LongValue && ((LongValue) wfData).type3 == 1) {
                    com.galnono.android.ErrorReporter.showError((int)((LongValue) wfData).value);
                } else if (wfData == null) {
                    com.galnono.android.ErrorReporter.showError(3);
                }
                return startNode;
            }

            // A fresh counter is taken for the execute call, separate from any permission wait
            // above.
            final int counter = process.getSignalCounter();
            if (root.logActivity)
                TaskUtils.appendLog(root, "param:" + arg + ", data:" + dataArg);

            // Passes actionId and both resolved strings to the helper. The callback signals in
            // every case but stores the value as the payload only when it is a WfData.
            com.galnono.android.FooApp.WebWidgetHelper.showError(actionId, arg, dataArg, new DataCallback() {
                @Override
                public void onData(Object key, Object value) {
                    if (value != null && value instanceof WfData) {
                        startNode.payload = (WfData) value;
                    }
                    process.signal(counter);
                }
            });

            if (root.logActivity)
                TaskUtils.appendLog(root, "waiting for execution end");
            process.awaitSignal(counter, -1L);

        } finally {
            // Runs even when an early return or an exception leaves the method, so every run logs
            // its end and payload name.
            if (root.logActivity)
                TaskUtils.appendLog(root, getActionName(actionId) + " execution end, return:" + (startNode.payload != null?startNode.payload.getName():"null"));
        }
        return startNode;
    }

    @Override
    public String getLabel() {
        // An empty label is replaced by the action's description and kept in label for later
        // calls.
        if (AndroidUtils.isEmpty(label))
            label = getActionName(actionId);
        return label;
    }

    @Override
    public int getDataType() {
        // Actions 15 to 18 report data type 8, and all others report 0.
        return (actionId == 15 || actionId == 16 || actionId == 17 || actionId == 18
        ) ? 8 : 0;
    }

    @Override
    public List getChildren() {
        // Action 10 lists child 4 below Android P, and action 19 lists child 5 from API 18 up.
        // These match the permission codes that createController requests for those actions. Every
        // other case returns null.
        if (actionId == 10 && AndroidVersion.getSdkInt() < Build.VERSION_CODES.P) {
            List children = new ArrayList();
            children.add(4);
            return children;
        } else if (actionId == 19 && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            List children = new ArrayList();
            children.add(5);
            return children;
        }
        return null;
    }

    @Override
    public WfData createArg(int index) {
        if (index == 0) {
            // For action 50 the default marker counts as no argument, so null is returned instead.
            if (argument == SettingDefaultItem.instance && actionId == 50)
                return null;
            return argument;
        } else if (index == 1)
            return dataArgument;
        return null;
    }

    @Override
    public List getItems() {
        if (actionId == 20) {

            // A text argument naming an existing action set also gets a text input
            boolean specificIcon = false;
            // The text is matched against file action set names ignoring case, and the loop stops
            // at the first match.
            if (argument instanceof Text) {
                List<ActionList> sets = ActionSetManager.getFileActionSets();
                if (sets != null) {
                    for (ActionList set : sets) {
                        if (set.name.equalsIgnoreCase(((Text) argument).text)) {
                            specificIcon = true;
                            break;
                        }
                    }
                }
            }

            if (defaultChoices == null) {
                defaultChoices = new ArrayList(1);
                ActivityArg choice = new ActivityArg();
                choice.indices = new int[]{7};
                choice.name = ResourceUtil.getString(StringResources.record_action);
                defaultChoices.add(choice);
            }

            ActivityArg choice = (ActivityArg) defaultChoices.get(0);

            // Without a matching set, only the single input with index 7 is offered.
            if (!specificIcon)
                return defaultChoices;

            // The first entry reuses the same ActivityArg object as defaultChoices, followed by a
            // text input with index 1.
            if (extendedChoices == null) {
                extendedChoices = new ArrayList(2);
                extendedChoices.add(choice);

                choice = new ActivityArg();
                choice.indices = new int[]{1};
                choice.name = ResourceUtil.getString(StringResources.txt);
                extendedChoices.add(choice);

            }
            return extendedChoices;

        } else if (actionId == 50) {
            // Builds one input with index 2 at position 1 that is not editable and hides its
            // label. Its name joins three resource strings with StoragePaths.separator.
            if (volumeChoices == null) {
                volumeChoices = new ArrayList(1);
                ActivityArg choice = new ActivityArg();
                choice.indices = new int[]{2};
                choice.position = 1;
                choice.editable = false;
                choice.showLabel = false;
                choice.name = ResourceUtil.getString(StringResources.action_choose) + com.galnono.android.StoragePaths.separator +
                        ResourceUtil.getString(StringResources.audio_volume) + com.galnono.android.StoragePaths.separator + ResourceUtil.getString(StringResources.type);
                volumeChoices.add(choice);
            }
            return volumeChoices;
        }
        // All other actions offer no inputs.
        return null;
    }


}
