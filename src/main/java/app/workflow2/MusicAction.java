/*
 * Performs music commands selected by actionId. Id 0 plays a file by building a FileAction with
 * actionId 1 and passing both arguments to it. Ids 1 to 4 build a WorkflowAction with mapped ids
 * 28 to 31 and pass only the first argument. In every case the controller returns an empty
 * StartNode, and the delegate's node is discarded. The id and both arguments are persisted through
 * a BinaryBundle and remapped when ids change.
 */
package app.workflow2;

import android.graphics.Bitmap;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

import app.config.GestureConfig;
import app.nodes.StartNode;
import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import app.workflow3.Event;
import app.workflow3.EventEntry;
import app.workflow3.ProcessInstance;
import com.galnono.android.StoragePaths;
import workflow.TaskUtils;
import workflow2.WfData;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import workflow3.SettingDefaultItem;
import com.galnono.android.galnono.fvvideoplayer.R;

public class MusicAction extends WorkflowActivity {
    /**
     * This selects the command in createController, and also the label, icon and argument list;
     * ids outside 0 to 4 do nothing.
     */
    public int actionId;
    /**
     * This is shared by all instances and built on the first getItems call with actionId 0.
     */
    private static List items = null;
    /**
     * This starts as the shared default placeholder rather than null, so id 0 passes that
     * placeholder to FileAction until an argument is set.
     */
    public WfData arg = SettingDefaultItem.instance;
    public WfData arg2 = null;

    public MusicAction(int activityId) {
        super(activityId, 13);
    }

    /**
     * Maps ids 1 to 4 onto 28 to 31; for example, 3 becomes 30, while 0 or any other value becomes
     * 0.
     */
    private int toActionId(int id) {
        if (id == 1)
            return 28;
        if (id == 2)
            return 29;
        if (id == 3)
            return 30;
        if (id == 4)
            return 31;
        return 0;
    }

    /**
     * Unknown ids return 0 rather than a drawable resource.
     */
    public static int getIconRes(int id) {
        if (id == 0)
            return R.drawable.home_music;
        if (id == 1)
            return R.drawable.foo_music_forward;
        if (id == 2)
            return R.drawable.foo_music_rewind;
        if (id == 3)
            return R.drawable.foo_music_play;
        if (id == 4)
            return R.drawable.foo_music_stop;
        return 0;
    }

    /**
     * Id 0 joins two resource strings with StoragePaths.separator, ids 1 to 4 reuse the
     * descriptions for 28 to 31, and anything else returns null.
     */
    public static String getLabel(int id) {

        if (id == 0) {
            return ResourceUtil.getString(StringResources.action_play) + StoragePaths.separator + ResourceUtil.getString(StringResources.music_plugin_name);
        }

        if (id == 1)
            return GestureConfig.getDescription(28);
        if (id == 2)
            return GestureConfig.getDescription(29);
        if (id == 3)
            return GestureConfig.getDescription(30);
        if (id == 4)
            return GestureConfig.getDescription(31);
        return null;
    }

    @Override
    public void restore(BinaryBundle bundle) {
        super.restore(bundle);
        // A missing id restores as 0, which selects file playback.
        actionId = (int) bundle.get("wf_music_action_id", 0);
        BinaryBundle argBundle = (BinaryBundle) bundle.get("wf_music_action_arg", null);
        // The argument is replaced only when the bundle holds one, so arg keeps its default
        // placeholder and arg2 stays null.
        if (argBundle != null) {
            arg = WfData.createFromData(argBundle);
        }

        BinaryBundle arg2Bundle = (BinaryBundle) bundle.get("wf_music_action_arg2", null);
        if (arg2Bundle != null) {
            arg2 = WfData.createFromData(arg2Bundle);
        }
    }

