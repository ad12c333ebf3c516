/*
 * Exposes app management to scripts as four tool functions, plus a converter between cached app
 * records and plain script objects. `registerAppModule` builds a "App Management" tool group whose
 * entries each carry a name, a signature, doc text and a Java callback. `registerTypeAdapters`
 * installs the converter on the engine builder. The listing callback later fetches that converter
 * back from the engine, so adapter registration must happen before the engine is built.
 */
package app.agent;

import android.content.ComponentName;
import android.content.Intent;

import com.galnono.android.FooApp;
import com.shiqi.quickjs.JSContext;
import com.shiqi.quickjs.JSObject;
import com.shiqi.quickjs.JSString;
import com.shiqi.quickjs.JSValue;
import com.shiqi.quickjs.QuickJS;
import com.shiqi.quickjs.TypeAdapter;

import java.util.List;

import app.util2.AndroidUtils;
import app.util2.AppCache;
import app.util2.PackageUtils;

public abstract class AppBridge {

    /**
     * Script-side shape of an app record. It is attached as the listing function's description;
     * its three property names match the keys `toJsObject` writes.
     */
    static String TYPINGS = "interface GalnonoApp { \n" +
            "   package: string; //package name of the application. \n" +
            "   name: string;  //display name of the application. \n" +
            "   version: string;  //version of the application. \n" +
            "}";

    /**
     * Two-way converter between a cached app record and a script object with package, name and
     * version strings.
     */
    private static class AppInfoAdapter extends  TypeAdapter<AppCache.AppItem> {

        @Override
        public AppCache.AppItem fromJSValue(JSContext jsContext, JSValue jsValue) {
            if (jsValue == null) return null;
            JSObject jsObject = jsValue.cast(JSObject.class);
            // Only the `package` property is read, and the record comes from a prefix lookup in
            // the cache. Name and version in the script object are ignored, and a prefix that
            // matches nothing yields whatever the cache returns for a miss.
            JSString jsPkg = jsObject.getProperty("package").cast(JSString.class);
            return AppCache.findItemByKeyPrefix(jsPkg.getString());
        }

        public JSValue toJsObject(JSContext jsContext, AppCache.AppItem appItem) {
            // A missing record becomes JS null rather than an empty object, so waiting functions
            // that found nothing hand null to the script.
            if (appItem == null) return jsContext.createJSNull();
            JSObject jsObject = jsContext.createJSObject();
            jsObject.setProperty("package", jsContext.createJSString(appItem.packageName));
            jsObject.setProperty("name", jsContext.createJSString(appItem.label));
            jsObject.setProperty("version", jsContext.createJSString(appItem.versionName));
            return jsObject;
        }

        @Override
        public JSValue toJSValue(JSContext jsContext, Object o) {
            return toJsObject(jsContext, (AppCache.AppItem)o);
        }
    }

    /**
     * Appends one group to the caller's list. The executor later walks such groups and binds each
     * function as a global under its `name`.
     */
    public static void registerAppModule(List<ToolGroup> list) {
        ToolGroup module = new ToolGroup();
        module.functions.add(createListAppsFunction());
        module.functions.add(createInstallAppFunction());
        module.functions.add(createUninstallAppFunction());
        module.functions.add(createStartAppFunction());
        module.name = "App Management";
        list.add(module);
    }

    /**
     * Called from the executor's static setup before `builder.build()`. Without it, `getAdapter`
     * in the listing callback would find no adapter for app records.
     */
    public static void registerTypeAdapters(QuickJS.Builder builder) {
        builder.registerTypeAdapter(AppCache.AppItem.class, new AppInfoAdapter());
    }

    private static JsFunction createInstallAppFunction() {
        JsFunction f = new JsFunction();
        f.title = "install an application on the device";
        f.name = "galnonoInstallApp";
        f.description = null;
        f.docComment = "/** \n * install the input apk file on the device. \n */";
        f.signature = "galnonoInstallApp: (apk: string) => void;";
        f.callback = (jsContext, jsValues) -> {
            // The first argument is cast to a string with no length check. Calling with no
            // argument fails here and the error reaches the script.
            JSString jsApk = jsValues[0].cast(JSString.class);
            String apk = jsApk.getString();
            AndroidUtils.refreshFloatingView();
            AndroidUtils.openFileWithComponent(apk, null, null);
            return jsContext.createJSNull();
        };
        return f;
    }

    private static JsFunction createStartAppFunction() {
        JsFunction f = new JsFunction();
        f.title = "Start the application";
        f.name = "galnonoStartApp";
        f.description = null;
        f.docComment = "/** \n * Launch the application. \n */";
        f.signature = "galnonoStartApp: (package: string) => void;";
        f.callback = (jsContext, jsValues) -> {
            JSString jsPkg = jsValues[0].cast(JSString.class);
            String pkg = jsPkg.getString();
            // An unknown package returns null without launching anything. Success also returns
            // null, so the script cannot tell the two cases apart.
            AppCache.AppItem item = AppCache.findItemByKeyPrefix(pkg);
            if (item == null) return jsContext.createJSNull();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // The component pairs the package string exactly as the script passed it with the
            // activity name stored in the cached record.
            intent.setComponent(new ComponentName(pkg, item.activityName));
            AndroidUtils.refreshFloatingView();
            AndroidUtils.startIntentWithFlags(FooApp.context, intent, null, false, false);
            return jsContext.createJSNull();
        };
        return f;
    }

    private static JsFunction createUninstallAppFunction() {
        JsFunction f = new JsFunction();
        f.title = "Uninstall an application from the device";
        f.name = "galnonoUninstallApp";
        f.description = null;
        f.docComment = "/** \n * Uninstall the application with the package name. \n */";
        f.signature = "galnonoUninstallApp: (package: string) => void;";
        f.callback = (jsContext, jsValues) -> {
            JSString jsPkg = jsValues[0].cast(JSString.class);
            String pkg = jsPkg.getString();
            AndroidUtils.refreshFloatingView();
            // Passes the package string straight through. Nothing here checks that the app is
            // installed or reports whether removal happened.
            PackageUtils.uninstallPackage(FooApp.context, pkg);
            return jsContext.createJSNull();
        };
        return f;
    }

    private static JsFunction createListAppsFunction() {
        JsFunction f = new JsFunction();
        f.title = "list installed applications on the device";
        f.name = "galnonoListApp";
        f.description = TYPINGS;
        f.docComment = "/** \n * list the installed applications on the device, return an array of type 'GalnonoApp' object. \n */";
        f.signature = "galnonoListApp: (void) => GalnonoApp[];";
        f.callback = (jsContext, jsValues) -> {
            List<AppCache.AppItem> items = AppCache.getAllApps();
            JSObject result = jsContext.createJSArray();
            QuickJS quickJS = jsContext.getQuickJS();
            // The adapter is taken from the engine registry rather than constructed, so it is the
            // instance registered in `registerTypeAdapters`.
            TypeAdapter<AppCache.AppItem> adapter = quickJS.getAdapter(AppCache.AppItem.class);
            int idx = 0;
            for (int i=0; i<items.size(); i++) {
                // Only exported, non-system records are kept, and `idx` packs them densely. For
                // example, from [A exported, B system, C exported] the array becomes [A, C] at
                // indexes 0 and 1, with no hole at 1.
                if (items.get(i).exported && !items.get(i).isSystem()) {
                    JSValue jsAppInfo = adapter.toJSValue(jsContext, items.get(i));
                    result.setProperty(idx, jsAppInfo);
                    idx++;
                }
            }
            return result;
        };
        return f;
    }


}
