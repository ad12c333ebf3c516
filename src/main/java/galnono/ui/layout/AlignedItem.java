/*
 * Node with a mutable horizontal alignment and wrapping flag; align stays null and wrapping false
 * until their setters are called.
 */
package galnono.ui.layout;

import node.BaseNode;

public class AlignedItem extends BaseNode {

    public enum Alignment {
        LEFT,
        CENTER,
        RIGHT
    }

    private Alignment align;
    private boolean wrapping;

    public Alignment getAlign() {
        return align;
    }

    public boolean isWrapping() {
        return wrapping;
    }

    public void setAlign(Alignment align) {
        this.align = align;
    }

    public void setWrapping(boolean wrapping) {
        this.wrapping = wrapping;
    }
}
