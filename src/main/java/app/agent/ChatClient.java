package app.agent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import app.ai2.AbstractAiClient;
import app.http.HttpClient;
import app.util2.AndroidUtils;

/**
 * A chat-completions conversation with function tools: the model's tool calls are answered through
 * a ToolHandler and sent back until it gives a plain answer.
 */
public class ChatClient {
    private static final int MAX_ROUNDS = 20;

    /** Runs one tool call; arguments is the JSON text (or object) the model gave. */
    public interface ToolHandler {
        String call(String name, Object arguments) throws Exception;
    }

    private final String url;
    private String systemPrompt;
    private String userPrompt;
    private String apiKey;
    private String model;
    private final JSONArray tools = new JSONArray();

    public ChatClient(String url) {
        this.url = url;
    }

    /** {"type":"function","function":{name, description, parameters}}; parameters is JSON text. */
    public static JSONObject toolDefinition(String name, String description, String parameters) {
        try {
            JSONObject function = new JSONObject();
            function.put("name", name);
            function.put("description", description);
            function.put("parameters", new JSONObject(parameters));
            return new JSONObject().put("type", "function").put("function", function);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public ChatClient setSystemPrompt(String prompt) {
        systemPrompt = prompt;
        return this;
    }

    public ChatClient setUserPrompt(String prompt) {
        userPrompt = prompt;
        return this;
    }

    public ChatClient setApiKey(String key) {
        apiKey = key;
        return this;
    }

    public ChatClient setModel(String model) {
        this.model = model;
        return this;
    }

    public ChatClient addTool(JSONObject tool) {
        tools.put(tool);
        return this;
    }

    /**
     * Runs the conversation after the given earlier messages (may be null). For the first
     * requiredToolRounds requests the model must call a tool. Returns the model's final text, or an
     * error text when a request fails. A RuntimeException from the handler ends the chat; other
     * handler exceptions are sent back to the model as the tool's output.
     */
    public String chat(JSONArray history, ToolHandler handler, int requiredToolRounds) {
        try {
            JSONArray messages = new JSONArray();
            if (systemPrompt != null)
                messages.put(new JSONObject().put("role", "system").put("content", systemPrompt));
            for (int i = 0; history != null && i < history.length(); i++)
                messages.put(history.get(i));
            messages.put(new JSONObject().put("role", "user").put("content", userPrompt));
            for (int round = 0; round < MAX_ROUNDS; round++) {
                JSONObject request = new JSONObject().put("model", model).put("messages", messages);
                if (tools.length() > 0) {
                    request.put("tools", tools);
                    request.put("tool_choice", round < requiredToolRounds ? "required" : "auto");
                }
                byte[] body = request.toString().getBytes("UTF-8");
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                if (AndroidUtils.isEmpty(apiKey))
                    headers.put("token", AbstractAiClient.buildToken(body.length));
                else
                    headers.put("Authorization", "Bearer " + apiKey);
                HttpClient.Response2 response = HttpClient.post(url, headers, body);
                JSONObject json = response.toJson();
                if (response.statusCode != 200 || json == null || !json.has("choices"))
                    return "error " + response.statusCode + ": " + response.body;
                JSONObject message = json.getJSONArray("choices").getJSONObject(0).getJSONObject("message");
                JSONArray calls = message.optJSONArray("tool_calls");
                if (calls == null || calls.length() == 0)
                    return message.optString("content", "");
                messages.put(message);
                for (int i = 0; i < calls.length(); i++) {
                    JSONObject call = calls.getJSONObject(i);
                    JSONObject function = call.getJSONObject("function");
                    String output;
                    try {
                        output = handler.call(function.getString("name"), function.opt("arguments"));
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        output = "error: " + e.getMessage();
                    }
                    messages.put(new JSONObject().put("role", "tool").put("tool_call_id", call.optString("id"))
                            .put("content", output));
                }
            }
            return "error: too many tool calls";
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            return "error: " + e;
        }
    }
}
