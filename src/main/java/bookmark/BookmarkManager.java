package bookmark;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import app.task.CancelChecker;
import callback.DataCallback;
import callback.DismissListener2;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import app.history.BookmarkDao;
import app.item.AppEntry;
import app.item.BookmarkItem;
import app.item.BookmarkRecord;
import app.item.FileItem2;
import app.model.TaskContext;
import app.util2.DateUtils;
import app.util2.FileUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.AndroidUtils;
import app.util2.ToastUtils;

public class BookmarkManager {
    private static BookmarkManager instance;
    private List bookmarks;
    private Object lock = new Object();
    private boolean loaded;
    private int nextId;

    final class ComparatorUsageBookmarkItem implements Comparator {
        ComparatorUsageBookmarkItem() {}

        private int compareUsage(BookmarkItem object1, BookmarkItem object2) {
            return object1.usageCount - object2.usageCount;
        }

        public int compare(Object object1, Object object2) {
            return compareUsage((BookmarkItem) object1, (BookmarkItem) object2);
        }
    }

    private BookmarkManager() {
        this.bookmarks = new ArrayList();
        this.loaded = false;
        this.nextId = 0;
        ensureLoaded();
    }

    // Stores a parsed group with its items and sub groups; the temporary parent id is restored afterwards.
    private boolean saveTree(
            SQLiteDatabase db,
            BookmarkRecord parent,
            long realId,
            List groups,
            SparseArray items) {
        long fakeId = parent.parentId;
        parent.parentId = realId;
        List its = (List) items.get((int) parent.bookmarkId);
        realId = BookmarkDao.getInstance().insertGroup(db, parent);
        if (realId < 0) {
            return false;
        }
        parent.parentId = fakeId;
        if (its != null && its.size() > 0) {
            for (int i = 0; i < its.size(); i++) {
                BookmarkItem item = (BookmarkItem) its.get(i);
                item.parentId = realId;
                BookmarkDao.getInstance().insertBookmark(db, item);
            }
        }
        for (int i2 = 0; i2 < groups.size(); i2++) {
            if (((BookmarkRecord) groups.get(i2)).parentId == parent.bookmarkId) {
                saveTree(db, (BookmarkRecord) groups.get(i2), realId, groups, items);
            }
        }
        return true;
    }

