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
        // Shows the action count, or 0 when the list or its actions are missing.
        return (actionSet != null && actionSet.actions != null ? actionSet.actions.size() : 0) + " " + ResourceUtil.getString(StringResources.action);
    }

    @Override
    public void loadFrom(BinaryBundle bundle) {
        super.loadFrom(bundle);
        BinaryBundle bundle1 = (BinaryBundle) bundle.get("wf_data_screen_input_actionset", null);
        if (bundle1 != null)
            actionSet = ActionList.fromData(bundle1);
    }

    @Override
    public void storeTo(BinaryBundle bundle) {
        super.storeTo(bundle);
        BinaryBundle bundle1 = new BinaryBundle();
        // Nothing is written when actionSet is null, so loading that bundle leaves actionSet as it
        // was.
        if (actionSet != null) {
            actionSet.save(bundle1);
            bundle.putObject("wf_data_screen_input_actionset", bundle1);
        }
    }
}
