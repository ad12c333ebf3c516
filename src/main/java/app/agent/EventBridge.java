/*
 * Lets a script block until a matching app event or system broadcast arrives. Each wait function
 * parses its arguments, then takes the current executor and its counter. It registers a listener
 * with the workflow manager, blocks in `waitFor`, and removes the listener once woken. The
 * listener calls `signal` with the captured counter when it sees a match, and stores the matched
 * value in a one-slot array that the blocked callback then converts to a script value. A filter
 * adapter, registered through `registerTypeAdapters`, turns script filter objects into
 * `EventFilter` instances.
 */
package app.agent;

import com.shiqi.quickjs.JSArray;
import com.shiqi.quickjs.JSContext;
import com.shiqi.quickjs.JSObject;
import com.shiqi.quickjs.JSString;
import com.shiqi.quickjs.JSValue;
import com.shiqi.quickjs.QuickJS;
import com.shiqi.quickjs.TypeAdapter;

import java.util.ArrayList;
import java.util.List;

import callback.DataCallback;

import app.util2.AndroidUtils;
import app.util2.AppCache;

import workflow3.AppItem;
import workflow3.BroadcastItem;
import app.workflow3.Event;
import workflow.WorkflowManager;

public abstract class EventBridge {

    /**
     * Adds the "Event Management" group; the executor binds its two functions as globals by name.
     */
    public static void registerEventModule(List<ToolGroup> list) {
        ToolGroup module = new ToolGroup();
        module.functions.add(createWaitAppEventFunction());
        module.functions.add(createWaitBroadcastFunction());
        module.name = "Event Management";
        list.add(module);
    }

    /**
     * Any field may be null when the script object lacked that property or it was not a string.
     */
    private static class EventFilter {
        String appName;
        String packageName;
        String activityName;
    }

    private static class EventFilterAdapter extends TypeAdapter<EventFilter> {

        @Override
        public EventFilter fromJSValue(JSContext jsContext, JSValue jsValue) {
            if (jsValue == null) return null;
            JSObject jsObject = jsValue.cast(JSObject.class);
            EventFilter filter = new EventFilter();
            // Each property is read in its own try block, so a missing or non-string value leaves
            // just that field null instead of discarding the whole filter.
            try {
                filter.appName = jsObject.getProperty("appName").cast(JSString.class).getString();
            } catch (Exception ex) {}
            try {
                filter.packageName = jsObject.getProperty("packageName").cast(JSString.class).getString();
            } catch (Exception ex) {}
            try {
                filter.activityName = jsObject.getProperty("activityName").cast(JSString.class).getString();
            } catch (Exception ex) {}
            return filter;
        }

        /**
         * Writes only the non-null fields, so a filter with nothing set becomes an empty object.
         */
        public JSValue toJsObject(JSContext jsContext, EventFilter filter) {
            if (filter == null) return jsContext.createJSNull();
            JSObject jsObject = jsContext.createJSObject();
            if (filter.packageName != null) jsObject.setProperty("packageName", jsContext.createJSString(filter.packageName));
            if (filter.appName != null) jsObject.setProperty("appName", jsContext.createJSString(filter.appName));
            if (filter.activityName != null) jsObject.setProperty("activityName", jsContext.createJSString(filter.activityName));
            return jsObject;
        }

        @Override
        public JSValue toJSValue(JSContext jsContext, Object o) {
            return toJsObject(jsContext, (EventFilter)o);
        }
    }

    public static void registerTypeAdapters(QuickJS.Builder builder) {
        builder.registerTypeAdapter(EventFilter.class, new EventFilterAdapter());
    }

