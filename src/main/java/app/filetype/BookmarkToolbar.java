/*
 * Builds the contextual toolbar for bookmark and history lists and carries out each button's
 * action on the current selection. The constructor creates the buttons once. Each button pairs an
 * icon and label with a click handler that reads menuModel's selection. buildMenuItems returns
 * that same list every time, and each button's isAvailable decides from the selection whether it
 * applies. Static helpers classify items by type (getItemType), resolve app entries to their
 * source path (getDisplayPath) and do the share and open-folder work, so the button classes and
 * the handlers share one classification. The Edit button is added only when the page is a
 * BookmarkListPage.
 */
package app.filetype;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Toast;

import app.backup.FileActions;
import callback.DataCallback;
import callback.ResultCallback2;
import app.history.BookmarkDao;
import app.talretro.StringIds;
import app.item.BookmarkItem;
import app.item.BookmarkRecord;
import app.item.FileItem2;
import app.item.HistoryFile;
import app.item.RemoteException2;
import app.model.FloatWindowManager;
import app.util2.AndroidUtils;
import app.util2.AppCache;
import app.util2.FileUtils;
import app.util2.PackageUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ShareUtils;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import bookmark.BookmarkManager;
import bookmark.ui.BookmarkListPage;
import bookmark.ui.HistoryPage;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.keywords.KeywordResultItem;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;