    // Parses the entries of one <DL> list until its closing tag; sub lists are parsed recursively.
    private boolean parseItems(
            long parentRealId,
            String data,
            int pos,
            List groups,
            SparseArray items,
            int[] tmpIntArray) {
        while (true) {
            String token = readTag(data, pos, tmpIntArray);
            if (AndroidUtils.isEmpty(token)) {
                ToastUtils.show(ResourceUtil.getString(StringResources.format_error), Toast.LENGTH_LONG);
                return false;
            }
            pos = tmpIntArray[0];
            if (!("p".equalsIgnoreCase(token)
                    || "dd".equalsIgnoreCase(token))) {
                if ("/dl".equals(token)) {
                    return true;
                }
                if ("dt".equalsIgnoreCase(token)) {
                    String nextToken = readTag(data, pos, tmpIntArray);
                    pos = tmpIntArray[0];
                    int tmpLastPos;
                    int tmpStartPos;
                    int i;
                    if ("h3".equals(nextToken)) {
                        tmpLastPos = data.indexOf(">", pos);
                        tmpStartPos = data.indexOf("</H3>", pos);
                        if (tmpLastPos == -1 || tmpStartPos == -1) {
                            LogUtil.logError("EEE", "not found match h3 tag");
                            return false;
                        }
                        BookmarkRecord group = new BookmarkRecord();
                        group.title = data.substring(tmpLastPos + 1, tmpStartPos);
                        if (group.title.equals("新闻")) {
                            group.bookmarkId = 0;
                        }
                        group.parentId = parentRealId;
                        group.bookmarkId = (long) this.nextId;
                        this.nextId++;
                        try {
                            int index =
                                    data.indexOf(
                                            "ADD_DATE=\"", pos)
                                            + "ADD_DATE=\"".length();
                            group.lastModified =
                                    Long.parseLong(
                                            data.substring(
                                                    index,
                                                    data.indexOf(
                                                            "\"",
                                                            index))) * 1000L;
                        } catch (Exception e) {
                        }
                        groups.add(group);
                        i = data.indexOf("<DL>", tmpStartPos);
                        if (i < 0) {
                            LogUtil.logError("EEE", "not found group DL tag");
                            return false;
                        } else if (!parseItems(group.bookmarkId, data, i + 4, groups, items, tmpIntArray)) {
                            LogUtil.logError("EEE", "parse items failed");
                            return false;
                        } else {
                            pos = tmpIntArray[0];
                        }
                    } else if ("a".equals(nextToken)) {
                        tmpLastPos = data.indexOf(">", pos);
                        tmpStartPos = data.indexOf("</A>", pos);
                        if (tmpLastPos == -1 || tmpStartPos == -1) {

                            LogUtil.logError("EEE", "not found match A tag");
                            return false;
                        }
                        BookmarkItem bookmarkItem = new BookmarkItem("");
                        bookmarkItem.type = "web";
                        bookmarkItem.title = data.substring(tmpLastPos + 1, tmpStartPos);
                        bookmarkItem.parentId = parentRealId;
                        try {
                            i = data.indexOf("ADD_DATE=\"", pos) + "ADD_DATE=\"".length();
                            bookmarkItem.lastModified = Long.parseLong(data.substring(i, data.indexOf("\"", i))) * 1000L;
                        } catch (Exception e2) {
                        }
                        tmpLastPos = data.indexOf("HREF=\"", pos);
                        if (tmpLastPos < 0) {
                            LogUtil.logError("EEE", "not found A href");
                            return false;
                        }
                        int tmpEndPos = data.indexOf("\"", "HREF=\"".length() + tmpLastPos);
                        if (tmpEndPos < 0) {
                            LogUtil.logError("EEE", "not found A href end");
                            return false;
                        }
                        bookmarkItem.path = data.substring(tmpLastPos + "HREF=\"".length(), tmpEndPos);
                        List list = (List) items.get((int) parentRealId);
                        if (list == null) {
                            list = new ArrayList();
                            items.put((int) parentRealId, list);
                        }
                        if (bookmarkItem.path.startsWith("http") || bookmarkItem.path.startsWith("HTTP")) {
                            list.add(bookmarkItem);
                        }
                        pos = tmpStartPos + 4;
                    } else {
                        LogUtil.logError("EEE", "unknonw token:" + nextToken);
                        return false;
                    }
                } else if (!"/dt".equals(token)) {
                    LogUtil.logError("EEE", "unknonw token:" + token);
                    return false;
                }
            }
        }
    }

    private boolean addItem(BookmarkItem bookmarkItem) {
        if (bookmarkItem.path == null) {
            bookmarkItem.path = "";
        }
        if (BookmarkDao.getInstance().countBookmarksByPath(bookmarkItem.type, bookmarkItem.getLocation(), bookmarkItem.parentId) > 0) {
            return false;
        }
        bookmarkItem.setBookmarkId(BookmarkDao.getInstance().addBookmark(bookmarkItem));
        return true;
    }

    private void writeFolder(long parentRealId, String name, long timeSeconds, List items, StringBuilder sb) {
        List childrenDir = getChildren(parentRealId, false);
        int counts = 0;
        for (int i = 0; i < items.size(); i++) {
            if (((BookmarkItem) items.get(i)).parentId == parentRealId) {
                counts++;
            }
        }
        if (counts != 0 || (childrenDir != null && childrenDir.size() != 0)) {
            sb.append("<DT><H3 FOLDED ADD_DATE=\"");
            sb.append(timeSeconds);
            sb.append("\">");
            sb.append(name);
            sb.append("</H3>\r\n");
            sb.append("<DL><p>\r\n");
            int i2 = 0;
            while (childrenDir != null && i2 < childrenDir.size()) {
                BookmarkRecord group = (BookmarkRecord) childrenDir.get(i2);
                writeFolder(group.bookmarkId, group.title, group.lastModified / 1000, items, sb);
                i2++;
            }
            for (i2 = 0; i2 < items.size(); i2++) {
                BookmarkItem item = (BookmarkItem) items.get(i2);
                if (item.parentId == parentRealId) {
                    sb.append("<DT><A HREF=\"");
                    sb.append(item.getLocation());
                    sb.append("\" ADD_DATE=\"");
                    sb.append(item.lastModified / 1000);
                    sb.append("\">");
                    sb.append(item.title);
                    sb.append("</A>\r\n");
                }
            }
            sb.append("</DL><p>\r\n");
        }
    }

    private void collectDescendants(long parentId, List children) {
        for (int i = 0; i < this.bookmarks.size(); i++) {
            if (((BookmarkRecord) this.bookmarks.get(i)).parentId == parentId
                    && ((BookmarkRecord) this.bookmarks.get(i)).bookmarkId != 0) {
                children.add((BookmarkRecord) this.bookmarks.get(i));
                collectDescendants(((BookmarkRecord) this.bookmarks.get(i)).bookmarkId, children);
            }
        }
    }

