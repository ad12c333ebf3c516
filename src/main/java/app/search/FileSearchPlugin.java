/*
 * Hidden plugin entry that opens FileSearchPage. It creates the page on first use, sets the data
 * path to the search keyword string and forwards the plugin arguments to the page. The plugin
 * metadata is built once and held in a static field.
 */
package app.search;

import android.content.Context;

import com.galnono.android.plugin.PluginBase.PluginItem;

import app.file.ui.FilePlugin;
import app.talretro.StringIds;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FileSearchPlugin extends FilePlugin {
	
	private static PluginItem pluginInfo;
	
	public FileSearchPlugin(Context context) {
		super(context);
	}
	
	public static PluginItem getPluginInfo(Context context) {
	    if(pluginInfo == null) {
            pluginInfo = new PluginItem();
            pluginInfo.id = "file_search";
            pluginInfo.hidden = true;
            pluginInfo.iconRes = R.drawable.home_file;
            pluginInfo.bgColor = ThemeColorMap.getThemeColor(pluginInfo.iconRes);
        }
        
        // The label is reloaded on every call, unlike the fields set once above, so it follows the
        // context's current string resources.
        pluginInfo.label = context.getString(StringIds.file_plugin_name);
        return pluginInfo;
	}
	
	@Override
	public int openWithArgs(TypedMap pluginData) {
		// Must run first, since openFromParams is called on view.
		ensureView();
		dataPath = context.getString(StringIds.file_plugin_keyword);
		return view.openFromParams(pluginData);
	}

    @Override
    protected void ensureView() {
        if (view == null ) {
            view = new FileSearchPage(context);
        }
    }

    @Override
    public PluginItem getItemInfo() {
        return getPluginInfo(context);
    }

}
