/*
 * Defines the three-level GAME honor, with thresholds of 20, 50 and 100. Progress is a high-water
 * mark: a value is stored only when it is higher than the current one. A completion notice goes
 * out when the new value passes a threshold.
 */
package honor2;

import app.util2.ResourceUtil;
import app.util2.StringResources;
import honor.LevelHonor;
import com.galnono.android.galnono.fvvideoplayer.R;

public class GameHonor extends LevelHonor {
    /**
     * This must stay declared above descriptions, because field initializers run in textual order
     * and descriptions reads thresholds[0..2].
     */
    int[] thresholds = new int[]{20, 50, 100};
    /**
     * titles, descriptions and icons are parallel to thresholds, so index i of each array belongs
     * to level i.
     */
    String[] titles = new String[]{ResourceUtil.getString(StringResources.honor_game1), ResourceUtil.getString(StringResources.honor_game2), ResourceUtil.getString(StringResources.honor_game3)};
    String[] descriptions = new String[]{ResourceUtil.getFormattedString(StringResources.honor_desc_game, thresholds[0]), ResourceUtil.getFormattedString(StringResources.honor_desc_game, thresholds[1]), ResourceUtil.getFormattedString(StringResources.honor_desc_game, thresholds[2])};
    int[] icons = new int[]{R.drawable.honor_game_01, R.drawable.honor_game_02, R.drawable.honor_game_03};

    @Override
    protected boolean addDaily(int progress) {
        return true;
    }

    @Override
    protected void addProgress(int progress) {
        int oldProgress = getProgress();
        // The incoming value replaces the stored one, so a lower or equal value is ignored rather
        // than added.
        if (progress <= oldProgress) return;

        saveProgress(progress);
        int[] thresholds = getLevelThresholds();
        // The loop stops at the first threshold crossed, so one large jump notifies only once. For
        // example, going from 10 to 60 crosses both 20 and 50 but calls notifyCompleted a single
        // time.
        for (int t : thresholds) {
            if (oldProgress < t && progress >= t) {
                notifyCompleted();
                break;
            }
        }

    }

    @Override
    public String getKey() {
        return "GAME";
    }

    @Override
    protected String[] getLevelTitles() {
        return titles;
    }

    @Override
    protected String[] getLevelDescriptions() {
        return descriptions;
    }

    @Override
    protected int[] getLevelIcons() {
        return icons;
    }

    @Override
    protected int[] getLevelThresholds() {
        return thresholds;
    }
}
