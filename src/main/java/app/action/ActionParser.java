/*
 * Routes one piece of user text to the first action kind that recognises it: open, then close,
 * then translate, then search, and finally a fallback action if one was set. parseJsonActions
 * instead reads a brace-wrapped list of numbered entries and can mix kinds.
 */
package app.action;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.util2.LogUtil;

public abstract class ActionParser {
    /**
     * One shared instance is reused for every unmatched text, and each use overwrites its text.
     */
    private static TagAction fallbackAction;

    public static String getHelpText() {
        return "0: Open/launch application\n1:Close/stop application\n2:Search for information\n";
    }

    public static String getExamples() {
        return ActionSearch.getHint() + " ; " + ActionTranslate.getHint() + " ; " + ActionOpen.getHelpText();
    }

    public static List<TagAction> parse(String textEx) {
        List<TagAction> actions = new ArrayList();
        if (textEx == null) {
            return actions;
        }
        // Only the first non-empty group is returned, so a text that matches both open and close
        // yields only open actions.
        List<ActionOpen> openActions = ActionOpen.parse(textEx);
        if (openActions == null || openActions.size() <= 0) {
            List<ActionClose> closeActions = ActionClose.query(textEx);
            if (closeActions == null || closeActions.size() <= 0) {
                // ActionTranslate.parse returns null when no translate word is present, which the
                // null check covers.
                List<ActionTranslate> translateActions = ActionTranslate.parse(textEx);
                if (translateActions == null || translateActions.size() <= 0) {
                    List<ActionSearch> searchActions = ActionSearch.parseSearch(textEx);
                    if (searchActions != null && searchActions.size() > 0) {
                        actions.addAll(searchActions);
                    }
                    LogUtil.logErrorForce("ActionParser", "Not found the application " + textEx);
                    // The fallback is added only when search produced nothing.
                    if (searchActions.isEmpty() && fallbackAction != null) {
                        fallbackAction.setText(textEx);
                        actions.add(fallbackAction);
                    }
                    return actions;
                }
                actions.addAll(translateActions);
                return actions;
            }
            actions.addAll(closeActions);
            return actions;
        }
        actions.addAll(openActions);
        return actions;
    }

    public static List<TagAction> parseJsonActions(String text) {
        if (TextUtils.isEmpty(text) || !text.startsWith("{")) {
            return null;
        }
        List<TagAction> actions = new ArrayList();
        // Drops the first and last character, then splits on commas and each entry on colons.
        // Entries without exactly one colon, or with a key other than 0, 1 or 2, are ignored, so
        // values cannot contain commas or colons. For example, "{0: camera, 2: weather}" gives the
        // open results for "camera" plus a search for "weather".
        for (String kv : text.substring(1, text.length() - 1).split(",")) {
            String[] kvs = kv.split(":");
            if (kvs.length == 2) {
                String key = kvs[0].trim();
                String value = kvs[1].trim();
                if (key.equals("0")) {
                    actions.addAll(ActionOpen.parse(value));
                } else if (key.equals("1")) {
                    actions.addAll(ActionClose.query(value));
                } else if (key.equals("2")) {
                    actions.add(new ActionSearch(value));
                }
            }
        }
        return actions;
    }

    public static void setFallback(TagAction action) {
        fallbackAction = action;
    }
}