    @Override
    public void save(BinaryBundle bundle) {
        super.save(bundle);
        // The id is always written, but each argument gets its own nested bundle only when it is
        // non-null.
        bundle.putInt("wf_music_action_id", actionId);
        if (arg != null) {
            BinaryBundle argBundle = new BinaryBundle();
            arg.storeTo(argBundle);
            bundle.putObject("wf_music_action_arg", argBundle);
        }
        if (arg2 != null) {
            BinaryBundle argBundle = new BinaryBundle();
            arg2.storeTo(argBundle);
            bundle.putObject("wf_music_action_arg2", argBundle);
        }
    }

    @Override
    public void setArg(int argIndex, WfData newArg) {
        if (argIndex == 0) {
            this.arg = newArg;
        } else if (argIndex == 1) {
            this.arg2 = newArg;
        }
    }

    @Override
    public void remapArgs(Workflow task, SparseIntArray idsMap) {

        // On a failed remap the two arguments recover differently: arg goes back to the default
        // placeholder, while arg2 is cleared.
        if (!TaskUtils.remapIds(arg, task, idsMap))
            arg = SettingDefaultItem.instance;
        if (!TaskUtils.remapIds(arg2, task, idsMap))
            arg2 = null;
        super.remapArgs(task, idsMap);
    }

    @Override
    public Thumbnail createCache() {
        // The icon and its theme colour both come from getIconRes(actionId), so an unknown id
        // yields resource 0 here.
        Bitmap defaultBitmap = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(getIconRes(actionId)));


        Thumbnail cache = new Thumbnail(
                getLabel(actionId),
                defaultBitmap, ThemeColorMap.getThemeColor(getIconRes(actionId)));
        // This records the action id in the thumbnail cache.
        cache.y = actionId;
        return cache;
    }

    @Override
    public EventEntry createController(ProcessInstance process, Event runtimeEvent) {
        EventEntry node = new StartNode();
        if (actionId == 0) {
            FileAction fileAction = new FileAction(0);
            fileAction.actionId = 1;
            fileAction.arg1 = arg;
            fileAction.arg2 = arg2;
            // FileAction's returned node is ignored, so no result from playback reaches the next
            // activity.
            fileAction.createController(process, runtimeEvent);
            return node;
        }

        // The two-argument FileAction path does not apply here; only arg is forwarded.
        if (actionId == 1 || actionId == 2 || actionId == 3 || actionId == 4) {
            WorkflowAction action = new WorkflowAction(0);
            action.argument = arg;
            action.actionId = toActionId(actionId);
            action.createController(process, runtimeEvent);
        }
        return node;
    }

    @Override
    public String getLabel() {
        // The label is filled lazily from actionId, so a label that is already set is kept even if
        // actionId changes later.
        if (AndroidUtils.isEmpty(label))
            label = getLabel(actionId);
        return label;
    }

    @Override
    public int getDataType() {
        return 0x0;
    }

    @Override
    public WfData createArg(int argIndex) {
        if (argIndex == 0)
            return arg;
        else if (argIndex == 1)
            return arg2;
        return null;
    }

    @Override
    public List getItems() {
        // Only id 0 exposes editable arguments; every other id returns null.
        if (actionId == 0) {
            if (items == null) {
                items = new ArrayList(2);
                WorkflowActivity.ActivityArg arg = new WorkflowActivity.ActivityArg();
                // The first argument is chosen by the user and defaults to TRUE.
                arg.indices = new int[]{28};
                arg.name = ResourceUtil.getString(StringResources.action_choose) + " " + ResourceUtil.getString(StringResources.music_plugin_name);
                arg.defaultValue = Boolean.TRUE;
                items.add(arg);

                arg = new WorkflowActivity.ActivityArg();
                // The second argument is fixed, hidden and not editable, with a preset path value
                // placed at position 2.
                arg.indices = new int[]{5};
                arg.editable = false;
                arg.showLabel = false;
                arg.fixed = true;
                arg.defaultValue = "/fake.mp3";
                arg.position = 2;
                arg.name = ResourceUtil.getString(StringResources.action_choose) + " " + ResourceUtil.getString(StringResources.app_plugin_name);
                items.add(arg);
            }
            return items;
        }
        return null;
    }
}
