/*
 * Models one node of a tree of on-screen elements: its bounds, its title and description text,
 * three interaction flags, a depth level and its child nodes. fromBundle and toBundle convert a
 * whole subtree to and from a BinaryBundle by recursion, storing each child in its own nested
 * bundle under fixed uinode_ keys. The two methods must therefore keep their key names and the
 * children-size check in step. toString prints the subtree one node per line, each indented by the
 * node's stored level.
 */
package com.galnono.android;

import java.util.ArrayList;
import java.util.List;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;

public class UiNode {
    public int left;
    public int top;
    public int bottom;
    public int right;
    public String title = "";
    public String desc = "";
    public boolean clickable;
    public boolean editable;
    public boolean checkable;
    /**
     * Stays null until the first addChild. toBundle and toString treat both null and an empty list
     * as a leaf.
     */
    public List children;
    /**
     * Copied as stored, not recomputed from tree depth; toString indents by this value.
     */
    public int level = 0;

    public void addChild(UiNode child) {
        if (this.children == null) {
            this.children = new ArrayList();
        }
        this.children.add(child);
    }

    public static UiNode fromBundle(BinaryBundle bundle) {
        UiNode uinode = new UiNode();
        // Each missing key falls back to 0, an empty string or false. An empty bundle therefore
        // yields a node at 0,0 to 0,0 with no text and no children.
        uinode.left = ((Integer) bundle.get("uinode_left", Integer.valueOf(0))).intValue();
        uinode.top = ((Integer) bundle.get("uinode_top", Integer.valueOf(0))).intValue();
        uinode.right = ((Integer) bundle.get("uinode_right", Integer.valueOf(0))).intValue();
        uinode.bottom = ((Integer) bundle.get("uinode_bottom", Integer.valueOf(0))).intValue();
        uinode.title = (String) bundle.get("uinode_title", "");
        uinode.desc = (String) bundle.get("uinode_desc", "");
        uinode.clickable = ((Boolean) bundle.get("uinode_clickable", Boolean.valueOf(false))).booleanValue();
        uinode.editable = ((Boolean) bundle.get("uinode_editable", Boolean.valueOf(false))).booleanValue();
        uinode.checkable = ((Boolean) bundle.get("uinode_checkable", Boolean.valueOf(false))).booleanValue();
        uinode.level = ((Integer) bundle.get("uinode_level", Integer.valueOf(0))).intValue();
        // The children array is read only when the stored size is positive. The loop then follows
        // the array length, not that size.
        if (((Integer) bundle.get("uinode_children_size", Integer.valueOf(0))).intValue() > 0) {
            BinaryBundle[] bundles = (BinaryBundle[]) bundle.get("uinode_children", null);
            for (int i = 0; i < bundles.length; i++) {
                // Recurses once per child, building the subtree depth-first in array order.
                uinode.addChild(fromBundle(bundles[i]));
            }
        }
        return uinode;
    }

    public void toBundle(BinaryBundle bundle) {
        bundle.putInt("uinode_left", this.left);
        bundle.putInt("uinode_top", this.top);
        bundle.putInt("uinode_right", this.right);
        bundle.putInt("uinode_bottom", this.bottom);
        bundle.putString("uinode_title", this.title);
        bundle.putString("uinode_desc", this.desc);
        bundle.putBoolean("uinode_clickable", this.clickable);
        bundle.putBoolean("uinode_editable", this.editable);
        bundle.putBoolean("uinode_checkable", this.checkable);
        bundle.putInt("uinode_level", this.level);
        // The size is always written, as 0 for null or empty children; fromBundle checks it before
        // reading the array.
        bundle.putInt("uinode_children_size", this.children == null ? 0 : this.children.size());
        if (this.children != null && this.children.size() > 0) {
            BinaryBundle[] bundles = new BinaryBundle[this.children.size()];
            for (int i = 0; i < this.children.size(); i++) {
                // Each child gets a fresh bundle, so its keys do not overwrite the parent's keys
                // of the same name.
                BinaryBundle b = new BinaryBundle();
                ((UiNode) this.children.get(i)).toBundle(b);
                bundles[i] = b;
            }
            bundle.putObjectArray("uinode_children", bundles);
        }
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // For example, a clickable node titled OK with an empty desc and bounds 0,0 to 100,50
        // prints its level indent, then "OK/[0,0 - 100,50] ", then the clickable marker text.
        stringBuilder.append(AndroidUtils.indent(this.level)).append(this.title).append("/").append(this.desc).append("[").append(this.left).append(",").append(this.top).append(" - ").append(this.right).append(",").append(this.bottom).append("] ").append(this.clickable ? "可点击" : "");
        if (this.children != null) {
            for (int i = 0; i < this.children.size(); i++) {
                // Each child starts on a new line and recurses, so descendants follow in
                // depth-first order.
                stringBuilder.append("\n");
                stringBuilder.append(((UiNode) this.children.get(i)).toString());
            }
        }
        return stringBuilder.toString();
    }
}
