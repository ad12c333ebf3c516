/*
 * Concrete web-drive plugin registered under the "xunlei" key that opens its home URL. Its icon,
 * colour and name come from the resources referenced below, and WebNetdiskPlugin provides all the
 * behaviour.
 */
package app.web;

import android.content.Context;

import app.util2.ResourceUtil;
import app.util2.ThemeColorMap;

import app.talretro.StringIds;
import com.galnono.android.galnono.fvvideoplayer.R;

public class XunleiPlugin extends WebNetdiskPlugin {
    public XunleiPlugin(Context context) {
        super(context);
    }

    @Override
    protected int getIconId() {
        return ThemeColorMap.getThemeColor(R.drawable.home_baiduyun);
    }

    @Override
    protected String getName() {
        return ResourceUtil.getString(StringIds.netdisk_hecaiyun);
    }

    @Override
    protected int getNameResId() {
        return R.drawable.home_baiduyun;
    }

    @Override
    protected String getPluginKey() {
        return "xunlei";
    }

    @Override
    public String getHomeUrl() {
        return "https://pan.xunlei.com";
    }

}
