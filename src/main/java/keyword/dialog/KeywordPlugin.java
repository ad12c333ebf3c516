/*
 * Shows a web page for a keyword: its first tagged URL, or a search URL when none is tagged. It
 * also manages the keyword's home-screen item, thumbnail and icon. Static helpers keep one
 * PluginItem per keyword in a shared cache, with the id made of the "keywords____" prefix plus the
 * keyword, and store the captured icon under iconDir with that id as the file name. Instances
 * resolve their URL through KeywordList asynchronously, then post the page load and title changes
 * to a Handler created on the thread that first opens the plugin.
 */
package keyword.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galnono.android.FooApp;
import com.galnono.android.keywords.KeywordList;
import com.galnono.android.keywords.KeywordResultItem;
import com.galnono.android.plugin.HomeViewPlugin;
import com.galnono.android.plugin.PluginContent;
import com.galnono.android.plugin.PluginBase.PluginEntry;
import com.galnono.android.plugin.PluginBase.PluginItem;

import callback.DataCallback;
import app.search3.SearchManager;
import app.util2.AndroidUtils;
import app.util2.FileUtils;
import app.util2.ImageUtils;
import app.util2.PathUtils2;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import app.web.WebPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class KeywordPlugin extends WebPlugin {

    Handler handler = null;

    /**
     * Icon files are named by item id, so loadKeywordIcon, deleteKeywordIcon and
     * onThumbnailCaptured all use iconDir + "/" + id.
     */
    static final String iconDir = PathUtils2.getAppDir() + "/data/keywordIcons";

    private String keyword;

    TypedMap pageSource;
    /**
     * PluginItems shared by all instances; getOrCreatePlugin adds to it and deleteKeywordIcon
     * reaches items through it.
     */
    private static ArrayList cachedPlugins = new ArrayList<>();

    /**
     * Blocks the calling thread for up to 1000 ms while the asynchronous lookup runs. It returns
     * the first result's path, or null if there is no result or the lookup does not finish in
     * time; a one-element array carries the value out of the callback.
     */
    public static String getKeywordTitle(String keyword) {
        final String[] result = new String[1];
        final ConditionVariable done = new ConditionVariable();
        KeywordList.getKeyWordInfo(keyword, 1, 1, new KeywordList.OnGetKeywordDoneListener() {

            @Override
            public void onKeywordGotten(List list) {
                if (list != null && list.size() > 0)
                    result[0] = ((KeywordResultItem) list.get(0)).path;
                done.open();
            }
        }, false);
        try {
            done.block(1000);
            // close resets the condition, which was created for this call only.
            done.close();
        } catch (Exception e) {
        }


        return result[0];
    }

    public static void deleteKeywordIcon(String keyword) {
        try {
            // Failures from clearing the cached icon or deleting the file are swallowed.
            KeywordPlugin.getOrCreatePlugin(keyword).icon = null;
            new File(iconDir + "/" + "keywords____" + keyword).delete();
        } catch (Exception e) {
        }

    }

    public static Bitmap loadKeywordIcon(String id) {
        // Ids without the keyword prefix and missing files give null, as does any exception while
        // decoding.
        if (!id.startsWith("keywords____"))
            return null;

        if (!new File(iconDir + "/" + id).exists())
            return null;

        try {
            return BitmapFactory.decodeFile(iconDir + "/" + id);
        } catch (Exception e) {
            return null;
        }
    }

    public static PluginItem getOrCreatePlugin(String keyword) {
        // Linear search by id, so the same keyword returns the same cached item and icon changes
        // are seen by every caller.
        for (int i = 0; i < cachedPlugins.size(); i++) {
            if (((PluginItem) cachedPlugins.get(i)).id.equals("keywords____" + keyword))
                return (PluginItem) cachedPlugins.get(i);
        }
        final PluginItem item = new PluginItem();
        item.dynamic = true;
        item.hidden = true;
        item.iconRes = R.drawable.home_web;
        item.bgColor = ThemeColorMap.getThemeColor(item.iconRes);
        item.id = "keywords____" + keyword;
        item.label = keyword;
        item.icon = loadKeywordIcon(item.id);
        item.hasThumbnail = true;

        FileUtils.getOrCreateDirectory(PathUtils2.getAppDir() + "/data/pluginthumbs");
        item.entry = new PluginEntry(PathUtils2.getAppDir() + "/data/pluginthumbs/" + item.id + "_thumb.png") {

            @Override
            public void onLoad() {
                // A stored icon makes thumbnail loading unnecessary; otherwise the thumbnail loads
                // on the work thread.
                if (icon != null)
                    return;

                FooApp.workHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        WebPlugin.loadThumbnail(item.id, item.entry, null);
                    }
                });
            }

            @Override
            public void onLoaded(final DataCallback callback, final boolean forceReload) {
                // getKeywordTitle blocks, so URL resolution runs on the work thread. Without a
                // tagged URL, the search URL for the label is used, and the refresh result goes to
                // the callback.
                FooApp.workHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        String title = KeywordPlugin.getKeywordTitle(item.label);
                        String url = title == null ? SearchManager.getInstance().buildSearchUrl(item.label) : title;
                        boolean result = WebPlugin.refreshThumbnail(item.id, url, item.entry, null, forceReload, false);
                        if (callback != null)
                            callback.onData(null, result);
                    }
                });
            }
        };

        cachedPlugins.add(item);
        return item;
    }

    public static final boolean isKeywordPlugin(String id) {
        return id.startsWith("keywords____");
    }

    public KeywordPlugin(Context context, String keyword) {
        super(context);

        this.keyword = keyword;
    }

    @Override
    public int openWithArgs(final TypedMap data) {
        ensureViewCreated();

        pageSource = data;
        // Created once, on the thread of the first openWithArgs call, so later posts run on that
        // thread.
        if (handler == null) {
            handler = new Handler();
        }
        String url = null;
        final Bundle contentState;
        if (data != null) {
            url = data.getStringOr("url", null);
        }
        if (data != null) {
            contentState = (Bundle) data.get("contentState");
        } else {
            contentState = null;
        }
        // An explicit "url" argument takes priority, and its load is posted; if contentState was
        // also passed, that state is restored instead of loading the URL.
        if (!AndroidUtils.isEmpty(url)) {
            final String loadUrl = url;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    keywordTime = System.currentTimeMillis();
                    dataPath = keyword;
                    if (contentState != null)
                        webWidget.restoreState(contentState);
                    else
                        webWidget.loadUrl(loadUrl);
                }
            });
            return 0;
        }

        // Without a URL, saved state is restored directly and no lookup happens.
        if (contentState != null) {
            webWidget.restoreState(contentState);
            return 0;
        }
        KeywordList.getKeyWordInfo(keyword, 1, 1, new KeywordList.OnGetKeywordDoneListener() {
            @Override
            public void onKeywordGotten(List list) {
                String url = null;
                String title = null;
                if (list != null && list.size() > 0) {
                    url = ((KeywordResultItem) list.get(0)).path;
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }
                    title = ((KeywordResultItem) list.get(0)).title;
                } else {
                    url = getUrlFromKeyword(keyword);
                    title = keyword;
                }

                final String finalTitle = title;
                final String finalurl = url;

                // onPrepareLoad is an empty hook for subclasses, called before the thumbnail
                // refresh.
                onPrepareLoad();
                PluginItem item = getItemInfo();
                if (item != null) {
                    PluginEntry entry = item.entry;
                    if (entry != null)
                        WebPlugin.refreshThumbnail(item.id, entry.url, entry, null, true, true);
                }

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // A null or empty title leaves the plugin name, title bar, keywordTime and
                        // dataPath unchanged, but the URL still loads.
                        if (finalTitle == null || finalTitle.length() <= 0) {
                        } else {
                            pluginName = finalTitle;
                            keywordTime = System.currentTimeMillis();
                            dataPath = keyword;
                            titleBarWidget.setTitle(finalTitle);
                        }
                        webWidget.loadUrl(finalurl);
                    }
                });
            }
        }, false);

        return 0;
    }

    protected String getUrlFromKeyword(String keyword) {
        return SearchManager.getInstance().buildSearchUrl(keyword);
    }

    protected void onPrepareLoad() {

    }

    @Override
    public PluginContent createPluginView(ViewGroup parentView) {
        ImageView img = new ImageView(FooApp.context);
        PluginContent widget = WebPlugin.createThumbnailWidget(parentView, img, this.getItemInfo().entry, this.getItemInfo().id);
        ((HomeViewPlugin) widget).setParentView(parentView);
        return widget;
    }

    @Override
    public PluginItem getItemInfo() {
        return KeywordPlugin.getOrCreatePlugin(keyword);
    }

    @Override
    public void onThumbnailCaptured(Bitmap thumbnail) {
        // Saving under the item id lets loadKeywordIcon find this bitmap when the item is rebuilt.
        getItemInfo().icon = thumbnail;
        if (!new File(iconDir).exists())
            new File(iconDir).mkdirs();
        ImageUtils.saveBitmap(thumbnail, iconDir + "/" + getItemInfo().id, Bitmap.CompressFormat.PNG, 100);
        FooApp.WebWidgetHelper.setItemData(201, null);
    }

    @Override
    public boolean isLocked() {
        final String dataPath = getDataPath();
        // The plugin is locked when its data path holds something other than its own keyword; a
        // null or empty path counts as unlocked.
        return !TextUtils.isEmpty(dataPath) && !keyword.equals(dataPath);
    }
}
