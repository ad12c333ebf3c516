/*
 * Base for per-activity runtime state: an id that is saved to and restored from a bundle, plus an
 * unsaved callback that finish() runs if it is set.
 */
package app.workflow3;

import app.util2.BinaryBundle;

public abstract class ActivityState {
    public int stateId;

    //this is not persisted
    public Runnable finishCallback = null;

    public ActivityState() {
    }

    public void finish() {
        if (finishCallback != null) {
            finishCallback.run();
        }
    }

    public void load(BinaryBundle bundle) {
        stateId = (Integer)bundle.get("wf_activity_state_id", 0);
    }

    public void save(BinaryBundle bundle) {
        bundle.putInt("wf_activity_state_id", stateId);
    }

}
