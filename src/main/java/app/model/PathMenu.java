/*
 * Builds and shows a popup of places the user can jump to: storage roots, remote locations, other
 * opened windows, folder bookmarks, clipboard, note, the last copy folder and the ancestor chain
 * of the current path. Callers set the show flags, set the current path with setPath or
 * setPathAndTitle, then call show. show puts a header item for the current path in front of the
 * list from buildItems and hands it to the ListPopup. Every item callback ends in selectPath,
 * which notifies the OnPathSelectedListener and dismisses the popup. Submenus reuse the same popup
 * through showEntriesMenu and the anchor and parent views stored by the last show.
 */
package app.model;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.plugin.PluginMenuItem.ActionCallback;
import com.galnono.android.webdav.WebdavConfig;

import java.util.ArrayList;
import java.util.List;

import app.ftp.FtpConfig;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.item.BookmarkItem;
import app.item.FileItem2;
import app.item.NetdiskFile;
import app.item.RemoteException2;
import usb.UsbFile;
import com.galnono.android.galnono.fvvideoplayer.R;

public class PathMenu {
    /**
     * Created once by the ViewFactory in the constructor; every method null-checks it except the
     * item callbacks that rely on selectPath.
     */
    private ListPopup popup = null;
    private OnPathSelectedListener listener;

    private boolean showStorage = true;
    private boolean showRecent = true;
    private boolean showBookmarks = false;
    private boolean showLastCopy = false;
    private boolean showClipboard = false;
    private boolean showNote = false;
    private boolean showPathTree = true;
    /**
     * Passed to PathUtils2.getStorageItems when the storage group is built.
     */
    private boolean includeHidden = true;
    /**
     * When set, Baidu netdisk entries among the remote locations get their root name set to their
     * server path plus a slash before they are listed.
     */
    private boolean expandCloudFolders = false;
    private boolean showOpenedWindows = false;

    /**
     * Stays null until setPath or setPathAndTitle is called. show reads it, and the opened-window
     * filter calls equals on it, so it must be set before show.
     */
    private String currentPath = null;
    private String title;
    /**
     * Saved by show and reused by showEntriesMenu, so a submenu opens at the same place as the
     * menu that led to it.
     */
    private View anchorView;
    private View parentView;

    public PathMenu(ViewFactory viewMaker) {
        popup = viewMaker.create(FooApp.context);
    }

