/*
 * Concrete web-drive plugin for the "hecaiyun" key that supplies only identity: a themed icon
 * colour, a localised name, an icon drawable, the key and the home URL. Loading, downloads and
 * menus all come from WebNetdiskPlugin, and isSupportedOnDevice hides this key outside the China
 * region.
 */
package app.web;

import android.content.Context;

import app.util2.ResourceUtil;
import app.util2.ThemeColorMap;

import app.talretro.StringIds;
import com.galnono.android.galnono.fvvideoplayer.R;

public class HecaiyunPlugin extends WebNetdiskPlugin {
    public HecaiyunPlugin(Context context) {
        super(context);
    }

    @Override
    protected int getIconId() {
        return ThemeColorMap.getThemeColor(R.drawable.home_hecaiyun);
    }

    @Override
    protected String getName() {
        return ResourceUtil.getString(StringIds.netdisk_hecaiyun);
    }

    @Override
    protected int getNameResId() {
        return R.drawable.home_hecaiyun;
    }

    @Override
    protected String getPluginKey() {
        return "hecaiyun";
    }

    @Override
    public String getHomeUrl() {
        return "https://c.139.com/w/#/main";
    }
}
