/*
 * A data-free event entry that passes code 3 to its superclass.
 */
package app.nodes;

import app.workflow3.EventEntry;

public class LabelNode extends EventEntry {
    public LabelNode(){
        super(3);
    }
}
