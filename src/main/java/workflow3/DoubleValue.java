/*
 * Wraps a double as workflow data with type code 26 and compares it against other data: canConnect
 * tests strictly less, canSwap strictly greater and canMerge near-equality. Each comparison
 * accepts another DoubleValue, a Text whose text parses as a double, or a LongValue. canMerge also
 * hands type 22 over to the other object. Values round-trip through a BinaryBundle under float
 * keys, and the optional name is saved only when it is non-empty.
 */
package workflow3;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.workflow3.ProcessInstance;
import workflow2.WfData;

public class DoubleValue extends WfData {
    public double value = 0;
    public String name = null;

    public DoubleValue() {
        super(26);
    }

    public DoubleValue(double value) {
        super(26);
        this.value = value;
    }

    @Override
    public String getName() {
        return value + "";
    }

    @Override
    public boolean canConnect(WfData data) {
        // For data of another type, a Text (type 1) is parsed as a double and a LongValue (type 2)
        // is widened. For example, 2.5 against Text "3" gives true, while against Text "abc" it
        // gives false.
        if (!matches(data)) {
            if (data.type == 1) {
                try {
                    double num = Double.parseDouble(((Text) data).text);
                    return value < num;
                } catch (Exception e) {
                    return false;
                }
            } else if (data.type == 2) {
                return value < ((LongValue) data).value;
            }

            return false;
        }

        DoubleValue lv = (DoubleValue) data;
        return value < lv.value;
    }

    @Override
    public void loadFrom(BinaryBundle bundle) {
        super.loadFrom(bundle);
        // Accepts a stored Double, Long or Integer; any other object, or a missing key, leaves
        // value untouched.
        Object value = bundle.get("wf_data_float_val", null);
        if (value instanceof Double) {
            this.value = (double) value;
        } else if (value instanceof Long) {
            this.value = (long) value;
        } else if (value instanceof Integer)
            this.value = (int) value;

        name = (String) bundle.get("wf_data_float_name", null);

    }

    @Override
    public boolean canMerge(WfData data) {
        if (!matches(data)) {
            if (data.type == 1) {
                try {
                    double num = Double.parseDouble(((Text) data).text);

                    // Equality uses a 1e-7 tolerance, so 0.1 merges with Text "0.10000001"; a
                    // parsed number outside the tolerance falls through to false.
                    if (Math.abs(num - value) < 0.0000001) {
                        return true;
                    }
                } catch (Exception e) {
                    return false;
                }
            } else if (data.type == 22) {
                // Type 22 decides the match itself through its own canMerge.
                return data.canMerge(this);
            } else if (data.type == 2) {
                return Math.abs(value - ((LongValue) data).value) < 0.0000001;
            }

            return false;
        }

        DoubleValue lv = (DoubleValue) data;
        return Math.abs(value - lv.value) < 0.0000001;
    }

    @Override
    public boolean canSwap(WfData data) {
        if (!matches(data)) {
            if (data.type == 1) {
                try {
                    double num = Double.parseDouble(((Text) data).text);
                    return value > num;
                } catch (Exception e) {
                    return false;
                }
            } else if (data.type == 2) {
                return value > ((LongValue) data).value;
            }

            return false;
        }

        DoubleValue lv = (DoubleValue) data;
        return value > lv.value;
    }

    @Override
    public void storeTo(BinaryBundle bundle) {
        super.storeTo(bundle);
        // The value is always written as a double, while loadFrom also accepts integer forms.
        bundle.putDouble("wf_data_float_val", value);
        if (!AndroidUtils.isEmpty(name)) {
            bundle.putString("wf_data_float_name", name);
        }

    }

    @Override
    public String toQuotedString(ProcessInstance processInstance) {
        return getName();
    }
}
