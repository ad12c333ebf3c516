/*
 * Adapts the shared AI client base to a provider whose chat calls go to a compatible-mode
 * chat-completions endpoint. Image generation goes to a separate native endpoint with its own
 * nested request and response shape. Model lists and defaults come from the ModelConfig loaded for
 * "qwen" when one exists, otherwise from the constants here. The chosen model is kept in the
 * "chat_model_qwen" preference through setModel and getModel. parseResult follows the image URLs
 * in a response and downloads each one, so it performs blocking network I/O.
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

import app.util2.ResourceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.galnono.android.galnono.fvvideoplayer.R;

public class QwenModel extends AbstractAiClient {
    private static final String[] modelNames = {
            "qwen-omni-turbo",
            "qwen3.5-plus",
            "qwen3.5-flash",
            "qwen3-max",
            "qwen-plus",
            "qwen-flash",
    };
    
    /**
     * Image-capable names tested by supportsMultiModal. The set is static, so configured vision
     * models replace it for all instances of this class.
     */
    private static final Set supportedModels = new HashSet<>();
    static {
        supportedModels.add("qwen3.5-plus");
        supportedModels.add("qwen3.5-flash");
        supportedModels.add("qwen-omni-turbo");
        supportedModels.add("qwen3-max");
        supportedModels.add("qwen-plus");
    }

    /**
     * Null when no "qwen" config exists, and each getter then falls back to a constant.
     */
    private ModelConfig config = getModelConfig("qwen");

    public QwenModel() {
        updateModelPreference(config, "chat_model_qwen");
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
        return "qwen_api_key";
    }

    @Override
    public String[] getModels() {
        return config != null ? config.chatModels : modelNames;
    }

    @Override
    public String getName() {
        return config != null ? config.defaultModel : "qwen-omni-turbo";
    }

    @Override
    public String[] getModelList() {
        return config != null ? config.freeModels : new String[]{"qwen-omni-turbo"};
    }

    @Override
    protected String getImageGenEndpoint() {
        return "https://dashscope.aliyuncs.com/api/v1/services/aigc/multimodal-generation/generation";
    }

    @Override
    protected byte[] buildRequestBody(String prompt, int n) {
        try {
            JSONObject jObj = new JSONObject();
            String model = config != null && config.imageGenModel != null ? 
                           config.imageGenModel : "qwen-image-plus";
            jObj.put("model", model);
            // Nests the prompt as the single text part of one user message under input.messages,
            // and puts n under parameters. For prompt "a cat" and n 1 the body holds model, then
            // input with messages [{role user, content [{text "a cat"}]}], then parameters {n 1}.
            JSONObject input = new JSONObject();
            JSONArray messages = new JSONArray();
            JSONObject message = new JSONObject();
            message.put("role", "user");
            JSONArray content = new JSONArray();
            JSONObject textObj = new JSONObject();
            textObj.put("text", prompt);
            content.put(textObj);
            message.put("content", content);
            messages.put(message);
            input.put("messages", messages);
            jObj.put("input", input);
            JSONObject parameters = new JSONObject();
            parameters.put("n", n);
            jObj.put("parameters", parameters);
            // If any put above throws JSONException, the method returns null below.
            return jObj.toString().getBytes();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Bitmap getIcon() {
        return ResourceUtil.getBitmap(R.drawable.ai_logo_qwen);
    }

    @Override
    public String getModel(int task) {
        // task is ignored here, so no vision model is ever substituted. The default is the
        // config's defaultModel when one is set, otherwise qwen-omni-turbo.
        if (config != null && config.defaultModel != null) {
            return AppSettings2.getInstance().getStringPref("chat_model_qwen", config.defaultModel);
        }
        return AppSettings2.getInstance().getStringPref("chat_model_qwen", "qwen-omni-turbo");
    }

    @Override
    public String getDisplayName() {
        return config != null ? config.name : "QWen";
    }

    @Override
    protected JSONArray getTools() {
        return null;
    }

    @Override
    public int getClientId() {
        return 7;
    }

    @Override
    protected String getChatEndpoint() {
        return "https://dashscope.aliyuncs.com/compatible-mode/v1/chat/completions";
    }

    @Override
    protected List parseResult(String result) {
        try {
            JSONObject jObj = new JSONObject(result);
            // Walks output.choices[i].message.content[j]. A missing object or array anywhere on
            // that path throws JSONException, and the method then returns null, discarding images
            // already fetched.
            JSONObject output = jObj.getJSONObject("output");
            JSONArray contents = output.getJSONArray("choices");
            List results = new ArrayList();
            for (int i = 0; i < contents.length(); i++) {
                JSONObject obj = contents.getJSONObject(i);
                JSONObject message = obj.getJSONObject("message");
                JSONArray content = message.getJSONArray("content");
                for (int j = 0; j < content.length(); j++) {
                    JSONObject itemObj = content.getJSONObject(j);
                    // Content items without an image key, such as text parts, are skipped. An
                    // image value is treated as a URL to download.
                    if (itemObj.has("image")) {
                        String imageUrl = itemObj.getString("image");
                        HttpURLConnection con = null;
                        InputStream is = null;
                        // a failed download skips this image only
                        try {
                            // A blocking HttpURLConnection read, so parseResult should not be
                            // called on Android's UI thread, where network access throws
                            // NetworkOnMainThreadException.
                            con = (HttpURLConnection) (new URL(imageUrl)).openConnection();
                            con.setDoInput(true);
                            con.connect();
                            is = con.getInputStream();
                            Bitmap bmp = BitmapFactory.decodeStream(is);
                            // A stream that BitmapFactory cannot decode gives null and is left
                            // out.
                            if (bmp != null) {
                                results.add(bmp);
                            }
                            is.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The stream is also closed inside the try. This close covers the path
                            // where connecting or decoding throws first, and disconnect releases
                            // the connection either way.
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (con != null) {
                                con.disconnect();
                            }
                        }
                    }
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
        // Writes the preference key that getModel reads.
        AppSettings2.getInstance().setStringPref("chat_model_qwen", mode);
    }

    @Override
    protected boolean supportsCache() {
        return false;
    }

    @Override
    public boolean supportsMultiModal() {
        String model = getModel(0);
        // With no config, the default qwen-omni-turbo is in the set, so this returns true until
        // setModel stores a name outside it, such as qwen-flash.
        return supportedModels.contains(model);
    }


}