    private BookmarkRecord findChild(long parentId, String name) {
        List children = getChildren(parentId, false);
        for (int i = 0; children != null && i < children.size(); i++) {
            if (((BookmarkRecord) children.get(i)).title.equalsIgnoreCase(name)) {
                return (BookmarkRecord) children.get(i);
            }
        }
        return null;
    }

    public static BookmarkManager getInstance() {
        if (instance == null) {
            instance = new BookmarkManager();
        }
        return instance;
    }

    // Returns the lower-cased name of the next tag; lastPos[0] receives the position after the name.
    private String readTag(String content, int startPos, int[] lastPos) {
        int tmpStart = content.indexOf("<", startPos);
        if (tmpStart <= 0) {
            return null;
        }
        int tmpEndPos = tmpStart + 1;
        while (!(content.charAt(tmpEndPos) == '>' || content.charAt(tmpEndPos) == ' ')) {
            if (content.charAt(tmpEndPos) == '\t') {
                break;
            }
            tmpEndPos++;
        }
        lastPos[0] = content.charAt(tmpEndPos) == '>' ? tmpEndPos : tmpEndPos + 1;
        return content.substring(tmpStart + 1, tmpEndPos).toLowerCase();
    }

    private void ensureLoaded() {
        synchronized (this.lock) {
            if (!this.loaded) {
                this.loaded = true;
                loadLocked();
            }
        }
    }

    private void loadLocked() {
        synchronized (this.lock) {
            reload();
        }
    }

    public List queryItems(String key, int excludes, CancelChecker searchTask) {
        return BookmarkDao.getInstance().searchBookmarksFiltered(key, excludes, true, null, null, null);
    }

    public void chooseFolder(
            TaskContext taskContext,
            String exclude,
            long id,
            List items,
            DataCallback callback) {
        FooApp.WebWidgetHelper.shareFiles(null,
                ResourceUtil.getString(StringResources.action_choose)
                        + StoragePaths.separator
                        +
                        ResourceUtil.getString(StringResources.setting_set_icon_pos), true, null,
                new DataCallback() {
                    public void onData(Object param, Object results) {
                        if (results != null) {
                            BookmarkRecord group = BookmarkManager.getInstance().findByPath((String) results);
                            callback.onData(Long.valueOf(group.bookmarkId), group.title);
                        }
                    }
                }, taskContext);
    }

    public void showEditDialog(TaskContext taskContext, DismissListener2 dlistener) {
        FooApp.WebWidgetHelper.shareFiles(
                "bookmark://", ResourceUtil.getString(StringResources.action_edit) +
                        StoragePaths.separator + ResourceUtil.getString(StringResources.setting_set_icon_pos),
                false, null,
                new DataCallback() {
                    public void onData(Object param, Object results) {
                    }
                },
                taskContext);
    }

    public void reload() {
        this.bookmarks.clear();
        this.bookmarks.addAll(BookmarkDao.getInstance().queryGroups(null));
        BookmarkRecord root = new BookmarkRecord();
        root.lastModified = System.currentTimeMillis();
        root.bookmarkId = 0;
        root.parentId = 0;
        root.title = ResourceUtil.getString(StringResources.favorite);
        this.bookmarks.add(root);
    }

    public boolean validateName(long id, String name) {
        if (TextUtils.isEmpty(name)) {
            ToastUtils.show(StringResources.can_not_be_null, Toast.LENGTH_LONG);
            return false;
        } else if (findChild(id, name) != null) {
            ToastUtils.show(StringResources.already_exists, Toast.LENGTH_LONG);
            return false;
        } else if (name.contains("/")) {
            ToastUtils.show(StringResources.include_special_charact, Toast.LENGTH_LONG);
            return false;
        } else if (id != 0 || !ResourceUtil.getString(StringResources.setting_default).equals(name)) {
            return true;
        } else {
            ToastUtils.show(StringResources.already_exists, Toast.LENGTH_LONG);
            return false;
        }
    }

