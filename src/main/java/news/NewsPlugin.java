package news;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galnono.android.FooApp;
import com.galnono.android.plugin.HomeViewPlugin;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginContent;

import callback.DataCallback;
import app.talretro.StringIds;
import app.util2.FileUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ThemeColorMap;
import app.web.WebPlugin;
import keyword.dialog.KeywordPlugin;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Keyword plugin for news whose home tile shows a cached web thumbnail, like the weather plugin.
 */
public class NewsPlugin extends KeywordPlugin {

    public static class NewsThumb extends PluginBase.PluginEntry {

        public NewsThumb(String path) {
            super(path);
        }

        @Override
        public void onLoad() {
            if (icon != null) {
                return;
            }
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    WebPlugin.loadThumbnail("news", NewsThumb.this, pluginInstance);
                }
            });
        }

        @Override
        public void onLoaded(final DataCallback callback, final boolean force) {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean ret = WebPlugin.refreshThumbnail("news", getKeyword(), NewsThumb.this, pluginInstance, force, false);
                    if (callback != null) {
                        callback.onData(null, ret);
                    }
                }
            });
        }
    }

    private static PluginBase.PluginItem pluginInfo;
    private static HomeViewPlugin pluginInstance;

    private static String getKeyword() {
        return KeywordPlugin.getKeywordTitle(ResourceUtil.getString(StringIds.news_plugin_keyword));
    }

    public static PluginBase.PluginItem getPluginInfo(Context c) {
        if (pluginInfo == null) {
            pluginInfo = new PluginBase.PluginItem(6);
            pluginInfo.enabled = true;
            pluginInfo.id = "news";
            pluginInfo.hidden = true;
            pluginInfo.iconRes = R.drawable.home_news;
            FileUtils.getOrCreateDirectory(PathUtils2.getAppDir() + "/data/pluginthumbs");
            pluginInfo.entry = new NewsThumb(PathUtils2.getAppDir() + "/data/pluginthumbs/news_thumb.png");
            pluginInfo.bgColor = ThemeColorMap.getThemeColor(pluginInfo.iconRes);
        }
        pluginInfo.label = c.getString(StringIds.news_plugin_name);
        return pluginInfo;
    }

    public NewsPlugin(Context ctx) {
        super(ctx, ResourceUtil.getString(StringIds.news_plugin_keyword));
    }

    @Override
    public PluginContent createPluginView(ViewGroup parentView) {
        pluginInstance = (HomeViewPlugin) WebPlugin.createThumbnailWidget(parentView, new ImageView(FooApp.context), pluginInfo.entry, pluginInfo.id);
        pluginInstance.setParentView(parentView);
        return pluginInstance;
    }

    @Override
    public PluginBase.PluginItem getItemInfo() {
        return getPluginInfo(FooApp.context);
    }
}
