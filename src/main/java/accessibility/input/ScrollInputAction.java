package accessibility.input;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import callback.DataCallback;
import com.galnono.android.FooApp;

/**
 * A recorded text input (id 4): the text typed into an edit field. On replay the field is found
 * again by class and size near the recorded bounds and its text is set, retrying every 500 ms up
 * to 10 times.
 */
public class ScrollInputAction extends BaseAction {
    public String targetPkg;
    public String targetActivity;
    public String className;
    public String nodeText;
    public int boundsLeft, boundsTop, boundsRight, boundsBottom;
    public int screenWidth, screenHeight;
    public long timeStamp;

    boolean cancelled = false;

    private ScrollInputAction(int actionId) {
        super(actionId);
    }

    /** Records the text of the edited node; null without a node. */
    public static ScrollInputAction create(String pkg, String activity, AccessibilityEvent event, Rect bounds, ViewNode eventNode, AccessibilityNodeInfo node) {
        if (node == null || bounds == null) {
            return null;
        }
        ScrollInputAction action = new ScrollInputAction(4);
        action.targetPkg = pkg;
        action.targetActivity = activity;
        action.className = node.getClassName() == null ? null : node.getClassName().toString();
        action.nodeText = node.getText() == null ? null : node.getText().toString();
        action.boundsLeft = bounds.left;
        action.boundsTop = bounds.top;
        action.boundsRight = bounds.right;
        action.boundsBottom = bounds.bottom;
        Point size = AndroidUtils.getRealScreenSize(FooApp.context);
        action.screenWidth = size.x;
        action.screenHeight = size.y;
        action.timeStamp = System.currentTimeMillis();
        return action;
    }

    static protected ScrollInputAction fromData(BinaryBundle data) {
        ScrollInputAction action = new ScrollInputAction(4);
        action.load(data);
        return action;
    }

    public String describe() {
        return this.nodeText;
    }

    @Override
    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public void load(BinaryBundle data) {
        super.load(data);
        this.targetPkg = (String) data.get("pkg", null);
        this.targetActivity = (String) data.get("activity", null);
        this.className = (String) data.get("class", null);
        this.nodeText = (String) data.get("text", null);
        int[] b = (int[]) data.get("bounds", null);
        if (b != null && b.length == 6) {
            this.boundsLeft = b[0];
            this.boundsTop = b[1];
            this.boundsRight = b[2];
            this.boundsBottom = b[3];
            this.screenWidth = b[4];
            this.screenHeight = b[5];
        }
        this.screenId = (Integer) data.get("density", this.screenId);
    }

    @Override
    public void save(BinaryBundle data) {
        super.save(data);
        data.putString("pkg", this.targetPkg);
        data.putString("activity", this.targetActivity);
        data.putString("class", this.className);
        data.putString("text", this.nodeText);
        data.putIntArray("bounds", new int[]{this.boundsLeft, this.boundsTop, this.boundsRight, this.boundsBottom, this.screenWidth, this.screenHeight});
        data.putInt("density", this.screenId);
    }

    /** text, when given, is typed instead of the recorded text. */
    public void start(final DataCallback callback, ActionController controller2, final String text) {
        this.controller = controller2;
        this.cancelled = false;
        FooApp.workHandler.post(new Runnable() {
            int tries = 0;

            public void run() {
                if (ScrollInputAction.this.cancelled) {
                    callback.onData(false, null);
                    return;
                }
                AccessibilityNodeInfo node = findTarget();
                if (node != null) {
                    Bundle args = new Bundle();
                    args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text != null ? text : ScrollInputAction.this.nodeText);
                    callback.onData(node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args), null);
                } else if (++this.tries < 10) {
                    FooApp.workHandler.postDelayed(this, 500);
                } else {
                    callback.onData(false, null);
                }
            }
        });
    }

    AccessibilityNodeInfo findTarget() {
        NodeBounds clickBounds = new NodeBounds();
        clickBounds.bounds.set(this.boundsLeft, this.boundsTop, this.boundsRight, this.boundsBottom);
        clickBounds.normalize(this.screenWidth > 0 ? this.screenWidth : this.controller.getScreenWidth(), this.screenHeight > 0 ? this.screenHeight : this.controller.getScreenHeight(), this.screenId);
        AccessibilityNodeInfo root = this.controller.findNode(this.targetPkg, clickBounds);
        if (root == null || this.className == null) {
            return null;
        }
        ArrayList<AccessibilityNodeInfo> found = new ArrayList<>();
        NodeBounds tmp = new NodeBounds();
        AccessibilityNodeInfo node = findByClassAndSize(root, false, this.className, clickBounds, tmp, 0, found);
        return node != null || found.isEmpty() ? node : findLargestMatch(found, clickBounds, tmp);
    }
}
