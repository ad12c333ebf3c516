package accessibility.input;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.Iterator;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.LogUtil;
import app.util2.ViewDimens;

/**
 * Base of the recorded actions. Each subclass persists itself to a BinaryBundle under "id" plus
 * its own keys, and createAction dispatches on that id.
 */
public abstract class BaseAction {
    protected ActionController controller;
    protected int version = -1;
    /**
     * Pixels per dp on this device. normalize copies it into NodeBounds.displayId, and sizeMatches
     * rescales widths by the ratio of two such values.
     */
    public int screenId = ViewDimens.dpToPx(1);
    protected int actionId;

    public BaseAction(int actionId) {
        this.actionId = actionId;
    }

    /**
     * Ids 1 to 7 map to the subclasses below. Any other id, including a missing one (which
     * defaults to 0), yields null.
     */
    public static BaseAction createAction(BinaryBundle data) {
        int actionId = (Integer)data.get("id", 0 );
        if (actionId == 1) {
            return StartAppAction.fromData(data);
        } else if (actionId == 2) {
            return ScrollClickTask.restore(data);
        } else if (actionId == 3) {
            return KeyAction.fromData(data);
        } else if (actionId == 4) {
            return ScrollInputAction.fromData(data);
        } else if (actionId == 5) {
            return DelayAction.fromData(data);
        } else if (actionId == 6) {
            return GestureAction.fromData(data);
        } else if (actionId == 7) {
            return GlobalAction.fromData(data);
        }
        return null;
    }


    public void cancel() {
    }

    /**
     * Depth-first search for a node whose text or content description equals text. A subtree is
     * entered only when clickable is set or the node overlaps clickBounds or clickBounds2.
     * clickBounds3 is scratch space overwritten at every node. Prefix matches on text (when
     * canFindBoundingMatch) or on text2 are collected in foundNodes. Children kept in neither
     * foundNodes nor notClickableFoundNode[0] are recycled.
     */
    protected AccessibilityNodeInfo findByText(AccessibilityNodeInfo rootNode, boolean clickable, String text, String text2, NodeBounds clickBounds, NodeBounds clickBounds2, NodeBounds clickBounds3, int depth, boolean canFindBoundingMatch, ArrayList<AccessibilityNodeInfo> foundNodes, boolean ret, AccessibilityNodeInfo[] notClickableFoundNode) {
        if (rootNode == null) {
            return null;
        }
        // ret forces a refresh so the node's cached text and bounds are reread before comparing.
        if (ret) {
            rootNode.refresh();
        }
        rootNode.getBoundsInScreen(clickBounds3.bounds);
        clickBounds3.normalize(controller.getScreenWidth(), controller.getScreenHeight(), screenId);
        if (clickable || clickBounds.intersects(clickBounds3) || clickBounds2.intersects(clickBounds3)) {
            String nodeText = rootNode.getText() == null ? null : rootNode.getText().toString();
            String nodeDesc = rootNode.getContentDescription() == null ? null : rootNode.getContentDescription().toString();
            if (text.equals(nodeText) || text.equals(nodeDesc)) {
                LogUtil.logError("EEE", "match text, nodeRect:" + clickBounds3.bounds.toShortString() + "," + clickBounds3.screenWidth + ", clickRect:" + clickBounds.bounds.toShortString() + "," + clickBounds.screenWidth);
                // An exact text match is returned only when clickable or when it overlaps the
                // primary rect. Overlapping only clickBounds2 lets the search descend but never
                // returns the node.
                if (clickBounds.intersects(clickBounds3) || clickable) {
                    LogUtil.logError("EEE", "rect match");
                    return rootNode;
                }
                // text matches but the node lies outside the click rect: remember it as a fallback
                notClickableFoundNode[0] = rootNode;
            }
            if (((canFindBoundingMatch && ((nodeText != null && nodeText.startsWith(text)) || (nodeDesc != null && nodeDesc.startsWith(text)))) || (text2 != null && ((nodeText != null && nodeText.startsWith(text2)) || (nodeDesc != null && nodeDesc.startsWith(text2))))) && (clickable || clickBounds.intersects(clickBounds3))) {
                LogUtil.logError("EEE", "part match");
                foundNodes.add(rootNode);
            }
            for (int i = 0; i < rootNode.getChildCount(); i++) {
                AccessibilityNodeInfo child = rootNode.getChild(i);
                AccessibilityNodeInfo matchedNode = findByText(child, clickable, text, text2, clickBounds, clickBounds2, clickBounds3, depth + 1, canFindBoundingMatch, foundNodes, ret, notClickableFoundNode);
                if (matchedNode == null) {
                    if (!foundNodes.contains(child)) {
                        AccessibilityNodeInfo node = notClickableFoundNode[0];
                        if (node == null || !node.equals(child)) {
                            AndroidUtils.recycleNode(child);
                        }
                    }
                } else {
                    // Once a match is found, every pending partial match is recycled and the list
                    // is emptied, so the caller holds only the returned node.
                    if (child != matchedNode) {
                        AndroidUtils.recycleNode(child);
                    }
                    Iterator<AccessibilityNodeInfo> it = foundNodes.iterator();
                    while (it.hasNext()) {
                        AndroidUtils.recycleNode(it.next());
                    }
                    foundNodes.clear();
                    return matchedNode;
                }
            }
        } else {
            LogUtil.logError("EEE", "not intersect, return null");
        }
        return null;
    }