    public void addFavorite(
            TaskContext taskContext, String type, String title, String path) {
        chooseFolder(taskContext, type, 0, null, new DataCallback() {
            public void onData(Object param, Object results) {
                try {
                    boolean b =
                            BookmarkManager.getInstance()
                                    .insertRecord(
                                            type,
                                            title,
                                            path,
                                            ((Long) param).longValue());
                    if (b) {
                        ToastUtils.show(StringResources.favorite_suc, Toast.LENGTH_LONG);
                        FooApp.WebWidgetHelper.setItemData(301, null);
                        return;
                    }
                    ToastUtils.show(StringResources.favorite_fail, Toast.LENGTH_LONG);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show(StringResources.favorite_fail, Toast.LENGTH_LONG);
                }
            }
        });
    }

    public void addApps(final TaskContext taskContext, final String type, final List items) {
        if (items != null && items.size() > 30) {
            ToastUtils.show(ResourceUtil.getFormattedString(StringResources.msg_max_limit, 30), Toast.LENGTH_LONG);
            return;
        }
        if ("app".equals(type)) {
            FooApp.mainHandler.post(new Runnable() {
                public void run() {
                    BookmarkManager.this.chooseFolder(taskContext, type, 0, null,
                            new DataCallback() {
                                public void onData(Object param, Object results) {
                                    FooApp.workHandler.post(new Runnable() {
                                        public void run() {
                                            boolean suc = false;
                                            for (int i = 0; i < items.size(); i++) {
                                                AppEntry entry = (AppEntry) items.get(i);
                                                boolean b = BookmarkManager.getInstance().insertRecord("app", entry.getAppInfo().label, entry.getLocation(), ((Long) param).longValue());
                                                if (b) {
                                                    suc = true;
                                                }
                                            }
                                            if (suc) {
                                                ToastUtils.show(StringResources.favorite_suc, Toast.LENGTH_LONG);
                                                FooApp.mainHandler.post(new Runnable() {
                                                    public void run() {
                                                        FooApp.WebWidgetHelper.setItemData(301, null);
                                                    }
                                                });
                                                return;
                                            }
                                            ToastUtils.show(StringResources.favorite_fail, Toast.LENGTH_LONG);
                                        }
                                    });
                                }
                            });

                }
            });
        }
    }

    public void addItems(final TaskContext taskContext, final List items) {
        if (items == null || items.size() <= 30) {
            FooApp.mainHandler.post(new Runnable() {
                public void run() {
                    BookmarkManager.this.chooseFolder(taskContext, null, 0, null, new DataCallback() {
                        public void onData(Object param, Object results) {
                            FooApp.workHandler.post(new Runnable() {
                                public void run() {
                                    boolean suc = false;
                                    Iterator it = items.iterator();
                                    while (it.hasNext()) {
                                        FileItem2 entry = (FileItem2) it.next();
                                        String type = entry.isDirectory2() ? "folder" : PathUtils2.isAppPath(entry.getLocation()) ? "app" : "file";
                                        boolean b = BookmarkManager.getInstance().insertRecord(type, entry.getTitle2(), entry.getIdentifier(), ((Long) param).longValue());
                                        if (b) {
                                            suc = true;
                                        }
                                    }
                                    if (suc) {
                                        ToastUtils.show(StringResources.favorite_suc, Toast.LENGTH_LONG);
                                        FooApp.mainHandler.post(new Runnable() {
                                            public void run() {
                                                FooApp.WebWidgetHelper.setItemData(301, null);
                                            }
                                        });
                                        return;
                                    }
                                    ToastUtils.show(StringResources.favorite_fail, Toast.LENGTH_LONG);
                                }
                            });
                        }
                    });
                }
            });
            return;
        }

        ToastUtils.show(ResourceUtil.getFormattedString(StringResources.msg_max_limit, 30), Toast.LENGTH_LONG);
    }

    public void addEntry(
            final TaskContext taskContext, final FileItem2 entry) {
        final String type = entry.isDirectory2() ? "folder" : PathUtils2.isAppPath(entry.getLocation()) ? "app" : "file";
        chooseFolder(taskContext, type, 0, null, new DataCallback() {
            public void onData(Object param, Object results) {
                try {
                    boolean b = BookmarkManager.getInstance().insertRecord(type, entry.getTitle2(), entry.getIdentifier(), ((Long) param).longValue());
                    if (b) {
                        ToastUtils.show(StringResources.favorite_suc, Toast.LENGTH_LONG);
                        FooApp.WebWidgetHelper.setItemData(301, null);
                        return;
                    }
                    ToastUtils.show(StringResources.favorite_fail, Toast.LENGTH_LONG);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show(StringResources.favorite_fail, Toast.LENGTH_LONG);
                }
            }
        });
    }

