/*
 * Runs AI chat sessions that write or execute JavaScript through one tool, FvJSRunner, and keeps a
 * stop flag for each task. runScript and runScriptSafely register the task id as not stopped and
 * give the chat client a system prompt built from the registered tool groups. They answer each
 * tool call by extracting a function from the model's code, wrapping it with wrapScript and
 * evaluating it in a JsExecutor. stopTask sets the shared flag, the tool callback checks it, and
 * removeTask clears it when the chat ends.
 */
package app.agent;

import android.util.SparseBooleanArray;

import com.galnono.android.FooApp;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.ai2.AbstractAiClient;

import app.util2.AndroidUtils;

import org.json.JSONObject;

public abstract class ScriptRunner {
    /**
     * Stop flags keyed by task id, guarded by synchronizing on the array itself; a missing key
     * reads as false.
     */
    static SparseBooleanArray stoppedTasks = new SparseBooleanArray();
    /**
     * Source of task ids; the first nextTaskId call returns 1.
     */
    static AtomicInteger taskCounter = new AtomicInteger(0);

    /** Remove a finished task from the stopped-task tracking map. */
    static void removeTask(int taskId) {
        synchronized (stoppedTasks) {
            stoppedTasks.delete(taskId);
        }
    }

    /**
     * The script must be an expression, such as the immediately invoked form from extractFunction.
     * ArrayBuffer results go through galnonoArrayBuffer2ToolsOutput; anything else is passed to
     * JSON.stringify, which yields undefined rather than a string for an undefined result.
     */
    public static String wrapScript(String script) {
        // Example: the script "(function(){return 1})();" becomes the value of ret inside an arrow
        // function that runs at once, so evaluation yields the string "1".
        return "(()=> {\n" +
                "    var ret=" + script + ";\n" +
                "    if(ret instanceof ArrayBuffer) {\n" +
                "        return galnonoArrayBuffer2ToolsOutput(ret);\n" +
                "    } else  {\n" +
                "       return JSON.stringify(ret);\n" +
                "    }\n" +
                "})();";
    }

    /**
     * Extracts the first function or arrow function expression, in the format of:
     * function ... { ... }, ()=> { ... } or () => {...},
     * after removing comments and lines starting with a backtick.
     *
     * @return the extracted function wrapped as an immediately invoked expression, null if not found
     */
    static String extractFunction(String codeWithDesp) {
        // Null or blank input is returned as given, not turned into null.
        if (AndroidUtils.isBlank(codeWithDesp)) {
            return codeWithDesp;
        }
        // Comments are removed first so a function keyword or braces inside them cannot be
        // matched; lines starting with a backtick, such as Markdown code fences, go next.
        String code = stripComments(codeWithDesp);
        code = removeBacktickLines(code);

        // A plain function is preferred: the arrow forms are searched only when the keyword
        // appears nowhere, the spaced form before the unspaced one. Arrows with parameters, such
        // as (a) =>, are not matched.
        int start = code.indexOf("function");
        if (start < 0) {
            start = code.indexOf("() =>");
            if (start < 0) {
                start = code.indexOf("()=>");
                if (start < 0) {
                    return null;
                }
            }
        }

        int end = 0;
        int braceCount = 0;
        // The end is the first closing brace that brings the count back to zero, so nested blocks
        // are included. Example: "function f(a){if(a){return 1}return 2}" counts 1, 2, 1, 0 and
        // ends after the last brace. If the braces never balance, end stays 0 and the method
        // returns null.
        for (int i = start; i < code.length(); i++) {
            if (code.charAt(i) == '{') {
                braceCount++;
            } else if (code.charAt(i) == '}') {
                braceCount--;
                if (braceCount == 0) {
                    end = i + 1;
                    break;
                }
            }
        }

        if (end > 0) {
            // Parentheses and a trailing () turn the function into an immediately invoked
            // expression, the form that wrapScript expects.
            return "(" + code.substring(start, end) + ")();";
        } else {
            return null;
        }
    }

