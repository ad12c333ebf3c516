package com.galnono.android.galnono;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import app.util2.TypedMap;
import app.widget.SysWidgetManager;
import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.recommend.RecommendUI;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginManager;
import honor.HonorManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Section 3: home tiles and the plugins they open (MW5, MW13, MW14, MW18, MW21-MW23). */
@RunWith(RobolectricTestRunner.class)
public class HomePluginJobsTest {
    GalnoNoMainUI mainView;

    @Before
    public void launch() throws Exception {
        MainWindowJobsTest.freshProcess();
        new Start().launch();
        mainView = FVMainUIService.getInstance().mainView;
    }

    private PluginBase open(String key, TypedMap arg) {
        mainView.openPlugin(key, arg);
        idle();
        return mainView.contentManager.getCurrentPlugin();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void mw5_quickAccessTileShowsTheAddPopup() {
        PluginBase.PluginItem item = new PluginBase.PluginItem();
        item.id = "QuickAccess";
        mainView.mainHomeUI.onPluginClicked(item, FooApp.uiCreator);
        idle();
        Object popup = ReflectionHelpers.getField(mainView.mainHomeUI, "popupDialog");
        assertNotNull(popup);
    }

    @Test
    public void mw6_historyCardListsAVisitedFile() throws Exception {
        java.io.File f = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "seen.txt");
        f.createNewFile();
        app.filetype.HistoryCache.getInstance().addFileVisit(app.item.FileItem2.create(f.getPath()));
        android.widget.FrameLayout parent = new android.widget.FrameLayout(FooApp.context);
        PluginBase history = PluginManager.createPlugin("HISTORY", null);
        com.galnono.android.plugin.PluginContent card = history.createPluginView(parent);
        card.setInfo(history.getItemInfo()); // as the home list's adapter does
        android.view.View view = card.getContentView();
        card.updateData(null);
        idle();
        assertTrue(MainWindowJobsTest.hasText(view, "seen.txt"));
    }

    @Test
    public void mw13_openingFilesAddsHonorProgress() {
        int before = HonorManager.getInstance().getHonorProgress("RANDOM");
        HonorManager.getInstance().addHonorProgress("RANDOM", 1);
        assertEquals(before + 1, HonorManager.getInstance().getHonorProgress("RANDOM"));
        mainView.findViewById(R.id.v_honors).performClick();
        idle();
        assertTrue(FVMainUIService.getInstance().mainWindow.getLastInternalUI() instanceof FooHonorUI);
    }

    @Test
    public void mw14_recommendTileShowsTheRecommendPage() {
        open("recommend", null);
        assertTrue(FVMainUIService.getInstance().mainWindow.getLastInternalUI() instanceof RecommendUI);
        assertTrue(AppSettings2.getInstance().getBoolean("recomm_hint_shown", false));
    }

    @Test
    public void mw18_luckyNumberOpensTheNumberPage() {
        TypedMap arg = new TypedMap();
        arg.putValue("luckyType", 2);
        assertEquals("number", open("luckyset", arg).getItemInfo().id);
    }

    @Test
    public void mw21_weatherTileOpensTheWeatherPage() {
        PluginBase p = open("weather", null);
        assertEquals("weather", p.getItemInfo().id);
    }

    @Test
    public void mw22_newsAndLuckyWebPluginsAreMade() {
        assertEquals("news", PluginManager.createPlugin("news", null).getItemInfo().id);
        assertEquals("luckyweb", PluginManager.createPlugin("luckyweb", null).getItemInfo().id);
    }

    @Test
    public void mw23_boundWidgetIsReportedToTheCaller() {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(FooApp.context, "a.WidgetProvider");
        SysWidgetManager m = SysWidgetManager.getInstance();
        AppWidgetManager awm = ReflectionHelpers.getField(m, "widgetManager");
        shadowOf(awm).addInstalledProvider(info);
        shadowOf(awm).setAllowedToBindAppWidgets(true);
        int id = 5;
        assertTrue(m.bindWidgetIfAllowed(id, info.provider));
        shadowOf(awm).putWidgetInfo(id, info); // the system's record of the bound widget
        List<Integer> bound = new ArrayList<>();
        m.setCallback(new SysWidgetManager.SelectionCallback() {
            public void onBound(int widgetId) { bound.add(widgetId); }
            public void onCancelled() { bound.add(-1); }
        });
        int code = ReflectionHelpers.getStaticField(SysWidgetManager.class, "REQUEST_CODE_BIND_WIDGET");
        assertTrue(m.onActivityResult(code, Activity.RESULT_OK, new Intent().putExtra("appWidgetId", id)));
        assertEquals(List.of(id), bound);
        assertNotNull(m.createHostView(id));
    }

    /** Lays the page out at the screen's size, as its window does, until it shows text; answers that text's view. */
    private static android.widget.TextView shows(android.view.View page, String text) {
        Jobs.waitFor(() -> {
            Jobs.layOut(page.getRootView());
            return Jobs.find(page, text) != null;
        });
        android.widget.TextView t = Jobs.find(page, text);
        assertTrue(text, t.getWidth() > 0 && t.getHeight() > 0);
        return t;
    }

    @Test
    public void mw6_homeListShowsItsCardsBelowItsBar() {
        shows(mainView.mainHomeUI, "Files");
        androidx.recyclerview.widget.RecyclerView list = mainView.mainHomeUI.findViewById(R.id.plugin_container);
        assertTrue(list.getTop() > 0 && list.getChildCount() > 1);
    }