    public boolean insertRecord(String type, String title,
                                String path, long pid) {
        BookmarkItem item = new BookmarkItem(type, title, path);
        item.parentId = pid;
        synchronized (this.lock) {
            if (addItem(item)) {
                return true;
            }
            return false;
        }
    }

    public void removeNode(BookmarkRecord node) {
        if (node != null) {
            SQLiteDatabase db = BookmarkDao.getInstance().beginTransaction();
            BookmarkDao.getInstance().deleteGroupWithBookmarks(db, node);
            this.bookmarks.remove(node);
            List<BookmarkRecord> children = getChildren(node.bookmarkId, true);
            for (int i = 0; children != null && i < children.size(); i++) {
                BookmarkDao.getInstance().deleteGroupWithBookmarks(db, children.get(i));
                this.bookmarks.remove(children.get(i));
            }
            BookmarkDao.getInstance().endTransaction(true, db);
        }
    }

    public boolean exportBookmarks(String path) {
        try {
            List<BookmarkItem> items = BookmarkDao.getInstance().searchBookmarksFiltered(null, -1, false, null, null, null);
            List<BookmarkItem> webItems = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                BookmarkItem item = items.get(i);
                if ("web".equalsIgnoreCase(item.type)) {
                    webItems.add(item);
                }
            }
            if (webItems.size() == 0) {
                return true;
            }

            StringBuilder builder = new StringBuilder();
            builder.append("<!DOCTYPE NETSCAPE-Bookmark-file-1>\r\n"
                    + "<!-- This is an automatically generated file.\r\n"
                    + "     It will be read and overwritten.\r\n"
                    + "     DO NOT EDIT! -->\r\n"
                    + "<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\r\n"
                    + "<TITLE>Bookmarks</TITLE>\r\n" + "<H1>Bookmarks Menu</H1>\r\n\r\n"
                    + "<DL>\r\n");
            writeFolder(0, "Quillbox" + ResourceUtil.getString(StringResources.favorite),
                    System.currentTimeMillis() / 1000, webItems, builder);
            builder.append("</DL>\r\n");
            FileUtils.writeStringFile(new File(path), builder.toString());
            ToastUtils.show(ResourceUtil.getString(StringResources.action_export) +
                    StoragePaths.separator + ResourceUtil.getString(StringResources.task_success) +
                    "\n" + ResourceUtil.getString(StringResources.location) + ": " + path, Toast.LENGTH_LONG);
            return true;
        } catch (Exception e) {
            ToastUtils.show(ResourceUtil.getString(StringResources.action_export) +
                    StoragePaths.separator + ResourceUtil.getString(StringResources.task_fail), Toast.LENGTH_LONG);
            return false;
        }
    }

    public int getCount() {
        return BookmarkDao.getInstance().countBookmarks();
    }

    public List getChildren(long id, boolean recursive) {
        if (recursive) {
            List<BookmarkRecord> list = new ArrayList<>();
            collectDescendants(id, list);
            return list;
        }
        List<BookmarkRecord> tmp = null;
        for (int i = 0; i < this.bookmarks.size(); i++) {
            if (((BookmarkRecord) this.bookmarks.get(i)).parentId == id
                    && ((BookmarkRecord) this.bookmarks.get(i)).bookmarkId != 0) {
                if (tmp == null) {
                    tmp = new ArrayList();
                }
                tmp.add((BookmarkRecord) this.bookmarks.get(i));
            }
        }
        return tmp;
    }


    public long getIdByPath(String path) {
        BookmarkRecord group = findByPath(path);
        return group.bookmarkId;
    }

    public String getTypeLabel(String type) {
        if ("web".equals(type)) {
            return ResourceUtil.getString(StringResources.web_site);
        }
        if ("folder".equals(type)) {
            return ResourceUtil.getString(StringResources.folder);
        }
        if ("file".equals(type)) {
            return ResourceUtil.getString(StringResources.file);
        }
        if ("app".equals(type)) {
            return ResourceUtil.getString(StringResources.app_plugin_name);
        }
        return null;
    }

    public String getUrl(long id) {
        if (((int) id) != 0) {
            return "bookmark://" + getPath(getNode(id));
        }
        return "bookmark://";
    }

    public String getPath(BookmarkRecord record) {
        if (record.parentId == 0) {
            return record.title;
        }
        Stack stack = new Stack();
        stack.push(record.title);
        while (record.parentId != 0) {
            record = getNode(record.parentId);
            stack.push(record.title);
        }
        StringBuilder buf = new StringBuilder();
        while (!stack.empty()) {
            if (buf.length() > 0) {
                buf.append("/");
            }
            buf.append((String) stack.pop());
        }
        return buf.toString();
    }

    public List getSortedSelected() {
        List<BookmarkRecord> groups = BookmarkDao.getInstance().queryGroups("g_selOrder>0");
        List<BookmarkItem> favorites = BookmarkDao.getInstance().queryBookmarks("selOrder>0");
        for (int i = 0; i < groups.size(); i++) {
            BookmarkRecord record = groups.get(i);
            BookmarkItem item = (BookmarkItem) BookmarkItem.create("bookmark://" + getInstance().getPath(record));
            favorites.add(0, item);
        }
        if (favorites.size() > 0) {
            Collections.sort(favorites, new ComparatorUsageBookmarkItem());
        }
        return favorites;
    }

    public BookmarkRecord getNode(long bid) {
        BookmarkRecord defaultNode = null;
        for (int i = 0; i < this.bookmarks.size(); i++) {
            if (((BookmarkRecord) this.bookmarks.get(i)).bookmarkId == bid) {
                return (BookmarkRecord) this.bookmarks.get(i);
            }
            if (((BookmarkRecord) this.bookmarks.get(i)).bookmarkId == 0) {
                defaultNode = (BookmarkRecord) this.bookmarks.get(i);
            }
        }
        return defaultNode;
    }

    public BookmarkRecord findByPath(String path) {
        BookmarkRecord root = getNode(0);
        path = path.substring("bookmark://".length());
        if (AndroidUtils.isEmpty(path)) {
            return root;
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        int lastIndex = 0;
        int startIndex = 0;
        BookmarkRecord node = root;
        while (true) {
            startIndex = path.indexOf("/", startIndex);
            if (startIndex <= 0) {
                node = findChild(node.bookmarkId, path.substring(lastIndex));
                return node == null ? root : node;
            }
            String name = path.substring(lastIndex, startIndex);
            node = findChild(node.bookmarkId, name);
            if (node == null) {
                return root;
            }
            startIndex++;
            lastIndex = startIndex;
        }
    }

    public boolean importBookmarks(String fileName) {
        try {
            int start;
            String content = FileUtils.readFileText(new File(fileName));
            if (content.contains("DOCTYPE NETSCAPE-Bookmark-file-1")) {
                start = content.indexOf("<DL>");
                if (start < 0) {
                    ToastUtils.show(ResourceUtil.getString(StringResources.format_error), Toast.LENGTH_LONG);
                    return false;
                }
                List groups = new ArrayList();
                SparseArray items = new SparseArray();
                BookmarkRecord root = new BookmarkRecord();
                root.bookmarkId = 1;
                root.parentId = 0;
                root.lastModified = System.currentTimeMillis();
                root.title = ResourceUtil.getString(StringResources.action_import) + "-" +
                        DateUtils.formatWith(System.currentTimeMillis(),
                                new SimpleDateFormat("yyyyMMddHHmmss"));
                groups.add(root);
                this.nextId = 2;
                if (parseItems(1, content, start + 4, groups, items, new int[1])) {
                    SQLiteDatabase db = BookmarkDao.getInstance().beginTransaction();
                    boolean result = false;
                    try {
                        result = saveTree(db, root, 0, groups, items);
                    } catch (Exception e) {
                    }
                    BookmarkDao.getInstance().endTransaction(result, db);
                    reload();
                    FooApp.WebWidgetHelper.setItemData(301, null);
                    if (result) {
                        ToastUtils.show(ResourceUtil.getString(StringResources.action_import) +
                                StoragePaths.separator +
                                ResourceUtil.getString(StringResources.task_success), Toast.LENGTH_LONG);
                        return true;
                    }
                    ToastUtils.show(ResourceUtil.getString(StringResources.action_import) +
                            StoragePaths.separator +
                            ResourceUtil.getString(StringResources.task_fail), Toast.LENGTH_LONG);
                } else {
                    ToastUtils.show(
                            ResourceUtil.getString(StringResources.format_error), Toast.LENGTH_LONG);
                }
            } else {
                ToastUtils.show(ResourceUtil.getString(StringResources.unsupported_format), Toast.LENGTH_LONG);
            }
            return false;
        } catch (Exception e2) {
            ToastUtils.show(ResourceUtil.getString(StringResources.action_import) +
                    StoragePaths.separator + ResourceUtil.getString(StringResources.task_fail), Toast.LENGTH_LONG);
            return false;
        }
    }
}
