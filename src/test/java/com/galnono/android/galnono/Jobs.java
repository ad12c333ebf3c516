package com.galnono.android.galnono;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.util2.TypedMap;
import com.galnono.android.plugin.PluginBase;

/** The job tests' shared steps: start the app, open a home tile, run the looper, look for text on screen. */
public final class Jobs {
    public static GalnoNoMainUI start() throws Exception {
        // Robolectric calls onServiceDisconnected on unbind, which the OCR client answers with another unbind (Android does not)
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        new Start().launch();
        return FVMainUIService.getInstance().mainView;
    }

    /** Runs the main looper and lets the app's threads work, about three seconds of app time. */
    public static void idle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try { Thread.sleep(30); } catch (InterruptedException e) { }
        }
    }

    /** Runs the looper until the condition holds (up to ten seconds of real time); answers the condition. */
    public static boolean waitFor(java.util.function.BooleanSupplier c) {
        for (int i = 0; i < 100 && !c.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try { Thread.sleep(100); } catch (InterruptedException e) { }
        }
        return c.getAsBoolean();
    }

    /** Opens the tile with the given args (key, value pairs) and returns the plugin then shown. */
    public static PluginBase open(String id, Object... kv) {
        TypedMap m = new TypedMap();
        for (int i = 0; i < kv.length; i += 2) m.putValue((String) kv[i], kv[i + 1]);
        FVMainUIService.getInstance().mainView.openPlugin(id, m);
        idle();
        // the picture and video viewers open in a float window of their own
        app.model.FloatWindow w = com.galnono.android.FooApp.floatWindowManager.findWindowByTag(id);
        return w != null ? w.getCurrentWindowPlugin() : FVMainUIService.getInstance().mainView.getCurrentShownPlugin();
    }

    /** Opens a file as another app's VIEW intent does (FooPlayerProxy) and returns the plugin shown in the main window. */
    public static PluginBase view(java.io.File f) {
        FooPlayerProxy.openIntent(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.fromFile(f)));
        idle();
        return FVMainUIService.getInstance().mainView.getCurrentShownPlugin();
    }

    /** Whether the app's latest toast (ToastUtils' MessageToast) says s. */
    public static boolean toasted(String s) {
        Object t = org.robolectric.util.ReflectionHelpers.getStaticField(app.util2.ToastUtils.class, "lastToast");
        return t != null && find(org.robolectric.util.ReflectionHelpers.getField(t, "view"), s) != null;
    }

    /** The first shown TextView under v whose text contains s, or null. */
    public static TextView find(View v, String s) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().toString().contains(s)) return (TextView) v;
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), s);
                if (t != null) return t;
            }
        return null;
    }

    /** The list row (the RecyclerView's child) that holds v. */
    public static View row(View v) {
        while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /** Lays v out at the screen's size, as the window manager does a shown window. */
    public static void layOut(View v) {
        android.util.DisplayMetrics m = v.getResources().getDisplayMetrics();
        v.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, m.widthPixels, m.heightPixels);
    }
}
