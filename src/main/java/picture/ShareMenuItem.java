/*
 * Share toolbar item whose icon is taken from the app that would handle a send intent for the
 * plugin's current path, so the icon can change with the page shown; it is created through the
 * enclosing provider with provider.super.
 */
package picture;

import android.graphics.Bitmap;
import android.view.View;

import com.galnono.android.FooApp;

import app.util2.AndroidUtils;
import app.util2.ShareUtils;

class ShareMenuItem extends PictureViewerPlugin.ToolbarMenuProvider.ToolbarMenuItem {
    final PictureViewerPlugin.ToolbarMenuProvider provider;
    final PictureViewerPlugin plugin;

    ShareMenuItem(PictureViewerPlugin.ToolbarMenuProvider provider, int icon, String title, boolean enable,
            View.OnClickListener l, View.OnLongClickListener ll, PictureViewerPlugin plugin) {
        provider.super(icon, title, enable, l, ll);
        this.provider = provider;
        this.plugin = plugin;
    }

    @Override
    public Bitmap getIcon() {
        return ShareUtils.getAppIcon(AndroidUtils.buildSendIntent(FooApp.context, plugin.getCurrentPath()));
    }
}
