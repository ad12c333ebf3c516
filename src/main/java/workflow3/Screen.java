/*
 * A ScreenText identified by a screen id, whose matching and merging compare that id instead of
 * the inherited text. Its option table extends the inherited five fields with a sixth, so child
 * index 5 yields the id as Text while indices 0 to 4 go to ScreenText.
 */
package workflow3;

import app.util2.BinaryBundle;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import workflow2.WfData;

public class Screen extends ScreenText {


    public String screenId;

    /**
     * Each option's value is the type code of the child at the same index; index 5 has value 1,
     * matching the Text that getChild(5) returns.
     */
    public static WfData.Option[] screenFields = new WfData.Option[6];

    static {
        Option op = new Option();
        op.value = 1;
        op.label = ResourceUtil.getString(StringResources.txt);
        screenFields[0] = op;

        op = new Option();
        op.value = 2;
        op.label = ResourceUtil.getString(StringResources.setting_icon_pos_left);
        screenFields[1] = op;

        op = new Option();
        op.value = 2;
        op.label = ResourceUtil.getString(StringResources.setting_icon_pos_right);
        screenFields[2] = op;

        op = new Option();
        op.value = 2;
        op.label = ResourceUtil.getString(StringResources.task_data_rect_top);
        screenFields[3] = op;

        op = new Option();
        op.value = 2;
        op.label = ResourceUtil.getString(StringResources.task_data_rect_bottom);
        screenFields[4] = op;


        op = new Option();
        op.value = 1;
        op.label = ResourceUtil.getString(StringResources.screen_view_id);
        screenFields[5] = op;
    }

    public Screen() {
        super();
        // Overrides the type code 21 set by the ScreenText constructor.
        type = 31;
    }

    @Override
    public boolean acceptsChild(WfData child) {
        if (screenId != null) {
            try {
                if (child instanceof Screen) {
                    // The child's id is tried as a substring and then as a regular expression; an
                    // invalid pattern or a null id throws, is caught, and the method returns
                    // false.
                    return screenId.contains(((Screen) child).screenId) || screenId.matches(((Screen) child).screenId);
                } else if (child instanceof Text) {
                    return screenId.contains(((Text) child).text) || screenId.matches(((Text) child).text);
                }
            } catch (Exception e) {
                // ignora
            }
        }
        return false;
    }

    @Override
    public String getName() {
        // Any nonzero right or bottom shows the full rectangle, for example "main (0,0 ~
        // 100,200)"; otherwise a nonzero left or top shows only that corner.
        if (right != 0 || bottom != 0)
            return screenId + " (" + left + "," + top + " ~ " + right + "," + bottom + ")";
        else if (left != 0 || top != 0)
            return screenId + "(" + left + "," + top + ")";

        return screenId;
    }

    @Override
    public WfData getChild(int key) {
        if (key == 5)
            return new Text(screenId);
        return super.getChild(key);
    }

    @Override
    public void loadFrom(BinaryBundle bundle) {
        super.loadFrom(bundle);
        screenId = (String) bundle.get("wf_data_screen_id", null);
    }

    @Override
    public boolean canMerge(WfData data) {
        if (screenId != null) {
            if (data instanceof Screen) {
                // Merging needs an exact case-insensitive id match, unlike acceptsChild, which
                // also allows substring and pattern matches.
                return screenId.equalsIgnoreCase(((Screen) data).screenId);
            } else if (data instanceof Text) {
                return screenId.equalsIgnoreCase(((Text) data).text);
            }
        }

        return false;
    }

    @Override
    public void storeTo(BinaryBundle bundle) {
        super.storeTo(bundle);
        bundle.putString("wf_data_screen_id", screenId);
    }
}
