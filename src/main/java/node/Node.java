package node;

/**
 * A node of the markdown document tree: children in order, each linked to its neighbours.
 */
public abstract class Node {
    private Node parent;
    private Node firstChild;
    private Node lastChild;
    private Node prev;
    private Node next;

    public Node getNext() {
        return next;
    }

    /** Moves child, from wherever it was, to the end of this node's children. */
    public void appendChild(Node child) {
        child.unlink();
        child.parent = this;
        if (lastChild != null) {
            lastChild.next = child;
            child.prev = lastChild;
        } else {
            firstChild = child;
        }
        lastChild = child;
    }

    /** Moves sibling, from wherever it was, to just after this node. */
    public void insertAfter(Node sibling) {
        sibling.unlink();
        sibling.next = next;
        if (next != null) {
            next.prev = sibling;
        }
        sibling.prev = this;
        next = sibling;
        sibling.parent = parent;
        if (sibling.next == null && parent != null) {
            parent.lastChild = sibling;
        }
    }

    public void unlink() {
        if (prev != null) {
            prev.next = next;
        } else if (parent != null) {
            parent.firstChild = next;
        }
        if (next != null) {
            next.prev = prev;
        } else if (parent != null) {
            parent.lastChild = prev;
        }
        parent = null;
        next = null;
        prev = null;
    }
}
