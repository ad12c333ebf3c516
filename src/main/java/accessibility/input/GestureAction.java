package accessibility.input;

import java.util.ArrayList;

import app.util2.BinaryBundle;
import callback.DataCallback;
import com.galnono.android.FooApp;

public class GestureAction extends BaseAction {
    public int[] pathPoints;
    public long gestureTime;

    public boolean doubleClick = false;


    private GestureAction(int actionId) {
        super(actionId);
    }

    /**
     * clicks holds the flat sequence of path values, copied into an int array. gestureTime is
     * passed to dispatchGesture as the duration.
     */
    public static GestureAction create(ArrayList<Integer> clicks, long gestureTime) {
        GestureAction action = new GestureAction(6);
        int[] arrayOfInt = new int[clicks.size()];
        for (int i = 0; i < clicks.size(); i++) {
            arrayOfInt[i] = clicks.get(i).intValue();
        }
        action.pathPoints = arrayOfInt;
        action.gestureTime = gestureTime;
        return action;
    }

    protected static GestureAction fromData(BinaryBundle data) {
        GestureAction action = new GestureAction(6);
        action.load(data);
        return action;
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    /**
     * Keys match save. A bundle without "pathPoints" leaves pathPoints null.
     */
    @Override
    public void load(BinaryBundle data) {
        super.load(data);
        this.gestureTime = (Long) data.get("gestureTime", 0L);
        this.pathPoints = (int[])data.get("pathPoints", null);
        this.doubleClick = (Boolean)data.get("dbClick", false);
    }

    @Override
    public void save(BinaryBundle data) {
        super.save(data);
        data.putIntArray("pathPoints", this.pathPoints);
        data.putLong("gestureTime", this.gestureTime);
        data.putBoolean("dbClick", this.doubleClick);
    }

    /**
     * The gesture is dispatched 300 ms later on the shared handler. Completion is reported by the
     * controller through callback, not by this method.
     */
    public void execute(final DataCallback callback, final ActionController controller) {
        FooApp.mainHandler.postDelayed(new Runnable() {
            public void run() {
                controller.dispatchGesture(GestureAction.this.pathPoints, GestureAction.this.gestureTime, GestureAction.this.doubleClick, callback);
            }
        }, 300L);
    }
}
