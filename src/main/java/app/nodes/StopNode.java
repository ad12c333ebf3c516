/*
 * A data-free event entry that passes code 4 to its superclass.
 */
package app.nodes;

import app.workflow3.EventEntry;

public class StopNode extends EventEntry {
    public StopNode(){
        super(4);
    }
}
