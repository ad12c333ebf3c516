/*
 * Drives chat, translation, image generation and image upload against either the app's own AI
 * server (token header, client id in the query) or a provider endpoint reached with the user's own
 * API key. Each request runs on a worker thread, streams or reads the HTTP response, and reports
 * back through a ChatListener, mostly posted to the main handler. Subclasses supply models,
 * endpoints, tools and request and response hooks. Static state holds a per-provider model config
 * loaded from a JSON file, refreshed in the background at most every two days, plus LRU answer
 * caches shared by every client instance.
 */
package app.ai2;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;

import callback.ProgressListener;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.ProductUtils;
import com.galnono.android.galnono.ai.history.ChatHistoryMessage;
import com.galnono.android.task.BaseTask;
import com.galnono.android.utils.NativeUtils;

import app.action.ActionParser;
import app.http.HttpClient;
import app.item.FileItem2;
import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.FileLogger;
import app.util2.FileTypes;
import app.util2.FileUtils;
import app.util2.ImageUtils;
import app.util2.StreamUtils;
import app.util2.LocaleUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ResourceIds;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ViewDimens;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for the provider clients; one instance runs at most one chat or translate request and one
 * image request at a time, because chatThread and imageThread double as busy flags.
 */
public abstract class AbstractAiClient {
    /**
     * Non-null while a chat or translate request is running; search and translate refuse new work
     * until streamChat's finally block clears it.
     */
    private ChatThread chatThread;
    /**
     * Non-null while image generation runs; cleared by the inner listener in generateImages on
     * error, stop or results.
     */
    private ImageGenThread imageThread;
    /**
     * Set by cancel() from another thread and polled once per response line by the reading loops;
     * volatile so the worker sees the change without locking. Each request's finally block resets
     * it.
     */
    private volatile boolean stopped = false;
    /**
     * Written by loadDefaultConfig and onNewModelConfigs and read by loadModelConfigs.
     */
    private static final String configFilePath = PathUtils2.getAppDir() + "/data/ai_models_config.json";

    /**
     * Version of the config currently parsed into modelConfigs; -1 forces the next load to rebuild
     * the map. Guarded by configLock.
     */
    private static int lastConfigVersion = -1;
    /**
     * Maps a client type string from the config JSON to its ModelConfig; guarded by configLock.
     */
    private static Map modelConfigs = new HashMap();
    /**
     * Guards modelConfigs, lastConfigVersion and updateThread across the caller threads and the
     * background update thread.
     */
    private static Object configLock = new Object();

    /**
     * Must be declared above the static block, since the block may swap it for the backup host
     * before the URL constants below are built from it.
     */
    protected static String baseUrl = "https://api.aiserver.example:37626";

    static {
        // Play Store builds outside a Chinese locale use the backup host; the static fields
        // declared after this block (chatUrl, imageUrl and the rest) are initialised afterwards,
        // so they all pick up the chosen host.
        if (ProductUtils.isPlayStoreBuild() && !LocaleUtils.isChineseLocale())
            baseUrl =  "https://backup.aiserver.example:37626";

        // 先加载配置
        loadModelConfigs();
        // 在这之后再启动异步更新
        updateModelConfigAsync();
    }

    /**
     * Built after the static block has settled baseUrl; all five endpoint constants share that one
     * host.
     */
    protected static final String chatUrl = baseUrl + "/v1/chat/completions";
    protected static final String imageUrl = baseUrl + "/v1/images/generations";
    protected static final String uploadUrl = baseUrl + "/upload";

    /**
     * Polled by updateModelConfigAsync with a token header.
     */
    protected static final String modelConfigUrl = baseUrl+ "/aimodelconfig";
    protected static final String apiHost = baseUrl;

    /**
     * Non-null while a background config download is running; it has no initialiser, so running
     * the later field initialisers does not reset a thread the static block already started.
     */
    private static volatile Thread updateThread;

    /**
     * Listener set by setCallback; results from search, translate and generateImages reach the
     * caller through it, and streamChat's quota-exceeded path reads it directly instead of its
     * parameter.
     */
    private ChatListener callback;
    /**
     * Four LRU caches of 200 entries each, static so that every client instance shares them; chat,
     * reasoning and source entries are keyed by buildCacheKey, translations by buildTranslateKey.
     */
    private static LruCache chatCache = new LruCache<>(200);
    private static LruCache sourceCache = new LruCache<>(200);
    private static LruCache reasoningCache = new LruCache<>(200);
    private static LruCache translateCache = new LruCache<>(200);

    /**
     * Returns a new instance of each of the eight provider clients, in a fixed order.
     */
    public static List createClients() {
        List clients = new ArrayList<>();
        clients.add(new OpenAiModel());
        clients.add(new ZhipuModel());
        clients.add(new DoubaoProvider());
        clients.add(new DeepSeekProvider());

        clients.add(new GeminiProvider());
        clients.add(new ClaudeProvider());
        clients.add(new GrokProvider());

        clients.add(new QwenModel());
        return clients;
    }

    /**
     * When a subclass returns false, uploadImageAndSearch skips the upload and goes through
     * loadLocalFile.
     */
    protected boolean supportsCache() {
        return true;
    }

    /**
     * Hands the file item's identifier straight to listener.onFailure, the same callback
     * uploadImageAndSearch uses to deliver its link, with no network call.
     */
    private void loadLocalFile(String fileName, AiSession.StreamListener listener) {
        FileItem2 item = FileItem2.create(fileName);
        listener.onFailure(item.getIdentifier());
    }

    /**
     * Keeps a saved model choice valid against a provider's config: nothing happens without a
     * config, with an empty chatModels list, or when nothing is saved yet.
     */
    protected static void updateModelPreference(AbstractAiClient.ModelConfig config, String preferenceKey) {
        if (config == null || config.chatModels == null || config.chatModels.length == 0) {
            return;
        }

        // A missing preference returns here, so a user who never chose a model keeps no stored
        // choice.
        String savedModel = AppSettings2.getInstance().getStringPref(preferenceKey, null);
        if (savedModel == null) {
            return;
        }

        // 检查保存的模型是否在chatModels列表中
        for (String model : config.chatModels) {
            // Exact, case-sensitive match; a saved model still offered by the config is kept.
            if (savedModel.equals(model)) {
                return;
            }
        }

        // 如果未找到，使用默认模型
        if (config.defaultModel != null && !config.defaultModel.isEmpty()) {
            // Only replaced when the config names a non-empty default; for example, a saved model
            // missing from a list of two with defaultModel set is overwritten with that default,
            // while an empty default leaves the stale choice in place.
            LogUtil.logDebug("AbstractAiClient", "Updating model preference for " + preferenceKey +
                    ": " + savedModel + " not found in chatModels, using default: " + config.defaultModel);
            AppSettings2.getInstance().setStringPref(preferenceKey, config.defaultModel);
        }
    }

    /**
     * Default type is 1 unless FooApp.storeName is "play" in any case, which gives 0; a stored
     * ai_client_type overrides either.
     */
    public static int getClientType() {
        int ret = !FooApp.storeName.equalsIgnoreCase("play") ? 1 : 0;
        return AppSettings2.getInstance().getIntPref("ai_client_type", ret);
    }

    public static void setClientType(int type) {
        AppSettings2.getInstance().setIntPref("ai_client_type", type);
    }

    /**
     * Lazily reloads when the map is empty and returns null for an unknown type; the lock keeps
     * this from reading the map while a reload is clearing and refilling it.
     */
    public static ModelConfig getModelConfig(String clientType){
        synchronized (configLock) {
            // An empty map also covers a failed earlier load, so each call retries until a load
            // succeeds.
            if(modelConfigs.isEmpty()){
                loadModelConfigs();
            }
            return (ModelConfig) modelConfigs.get(clientType);
        }
    }

    /**
     * Builds a fresh client on every call, so per-instance state such as the callback and busy
     * threads is not shared between calls.
     */
    public static AbstractAiClient getCurrentClient() {
        int type = getClientType();
        return createClient(type);
    }

    /**
     * Each call also gives the background config refresh a chance to start; it only starts when
     * the two-day interval has passed.
     */
    public static AbstractAiClient createClient(int type) {
        // Types 1 to 7 each map to their own subclass; any other value, 0 included, falls through
        // to the last return.
        updateModelConfigAsync();
        if (type == 1)
            return new ZhipuModel();
        if (type == 2)
            return new DoubaoProvider();
        if (type == 3)
            return new DeepSeekProvider();
        if (type == 4)
            return new GeminiProvider();
        if (type == 5)
            return new ClaudeProvider();
        if (type == 6)
            return new GrokProvider();
        if (type == 7)
            return new QwenModel();
        // Same class that createClients lists first.
        return new OpenAiModel();
    }

