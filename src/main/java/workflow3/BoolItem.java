/*
 * Boolean workflow value with a display mode. canMerge compares it against another boolean and
 * also against text, integer and floating values read as booleans. The mode only chooses which
 * localized words getName shows.
 */
package workflow3;

import app.util2.BinaryBundle;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import workflow2.WfData;
import app.workflow3.ProcessInstance;

public class BoolItem extends WfData {
    public boolean value;
    /**
     * 0 shows the true/false words; any other value shows yes/no.
     */
    public int mode = 0;

    public BoolItem() {
        super(22);
        value = false;
    }

    public BoolItem(boolean b) {
        super(22);
        value = b;
    }

    @Override
    public boolean canMerge(WfData data) {
        // A missing value counts as false.
        if (data == null) {
            return value == false;
        } else if (!this.matches(data)) {
            if (data instanceof Text) {
                // Only "true" or "false" in any case match; other text such as "yes" falls through
                // and merges with neither value.
                if ("true".equalsIgnoreCase(((Text)data).text)) {
                    return value == true;
                } else if ("false".equalsIgnoreCase(((Text)data).text)) {
                    return value == false;
                }
            } else if (data instanceof LongValue) {
                // Any nonzero integer counts as true, so 5 merges with true.
                if (((LongValue)data).value == 0) {
                    return value == false;
                }
                return value == true;
            } else if (data instanceof DoubleValue) {
                // A double within 1e-7 of zero counts as false, so 0.00000005 merges with false.
                if (Math.abs(((DoubleValue)data).value) < 0.0000001) {
                    return value == false;
                }
                return value == true;
            }
            return false;
        }

        return value == ((BoolItem)data).value;
    }

    @Override
    public String getName() {
        if (value)
            return ResourceUtil.getString(mode == 0?StringResources.bool_val_true:StringResources.button_yes);
        else
            return ResourceUtil.getString(mode == 0?StringResources.bool_val_false:StringResources.button_no);
    }

    @Override
    public void loadFrom(BinaryBundle bb) {
        super.loadFrom(bb);
        value = (Boolean) bb.get("wf_bool_val", false);
        mode = (Integer) bb.get("wf_bool_type", 0);
    }

    @Override
    public void storeTo(BinaryBundle bb) {
        super.storeTo(bb);
        bb.putBoolean("wf_bool_val", value);
        bb.putInt("wf_bool_type", mode);
    }

    @Override
    public String toQuotedString(ProcessInstance instance) {
        // Gives the plain literal, not the localized name from getName.
        return value?"true":"false";
    }
}
