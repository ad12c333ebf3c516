package accessibility.input;

import java.util.ArrayList;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.ResourceUtil;
import app.util2.StringResources;

/**
 * Ordered list of actions persisted as "name", "number", "version" and an "actions" array holding
 * one bundle per action.
 */
public class ActionList {
    public ArrayList<BaseAction> actions;
    public String name;
    public int version = 1;

    public static ActionList fromData(BinaryBundle data) {
        ActionList actions2 = new ActionList();
        actions2.load(data);
        return actions2;
    }

    public void addAction(BaseAction action) {
        if (this.actions == null) {
            this.actions = new ArrayList<>();
        }
        this.actions.add(action);
    }

    public String describeAction(int i) {
        String taskDes;
        String taskDes2;
        // An out-of-range index or a null list gives "".
        if (this.actions == null || i < 0 || i >= this.actions.size()) {
            return "";
        }
        BaseAction action = this.actions.get(i);
        if (action instanceof StartAppAction) {
            // Numbering is 1-based for display.
            return (i + 1) + ". " + ResourceUtil.getString(StringResources.action_open) + " " + ((StartAppAction) action).label;
        } else if (action instanceof ScrollClickTask) {
            ScrollClickTask clickTask = (ScrollClickTask) action;
            taskDes = clickTask.nodeText;
            if (AndroidUtils.isEmpty(taskDes)) {
                // Fallback order is node text, then "! " plus the first content text, then the
                // recorded bounds.
                taskDes = clickTask.contentTexts == null ? null : "! " + clickTask.contentTexts[0];
            }
            if (AndroidUtils.isEmpty(taskDes)) {
                taskDes = "(" + clickTask.boundsLeft + "," + clickTask.boundsTop + " - " + clickTask.boundsRight + "," + clickTask.boundsBottom + ")";
            }
            return (i + 1) + ". " + ResourceUtil.getString(StringResources.action_click) + " " + taskDes;
        } else if (action instanceof ScrollInputAction) {
            String taskDes3 = ((ScrollInputAction) action).nodeText;
            StringBuilder sb = new StringBuilder();
            sb.append(i + 1);
            sb.append(". ");
            sb.append(ResourceUtil.getString(StringResources.action_input));
            if (AndroidUtils.isEmpty(taskDes3)) {
                taskDes2 = "";
            } else {
                taskDes2 = " " + taskDes3;
            }
            sb.append(taskDes2);
            return sb.toString();
        } else if (action instanceof DelayAction) {
            String taskDes4 = ResourceUtil.getString(StringResources.task_action_wait) + " " + ((DelayAction) action).getDelayMillis() + " " + ResourceUtil.getString(StringResources.time_unit_milliseconds);
            return (i + 1) + ". " + taskDes4;
        } else if (!(action instanceof GestureAction)) {
            return "";
        } else {
            return (i + 1) + ". " + ResourceUtil.getString(StringResources.custom_gesture);
        }
    }

    /**
     * "number" decides how many entries are read, and with 0 the list stays null rather than
     * empty. version defaults to -1 when absent and is copied into every action.
     */
    public void load(BinaryBundle data) {
        this.name = (String)data.get("name", null);
        int number = (Integer)data.get("number", 0);
        this.version = (Integer)data.get("version", -1);
        if (number != 0) {
            this.actions = new ArrayList<>();
            BinaryBundle[] objects = (BinaryBundle[])data.get("actions", null);
            // Reads at most number bundles. A missing array leaves an empty list.
            for (int i = 0; objects != null && i < number; i++) {
                BaseAction action = BaseAction.createAction(objects[i]);
                action.version = this.version;
                this.actions.add(action);
            }
        }
    }

    /**
     * With no actions only the name is written, so load later sees number 0 and version -1.
     */
    public void save(BinaryBundle data) {
        data.putString("name", this.name);
        if (this.actions != null && this.actions.size() != 0) {
            data.putInt("number", this.actions.size());
            BinaryBundle[] objects = new BinaryBundle[this.actions.size()];
            for (int i = 0; i < this.actions.size(); i++) {
                objects[i] = new BinaryBundle();
                this.actions.get(i).save(objects[i]);
            }
            data.putObjectArray("actions", objects);
            // Always writes 1, whatever the version field holds.
            data.putInt("version", 1);
        }
    }

    public void setName(String name2) {
        this.name = name2;
    }
}
