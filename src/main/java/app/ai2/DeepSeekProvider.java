/*
 * Configures the DeepSeek chat completions endpoint for AbstractAiClient, with image input and the
 * image prompt switched off. Getters prefer the "deepseek" ModelConfig and fall back to built-in
 * ids when it is null. The model choice persists in "chat_model_deepseek", and error replies are
 * decoded from their JSON error object.
 */
package app.ai2;

import android.graphics.Bitmap;

import com.galnono.android.AppSettings2;

import app.util2.ResourceUtil;
import app.util2.StringResources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.galnono.android.galnono.fvvideoplayer.R;

public class DeepSeekProvider extends AbstractAiClient {
    private static final String[] MODELS = new String[]{"deepseek-chat", "deepseek-reasoner"};
    /**
     * Field initializers run before the constructor body, so the updateModelPreference call below
     * already sees this config.
     */
    private ModelConfig config = AbstractAiClient.getModelConfig("deepseek");

    @Override
    protected String getConfigKey() {
        return "deepseek_api_key";
    }

    @Override
    public boolean supportsMultiModal() {
        return false;
    }

    @Override
    public String[] getModels() {
        if (this.config != null) {
            return this.config.chatModels;
        }
        return MODELS;
    }

    @Override
    public String getName() {
        if (this.config != null) {
            return this.config.defaultModel;
        }
        // Returns a model id, not a display name.
        return "deepseek-chat";
    }

    @Override
    public String[] getModelList() {
        if (this.config != null) {
            return this.config.freeModels;
        }
        return new String[]{"deepseek-chat", "deepseek-reasoner"};
    }

    @Override
    protected JSONArray getTools() {
        return null;
    }

    @Override
    protected String getImagePrompt() {
        return null;
    }

    @Override
    protected int getReservedSlots() {
        return 1;
    }

    @Override
    public Bitmap getIcon() {
        return ResourceUtil.getBitmap(R.drawable.ai_logo_deepseek);
    }

    @Override
    public String getModel(int type) {
        // type is ignored. The stored preference wins; otherwise the config default or
        // "deepseek-chat" is used.
        String def = this.config != null ? this.config.defaultModel : "deepseek-chat";
        return AppSettings2.getInstance().getStringPref("chat_model_deepseek", def);
    }

    @Override
    public String getDisplayName() {
        // Unlike the model ids, the display name comes from a localized string resource and
        // ignores the config.
        return ResourceUtil.getString(StringResources.deepseek);
    }

    @Override
    public int getClientId() {
        return 3;
    }

    @Override
    protected String getChatEndpoint() {
        return "https://api.deepseek.com/chat/completions";
    }

    @Override
    public boolean isConfigurable() {
        if (this.config != null) {
            return this.config.supportImageGen;
        }
        return false;
    }

    public DeepSeekProvider() {
        AbstractAiClient.updateModelPreference(this.config, "chat_model_deepseek");
    }

    @Override
    public boolean supportsReasoning() {
        // True when the current model id contains "reason": "deepseek-reasoner" gives true and
        // "deepseek-chat" gives false.
        return getModel(0).contains("reason");
    }

    @Override
    public void setModel(String m) {
        AppSettings2.getInstance().setStringPref("chat_model_deepseek", m);
    }

    @Override
    protected String parseError(String result) {
        try {
            // Expects a body like {"error":{"message":...}} and returns that message. A body
            // without "error", unparsable JSON or a missing message gives null.
            JSONObject res = new JSONObject(result);
            if (res.has("error")) {
                return ((JSONObject) res.get("error")).getString("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
