/*
 * Describes one script-callable function (name, doc text, signature, callback) and holds the
 * shared list of tool groups, which is filled once when the class loads.
 */
package app.agent;

import com.shiqi.quickjs.JSFunctionCallback;

import java.util.ArrayList;
import java.util.List;

public class JsFunction {
    public String name;
    public String description;
    public String title;
    public String docComment;
    public String signature;
    public JSFunctionCallback callback;
    static List allFunctions;

    static {
        // The order of these registration calls sets the order of the groups in the generated
        // prompts.
        allFunctions = new ArrayList<>();
        FileSystemApi.registerModule(allFunctions);
        AppBridge.registerAppModule(allFunctions);
        EventBridge.registerEventModule(allFunctions);
        ToastFunctions.addToastGroup(allFunctions);
        GalnonoTools.buildGroups(allFunctions);
        UtilFunctions.addUtilGroup(allFunctions);
    }

    public static List getFunctions() {
        return allFunctions;
    }
}
