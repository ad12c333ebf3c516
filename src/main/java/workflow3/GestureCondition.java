/*
 * Stores a recorded gesture of type 23 together with the screen width and height it was recorded
 * at. The gesture saves its own fields into the same bundle as the base data, and loadFrom
 * rebuilds it from that bundle through BaseAction.createAction.
 */
package workflow3;

import accessibility.input.BaseAction;
import accessibility.input.GestureAction;
import app.util2.BinaryBundle;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import workflow2.WfData;

public class GestureCondition extends WfData {
    public int screenWidth;
    public int screenHeight;
    public GestureAction gesture;

    public GestureCondition() {
        super(23);
    }

    @Override
    public String getName() {
        return ResourceUtil.getString(StringResources.custom_gesture);
    }

    @Override
    public void loadFrom(BinaryBundle bundle) {
        super.loadFrom(bundle);
        BaseAction action = BaseAction.createAction(bundle);
        // If the bundle holds no gesture action, the field keeps its previous value, which is null
        // for a new object.
        if (action instanceof GestureAction)
            gesture = (GestureAction) action;

        screenWidth = (int) bundle.get("wf_data_gesture_screen_w", 0);
        screenHeight = (int) bundle.get("wf_data_gesture_screen_h", 0);
    }

    @Override
    public void storeTo(BinaryBundle bundle) {
        super.storeTo(bundle);
        if (gesture != null)
            gesture.save(bundle);

        bundle.putInt("wf_data_gesture_screen_w", screenWidth);
        bundle.putInt("wf_data_gesture_screen_h", screenHeight);
    }
}