    /**
     * Depth-first search for the first node of className whose size matches clickBounds. Nodes of
     * that class that fail the size test are kept in foundNodes for the caller, and other visited
     * children are recycled. Unless clickable, subtrees that do not overlap clickBounds are
     * skipped.
     */
    protected AccessibilityNodeInfo findByClassAndSize(AccessibilityNodeInfo rootNode, boolean clickable, String className, NodeBounds clickBounds, NodeBounds testBounds, int depth, ArrayList<AccessibilityNodeInfo> foundNodes) {
        if (rootNode == null) {
            return null;
        }
        rootNode.getBoundsInScreen(testBounds.bounds);
        testBounds.normalize(this.controller.getScreenWidth(), this.controller.getScreenHeight(), this.screenId);
        if (!clickable && !clickBounds.intersects(testBounds)) {
            return null;
        }
        if (rootNode.getClassName().equals(className)) {
            // exact is !clickable. In clickable mode sizeMatches also requires left and top to lie
            // within 0.1 of the screen size.
            if (clickBounds.sizeMatches(testBounds, !clickable)) {
                LogUtil.logError("EEE", "size match");
                return rootNode;
            }
            foundNodes.add(rootNode);
        }
        for (int i = 0; i < rootNode.getChildCount(); i++) {
            AccessibilityNodeInfo child = rootNode.getChild(i);
            AccessibilityNodeInfo matchedNode = findByClassAndSize(child, clickable, className, clickBounds, testBounds, depth + 1, foundNodes);
            if (matchedNode != null) {
                if (!(matchedNode == child || foundNodes.contains(child))) {
                    AndroidUtils.recycleNode(child);
                }
                return matchedNode;
            } else if (!foundNodes.contains(child)) {
                AndroidUtils.recycleNode(child);
            }
        }
        return null;
    }

    public void load(BinaryBundle data) {
        this.actionId = (Integer) data.get("id", 0);
    }

    public void save(BinaryBundle data) {
        data.putInt("id", this.actionId);
    }

    /**
     * Picks the node with the largest pixel overlap with clickBounds. Starting at -1 lets a node
     * with zero overlap still win, and on ties the earliest node is kept. Returns null only for an
     * empty list.
     */
    protected AccessibilityNodeInfo findLargestMatch(ArrayList<AccessibilityNodeInfo> clickableNodes, NodeBounds clickBounds, NodeBounds tmpNodeBounds) {
        AccessibilityNodeInfo largestNode = null;
        int largestArea = -1;
        for (AccessibilityNodeInfo node : clickableNodes) {
            node.getBoundsInScreen(tmpNodeBounds.bounds);
            tmpNodeBounds.normalize(this.controller.getScreenWidth(), this.controller.getScreenHeight(), this.screenId);
            int area = clickBounds.overlapArea(tmpNodeBounds);
            LogUtil.logError("EEE", "get area:" + area + ", " + clickBounds.bounds.toShortString() + ", " + tmpNodeBounds.bounds.toShortString());
            if (area > largestArea) {
                largestArea = area;
                largestNode = node;
            }
        }
        return largestNode;
    }
}