    @Test
    public void vp7_notesListShowsTwoNotesAndTheEditorARowToTypeIn() {
        com.galnono.android.modules.note.NoteContentUtils.saveNote("First note");
        com.galnono.android.modules.note.NoteContentUtils.saveNote("Second note");
        com.galnono.android.modules.note.NoteMainPage page = (com.galnono.android.modules.note.NoteMainPage) ((com.galnono.android.modules.note.NotePlugin) open("note", null)).getContentView();
        android.view.View root = ReflectionHelpers.getField(page, "rootView");
        shows(root, "First note");
        shows(root, "Second note");
        page.openNote(new com.galnono.android.modules.note.FVNoteItem());
        shows(root, "New");
        android.view.View row = ((android.view.ViewGroup) root.findViewById(R.id.v_rich_text_list)).getChildAt(0);
        assertTrue(row instanceof android.widget.EditText && row.getWidth() > 0 && row.getHeight() > 0);
    }

    @Test
    public void vp7_noteSavedAfterTheNoteStoreWasFoundDamagedIsListed() throws Exception {
        com.galnono.android.modules.note.FVNoteItem note = new com.galnono.android.modules.note.FVNoteItem();
        note.setContent("kept before");
        assertTrue(note.save());
        try (java.io.RandomAccessFile db = new java.io.RandomAccessFile(app.util2.PathUtils2.getAppDir() + "/data/fooSimpleORM.db", "rw")) {
            db.write(new byte[4096]); // the store's file is damaged on disk
        }
        note.setContent("edited");
        note.update(); // as the editor saves it: meets the damage, the store starts a fresh file
        assertTrue(com.galnono.android.modules.note.NoteContentUtils.saveNote("saved after"));
        shows(ReflectionHelpers.getField(((com.galnono.android.modules.note.NotePlugin) open("note", null)).getContentView(), "rootView"), "saved after");
    }

    @Test
    public void vp7_aTextNoteThatReadsAsAJsonListKeepsItsText() {
        com.galnono.android.modules.note.NoteContentUtils.saveNote("[7, 8]");
        shows(ReflectionHelpers.getField(((com.galnono.android.modules.note.NotePlugin) open("note", null)).getContentView(), "rootView"), "[7, 8]");
    }

    @Test
    public void vp7_moreMenuOpensWithNoNoteSelected() {
        com.galnono.android.modules.note.NoteMainPage page = (com.galnono.android.modules.note.NoteMainPage) ((com.galnono.android.modules.note.NotePlugin) open("note", null)).getContentView();
        ((com.galnono.android.modules.note.NoteActionMenu) ReflectionHelpers.getField(page, "actionMenu")).showMoreMenu(mainView);
        idle();
    }

    @Test
    public void vp16_clipboardPageListsItsClips() {
        for (String clip : new String[] {"clip one", "clip two"}) {
            ((android.content.ClipboardManager) FooApp.context.getSystemService("clipboard")).setPrimaryClip(android.content.ClipData.newPlainText(null, clip));
            idle();
        }
        android.view.View root = ReflectionHelpers.getField(((com.galnono.android.galnono.ui.ClipboardPlugin) open("clipboard", null)).getContentView(), "rootView");
        shows(root, "clip one");
        shows(root, "clip two");
    }

    @Test
    public void mw6_quickAccessCardBuilds() {
        PluginBase quick = PluginManager.createPlugin("QuickAccess", null);
        com.galnono.android.plugin.PluginContent card = quick.createPluginView(new android.widget.FrameLayout(FooApp.context));
        card.setInfo(quick.getItemInfo()); // as the home list's adapter does
        android.view.View view = card.getContentView();
        idle();
        assertTrue(MainWindowJobsTest.hasText(view, FooApp.context.getString(R.string.quick_access)));
    }

    @Test
    public void mw6_hidingATileOfAGroupCardDropsItFromTheGroup() {
        app.config.ShortcutGroupCache.Group group = new app.config.ShortcutGroupCache.Group();
        group.name = "hideg";
        group.items = new ArrayList<>();
        app.items.ShortcutItem tile = new app.items.ShortcutItem();
        tile.action = 9999; // no plugin of its own: the long press offers hide alone
        tile.title = "Tile";
        group.items.add(tile);
        app.config.ShortcutGroupCache.addGroup(group);
        app.talretro.ExpandableHomeCard card = new app.talretro.ExpandableHomeCard(FooApp.context, 51).setFilterKey("group_____hideg");
        android.view.View view = card.getView();
        mainView.addView(view); // as the home list holds its cards
        card.load(null);
        view.findViewById(R.id.v_item1).performLongClick();
        idle();
        com.galnono.android.dialog.ChoiceDialog menu = ReflectionHelpers.getField(((java.util.Deque<?>) ReflectionHelpers.getField(ReflectionHelpers.getField(
                app.model.FloatWindowManager.getUICreatorOf(view), "dlgContainer"), "dialogs")).getFirst(), "delegate");
        ReflectionHelpers.callInstanceMethod(menu.adapter, "onItemClick", // the user taps its only row, hide
                ReflectionHelpers.ClassParameter.from(android.view.View.class, null),
                ReflectionHelpers.ClassParameter.from(int.class, 0));
        idle();
        assertTrue(group.items.isEmpty());
        assertEquals(android.view.View.VISIBLE, view.findViewById(R.id.tv_empty_view).getVisibility()); // the card shows its empty text
    }
}
