/*
 * Defines the FILE honor with a localized title, an icon, and a target of 10000 that also appears
 * in its formatted description.
 */
package honor2;

import app.util2.ResourceUtil;
import app.util2.StringResources;
import honor.BaseHonor;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FileHonor extends BaseHonor {

    @Override
    public String getKey() {
        return "FILE";
    }

    @Override
    public String getTitle() {
        return ResourceUtil.getString(StringResources.honor_file);
    }

    @Override
    public String getDescription() {
        return ResourceUtil.getFormattedString(StringResources.honor_desc_file, getTarget());
    }

    @Override
    public int getIcon() {
        return R.drawable.honor_fe;
    }

    @Override
    public int getTarget() {
        // getDescription reads this value through getTarget, so changing it changes the number
        // shown to the user as well.
        return 10000;
    }
}
