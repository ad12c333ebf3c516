/*
 * Wraps an arbitrary object and an optional Runnable as workflow data whose display name is always
 * empty.
 */
package workflow3;

import workflow2.WfData;

public class PayloadItem extends WfData {
    public Runnable callback;
    public Object payload;

    public PayloadItem(Object payload) {
        super(19);
        this.payload = payload;
    }

    @Override
    public String getName() {
        return "";
    }
}
