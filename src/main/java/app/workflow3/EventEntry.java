/*
 * Base for controller results: a kind code plus an optional output payload.
 */
package app.workflow3;

import workflow2.WfData;

public abstract class EventEntry {
    public int kind;
    public WfData payload;

    public EventEntry(int _kind) {
        super();
        this.kind = _kind;
    }

}
