/*
 * Concrete web-drive plugin for the "tianyiyun" key that supplies only identity: a themed icon
 * colour, a localised name, an icon drawable, the key and the home URL. Loading, downloads and
 * menus come from WebNetdiskPlugin, and isSupportedOnDevice hides this key outside the China
 * region.
 */
package app.web;

import android.content.Context;

import app.util2.ResourceUtil;
import app.util2.ThemeColorMap;

import app.talretro.StringIds;
import com.galnono.android.galnono.fvvideoplayer.R;

public class TianyiyunPlugin extends WebNetdiskPlugin {
    public TianyiyunPlugin(Context context) {
        super(context);
    }

    @Override
    protected int getIconId() {
        return ThemeColorMap.getThemeColor(R.drawable.home_tianyiyun);
    }

    @Override
    protected String getName() {
        return ResourceUtil.getString(StringIds.netdisk_tianyiyun);
    }

    @Override
    protected int getNameResId() {
        return R.drawable.home_tianyiyun;
    }

    @Override
    protected String getPluginKey() {
        return "tianyiyun";
    }

    @Override
    public String getHomeUrl() {
        return "https://h5.cloud.189.cn/main.html";
    }
}
