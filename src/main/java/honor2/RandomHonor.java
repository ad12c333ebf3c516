/*
 * Defines the RANDOM honor: a fixed key, a localized title and icon, and a description filled in
 * with the target inherited from BaseHonor.
 */
package honor2;

import app.util2.ResourceUtil;
import app.util2.StringResources;
import honor.BaseHonor;
import com.galnono.android.galnono.fvvideoplayer.R;

public class RandomHonor extends BaseHonor {

    @Override
    public String getKey() {
        return "RANDOM";
    }

    @Override
    public String getTitle() {
        return ResourceUtil.getString(StringResources.honor_random);
    }

    @Override
    public String getDescription() {
        return ResourceUtil.getFormattedString(StringResources.honor_desc_random, getTarget());
    }

    @Override
    public int getIcon() {
        return R.drawable.honor_random;
    }
}
