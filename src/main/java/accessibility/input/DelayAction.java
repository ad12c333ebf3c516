package accessibility.input;

import app.util2.BinaryBundle;
import callback.DataCallback;
import com.galnono.android.FooApp;

/**
 * Waits, then reports success. Seconds are stored under "delay" and milliseconds under
 * "delayMilli", and a positive millisecond value takes precedence.
 */
public class DelayAction extends BaseAction {
    private int delaySeconds = 0;
    private int delayMillis = 0;

    public DelayAction(int actionId) {
        super(actionId);
    }

    public static DelayAction create(int delay) {
        DelayAction action = new DelayAction(5);
        action.delayMillis = delay;
        return action;
    }

    static protected DelayAction fromData(BinaryBundle data) {
        DelayAction action = new DelayAction(5);
        action.load(data);
        return action;
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    @Override
    public void load(BinaryBundle data) {
        super.load(data);
        delaySeconds = (Integer) data.get("delay", 0);
        delayMillis = (Integer) data.get("delayMilli", 0);
    }

    @Override
    public void save(BinaryBundle data) {
        super.save(data);
        data.putInt("delay", delaySeconds);
        data.putInt("delayMilli", delayMillis);
    }

    public void execute(final DataCallback callback, ActionController controller) {
        this.controller = controller;
        // For example, delayMillis 0 with delaySeconds 3 gives 3000 ms.
        int delay = delayMillis > 0 ? delayMillis : delaySeconds * 1000;
        // A zero or negative delay still completes asynchronously, so the callback always arrives
        // after execute returns.
        if (delay <= 0) {
            FooApp.mainHandler.post(new Runnable() {
                public void run() {
                    callback.onData(true, null);
                }
            });
            return;
        }

        // Timeout in whole seconds with 5 s of slack: 2500 ms gives 2 + 5 = 7.
        controller.setTimeout(delay / 1000 + 5);
        FooApp.mainHandler.postDelayed(new Runnable() {
            public void run() {
                callback.onData(true, null);
            }
        }, (long) delay);
    }

    public int getDelayMillis() {
        return delayMillis > 0 ? delayMillis : delaySeconds * 1000;
    }

    public void setDelayMillis(int delayMillis) {
        this.delayMillis = delayMillis;
    }
}
