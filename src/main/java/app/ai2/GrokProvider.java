/*
 * Chat and image-generation client for one provider built on AbstractAiClient, configured from the
 * ModelConfig under "grok" with fixed fallbacks when that is null. The chosen chat model lives in
 * the "chat_model_grok_" preference, which getModel reads, setModel writes and supportsReasoning
 * compares against a list of reasoning model names from the config or a single fixed name. Image
 * generation asks for n base64 images, which parseResult decodes, and isConfigurable reports
 * whether the config enables image generation.
 */
package app.ai2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.galnono.android.AppSettings2;

import java.util.ArrayList;
import java.util.List;

import app.util2.ResourceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.galnono.android.galnono.fvvideoplayer.R;

public class GrokProvider extends AbstractAiClient {

    // Fallback chat models
    private static final String[] defaultModels = {
        "grok-4-1-fast-non-reasoning", "grok-4-1-fast-reasoning",
        "grok-4-fast-non-reasoning", "grok-4-fast-reasoning",
        "grok-3", "grok-3-mini"
    };

    private ModelConfig config = getModelConfig("grok");
    /**
     * Names treated as reasoning models by supportsReasoning; set once in the constructor.
     */
    private String[] fallbackModels;

    public GrokProvider() {
        // The key, trailing underscore included, must match the one in getModel and setModel
        // exactly.
        updateModelPreference(config, "chat_model_grok_");
        // Falls back to a one-entry list when there is no config or it lists no reasoning models.
        fallbackModels = config != null && config.reasoningModels != null ? config.reasoningModels : new String[]{"grok-4-fast-reasoning"};
    }

    @Override
    protected String getConfigKey() {
        return "grok_api_key";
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
        return "grok-4-fast-non-reasoning";
    }

    @Override
    public String[] getModelList() {
        if (config != null) {
            return config.freeModels;
        }
        return new String[]{"grok-4-fast-non-reasoning"};
    }

    @Override
    protected String getImageGenEndpoint() {
        return "https://api.x.ai/v1/images/generations";
    }

    @Override
    protected byte[] buildRequestBody(String prompt, int n) {
        try {
            JSONObject body = new JSONObject();
            String model = config != null ? config.imageGenModel : "grok-2-image";
            if (model == null) model = "grok-2-image";
            body.put("prompt", prompt);
            body.put("model", model);
            // n is passed through unchanged, and base64 output is requested so parseResult can
            // decode the images directly.
            body.put("n", n);
            body.put("response_format", "b64_json");
            return body.toString().getBytes();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean supportsMultiModal() {
        return false;
    }

    @Override
    public Bitmap getIcon() {
        return ResourceUtil.getBitmap(R.drawable.ai_logo_grok);
    }

    @Override
    public String getModel(int type) {
        String defaultModel = config != null ? config.defaultModel : "grok-4-fast-non-reasoning";
        // The type is ignored; every request type uses the stored chat model.
        return AppSettings2.getInstance().getStringPref("chat_model_grok_", defaultModel);
    }

    @Override
    public String getDisplayName() {
        if (config != null) {
            return config.name;
        }
        return "Grok";
    }

    @Override
    protected JSONArray getTools() {
        return null;
    }

    @Override
    public int getClientId() {
        return 6;
    }

    @Override
    protected String getChatEndpoint() {
        return "https://api.x.ai/v1/chat/completions";
    }

    @Override
    public boolean isConfigurable() {
        if (config != null) {
            // Without a config this reports false.
            return config.supportImageGen;
        }
        return false;
    }

    @Override
    public boolean supportsReasoning() {
        // Exact string match: with no config, "grok-4-fast-reasoning" reports true while
        // "grok-4-1-fast-reasoning" reports false.
        String model = getModel(0);
        if (fallbackModels != null) {
            for (String fb : fallbackModels) {
                if (model.equals(fb)) return true;
            }
        }
        return model.equals("grok-4-fast-reasoning");
    }

    @Override
    protected List<Bitmap> parseResult(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONArray data = jsonObject.getJSONArray("data");
            List<Bitmap> bitmaps = new ArrayList<>();
            // Entries that do not decode to an image are skipped; a JSON failure returns null.
            for (int i = 0; i < data.length(); i++) {
                String base64 = data.getJSONObject(i).getString("b64_json");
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
    protected boolean supportsCache() {
        return false;
    }

    @Override
    public void setModel(String model) {
        AppSettings2.getInstance().setStringPref("chat_model_grok_", model);
    }
}
