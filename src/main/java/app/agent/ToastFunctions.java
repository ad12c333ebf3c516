package app.agent;

import android.widget.Toast;

import com.galnono.android.FooApp;
import com.shiqi.quickjs.JSString;
import com.shiqi.quickjs.QuickJS;

import java.util.List;

import app.util2.ShortcutRegistry;
import app.util2.ToastUtils;
import app.util2.AndroidUtils;

import app.model.FloatWindowManager;

/**
 * Exposes one script function, galnonoToast, as the only member of the "Display Message" tool
 * group.
 */
public abstract class ToastFunctions {
    /**
     * Adds a "Display Message" tool group to the given functions list.
     */
    public static void addToastGroup(List allFunctions) {
        ToolGroup group = new ToolGroup();
        group.functions.add(createToastFunction());
        group.name = "Display Message";
        allFunctions.add(group);
    }

    /**
     * Toast functions don't need additional builder configuration.
     */
    public static void configureBuilder(QuickJS.Builder bridge) {
        // No additional builder configuration required for toast functions.
    }

    /**
     * Creates galnonoToast JavaScript function that displays a message to the user.
     */
    private static JsFunction createToastFunction() {
        JsFunction toastFunction = new JsFunction();
        toastFunction.description = "Show a toast message.";
        toastFunction.name = "galnonoToast";
        toastFunction.title = null;

        toastFunction.docComment = "/**\n * show a toast message on the screen.\n */";
        toastFunction.signature = "galnonoToast(message: string) => void;";
        toastFunction.callback = (context, args) -> {
            // The first argument is read as a string; an empty message shows nothing, but JS null
            // is still returned.
            String message = args[0].cast(JSString.class).getString();
            if (!AndroidUtils.isEmpty(message)) {
                // With useToaster off, the route depends on float windows: with no manager or no
                // open window, ShortcutRegistry shows the toast, otherwise ToastUtils. With
                // useToaster on, ToastUtils is always used.
                if (!FooApp.useToaster) {
                    FloatWindowManager mgr = FooApp.floatWindowManager;
                    if (mgr == null || mgr.getWindowCount() <= 0) {
                        ShortcutRegistry.showToast(message, Toast.LENGTH_LONG);
                    } else {
                        ToastUtils.show(message, Toast.LENGTH_LONG);
                    }
                } else {
                    ToastUtils.show(message, Toast.LENGTH_LONG);
                }
            }
            // Returns JS null to match the declared void result.
            return context.createJSNull();
        };

        return toastFunction;
    }
}
