/*
 * Translation screen that loads a translator web page and keeps the app's translation language
 * settings in step with what the page shows. openWithArgs picks the page to load: for the two
 * Youdao keys it loads a fixed base URL through an HTML content handler, and otherwise it loads
 * the keyword itself. It records that URL as the current path. The handler installed in
 * ensureViewCreated matches each finished page to a translate engine and copies the languages
 * parsed from its URL into the OCR settings, or into Baidu's or DeepL's own target. For Bing, a
 * helper script is injected when a page finishes and called on destroy; it reports the selected
 * target through the JavaScript bridge, which stores it.
 */
package translate;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.talretro.StringIds;
import app.search3.SearchManager;
import app.translate.BaiduTranslateEngine;
import app.translate.DeepLTranslateEngine;
import app.translate.TranslateEngine;
import app.translate.YoudaoTranslator;
import app.util2.LocaleUtils;
import app.util2.ResourceUtil;
import app.util2.TypedMap;
import app.util2.WebViewUtils;
import app.web.WebPlugin;
import app.webhandler.HtmlContentWebHandler;
import app.webhandler.WebViewHandler;
import com.galnono.android.AppSettings2;
import com.galnono.android.plugin.PluginBase.PluginItem;
import com.galnono.android.galnono.fvvideoplayer.R;

public class TranslatePlugin extends WebPlugin {


    private JsBridge jsBridge =  new JsBridge();
    /**
     * Assigned in ensureViewCreated; the script injection and the Bing call both use it, so the
     * view must be created first.
     */
    private WebView webView;
    /**
     * Shared by all instances. The fixed fields are set once, but the label is refreshed from the
     * given context on every call.
     */
    private static PluginItem cachedInfo = null;
    /**
     * URL last loaded by openWithArgs, reported by getCurrentPath.
     */
    private String engineName = null;

    // Exposed to the page as "fooviewtranslateobject"; stores the language picked on Bing
    class JsBridge{
        @JavascriptInterface
        public void onGetBingTranslateTo(String v){
            AppSettings2.getInstance().setStringPref("ocr_translate_to", v);
        }
    }

    private void invokeBingTranslateTo(){
        // Has an effect only if injectBingScript has already defined the function on the page now
        // loaded.
        webView.loadUrl("javascript:galnonoGetBingTranslateTo();");
    }

    // Defines the helper function in the page only if it is not there yet
    private void injectBingScript(){
        webView.loadUrl("javascript:if(typeof galnonoGetBingTranslateTo != 'function'){"+bingScript+"};");
    }

    /**
     * Reads the second element with class LanguageList and sends the value attribute of its
     * selected item to the bridge. Nothing is sent when that list is absent.
     */
    private String bingScript = "function galnonoGetBingTranslateTo(){   var destelem = document.getElementsByClassName('LanguageList')[1];   if(destelem){   var elements = destelem.getElementsByClassName('LS_Item selected hovered');   if(elements){       window.fooviewtranslateobject.onGetBingTranslateTo(elements[0].getAttribute('value'));   }   }};";

    public TranslatePlugin(Context context) {
        super(context);
    }

    public static PluginItem getPluginInfo(Context context) {
        if (cachedInfo == null) {
            cachedInfo = new PluginItem();
            cachedInfo.id = "translate";
            cachedInfo.hidden = false;
            cachedInfo.pinnedOnTop = false;
            cachedInfo.iconRes = R.drawable.home_web;
            cachedInfo.enabled = false;
        }
        cachedInfo.label = context.getString(StringIds.translate_plugin_name);
        return cachedInfo;
    }

    @Override
    public com.galnono.android.plugin.PluginBase.PluginItem getItemInfo() {
        // Uses the application-wide context rather than one held by the plugin.
        return TranslatePlugin.getPluginInfo(com.galnono.android.FooApp.context);
    }

    @Override
    public int openWithArgs(TypedMap p) {
        // Returns 0 on success and 2 if any step throws. With p null, the keyword is empty and the
        // default handler stays in place.
        try {
            String engineKey = null;
            if (p != null){
                engineKey = p.getStringOr("searchEningeKey", null);
            }

            // Must run first: it creates the view and installs the default handler, which the
            // Youdao branch below then replaces.
            ensureViewCreated();
            String url = "";
            if (p!= null){
                url = p.getStringOr("keyword", "");
            }

            pluginName = ResourceUtil.getString(StringIds.translate_plugin_name);
            titleBarWidget.setTitle(pluginName);
            String eurl;
            // For either Youdao key, the keyword goes to the HTML content handler and the fixed
            // base URL is loaded. Otherwise the keyword itself is loaded as a URL.
            if (engineKey != null && (engineKey.equals("YoudaoTranslate") || engineKey.equals("YoudaofanyiguanTranslate"))){
                webWidget.setWebWidgetHandler(new HtmlContentWebHandler(YoudaoTranslator.baseUrl, webWidget, url));
                eurl = YoudaoTranslator.baseUrl;
            }else{
                eurl = url;
            }
            engineName = eurl;
            webWidget.loadUrl(eurl);
        } catch (Exception e) {
            return 2;
        }
        return 0;
    }

