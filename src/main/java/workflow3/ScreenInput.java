/*
 * Workflow data that holds an ActionList, persisted as a nested bundle, and shows the number of
 * actions as its name.
 */
package workflow3;

import accessibility.input.ActionList;
import app.util2.BinaryBundle;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import workflow2.WfData;

public class ScreenInput extends WfData {
    public ActionList actionSet;

    public ScreenInput() {
        super(18);
    }

    @Override
    public String getName() {
        // With no list or no actions the count shown is 0.
        return (actionSet != null && actionSet.actions != null ? actionSet.actions.size() : 0) + " " + ResourceUtil.getString(StringResources.action);
    }

    @Override
    public void loadFrom(BinaryBundle bundle) {
        super.loadFrom(bundle);
        BinaryBundle actionSetBundle = (BinaryBundle) bundle.get("wf_data_screen_input_actionset", null);
        // A missing nested bundle leaves actionSet unchanged.
        if (actionSetBundle != null)
            actionSet = ActionList.fromData(actionSetBundle);
    }

    @Override
    public void storeTo(BinaryBundle bundle) {
        super.storeTo(bundle);
        BinaryBundle actionSetBundle = new BinaryBundle();
        if (actionSet != null) {
            actionSet.save(actionSetBundle);
            bundle.putObject("wf_data_screen_input_actionset", actionSetBundle);
        }
    }
}