    /**
     * Lets the AI client generate a script for the request, using the FvJSRunner tool to probe,
     * and returns the extracted function of its answer.
     */
    public static String runScript(int taskId, String script) throws Exception {
        // The configured client supplies the endpoint, the key and the model; model index 1 is
        // used when it supports multimodal input, otherwise 0.
        AbstractAiClient mainClient = AbstractAiClient.getCurrentClient();
        String model = mainClient.getModel(mainClient.supportsMultiModal() ? 1 : 0);
        ChatClient client = new ChatClient(mainClient.getChatRequestUrl());

        // The tool takes one required string argument, code, which is the only field the callback
        // below reads.
        JSONObject toolDef = ChatClient.toolDefinition("FvJSRunner",
                "An interactive javascript execution environment. \nThe code MUST be a function. A 'return' statement MUST exists in the code and be used to return any result.",
                "{\"type\": \"object\", \"properties\": {\"code\": {\"type\": \"string\",\"description\": \"the javascript function.\"}},\"required\": [\"code\"]}");

        client.setSystemPrompt(getRolePrompt()).setUserPrompt(script).setApiKey(mainClient.getApiKey()).setModel(model).addTool(toolDef);

        // Web widget visibility is recorded before the chat, so the finally block can tell whether
        // the widget was hidden during the run and then set it loading.
        boolean wasWebWidgetEnabled = FooApp.WebWidgetHelper.isVisible();

        // Registering the id as not stopped is what lets stopTask act on it, because stopTask only
        // changes keys that are already present.
        setTaskRunning(taskId, false);
        String result;
        try {
        result = client.chat(null, (f, e) -> {
            // The flag is checked at the start of each tool call, so a stop request takes effect
            // at the next call, not during an evaluation already running; the exception ends the
            // chat.
            if (isTaskStopped(taskId)) {
                throw new RuntimeException("task stopped");
            }
            JSONObject argsObj;

            // Tool arguments may arrive as raw JSON text or as a parsed object; any other type
            // ends the chat with an exception.
            if (e instanceof String) {
                argsObj = new JSONObject(e.toString());
            } else if (e instanceof JSONObject) {
                argsObj = (JSONObject) e;
            } else {
                throw new RuntimeException("function call type error:" + e.getClass().toString());
            }

            String code = argsObj.optString("code");
            if (AndroidUtils.isEmpty(code)) {
                throw new RuntimeException("function call no code");
            }
            // The model's code is cut down to its first function before it is evaluated, so text
            // or fences around it in the argument are ignored.
            code = extractFunction(code);
            JsExecutor ex = JsExecutor.get("FvJSRunner");
            String js = wrapScript(code);
            String output = ex.evaluate(js, false);
            // An empty evaluation output is reported as {"result": true} so the model still
            // receives a tool reply.
            if (AndroidUtils.isEmpty(output)) {
                output = "{\"result\": true }";
            }
            JsExecutor.reset(ex);

            return output;
        }, 1);
        } finally {
            if (wasWebWidgetEnabled && !FooApp.WebWidgetHelper.isVisible()) {
                FooApp.WebWidgetHelper.setLoading(true);
            }

            // Drops the task's stop flag once the chat has ended, normally or by an exception.
            removeTask(taskId);
        }

        // The final reply must itself contain a function; if it does not, the whole reply becomes
        // the exception message, so callers see the model's text.
        String matchedJs = extractFunction(result);
        if (AndroidUtils.isEmpty(matchedJs)) {
            throw new Exception(result);
        }
        return matchedJs;
    }

    private static String rolePrompt;

