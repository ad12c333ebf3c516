package accessibility.input;

import app.util2.BinaryBundle;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import callback.DataCallback;
import com.galnono.android.FooApp;

/**
 * keyType 0 is home, 1 is back and 2 is recents. Any other value performs nothing but still
 * reports success after 200 ms.
 */
public class KeyAction extends BaseAction {
    public int keyType;


    private KeyAction(int actionId) {
        super(actionId);
    }

    public static KeyAction create(int key) {
        KeyAction action = new KeyAction(3);
        action.keyType = key;
        return action;
    }

    static protected KeyAction fromData(BinaryBundle data) {
        KeyAction action = new KeyAction(3);
        action.load(data);
        return action;
    }

    /**
     * Returns null for keys other than 0, 1 and 2.
     */
    public static String keyLabel(int key) {
        if (key == 0) {
            return ResourceUtil.getString(StringResources.action_home);
        } else if (key == 1) {
            return ResourceUtil.getString(StringResources.action_back);
        } else if (key == 2) {
            return ResourceUtil.getString(StringResources.gesture_recent_desc);
        }
        return null;
    }

    @Override
    public void load(BinaryBundle data) {
        super.load(data);
        this.keyType = (Integer) data.get("keyType", 0);
    }

    @Override
    public void save(BinaryBundle data) {
        super.save(data);
        data.putInt("keyType", this.keyType);
    }

    public void execute(final DataCallback callback, ActionController controller) {
        try {
            this.controller = controller;
            if (this.keyType == 0) {
                controller.performHome();
            } else if (this.keyType == 1) {
                controller.performBack();
            } else if (this.keyType == 2) {
                controller.performRecents();
            }
            // Success is reported 200 ms later whatever the perform* call returned. Only a thrown
            // error reports false.
            FooApp.mainHandler.postDelayed(new Runnable() {
                public void run() {
                    callback.onData(true, null);
                }
            }, 200L);
        } catch (Throwable t) {
            callback.onData(false, null);
        }
    }
}