    private static JsFunction createWaitAppEventFunction() {
        JsFunction f = new JsFunction();
        f.title = "Waiting for the application install/uninstall/start/close event.";
        f.name = "galnonoWaitAppEvent";
        f.description = "interface AppEventFilter { \n" +
                "    appName?: string; //display name of app where event occurred. \n" +
                "    packageName?: string; //package name of app where event occurred. \n" +
                "    activityName?: string; //the activity name of app where event occurred \n" +
                "}";
        f.docComment = "/**\n * waiting for the application event and return the application's information where the event occurred.\n * @param eventId : event type : \"installed\", \"uninstalled\", \"started\", \"closed\".\n " +
                "* @param filters: applications where the event occurred, optional.\n */";
        f.signature = "galnonoWaitAppEvent(eventType: string, filters?: AppEventFilter[]) => GalnonoApp;";
        f.callback = (jsContext, jsValues) -> {
            JSString jsEventId = jsValues[0].cast(JSString.class);
            String eventType = jsEventId.getString();

            QuickJS quickJS = jsContext.getQuickJS();
            TypeAdapter<EventFilter> filterAdapter = quickJS.getAdapter(EventFilter.class);

            // `filters` stays null when only the event type is passed. An empty array gives an
            // empty list; both cases set `all`, so any app matches.
            List<EventFilter> filters = null;
            if (jsValues.length > 1) {
                filters = new ArrayList<>();
                JSArray jsFilters = jsValues[1].cast(JSArray.class);
                for (int i=0; i<jsFilters.getLength(); i++) {
                    JSValue jsFilter = jsFilters.getProperty(i);
                    EventFilter filter = filterAdapter.fromJSValue(jsContext, jsFilter);
                    filters.add(filter);
                }
            }
            boolean all = filters == null || filters.size() == 0;
            final List<EventFilter> finalFilters = filters;
            // The counter is read before the listener is registered. A match arriving before
            // `waitFor` still reaches `signal` with this same value and makes `waitFor` return at
            // once.
            JsExecutor jsExecutor = JsExecutor.getCurrent();
            int counter = jsExecutor.getCounter();
            // One-slot array so the anonymous listener can hand its match back to this lambda.
            AppCache.AppItem[] result = new AppCache.AppItem[1];
            DataCallback callback = new DataCallback() {
                @Override
                public void onData(Object o, Object o2) {
                    if (o2 instanceof Event) {
                        Event event = (Event)o2;
                        boolean matched = false;
                        // event types: 6 installed, 7 uninstalled, 1/19 started, 2 closed
                        if ("installed".equalsIgnoreCase(eventType) && event.type == 6 ||
                                ("uninstalled".equalsIgnoreCase(eventType) && event.type == 7)) {
                            matched = true;
                        } else if ("started".equalsIgnoreCase(eventType) && (event.type == 1 ||
                                event.type == 19)) {
                            matched = true;
                        } else if ("closed".equalsIgnoreCase(eventType) && event.type == 2) {
                            matched = true;
                        }
                        if (matched) {
                            AppItem appInfo = (AppItem) event.data;
                            // When `all` is set the loop is skipped. This is why `finalFilters`
                            // being null is never dereferenced.
                            boolean found = all ? true : false;
                            for (int i=0; !found && i < finalFilters.size(); i++) {
                                String filterPkg = finalFilters.get(i).packageName;
                                String filterActivity = finalFilters.get(i).activityName;
                                String filterAppName = finalFilters.get(i).appName;
                                boolean nameMatched = false;
                                boolean activityMatched = false;
                                boolean pkgMatched = false;
                                // A package name takes precedence over an app name in the same
                                // filter. When a package is given, the filter's app name is never
                                // checked.
                                if (!AndroidUtils.isEmpty(filterPkg)) {
                                    if (filterPkg.equalsIgnoreCase(appInfo.pkg)) {
                                        pkgMatched = true;
                                    } else {
                                        // A package mismatch skips to the next filter. `found`
                                        // stays false unless some later filter matches.
                                        continue;
                                    }

                                    // Example: a filter holding only a package matches a type 1
                                    // event for that package. For a type 19 event,
                                    // `activityMatched` stays false, so that filter fails unless
                                    // it also names the matching activity.
                                    if (!AndroidUtils.isEmpty(filterActivity)) {
                                        if (filterActivity.equalsIgnoreCase(appInfo.activity)) {
                                            activityMatched = true;
                                        } else {
                                            activityMatched = false;
                                        }
                                    } else if (event.type == 19) {
                                        activityMatched = false;
                                    } else {
                                        activityMatched = true;
                                    }
                                } else if (!AndroidUtils.isEmpty(filterAppName)) {
                                    // Containment is tested both ways, case-sensitively. A filter
                                    // name of "Mail" matches a label of "Mail Pro", and a filter
                                    // of "Mail Pro" matches a label of "Mail".
                                    if (filterAppName.contains(appInfo.label) ||
                                            appInfo.label.contains(filterAppName)) {
                                        nameMatched = true;
                                    }
                                } else {
                                    // A filter with neither package nor app name matches nothing.
                                    continue;
                                }

                                found = (pkgMatched && activityMatched) || nameMatched;
                            }
                            if (found) {
                                // The returned record is looked up again in the cache by package
                                // prefix, so it may be null if the cache has no entry.
                                result[0] = AppCache.findItemByKeyPrefix(appInfo.pkg);
                                // Later matches before the listener is removed overwrite
                                // `result[0]`. Their `signal` calls have no effect once the
                                // counter has moved past `counter`.
                                jsExecutor.signal(counter);
                            }
                        }
                    }
                }
            };

            WorkflowManager.getInstance().addEventListener(callback);
            // Blocks with no timeout. It returns only on a match or when `reset` or `close` sends
            // `signal(-1)`. In the latter case `result[0]` is still null and the script receives
            // null.
            jsExecutor.waitFor(counter);
            WorkflowManager.getInstance().removeEventListener(callback);
            TypeAdapter<AppCache.AppItem> adapter = quickJS.getAdapter(AppCache.AppItem.class);
            return adapter.toJSValue(jsContext, result[0]);
        };
        return f;
    }

