package app.agent;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvprocess.FooAccessibilityService;
import com.shiqi.quickjs.JSArrayBuffer;

import java.io.ByteArrayOutputStream;
import java.util.List;

import app.util2.AndroidUtils;

/**
 * The screen tools the prompts send the model to: a screenshot and the UI layout. Both go through
 * the accessibility service (FooApp.mainUiListener.takeScreenshot, FooAccessibilityService), and
 * give null where it is not connected.
 */
public abstract class GalnonoTools {

    static String TYPINGS = "interface GalnonoNode { \n" +
            "   className: string; //class name of the view. \n" +
            "   id: string;  //resource id of the view, may be empty. \n" +
            "   text: string;  //text of the view, may be empty. \n" +
            "   desc: string;  //content description of the view, may be empty. \n" +
            "   bounds: string;  //'left,top,right,bottom' in screen pixels. \n" +
            "   clickable: boolean; \n" +
            "   editable: boolean; \n" +
            "   scrollable: boolean; \n" +
            "   children: GalnonoNode[];  //the visible child views. \n" +
            "}";

    public static void buildGroups(List<ToolGroup> list) {
        ToolGroup screen = new ToolGroup();
        screen.functions.add(createScreenshotFunction());
        screen.name = "Screenshot";
        list.add(screen);

        ToolGroup layout = new ToolGroup();
        layout.functions.add(createUILayoutFunction());
        layout.name = "UI Layout";
        list.add(layout);
    }

    private static JsFunction createScreenshotFunction() {
        JsFunction f = new JsFunction();
        f.title = "take a screenshot of the screen";
        f.name = "galnonoScreenshot";
        f.description = null;
        f.docComment = "/** \n * take a screenshot of the current screen, return the JPEG image as an ArrayBuffer, or null on failure. \n */";
        f.signature = "galnonoScreenshot: () => ArrayBuffer;";
        f.callback = (context, values) -> {
            // Accessibility screenshots exist from Android R on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return context.createJSNull();
            JsExecutor executor = JsExecutor.getCurrent();
            int counter = executor.getCounter();
            byte[][] jpeg = new byte[1][];
            FooApp.mainUiListener.takeScreenshot(new AccessibilityService.TakeScreenshotCallback() {
                @Override
                public void onSuccess(AccessibilityService.ScreenshotResult result) {
                    // A hardware bitmap cannot be read, so it is copied first.
                    Bitmap bmp = Bitmap.wrapHardwareBuffer(result.getHardwareBuffer(), result.getColorSpace());
                    if (bmp != null) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        bmp.copy(Bitmap.Config.ARGB_8888, false).compress(Bitmap.CompressFormat.JPEG, 80, out);
                        jpeg[0] = out.toByteArray();
                    }
                    result.getHardwareBuffer().close();
                    executor.signal(counter);
                }

                @Override
                public void onFailure(int errorCode) {
                    executor.signal(counter);
                }
            });
            executor.waitFor(counter, 5000);
            if (jpeg[0] == null) return context.createJSNull();
            JSArrayBuffer buffer = context.createJSArrayBuffer(jpeg[0]);
            // Recorded as an image, so the tool output sends it as an image_url.
            executor.recordHash(buffer, true);
            return buffer;
        };
        return f;
    }

    private static JsFunction createUILayoutFunction() {
        JsFunction f = new JsFunction();
        f.title = "get the UI layout of the screen";
        f.name = "galnonoGetUILayout";
        f.description = TYPINGS;
        f.docComment = "/** \n * get the layout of the active window, return its root 'GalnonoNode' object, or null when it cannot be read. \n */";
        f.signature = "galnonoGetUILayout: () => GalnonoNode;";
        f.callback = (context, values) -> {
            FooAccessibilityService service = FooAccessibilityService.getInstance();
            AccessibilityNodeInfo root = service == null ? null : service.getRootInActiveWindow();
            try {
                return context.getQuickJS().getAdapter(AccessibilityNodeInfo.class).toJSValue(context, root);
            } finally {
                AndroidUtils.recycleNode(root);
            }
        };
        return f;
    }
}