    /**
     * Appends one cumulative prefix per level to outPath and the bare level name to outTitle.
     * Example: path "a/b/c" with rootPath "/" gives "/a", "/a/b", "/a/b/c" and titles "a", "b",
     * "c". Null input, an empty path or a path of just one slash adds nothing.
     */
    private void buildPathChain(String path, List<String> outPath, List<String> outTitle, String rootPath) {
        if (path == null || rootPath == null) {
            return;
        }
        // Each leading slash is moved onto rootPath, so "/a" with root "/" becomes "a" with root
        // "//" and yields "//a".
        if (path.startsWith("/")) {
            buildPathChain(path.substring(1), outPath, outTitle, rootPath + "/");
            return;
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if ("".equals(path)) {
            return;
        }
        StringBuilder base = new StringBuilder(rootPath);
        // split drops trailing empty strings but keeps inner ones, so "a//b" yields levels "a", ""
        // and "b" and one entry with an empty title.
        String[] levels = path.split("/");
        for (int i = 0; i < levels.length; i++) {
            String name = levels[i];
            base.append(name);
            outTitle.add(name);
            outPath.add(base.toString());
            // The slash goes between levels only, so the last prefix equals rootPath plus the
            // whole trimmed path.
            if (i != levels.length - 1) {
                base.append("/");
            }
        }
    }

    /**
     * Replaces the popup's items with one entry per FileItem2 and shows it at the stored anchor.
     * The identifier becomes the path, the title the label and toUrl the subtitle. Any exception
     * is printed, and the popup is not reshown if it happens before setItems.
     */
    private void showEntriesMenu(List<FileItem2> items) {
        try {
            if (popup == null) {
                return;
            }
            int i;
            List menuItems = new ArrayList<>();
            for (i = 0; i < items.size(); i++) {
                final String path = items.get(i).getIdentifier();
                String title = items.get(i).getTitle2();
                // Default icon. The kind checks below run in order and the first match wins, so
                // bookmarks and unmatched kinds share this icon.
                int iconId = R.drawable.folder_favorite;
                String subtitle = items.get(i).toUrl();
                if (items.get(i) instanceof BookmarkItem) {
                    iconId = R.drawable.folder_favorite;
                } else if (PathUtils2.isNetdiskPath(path)) {
                    iconId = ((NetdiskFile) FileItem2.create(path)).getMediaType();
                } else if (PathUtils2.isFtpPath(path)) {
                    iconId = FtpConfig.isSftp(path) ? R.drawable.folder_sftp : R.drawable.folder_ftp;
                } else if (PathUtils2.isWebdavPath(path)) {
                    WebdavConfig cfg = WebdavConfig.getCfg(path);
                    // A path with no WebDAV config falls back to the plain WebDAV icon.
                    boolean isYandex = cfg == null ? false : cfg.isYandex;
                    iconId = isYandex ? R.drawable.home_yandex : R.drawable.folder_webdav;
                } else if (PathUtils2.isSmbPath(path)) {
                    iconId = R.drawable.folder_samba;
                }
                menuItems.add(new PluginMenuItem(title, ResourceUtil.getDrawable(iconId), new ActionCallback() {
                    @Override
                    public void onAction(View view, String identifier) {
                        // The listener gets the identifier string passed to the callback as the
                        // title, not this item's own title.
                        PathMenu.this.selectPath(path, identifier);
                    }
                }).setDesc(subtitle));
            }
            popup.setItems(menuItems);
            popup.showAt(anchorView, parentView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends parallel breadcrumb entries, root first, for local, remote, bookmark, zip and
     * workflow paths. Other schemes, null, empty and "/" add nothing. The lists are not cleared,
     * so callers pass fresh ones.
     */
    public void fillPathItems(String fullPath, List<String> outPath, List<String> outTitle) {
        String path = fullPath;
        if (path == null || "".equals(path) || "/".equals(path)) {
            return;
        }
        // Example: "/sdcard/DCIM" gives "/sdcard" and "/sdcard/DCIM" with titles "sdcard" and
        // "DCIM".
        if (PathUtils2.isLocalPath(path)) {
            if (path.startsWith("/")) {
                buildPathChain(path.substring(1), outPath, outTitle, "/");
            } else {
                buildPathChain(path, outPath, outTitle, "");
            }
        } else if (PathUtils2.isRemotePath(path)) {
            try {
                String root = PathUtils2.getRelativePath(path);
                if (!AndroidUtils.isEmpty(root) && !"/".equals(root)) {
                    buildPathChain(root.substring(1), outPath, outTitle, "/");
                    // lastIndexOf cuts right before the trailing relative part, even when the same
                    // text also occurs earlier in the URL.
                    String head = path.substring(0, path.lastIndexOf(root));
                    for (int i = 0; i < outPath.size(); i++) {
                        outPath.set(i, head + outPath.get(i));
                    }
                    outPath.add(0, PathUtils2.getServerRoot(path));
                    outTitle.add(0, "/");
                    return;
                }
                // With no relative part, only the server root is added, and only if something
                // follows "://". An exception is swallowed and leaves whatever entries were
                // already added.
                if (path.length() > path.indexOf("://") + 3) {
                    outPath.add(0, PathUtils2.getServerRoot(path));
                    outTitle.add(0, "/");
                }
            } catch (Exception e) {
            }
        } else if (PathUtils2.isBookmarkPath(path)) {
            if (!AndroidUtils.isEmpty(path)) {
                path = path.substring("bookmark://".length());
                if (path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }
                if (!AndroidUtils.isEmpty(path)) {
                    int lastPos = path.indexOf("/");
                    // The loop stops on a slash at index 0, so a trimmed path that starts with a
                    // slash is added only as one whole entry.
                    while (lastPos > 0) {
                        String tmpPath = "bookmark://" + path.substring(0, lastPos);
                        outPath.add(tmpPath);
                        outTitle.add(PathUtils2.getName(tmpPath));
                        lastPos = path.indexOf("/", lastPos + 1);
                    }
                    outPath.add("bookmark://" + path);
                    outTitle.add(PathUtils2.getName(path));
                }
            }
            outPath.add(0, "bookmark://");
            outTitle.add(0, ResourceUtil.getString(StringResources.favorite));
        } else if (PathUtils2.isZipPath(path)) {
            path = path.substring("zip://".length());
            if (!AndroidUtils.isBlank(path)) {
                String[] parts = path.split("/");
                if (parts != null && parts.length != 0) {
                    StringBuilder cur = new StringBuilder("zip://");
                    for (int i2 = 0; i2 < parts.length; i2++) {
                        if (i2 > 0) {
                            cur.append("/");
                        }
                        cur.append(parts[i2]);
                        outPath.add(cur.toString());
                        if (i2 == 0) {
                            outTitle.add(PathUtils2.getName(Uri.decode(parts[i2])));
                        } else {
                            outTitle.add(parts[i2]);
                        }
                    }
                }
            }
        } else if (PathUtils2.isWorkflowPath(path)) {
            path = path.substring("workflow://".length());
            if (!AndroidUtils.isBlank(path)) {
                if (path.equals("/")) {
                    outPath.add(fullPath);
                    outTitle.add(ResourceUtil.getString(StringResources.custom_task));
                } else {
                    String[] parts = path.split("/");
                    if (parts != null && parts.length != 0) {
                        StringBuilder cur = new StringBuilder("workflow://");
                        for (int i3 = 0; i3 < parts.length; i3++) {
                            if (i3 > 0) {
                                cur.append("/");
                            }
                            cur.append(parts[i3]);
                            outPath.add(cur.toString());
                            if (i3 == 0) {
                                outTitle.add(ResourceUtil.getString(StringResources.custom_task));
                            } else {
                                outTitle.add(parts[i3]);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects the items below the header in a fixed order: storage, remote locations, opened
     * windows, bookmarks, clipboard, note, last copy, then the path tree. Each group is gated by
     * its flag.
     */
    protected List buildItems(final String fullPath) {
        List extraItems = new ArrayList();
        if (this.showStorage) {
            List<FileItem2> entries = PathUtils2.getStorageItems(this.includeHidden, false);
            for (int i = 0; i < entries.size(); i++) {
                final String path = entries.get(i).getIdentifier();
                final String title = entries.get(i).getTitle2();
                Drawable icon = null;
                // Local non-system roots get the SD or external SD icon. USB roots get their media
                // type drawable when it is positive. Other roots get no icon.
                if (PathUtils2.isLocalPath(path) && !PathUtils2.isSystemPath(path)) {
                    icon = ResourceUtil.getDrawable(PathUtils2.isExternalSdPath(path) ? R.drawable.folder_exsd : R.drawable.folder_sd);
                } else if (PathUtils2.isUsbPath(path)) {
                    int resId = ((UsbFile) FileItem2.create(path)).getMediaType();
                    if (resId > 0) {
                        icon = ResourceUtil.getDrawable(resId);
                    }
                }
                extraItems.add(new PluginMenuItem(title, icon, new ActionCallback() {
                    @Override
                    public void onAction(View view, String id) {
                        // Unlike the submenu items, this passes the captured storage title to the
                        // listener.
                        PathMenu.this.selectPath(path, title);
                    }
                }));
            }
        }
        if (this.showRecent) {
            final List<FileItem2> recentEntries = PathUtils2.getRemoteLocations();
            if (this.expandCloudFolders) {
                for (FileItem2 item : recentEntries) {
                    if (PathUtils2.isNetdiskPath(item.getIdentifier())) {
                        String type = PathUtils2.getProviderName(item.getIdentifier());
                        if (type != null && type.equals("baidu")) {
                            ((NetdiskFile) item).setRootName(PathUtils2.getServerPath(item.getIdentifier()) + "/");
                        }
                    }
                }
            }
            // One or two remote locations are listed inline with icons and URL subtitles. Three or
            // more collapse into one "network" entry that opens them through showEntriesMenu. None
            // adds nothing.
            if (recentEntries.size() >= 1) {
                if (recentEntries.size() <= 2) {
                    int i3 = 0;
                    while (i3 < recentEntries.size()) {
                        final String path = recentEntries.get(i3).getIdentifier();
                        final String title = recentEntries.get(i3).getTitle2();
                        Drawable icon = null;
                        if (PathUtils2.isNetdiskPath(path)) {
                            int iconRes = ((NetdiskFile) FileItem2.create(path)).getMediaType();
                            if (iconRes > 0) {
                                icon = ResourceUtil.getDrawable(iconRes);
                            }
                        } else if (PathUtils2.isFtpPath(path)) {
                            int iconRes = FtpConfig.isSftp(path) ? R.drawable.folder_sftp : R.drawable.folder_ftp;
                            icon = ResourceUtil.getDrawable(iconRes);
                        } else if (PathUtils2.isWebdavPath(path)) {
                            WebdavConfig cfg = WebdavConfig.getCfg(path);
                            boolean isYandex = cfg == null ? false : cfg.isYandex;
                            icon = ResourceUtil.getDrawable(isYandex ? R.drawable.home_yandex : R.drawable.folder_webdav);
                        } else if (PathUtils2.isSmbPath(path)) {
                            icon = ResourceUtil.getDrawable(R.drawable.folder_samba);
                        }
                        PluginMenuItem contactItem = new PluginMenuItem(title, icon, new ActionCallback() {
                            @Override
                            public void onAction(View view, String identifier) {
                                PathMenu.this.selectPath(path, title);
                            }
                        });
                        contactItem.setDesc(recentEntries.get(i3).toUrl());
                        extraItems.add(contactItem);
                        i3++;
                    }
                } else {
                    String subtitle = ResourceUtil.getString(StringResources.network);
                    extraItems.add(new PluginMenuItem(subtitle, ResourceUtil.getDrawable(R.drawable.key_icon_right), new ActionCallback() {
                        @Override
                        public void onAction(View view, String identifier) {
                            PathMenu.this.showEntriesMenu(recentEntries);
                        }
                    }));
                }
            }
        }
        if (this.showOpenedWindows) {
            // Keeps only other windows whose path is local or remote and for which
            // FileItem2.create returns an item. The submenu entry appears only if at least one is
            // left.
            List windowPaths = FooApp.WebWidgetHelper.getHistory();
            if (windowPaths.size() >= 1) {
                final List<FileItem2> windowItems = new ArrayList<>();
                for (int i = 0; i < windowPaths.size(); i++) {
                    String windowPath = (String) windowPaths.get(i);
                    if (!this.currentPath.equals(windowPath)
                            && (PathUtils2.isLocalPath(windowPath) || PathUtils2.isRemotePath(windowPath))) {
                        FileItem2 item = FileItem2.create((String) windowPaths.get(i));
                        if (item != null) {
                            windowItems.add(item);
                        }
                    }
                }
                if (windowItems.size() > 0) {
                    extraItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.opened_window), ResourceUtil.getDrawable(R.drawable.key_icon_right), new ActionCallback() {
                        @Override
                        public void onAction(View view, String identifier) {
                            PathMenu.this.showEntriesMenu(windowItems);
                        }
                    }));
                }
            }
        }
        if (this.showBookmarks) {
            try {
                // Limits the query to folders, and to local ones when recent locations are hidden
                // (true ^ x equals !x). The list is queried here to decide whether to add the
                // entry.
                FileItem2 parent = BookmarkItem.create("bookmark://");
                parent.putExtra("bookmark_f_only", Boolean.valueOf(true));
                parent.putExtra("bookmark_local_f_only", Boolean.valueOf(true ^ isShowRecent()));
                if (parent.listAll().size() > 0) {
                    extraItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.favorite) + " (" + ResourceUtil.getString(StringResources.folder) + ")", ResourceUtil.getDrawable(R.drawable.key_icon_right), new ActionCallback() {
                        @Override
                        public void onAction(View view, String identifier) {
                            // The list is queried again on click so it is current. An empty result
                            // shows a toast instead of a submenu, and a RemoteException2 makes the
                            // click do nothing.
                            try {
                                FileItem2 parent = BookmarkItem.create("bookmark://");
                                parent.putExtra("bookmark_f_only", Boolean.valueOf(true));
                                parent.putExtra("bookmark_local_f_only", Boolean.valueOf(true ^ PathMenu.this.isShowRecent()));
                                List<FileItem2> bookmarks = parent.listAll();
                                if (bookmarks.size() <= 0) {
                                    ToastUtils.show(ResourceUtil.getString(StringResources.favorite) + StoragePaths.separator + ResourceUtil.getString(StringResources.is_null), Toast.LENGTH_LONG);
                                    return;
                                }
                                PathMenu.this.showEntriesMenu(bookmarks);
                            } catch (RemoteException2 e) {
                            }
                        }
                    }));
                }
            } catch (RemoteException2 e2) {
            }
        }
        if (this.showClipboard) {
            extraItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.clipboard), ResourceUtil.getDrawable(R.drawable.folder_clipboard), new ActionCallback() {
                @Override
                public void onAction(View view, String identifier) {
                    PathMenu.this.selectPath("clipboard://", identifier);
                }
            }));
        }
        // Also hidden when notes are disabled app-wide, whatever the flag says.
        if (this.showNote && !FooApp.noteDisabled) {
            extraItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.note), ResourceUtil.getDrawable(R.drawable.folder_note), new ActionCallback() {
                @Override
                public void onAction(View view, String identifier) {
                    PathMenu.this.selectPath("note://", identifier);
                }
            }));
        }
        if (this.showLastCopy) {
            // Read from the "last_copy2_dir" preference. Null or empty adds nothing, otherwise the
            // item before it gets a divider.
            final String lastCopy = AppSettings2.getInstance().getStringPref("last_copy2_dir", null);
            if (!TextUtils.isEmpty(lastCopy)) {
                if (extraItems.size() > 0) {
                    ((PluginMenuItem) extraItems.get(extraItems.size() - 1)).setDivider(extraItems.size() > 0);
                }
                extraItems.add(new PluginMenuItem(PathUtils2.getName(lastCopy), ResourceUtil.getDrawable(R.drawable.folder_history), new ActionCallback() {
                    @Override
                    public void onAction(View view, String identifier) {
                        PathMenu.this.selectPath(lastCopy, identifier);
                    }
                }));
            }
        }
        // Recorded before the path tree is added, so the divider below can mark where the earlier
        // groups end.
        int itemCount = extraItems.size();
        int lastItemIndex = itemCount - 1;
        if (this.showPathTree) {
            List<String> PathItems = new ArrayList();
            List<String> pathName = new ArrayList();
            fillPathItems(fullPath, PathItems, pathName);
            for (int i4 = 0; i4 < PathItems.size(); i4++) {
                final String itemPath = PathItems.get(i4);
                String label = pathName.get(i4);
                // indent by depth, at most five levels
                StringBuilder spaces = new StringBuilder();
                // Example: depth 0 gives "|--name", depth 2 gives four spaces then "|--name", and
                // depth 5 or more stays at ten spaces.
                for (int i2 = 0; i2 < i4 && i2 < 5; i2++) {
                    spaces.append("  ");
                }
                spaces.append("|--");
                extraItems.add(new PluginMenuItem(spaces + label, new ActionCallback() {
                    @Override
                    public void onAction(View view, String name) {
                        // Only this group checks the listener itself, so with no listener these
                        // items neither notify nor dismiss the popup.
                        if (PathMenu.this.listener != null) {
                            PathMenu.this.selectPath(itemPath, name);
                        }
                    }
                }));
            }
        }
        // A divider goes only when there are earlier items and the path tree added at least one
        // entry.
        if (lastItemIndex >= 0 && extraItems.size() > itemCount) {
            ((PluginMenuItem) extraItems.get(lastItemIndex)).setDivider(true);
        }
        return extraItems;
    }

    public void setShowBookmarks(boolean showBookmarks) {
        this.showBookmarks = showBookmarks;
    }

    public void setShowClipboard(boolean show) {
        this.showClipboard = show;
    }

    public void setShowOpenedWindows(boolean show) {
        this.showOpenedWindows = show;
    }

    public void setShowLastCopy(boolean showLastCopy) {
        this.showLastCopy = showLastCopy;
    }

    public void setShowStorage(boolean showStorage) {
        this.showStorage = showStorage;
    }

    public void setShowNote(boolean show) {
        this.showNote = show;
    }

    public void setShowPathTree(boolean show) {
        this.showPathTree = show;
    }

    public void setShowRecent(boolean showRecent) {
        this.showRecent = showRecent;
    }

    public void setIncludeHidden(boolean includeHidden) {
        this.includeHidden = includeHidden;
    }

    public boolean isShowStorage() {
        return this.showStorage;
    }

    /**
     * Also read by the bookmark query, where hiding recent locations limits bookmarks to local
     * folders.
     */
    public boolean isShowRecent() {
        return this.showRecent;
    }

    public boolean isShowBookmarks() {
        return this.showBookmarks;
    }

    /**
     * Notifies first, then dismisses. With no listener the popup still closes.
     */
    protected void selectPath(String path, String title) {
        if (this.listener != null) {
            this.listener.onPathSelected(path, title);
        }
        if (this.popup != null) {
            this.popup.dismiss();
        }
    }

    public void setPath(String path) {
        // The title comes from the FileItem2 created for the path.
        setPathAndTitle(path, FileItem2.create(path).getTitle2());
    }

    public void setPathAndTitle(String path, String title) {
        this.currentPath = path;
        this.title = title;
    }

    public void setPopupSize(int iconSize, int width, int height) {
        if (this.popup != null) {
            this.popup.setLayout(iconSize, width, height);
        }
    }

    public void setOnPathSelectedListener(OnPathSelectedListener listener) {
        this.listener = listener;
    }

    public void setExpandCloudFolders(boolean expandCloudFolders) {
        this.expandCloudFolders = expandCloudFolders;
    }

    public void show(View v, View parent) {
        if (this.popup != null) {
            try {
                this.anchorView = v;
                this.parentView = parent;
                // For the favorites root, only the header is shown. Other paths are normalized
                // before their items are built.
                List items = "bookmark://".equals(this.currentPath) ? new ArrayList() : buildItems(PathUtils2.normalizePath(this.currentPath));
                // The header for the current path always goes at index 0 and gets a divider only
                // when other items follow. Any exception is printed and the popup is not shown.
                items.add(0, new PluginMenuItem(this.title, new ActionCallback() {
                    @Override
                    public void onAction(View view, String identify) {
                        PathMenu.this.selectPath(PathMenu.this.currentPath, identify);
                    }
                }).setDivider(items.size() > 0));
                this.popup.setItems(items);
                this.popup.setClickable(false);
                this.popup.showAt(v, parent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface OnPathSelectedListener {
        void onPathSelected(String path, String title);
    }
}
