package app.item;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.graphics.drawable.Drawable;

import com.galnono.android.FooApp;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.util2.TypedMap;
import file.filter.FileFilter;

public class WidgetItem extends FileItem2 {
    /**
     * Looked up on the first list call and then reused by this item.
     */
    private AppWidgetManager widgetManager;
    private boolean widgetRoot = false;
    protected WidgetItem(String path) {
        this.uri = path;
        if (path.equalsIgnoreCase("widget://")) {
            widgetRoot = true;
        } else {
            widgetRoot = false;
        }
    }

    /**
     * Leaves uri null and widgetRoot false, so such items return null from list.
     */
    public WidgetItem(AppWidgetProviderInfo pinfo) {
        this.providerInfo = pinfo;
    }

    public boolean loadFromCache() {
        // True for the root or for any provider-backed item; a non-root path item reports false.
        return widgetRoot || this.providerInfo != null;
    }

    public String getExtraData() {
        return null;
    }

    public InputStream openInputStream3(TypedMap extra) {
            return null;
    }

    public OutputStream openOutputStream2(TypedMap extra) {
        return null;
    }

    public String getPath2() {
        return getLocation();
    }

    public Drawable getIcon() {
        // Density 0 asks the provider for its default-density icon; items without a provider have
        // no icon.
        return this.providerInfo != null ? this.providerInfo.loadIcon(FooApp.context, 0) : null;
    }

    public boolean isDirectory2() {
        return widgetRoot;
    }

    public boolean reload() {
        return false;
    }

    public boolean isFlagged() {
        return false;
    }

    public long getSize() {
        return 0;
    }

    public List listAll() throws RemoteException2 {
        return listFiltered(null);
    }

    public boolean loadDir() {
        return false;
    }

    public boolean rename(String newFullName) {
        return false;
    }

    public void setLastModified(long originModified) {

    }

    public void setTitle(String name) {

    }

    public ComponentName getProvider() {
        return this.providerInfo != null ? this.providerInfo.provider : null;
    }

    @Override
    public boolean equals(Object o) {
        // Identity only, so two items wrapping the same provider are not equal.
        return this == o;
    }

    @Override
    public long getLastModified() {
        return 0;
    }

    public boolean loadMetadata() {
        return false;
    }

    /**
     * Each call makes new child items, so, given identity equality, children from two calls never
     * compare equal.
     */
    public List list(FileFilter filter, TypedMap extra) {
        ArrayList apps = new ArrayList();
        if (!widgetRoot)
            return null;
        if (widgetManager == null)
            widgetManager = AppWidgetManager.getInstance(FooApp.context);
        List las = widgetManager.getInstalledProviders();
        int size = las.size();
        for (int i = 0; i < size; i++) {
            apps.add(new WidgetItem((AppWidgetProviderInfo)las.get(i)));
        }
        return apps;
    }

    public boolean deleteQuietly() {
        return false;
    }

    public boolean delete3(DeleteCallback pd) {
        return false;
    }

    public String getIdentifier() {
        if (providerInfo != null){
            return "app://"+providerInfo.provider.getClassName();
        }
        return uri != null ? uri : "app://";
    }

    public long getTimestamp() {
        return this.getLastModified();
    }

    public String toUrl() {
        return getIdentifier();
    }

    @Override
    public long getModifiedTime() {
        return this.getLastModified();
    }

    @Override
    public String getTitle2() {
        if (this.providerInfo != null)
            return this.providerInfo.loadLabel(FooApp.context.getPackageManager());
        return null;
    }

    @Override
    public String getLocation() {
        if (providerInfo != null){
            return "app://"+providerInfo.provider.getClassName();
        }
        return uri != null ? uri : "app://";
    }

    /**
     * Declared after the methods that use them; providerInfo is set only by the provider
     * constructor.
     */
    private String uri;
    private AppWidgetProviderInfo providerInfo;
    boolean initialized = false;
}
