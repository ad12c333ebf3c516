/*
 * Chat and image-generation client for one provider, configured from the ModelConfig under
 * "gemini" with fixed fallbacks when that is null. Chat goes to a chat-completions path, while
 * images go to a per-model predict endpoint with its own request and response shape:
 * buildRequestBody sends instances plus a sample count, and parseResult reads base64 images from
 * "predictions". needsAuthorization returns false, and customizeHeaders sends the API key in its
 * own header instead. The preference key "chat_model_gemini" is shared by the constructor,
 * getModel and setModel.
 */
package app.ai2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.galnono.android.AppSettings2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.util2.LogUtil;
import app.util2.ResourceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.galnono.android.galnono.fvvideoplayer.R;

public class GeminiProvider extends AbstractAiClient {

    // Fallback chat models
    private static final String[] defaultModels = {
        "gemini-3.1-pro-preview", "gemini-3.1-flash-lite-preview", "gemini-3-flash-preview",
        "gemini-2.5-pro", "gemini-2.5-flash-lite",
        "gemini-2.0-flash", "gemini-2.0-flash-lite"
    };

    private ModelConfig config = getModelConfig("gemini");

    public GeminiProvider() {
        // Passes the config together with the same preference key that getModel reads and setModel
        // writes.
        updateModelPreference(config, "chat_model_gemini");
    }

    @Override
    protected String getConfigKey() {
        return "gemini_api_key";
    }

    @Override
    public String[] getModels() {
        if (config != null) {
            return config.chatModels;
        }
        return defaultModels;
    }

    @Override
    public String getName() {
        if (config != null) {
            return config.defaultModel;
        }
        return "gemini-3-flash-preview";
    }

    @Override
    public String[] getModelList() {
        if (config != null) {
            return config.freeModels;
        }
        return new String[]{"gemini-3-flash-preview"};
    }

    @Override
    protected String getImageGenEndpoint() {
        // The model name becomes part of the endpoint path, followed by ":predict", so changing
        // imageGenModel changes the URL rather than the body.
        String model = config != null && config.imageGenModel != null ? config.imageGenModel : "imagen-4.0-generate-001";
        return "https://generativelanguage.googleapis.com/v1beta/models/" + model + ":predict";
    }

    @Override
    protected byte[] buildRequestBody(String prompt, int n) {
        try {
            JSONObject body = new JSONObject();
            JSONArray instances = new JSONArray();
            JSONObject instance = new JSONObject();
            instance.put("prompt", prompt);
            instances.put(instance);
            body.put("instances", instances);

            JSONObject params = new JSONObject();
            // Unlike the other request fields, n is sent here as sampleCount, asking for that many
            // images.
            params.put("sampleCount", n);
            body.put("parameters", params);
            return body.toString().getBytes();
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
    public Bitmap getIcon() {
        return ResourceUtil.getBitmap(R.drawable.ai_logo_gemini);
    }

    @Override
    public String getModel(int type) {
        // The type argument is ignored; every request type uses the stored model, falling back to
        // the config default or a fixed name.
        String defaultModel = config != null ? config.defaultModel : "gemini-3-flash-preview";
        return AppSettings2.getInstance().getStringPref("chat_model_gemini", defaultModel);
    }

    @Override
    public String getDisplayName() {
        if (config != null) {
            return config.name;
        }
        return "Gemini";
    }

    @Override
    protected JSONArray getTools() {
        return null;
    }

    @Override
    public int getClientId() {
        return 4;
    }

    @Override
    protected String getChatEndpoint() {
        return "https://generativelanguage.googleapis.com/v1beta/openai/chat/completions";
    }

    @Override
    protected boolean needsAuthorization() {
        return false;
    }

    @Override
    protected List<Bitmap> parseResult(String result) {
        try {
            LogUtil.logError("GeminiAiClient", "parseImages 1");
            JSONObject jsonObject = new JSONObject(result);
            JSONArray predictions = jsonObject.getJSONArray("predictions");
            LogUtil.logError("GeminiAiClient", "parseImages 2 " + predictions.length());
            List<Bitmap> bitmaps = new ArrayList<>();
            // Images that fail to decode are dropped; a missing "predictions" array or other JSON
            // error returns null.
            for (int i = 0; i < predictions.length(); i++) {
                String base64 = predictions.getJSONObject(i).getString("bytesBase64Encoded");
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) bitmaps.add(bitmap);
            }
            return bitmaps;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void customizeHeaders(HashMap headers) {
        // The key is sent in this header because needsAuthorization returns false for this client.
        headers.put("x-goog-api-key", getApiKey());
    }

    @Override
    protected boolean supportsCache() {
        return false;
    }

    @Override
    public void setModel(String model) {
        AppSettings2.getInstance().setStringPref("chat_model_gemini", model);
    }
}
