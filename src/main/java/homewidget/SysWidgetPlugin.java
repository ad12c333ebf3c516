/*
 * Wraps one system app widget as a plugin, identified by a key made of the prefix syswidget____
 * followed by the widget id. A static cache of plugin items lets getWidgetItem return the same
 * item for a widget id across plugin instances. The window session is created lazily by
 * openWithArgs or getViewInfo and then reused by getActionHandler and onDestroy. createPluginView
 * builds a separate home view from the parsed id.
 */
package homewidget;

import android.appwidget.AppWidgetProviderInfo;
import android.view.ViewGroup;

import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginContent;

import app.util2.TypedMap;
import app.view.ExitListener;
import app.view.PageView;
import app.widget.SysWidgetManager;
import app.widget.WidgetIdStore;
import app.widget.WidgetPluginItem;

import java.util.ArrayList;
import com.galnono.android.galnono.fvvideoplayer.R;

public class SysWidgetPlugin extends PluginBase {

    private String widgetKey;
    ExitListener host;

    /**
     * Shared by all instances; an item is appended once per widget id whose provider info is
     * found.
     */
    private static ArrayList<WidgetPluginItem> widgetItems = new ArrayList<>();

    public SysWidgetPlugin(String wf) {
        widgetKey = wf;
    }

    /**
     * toWidgetKey(42) gives syswidget____42, and parseWidgetId turns that back into 42.
     */
    public final static String toWidgetKey(int id) {
        return "syswidget____" + id;
    }

    /**
     * Strips as many characters as the prefix has without checking them; a suffix that is not an
     * integer throws NumberFormatException.
     */
    public final static int parseWidgetId(String key) {
        return Integer.parseInt(key.substring("syswidget____".length()));
    }

    /**
     * Returns the cached item for the id, or builds one that is hidden, shown in the launcher and
     * enabled only if the id is among the home widget ids. When the provider info is missing it
     * returns null without caching, so a later call tries again.
     */
    public static WidgetPluginItem getWidgetItem(int wid) {
        String id = toWidgetKey(wid);

        for (int i = 0; i < widgetItems.size(); i++) {
            if (widgetItems.get(i).id.equals(id)) {
                return widgetItems.get(i);
            }
        }


        WidgetPluginItem ret = new WidgetPluginItem(wid);
        ret.hidden = true;
        ret.icon = SysWidgetManager.getInstance().getWidgetIcon(wid);
        ret.iconRes = R.drawable.home_widget;
        ret.bgColor = 0xffe4e4e4;
        ret.id = id;
        if (WidgetIdStore.getHomeWidgetIds().contains((wid + ""))) {
            ret.enabled = true;
        } else {
            ret.enabled = false;
        }

        AppWidgetProviderInfo info = SysWidgetManager.getInstance().getWidgetInfo(wid);
        if (info == null) {
            return null;
        }

        ret.label = SysWidgetManager.getInstance().getWidgetLabel(info);

        ret.showInLauncher = true;

        widgetItems.add(ret);
        return ret;
    }

    private SystemWidgetWnd session;

    /**
     * Creates the session once from the id in widgetKey; later calls reuse it.
     */
    private void ensureSession() {
        if (session == null) {
            int wid = parseWidgetId(widgetKey);
            session = new SystemWidgetWnd(wid, this);
        }
    }

    public final static boolean isWidgetKey(String key) {
        return key.startsWith("syswidget____");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void applyArgs(TypedMap configs) {
        super.applyArgs(configs);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (session != null) {
            session.onDestroy();
        }
    }

    @Override
    public void setExitListener(ExitListener l) {
        host = l;
    }

    @Override
    public int openWithArgs(TypedMap m) {
        ensureSession();
        session.loadWidget();
        return 0;
    }

    @Override
    public PluginContent createPluginView(ViewGroup parent) {

        return new SystemWidgetHomeView(parent, parseWidgetId(widgetKey));
    }


    @Override
    public ExitListener getExitListener() {
        return host;
    }

    @Override
    public PageView getActionHandler() {
        // Before any session exists, the base handler is used.
        if (session != null) {
            return session.getHost();
        }
        return super.getActionHandler();
    }

    @Override
    public PluginItem getItemInfo() {
        return getWidgetItem(parseWidgetId(widgetKey));
    }

    @Override
    public ViewInfo getViewInfo(int vt) {
        // Only view type 0 is served, using the session's root view and the inherited viewInfo
        // object; any other type gives null.
        if (vt == 0) {
            ensureSession();
            viewInfo.viewType = vt;
            viewInfo.view = session.getRootView();
            viewInfo.layoutParams = null;

            return viewInfo;
        }
        return null;
    }
}
