/*
 * An event entry carrying a list and passing code 2 to its superclass.
 */
package app.nodes;

import app.workflow3.EventEntry;

import java.util.List;

public class ListNode extends EventEntry {
    public List items;
    public ListNode(List items) {
        super(2);
        this.items = items;
    }
}
