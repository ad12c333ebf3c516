package app.picker2;

import android.view.View;
import android.view.ViewGroup;

/**
 * Where one block of the workflow editor sits on screen, and where a dragged block would go when
 * dropped on it. Built by ActionItem.findItems; read by WorkflowUI while dragging.
 */
public class BlockInfo {
    public ActionItem item;
    public ActionItem parentItem;
    /** The block's view; a drop before or after it goes into the same parent. */
    public View anchor;
    /** Container that takes a block dropped after the header (inside it), or null. */
    public ViewGroup afterParent;
    /** Container that takes a block dropped before the header (at its start), or null. */
    public ViewGroup beforeParent;
    /** Branch tag handed to WorkflowActivity.insertBefore/insertNext (an Integer branch index or mode), or null. */
    public Object beforeArg;
    public Object nextArg;
    public int index;
    public int order;
    /** Screen y of the block's top, its height, the drop split line and the highlight height. */
    public int top;
    public int size;
    public int halfHeight;
    public int rectHeight;
    public boolean locked;
}
