/*
 * Finds the scrollable view under a capture rectangle in an accessibility node tree and keeps it
 * as the shared current target. find walks the tree breadth first and keeps visible, enabled nodes
 * that pass scrollableFilter and lie in the area. It picks one with selectBest and wraps it as a
 * WebScrollableNode for WebView classes or as a NativeScrollableNode otherwise. The wrapper is
 * stored in the static current field, which getCurrent exposes and ImageStitcher compares between
 * captures. screenInfo is refreshed at the start of each find, before any area test reads it.
 */
package com.galnono.android.galnono.screencapture;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galnono.android.FooApp;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import app.util2.DisplayUtil;
import app.util2.LogUtil;

public abstract class ScrollableNode {

    /**
     * equals compares only this field, so wrappers of different subclasses around equal nodes are
     * equal.
     */
    protected AccessibilityNodeInfo node;
    /**
     * Last result of find, or null after a find that matched nothing.
     */
    private static ScrollableNode current;
    private static DisplayUtil.DisplayInfo screenInfo;

    private interface NodeFilter {

        boolean matches(AccessibilityNodeInfo node);
    }

    private static final NodeFilter scrollableFilter = new NodeFilter() {
        @Override
        public boolean matches(AccessibilityNodeInfo node) {
            // Class tests go through AppConstants.isInstanceOf on the node's class name, and
            // RecyclerView is matched by name text.
            return node.isScrollable() && (isInstanceOf(node, new Class[]{AbsListView.class, AbsSpinner.class, ScrollView.class, WebView.class, TextView.class, LinearLayout.class })
                    || classNameContains(node, "androidx.recyclerview.widget.RecyclerView"));
        }
    };

    private static final NodeFilter webFilter = new NodeFilter() {
        @Override
        public boolean matches(AccessibilityNodeInfo node) {
            return isInstanceOf(node, new Class[]{WebView.class});
        }
    };

    static boolean isInstanceOf(AccessibilityNodeInfo node, Class[] clazz) {
        return matchesAnyClass(node, clazz);
    }

    private static boolean isInArea(AccessibilityNodeInfo node, Rect rect) {
        Rect nodeRect = new Rect();
        node.getBoundsInScreen(nodeRect);
        // A WebView node also passes when the bounds of its outermost enclosing WebView lie inside
        // the rectangle.
        return isAligned(nodeRect, rect) || (webFilter.matches(node) &&
                rect.contains(getScrollBounds(node)));
    }

    public static ScrollableNode getCurrent() {
        return current;
    }

    /**
     * Keeps the first node in breadth-first order and replaces it with any later node whose bounds
     * strictly contain the current best's. An enclosing node therefore wins over one inside it,
     * and a node that only overlaps never replaces it.
     */
    private static AccessibilityNodeInfo selectBest(List<AccessibilityNodeInfo> nodes) {
        AccessibilityNodeInfo best = null;
        Rect bestBounds = null;
        Rect rect = null;
        for (AccessibilityNodeInfo node : nodes) {
            rect = new Rect();
            node.getBoundsInScreen(rect);
            if (best != null) {
                if(!rect.equals(bestBounds) && rect.contains(bestBounds)) {
                    best = node;
                    bestBounds = rect;
                }
            } else {
                best = node;
                bestBounds = rect;
            }
        }
        return best;
    }

    public static ScrollableNode find(AccessibilityNodeInfo root, Rect rect) {
        List<AccessibilityNodeInfo> nodes = new ArrayList<>();
        Queue<AccessibilityNodeInfo> queue = new LinkedList<>();
        queue.add(root);
        screenInfo = DisplayUtil.getDisplayInfo(FooApp.context);
        while(!queue.isEmpty()) {
            AccessibilityNodeInfo node = queue.remove();
            // Null children are skipped.
            if (node == null) continue;
            if (node.isVisibleToUser() && node.isEnabled()
                    && scrollableFilter.matches(node)
                    && isInArea(node, rect)) {
                nodes.add(node);
            }
            int count = node.getChildCount();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    queue.add(node.getChild(i));
                }
            }
        }

        if (nodes.isEmpty()) {
            LogUtil.logError("ScrollableNode", "No scrollable node found");
            current = null;
            return null;
        }
        if (nodes.size() > 1) {
            LogUtil.logError("ScrollableNode", "NOTE: Found  " + nodes.size() + " scrollable nodes.");
        }
        LogUtil.logError("ScrollableNode", "Selected " + nodes.get(0).getClassName());

        AccessibilityNodeInfo node = selectBest(nodes);
        // Reusing the existing wrapper keeps its identity and, for a web node, the bounds measured
        // when it was first wrapped.
        if (current != null && current.node.equals(node)) {
            return current;
        }
        if (matchesAnyClass(node, WebView.class)) {
            current = new WebScrollableNode(node);
        } else {
            current = new NativeScrollableNode(node);
        }
        return current;
    }

    public abstract Rect getBounds();

    protected static Rect getScrollBounds(AccessibilityNodeInfo root) {
        AccessibilityNodeInfo node = root;
        // Climbs while the parent is a WebView, so nested WebViews report the outermost one's
        // bounds.
        while (node.getParent() != null && webFilter.matches(node.getParent())) {
            node = node.getParent();
        }
        Rect rect = new Rect();
        node.getBoundsInScreen(rect);
        return rect;
    }

    /**
     * r1 is the node and r2 the area. The area must span the node vertically, ignoring left and
     * right. Otherwise it must start at or above and left of the node and end exactly at the
     * screen bottom, with the node reaching or passing that bottom. With screen height 2400, an
     * area from 0 to 2400 accepts a node from 300 to 2600.
     */
    private static boolean isAligned(Rect r1, Rect r2) {
        return (r2.top <= r1.top && r2.bottom >= r1.bottom) ||
                (r2.left <= r1.left && r2.top <= r1.top &&
                        r2.bottom == screenInfo.height &&
                        r1.bottom >= screenInfo.height);
    }

    private static boolean matchesAnyClass(AccessibilityNodeInfo node, Class... clazz) {
        // A null node matches no class.
        if (node == null) return false;
        for (Class c : clazz) {
            if (AppConstants.isInstanceOf(node.getClassName(), c)) {
                return true;
            }
        }
        return false;
    }

    public static boolean classNameContains(AccessibilityNodeInfo node, CharSequence str) {
        return node != null && AppConstants.containsClassName(node.getClassName(), str);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ScrollableNode)) {
            return false;
        }
        return node.equals(((ScrollableNode) o).node);
    }
}
