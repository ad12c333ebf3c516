package com.galnono.android.galnono;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.AttributionSource;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import com.galnono.android.FvProvider;
import com.galnono.android.galnono.fvprocess.GalnoNoService;
import com.galnono.android.galnono.guide.PermissionRequestActivity;
import app.permission2.PermissionManager;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** Entries from other apps and the launcher: the file provider and launcher shortcuts (JOBS SV10, SV11). */
@RunWith(RobolectricTestRunner.class)
public class EntryJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sv10_fileProviderServesARegisteredFileReadOnly() throws Exception {
        File f = new File(app.getFilesDir(), "shared.txt");
        Files.write(f.toPath(), "hi".getBytes());
        FvFileProvider provider = Robolectric.setupContentProvider(FvFileProvider.class, FvProvider.authority);
        Bundle args = new Bundle();
        args.putString("path", f.getPath());
        args.putString("type", "text/plain");
        ContentResolver cr = app.getContentResolver();
        Uri root = Uri.parse(FvProvider.providerUri);
        assertNull(cr.call(root, "createId", null, args)); // a caller that is not one of the app's packages
        // the app's own call, as Android names its caller
        ThreadLocal<AttributionSource> caller = ReflectionHelpers.getField(provider, "mCallingAttributionSource");
        caller.set(new AttributionSource.Builder(android.os.Process.myUid()).setPackageName(app.getPackageName()).build());
        Bundle r = cr.call(root, "createId", null, args);
        Uri uri = Uri.parse(FvProvider.contentUriPrefix + r.getInt("id"));
        assertEquals("text/plain", cr.getType(uri));
        // read-only: (ContentResolver.openInputStream needs java.io opened to Robolectric; the provider's own answer)
        assertNull(provider.openFile(uri, "w"));
        try (InputStream in = new java.io.FileInputStream(provider.openFile(uri, "r").getFileDescriptor())) {
            assertEquals("hi", new String(in.readAllBytes()));
        }
        assertNull(cr.getType(Uri.parse(FvProvider.contentUriPrefix + "999")));
    }

    @Test
    public void sv11_launcherShortcutStartsThePluginOrAsksForOverlay() {
        com.galnono.android.LocalSocketService.instance = null; // no main UI running (none left by an earlier test)
        Intent shortcut = new Intent(app, ShortcutProxyActivity.class).putExtra("start_plugin_request", "ftpsvr");
        Robolectric.buildActivity(ShortcutProxyActivity.class, shortcut).create();
        assertEquals(PermissionRequestActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(PermissionManager.getRequiredPermissions());
        Robolectric.buildActivity(ShortcutProxyActivity.class, shortcut).create();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GalnoNoService.class.getName(), started.getComponent().getClassName());
        assertEquals("ftpsvr", started.getStringExtra("show_plugin"));
    }
}
