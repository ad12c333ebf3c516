/*
 * Text that also carries a rectangle given as left, right, top and bottom ints, persisted beside
 * the inherited text fields. The textFields table and getChild agree by index: 0 is the text as
 * Text and 1 to 4 are the edges as LongValue, in the order left, right, top, bottom. Screen
 * extends this class and adds a sixth field.
 */
package workflow3;

import app.util2.BinaryBundle;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import workflow2.WfData;

public class ScreenText extends Text {

    public int left = 0;
    public int right = 0;
    public int top = 0;
    public int bottom = 0;

    /**
     * The option order is left, right, top, bottom, not left, top, right, bottom; getChild uses
     * the same order, so the two must change together.
     */
    public static WfData.Option[] textFields = new WfData.Option[5];

    static {
        Option op = new Option();
        op.value = 1;
        op.label = ResourceUtil.getString(StringResources.txt);
        textFields[0] = op;

        op = new Option();
        op.value = 2;
        op.label = ResourceUtil.getString(StringResources.setting_icon_pos_left);
        textFields[1] = op;

        op = new Option();
        op.value = 2;
        op.label = ResourceUtil.getString(StringResources.setting_icon_pos_right);
        textFields[2] = op;

        op = new Option();
        op.value = 2;
        op.label = ResourceUtil.getString(StringResources.task_data_rect_top);
        textFields[3] = op;

        op = new Option();
        op.value = 2;
        op.label = ResourceUtil.getString(StringResources.task_data_rect_bottom);
        textFields[4] = op;
    }

    public ScreenText() {
        super();
        type = 21;
    }

    @Override
    public String getName() {
        // With right 300 and bottom 400 the name is "abc (10,20 - 300,400)"; with only left 10 and
        // top 20 it is "abc(10,20)".
        if (right != 0 || bottom != 0)
            return text + " (" + left + "," + top + " - " + right + "," + bottom + ")";
        else if (left != 0 || top != 0)
            return text + "(" + left + "," + top + ")";
        return text;
    }

    @Override
    public WfData getChild(int key) {
        if (key == 0)
            return new Text(text);
        else if (key == 1)
            return new LongValue(left);
        else if (key == 2)
            return new LongValue(right);
        else if (key == 3)
            return new LongValue(top);
        else if (key == 4)
            return new LongValue(bottom);
        return null;
    }

    @Override
    public void loadFrom(BinaryBundle bundle) {
        super.loadFrom(bundle);
        this.left = (int) bundle.get("wf_data_screentext_l", 0);
        this.right = (int) bundle.get("wf_data_screentext_r", 0);
        this.top = (int) bundle.get("wf_data_screentext_t", 0);
        this.bottom = (int) bundle.get("wf_data_screentext_b", 0);
    }

    @Override
    public void storeTo(BinaryBundle bundle) {
        super.storeTo(bundle);
        bundle.putInt("wf_data_screentext_l", this.left);
        bundle.putInt("wf_data_screentext_r", this.right);
        bundle.putInt("wf_data_screentext_t", this.top);
        bundle.putInt("wf_data_screentext_b", this.bottom);
    }
}