    /**
     * Builds the prompt on the first call and caches it, filling apiDocs as a side effect. For
     * each group it writes a "## name:" heading, the non-empty titles, then the docComment and
     * signature of every function, untitled ones included. Example: the Utils group adds its
     * heading, no titles because both are null, and two doc blocks.
     */
    public static String getRolePrompt() {
        if (rolePrompt == null) {
            StringBuilder builder = new StringBuilder();
            List<ToolGroup> functions = JsFunction.getFunctions();
            for (ToolGroup toolGroup : functions) {
                builder.append("## " + toolGroup.name + ":\n");
                for (JsFunction function : toolGroup.functions) {
                    if (AndroidUtils.isEmpty(function.title)) {
                        continue;
                    }

                    builder.append(function.title);
                    builder.append("\n");
                }

                for (JsFunction function : toolGroup.functions) {
                    builder.append(function.docComment);
                    builder.append("\n");
                    builder.append(function.signature + "\n\n");
                }
            }

            apiDocs = builder.toString();

            rolePrompt = "# Role\n" +
                    "You are an expert Code Generator specializing in JavaScript. Your task is to develop JS scripts to perform mobile automation, file management, and system tasks based on user requirements.\n\n" +

                    "# Capabilities & Extended APIs\n" +
                    "You have access to a specialized JavaScript environment with the following custom APIs:\n\n" +

                    apiDocs +

                    "# Operational Workflow\n\n" +
                    "Analysis: Break down the user's request into logical steps.\n\n" +

                    "Information Retrieval (Crucial): If the task involves UI interaction, you MUST first use the FvJSRunner tool to execute () => galnonoScreenshot(). Do not guess coordinates.\n\n" +

                    "Code Generation: Write the final JavaScript logic based on the retrieved UI image or system info.\n\n" +

                    "Validation: Ensure the code includes error handling and necessary delays (e.g., galnonoSleep(ms)) for UI transitions.\n\n" +

                    "# Tools\n\n" +
                    "FvJSRunner: An interactive execution environment. Use this to \"probe\" the system or test snippets of code to get real-time data before finalized scripting.\n\n" +
                    "Example: Execute () => getInstalledApps() to find a specific package name.\n\n" +
                    "# Respond only with the code, nothing else. Output final javascript code in a function and return the result with 'return' statement.";
        }
        return rolePrompt;
    }

    /**
     * Filled only by getRolePrompt, which getApiDocs triggers on first use.
     */
    private static String apiDocs;

    public static String getApiDocs() {
        // Testing rolePrompt instead of apiDocs works because getRolePrompt sets both in the same
        // call.
        if (rolePrompt == null) {
            getRolePrompt();
        }

        return apiDocs;
    }

    private static String automationPrompt;

    /**
     * Lists the same API docs, but directs the model to galnonoGetUILayout rather than a
     * screenshot, and to report results rather than return code.
     */
    public static String getAutomationPrompt() {
        // Builds the same API listing on its own, leaving apiDocs untouched, and caches the prompt
        // after the first call.
        if (automationPrompt == null) {
            StringBuilder builder = new StringBuilder();
            List<ToolGroup> functions = JsFunction.getFunctions();
            for (ToolGroup toolGroup : functions) {
                builder.append("## " + toolGroup.name + ":\n");
                for (JsFunction function : toolGroup.functions) {
                    if (AndroidUtils.isEmpty(function.title)) {
                        continue;
                    }

                    builder.append(function.title);
                    builder.append("\n");
                }

                for (JsFunction function : toolGroup.functions) {
                    builder.append(function.docComment);
                    builder.append("\n");
                    builder.append(function.signature + "\n\n");
                }
            }

            automationPrompt = "# Role\n" +
                    "You are an expert Automation Engineer specializing in JavaScript. Your task is to develop and execute JS scripts to perform mobile automation, file management, and system tasks based on user requirements.\n\n" +

                    "# Capabilities & Extended APIs\n" +
                    "You have access to a specialized JavaScript environment with the following custom APIs:\n\n" +

                    builder.toString() +

                    "# Operational Workflow\n\n" +
                    "Analysis: Break down the user's request into logical steps.\n\n" +

                    "Information Retrieval (Crucial): If the task involves UI interaction, you MUST first use the FvJSRunner tool to execute () => galnonoGetUILayout(). Do not guess coordinates.\n\n" +

                    "Code Generation: Write the final JavaScript logic based on the retrieved UI Layout information or system info.\n\n" +

                    "Validation: Ensure the code includes error handling and necessary delays (e.g., galnonoSleep(ms)) for UI transitions.\n\n" +

                    "# Tools\n\n" +
                    "FvJSRunner: An interactive execution environment. Use this to execute js script to perform tasks user requested.\n\n" +

                    "# Respond the result of task execution.";
        }

        return automationPrompt;
    }

    /**
     * The counter is atomic, so concurrent callers get distinct, increasing ids.
     */
    public static int nextTaskId() {
        return taskCounter.addAndGet(1);
    }