import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class BookmarkToolbar extends AbsMultiMenuWidget {
    /**
     * Fixed button list built in the constructor and returned unchanged by buildMenuItems.
     */
    private List<MenuItem2> buttons;


    public BookmarkToolbar(Context context, HistoryPage pluginView) {
        buttons = new ArrayList<MenuItem2>();
        // Share reads only the first selected item, which relies on ShareButton being available
        // only for a single selection; a tap shares with sendPath false, a long press with
        // sendPath true.
        buttons.add(new ShareButton(this, R.drawable.toolbar_share,
                ResourceUtil.getString(StringIds.action_share), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareItem(false, ((FileItem2)menuModel.getSelectedItems().get(0)), modelListener);
                    }
                }, new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        shareItem(true, ((FileItem2)menuModel.getSelectedItems().get
                                (0)), modelListener);
                        return true;
                    }
                }));
        // Delete asks for confirmation first; nothing is removed until the confirm button is
        // pressed.
        buttons.add(new DeleteButton(this, R.drawable.toolbar_delete, ResourceUtil
                .getString(StringIds.action_delete), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final MessageDialog dialog = new MessageDialog(context,
                                ResourceUtil.getString(StringIds.action_delete),
                                ResourceUtil.getString(StringIds.delete_confirm),
                                FloatWindowManager.getUICreatorOf(v));
                        dialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View vv) {
                                        dialog.dismiss();
                                        // The path and the selection are read before
                                        // clearSelection, because the background thread and the
                                        // result callback still need them after the selection is
                                        // cleared.
                                        String currentPath = menuModel.getCurrentPath();
                                        final List<FileItem2> files = menuModel.getSelectedItems();
                                        menuModel.clearSelection();
                                        (new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final List<FileItem2> deleted = new ArrayList<FileItem2>();
                                        for (FileItem2 f : files) {
                                            try {
                                                if (f
                                                        .deleteQuietly())
                                                    deleted.add(f);
                                            } catch (Exception remoteException2) {}
                                        }
                                        // The outcome is handled through the main handler, where
                                        // the toast, the holder and the model are touched.
                                        FooApp.mainHandler.post(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Only a complete success removes the items in place
                                                        // through onFilesRemoved. On any failure, for
                                                        // example 2 of 3 deleted, the whole model is
                                                        // refreshed instead, so the list shows what actually
                                                        // remains.
                                                        if (deleted.size() == files.size()) {
                                                            ToastUtils.show(ResourceUtil.getString(StringIds.action_delete) + "-" + ResourceUtil.getString(StringIds.task_success), Toast.LENGTH_LONG);
                                                            menuHolder.onFilesRemoved(currentPath, (List) deleted);
                                                        } else {
                                                            menuModel.refresh(true);
                                                        }
                                                    }
                                                });
                                    }
                                })).start();
                                    }
                                });
                        dialog.setDefaultNegativeButton();
                        dialog.show();
                    }
                }));
        // Edit is offered only when the page is a BookmarkListPage.
        if (pluginView != null && pluginView instanceof BookmarkListPage) {

            buttons.add(new EditButton(this, R.drawable.toolbar_edit, ResourceUtil
                    .getString(StringIds.action_edit), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            List<FileItem2> path = menuModel.getSelectedItems();
                            // toFileItems casts every selected item to BookmarkItem; an empty
                            // result ends the click without any action.
                            final List<BookmarkItem> items = toFileItems(path);
                            if (items == null || items.size() == 0)
                                return;
                            // Anything other than exactly one "web" bookmark goes to the move
                            // flow, where a folder picker chooses a new parent for all selected
                            // items; a single web bookmark gets the edit dialog below instead.
                            if (items.size() > 1 || !"web".equals(items.get(0).getType())) {
                                final List<Integer> ignoredIds = new ArrayList<Integer>();
                                // parentId ends as the common parent of all items, or 0 when they
                                // differ. -1 means not yet set, the first item sets it, and the
                                // first mismatch sets 0, which then stays. Example: parents 5, 5,
                                // 7 give 5, 5, then 0.
                                long parentId = -1L;
                                for (int i = 0; i < items.size(); ++i) {
                                    if (parentId == -1L) {
                                        parentId = items
                                                .get(i).parentId;
                                    } else if (parentId != 0L && items
                                            .get(
                                                i).parentId != parentId) {
                                        parentId = 0L;
                                    }
                                    // Ids of selected groups are passed to the picker as its
                                    // ignored ids; the cast to int keeps only the low 32 bits of
                                    // bookmarkId.
                                    if ("bookmarkgrp".equalsIgnoreCase(items.get(i).type))
                                        ignoredIds.add(Integer.valueOf((int)items
                                                    .get(i).bookmarkId));
                                }
                                // The picker starts at the location getUrl gives for the common
                                // parent, or for id 0 when the parents differ.
                                String url = BookmarkManager.getInstance().getUrl(parentId);
                                FooApp.WebWidgetHelper
                                        .shareFiles(url, ResourceUtil.getString(StringResources.action_move_to), true, ignoredIds, new DataCallback() {
                                                    @Override
                                                    public void onData(Object key, Object value) {
                                                        // A null value means the picker returned no choice,
                                                        // so nothing moves.
                                                        if (value == null)
                                                            return;
                                                        BookmarkRecord record = BookmarkManager.getInstance().findByPath((String)value);
                                                        // All parent changes are written inside one
                                                        // transaction, opened here and closed by
                                                        // endTransaction after the loop.
                                                        SQLiteDatabase db = BookmarkDao.getInstance().beginTransaction();
                                                        for (BookmarkItem item : items) {
                                                            item.parentId = record.bookmarkId;
                                                            BookmarkDao.getInstance().updateBookmarkInDb(db, item);
                                                        }
                                                        BookmarkDao.getInstance().endTransaction(true, db);
                                                        FooApp.WebWidgetHelper.setItemData(301, null);
                                                    }
                                                },
                                                FloatWindowManager.getUICreatorOf(v));
                                return;
                            }
                            final EditBookmarkDialog dialog = new EditBookmarkDialog(context, items, FloatWindowManager.getUICreatorOf(v));
                            dialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // When isValid fails, the dialog stays open with an
                                            // error shown on the empty input.
                                            if (dialog.isValid()) {
                                                dialog.dismiss();
                                                items.get(0).parentId = dialog.getParentId();
                                                items.get(0).title = dialog.getName();
                                                String url = dialog.getUrl();
                                                if (!PathUtils2.isHttpUrl(url)) items.get(0).path = "http://" + url
                                                            .trim();
                                                else
                                                    items.get(0).path = url
                                                            .trim();
                                                BookmarkDao.getInstance().updateBookmark(items.get(0));
                                                FooApp.WebWidgetHelper.setItemData(301, null);
                                            }
                                        }
                                    });
                            dialog.show();
                        }
                    }));
        }
        buttons.add(new OpenInNewWindowButton(this, R.drawable.toolbar_openinnew,
                ResourceUtil.getString(StringIds.menu_open_in_new_window), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each selected item is opened according to its class; items of any other
                        // class are skipped.
                        List<FileItem2> files = menuModel.getSelectedItems();
                        for (int i = 0; i < files.size(); ++i) {
                            FileItem2 f = files.get(i);
                            if (f instanceof HistoryFile) {
                                FileActions.openBookmarkItem((HistoryFile)f);
                                continue;
                            }
                            if (f instanceof BookmarkItem) {
                                BookmarkItem item = (BookmarkItem)f;
                                // A bookmark group opens each direct child that is not itself a
                                // group. Nested groups are not descended into, and an exception
                                // from listAll silently ends the opening of that group.
                                if ("bookmarkgrp".equals(item.type)) {
                                    try {
                                        List<FileItem2> children = f.listAll();
                                        for (FileItem2 file : children) {
                                            if (file instanceof BookmarkItem && !"bookmarkgrp".equals(
                                                    ((BookmarkItem)file).type)) FileActions
                                                        .openDbItem((BookmarkItem)file);
                                        }
                                    } catch (Exception exception) {}
                                    continue;
                                }
                                FileActions.openDbItem(item);
                                continue;
                            }
                            // For keyword results, isFolder() true opens the identifier with
                            // openFile. Otherwise openFolder is used, which acts only when
                            // getItemType yields "folder" or "file".
                            if (f instanceof KeywordResultItem) if (((KeywordResultItem)f).isFolder()) {
                                    FileActions.openFile(f.getIdentifier());
                                } else {
                                    openFolder(f);
                                }
                        }
                    }
                }));
        buttons.add(new OpenInBrowserButton(this, R.drawable.toolbar_openinbrower,
                ResourceUtil.getString(StringIds.menu_open_in_browser), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<FileItem2> files = menuModel.getSelectedItems();
                        // Only a single selection is opened in a browser; with more items the
                        // click does nothing.
                        if (files.size() == 1)
                            PackageUtils.openWith(context, files
                                    .get(0).getLocation(), true);
                    }
                }));
        buttons.add(new OpenFolderButton(this, R.drawable.toolbar_openfolder,
                ResourceUtil.getString(StringIds.action_open_folder), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<FileItem2> files = menuModel.getSelectedItems();
                        // Also single-item only; openFolder itself ignores items whose type is
                        // neither folder nor file.
                        if (files.size() == 1)
                            openFolder(files.get(0));
                    }
                }));
    }

    /**
     * Builds the intent ShareButton uses to pick its corner app icon. It returns null for a null
     * or empty selection and looks only at the first item. "web" items give a text intent carrying
     * the share URL, "app" items a send intent for a fixed path, and anything else a send intent
     * for the item's location.
     */
    protected Intent createOpenIntent(List<FileItem2> selected) {
        if (selected == null || selected.isEmpty())
            return null;
        String type = getItemType(selected.get(0));
        String path = selected.get(0).getLocation();
        if ("web".equals(type))
            return ShareUtils.buildTextIntent(
                    AndroidUtils.buildShareUrl(path, null), null);
        if ("app".equals(type))
            return AndroidUtils.buildSendIntent(FooApp.context, "/sdcard/fake.apk");
        return AndroidUtils.buildSendIntent(FooApp.context, path);
    }

    /**
     * Maps an item to the type string the buttons test. History and bookmark items report their
     * own type. A keyword result gives "file" when isFolder() is true, else "folder" when
     * isDirectory2() is true, else null. Every other class, including a null item, gives null.
     */
    protected static String getItemType(FileItem2 item) {
        if (item instanceof HistoryFile)
            return ((HistoryFile)item).getType();
        if (item instanceof BookmarkItem)
            return ((BookmarkItem)item).getType();
        if (item instanceof KeywordResultItem) {
            if (((KeywordResultItem)item).isFolder())
                return "file";
            if (item.isDirectory2())
                return "folder";
        }
        return null;
    }

    protected static String getDisplayPath(FileItem2 item) {
        String path = item.getLocation();
        if (path.startsWith("app://")) {
            String key = path.substring(6);
            AppCache.AppItem appItem = AppCache.findItemByKey(key);
            if (appItem == null && key != null) {
                int index = key.indexOf(",");
                if (index > 0) appItem = AppCache.findItemByKeyPrefix(key.substring(0, index));
            }
            if (appItem != null)
                path = appItem.sourceDir;
        }
        return path;
    }

    @Override
    public List<MenuItem2> buildMenuItems(List curSelects) {
        return this.buttons;
    }


    /**
     * True only for items getItemType classes as "folder" or "file"; OpenFolderButton relies on
     * this.
     */
    public static boolean isFolderOrFile(FileItem2 item) {
        String type = getItemType(item);
        return ("folder".equals(type) || "file".equals(type));
    }

    /**
     * Web and app items are always shareable; "file" items only when their location is a local
     * path.
     */
    public static boolean isShareable(FileItem2 item) {
        String type = getItemType(item);
        return ("web".equals(type) || "app".equals(type) || ("file".equals(type) &&
                PathUtils2.isLocalPath(item.getLocation())));
    }

    /**
     * Opens the "file" plugin at the item's folder. A folder opens at its own location; a file
     * opens at its parent, with url_pos_file naming the file. Other types return without opening
     * anything.
     */
    public static void openFolder(FileItem2 item) {
        String type = getItemType(item);
        TypedMap params = new TypedMap();
        if ("folder".equals(type)) {
            params.putValue("url", item.getLocation());
        } else if ("file".equals(type)) {
            params.putValue("url", PathUtils2
                    .getParentPath(item.getLocation()));
            params.putValue("url_pos_file", item.getLocation());
        } else {
            return;
        }
        FooApp.WebWidgetHelper.openPlugin("file", params);
    }

    /**
     * Shares according to what the display path resolves to. An HTTP URL is shared as text through
     * buildShareUrl, an existing file goes through the share chooser, and anything else shows the
     * file_no_exist toast. sendPath and resultCallback are passed on unchanged.
     */
    public static void shareItem(boolean sendPath, FileItem2 item, ResultCallback2 resultCallback) {
        String realPath = getDisplayPath(item);
        if (PathUtils2.isHttpUrl(realPath)) {
            ShareUtils.shareTextContent(AndroidUtils
                    .buildShareUrl(realPath, null), null, true, sendPath, resultCallback);
        } else if (FileUtils.fileExists(realPath)) {
            ShareUtils.shareFileVia(realPath, true, ResourceUtil.getString(StringIds.action_share_via), sendPath, resultCallback);
        } else {
            ToastUtils.show(StringIds.file_no_exist, Toast.LENGTH_LONG);
        }
    }

    /**
     * Casts every item to BookmarkItem, so a selection holding any other class throws
     * ClassCastException; the result keeps the selection order.
     */
    private List<BookmarkItem> toFileItems(List<FileItem2> files) {
        List<BookmarkItem> result = new ArrayList<BookmarkItem>();
        for (FileItem2 f : files)
            result.add((BookmarkItem)f);
        return result;
    }
}
