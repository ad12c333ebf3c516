package accessibility.input;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import callback.DataCallback;
import com.galnono.android.FooApp;

/**
 * A recorded click (id 2). On replay the node is looked up again in the target app's window: by
 * its text (or the first text inside it), else by class and size near the recorded bounds, and
 * clicked. The lookup is retried every 500 ms, up to 10 times, before the action fails.
 */
public class ScrollClickTask extends BaseAction {
    public String targetPackage;
    public String targetActivity;
    public String className;
    public String nodeText;
    public String[] contentTexts;
    public int boundsLeft, boundsTop, boundsRight, boundsBottom;
    public int screenWidth, screenHeight;
    public long timestamp;
    /** Set when the user edited nodeText: the text is then searched on the whole screen. */
    public boolean textModify = false;

    boolean cancelled = false;

    private ScrollClickTask(int actionId) {
        super(actionId);
    }

    /**
     * Records a click on node (bounds: its screen rect; eventNode: the same node in the captured
     * tree, whose descendants' texts become contentTexts). Returns null without a node.
     */
    public static ScrollClickTask create(String pkg, String activity, AccessibilityEvent event, Rect bounds, ViewNode eventNode, AccessibilityNodeInfo node) {
        if (node == null || bounds == null) {
            return null;
        }
        ScrollClickTask task = new ScrollClickTask(2);
        task.targetPackage = pkg;
        task.targetActivity = activity;
        task.className = node.getClassName() == null ? null : node.getClassName().toString();
        CharSequence text = node.getText() != null ? node.getText() : node.getContentDescription();
        task.nodeText = text == null ? null : text.toString();
        ArrayList<String> texts = new ArrayList<>();
        collectTexts(eventNode, texts);
        task.contentTexts = texts.isEmpty() ? null : texts.toArray(new String[0]);
        task.setBounds(bounds);
        task.timestamp = System.currentTimeMillis();
        return task;
    }

    static void collectTexts(ViewNode node, ArrayList<String> texts) {
        if (node == null) {
            return;
        }
        if (!AndroidUtils.isEmpty(node.text)) {
            texts.add(node.text);
        }
        for (int i = 0; i < node.childCount; i++) {
            collectTexts(node.children[i], texts);
        }
    }

    void setBounds(Rect bounds) {
        this.boundsLeft = bounds.left;
        this.boundsTop = bounds.top;
        this.boundsRight = bounds.right;
        this.boundsBottom = bounds.bottom;
        Point size = AndroidUtils.getRealScreenSize(FooApp.context);
        this.screenWidth = size.x;
        this.screenHeight = size.y;
    }

    static protected ScrollClickTask restore(BinaryBundle data) {
        ScrollClickTask task = new ScrollClickTask(2);
        task.load(data);
        return task;
    }

    @Override
    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public void load(BinaryBundle data) {
        super.load(data);
        this.targetPackage = (String) data.get("pkg", null);
        this.targetActivity = (String) data.get("activity", null);
        this.className = (String) data.get("class", null);
        this.nodeText = (String) data.get("text", null);
        this.contentTexts = (String[]) data.get("texts", null);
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
        this.textModify = (Boolean) data.get("textModify", false);
    }

    @Override
    public void save(BinaryBundle data) {
        super.save(data);
        data.putString("pkg", this.targetPackage);
        data.putString("activity", this.targetActivity);
        data.putString("class", this.className);
        data.putString("text", this.nodeText);
        data.putStringArray("texts", this.contentTexts);
        data.putIntArray("bounds", new int[]{this.boundsLeft, this.boundsTop, this.boundsRight, this.boundsBottom, this.screenWidth, this.screenHeight});
        data.putInt("density", this.screenId);
        data.putBoolean("textModify", this.textModify);
    }

    /** The recorded bounds, normalized against the screen size of the recording. */
    NodeBounds recordedBounds() {
        NodeBounds nb = new NodeBounds();
        nb.bounds.set(this.boundsLeft, this.boundsTop, this.boundsRight, this.boundsBottom);
        nb.normalize(this.screenWidth > 0 ? this.screenWidth : this.controller.getScreenWidth(), this.screenHeight > 0 ? this.screenHeight : this.controller.getScreenHeight(), this.screenId);
        return nb;
    }

    /**
     * text, when given, replaces nodeText for this run. fullScreen (the app was just started)
     * searches the text on the whole screen instead of around the recorded bounds.
     */
    public void start(final DataCallback callback, ActionController controller2, final boolean fullScreen, final String text) {
        this.controller = controller2;
        this.cancelled = false;
        FooApp.workHandler.post(new Runnable() {
            int tries = 0;

            public void run() {
                if (ScrollClickTask.this.cancelled) {
                    callback.onData(false, null);
                    return;
                }
                AccessibilityNodeInfo node = findTarget(text, fullScreen);
                if (node != null) {
                    callback.onData(click(node), null);
                } else if (++this.tries < 10) {
                    FooApp.workHandler.postDelayed(this, 500);
                } else {
                    callback.onData(false, null);
                }
            }
        });
    }

    AccessibilityNodeInfo findTarget(String text, boolean fullScreen) {
        NodeBounds clickBounds = recordedBounds();
        AccessibilityNodeInfo root = this.controller.findNode(this.targetPackage, clickBounds);
        if (root == null) {
            return null;
        }
        String find = text != null ? text : this.nodeText;
        String find2 = null;
        if (AndroidUtils.isEmpty(find) && this.contentTexts != null) {
            find = this.contentTexts[0];
        } else if (this.contentTexts != null) {
            find2 = this.contentTexts[0];
        }
        ArrayList<AccessibilityNodeInfo> found = new ArrayList<>();
        NodeBounds tmp = new NodeBounds();
        AccessibilityNodeInfo node = null;
        if (!AndroidUtils.isEmpty(find)) {
            AccessibilityNodeInfo[] outside = new AccessibilityNodeInfo[1];
            node = findByText(root, fullScreen || this.textModify || text != null, find, find2, clickBounds, clickBounds, new NodeBounds(), 0, true, found, false, outside);
            if (node == null && !found.isEmpty()) {
                node = findLargestMatch(found, clickBounds, tmp);
            }
            if (node == null) {
                node = outside[0];
            }
        }
        if (node == null && this.className != null) {
            found.clear();
            node = findByClassAndSize(root, false, this.className, clickBounds, tmp, 0, found);
            if (node == null && !found.isEmpty()) {
                node = findLargestMatch(found, clickBounds, tmp);
            }
        }
        return node;
    }

    /** Clicks node, or its nearest clickable ancestor. */
    static boolean click(AccessibilityNodeInfo node) {
        AccessibilityNodeInfo n = node;
        while (n != null && !n.isClickable()) {
            n = n.getParent();
        }
        return (n != null ? n : node).performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }
}
