/*
 * Wraps a WebView accessibility node and measures its scroll bounds once, at construction, with
 * getScrollBounds. getBounds then returns that same Rect object on every call instead of
 * re-reading the node.
 */
package com.galnono.android.galnono.screencapture;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.LinkedList;

public class WebScrollableNode extends ScrollableNode {

    private Rect bounds;
    private LinkedList<Integer> pending = new LinkedList<>();
    private int count = 0;

    public WebScrollableNode(AccessibilityNodeInfo node) {
        this.node = node;
        bounds = getScrollBounds(node);
    }

    @Override
    public Rect getBounds() {
        return bounds;
    }
}
