/*
 * Colour value holding separate red, green and blue components plus a combined value. getName
 * shows the combined value as six hex digits followed by the components. canMerge compares only
 * the three components, and storeTo and loadFrom persist all four integers.
 */
package workflow3;

import app.util2.BinaryBundle;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import workflow2.WfData;

public class ColorItem extends WfData {
    /**
     * Labels for red, green, blue and the combined value, in that order.
     */
    public static Option[] attributes = new Option[4];
    static {
        Option o = new Option();
        o.value = 2;
        o.label = ResourceUtil.getString(StringResources.red);
        attributes[0] = o;

        o = new Option();
        o.value = 2;
        o.label = ResourceUtil.getString(StringResources.green);
        attributes[1] = o;

        o = new Option();
        o.value = 2;
        o.label = ResourceUtil.getString(StringResources.blue);
        attributes[2] = o;

        o = new Option();
        o.value = 2;
        o.label = ResourceUtil.getString(StringResources.value);
        attributes[3] = o;

    }


    public ColorItem() {
        super(32);
    }

    /**
     * The combined value is stored as given and is not derived from r, g and b.
     */
    public ColorItem(int r, int g, int b, int v)  {
        super(32);
        red = r;
        green = g;
        blue = b;
        value = v;
    }

    int red;
    int green;
    int blue;
    int value;

    @Override
    public String getName() {
        // For example, value 0xFF8000 with components 255,128,0 gives "FF8000 (255,128,000)".
        return String.format("%06X (%03d,%03d,%03d)", value, red, green, blue);
    }

    @Override
    public void loadFrom(BinaryBundle bb) {
        super.loadFrom(bb);
        // Missing keys load as 0.
        red = (Integer) bb.get("wf_data_color_r", 0);
        green = (Integer) bb.get("wf_data_color_g", 0);
        blue = (Integer) bb.get("wf_data_color_b", 0);
        value = (Integer) bb.get("wf_data_color_val", 0);
    }

    @Override
    public boolean canMerge(WfData data) {
        if (!this.matches(data)) {
            return false;
        }

        ColorItem color = (ColorItem) data;
        // The combined value is not compared, so colours with equal components merge even if their
        // values differ.
        if (color.red == red && color.green == green && color.blue == blue)
            return true;

        return false;
    }

    @Override
    public void storeTo(BinaryBundle bb) {
        super.storeTo(bb);
        bb.putInt("wf_data_color_r", red);
        bb.putInt("wf_data_color_g", green);
        bb.putInt("wf_data_color_b", blue);
        bb.putInt("wf_data_color_val", value);
    }

}
