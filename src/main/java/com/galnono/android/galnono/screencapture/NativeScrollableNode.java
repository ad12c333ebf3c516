/*
 * Wraps a non-web accessibility node; each getBounds call builds a new Rect from the node's
 * current bounds on screen.
 */
package com.galnono.android.galnono.screencapture;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

public class NativeScrollableNode extends ScrollableNode {

    public NativeScrollableNode(AccessibilityNodeInfo node) {
        this.node = node;
    }

    @Override
    public Rect getBounds() {
        Rect r = new Rect();
        node.getBoundsInScreen(r);
        return r;
    }
}
