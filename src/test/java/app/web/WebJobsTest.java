package app.web;

import static com.galnono.android.galnono.Jobs.*;
import static org.junit.Assert.*;

import adfilter.AdFilterManager;
import app.action.ActionParser;
import app.action.ActionSearch;
import app.agent.JsExecutor;
import app.realtime.search.WikipediaEngine;
import app.search3.SearchManager;
import com.galnono.android.galnono.GalnoNoMainUI;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Section 6: web, search, translate, AI. No network here: the app's side of each job. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebJobsTest {
    @Test
    public void ws1_webTileOpensTheBrowser() throws Exception {
        start();
        assertTrue(open("web", "url", "http://127.0.0.1:9/") instanceof WebPlugin);
    }

    /** Apps granted to start from a site may start from its subdomains, not from another domain ending alike. */
    @Test
    public void ws1_startAppGrantKeepsToItsSite() throws Exception {
        start();
        app.config.WebStartAppRule.addRule("https://example.com/page", 0);
        assertEquals(0, app.config.WebStartAppRule.getModeFor("https://www.example.com/x"));
        assertEquals(1, app.config.WebStartAppRule.getModeFor("https://myexample.com/x"));
    }

    @Test
    public void ws2_jsAlertIsDeniedByDefault() throws Exception {
        start();
        android.webkit.WebView wv = org.robolectric.util.ReflectionHelpers.getField(
                org.robolectric.util.ReflectionHelpers.getField(open("web", "url", "http://127.0.0.1:9/"), "webWidget"), "webView");
        android.webkit.WebChromeClient cc = org.robolectric.Shadows.shadowOf(wv).getWebChromeClient();
        Class<?> rr = Class.forName("android.webkit.JsResult$ResultReceiver");
        boolean[] answered = {false};
        Object receiver = java.lang.reflect.Proxy.newProxyInstance(rr.getClassLoader(), new Class<?>[]{rr}, (o, m, a) -> answered[0] = true);
        android.webkit.JsResult r = org.robolectric.util.ReflectionHelpers.callConstructor(android.webkit.JsResult.class,
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(rr, receiver));
        // setting web_deny_popup (on by default): the page's alert is answered at once, no dialog
        assertTrue(cc.onJsAlert(wv, "http://127.0.0.1:9/", "hi", r));
        assertTrue(answered[0]);
    }

    /** By default (setting web_allow_microphone) a page's microphone request asks the user and grants nothing by itself. */
    @Test
    public void ws2_microphoneIsAskedForByDefault() throws Exception {
        start();
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        android.webkit.WebView wv = org.robolectric.util.ReflectionHelpers.getField(
                org.robolectric.util.ReflectionHelpers.getField(open("web", "url", "http://127.0.0.1:9/"), "webWidget"), "webView");
        android.webkit.WebChromeClient cc = org.robolectric.Shadows.shadowOf(wv).getWebChromeClient();
        String[][] granted = {null};
        cc.onPermissionRequest(new android.webkit.PermissionRequest() {
            public android.net.Uri getOrigin() { return android.net.Uri.parse("http://127.0.0.1:9/"); }
            public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { granted[0] = resources; }
            public void deny() { }
        });
        idle();
        assertNull(granted[0]);
        assertNotNull(org.robolectric.util.ReflectionHelpers.getField(cc, "mediaDialog"));
    }

    @Test
    public void ws2_locationDeniedOnItsSettingsPageIsDeniedToPages() throws Exception {
        start();
        android.webkit.WebView wv = org.robolectric.util.ReflectionHelpers.getField(
                org.robolectric.util.ReflectionHelpers.getField(open("web", "url", "http://127.0.0.1:9/"), "webWidget"), "webView");
        // Deny, as the location page under Privacy settings stores it
        com.galnono.android.AppSettings2.getInstance().setIntPref("web_location_mode", 2);
        Boolean[] allowed = {null};
        org.robolectric.Shadows.shadowOf(wv).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1:9", (o, allow, retain) -> allowed[0] = allow);
        assertEquals(Boolean.FALSE, allowed[0]);
    }

    @Test
    public void ws2_pagesMayCopyByDefault() throws Exception {
        start();
        Object js = org.robolectric.util.ReflectionHelpers.getField(
                org.robolectric.util.ReflectionHelpers.getField(open("web", "url", "http://127.0.0.1:9/"), "webWidget"), "jsBridge");
        // setting webPageWriteClipboard (allowed by default): the page's copy command is not blocked
        assertFalse((Boolean) org.robolectric.util.ReflectionHelpers.callInstanceMethod(js, "disableWriteClipboard"));
    }

    @Test
    public void ws2_aFailedPageDoesNotMarkTheNextOneFailed() throws Exception {
        start();
        com.galnono.android.widget.FVWebWidget w = org.robolectric.util.ReflectionHelpers.getField(open("web", "url", "http://127.0.0.1:9/"), "webWidget");
        android.webkit.WebView wv = org.robolectric.util.ReflectionHelpers.getField(w, "webView");
        android.webkit.WebViewClient c = org.robolectric.Shadows.shadowOf(wv).getWebViewClient();
        c.onPageStarted(wv, "http://127.0.0.1:9/a", null);
        c.onReceivedError(wv, android.webkit.WebViewClient.ERROR_CONNECT, "refused", "http://127.0.0.1:9/a");
        assertTrue(w.isLoadFailed());
        c.onPageStarted(wv, "http://127.0.0.1:9/b", null);
        assertFalse(w.isLoadFailed());
    }

    @Test
    public void ws3_adFilterListReadsItsRules() throws Exception {
        start();
        AdFilterManager.parseAndSave("{\"version\":7,\"general\":\"http://127.0.0.1:9/g.txt\",\"supplementary\":{\"cn_Easy\":\"http://127.0.0.1:9/e.txt\"}}");
        assertEquals(7, AdFilterManager.getVersion());
        assertEquals(2, AdFilterManager.getRules().size());
    }

    @Test
    public void ws3_adFilterUpdateEndsAndAllowsTheNext() throws Exception {
        start();
        AdFilterManager.parseAndSave("{\"version\":7,\"general\":\"http://127.0.0.1:9/g.txt\",\"supplementary\":{\"cn_Easy\":\"http://127.0.0.1:9/e.txt\"}}");
        AdFilterManager.updateInBackground();
        assertTrue(waitFor(() -> !AdFilterManager.isBusy()));
    }

    @Test
    public void ws5_plainWordsInTheSearchBoxLoadTheDefaultEnginesPage() throws Exception {
        GalnoNoMainUI main = start();
        main.openSearch("cats and dogs");
        idle();
        assertEquals("https://www.google.com/search?q=cats and dogs", loadedUrl(main.getCurrentShownPlugin()));
    }

    @Test
    public void ws7_mw22_keywordAndNewsTilesLoadTheEngineUrl() throws Exception {
        start();
        assertEquals("https://www.google.com/search?q=kw", loadedUrl(open("keywords____kw")));
        assertEquals(SearchManager.getInstance().buildSearchUrl(app.util2.ResourceUtil.getString(app.talretro.StringIds.news_plugin_keyword)),
                loadedUrl(open("news")));
    }

    private static String loadedUrl(Object webPlugin) {
        android.webkit.WebView wv = org.robolectric.util.ReflectionHelpers.getField(
                org.robolectric.util.ReflectionHelpers.getField(webPlugin, "webWidget"), "webView");
        return org.robolectric.Shadows.shadowOf(wv).getLastLoadedUrl();
    }

    @Test
    public void ws8_translateTileOpens() throws Exception {
        start();
        assertNotNull(SearchManager.getInstance().getDefaultTranslateEngine());
        assertTrue(open("translate") instanceof translate.TranslatePlugin);
    }

    /** Text with an '&' reaches Google Translate whole, not cut short at the '&'. */
    @Test
    public void ws8_googleTranslateGetsTheWholeText() throws Exception {
        start();
        AtomicReference<String> url = new AtomicReference<>();
        new app.translate.GoogleTranslateEngine().requestTranslation("fish & chips", "French", new app.search3.LoadCallback() {
            public void onResult(String u) { url.set(u); }
            public void onComplete() { }
        });
        assertTrue(waitFor(() -> url.get() != null));
        assertEquals("fish & chips", android.net.Uri.parse(url.get()).getQueryParameter("text"));
    }

    @Test
    public void ws9_instantResultsWithoutNetworkDeliverNone() throws Exception {
        start();
        AtomicReference<Object> got = new AtomicReference<>("none");
        WikipediaEngine.getInstance().startSearch("cats", new app.realtime.search.RealTimeSearchEngine.SearchListener() {
            public void onResults(List r) { got.set(r); }
        });
        assertTrue(waitFor(() -> !"none".equals(got.get())));
        assertNull(got.get());
    }

    @Test
    public void ws12_voiceCommandBecomesActionChips() throws Exception {
        start();
        List<?> actions = ActionParser.parseJsonActions("{2:weather}");
        assertEquals(1, actions.size());
        assertTrue(actions.get(0) instanceof ActionSearch);
    }

    @Test
    public void ws12_capitalisedCommandWordIsCutFromTheQuery() throws Exception {
        start();
        List<?> actions = ActionParser.parse("Search cats");
        assertEquals(1, actions.size());
        assertEquals("cats", ((ActionSearch) actions.get(0)).getLabel().trim());
    }

    @Test
    public void ws14_jsRunnerEvaluatesScript() throws Exception {
        start();
        assertEquals("ab", JsExecutor.obtain("t", false).evaluate("'a'+'b'", false));
    }

    @Test
    public void ws4_netDiskTileOpensItsHomePage() throws Exception {
        start();
        assertTrue(WebNetdiskPlugin.isNetdiskKey("baidu_pan_web"));
        WebNetdiskPlugin p = WebNetdiskPlugin.createPlugin(org.robolectric.RuntimeEnvironment.getApplication(), "baidu_pan_web");
        assertTrue(p.getHomeUrl().startsWith("https://"));
    }

    @Test
    public void ws10_aiChatRequestGoesToTheAppServerWithoutAKey() throws Exception {
        start();
        app.ai2.AbstractAiClient.setClientType(0);
        app.ai2.AbstractAiClient c = app.ai2.AbstractAiClient.getCurrentClient();
        assertTrue(c.getChatRequestUrl(), c.getChatRequestUrl().contains("/v1/chat/completions?aiClient=0"));
        c.setApiKey("k");
        assertEquals("https://api.openai.com/v1/chat/completions", c.getChatRequestUrl());
    }

    /** Enter in an empty chat box sends nothing, as the dimmed send button does. */
    @Test
    public void ws10_enterInAnEmptyChatBoxSendsNothing() throws Exception {
        start();
        com.galnono.android.galnono.ai.chat.ChatPanel panel = com.galnono.android.galnono.ai.chat.ChatPanel.show(true);
        idle();
        android.widget.EditText input = org.robolectric.util.ReflectionHelpers.getField(panel, "inputEdit");
        input.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals(0, ((List) org.robolectric.util.ReflectionHelpers.getField(panel, "messages")).size());
    }

    /** A finished reply in markdown shows formatted: bold, a table, a link to tap, a formula as its source. */
    @Test
    public void ws10_markdownReplyShowsFormatted() throws Exception {
        start();
        com.galnono.android.galnono.ai.chat.ChatPanel panel = com.galnono.android.galnono.ai.chat.ChatPanel.show(true);
        idle();
        List messages = org.robolectric.util.ReflectionHelpers.getField(panel, "messages");
        androidx.recyclerview.widget.RecyclerView list = org.robolectric.util.ReflectionHelpers.getField(panel, "messageList");
        messages.add(new com.galnono.android.galnono.ai.history.ChatHistoryMessage("**Sum** of $x^2$:\n\n| a | b |\n|---|---|\n| 1 | 2 |\n\nSee https://example.com", 1));
        list.getAdapter().notifyItemInserted(messages.size() - 1);
        layOut(list);
        android.widget.TextView shown = find(list, "Sum");
        android.text.Spanned text = (android.text.Spanned) shown.getText();
        String s = text.toString();
        assertFalse(s, s.contains("**") || s.contains("|") || s.contains("$"));
        assertTrue(s, s.startsWith("Sum of x^2:"));
        assertEquals(1, text.getSpans(0, 3, io.noties.markwon.core.spans.StrongEmphasisSpan.class).length);
        assertEquals(2, text.getSpans(0, s.length(), io.noties.markwon.ext.tables.TableRowSpan.class).length);
        android.text.style.URLSpan[] links = text.getSpans(0, s.length(), android.text.style.URLSpan.class);
        assertEquals("https://example.com", links[0].getURL());
        assertTrue(shown.getMovementMethod() instanceof android.text.method.LinkMovementMethod);
    }

    @Test
    public void ws15_selectedTextFromAnotherAppShowsTheCandidatePopup() throws Exception {
        start();
        android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_PROCESS_TEXT).putExtra(android.content.Intent.EXTRA_PROCESS_TEXT, "picked words");
        org.robolectric.Robolectric.buildActivity(com.galnono.android.galnono.ProcessTextActivity.class, i).setup();
        idle();
        android.view.View popup = org.robolectric.util.ReflectionHelpers.getField(com.galnono.android.galnono.FVMainUIService.getInstance(), "clipboardFloatView");
        assertNotNull(find(popup, "picked words"));
    }

    @Test
    public void ws6_reverseImageSearchUploadAnswersNothingOffline() throws Exception {
        start();
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        AtomicReference<Object> url = new AtomicReference<>("none");
        // the upload FVMainUIService.searchImage makes; its result would be the search page's URL
        SearchManager.getInstance().saveIcon(SearchManager.getInstance().getDefaultImageEngine(), shot, new app.search3.LoadCallback() {
            public void onResult(String u) { url.set(u); }
            public void onComplete() { }
        });
        assertTrue(waitFor(() -> !"none".equals(url.get())));
        assertNull(url.get());
    }

    @Test
    public void ws11_askAiOfflineEndsWithAMessage() throws Exception {
        start();
        app.ai2.AbstractAiClient.setClientType(0);
        app.ai.AiChatTask task = new app.ai.AiChatTask(0);
        task.setText("explain this");
        task.execute();
        String unsupported = org.robolectric.RuntimeEnvironment.getApplication().getString(com.galnono.android.galnono.fvvideoplayer.R.string.msg_operation_unsupported);
        String failed = org.robolectric.RuntimeEnvironment.getApplication().getString(com.galnono.android.galnono.fvvideoplayer.R.string.task_fail);
        assertTrue(waitFor(() -> toasted(unsupported) || toasted(failed)));
    }

    @Test
    public void ws13_longPressOpensTheVoicePanel() throws Exception {
        start();
        Object callback = org.robolectric.util.ReflectionHelpers.getField(com.galnono.android.galnono.FVMainUIService.getInstance().mainView, "pluginCallback");
        ((com.galnono.android.plugin.MainInterface) callback).onItemLongClick((a, b) -> { });
        idle();
        app.ai.CompactVoicePanel panel = org.robolectric.util.ReflectionHelpers.getField(callback, "pendingTask");
        assertTrue(panel.isShown());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h720dp")
    public void ws1_webPageFillsTheWindowBelowItsBar() throws Exception {
        start();
        Object plugin = open("web", "url", "http://127.0.0.1:9/page.html");
        android.view.View widget = org.robolectric.util.ReflectionHelpers.getField(plugin, "webWidget");
        android.webkit.WebView wv = org.robolectric.util.ReflectionHelpers.getField(widget, "webView");
        android.view.View bar = org.robolectric.util.ReflectionHelpers.getField(plugin, "titleBar");
        shot(wv.getRootView(), "ws1");
        assertEquals("http://127.0.0.1:9/page.html", org.robolectric.Shadows.shadowOf(wv).getLastLoadedUrl());
        // the page's area (Robolectric's WebView has no engine to measure itself: it fills the widget on a device)
        assertSame(widget, wv.getParent());
        assertEquals(android.view.ViewGroup.LayoutParams.MATCH_PARENT, wv.getLayoutParams().height);
        assertTrue(bar.getHeight() >= 48 && bar.getHeight() < 60);
        assertTrue(widget.getWidth() == 400 && widget.getY() >= bar.getBottom() && widget.getHeight() > 600);
    }

    /** Lays out root at the screen's size and writes its picture to target/name.png. */
    public static void shot(android.view.View root, String name) throws Exception {
        android.util.DisplayMetrics m = root.getResources().getDisplayMetrics();
        com.galnono.android.galnono.Jobs.layOut(root);
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(m.widthPixels, m.heightPixels, android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(b));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream("target/" + name + ".png")) {
            b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
