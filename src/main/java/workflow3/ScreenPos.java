/*
 * A screen point with x and y coordinates plus the screen width and height, all stored as ints in
 * the bundle. The axes table describes its two children, x and y, which getChild returns as
 * LongValue copies.
 */
package workflow3;

import app.util2.BinaryBundle;
import workflow2.WfData;

public class ScreenPos extends WfData {
    public int screenW;
    public int screenH;

    public int x;
    public int y;
    /**
     * Both options have value 2, the same value ScreenText uses for the coordinates that its
     * getChild returns as LongValue.
     */
    public static Option[] axes = new Option[2];

    static {
        Option op = new Option();
        op.value = 2;
        op.label = "x";
        axes[0] = op;

        op = new Option();
        op.value = 2;
        op.label = "y";
        axes[1] = op;
    }

    public ScreenPos() {
        super(24);
    }

    @Override
    public String getName() {
        return "(" + x + "," + y + ")";
    }

    @Override
    public WfData getChild(int key) {
        // Keys other than 0 and 1 have no child and give null.
        if (key == 0)
            return new LongValue(x);
        else if (key == 1)
            return new LongValue(y);
        return null;
    }

    @Override
    public void loadFrom(BinaryBundle bundle) {
        super.loadFrom(bundle);
        // Absent keys default to 0, so data saved without a size reads back as width and height 0.
        screenW = (int) bundle.get("wf_data_screenpos_screen_w", 0);
        screenH = (int) bundle.get("wf_data_screenpos_screen_h", 0);
        x = (int) bundle.get("wf_data_screenpos_x", 0);
        y = (int) bundle.get("wf_data_screenpos_y", 0);
    }

    @Override
    public void storeTo(BinaryBundle bundle) {
        super.storeTo(bundle);
        bundle.putInt("wf_data_screenpos_screen_w", screenW);
        bundle.putInt("wf_data_screenpos_screen_h", screenH);
        bundle.putInt("wf_data_screenpos_x", x);
        bundle.putInt("wf_data_screenpos_y", y);
    }
}
