/*
 * Defines the three-level TAG honor, with thresholds of 100, 1000 and 10000, each with its own
 * localized title, description and icon. Unlike GameHonor, it overrides no progress method, so
 * progress handling is left to LevelHonor.
 */
package honor2;

import app.util2.ResourceUtil;
import app.util2.StringResources;
import honor.LevelHonor;
import com.galnono.android.galnono.fvvideoplayer.R;

public class TagHonor extends LevelHonor {

    /**
     * This must stay above descriptions, because field initializers run in order and descriptions
     * reads each threshold.
     */
    int[] thresholds = new int[]{100, 1000, 10000};
    /**
     * titles, descriptions and icons are parallel to thresholds, so index i in each array
     * describes the same level.
     */
    String[] titles = new String[]{ResourceUtil.getString(StringResources.honor_tag1), ResourceUtil.getString(StringResources.honor_tag2), ResourceUtil.getString(StringResources.honor_tag3)};
    String[] descriptions = new String[]{ResourceUtil.getFormattedString(StringResources.honor_desc_tag, thresholds[0]), ResourceUtil.getFormattedString(StringResources.honor_desc_tag, thresholds[1]), ResourceUtil.getFormattedString(StringResources.honor_desc_tag, thresholds[2])};
    int[] icons = new int[]{R.drawable.honor_tag_01, R.drawable.honor_tag_02, R.drawable.honor_tag_03};

    @Override
    public String getKey() {
        return "TAG";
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
