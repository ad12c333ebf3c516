package app.file.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.item.FileItem2;
import app.util2.TypedMap;
import com.galnono.android.StoragePaths;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.GalnoNoMainUI;
import com.galnono.android.plugin.PluginBase;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Jobs FL13-FL19: the home tiles' plugins of files and lists, opened as the home page opens them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginJobsTest {
    GalnoNoMainUI main;

    @Before
    public void start() throws Exception {
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        app.util2.AndroidVersion.recheck();
        new com.galnono.android.galnono.Start().launch();
        main = FVMainUIService.getInstance().mainView;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // the app's time runs on with the wait (its delayed posts: the plugin's args come 250 ms after its open)
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        return null;
    }

    /**
     * Opens the home tile's plugin, then hands it its args as the main window hands them on
     * (onOpenParams reaches only a page in a floating window, which this build does not show: reported).
     */
    PluginBase open(String id, TypedMap params) throws InterruptedException {
        main.openPlugin(id, null);
        await(() -> main.getCurrentShownPlugin() != null && id.equals(main.getCurrentShownPlugin().getItemInfo().id));
        if (params != null) main.getCurrentShownPlugin().openWithArgs(params);
        return main.getCurrentShownPlugin();
    }

    static File file(String path, int size) throws Exception {
        File f = new File(StoragePaths.sdcardPath, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    static List<?> listed(FilePlugin p) {
        return p.view.contentWidget.getAdapterList();
    }

    static boolean lists(FilePlugin p, String name) {
        return listed(p) != null && listed(p).stream().anyMatch(i -> ((FileItem2) i).getTitle2().equals(name));
    }

    @Test
    public void fl13_fileSearchFindsAFileByName() throws Exception {
        file("docs/deep/needle_report.txt", 3);
        file("docs/other.txt", 3);
        TypedMap args = new TypedMap();
        args.putValue("pluginAction", 2);
        args.putValue("keyword", "needle");
        args.putValue("search_all", true);
        FilePlugin p = (FilePlugin) open("file_search", args);
        await(() -> lists(p, "needle_report.txt"));
        assertFalse(lists(p, "other.txt"));
    }

    @Test
    public void fl14_diskUsageShowsEachEntrysShare() throws Exception {
        File big = file("du/big.bin", 3000);
        file("du/small.bin", 1000);
        TypedMap args = new TypedMap();
        args.putValue("url", big.getParent());
        FilePlugin p = (FilePlugin) open("disk_usage", args);
        await(() -> lists(p, "big.bin") && lists(p, "small.bin"));
        // listed by size, the largest first
        assertEquals("big.bin", ((FileItem2) listed(p).get(0)).getTitle2());
    }

    static List<?> listed(FilePluginBase p) {
        return p.getContentView() == null ? null : p.getContentView().contentWidget.getAdapterList();
    }

    @Test
    public void fl15_mediaLibraryTilesOpenTheirPages() throws Exception {
        for (String id : new String[]{"picture", "music", "video", "document"}) {
            PluginBase p = open(id, null);
            assertNotNull(id, p.getViewInfo(0).view.getParent());
        }
    }

    @Test
    public void fl15_folderPinnedToTopWithALongPathIsKeptAfterARestart() throws Exception {
        // a path of some 190 characters: its length in the saved list is a byte above 127, no UTF-8 text
        File folder = new File(StoragePaths.sdcardPath, "DCIM/" + "clip".repeat(15));
        folder.mkdirs();
        FileItem2 item = FileItem2.create(folder.getPath());
        // what the selection toolbar's top button does in the video library
        app.config.VideoTopConfig.getInstance().moveAllToFront(java.util.Collections.singletonList(item), true);
        ReflectionHelpers.setStaticField(app.config.VideoTopConfig.class, "instance", null); // a new process
        List<?> top = app.config.VideoTopConfig.getInstance().getItems();
        assertFalse(top.isEmpty());
        assertEquals(item.getIdentifier(), ((FileItem2) top.get(0)).getIdentifier());
    }

    @Test
    public void fl15_songsWithoutArtistSortDescendingByArtist() throws Exception {
        app.item.MusicFile a = new app.item.MusicFile("music://a.mp3"), b = new app.item.MusicFile("music://b.mp3");
        // no artist on either: the names decide, and descending puts b first
        assertTrue(new sort.AltNameComparator(false).compare(a, b) > 0);
    }

    @Test
    public void fl16_appManagerListsInstalledApps() throws Exception {
        FilePluginBase p = (FilePluginBase) open("app", new TypedMap());
        String self = com.galnono.android.FooApp.context.getPackageName();
        await(() -> listed(p) != null && listed(p).stream().anyMatch(i -> i instanceof app.item.AppEntry && self.equals(((app.item.AppEntry) i).getPackageName())));
    }

    @Test
    public void fl17_historyListsAVisitedFolder() throws Exception {
        File seen = file("seen/a.txt", 1).getParentFile();
        TypedMap args = new TypedMap();
        args.putValue("url", seen.getPath());
        open("file", args);
        FilePluginBase p = (FilePluginBase) open("HISTORY", new TypedMap());
        await(() -> listed(p) != null && listed(p).stream().anyMatch(i -> seen.getPath().equals(((app.item.HistoryFile) i).path)));
    }

    @Test
    public void fl18_bookmarksExportAndImportAsHtml() throws Exception {
        bookmark.BookmarkManager bm = bookmark.BookmarkManager.getInstance();
        assertTrue(bm.insertRecord("web", "Local page", "http://127.0.0.1/page", 0));
        File html = new File(StoragePaths.sdcardPath, "bookmarks.html");
        assertTrue(bm.exportBookmarks(html.getPath()));
        assertTrue(new String(Files.readAllBytes(html.toPath())).contains("http://127.0.0.1/page"));
        int before = bm.getCount();
        assertTrue(bm.importBookmarks(html.getPath()));
        assertTrue(bm.getCount() > before);
        open("BOOKMARK", null);
    }

    @Test
    public void fl18_importedBookmarkKeepsItsDate() throws Exception {
        // as a browser exports it: ADD_DATE in seconds
        File html = new File(StoragePaths.sdcardPath, "browser.html");
        Files.write(html.toPath(), ("<!DOCTYPE NETSCAPE-Bookmark-file-1>\r\n<DL><p>\r\n"
                + "<DT><A HREF=\"http://127.0.0.1/dated\" ADD_DATE=\"1700000000\">Dated</A>\r\n</DL><p>\r\n").getBytes());
        bookmark.BookmarkManager bm = bookmark.BookmarkManager.getInstance();
        assertTrue(bm.importBookmarks(html.getPath()));
        assertTrue(bm.exportBookmarks(html.getPath()));
        assertTrue(new String(Files.readAllBytes(html.toPath())).contains("http://127.0.0.1/dated\" ADD_DATE=\"1700000000\""));
    }
}
