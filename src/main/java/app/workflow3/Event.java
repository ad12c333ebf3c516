/*
 * An event with a type code and a payload, where an optional override payload takes the place of
 * the original in getEffectiveData().
 */
package app.workflow3;

import workflow2.WfData;

public class Event {
    public int type;
    public WfData data;

    // when set, replaces data in getEffectiveData()
    public WfData overrideData;

    public Event(int type, WfData data) {
        this.data = data;
        this.type = type;
    }

    public static boolean isSupportedType(int type) {
        // Only types 3 and 4 are rejected.
        return (type != 3 && type != 4);
    }

    public WfData getEffectiveData() {
        return overrideData == null ? data : overrideData;
    }
}