    /**
     * Remove JavaScript '//' and '/*....*\/' comments from a string.
     * (This does not handle '//' or '/*' or '*\/' in a string constant.)
     */
    static String stripComments(String code) {
        // Only // comments are handled while any remain, and block comments only once none are
        // left. Each removal cuts from the marker through the newline, inclusive, then recurses.
        // Example: "a=1;//x\nb" becomes "a=1;b".
        int commentStart = code.indexOf("//");
        if (commentStart >= 0) {
            for (int i = commentStart; i < code.length(); i++) {
                if (code.charAt(i) == '\n') {
                    code = code.substring(0, commentStart) + code.substring(i + 1);
                    return stripComments(code);
                }
            }

            // A // comment with no newline after it runs to the end of the text, so everything
            // from the marker on is dropped.
            code = code.substring(0, commentStart);
        } else {
            commentStart = code.indexOf("/*");
            if (commentStart >= 0) {
                for (int i = commentStart; i < code.length(); i++) {
                    if (code.charAt(i) == '*' && i + 1 < code.length() && code.charAt(i + 1) == '/') {
                        code = code.substring(0, commentStart) + code.substring(i + 2);
                        return stripComments(code);
                    }
                }
                code = code.substring(0, commentStart);
            }
        }
        return code;
    }

    static String removeBacktickLines(String code) {
        // split drops trailing empty strings, and each kept line gets a newline, so the result
        // ends with a newline even when the input did not.
        String[] lines = code.split("\n");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            // Lines are tested after trimming, so indented fences are removed too, but kept lines
            // are copied untrimmed.
            if (!line.startsWith("`")) {
                builder.append(lines[i]);
                builder.append("\n");
            }
        }
        return builder.toString();
    }

    /**
     * Lets the AI client execute the requested task through the FvJSRunner tool and returns its reply.
     */
    public static String runScriptSafely(int taskId, String script) {
        // Uses the same chat and tool-call loop as runScript, but with the automation prompt and
        // no web widget handling, and returns the model's reply as is instead of cutting it down
        // to a function.
        AbstractAiClient mainClient = AbstractAiClient.getCurrentClient();
        String model = mainClient.getModel(mainClient.supportsMultiModal() ? 1 : 0);
        ChatClient client = new ChatClient(mainClient.getChatRequestUrl());

        JSONObject toolDef = ChatClient.toolDefinition("FvJSRunner",
                "An interactive javascript execution environment. \nThe code MUST be a function. A 'return' statement MUST exists in the code and be used to return any result.",
                "{\"type\": \"object\", \"properties\": {\"code\": {\"type\": \"string\",\"description\": \"the javascript function.\"}},\"required\": [\"code\"]}");

        client.setSystemPrompt(getAutomationPrompt()).setUserPrompt(script).setApiKey(mainClient.getApiKey()).setModel(model).addTool(toolDef);

        setTaskRunning(taskId, false);

        try {
            String result = client.chat(null, (f, e) -> {
                if (isTaskStopped(taskId)) {
                    throw new RuntimeException("task stopped");
                }
                JSONObject argsObj;

                if (e instanceof String) {
                    argsObj = new JSONObject(e.toString());
                } else if (e instanceof JSONObject) {
                    argsObj = (JSONObject) e;
                } else {
                    throw new RuntimeException("function call type error:" + e.getClass().toString());
                }

                String code = argsObj.optString("code");
                if (AndroidUtils.isEmpty(code)) {
                    throw new RuntimeException("function call no code");
                }
                code = extractFunction(code);
                JsExecutor ex = JsExecutor.get("FvJSRunner");
                String js = wrapScript(code);
                String output = ex.evaluate(js, false);
                if (AndroidUtils.isEmpty(output)) {
                    output = "{\"result\": true }";
                }
                JsExecutor.reset(ex);

                return output;
            }, 1);

            return result;
        } finally {
            removeTask(taskId);
        }
    }

    /**
     * The boolean is the stopped flag: false registers the id as running, true marks it stopped.
     */
    static void setTaskRunning(int taskId, boolean stoped) {
        synchronized (stoppedTasks) {
            stoppedTasks.put(taskId, stoped);
        }
    }

    public static void stopTask(int taskId) {
        synchronized (stoppedTasks) {
            // Only registered ids are marked, so stopping an unknown or finished task is ignored
            // and leaves no stale entry.
            if (stoppedTasks.indexOfKey(taskId) >= 0) {
                stoppedTasks.put(taskId, true);
            }
        }
    }

    static boolean isTaskStopped(int taskId) {
        synchronized (stoppedTasks) {
            // SparseBooleanArray returns false for absent keys, so removed or never-registered ids
            // read as not stopped.
            return stoppedTasks.get(taskId);
        }
    }
}
