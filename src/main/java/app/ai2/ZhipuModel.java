/*
 * Adapts the shared AI client base to a provider whose chat requests carry a web-search tool and
 * whose image-generation responses return URLs that are then downloaded into bitmaps. Lists and
 * defaults come from the ModelConfig loaded for "zhipu" when one exists, otherwise from the
 * constants here; the display name always comes from string resources. getModel reads the
 * "chat_model_zhipu" preference that setModel writes. For task 1 it swaps in a vision model when
 * the stored one is not in the static vision set.
 */
package app.ai2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.android.AppSettings2;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.util2.StringResources;
import app.util2.ResourceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ZhipuModel extends AbstractAiClient {
    private static final String[] modelNames = {
            "glm-4.7",
            "glm-4.6",
            "glm-4.6v-flash",
            "glm-4.5",
            "glm-4.5v",
            "glm-4.5-flash",
            "glm-4-flash",
            "glm-4v-flash",
    };
    
    /**
     * Static vision set used by getModel(1) and supportsMultiModal. The constructor replaces it
     * for every instance when the config lists vision models.
     */
    private static final Set supportedModels = new HashSet<>();
    static {
        supportedModels.add("glm-4.6v-flash");
        supportedModels.add("glm-4.5");
        supportedModels.add("glm-4.5v");
        supportedModels.add("glm-4v-flash");
    }

    private ModelConfig config = getModelConfig("zhipu");

    public ZhipuModel() {
        updateModelPreference(config, "chat_model_zhipu");
        // a configured list of vision models replaces the built-in one
        if (config != null && config.visionModels != null) {
            supportedModels.clear();
            for (String m : config.visionModels) {
                supportedModels.add(m);
            }
        }
    }

    @Override
    protected String getConfigKey() {
        return "zhipu_api_key";
    }

    @Override
    public String[] getModels() {
        return config != null ? config.chatModels : modelNames;
    }

    @Override
    public String getName() {
        return config != null ? config.defaultModel : "glm-4.5-flash";
    }

    @Override
    public String[] getModelList() {
        return config != null ? config.freeModels : new String[]{"glm-4.5-flash", "glm-4-flash"};
    }

    @Override
    protected String getImageGenEndpoint() {
        return "https://open.bigmodel.cn/api/paas/v4/images/generations";
    }

    /**
     * Sends only the model and prompt; n is not included, and getReservedSlots returns 1. Returns
     * null when the JSON cannot be built.
     */
    @Override
    protected byte[] buildRequestBody(String prompt, int n) {
        try {
            JSONObject jObj = new JSONObject();
            String model = config != null && config.imageGenModel != null ? 
                           config.imageGenModel : "cogview-4-250304";
            jObj.put("model", model);
            jObj.put("prompt", prompt);
            return jObj.toString().getBytes();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected int getReservedSlots() {
        return 1;
    }
    @Override
    protected String getImagePrompt() {
        // The default locale's language name, as getDisplayLanguage renders it, is inserted into
        // the fixed prompt text, so the prompt changes with the device locale.
        return "使用" + java.util.Locale.getDefault().getDisplayLanguage() + "详细描述图片";
    }
    @Override
    public Bitmap getIcon() {
        return ResourceUtil.getBitmap(R.drawable.ai_logo_zhipu);
    }

    @Override
    public String getModel(int task) {
        String defModel = config != null ? config.defaultModel : "glm-4.5-flash";
        String defVisionModel = config != null ? config.defaultVisionModel : "glm-4v-flash";
        String model = AppSettings2.getInstance().getStringPref("chat_model_zhipu", defModel);
        // Task 1 needs an image-capable model. With no config, a stored glm-4.5-flash is not in
        // the set, so glm-4v-flash is returned, while a stored glm-4.5v is kept.
        if (task == 1) {
            if (!supportedModels.contains(model)) {
                return defVisionModel;
            }
        }
        return model;
    }

    @Override
    public String getDisplayName() {
        // Ignores config.name and always uses the string resource.
        return ResourceUtil.getString(StringResources.zhipu_ai);
    }

    @Override
    protected JSONArray getTools() {
        JSONArray tools = null;
        try {
            // Builds one tool entry of type web_search with web_search.enable set to true. If a
            // put threw, the array created before it is still returned, possibly empty.
            tools = new JSONArray();
            JSONObject webSearch = new JSONObject();
            webSearch.put("type", "web_search");
            JSONObject webSearchObj = new JSONObject();
            webSearchObj.put("enable", true);
            webSearch.put("web_search", webSearchObj);

            tools.put(webSearch);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return tools;
    }

    @Override
    public int getClientId() {
        return 1;
    }

    @Override
    protected String getChatEndpoint() {
        return "https://open.bigmodel.cn/api/paas/v4/chat/completions";
    }


    @Override
    protected String parseError(String err) {
        try {
            JSONObject jObj = new JSONObject(err);
            // Returns error.message when an error key is present. A body without one, or text that
            // is not valid JSON, gives null.
            if (jObj.has("error")) {
                JSONObject errObj = (JSONObject) jObj.get("error");
                return errObj.getString("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected List parseResult(String result) {
        try {
            JSONObject jObj = new JSONObject(result);
            // Each data entry must have a url string. A missing key throws JSONException, which
            // returns null for the whole call.
            JSONArray data = jObj.getJSONArray("data");
            List results = new ArrayList();
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.getJSONObject(i);
                String url = obj.getString("url");
                HttpURLConnection con = null;
                InputStream is;
                // a failed download skips this image only
                try {
                    // A blocking network read, so parseResult should not be called on Android's UI
                    // thread.
                    con = (HttpURLConnection) (new URL(url)).openConnection();
                    con.setDoInput(true);
                    con.connect();
                    is = con.getInputStream();
                    Bitmap bmp = BitmapFactory.decodeStream(is);
                    // An undecodable stream gives null and is left out, so the list may be shorter
                    // than data.
                    if (bmp != null) {
                        results.add(bmp);
                    }
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return results;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }



    @Override
    public void setModel(String mode) {
        AppSettings2.getInstance().setStringPref("chat_model_zhipu", mode);
    }


    @Override
    public boolean supportsMultiModal() {
        // Passes task 0, so the stored model is tested as is. With no config, the default
        // glm-4.5-flash is not in the set, so this returns false until a vision model is stored.
        return supportedModels.contains(getModel(0));
    }
}
