/*
 * Supplies the favorites plugin's descriptor and views. getPluginInfo lazily creates one shared
 * static descriptor whose id, hidden flag, icon and theme colour are set only on first creation.
 * Its label is re-read from resources on every call. getItemInfo and getPluginName both go through
 * getPluginInfo with the application context.
 */
package bookmark2;

import android.content.Context;
import android.view.ViewGroup;

import app.config.QuickAccessManager;
import app.filetype.HistoryPlugin;
import app.talretro.TalreTroViewHelper;
import app.talretro.StringIds;
import app.util2.ResourceUtil;
import app.util2.ThemeColorMap;
import bookmark.ui.BookmarkListPage;
import com.galnono.android.FooApp;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginContent;
import com.galnono.android.galnono.fvvideoplayer.R;

public class BookmarkPlugin extends HistoryPlugin {

    /**
     * Created on the first getPluginInfo call and reused afterwards; the context argument is not
     * used.
     */
    static PluginBase.PluginItem instance = null;

    public static PluginBase.PluginItem getPluginInfo(final Context context) {
        if (instance == null) {
            instance = new PluginBase.PluginItem(6) {
                @Override
                public void setEnabled(boolean enable) {
                    // Enabling takes effect only when isAllowed() returns false. It then also
                    // hides the item if the bookmark list is empty. Disabling always passes
                    // through.
                    if (enable) {
                        if (!isAllowed()) {
                            super.setEnabled(enable);
                            if (QuickAccessManager.bookmarkItems.size() <= 0) {
                                setVisible(false);
                            }
                        }
                    } else {
                        super.setEnabled(enable);
                    }
                }
            };
            PluginBase.PluginItem pluginItem = instance;
            pluginItem.id = "BOOKMARK";
            pluginItem.hidden = true;
            int home_favorite = R.drawable.home_favorite;
            pluginItem.bgColor = ThemeColorMap.getThemeColor(home_favorite);
            instance.iconRes = home_favorite;
        }
        // Refreshed on every call so the label follows the current string resources.
        instance.label = ResourceUtil.getString(StringIds.favorite);
        return instance;
    }

    @Override
    protected void ensurePluginView() {
        // Built once and reused for later calls.
        if (this.pluginView == null) {
            this.pluginView = new BookmarkListPage(FooApp.context);
        }
    }

    @Override
    public PluginContent createPluginView(ViewGroup parent) {
        // Each call builds a new helper and view, separate from the cached pluginView.
        TalreTroViewHelper helper = new TalreTroViewHelper(FooApp.context, parent, null, "BOOKMARK");
        helper.setPluginType(12);
        return helper.getPluginView();
    }

    @Override
    public PluginBase.PluginItem getItemInfo() {
        return getPluginInfo(FooApp.context);
    }

    @Override
    public String getPluginName() {
        return getPluginInfo(FooApp.context).label;
    }

}
