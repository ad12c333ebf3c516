/*
 * Holds a single shared empty data object of type -2, named by the empty string.
 */
package workflow3;

import workflow2.WfData;

public class EmptyValue extends WfData {

    protected EmptyValue() {
        super(-2);
    }

    public static EmptyValue instance = new EmptyValue();

    @Override
    public String getName() {
        return "";
    }
}
