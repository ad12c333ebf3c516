package com.galnono.android.galnono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import app.permission2.PermissionManager;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start under Robolectric, its host (README: mvn -B test -Dtest=Start). Robolectric
 * creates FooApplication from the manifest and binds bound services for real
 * (robolectric.bindRealServices); this class does the rest of the host's part: it starts the
 * manifest's launcher activity (FVVideoPlayerActivity: this build is the video player's), runs the
 * main looper, and creates and starts each service that the app starts. What a first start asks is
 * granted as Android's own pages grant it: the overlay permission and the storage permissions.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<ComponentName, Service> started = new HashMap<>();

    /** Starts the app as the launcher does and returns the activity that shows. */
    public Activity launch() throws ClassNotFoundException {
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(PermissionManager.getRequiredPermissions());
        // Resources made by the app (ThemeResources) load drawable classes through the JVM's system
        // class loader, which under Robolectric is not the framework's: the framework's progress
        // drawable class is looked up once here, through the framework's, as Android's preload does
        new ProgressBar(app);
        // the device's shared storage
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
        Activity shown = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup().get();
        serve();
        return shown;
    }

    /**
     * Runs the main looper, five seconds of the app's time ahead, and starts each service the app
     * starts, until the app's own threads have had nothing to hand on for half a second.
     */
    private void serve() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        Object realBound = ReflectionHelpers.getField(shadowOf(ShadowInstrumentation.getInstrumentation()), "realBoundServices");
        long until = SystemClock.uptimeMillis() + 5000;
        for (int quiet = 0; quiet < 50; quiet++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // bindService records its intent with the started ones: Robolectric has bound it
                Map<ComponentName, ?> bound = ReflectionHelpers.getField(realBound, "records");
                if (!bound.containsKey(intent.getComponent()))
                    start(intent);
                quiet = 0;
            }
            long next = looper.getNextScheduledTaskTime().toMillis();
            if (next > 0 && next <= until) {
                looper.runOneTask();
                quiet = 0;
            } else {
                LockSupport.parkNanos(10_000_000); // a real wait: SystemClock.sleep only moves the looper clock
            }
        }
    }

    private void start(Intent intent) {
        Service service = started.get(intent.getComponent());
        try {
            if (service == null) {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // buildService attaches it; onCreate is called as ServiceController.create does, but
                // without running the looper after it: Android runs onStartCommand right after onCreate
                service = Robolectric.buildService(cls, intent).get();
                service.onCreate();
                started.put(intent.getComponent(), service);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        service.onStartCommand(intent, 0, started.size());
    }

    /** The device's media store: its video table holds the files in Movies, its image table those in DCIM, as the media scanner indexes them. */
    public static class Media extends ContentProvider {
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(columns);
            String dir = uri.getPath().contains("/video/") ? Environment.DIRECTORY_MOVIES : uri.getPath().contains("/images/") ? Environment.DIRECTORY_DCIM : null;
            File[] files = dir == null ? null : Environment.getExternalStoragePublicDirectory(dir).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                Map<String, Object> row = Map.of("_id", i + 1, "_data", files[i].getPath(), "_size", files[i].length(),
                        "_display_name", files[i].getName(), "date_modified", files[i].lastModified() / 1000, "duration", 60000,
                        "mime_type", Environment.DIRECTORY_DCIM.equals(dir) ? "image/png" : "video/mp4", "width", 40, "height", 30, "bucket_display_name", dir);
                Object[] values = new Object[columns.length];
                for (int j = 0; j < columns.length; j++) values[j] = row.getOrDefault(columns[j], 0);
                c.addRow(values);
            }
            return c;
        }
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String where, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void start() throws Exception {
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        for (String name : new String[] {"Beach.mp4", "Birthday.mp4"})
            java.nio.file.Files.write(new File(movies, name).toPath(), new byte[1024]);
        View window = launch().getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print(window, "");
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void print(View v, String indent) {
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println(indent + v.getClass().getSimpleName() + " " + id + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
