/*
 * Defines the OPERATE honor with a localized title and icon, and a target of 10000 that also
 * appears in its formatted description.
 */
package honor2;

import app.util2.ResourceUtil;
import app.util2.StringResources;
import honor.BaseHonor;
import com.galnono.android.galnono.fvvideoplayer.R;

public class OperateHonor extends BaseHonor {

    @Override
    public String getKey() {
        return "OPERATE";
    }

    @Override
    public String getTitle() {
        return ResourceUtil.getString(StringResources.honor_operate);
    }

    @Override
    public String getDescription() {
        return ResourceUtil.getFormattedString(StringResources.honor_desc_operate, getTarget());
    }

    @Override
    public int getIcon() {
        return R.drawable.honor_operate;
    }

    @Override
    public int getTarget() {
        // getDescription reads this value through getTarget, so the displayed number follows this
        // constant.
        return 10000;
    }
}
