/*
 * Defines the RECOMMEND honor. It reuses the operate description string and a switch icon, and
 * sets a daily limit of 10. Unlike GameHonor, each call adds its amount to the stored total, and a
 * completion notice goes out when the total first reaches the target.
 */
package honor2;

import app.util2.ResourceUtil;
import app.util2.StringResources;
import honor.BaseHonor;
import com.galnono.android.galnono.fvvideoplayer.R;

public class RecommendHonor extends BaseHonor {

    @Override
    public String getKey() {
        return "RECOMMEND";
    }

    @Override
    public String getTitle() {
        return ResourceUtil.getString(StringResources.setting_recommend);
    }

    @Override
    public String getDescription() {
        return ResourceUtil.getFormattedString(StringResources.honor_desc_operate, getTarget());
    }

    @Override
    public int getIcon() {
        return R.drawable.switch_related;
    }

    @Override
    public int getDailyLimit() {
        return 10;
    }

    @Override
    protected void addProgress(int progress) {
        int oldProgress = getProgress();
        // Adding stops once the stored total is above 9999, so the total can end slightly over it.
        // For example, 9999 + 5 saves 10004, and later calls change nothing.
        if (oldProgress <= 9999) {
            progress = oldProgress + progress;
            saveProgress(progress);
            // The notice fires only on the call that moves the total from below the target to at
            // or above it.
            if (oldProgress < getTarget() && progress >= getTarget()) {
                notifyCompleted();
            }
        }
    }
}
