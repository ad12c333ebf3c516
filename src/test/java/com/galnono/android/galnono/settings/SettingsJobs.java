package com.galnono.android.galnono.settings;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.model.FloatWindow;
import com.galnono.android.AppSettings2;
import app.model.FloatWindowManager;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.Start;
import com.galnono.android.widget.FVPrefItem;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Shared steps of the settings job tests: the settings page as the menu opens it, its rows and dialogs. */
abstract class SettingsJobs {
    FloatWindow w;

    /** Starts the app and opens the settings page (panel type 100) in the main window. */
    FooSetting settings() throws Exception {
        new Start().launch();
        w = FVMainUIService.getInstance().mainWindow;
        FVMainUIService.getInstance().mainView.showSettingsPanel(false, false, 100, null, null, null);
        idle();
        return (FooSetting) w.getLastInternalUI();
    }

    static void idle() { ShadowLooper.idleMainLooper(); }

    /** Clicks the row of page and returns the page it opened, of class c. */
    <T> T open(View page, int row, Class<T> c) {
        click(page, row);
        return c.cast(w.getLastInternalUI());
    }

    static void click(View page, int id) { page.findViewById(id).performClick(); idle(); }

    /** Flips the switch of a row, as the user does. */
    static void flip(View page, int id) { ((FVPrefItem) page.findViewById(id)).getSwitchView().performClick(); idle(); }

    static boolean bool(String key, boolean def) { return AppSettings2.getInstance().getBoolean(key, def); }

    static String str(int id) { return RuntimeEnvironment.getApplication().getString(id); }

    /**
     * Whether a shown dialog holds this text, such as its title: one in the dialog container of the
     * page's window, or a window dialog (the dialogs made with an activity's context).
     */
    static boolean shows(Object page, String text) {
        Object uic = page instanceof View ? FloatWindowManager.getUICreatorOf((View) page) : ((FloatWindow) page).getUICreator();
        if (find(ReflectionHelpers.getField(uic, "dlgContainer"), text)) return true;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && find(d.getWindow().getDecorView(), text)) return true;
        return false;
    }

    /** Top of v within page, in pixels. */
    static int top(View page, View v) {
        int y = 0;
        for (; v != page; v = (View) v.getParent()) y += v.getTop() - (v.getParent() instanceof View ? ((View) v.getParent()).getScrollY() : 0);
        return y;
    }

    /** The text of the first shown row below the title bar that holds the back icon, fully on the page; null if none. */
    static String firstRowBelowBar(View page) {
        View bar = (View) page.findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.title_bar_back).getParent();
        return firstText(page, page, bar, top(page, bar) + bar.getHeight());
    }

    private static String firstText(View page, View v, View bar, int barBottom) {
        if (v == bar || v.getVisibility() != View.VISIBLE || v.getWidth() == 0 || v.getHeight() == 0) return null;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            int t = top(page, v);
            return t >= barBottom && t + v.getHeight() <= page.getHeight() ? String.valueOf(((TextView) v).getText()) : null;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = firstText(page, ((ViewGroup) v).getChildAt(i), bar, barBottom);
                if (t != null) return t;
            }
        return null;
    }

    private static boolean find(View v, String text) {
        if (v instanceof TextView && String.valueOf(((TextView) v).getText()).contains(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (find(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
