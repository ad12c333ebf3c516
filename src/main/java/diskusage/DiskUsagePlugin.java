/*
 * Registers the disk-usage screen as a hidden plugin, with its info item created once and shared
 * statically. The label is reloaded from the context on every getPluginInfo call. ensureView
 * builds the DiskUsageViewWrapper lazily on first use.
 */
package diskusage;

import android.content.Context;

import com.galnono.android.plugin.PluginBase;

import app.file.ui.FilePlugin;
import app.talretro.StringIds;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import com.galnono.android.galnono.fvvideoplayer.R;

public class DiskUsagePlugin extends FilePlugin {

    private static PluginBase.PluginItem sharedItem = null;

    public DiskUsagePlugin(Context context) {
        super(context);
    }

    public static PluginBase.PluginItem getPluginInfo(Context c) {
        if (sharedItem == null) {
            sharedItem = new PluginBase.PluginItem();
            sharedItem.id = "disk_usage";
            sharedItem.hidden = true;
            sharedItem.iconRes = R.drawable.home_disk;
            // The background color is taken from the theme color for the icon resource.
            int col = ThemeColorMap.getThemeColor(sharedItem.iconRes);
            sharedItem.bgColor = col;
        }
        sharedItem.label = c.getString(StringIds.disk_usage);
        return sharedItem;
    }

    @Override
    public int openWithArgs(TypedMap args) {
        return super.openWithArgs(args);
    }

    @Override
    protected void ensureView() {
        // Creates the view only once and reuses it after that.
        if (this.view == null) {
            this.view = new DiskUsageViewWrapper(this.context);
        }
    }

    @Override
    public PluginBase.PluginItem getItemInfo() {
        return getPluginInfo(context);
    }
}
