/*
 * Home-screen weather tile backed by a web page. getPluginInfo lazily builds one shared PluginItem
 * whose entry is a WeatherThumb pointing at a thumbnail file in the app's plugin thumbnail
 * directory. createPluginView builds the thumbnail widget and stores it in the static
 * pluginInstance, which WeatherThumb later passes to WebPlugin when it loads or refreshes. Opening
 * the plugin records the "web_weather_visited" preference. Until that is set, refreshes that are
 * not forced report no update.
 */
package plugin.weather;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.plugin.HomeViewPlugin;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginContent;

import java.io.File;

import callback.DataCallback;
import app.talretro.StringIds;
import app.util2.AndroidUtils;
import app.util2.FileUtils;
import app.util2.LocaleUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import app.web.WebPlugin;
import keyword.dialog.KeywordPlugin;
import com.galnono.android.galnono.fvvideoplayer.R;

public class WeatherPlugin extends KeywordPlugin {

    /**
     * Thumbnail entry whose loading work is always posted to the main handler rather than run on
     * the calling thread.
     */
    public static class WeatherThumb extends PluginBase.PluginEntry {

        public WeatherThumb(String path) {
            super(path);
        }

        @Override
        public void onLoad() {
            // Once an icon is present, later load requests do nothing.
            if (icon != null) {
                return;
            }

            FooApp.mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    WebPlugin.loadThumbnail("weather", WeatherThumb.this, pluginInstance);
                }
            });
        }

        /**
         * A forced refresh always goes ahead. Otherwise the refresh waits until the weather page
         * has been opened once, and until then the callback receives false. The callback may be
         * null.
         */
        @Override
        public void onLoaded(final DataCallback callback, final boolean force) {
            FooApp.mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (!force && !AppSettings2.getInstance().getBoolean("web_weather_visited", false)) {
                        if (callback != null) {
                            callback.onData(null, false);
                        }
                        return;
                    }

                    // The refresh result is passed to the callback, so callers learn whether the
                    // thumbnail changed.
                    boolean ret = WebPlugin.refreshThumbnail("weather", getKeyword(), WeatherThumb.this, pluginInstance, force, false);

                    if (callback != null) {
                        callback.onData(null, ret);
                    }

                }
            });
        }
    }

    /**
     * Static fields are shared by every WeatherPlugin instance. pluginInstance stays null until
     * createPluginView has run.
     */
    private static PluginBase.PluginItem pluginInfo;
    private static HomeViewPlugin pluginInstance;
    private static ImageView thumbView;

    /**
     * Turns the localized weather keyword into the title form used by KeywordPlugin.
     */
    private static String getKeyword() {
        String l = ResourceUtil.getString(StringIds.weather_plugin_keyword);
        return KeywordPlugin.getKeywordTitle(l);
    }

    /**
     * The item is built on the first call only, but its label is re-read from the given context on
     * every call so it follows the current language.
     */
    public static PluginBase.PluginItem getPluginInfo(Context c) {
        if (pluginInfo == null) {
            pluginInfo = new PluginBase.PluginItem(6);
            pluginInfo.enabled = true;
            pluginInfo.id = "weather";
            pluginInfo.hidden = true;
            pluginInfo.iconRes = R.drawable.home_weather;

            // The thumbnail directory is created before the entry that points into it.
            FileUtils.getOrCreateDirectory(PathUtils2.getAppDir() + "/data/pluginthumbs");
            if (AndroidUtils.getVersionCode() == 10) {
                new File(PathUtils2.getAppDir() + "weather_thumb.png").delete();
            }

            pluginInfo.entry = new WeatherThumb(PathUtils2.getAppDir() + "/data/pluginthumbs/weather_thumb.png");
            pluginInfo.bgColor = ThemeColorMap.getThemeColor(pluginInfo.iconRes);
        }

        pluginInfo.label = c.getString(StringIds.weather_plugin_name);
        return pluginInfo;
    }
    
    public WeatherPlugin(Context ctx) {
        super(ctx, ResourceUtil.getString(StringIds.weather_plugin_keyword));
    }

    @Override
    public int openWithArgs(TypedMap param) {
        // The flag is written only the first time; after that, non-forced refreshes in
        // WeatherThumb.onLoaded proceed.
        if (!com.galnono.android.AppSettings2.getInstance().getBoolean("web_weather_visited", false)) {
            com.galnono.android.AppSettings2.getInstance().setBooleanPref("web_weather_visited", true);
        }
    
        return super.openWithArgs(param);
    }

    @Override
    protected String getUrlFromKeyword(String keyword) {
        if (LocaleUtils.isChineseLocale()) {
            return "http://m.sohu.com/weather/?pg=WTINDEX";
        }

        return "http://weather.yahoo.com/";
    }

    /**
     * Reads the static pluginInfo, so getPluginInfo must have run first. The widget created here
     * becomes the pluginInstance used by later thumbnail loads.
     */
    @Override
    public PluginContent createPluginView(ViewGroup parentView) {
        thumbView = new ImageView(FooApp.context);
        pluginInstance = (HomeViewPlugin) WebPlugin.createThumbnailWidget(parentView, thumbView, pluginInfo.entry, pluginInfo.id);
        pluginInstance.setParentView(parentView);
        return pluginInstance;
    }

    @Override
    public PluginBase.PluginItem getItemInfo() {
        return getPluginInfo(FooApp.context);
    }

    /**
     * Captured bitmaps are discarded here.
     */
    @Override
    public void onThumbnailCaptured(Bitmap bmp) {
    }
}
