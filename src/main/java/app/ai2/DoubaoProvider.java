/*
 * Chat and image-generation client for one provider, filling in the hooks of AbstractAiClient from
 * the ModelConfig stored under "doubao" or, when that is null, from fixed model names. The
 * preference flag "chat_model_doubao_reason" links several methods: setModel writes it, and
 * getSelectedModel, supportsReasoning and customizeRequest read it. customizeRequest uses it to
 * switch thinking off in outgoing chat requests while the flag is false. Image generation asks for
 * base64 output in buildRequestBody, and parseResult decodes that output into bitmaps.
 */
package app.ai2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.galnono.android.AppSettings2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.util2.ResourceUtil;
import app.util2.StringResources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.galnono.android.galnono.fvvideoplayer.R;

public class DoubaoProvider extends AbstractAiClient {

    /**
     * Null when no config exists for the key; each method below checks for that and uses its own
     * fixed fallback.
     */
    private ModelConfig config = getModelConfig("doubao");
    /**
     * Returned by getModel for any type other than 0.
     */
    private String visionEndpoint;

    public DoubaoProvider() {
        // Reads the optional "visionEndpoint" entry of the config's extra map; any non-null value
        // is used through its toString().
        if (config != null && config.extra != null) {
            Object endpoint = config.extra.get("visionEndpoint");
            if (endpoint != null) {
                visionEndpoint = endpoint.toString();
            }
        }
        // Reached when there is no config, no extra map or no such entry, so getModel never
        // returns null for a non-chat type.
        if (visionEndpoint == null) {
            visionEndpoint = "YOUR_VISION_ENDPOINT_ID";
        }
    }

    @Override
    protected String getConfigKey() {
        return "doubao_api_key";
    }

    @Override
    public String[] getModels() {
        if (config != null) {
            return config.chatModels;
        }
        return new String[]{"doubao-seed-1-6-lite", "doubao-seed-1-6-lite-reason"};
    }

    public String getSelectedModel() {
        boolean isReasoning = AppSettings2.getInstance().getBoolean("chat_model_doubao_reason", false);
        // Returns the first configured model whose name matches the flag: one containing "reason"
        // when reasoning is on, one without it when off. With chatModels {"x-reason", "x"} and the
        // flag off, "x-reason" is skipped and "x" is returned.
        if (config != null && config.chatModels != null && config.chatModels.length > 0) {
            for (String model : config.chatModels) {
                if (isReasoning && model.contains("reason")) return model;
                if (!isReasoning && !model.contains("reason")) return model;
            }
            if (isReasoning) {
                for (String model : config.chatModels) {
                    if (model.contains("reason")) return model;
                }
            }
        }
        // Used when there is no config, the model list is empty, or no name matches the flag.
        return isReasoning ? "doubao-seed-1-6-lite-reason" : "doubao-seed-1-6-lite";
    }

    @Override
    public String getName() {
        if (config != null) {
            return config.defaultModel;
        }
        return "YOUR_CHAT_ENDPOINT_ID";
    }

    @Override
    public String[] getModelList() {
        if (config != null) {
            return config.freeModels;
        }
        return getModels();
    }

    @Override
    protected String getImageGenEndpoint() {
        return "https://ark.cn-beijing.volces.com/api/v3/images/generations";
    }

    @Override
    protected byte[] buildRequestBody(String prompt, int n) {
        try {
            JSONObject body = new JSONObject();
            // The n argument is not sent; this body asks for one 1K image without a watermark,
            // returned as base64 for parseResult.
            String model = config != null ? config.imageGenModel : "doubao-seedream-4-0-250828";
            if (model == null) model = "doubao-seedream-4-0-250828";
            body.put("prompt", prompt);
            body.put("model", model);
            body.put("size", "1K");
            body.put("watermark", false);
            body.put("response_format", "b64_json");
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
    protected String getImagePrompt() {
        // Asks, in Chinese, for a detailed description of the image written in the language named
        // by the default locale's getDisplayLanguage().
        return "使用" + Locale.getDefault().getDisplayLanguage()
                + "详细描述图片";
    }

    @Override
    public Bitmap getIcon() {
        return ResourceUtil.getBitmap(R.drawable.ai_logo_doubao);
    }

    @Override
    public String getModel(int type) {
        String defaultModel = config != null ? config.defaultModel : "YOUR_CHAT_ENDPOINT_ID";
        // Type 0 is the chat model: the stored "chat_model_doubao" preference, else the config's
        // default; setModel in this class does not write that preference.
        if (type == 0) {
            return AppSettings2.getInstance().getStringPref("chat_model_doubao", defaultModel);
        }
        return visionEndpoint;
    }

    @Override
    public String getDisplayName() {
        return ResourceUtil.getString(StringResources.doubao);
    }

    @Override
    protected JSONArray getTools() {
        return null;
    }

    @Override
    public int getClientId() {
        return 2;
    }

    @Override
    protected String getChatEndpoint() {
        return "https://ark.cn-beijing.volces.com/api/v3/chat/completions";
    }

    @Override
    public boolean supportsReasoning() {
        return AppSettings2.getInstance().getBoolean("chat_model_doubao_reason", false);
    }

    @Override
    protected String parseError(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // Returns the "message" of a top-level "error" object, or null when there is no
            // "error" key or the body is not valid JSON.
            if (jsonObject.has("error")) {
                JSONObject errorObj = (JSONObject) jsonObject.get("error");
                String message = errorObj.getString("message");
                if (message != null && message.startsWith("url=data:image")) {
                }
                return message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected List<Bitmap> parseResult(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONArray data = jsonObject.getJSONArray("data");
            List<Bitmap> bitmaps = new ArrayList<>();
            // Entries whose bytes do not decode to an image are skipped, so the list can be
            // shorter than "data"; a JSON failure returns null rather than an empty list.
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
    protected boolean isTextOnlyRequest() {
        return true;
    }

    @Override
    public void customizeRequest(JSONObject request) {
        try {
            boolean reason = AppSettings2.getInstance().getBoolean("chat_model_doubao_reason", false);
            // With reasoning off, adds "thinking": {"type": "disabled"}; with it on, the request
            // is left as it is.
            if (!reason) {
                JSONObject thinking = new JSONObject();
                thinking.put("type", "disabled");
                request.put("thinking", thinking);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setModel(String model) {
        // Only the reasoning flag is stored, taken from whether the name contains "reason";
        // "doubao-seed-1-6-lite-reason" sets it true.
        boolean reason = model.contains("reason");
        AppSettings2.getInstance().setBooleanPref("chat_model_doubao_reason", reason);
    }
}
