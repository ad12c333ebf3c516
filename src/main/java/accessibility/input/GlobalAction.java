package accessibility.input;

import app.util2.BinaryBundle;
import callback.DataCallback;
import com.galnono.android.FooApp;

/**
 * Runs one global action id through the controller. The id is stored and passed on unchanged.
 */
public class GlobalAction extends BaseAction {
    public int action;
    DataCallback callback = null;

    boolean cancelled = false;

    private GlobalAction(int actionId) {
        super(actionId);
    }

    public static GlobalAction create(int action) {
        GlobalAction globalAction = new GlobalAction(7);
        globalAction.action = action;
        return globalAction;
    }

    static protected GlobalAction fromData(BinaryBundle data) {
        GlobalAction action = new GlobalAction(7);
        action.load(data);
        return action;
    }

    @Override
    public void cancel() {
        // execute resets this flag to false on every run.
        this.cancelled = true;
    }

    @Override
    public void load(BinaryBundle data) {
        super.load(data);
        this.action = (Integer)data.get("action", 0);
    }

    @Override
    public void save(BinaryBundle data) {
        super.save(data);
        data.putInt("action", this.action);
    }

    /**
     * Posted rather than called inline, so performGlobalAction runs on the handler's thread. The
     * fields are read when the runnable runs.
     */
    public void execute(final DataCallback callback, ActionController controller) {
        this.callback = callback;
        this.cancelled = false;
        this.controller = controller;
        FooApp.mainHandler.post(new Runnable() {
            public void run() {
                GlobalAction.this.controller.performGlobalAction(GlobalAction.this.action, GlobalAction.this.callback);
            }
        });
    }
}
