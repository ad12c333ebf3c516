package com.galnono.android.galnono;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import com.galnono.android.AppSettings2;
import com.galnono.android.BootReceiverMainui;
import com.galnono.android.galnono.fvprocess.BootReceiverFV;
import com.galnono.android.galnono.fvprocess.FVQuickSettingService;
import com.galnono.android.galnono.fvprocess.FooDaemonReceiver;
import com.galnono.android.galnono.fvprocess.GalnoNoService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.syswidget.FVSysWidgetProvider;
import app.permission2.PermissionManager;
import app.util2.AndroidUtils;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSettings;

/** Quick-settings tile, home-screen widgets and start on boot (JOBS SV1-SV4). */
@RunWith(RobolectricTestRunner.class)
public class WidgetTileBootJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private static final String CHG = "com.galnono.android.intent.CHG_SETTING";

    private boolean iconDisabled() {
        return AppSettings2.getInstance().getBoolean("global_icon_disabled", false);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /** Sends the PendingIntent that the widget set on its view, as the home screen does on a tap. */
    private void tap(String action, int flags) {
        Intent intent = new Intent(app, FooDaemonReceiver.class).setAction(action);
        PendingIntent pi = PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_UPDATE_CURRENT | flags);
        assertNotNull(pi);
        try { pi.send(); } catch (PendingIntent.CanceledException e) { throw new AssertionError(e); }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sv1_quickSettingsTileTogglesTheGlobalIcon() {
        FVQuickSettingService tile = Robolectric.setupService(FVQuickSettingService.class);
        tile.onClick();
        assertTrue(iconDisabled());
        assertEquals(CHG, lastBroadcast().getAction());
        assertEquals("global_icon_disabled", lastBroadcast().getStringExtra("galnono_chg_key"));
        // turning it on again needs the overlay permission: refused without it
        tile.onClick();
        assertTrue(iconDisabled());
        ShadowSettings.setCanDrawOverlays(true);
        tile.onClick();
        assertFalse(iconDisabled());
    }

    @Test
    public void sv2_homeWidgetTapTogglesTheGlobalIcon() {
        // the widget belongs to the icon's process (:fv), where no main-UI service is left by an earlier test
        com.galnono.android.LocalSocketService.instance = null;
        ShadowSettings.setCanDrawOverlays(true);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(FVSysWidgetProvider.class, R.layout.fv_widget_layout);
        widgets.createWidget(FVSysWidgetProvider.class, R.layout.fv_widget_layout);
        tap("com.galnono.android.intent.GLOBAL_ICON_SWITCH", PendingIntent.FLAG_MUTABLE);
        assertTrue(iconDisabled());
        assertEquals(CHG, lastBroadcast().getAction());
    }

    @Test
    public void sv3_searchWidgetTapSendsWidgetSearch() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgets.createWidget(FVSearchWidget.class, R.layout.fv_search_widget_layout);
        tap("com.galnono.android.intent.WIDGET_SEARCH", PendingIntent.FLAG_MUTABLE);
        assertEquals("com.galnono.android.intent.WIDGET_SEARCH", lastBroadcast().getAction());
    }

    @Test
    public void sv4_bootStartsTheIconServiceWhenEnabled() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(PermissionManager.getRequiredPermissions());
        AppSettings2.getInstance().setAutoStart(true);
        AndroidUtils.setComponentEnabledFor(BootReceiverMainui.class, true);
        AndroidUtils.setComponentEnabledFor(BootReceiverFV.class, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = null;
        for (long end = System.currentTimeMillis() + 3000; started == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(GalnoNoService.class.getName(), started.getComponent().getClassName());
    }
}