    private static JsFunction createWaitBroadcastFunction() {
        JsFunction f = new JsFunction();
        f.title = "Waiting system broadcast event.";
        f.name = "galnonoWaitBroadcastEvent";
        f.description = null;
        f.docComment = "/**\n * waiting for the system broadcast and return the action of the broadcast.\n * @param actions: the actions of system broadcasts.\n */";
        f.signature = "galnonoWaitBroadcastEvent(actions: string[]) => string;";
        f.callback = (jsContext, jsValues) -> {
            // Action names are collected in array order. An empty array means no broadcast can
            // ever match, and the wait ends only through `signal(-1)`.
            List<String> actions = new ArrayList<String>();
            JSArray jsActions = jsValues[0].cast(JSArray.class);
            for (int i=0; i<jsActions.getLength(); i++) {
                JSString jsStr = jsActions.getProperty(i).cast(JSString.class);
                actions.add(jsStr.getString());
            }

            JsExecutor jsExecutor = JsExecutor.getCurrent();
            int counter = jsExecutor.getCounter();
            String[] result = new String[1];
            DataCallback callback = new DataCallback() {
                @Override
                public void onData(Object o, Object o2) {
                    if (o2 instanceof Event) {
                        Event event = (Event)o2;
                        // 14: system broadcast event
                        if (event.type == 14) {
                            BroadcastItem item = (BroadcastItem) event.data;
                            boolean found = false;
                            for (int i=0; i<actions.size() && !found; i++) {
                                // Comparison ignores case, and the first matching action ends the
                                // loop. The value returned is the broadcast's own action string,
                                // not the script's spelling.
                                found = item.action.equalsIgnoreCase(actions.get(i));
                            }
                            if (found) {
                                result[0] = item.action;
                                jsExecutor.signal(counter);
                            }
                        }
                    }
                }
            };

            WorkflowManager.getInstance().addEventListener(callback);
            // Receivers are registered after the listener is added, so a broadcast delivered as
            // soon as registration takes effect is not missed.
            WorkflowManager.getInstance().registerReceiverActions(actions);
            jsExecutor.waitFor(counter);
            WorkflowManager.getInstance().removeEventListener(callback);
            JSString jsAction = jsContext.createJSString(result[0]);
            return jsAction;
        };
        return f;
    }
}
