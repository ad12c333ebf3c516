/*
 * Adapts the shared AI client base to one chat and image provider by supplying endpoints, the
 * API-key setting name, model lists and defaults, an image-generation request body and a parser
 * that turns base64 results into bitmaps. Lists and defaults come from the ModelConfig loaded for
 * "openai" when one exists, otherwise from the constants here. The chosen chat model is kept in
 * the "chat_model_openai" preference, which setModel writes and getModel reads. The static vision
 * set decides when getModel swaps in a vision model and what supportsMultiModal reports.
 */
package app.ai2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.galnono.android.AppSettings2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.util2.ResourceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.galnono.android.galnono.fvvideoplayer.R;

public class OpenAiModel extends AbstractAiClient {
    /**
     * Fallback chat model list, returned by getModels only when no config was loaded.
     */
    private static final String[] modelNames = {
            "gpt-5.3-chat-latest",
            "gpt-5.2-chat-latest",
            "gpt-5.2",
            "gpt-5.2-pro",
            "gpt-5.1",
            "gpt-5.1-chat-latest",
            "gpt-5",
            "gpt-5-pro",
            "gpt-5-mini",
            "gpt-5-nano",
            "gpt-4.1",
            "gpt-4.1-mini",
            "gpt-4.1-nano",
            "gpt-4o",
            "gpt-4o-mini",
            "o3",
            "o3-mini",
            "o1",
            "o1-pro",
    };
    
    /**
     * Names treated as image-capable by getModel(1) and supportsMultiModal. The set is static, so
     * a constructor that applies configured vision models replaces it for every instance of this
     * class.
     */
    private static final Set supportedModels = new HashSet<>();
    static {
        supportedModels.add("gpt-5.3-chat-latest");
        supportedModels.add("gpt-5.2-chat-latest");
        supportedModels.add("gpt-5.2");
        supportedModels.add("gpt-5.2-pro");
        supportedModels.add("gpt-5.1-chat-latest");
        supportedModels.add("gpt-5");
        supportedModels.add("gpt-5-pro");
        supportedModels.add("gpt-5-mini");
        supportedModels.add("gpt-5-nano");
        supportedModels.add("gpt-4.1");
        supportedModels.add("gpt-4.1-mini");
        supportedModels.add("gpt-4.1-nano");
        supportedModels.add("gpt-4o");
        supportedModels.add("gpt-4o-mini");
    }

    /**
     * Field initializers run before the constructor body, so config is already loaded when the
     * constructor passes it on. A null config makes each getter below fall back to its built-in
     * constant.
     */
    private ModelConfig config = getModelConfig("openai");

    public OpenAiModel() {
        updateModelPreference(config, "chat_model_openai");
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
        return "chat_api_key";
    }

    @Override
    public String[] getModels() {
        return config != null ? config.chatModels : modelNames;
    }

    @Override
    public String getName() {
        return config != null ? config.defaultModel : "gpt-5-mini";
    }

    @Override
    public String[] getModelList() {
        return config != null ? config.freeModels : new String[]{"gpt-5-mini"};
    }

    @Override
    protected String getImageGenEndpoint() {
        return "https://api.openai.com/v1/images/generations";
    }

    @Override
    protected byte[] buildRequestBody(String prompt, int n) {
        try {
            JSONObject jObj = new JSONObject();
            String model = config != null && config.imageGenModel != null ? 
                           config.imageGenModel : "gpt-image-1";
            jObj.put("model", model);
            jObj.put("prompt", prompt);
            jObj.put("n", n);
            // Size is fixed and only model, prompt and n vary. With no config, prompt "a cat" and
            // n 2 give model gpt-image-1, prompt "a cat", n 2 and size 1024x1024.
            jObj.put("size", "1024x1024");
            // getBytes uses the platform default charset. On a JSONException the method falls
            // through and returns null.
            return jObj.toString().getBytes();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Bitmap getIcon() {
        return ResourceUtil.getBitmap(R.drawable.ai_logo_openai);
    }

    @Override
    public String getModel(int task) {
        String defModel = config != null ? config.defaultModel : "gpt-5-mini";
        String defVisionModel = config != null ? config.defaultVisionModel : "gpt-4o-mini";
        String model = AppSettings2.getInstance().getStringPref("chat_model_openai", defModel);
        // Task 1 needs an image-capable model. With no config, a stored o3 is not in
        // supportedModels, so gpt-4o-mini is returned, while a stored gpt-4o is kept. Any other
        // task value returns the stored model unchanged.
        if (task == 1) {
            if (!supportedModels.contains(model)) {
                return defVisionModel;
            }
        }
        return model;
    }

    @Override
    public String getDisplayName() {
        return config != null ? config.name : "OpenAI";
    }

    @Override
    protected JSONArray getTools() {
        return null;
    }

    @Override
    public int getClientId() {
        return 0;
    }

    @Override
    protected String getChatEndpoint() {
        return "https://api.openai.com/v1/chat/completions";
    }

    @Override
    public boolean isConfigurable() {
        return config != null ? config.supportImageGen : false;
    }

    @Override
    protected List parseResult(String result) {
        try {
            JSONObject jObj = new JSONObject(result);
            // Expects a data array whose entries each carry a b64_json string. A missing key
            // throws JSONException, which discards any bitmaps already decoded and returns null.
            JSONArray data = jObj.getJSONArray("data");
            List results = new ArrayList();
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.getJSONObject(i);
                String b64Json = obj.getString("b64_json");
                byte[] resultImage = Base64.decode(b64Json, Base64.DEFAULT);
                // Bytes that BitmapFactory cannot decode give null and are dropped, so the list
                // can be shorter than data or even empty.
                Bitmap bmp = BitmapFactory.decodeByteArray(resultImage, 0, resultImage.length);
                if (bmp != null) {
                    results.add(bmp);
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
        // Writes the same preference key that getModel reads.
        AppSettings2.getInstance().setStringPref("chat_model_openai", mode);
    }

    @Override
    protected boolean supportsCache() {
        return false;
    }

    @Override
    public boolean supportsMultiModal() {
        // Passes task 0, so the stored chat model is tested as is, without the vision fallback.
        return supportedModels.contains(getModel(0));
    }


}
