/*
 * A data-free event entry that passes code 0 to its superclass.
 */
package app.nodes;

import app.workflow3.EventEntry;

public class StartNode extends EventEntry {
    public StartNode(){
        super(0);
    }
}
