package app.agent;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

import com.shiqi.quickjs.JSContext;
import com.shiqi.quickjs.JSObject;
import com.shiqi.quickjs.JSValue;
import com.shiqi.quickjs.QuickJS;
import com.shiqi.quickjs.TypeAdapter;

import app.util2.AndroidUtils;

/**
 * Type adapters of the screen tools in GalnonoTools.
 */
public abstract class ToolsApi {

    /**
     * Must run before the builder is built. The layout tool fetches this adapter from the engine at
     * call time.
     */
    public static void registerAdapters(QuickJS.Builder builder) {
        builder.registerTypeAdapter(AccessibilityNodeInfo.class, new NodeAdapter());
    }

    /**
     * Turns a node and its visible children into the 'GalnonoNode' objects declared in
     * GalnonoTools. Scripts only read nodes, so nothing comes back from JS.
     */
    private static class NodeAdapter extends TypeAdapter<AccessibilityNodeInfo> {

        @Override
        public AccessibilityNodeInfo fromJSValue(JSContext context, JSValue value) {
            return null;
        }

        @Override
        public JSValue toJSValue(JSContext context, Object value) {
            AccessibilityNodeInfo node = (AccessibilityNodeInfo) value;
            if (node == null) return context.createJSNull();
            JSObject nodeObj = context.createJSObject();
            Rect r = new Rect();
            node.getBoundsInScreen(r);
            nodeObj.setProperty("className", context.createJSString(String.valueOf(node.getClassName())));
            nodeObj.setProperty("id", context.createJSString(node.getViewIdResourceName() == null ? "" : node.getViewIdResourceName()));
            nodeObj.setProperty("text", context.createJSString(node.getText() == null ? "" : node.getText().toString()));
            nodeObj.setProperty("desc", context.createJSString(node.getContentDescription() == null ? "" : node.getContentDescription().toString()));
            nodeObj.setProperty("bounds", context.createJSString(r.left + "," + r.top + "," + r.right + "," + r.bottom));
            nodeObj.setProperty("clickable", context.createJSBoolean(node.isClickable()));
            nodeObj.setProperty("editable", context.createJSBoolean(node.isEditable()));
            nodeObj.setProperty("scrollable", context.createJSBoolean(node.isScrollable()));
            JSObject children = context.createJSArray();
            int count = 0;
            for (int i = 0; i < node.getChildCount(); i++) {
                AccessibilityNodeInfo child = node.getChild(i);
                if (child == null) continue;
                if (child.isVisibleToUser()) children.setProperty(count++, toJSValue(context, child));
                AndroidUtils.recycleNode(child);
            }
            nodeObj.setProperty("children", children);
            return nodeObj;
        }
    }
}