    /**
     * Parsed form of one entry in the config's "clients" array; loadModelConfigs fills it field by
     * field.
     */
    public static class ModelConfig {
        public String type;
        public String name;          // 显示名称
        public String defaultModel;  // 默认对话模型
        public String[] chatModels; // 对话模型列表
        public String[] freeModels; // 免费模型列表
        public String[] visionModels; // 视觉模型列表
        public String[] reasoningModels; // 思考模型列表
        public String defaultVisionModel; // 视觉默认模型
        public boolean supportImageGen; // 支持生成图片
        public String imageGenModel; // 生成图片默认模型
        /**
         * Keys and values of the client's "extra" JSON object, copied one level deep by jsonToMap.
         */
        public Map extra;  // 额外配置

        /**
         * Arrays start empty rather than null, so a config entry without a list still gives
         * callers a zero-length array to loop over.
         */
        public ModelConfig(String type) {
            this.type = type;
            this.chatModels = new String[0];
            this.freeModels = new String[0];
            this.visionModels = new String[0];
            this.reasoningModels = new String[0];
            extra = new HashMap();
        }
    }

    /**
     * Used by streamChat to switch to action mode as soon as the accumulated answer begins with
     * "{".
     */
    private boolean isJsonStart(String s) {
        return s.startsWith("{");
    }

