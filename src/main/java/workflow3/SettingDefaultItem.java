/*
 * Shared singleton value, protected against outside construction, whose display name joins the
 * localized default-setting text with the current-result text in parentheses.
 */
package workflow3;

import app.util2.ResourceUtil;
import app.util2.StringResources;
import workflow2.WfData;

public class SettingDefaultItem extends WfData {
    static public SettingDefaultItem instance = new SettingDefaultItem();

    protected SettingDefaultItem() {
        super(-1);
    }

    @Override
    public String getName() {
        return ResourceUtil.getString(StringResources.setting_default) + " (" +
                ResourceUtil.getString(StringResources.task_current_result) + ")";
    }
}
