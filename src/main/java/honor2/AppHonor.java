/*
 * Defines the APP honor: a fixed key, a localized title, a drawable icon, and a description filled
 * in with the target inherited from BaseHonor.
 */
package honor2;

import app.util2.ResourceUtil;
import app.util2.StringResources;
import honor.BaseHonor;
import com.galnono.android.galnono.fvvideoplayer.R;

public class AppHonor extends BaseHonor {
    @Override
    public String getKey() {
        return "APP";
    }

    @Override
    public String getTitle() {
        return ResourceUtil.getString(StringResources.honor_app);
    }

    @Override
    public String getDescription() {
        // The number in the text comes from getTarget, so a subclass that overrides the target
        // also changes the description.
        return ResourceUtil.getFormattedString(StringResources.honor_desc_app, getTarget());
    }

    @Override
    public int getIcon() {
        return R.drawable.honor_app;
    }
}