    @Override
    public String getCurrentPath() {
        // Falls back to the parent's path until a URL has been opened.
        return engineName != null ? engineName : super.getCurrentPath();
    }

    @Override
    public boolean isViewerActive() {
        return false;
    }

    @Override
    public void onDestroy(){
        // The page is asked for its Bing target language before the parent's teardown runs.
        String url = webWidget.getWebView().getUrl();
        TranslateEngine engine = SearchManager.getInstance().findTranslateEngine(url);
        if (engine != null && "BingTranslate".equals(engine.getName())){
            invokeBingTranslateTo();
        }
        super.onDestroy();
    }


    @Override
    protected void ensureViewCreated() {
        super.ensureViewCreated();
        webView = webWidget.getWebView();
        // The bridge is added only when the old interfaces were removed. Without it the page
        // script cannot report the Bing target.
        if(WebViewUtils.removeJavascriptInterfaces(webView)){
            webView.addJavascriptInterface(jsBridge, "fooviewtranslateobject");
        }

        webWidget.setWebWidgetHandler(new WebViewHandler(webWidget) {
            @Override
            public void onSetup(String protocol, String url, String title, String lang) {
                // The engine is matched by URL, then by page title; if neither matches, the
                // reported language is ignored. Protocol "0" marks a source language, and any
                // other value a target.
                TranslateEngine engine = SearchManager.getInstance().findTranslateEngine(url);
                if (engine == null){
                    engine = SearchManager.getInstance().findTranslateEngine(title);
                    if (engine == null){
                        return;
                    }
                }
                if (protocol.equals("0")){
                    AppSettings2.getInstance().setOcrTranslateFrom(lang);
                }else{
                    AppSettings2.getInstance().setOcrTranslateTo(lang);
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // Falls back to the default engine when the URL matches none. Parsed languages are
                // written only when they are non-null and differ from the stored value.
                TranslateEngine engine = SearchManager.getInstance().findTranslateEngine(url);
                if (engine == null){
                    engine = SearchManager.getInstance().getDefaultTranslateEngine();
                }
                if (engine == null){
                    return;
                }

                if (engine.getName() == "YandexTranslate"){
                    String engSrc = engine.parseSrcLang(url);
                    if (engSrc != null && !engSrc.equals(AppSettings2.getInstance().getOcrTranslateFrom())){
                        AppSettings2.getInstance().setOcrTranslateFrom(engSrc);
                    }
                    String engTo = engine.parseDestLang(url);
                    if (engTo != null && !engTo.equals(AppSettings2.getInstance().getOcrTranslateTo())){
                        AppSettings2.getInstance().setOcrTranslateTo(engTo);
                    }

                }
            }

            @Override
            public void onPageStarted(WebView view, Bitmap favicon) {

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    TranslateEngine engine = SearchManager.getInstance().findTranslateEngine(url);
                    if (engine == null) {
                        return;
                    }
                    // A changed Baidu or DeepL target goes to that engine's own setting. For other
                    // engines, the shared OCR target is updated only when it differs from both
                    // LocaleUtils.getLanguage() and the stored value.
                    String engTo = engine.parseDestLang(url);
                    if (engTo != null) {
                        if ("BaiduTranslate".equals(engine.getName()) && !engTo.equals(BaiduTranslateEngine.getBaiduTargetLang())){
                            BaiduTranslateEngine.setBaiduTargetLang(engTo);
                        }else if ("DeepLTranslate".equals(engine.getName()) && !engTo.equals(DeepLTranslateEngine.getDeeplTargetLang())){
                            DeepLTranslateEngine.setDeeplTargetLang(engTo);
                        }else if (!engTo.equals(LocaleUtils.getLanguage()) && !engTo.equals(AppSettings2.getInstance().getOcrTranslateTo())) {
                            AppSettings2.getInstance().setOcrTranslateTo(engTo);
                        }
                    }
                    String engSrc = engine.parseSrcLang(url);
                    if (engSrc != null && !engSrc.equals(AppSettings2.getInstance().getOcrTranslateFrom())) {
                        AppSettings2.getInstance().setOcrTranslateFrom(engSrc);
                    }

                    // Injected on each finished Bing page, so that onDestroy can later call the
                    // helper.
                    if ("BingTranslate".equals(engine.getName())){
                        injectBingScript();
                    }
                }catch (Exception e){
                    // A failure while parsing or updating settings is printed and ignored, so the
                    // page load carries on.
                    e.printStackTrace();
                }
            }

            @Override
            public boolean shouldLoadUrl(String url) {
                return false;
            }

            @Override
            public boolean onFileChooser(String type, ValueCallback path, ValueCallback mPUCM) {
                return false;
            }
        });

        // Runs after the handler is set on each ensureViewCreated call, restoring the widget's
        // default user agent.
        webWidget.setUserAgent(webWidget.getDefaultUserAgent());
    }
}
