/*
 * Maps a feature number to its localized title. Numbers 1 to 6 each have their own string
 * resource, and every other value, including 0 and negatives, falls back to the AI search title.
 */
package app.ai2;

import app.util2.ResourceUtil;
import app.util2.StringResources;

public abstract class FeatureTitles {
    public static String getFeatureTitle(int max) {
        switch (max) {
            case 1:
                return ResourceUtil.getString(StringResources.ai_image_reco);
            case 2:
                return ResourceUtil.getString(StringResources.app_switcher);
            case 3:
                return ResourceUtil.getString(StringResources.action_doodle);
            case 4:
                return ResourceUtil.getString(StringResources.screenrecorder);
            case 5:
                return ResourceUtil.getString(StringResources.long_screenshot);
            case 6:
                return ResourceUtil.getString(StringResources.ai_chat_hint);
            default:
                return ResourceUtil.getString(StringResources.ai_search);
        }
    }
}
