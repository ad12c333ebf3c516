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
import app.web.WebJobsTest;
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
    public void sv10_fileProviderGivesTheModifiedDateInSeconds() throws Exception {
        File f = new File(app.getFilesDir(), "dated.txt");
        Files.write(f.toPath(), "hi".getBytes());
        FvFileProvider provider = Robolectric.setupContentProvider(FvFileProvider.class, FvProvider.authority);
        ThreadLocal<AttributionSource> caller = ReflectionHelpers.getField(provider, "mCallingAttributionSource");
        caller.set(new AttributionSource.Builder(android.os.Process.myUid()).setPackageName(app.getPackageName()).build());
        Bundle args = new Bundle();
        args.putString("path", f.getPath());
        Bundle r = app.getContentResolver().call(Uri.parse(FvProvider.providerUri), "createId", null, args);
        try (android.database.Cursor c = app.getContentResolver().query(Uri.parse(FvProvider.contentUriPrefix + r.getInt("id")),
                new String[]{android.provider.MediaStore.MediaColumns.DATE_MODIFIED}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(f.lastModified() / 1000, c.getLong(0)); // seconds, as MediaStore gives them
        }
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

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h720dp")
    public void st3_tourButtonsCarryWords() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        android.app.Activity a = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).setAction("com.galnono.android.intent.START_TO_GUIDE")).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.view.View root = a.getWindow().getDecorView();
        WebJobsTest.shot(root, "st3a");
        android.widget.TextView start = root.findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.tv_start);
        assertTrue(start.isShown() && start.getHeight() >= 48 && "Start".equals(start.getText().toString()));
        start.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        WebJobsTest.shot(root, "st3b");
        android.widget.TextView more = root.findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.tv_more_features);
        assertEquals("More features", more.getText().toString());
        assertEquals("Start Galnono", ((android.widget.TextView) root.findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.tv_start_galnono)).getText().toString());
        more.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        WebJobsTest.shot(root, "st3c");
        android.widget.TextView skip = root.findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.v_skip);
        assertTrue(skip.isShown() && skip.getHeight() >= 48 && "Skip".equals(skip.getText().toString()));
    }
}