    /**
     * Returns the first X509TrustManager of the platform's default algorithm, or throws
     * IllegalStateException if the factory offers none.
     */
    private static X509TrustManager getDefaultTrustManager() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the system's default trust store.
        factory.init((KeyStore) null);
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager)
                return (X509TrustManager) tm;
        }
        throw new IllegalStateException("No default X509TrustManager");
    }


    /**
     * Reads the saved config file, or the bundled default when the file is missing or unreadable,
     * and rebuilds modelConfigs only when the parsed version differs from lastConfigVersion. Any
     * exception is logged and leaves modelConfigs as it was at that point.
     */
    private static void loadModelConfigs() {
        synchronized (configLock) {
            try {
                File file = new File(configFilePath);
                String json;

                // 如果文件不存在或加载失败，使用默认配置
                if (!file.exists()) {
                    // loadDefaultConfig also writes the bundled JSON to configFilePath, so the
                    // next load finds a file.
                    json = loadDefaultConfig();
                } else {
                    try {
                        json = FileUtils.readFileText(file);
                    } catch (Exception e) {
                        json = loadDefaultConfig();
                    }
                }

                // A missing "version" key reads as 0.
                JSONObject root = new JSONObject(json);
                int version = root.optInt("version",0);
                // Files with version 0 or below are replaced by the bundled default, which is
                // written back to disk as well.
                if(version < 1){
                    // upgrade old config
                    json = loadDefaultConfig();
                    root = new JSONObject(json);
                    version = root.optInt("version",0);
                    LogUtil.logError("AbstractAiClient","upgrade model config version "+version);
                }
                LogUtil.logError("AbstractAiClient","loadModelConfigs "+json);

                // With an unchanged version the existing map is kept; reloadModelConfigs sets
                // lastConfigVersion to -1 to force this branch.
                if(version != lastConfigVersion) {
                    modelConfigs.clear();
                    lastConfigVersion = version;
                    // getJSONArray throws when "clients" is missing, which lands in the outer
                    // catch after the map has already been cleared.
                    JSONArray clients = root.getJSONArray("clients");
                    for (int i = 0; i < clients.length(); i++) {
                        JSONObject client = clients.getJSONObject(i);
                        String type = client.getString("type");

                        ModelConfig config = new ModelConfig(type);
                        config.name = client.optString("name", type);
                        // An absent defaultModel becomes "", which updateModelPreference treats as
                        // no default.
                        config.defaultModel = client.optString("defaultModel", "");

                        // 解析模型列表
                        JSONArray models = client.optJSONArray("chatModels");
                        if (models != null) {
                            config.chatModels = toStringArray(models);
                        }

                        // 解析免费模型列表
                        JSONArray freeModels = client.optJSONArray("freeModels");
                        if (freeModels != null) {
                            config.freeModels = toStringArray(freeModels);
                        }

                        // 解析视觉模型列表
                        JSONArray visionModels = client.optJSONArray("visionModels");
                        if (visionModels != null) {
                            config.visionModels = toStringArray(visionModels);
                        }

                        //视觉默认模型
                        config.defaultVisionModel = client.optString("defaultVisionModel", null);
                        // An empty string is turned into null, so callers only have to check for
                        // null; imageGenModel below is handled the same way.
                        if (config.defaultVisionModel!= null && config.defaultVisionModel.isEmpty()) config.defaultVisionModel = null;

                        //思考模型列表
                        JSONArray reasoningModels = client.optJSONArray("reasoningModels");
                        if (reasoningModels != null) {
                            config.reasoningModels = toStringArray(reasoningModels);
                        }

                        // 图片生成默认模型
                        config.imageGenModel = client.optString("imageGenModel", null);
                        if (config.imageGenModel!= null && config.imageGenModel.isEmpty()) config.imageGenModel = null;

                        // 支持的功能
                        config.supportImageGen = client.optBoolean("supportImageGen", false);

                        // 解析额外配置
                        JSONObject extra = client.optJSONObject("extra");
                        // Without an "extra" object the empty map from the constructor stays.
                        if (extra != null) {
                            config.extra = jsonToMap(extra);
                        }

                        // A duplicate type in the array overwrites the earlier entry.
                        modelConfigs.put(type, config);
                    }

                    LogUtil.logError("AbstractAiClient", "Loaded model configs for " + modelConfigs.size() + " clients");
                }

            } catch (Exception e) {
                LogUtil.logErrorForceThrowable("AbstractAiClient", "Failed to load model configs", e);
            }
        }
    }

    // 加载默认配置
    private static String loadDefaultConfig() {
        // Reads the raw resource line by line and joins the lines with no separator, then saves
        // the text to configFilePath in UTF-8.
        File file = new File(configFilePath);
        String content = null;
        try {
            InputStream is = FooApp.context.getResources().openRawResource(
                    ResourceIds.ai_models_config
            );
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            // Joining without newlines is harmless for JSON, since line breaks between tokens are
            // only whitespace.
            content = sb.toString();

            // 保存默认配置到文件
            FileUtils.writeStringWithCharsetName(file, content,"UTF-8");

        } catch (Exception e) {
            // On any failure the config file is deleted and null is returned, so a later load
            // finds no file and falls back to the bundled default again.
            try {
                FileUtils.deleteRecursive(file);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return content;
    }

    /**
     * Elements that are not strings are converted to their string form by optString; the result
     * has the same length as the JSON array.
     */
    private static String[] toStringArray(JSONArray array) {
        String[] result = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            result[i] = array.optString(i, "");
        }
        return result;
    }

    /**
     * Shallow copy: nested objects and arrays stay as org.json values inside the map.
     */
    private static Map jsonToMap(JSONObject json) {
        Map map = new HashMap();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.opt(key));
        }
        return map;
    }

    // 每日tokens使用统计
    public static boolean isTokenLimitReached() {
        // The count is only compared here; streamChat adds to it and resets it once a day.
        // Strictly greater, so with the default limit of 5,000,000 a count of exactly 5,000,000 is
        // not yet over.
        int chatTokenCount = AppSettings2.getInstance().getIntPref("chat_token_count", 0);
        int limit = AppSettings2.getInstance().getIntPref("chat_daily_token_limit", 5000000);
        return chatTokenCount > limit;
    }

    /**
     * Stores server-sent chat settings in preferences; null data is ignored and malformed JSON is
     * only printed.
     */
    public static void onConfig(String data) {
        if (data != null) {
            try {
                LogUtil.logError("AbstractAiClient", "onConfig " + data);
                JSONObject json = new JSONObject(data);
                AppSettings2.getInstance().setIntPref("chat_version", json.optInt("version"));
                // Limits are only updated when positive, so a missing or zero value keeps the
                // previously stored limit.
                int tokenLimit = json.optInt("tokenLimit", 0);
                if (tokenLimit > 0)//单次请求限制长度
                    AppSettings2.getInstance().setIntPref("chat_token_limit", tokenLimit);
                int daliyTokenLimit = json.optInt("dailyTokenLimit", 0);
                if (daliyTokenLimit > 0)//每日总限制长度
                    AppSettings2.getInstance().setIntPref("chat_daily_token_limit", daliyTokenLimit);

                // Unlike the limits, model names and prompts are written even when absent, passing
                // null to setStringPref.
                String construct = json.optString("openaiModel", null);
                AppSettings2.getInstance().setStringPref("chat_model_openai", construct);
                construct = json.optString("zhipuModel", null);
                AppSettings2.getInstance().setStringPref("chat_model_zhipu", construct);

                // These two preferences, when set, replace the built-in prompts in
                // getDefaultPrompt and getImagePrompt.
                AppSettings2.getInstance().setStringPref("chat_prompt_text", json.optString("textSystemPrompt", null));
                AppSettings2.getInstance().setStringPref("chat_prompt_image", json.optString("imageSystemPrompt", null));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the "version" from the last onConfig call, or 0 if none was ever stored.
     */
    public static int getChatVersion() {
        return AppSettings2.getInstance().getIntPref("chat_version", 0);
    }

    /**
     * Starts at most one download thread, and only if more than 48 hours have passed since the
     * last successful update; the timestamp is written only on success, so a failed download is
     * retried on the next call.
     */
    private static void updateModelConfigAsync() {

        synchronized (configLock) {
            // A download already in progress makes this call a no-op.
            if (updateThread != null) {
                LogUtil.logError("AbstractAiClient", "sUpdataModelConfigThread is working");
                return;
            }

            // A first run reads 0, so the difference always exceeds two days and a download
            // starts.
            long lastUpdateTime = AppSettings2.getInstance().getLongPref("ai_config_update_time", 0);
            long currentTime = System.currentTimeMillis();

            // 48 × 60 × 60 × 1000 = 172,800,000 ms, which still fits in int arithmetic before
            // widening to long.
            long TWO_DAYS_MS = 48 * 60 * 60 * 1000;

            // The check happens inside the lock, so two callers cannot both pass it and start two
            // threads.
            if (currentTime - lastUpdateTime > TWO_DAYS_MS) {
                updateThread = new Thread(() -> {
                    try {
                        HashMap headers = new HashMap<>();
                        // Body length 0 is signed, since a GET sends no body.
                        String token = buildToken(0);
                        headers.put("token", token);

                        String url = modelConfigUrl;
                        String result = AiHttpUtils.httpGet(url, headers);
                        if (result == null)
                            throw new RuntimeException("failed to get config");
                        LogUtil.logError("AbstractAiClient", "start get aimodelconfig , url " + url);
                        // Writes the new JSON to disk when its version is newer than the loaded
                        // one; it does not parse it into the map itself.
                        onNewModelConfigs(result);
                        AppSettings2.getInstance().setLongPref("ai_config_update_time", System.currentTimeMillis());
                        // Clearing updateThread and reloading happen under one lock, so a caller
                        // of getModelConfig sees either the old map or the new one.
                        synchronized (configLock) {
                            updateThread = null;
                            reloadModelConfigs();
                        }
                    } catch (Throwable e) {
                        // Catches Throwable so updateThread is always cleared, otherwise no later
                        // call could start a new download.
                        LogUtil.logErrorForceThrowable("AbstractAiClient", "Failed to update model config", e);
                        synchronized (configLock) {
                            updateThread = null;
                        }
                    }
                });

                updateThread.start();
            }
        }
    }

    /**
     * Sends a translate prompt through the chat pipeline; answers are cached per text, language
     * and text model. Returns false only when a chat or translate request is already running.
     */
    public boolean translate(String text, String targetLanguage) {
        getModel(0);
        String key = getApiKey();
        String prompt = String.format("Translate the following text to %s:%s", targetLanguage, text);
        final String cacheKey = buildTranslateKey(text, targetLanguage);
        // Checked before onStart or any action is fired, so a refused call has no side effects.
        if (chatThread != null) {
            LogUtil.logError("AbstractAiClient", "Chat threading is working");
            return false;
        }

        // onStart is sent before the cache lookup, so a cache hit still produces an onStart and
        // onFinished pair.
        FooApp.actionHandler.performAction(89);
        if (callback != null)
            callback.onStart();

        // A hit finishes at once without starting a thread, and chatThread stays null.
        String result = (String) translateCache.get(cacheKey);
        if (result != null) {
            if (callback != null)
                callback.onFinished(result, null, false);
            return true;
        }

        LogUtil.logError("AbstractAiClient", "start to translate " + cacheKey);
        // Uses the stored API key (null means the app server), no image, no default system prompt
        // and no history.
        chatThread = new ChatThread(key, prompt, null, false, null, new ChatListener() {
            @Override
            public void onError(String errorMsg) {
                if (callback != null)
                    callback.onError(errorMsg);
            }

            @Override
            public void onText(String content) {
                if (callback != null)
                    callback.onText(content);
            }

            @Override
            public void onFinished(String text, String reasoning, boolean hasData) {
                translateCache.put(cacheKey, text);
                if (callback != null)
                    callback.onFinished(text, reasoning, hasData);
            }

            @Override
            public void onStart() {
                if (callback != null)
                    callback.onStart();
            }

            // A cancelled translation evicts its key so a partial answer is not served from the
            // cache later.
            @Override
            public void onStop() {
                translateCache.remove(cacheKey);
            }

            @Override
            public void onResults(List items) {
                ChatListener.super.onResults(items);
            }
        });
        // Thread priority 2 is below normal; a failure to set it is ignored and the thread still
        // starts.
        try {
            chatThread.setPriority(2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        chatThread.start();
        return true;
    }

    /**
     * Runs on the ImageGenThread: posts the subclass's request body once, reads the whole reply
     * and hands parseResult's list to callback.onResults, or an error string to callback.onError.
     * Exceptions end in a generic failure message; a stop request ends in onStop.
     */
    public void requestImages(String key, String prompt, int num, ChatListener callback) {
        try {
            // A subclass that still returns null here makes requestBody.length throw, and the
            // request ends in the catch block with task_fail.
            byte[] requestBody = buildRequestBody(prompt, num);

            HashMap customHeaders = new HashMap();
            customHeaders.put("Content-Type", "application/json");

            // 添加自定义头
            customizeHeaders(customHeaders);

            String url;
            // With no own key the request goes to the app server, tagged with this client's id and
            // signed with a token over the body length.
            if (key == null) {
                url = imageUrl + "?aiClient=" + getClientId();

                // 对于官方API使用认证token
                customHeaders.put("token", buildToken(requestBody.length));
            } else {
                // The default getImageGenEndpoint returns null, and new URL(null) throws
                // MalformedURLException, so a subclass must override it for own-key image
                // generation.
                url = getImageGenEndpoint();
                // 添加认证头
                if (!key.startsWith("Bearer ")) {
                    key = "Bearer " + key;
                }
                // Subclasses that authenticate another way return false from needsAuthorization,
                // and no Authorization header is sent.
                if (needsAuthorization())
                    customHeaders.put("Authorization", key);
            }

            LogUtil.logError("AbstractAiClient", "images gen url: " + url);

            // Setup connection
            URL urlConnection = new URL(url);
            // 10 s to connect and 120 s per read, since image generation can take long before the
            // first byte.
            HttpURLConnection conn = (HttpURLConnection) urlConnection.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(120000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // Fixed-length streaming needs the exact byte count, which here is requestBody.length.
            conn.setFixedLengthStreamingMode(requestBody.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");

            for (Map.Entry entry: (Set<Map.Entry>) customHeaders.entrySet()) {
                conn.setRequestProperty((String)entry.getKey(), (String)entry.getValue());
            }

            // for https
            try {
                // Uses a TLSv1.2 context whose trust manager forwards every check to the platform
                // default, plus the default hostname verifier; if building it fails the exception
                // is printed and the connection keeps its default socket factory.
                if (conn instanceof HttpsURLConnection) {
                    final X509TrustManager defaultTrustManager = getDefaultTrustManager();
                    SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                    sslContext.init(null,
                            new TrustManager[]{new X509TrustManager() {
                                @Override
                                public void checkClientTrusted(X509Certificate[] chain,
                                                               String authType) throws CertificateException {
                                    defaultTrustManager.checkClientTrusted(chain, authType);
                                }

                                @Override
                                public void checkServerTrusted(X509Certificate[] chain,
                                                               String authType) throws CertificateException {
                                    defaultTrustManager.checkServerTrusted(chain, authType);
                                }

                                @Override
                                public X509Certificate[] getAcceptedIssuers() {
                                    return defaultTrustManager.getAcceptedIssuers();
                                }
                            }},
                            new SecureRandom());
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
                    ((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String s, SSLSession sslSession) {
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Write request body
            try (OutputStream os = conn.getOutputStream()) {
                // try-with-resources closes the output stream once the body is written, before the
                // response is read.
                os.write(requestBody);
            }

            // Handle response
            int responseCode = conn.getResponseCode();

            // Only a 200 reply is parsed; other codes read the error stream and report the code
            // together with the body.
            if (responseCode == 200) {
                BufferedReader rd = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));

                StringBuilder responseBuilder = new StringBuilder();
                String readLine;
                // Lines are joined without separators; a stop request ends reading early and the
                // partial text still goes to parseResult.
                while ((readLine = rd.readLine()) != null && !stopped) {
                    LogUtil.logError("AbstractAiClient", "readline : " + readLine);
                    if (key == null && responseCode == 500) {
                        final String[] split = readLine.split(":");
                        final int errorCode = Integer.parseInt(split[1].trim());
                        LogUtil.logError("AbstractAiClient", "Chatgpt error " + errorCode);
                        FileLogger.log("Chatgpt error " + errorCode);

                        FooApp.mainHandler.post(() -> {
                            if (callback != null) {
                                String resultStr = ResourceUtil.getString(StringResources.task_fail) + " : " + errorCode;
                                if (errorCode == -7)
                                    resultStr = ResourceUtil.getString(StringResources.ai_test_limit_reach);
                                callback.onError(resultStr);
                            }
                        });
                        return;
                    }

                    if (responseCode != 200) {
                        final String error = parseError(readLine);
                        callback.onError(error);
                        return;
                    }

                    responseBuilder.append(readLine);

                }
                rd.close();

                conn.disconnect();

                // A null list from parseResult, which is the default, is reported as task_fail.
                String responseStr = responseBuilder.toString();
                List data = parseResult(responseStr);
                if(data == null && callback != null) {
                    callback.onError(ResourceUtil.getString(StringResources.task_fail));
                } else if (callback != null) {
                    callback.onResults(data);
                }

            } else {
                // getErrorStream can return null when the server sent no body, which would make
                // the reader throw and end in the catch block.
                BufferedReader errorReader = new BufferedReader(
                        new InputStreamReader(conn.getErrorStream()));
                StringBuilder errorResponse = new StringBuilder();
                String line;
                while ((line = errorReader.readLine()) != null) {
                    errorResponse.append(line);
                }
                errorReader.close();
                conn.disconnect();
                if (callback != null) {
                    callback.onError("generate images error: " + responseCode + " " + errorResponse);
                    LogUtil.logError("AbstractAiClient", "generate images request error : " + responseCode + " " + errorResponse);
                }
            }

        } catch (Exception e) {
            // Network, JSON or parsing exceptions all reach the caller as the same task_fail text.
            e.printStackTrace();
            if (callback != null)
                callback.onError(ResourceUtil.getString(StringResources.task_fail));
        } finally {
            // onStop is sent only when cancel() was called during the request; resetting stopped
            // lets the next request run.
            if (stopped && callback != null) {
                callback.onStop();
            }
            stopped = false;
        }
    }

    /**
     * Hook for turning a non-200 response line into a message; returning null makes streamChat
     * show task_fail with the HTTP code.
     */
    protected String parseError(String line) {
        return null;
    }

    /**
     * Hook that turns the whole image-generation reply into the list for onResults; null is
     * reported as a failure.
     */
    protected List parseResult(String line) {
        return null;
    }

    /**
     * Starts image generation on its own thread using the stored API key, or the app server when
     * none is set; returns false while another generation is still running.
     */
    public boolean generateImages(String prompt, int num) {
        if (imageThread != null) {
            LogUtil.logError("AbstractAiClient", "generate images thread is working");
            return false;
        }

        if (callback != null)
            callback.onStart();

        // Cleared here as well as in requestImages's finally, so a cancel() left over from an
        // earlier request does not stop this one.
        stopped = false;
        imageThread = new ImageGenThread(prompt, num, new ChatListener() {
            @Override
            public void onError(String text) {
                // Every terminal callback except onFinished clears imageThread, which lets
                // generateImages accept the next request.
                imageThread = null;
                if (callback != null)
                    callback.onError(text);
            }

            // requestImages never calls onFinished; its results arrive through onResults.
            @Override
            public void onFinished(String text, String reasoning, boolean hasData) {
                // do nothing
            }

            @Override
            public void onStart() {
                if (callback != null)
                    callback.onStart();
            }

            @Override
            public void onStop() {
                imageThread = null;
            }

            @Override
            public void onResults(List items) {
                imageThread = null;
                if (callback != null)
                    callback.onResults(items);
            }
        });
        imageThread.start();
        return true;
    }

    /**
     * When true, buildUserMessage sends plain string content for messages without an image even on
     * multi-modal clients.
     */
    protected boolean isTextOnlyRequest() {
        return false;
    }

    /**
     * Called after the payload is complete and before it is serialised, so a subclass can change
     * or remove any field and the token and Content-Length still match.
     */
    public void customizeRequest(JSONObject requestBody) {
    }

    /**
     * Used only by requestImages; streamChat does not call it.
     */
    protected void customizeHeaders(HashMap headers) {
        //nothing
    }

    /**
     * Uploads a file to the app server on a BaseTask and passes the returned link, prefixed with
     * getApiHost(), to listener.onFailure; an upload failure produces a task_fail chunk instead.
     */
    public void uploadImageAndSearch(String path, AiSession.StreamListener listener) {
        // Clients that return false from supportsCache take the no-upload path.
        if (!supportsCache()) {
            loadLocalFile(path, listener);
            return;
        }

        // BaseTask runs task() in the background, then onPostExecute, which checks isSucceed to
        // decide whether to report failure.
        new BaseTask(null) {
            ProgressListener progressListener = (fraction, total) -> listener.onProgress(fraction, total);

            @Override
            protected void onPostExecute() {
                if (!isSucceed())
                    listener.onChunk(ResourceUtil.getString(StringResources.task_fail));
            }

            @Override
            protected boolean task() {
                // Images larger than a 500 dp box are decoded scaled down; smaller ones are
                // decoded at full size. Non-image paths leave the bitmap null and the upload still
                // goes ahead.
                int size = ViewDimens.dpToPx(500);
                Bitmap bitmap = null;
                if (FileTypes.isImageFile(path)) {
                    Point point = ImageUtils.getImageBounds(path);
                    if (point.x <= size && point.y <= size) {
                        bitmap = ImageUtils.decodeFile(path);
                    } else {
                        bitmap = ImageUtils.decodeBitmap(path, size, true);
                    }
                }

                HashMap customHeaders = new HashMap();

                // The params string is the device UUID and the media duration joined by "-", and
                // the token signs its length rather than the image size.
                String params = AndroidUtils.getUuid() + "-" + FileUtils.getMediaDuration(path);
                String token = AbstractAiClient.buildToken(params.length());
                customHeaders.put("token", token);

                // A null link counts as failure, which makes onPostExecute report task_fail.
                String link = AiHttpUtils.uploadImage(getUploadUrl(), customHeaders, bitmap, params, progressListener);
                if (link == null)
                    return false;

                // The server returns a path relative to the host, so the host is put in front
                // before the link is handed on.
                link = getApiHost() + link;
                listener.onFailure(link);
                return true;

            }
        }.start();
    }

    /**
     * Read only by requestImages; streamChat always sends the Authorization header when a key is
     * set.
     */
    protected boolean needsAuthorization() {
        return true;
    }

    /**
     * A prompt pushed by the server through onConfig wins; otherwise the built-in text asks for
     * either a short answer or a bare {ActionType:ActionValue} reply, which is why streamChat
     * treats answers starting with "{" as actions.
     */
    protected String getDefaultPrompt() {
        String prompt = AppSettings2.getInstance().getStringPref("chat_prompt_text", null);
        if (prompt != null)
            return prompt;

        // The ActionType list comes from ActionParser.getHelpText(), so the prompt always matches
        // the actions the parser knows.
        return "You are a precise and efficient AI assistant with two primary response modes:\n\n" +
                "1. Direct Information Mode:\n" +
                "- If you have direct, clear information about the user's query, provide a concise answer within 200 words.\n" +
                "- Focus on clarity, accuracy, and brevity.\n" +
                "- If the user's input is some words or numbers without context, assume it is a query and respond directly, not as an action request.\n\n" +

                "2. Action Execution Mode:\n" +
                "- When a user requests an action, respond using the strict format: {ActionType:ActionValue}\n" +
                "- ActionType definitions:\n" + ActionParser.getHelpText() +

                "\nAction Format Rules:\n" +
                "- Include ONLY the action type and value\n" +
                "- NO additional text or explanation\n" +
                "- Value represents the specific app name or search content\n\n" +

                "Example Actions:\n" +
                "- {0:Alipay} (Open Alipay app)\n" +
                "- {1:Chrome} (Close Chrome browser)\n" +
                "- {2:Weather in New York} (Search weather information)\n\n" +
                "Prioritize user intent, minimize verbosity, and ensure precise, formatted responses.";
    }
    /**
     * Falls back to asking for an analysis in the device language from LocaleUtils.
     */
    protected String getImagePrompt() {
        String prompt = AppSettings2.getInstance().getStringPref("chat_prompt_image", null);
        if (prompt != null)
            return prompt;
        return "analyze and interpret image content using the language : " + LocaleUtils.getLanguage();
    }

    /**
     * Each subclass stores its key under its own preference name, and null means the app server is
     * used.
     */
    public String getApiKey() {
        return AppSettings2.getInstance().getStringPref(getConfigKey(), null);
    }

    /**
     * Mirrors the URL choice in streamChat: no key gives the server URL with aiClient and, for
     * reasoning-capable clients, reasoning=1; otherwise the provider's own endpoint.
     */
    public String getChatRequestUrl() {
        String url = chatUrl;
        // AndroidUtils.isEmpty treats an empty key like a missing one here, while streamChat only
        // checks for null.
        if (AndroidUtils.isEmpty(getApiKey())) {
            url += "?aiClient=" + getClientId();
            return supportsReasoning() ? url + "&reasoning=1" : url;
        }
        return getChatEndpoint();
    }

    protected String getUploadUrl() {
        return uploadUrl;
    }

    // 使用自有 key 生成图片时的请求地址
    protected String getImageGenEndpoint() {
        // Null by default; see requestImages for what happens if a subclass leaves it so.
        return null;
    }

    /**
     * Hook for the JSON body of an image request; num is the requested image count.
     */
    protected byte[] buildRequestBody(String prompt, int num) {
        return null;
    }

    /**
     * Images in the recent history minus this number is how many of the oldest images
     * buildHistoryMessages drops; see streamChat.
     */
    protected int getReservedSlots() {
        return 1;
    }

    /**
     * Public hook; nothing in this class reads it.
     */
    public boolean isConfigurable() {
        return true;
    }

    /**
     * Used by uploadImageAndSearch to make the server's relative link absolute.
     */
    protected String getApiHost() {
        return apiHost;
    }

    /**
     * Preference key under which getApiKey and setApiKey keep this provider's key.
     */
    protected abstract String getConfigKey();

    /**
     * The abstract model accessors are filled in per provider.
     */
    public abstract String[] getModelList();

    public abstract String getName();

    public abstract String[] getModels();

    public abstract Bitmap getIcon();

    /**
     * Callers here pass 0 for text requests and 1 when images are involved.
     */
    public abstract String getModel(int flag);

    public abstract String getDisplayName();

    /**
     * Tool definitions added to the chat payload; null leaves the "tools" field out.
     */
    protected abstract JSONArray getTools();

    /**
     * Sent as the aiClient query value on app-server requests.
     */
    public abstract int getClientId();

    /**
     * Provider URL used for chat when the user has their own key.
     */
    protected abstract String getChatEndpoint();

    public abstract void setModel(String model);

    /**
     * Decides whether images are sent as content arrays and whether the image model, getModel(1),
     * is chosen.
     */
    public boolean supportsMultiModal() {
        return true;
    }

    /**
     * When true, app-server chat URLs get reasoning=1.
     */
    public boolean supportsReasoning() {
        return false;
    }

    /**
     * Answers a chat message, from the cache when possible, otherwise through a ChatThread that
     * streams via streamChat. Returns false only when a chat or translate request is already
     * running.
     */
    public boolean search(String text, boolean reasoning, String imageUrl, List l) {
        // Checked before onStart and stopped are touched, so a refused call leaves the running
        // request alone.
        if (chatThread != null) {
            LogUtil.logError("AbstractAiClient", "Chat threading is working");
            return false;
        }
        // Cleared before starting, so a cancel() left over from an earlier request does not end
        // this one at once.
        stopped = false;
        if (callback != null)
            callback.onStart();

        // Includes the model and the image's last-modified time, so a model switch or an edited
        // image misses the cache.
        String cacheKey = buildCacheKey(text, imageUrl);

        FooApp.actionHandler.performAction(88);
        // Lookups read only chatCache and sourceCache; reasoningCache is written and evicted but
        // never read here.
        String result = (String) chatCache.get(cacheKey);
        String source = (String) sourceCache.get(cacheKey);
        // An empty cached answer counts as a miss and starts a new request.
        if (!TextUtils.isEmpty(result)) {
            if (callback != null) {
                // A cached action answer (starting with "{") is replayed through onText, the same
                // way streamChat delivers a live one.
                if (result.startsWith("{")) {
                    callback.onText(result);
                    return true;
                }
                callback.onFinished(result, source, false);
            }
            return true;
        }

        LogUtil.logError("AbstractAiClient", "start to search " + text);
        String key = getApiKey();
        // The reasoning flag travels in the ChatThread's useDefaultPrompt slot and reaches
        // streamChat as staticHistory.
        chatThread = new ChatThread(key, text, imageUrl, reasoning, l, new ChatListener() {
            @Override
            public void onError(String errorMsg) {
                if (callback != null)
                    callback.onError(errorMsg);

            }

            @Override
            public void onText(String content) {
                if (callback != null)
                    callback.onText(content);
            }

            @Override
            public void onFinished(String text, String reasoningText, boolean hasData) {
                // Only the final onFinished is cached; the partial updates streamChat sends also
                // arrive here with hasData true and overwrite the entry until the last one.
                if (reasoning)
                    reasoningCache.put(cacheKey, text);
                else
                    chatCache.put(cacheKey, text);

                // reasoningText, the reasoning stream from streamChat, goes into sourceCache under
                // the same key and comes back as the second onFinished argument on a cache hit.
                if (reasoningText != null)
                    sourceCache.put(cacheKey, reasoningText);

                if (callback != null)
                    callback.onFinished(text, reasoningText, hasData);

            }

            // A cancelled request evicts both answer caches so the partial text is not replayed;
            // the sourceCache entry stays.
            @Override
            public void onStop() {
                chatCache.remove(cacheKey);
                reasoningCache.remove(cacheKey);
            }

            @Override
            public void onStart() {
                if (callback != null)
                    callback.onStart();
            }

            @Override
            public void onResults(List items) {
                ChatListener.super.onResults(items);
            }
        });

        chatThread.start();
        return true;
    }

    /**
     * Turns the last ten history entries at most into chat messages. In image mode the first
     * imageNum image entries in that window are skipped, an image with no text plus the user text
     * after it becomes one combined message, and text entries are kept. Leading assistant entries
     * are dropped, so the history starts with a user turn.
     */
    private List buildHistoryMessages(List l, boolean hasImage, int imageNum) {
        List messages = new ArrayList();
        if (l != null) {
            try {
                int totalSize = l.size();
                // For 14 entries, calcSize is 10 and startIdx is 4, so entries 4 to 13 are
                // examined, oldest first.
                int calcSize = Math.min(totalSize, 10);
                int startIdx = totalSize - calcSize;
                int imageCount = 0;
                for (int i = 0; i < calcSize; i++) {
                    JSONObject history = new JSONObject();
                    final ChatHistoryMessage message = (ChatHistoryMessage) l.get(startIdx + i);
                    // Image mode is chosen by streamChat when the client is multi-modal and an
                    // image is in the window or attached now.
                    if (hasImage) {
                        // Post-increment skips exactly the first imageNum image entries. With
                        // imageNum 2 and three images: 0<2 skip, 1<2 skip, 2<2 false, so only the
                        // newest image is kept.
                        if (message.getUrl() != null && imageCount++ < imageNum)
                            continue;

                        // An image entry with no text followed by a user (role 0) entry with text
                        // is merged into one user message holding both.
                        if (message.getUrl() != null && i + 1 < calcSize && message.getMessage() == null) {
                            final ChatHistoryMessage message1 = (ChatHistoryMessage) l.get(startIdx + i + 1);
                            if (message1.getRole() == 0 &&
                                    !TextUtils.isEmpty(message1.getMessage())) {
                                // HTTP image links are left out here; their following text is
                                // handled on its own in the next pass.
                                if (PathUtils2.isHttpUrl(message.getUrl()))
                                    continue;

                                // i++ consumes the text entry that was merged into this message.
                                messages.add(buildImageMessage(message, message1));
                                i++;
                                continue;
                            }
                        }

                        if (!TextUtils.isEmpty(message.getMessage())) {
                            // The messages.isEmpty() check only drops assistant entries until the
                            // first user message is added.
                            if (messages.isEmpty() && message.getRole() == 1)
                                continue;
                            messages.add(buildUserMessage(message.getRole(), message.getMessage(), message.getUrl()));
                        }
                    } else {
                        // In text mode leading assistant entries are dropped the same way, and
                        // role 0 maps to "user" and anything else to "assistant".
                        if (messages.isEmpty() && message.getRole() == 1)
                            continue;

                        if (!TextUtils.isEmpty(message.getMessage())) {
                            history.put("role", message.getRole() == 0 ? "user" : "assistant");
                            history.put("content", message.getMessage());
                            messages.add(history);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return messages;
    }

    /**
     * Runs on a ChatThread: enforces the daily quota for app-server use, builds an OpenAI-style
     * streaming payload from system prompt, history and the current message, posts it, and parses
     * "data:" lines as they arrive. Partial answers are posted as onFinished with hasData true,
     * the end as hasData false. Action-style answers that start with "{" come out through onText
     * instead. The finally block always clears chatThread and stopped.
     */
    public void streamChat(String apiKey, String prompt, String imageUrl, boolean staticHistory, final ChatListener callback, List l, String prompt2) {
        // 判断是否有图片
        boolean hasImage = imageUrl != null;
        // Both builders are read by lambdas posted to the main thread, so they are effectively
        // final and only appended to.
        StringBuilder aiResponse = new StringBuilder();
        StringBuilder reasoning = new StringBuilder();
        // 回复以 "{" 开头时作为动作结果整体返回
        boolean isJsonResponse = false;
        // Set by the outer catch; the finally block then posts onError(null).
        boolean failed = false;
        try {
            // 检查token使用时间
            long timeStamp = AppSettings2.getInstance().getLongPref("chat_timestamp", 0);
            // The window is a rolling 24 hours from the stored timestamp, not a calendar day.
            long currentTime = System.currentTimeMillis();

            // 86,400,000 ms is 24 hours; once that has passed the count resets for every request,
            // own key or not, and this request is not checked against the limit.
            if (currentTime - timeStamp > 86400000) {
                AppSettings2.getInstance().setIntPref("chat_token_count", 0);
                AppSettings2.getInstance().setLongPref("chat_timestamp", currentTime);
            } else if (apiKey == null && isTokenLimitReached()) {
                // Quota applies only to app-server requests (apiKey null); the error goes to the
                // instance callback, not the parameter, 10 ms later, and the finally block still
                // clears chatThread.
                FooApp.mainHandler.postDelayed(() -> {
                    ChatListener listener = this.callback;
                    if (listener != null)
                        listener.onError("ChatGPT:" + ResourceUtil.getString(StringResources.content_quotas_exceeded));
                }, 10);
                return;
            }

            JSONObject payload = new JSONObject();
            JSONArray messages = new JSONArray();

            // 首先添加系统提示词
            JSONObject systemPrompt = new JSONObject();
            systemPrompt.put("role", "system");
            // staticHistory adds the default system prompt; otherwise an image with no text uses
            // the image prompt as the user text with no system message; otherwise prompt2 becomes
            // the system message when non-empty. ChatThread always passes a null prompt2.
            if (staticHistory) {
                systemPrompt.put("content", getDefaultPrompt());
                messages.put(systemPrompt);
            } else if (imageUrl != null && prompt == null)
                prompt = getImagePrompt();
            else { // 使用传入的系统提示词
                if (!AndroidUtils.isEmpty(prompt2)) {
                    systemPrompt.put("content", prompt2);
                    messages.put(systemPrompt);
                }
            }

            int size = 0;
            // 添加历史消息（如果有）
            if (l != null) {
                // Example: 3 images in the last ten entries with 1 reserved slot gives
                // allowedImageCount 2, so the two oldest are dropped and one remains; attaching a
                // new image raises it to 3 and drops all three, leaving only the new image.
                size = countImages(l);
                // With no image in the history window and none attached this goes negative, and
                // buildHistoryMessages's image mode is off anyway.
                final int allowedImageCount = size - getReservedSlots(); // 最多保留了一张，最新的图片数量（包括现在选的）
                // 如果当前选的不是图片，那么只能多保留一张图片。
                int imageCount = hasImage ? allowedImageCount + 1 : allowedImageCount;
                boolean hasHistoryImage = false;

                // Same condition as the model choice below, so history format and model always
                // agree.
                if (supportsMultiModal() && (size > 0 || hasImage)) {
                    hasHistoryImage = true;
                }

                List historyMessages = buildHistoryMessages(l, hasHistoryImage, imageCount);
                for (JSONObject msg : (List<JSONObject>) historyMessages) {
                    messages.put(msg);
                }
            }

            // 如果添加当前用户消息
            if (supportsMultiModal() && (size > 0 || hasImage)) {
                // The vision model is used whenever any image is involved, even if the current
                // message is text only.
                payload.put("model", getModel(1));  // 有图片或多模态
                JSONObject userMessage = buildUserMessage(0, prompt, imageUrl);
                messages.put(userMessage);
            } else {
                payload.put("model", getModel(0));  // 文本模式
                // Text-only clients, or requests with no images at all, send the prompt as a plain
                // string.
                JSONObject userMessage = new JSONObject();
                userMessage.put("role", "user");
                userMessage.put("content", prompt);
                messages.put(userMessage);
            }

            // Tools and stream are set before customizeRequest, so a subclass can still change
            // them.
            final JSONArray tools = getTools();
            if (tools != null)
                payload.put("tools", tools);
            payload.put("messages", messages);
            payload.put("stream", true);

            // Must run before serialising, because the byte length below sets Content-Length and
            // is signed by the token.
            customizeRequest(payload);

            String jsonString = payload.toString();
            LogUtil.logError("AbstractAiClient", "json string: " + jsonString);
            // The UTF-8 byte count, not the character count, is what the fixed-length mode and
            // token need; a single non-ASCII character can be two to four bytes.
            byte[] data = jsonString.getBytes("utf-8");

            String url;
            InputStream is = null;
            HttpURLConnection conn = null;
            OutputStream outputStream = null;
            try {
                Map<String, String> customHeaders = new HashMap<>();
                customHeaders.put("Content-Type", "application/json");

                // A null key means app-server mode: client id and, for reasoning clients,
                // reasoning=1 in the query, plus a token over the body length.
                if (apiKey == null) {
                    url = chatUrl + "?aiClient=" + getClientId();
                    if (supportsReasoning())
                        url += "&reasoning=1";
                    String token = AbstractAiClient.buildToken(data.length);
                    customHeaders.put("token", token);
                } else {
                    // With an own key, "Bearer " is added unless already present, and the
                    // Authorization header is always sent here.
                    url = getChatEndpoint();
                    if (!apiKey.startsWith("Bearer "))
                        apiKey = "Bearer " + apiKey;
                    customHeaders.put("Authorization", apiKey);
                }

                LogUtil.logError("AbstractAiClient", "chat url: " + url);

                URL urlObj = new URL(url);
                conn = (HttpURLConnection) urlObj.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(120 * 1000);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                // The streaming mode needs the exact byte count written below.
                conn.setFixedLengthStreamingMode(data.length);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive"); //保持活动

                for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }

                // for https
                try {
                    // Same TLS setup as in requestImages: checks are forwarded to the default
                    // trust manager, and a failure here leaves the default socket factory in
                    // place.
                    if (conn instanceof HttpsURLConnection) {
                        final X509TrustManager defaultTrustManager = getDefaultTrustManager();
                        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                        sslContext.init(null,
                                new TrustManager[]{new X509TrustManager() {
                                    @Override
                                    public void checkClientTrusted(X509Certificate[] chain,
                                                                   String authType) throws CertificateException {
                                        defaultTrustManager.checkClientTrusted(chain, authType);
                                    }

                                    @Override
                                    public void checkServerTrusted(X509Certificate[] chain,
                                                                   String authType) throws CertificateException {
                                        defaultTrustManager.checkServerTrusted(chain, authType);
                                    }

                                    @Override
                                    public X509Certificate[] getAcceptedIssuers() {
                                        return defaultTrustManager.getAcceptedIssuers();
                                    }
                                }},
                                new SecureRandom());
                        ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
                        ((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
                            @Override
                            public boolean verify(String s, SSLSession sslSession) {
                                return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The body is written only after connecting; getResponseCode then waits for the
                // server's reply.
                conn.connect();
                outputStream = conn.getOutputStream();
                outputStream.write(data);

                int responseCode = conn.getResponseCode();
                LogUtil.logError("AbstractAiClient", "connection code " + responseCode);
                // Non-200 replies are read from the error stream so their body can be turned into
                // a message by the loop below.
                if (responseCode != 200) {
                    is = conn.getErrorStream();
                } else {
                    is = conn.getInputStream();
                }


                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line = null;
                // cancel() is noticed between lines; the loop ends and the finally blocks report
                // onStop.
                while ((line = reader.readLine()) != null && !stopped) {
                    LogUtil.logError("AbstractAiClient", "readline : " + line);

                    // In app-server mode a 500 body line is split on ":" and the second part
                    // parsed as an int error code; code -7 is shown with the ai_test_limit_reach
                    // text, any other code as task_fail followed by the code.
                    if (apiKey == null && responseCode == 500) { // 服务器返回错误码
                        final String[] split = line.split(":");
                        final int errorCode = Integer.parseInt(split[1].trim());
                        LogUtil.logError("AbstractAiClient", "Chatgpt error " + errorCode);
                        FileLogger.log("Chatgpt error " + errorCode);

                        FooApp.mainHandler.post(() -> {
                            if (callback != null) {
                                String resultStr = ResourceUtil.getString(StringResources.task_fail) + " : " + errorCode;
                                if (errorCode == -7)
                                    resultStr = ResourceUtil.getString(StringResources.ai_test_limit_reach);
                                callback.onError(resultStr);
                            }
                        });
                        return;
                    }
                    // Only the first line of any other error body is used, passed to parseError.
                    if (responseCode != 200) {
                        final String error = parseError(line);
                        FooApp.mainHandler.post(() -> {
                            final String errorStr = error == null ? ResourceUtil.getString(StringResources.task_fail) + " : " + responseCode : error;
                            callback.onError(errorStr);
                        });
                        return;
                    }

                    // Only server-sent-event data lines carry content; blank separators and other
                    // fields are skipped.
                    if (!line.startsWith("data:"))
                        continue;

                    // substring(6) drops "data: " including one space, so "data: [DONE]" gives
                    // "[DONE]".
                    String eventData = line.substring(6);
                    // On [DONE] the final answer is delivered once and the method returns; nothing
                    // reaches this branch when callback is null, and parsing "[DONE]" as JSON then
                    // throws into the failure path.
                    if (eventData.equalsIgnoreCase("[DONE]") && callback != null) {
                        FooApp.mainHandler.post(() -> {
                            // 处理token计数
                            int chatTokenCount = aiResponse.length();
                            // Adds the answer's character count, not a token count, to the daily
                            // total read by isTokenLimitReached.
                            int tokenCount = AppSettings2.getInstance().getIntPref("chat_token_count", 0);
                            AppSettings2.getInstance().setIntPref("chat_token_count", tokenCount + chatTokenCount);
                            callback.onFinished(aiResponse.toString(), reasoning.toString(), false);
                            if (isTokenLimitReached()) {
                                FooApp.actionHandler.performAction(90);
                            }
                        });
                        return;
                    }

                    // Each chunk is expected to hold choices[0].delta; a chunk without choices
                    // throws and ends the stream through the outer catch.
                    JSONObject json = new JSONObject(eventData);
                    if (!json.has("error")) {
                        JSONArray choices = json.optJSONArray("choices");
                        JSONObject delta = choices.getJSONObject(0).getJSONObject("delta");
                        String content = delta.optString("content", null);
                        // optString returns the text "null" for a JSON null, so isNull is checked
                        // separately to treat it as absent; reasoning_content below is handled the
                        // same way.
                        if (delta.isNull("content"))
                            content = null;
                        String r = delta.optString("reasoning_content", null);
                        if (delta.isNull("reasoning_content"))
                            r = null;
                        if (!TextUtils.isEmpty(r)) {
                            reasoning.append(r);
                        }

                        if (!TextUtils.isEmpty(content)) {
                            aiResponse.append(content);
                        }

                        // Chunks before any text, such as a role-only first delta, produce no
                        // update.
                        if (reasoning.length() == 0 && aiResponse.length() == 0)
                            continue;

                        // Once the answer starts with "{" it stays in action mode for the rest of
                        // the stream.
                        if (isJsonStart(aiResponse.toString()))
                            isJsonResponse = true;
                        // Normal answers post the full text so far with hasData true on every
                        // chunk; listeners replace their display rather than append.
                        if (!isJsonResponse) {
                            FooApp.mainHandler.post(() -> {
                                if (callback != null)
                                    callback.onFinished(aiResponse.toString(), reasoning.toString(), true);
                            });
                        }
                        // Yields briefly between chunks so posted updates can run on the main
                        // thread.
                        Thread.sleep(1);
                    } else {
                        // An "error" field ends the stream with that value sent to onError.
                        final String error = (String) json.get("error");
                        LogUtil.logErrorForce("AbstractAiClient", "open ai return error:" + error);

                        FooApp.mainHandler.post(() -> {
                            if (callback != null)
                                callback.onError(error);
                        });
                        return;
                    }
                }
            } catch (IOException e) {
                // Wrapping lets the outer catch treat network failures like other errors and post
                // onError(null) after the streams are closed.
                throw new RuntimeException(e);
            } finally {
                StreamUtils.closeQuietly(is);
                StreamUtils.closeQuietly(outputStream);
                if (conn != null) {
                    conn.disconnect();
                }
            }

        } catch (Exception e) {
            // Errors after posting partial updates still end with onError(null), after any onText
            // for an action answer.
            e.printStackTrace();
            failed = true;
        } finally {
            // Cleared on every exit path, including early returns, so search and translate accept
            // the next request.
            chatThread = null;
            if (stopped && callback != null) {
                callback.onStop();
            }
            stopped = false;
            // Action answers are delivered whole here on the worker thread, not through the main
            // handler.
            if (isJsonResponse && callback != null)
                callback.onText(aiResponse.toString());

            // Only exceptions set failed; early returns for server errors have already posted
            // their own message.
            if (failed) {
                FooApp.mainHandler.post(() -> {
                    if (callback != null)
                        callback.onError(null);
                });
            }
        }
    }

    /**
     * An empty or null key removes the preference, switching this client back to the app server.
     */
    public void setApiKey(String apiKey) {
        if (TextUtils.isEmpty(apiKey))
            AppSettings2.getInstance().removeKey(getConfigKey());
        else
            AppSettings2.getInstance().setStringPref(getConfigKey(), apiKey);
    }

    public void setCallback(ChatListener callback) {
        this.callback = callback;
    }

    /**
     * Takes effect at the next response line read; a request still connecting or writing is not
     * interrupted until then.
     */
    public void cancel() {
        stopped = true;
    }

    /**
     * Builds one user message holding the question text first and the image URL second at "low"
     * detail; the URL is used as stored, without encoding. Returns null on JSONException.
     */
    private JSONObject buildImageMessage(ChatHistoryMessage image, ChatHistoryMessage question) {
        try {
            JSONObject message = new JSONObject();
            message.put("role", "user");
            JSONArray contentArray = new JSONArray();

            JSONObject textContent = new JSONObject();
            textContent.put("type", "text");
            textContent.put("text", question.getMessage());
            contentArray.put(textContent);

            JSONObject imageContent = new JSONObject();
            imageContent.put("type", "image_url");
            JSONObject imageUrlObject = new JSONObject();
            imageUrlObject.put("url", image.getUrl());
            imageUrlObject.put("detail", "low");
            imageContent.put("image_url", imageUrlObject);
            contentArray.put(imageContent);

            message.put("content", contentArray);
            return message;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a message whose content is a plain string for non-multi-modal clients or text-only
     * requests without an image, and a text-plus-image array otherwise. Returns null on
     * JSONException.
     */
    private JSONObject buildUserMessage(int role, String text, String imageUrl) {
        try {
            JSONObject message = new JSONObject();
            message.put("role", (role == 0 ? "user" : "assistant"));

            // 检查是否支持多模态和是否有图片
            boolean hasImage = (imageUrl != null);
            // Multi-modal clients still get array content for text-only messages unless
            // isTextOnlyRequest is true.
            if (!supportsMultiModal() || (isTextOnlyRequest() && !hasImage)) {
                // 不支持多模态或者是文本模式而且没图片，使用文本格式
                message.put("content", text);
                return message;
            } else {
                JSONArray contentArray = new JSONArray();

                // 文本部分 - 如果是仅图片就使用默认提示词
                JSONObject textContent = new JSONObject();
                textContent.put("type", "text");
                // Image-only messages get getImagePrompt() as their text part so the array always
                // has text.
                textContent.put("text", (TextUtils.isEmpty(text) && hasImage) ? getImagePrompt() : text);
                contentArray.put(textContent);

                // 添加图片部分
                if (hasImage) {
                    JSONObject imageContent = new JSONObject();
                    imageContent.put("type", "image_url");

                    JSONObject imageUrlObject = new JSONObject();
                    long t = System.currentTimeMillis();

                    // Local image files are decoded, scaled down to fit a 300 dp box when larger,
                    // and embedded as a base64 JPEG data URL; HTTP URLs and non-image paths are
                    // sent as given.
                    if (!PathUtils2.isHttpUrl(imageUrl) && FileTypes.isImageFile(imageUrl)) {
                        int size = ViewDimens.dpToPx(300);
                        Point point = ImageUtils.getImageBounds(imageUrl);
                        Bitmap bitmap;
                        if (point.x <= size && point.y <= size) {
                            bitmap = ImageUtils.decodeFile(imageUrl);
                        } else {
                            bitmap = ImageUtils.decodeBitmap(imageUrl, size, true);
                        }
                        // The JPEG label in the data URL assumes ImageUtils.toBase64 encodes as
                        // JPEG.
                        String base64 = ImageUtils.toBase64(bitmap);
                        String template = "data:image/jpeg;base64," + base64;
                        imageUrlObject.put("url", template);
                    } else
                        imageUrlObject.put("url", imageUrl);

                    LogUtil.logError("AbstractAiClient", "####get imageUrl " + imageUrl + ", time " + (System.currentTimeMillis() - t));
                    // "low" detail is requested for every image, including those from history.
                    imageUrlObject.put("detail", "low");
                    imageContent.put("image_url", imageUrlObject);
                    contentArray.put(imageContent);
                }

                message.put("content", contentArray);
                return message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Key format is text;model;lastModified;imageUrl, for example "hi;<model>;0;null" for a text
     * query. The model is the vision model when an image is present.
     */
    private String buildCacheKey(String text, String imageUrl) {
        String key = text;
        String model = getModel(imageUrl != null ? 1 : 0);
        long last = 0;
        if (imageUrl != null) {
            FileItem2 fi = FileItem2.create(imageUrl);
            if (fi != null) {
                last = fi.getLastModified();
            }
        }
        // The image's modification time keeps an edited file at the same path from hitting an old
        // answer.
        return key + ";" + model + ";" + last + ";" + imageUrl;
    }

    /**
     * Example: translating "hola" to English gives "hola;English;<text model>"; any model change
     * misses the cache.
     */
    private String buildTranslateKey(String text, String targetLanguage) {
        String key = text + ";" + targetLanguage + ";" + getModel(0);
        return key;
    }

    /**
     * Turns a download link into a delete link by replacing every "download" with "delete" and
     * sends an HTTP DELETE with no headers. Returns true once the request was sent, whatever
     * status came back, and false for a null URL or an exception.
     */
    private static boolean deleteImage(String url) {
        if (url == null)
            return false;

        try {
            final String finalUrl = url.replace("download", "delete");

            if (finalUrl == null)
                return false;

            // The status result is only logged.
            int result = HttpClient.sendDelete(finalUrl, null);
            LogUtil.logError("AbstractAiClient", "deleteImage ret " + result + ", url " + finalUrl);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs deleteImage on a BaseTask so the network call stays off the caller's thread.
     */
    public static void deleteImageAsync(String fileUrl) {
        new BaseTask(null) {
            @Override
            protected boolean task() {
                return AbstractAiClient.deleteImage(fileUrl);
            }
        }.start();
    }

    /**
     * Deletes every message's image one after another on a single background task, skipping
     * messages without a URL; individual failures are not reported and the task always returns
     * true.
     */
    public static void deleteImagesAsync(List messages) {
        new BaseTask(null) {
            @Override
            protected boolean task() {
                for (ChatHistoryMessage m : (List<ChatHistoryMessage>) messages) {
                    String url = m.getUrl();
                    if (url == null)
                        continue;

                    AbstractAiClient.deleteImage(url);
                }
                return true;
            }
        }.start();
    }

    /**
     * Counts entries with a URL in the same window of the last ten entries that
     * buildHistoryMessages examines, so the two stay in step.
     */
    private int countImages(List l) {
        if (l == null) {
            return 0;
        }
        int totalSize = l.size();
        // Example: 3 entries give calcSize 3 and startIdx 0, so all three are counted.
        int calcSize = Math.min(totalSize, 10);
        int startIdx = totalSize - calcSize;
        int imageCount = 0;

        for (int i = 0; i < calcSize; i++) {
            final ChatHistoryMessage message = (ChatHistoryMessage) l.get(startIdx + i);
            if (message.getUrl() != null)
                imageCount++;
        }
        return imageCount;
    }

    /**
     * Signs an app-server request: the body length, current time and device UUID are packed into a
     * BinaryBundle, encrypted by NativeUtils and Base64-encoded without line breaks so the result
     * fits in one header value.
     */
    public static String buildToken(int requestLength) {
        BinaryBundle binaryBundle = new BinaryBundle();
        binaryBundle.putInt("bodyLength", requestLength);
        binaryBundle.putLong("timeStamp", System.currentTimeMillis());
        binaryBundle.putString("uuid", AndroidUtils.getUuid());
        byte[] data = binaryBundle.toBytes();
        // Callers must pass the exact byte length they send, since it is part of the signed data.
        byte[] a = NativeUtils.encryptData(data);
        return Base64.encodeToString(a, Base64.NO_WRAP);
    }

    /**
     * Carries the arguments of one chat or translate request into streamChat on a background
     * thread; being an inner class, it uses the enclosing client's state.
     */
    private class ChatThread extends Thread {
        private String prompt;
        private String apiKey;
        private boolean withImages;
        private ChatListener chatCallback;
        private List history;
        private String imageUrlOrSystemPrompt;

        /**
         * The useDefaultPrompt argument is stored in withImages and reaches streamChat as
         * staticHistory; imageUrl is stored in imageUrlOrSystemPrompt and reaches it as the image
         * URL.
         */
        public ChatThread(String key, String text, String imageUrl, boolean useDefaultPrompt, List content, ChatListener listener) {
            apiKey = key;
            prompt = text;
            withImages = useDefaultPrompt;
            this.chatCallback = listener;
            this.history = content;
            this.imageUrlOrSystemPrompt = imageUrl;
        }   

        @Override
        public void run() {
            // prompt2 is always null here, so no custom system prompt is sent from this path.
            streamChat(apiKey, prompt, imageUrlOrSystemPrompt, withImages, chatCallback, history, null);
        }
    }


    /**
     * Runs one requestImages call in the background; imageModel holds the requested image count.
     */
    private class ImageGenThread extends Thread{
        private String imagePrompt;
        private int imageModel;
        private ChatListener imageCallback;
        public ImageGenThread(String prompt, int num, ChatListener callback){
            imagePrompt = prompt;
            imageModel = num;
            imageCallback = callback;
        }
        @Override
        public void run() {
            // The key is read when the thread runs, not when generateImages is called.
            requestImages(getApiKey(), imagePrompt, imageModel, imageCallback);
        }
    }

    /**
     * Resets the version so loadModelConfigs rebuilds the map even if the file's version matches;
     * it is public so callers outside the update thread can force a reload too.
     */
    public static void reloadModelConfigs() {
        lastConfigVersion = -1; // 强制重新加载
        loadModelConfigs();
    }

    /**
     * Saves downloaded config JSON to disk when its version is newer than the loaded one, writing
     * a temporary file first and renaming it so a reader never sees a half-written file. Parsing
     * into modelConfigs is left to the reload that follows.
     */
    private static void onNewModelConfigs(String data) {
        if (!AndroidUtils.isEmpty(data)) {
            synchronized (configLock) {
                try {
                    JSONObject json = new JSONObject(data);
                    int vc = json.optInt("version", 0);
                    // An equal or older version is ignored, so a server still sending the same
                    // config causes no file write.
                    if (vc <= lastConfigVersion) {
                        LogUtil.logError("AbstractAiClient", "onNewModelConfigs same: " + data);
                        return;
                    }

                    // The temp file sits next to the target so the rename stays on one file
                    // system.
                    String tempFilePath = configFilePath + ".tmp";
                    File tempFile = new File(tempFilePath);
                    File targetFile = new File(configFilePath);

                    // 先写入临时文件
                    tempFile.delete();
                    // Writing happens under configLock, so loadModelConfigs cannot read the target
                    // while it is being replaced.
                    FileUtils.writeStringWithCharsetName(tempFile, data, "UTF-8");

                    // 原子替换
                    if (!tempFile.renameTo(targetFile)) {
                        // A failed rename is retried once after deleting the target; if that also
                        // fails the old file may be gone and the next load falls back to the
                        // bundled default.
                        LogUtil.logErrorForce("AbstractAiClient", "Failed to rename config file from " +
                                tempFilePath + " to " + configFilePath);
                        // 尝试直接删除目标文件后重命名
                        targetFile.delete();
                        // Only logged; the caller still records the update time and reloads.
                        if (!tempFile.renameTo(targetFile)) {
                            LogUtil.logErrorForce("AbstractAiClient", "Retry rename config file failed");
                        }
                    }


                    LogUtil.logError("AbstractAiClient", "onNewModelConfigs: " + data);
                } catch (Exception e) {
                    LogUtil.logErrorForceThrowable("AbstractAiClient", "onNewModelConfigs failed", e);
                }
            }
        }
    }
}
