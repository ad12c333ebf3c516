/*
 * An event entry holding a WorkflowActivity target and passing code 1 to its superclass
 * constructor.
 */
package app.nodes;

import app.workflow3.EventEntry;
import workflow2.WorkflowActivity;

public class ReferenceNode extends EventEntry {
    public WorkflowActivity target;

    public ReferenceNode(WorkflowActivity target) {
        super(1);
        this.target = target;
    }

}
