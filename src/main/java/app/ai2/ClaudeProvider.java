/*
 * Configures the Anthropic messages endpoint for AbstractAiClient. Most getters prefer the
 * "claude" ModelConfig fetched when the instance is created and fall back to built-in model ids
 * when it is null. The chosen model lives in the "chat_model_claude" preference, which getModel
 * reads and setModel writes.
 */
package app.ai2;

import android.graphics.Bitmap;

import com.galnono.android.AppSettings2;

import app.util2.ResourceUtil;

import org.json.JSONArray;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ClaudeProvider extends AbstractAiClient {
    private static final String[] MODELS = new String[]{"claude-sonnet-4-6", "claude-opus-4-6", "claude-sonnet-4-5-20250929", "claude-haiku-4-5-20251001", "claude-opus-4-5-20251101", "claude-sonnet-4-20250514", "claude-opus-4-20250514"};
    /**
     * Field initializers run before the constructor body, so the constructor below already sees
     * this config.
     */
    private ModelConfig config = AbstractAiClient.getModelConfig("claude");

    @Override
    protected String getConfigKey() {
        return "claude_api_key";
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
        // Returns a model id: the config's default model, or a built-in id when there is no
        // config.
        return "claude-haiku-4-5-20251001";
    }

    @Override
    public String[] getModelList() {
        if (this.config != null) {
            return this.config.freeModels;
        }
        return new String[]{"claude-haiku-4-5-20251001"};
    }

    @Override
    protected JSONArray getTools() {
        return null;
    }

    @Override
    protected int getReservedSlots() {
        return 1;
    }

    @Override
    public Bitmap getIcon() {
        return ResourceUtil.getBitmap(R.drawable.ai_logo_claude);
    }

    @Override
    public String getModel(int type) {
        // type is ignored. The stored preference wins; otherwise the config default or the
        // built-in id is used.
        String def = this.config != null ? this.config.defaultModel : "claude-haiku-4-5-20251001";
        return AppSettings2.getInstance().getStringPref("chat_model_claude", def);
    }

    @Override
    public String getDisplayName() {
        if (this.config != null) {
            return this.config.name;
        }
        return "Claude";
    }

    @Override
    public int getClientId() {
        return 5;
    }

    @Override
    protected String getChatEndpoint() {
        return "https://api.anthropic.com/v1/messages";
    }

    @Override
    public boolean isConfigurable() {
        if (this.config != null) {
            // Mirrors the config's supportImageGen flag, and is false without a config.
            return this.config.supportImageGen;
        }
        return false;
    }

    public ClaudeProvider() {
        // Hands the config and this provider's preference key to updateModelPreference on every
        // construction.
        AbstractAiClient.updateModelPreference(this.config, "chat_model_claude");
    }

    @Override
    public void setModel(String m) {
        AppSettings2.getInstance().setStringPref("chat_model_claude", m);
    }
}
