package app.backup;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.io.File;

import app.item.FileItem2;
import app.items.AppItem;
import app.items.PathItem;
import app.util2.AppCache;
import app.util2.FileTypes;
import com.galnono.android.galnono.FooPlayerProxy;

/**
 * Pins launcher shortcuts for apps, files and the app's own proxy intents.
 */
public class ShortcutIntents {

    /**
     * Asks the launcher to pin a shortcut that starts intent (which must carry an action). The
     * bitmap is the icon, else iconRes when positive. Without duplicate, one intent keeps one
     * shortcut id. Returns false when the launcher cannot pin or the request fails.
     */
    public static boolean addShortcut(Context context, Intent intent, String label, Bitmap icon, int iconRes, boolean duplicate) {
        try {
            if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context))
                return false;
            String id = duplicate ? label + System.currentTimeMillis() : Integer.toHexString(intent.toUri(0).hashCode());
            ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(context, id)
                    .setShortLabel(label)
                    .setIntent(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            if (icon != null)
                builder.setIcon(IconCompat.createWithBitmap(icon));
            else if (iconRes > 0)
                builder.setIcon(IconCompat.createWithResource(context, iconRes));
            return ShortcutManagerCompat.requestPinShortcut(context, builder.build(), null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** A shortcut that opens the file (local or remote) in the app's viewer, with its type icon. */
    public static boolean createFileShortcut(Context context, FileItem2 file) {
        if (file == null)
            return false;
        String path = file.getIdentifier();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, FooPlayerProxy.class);
        intent.setDataAndType(path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path), FileTypes.getMimeType(path));
        intent.putExtra("url", path);
        PathItem item = new PathItem();
        item.url = path;
        return addShortcut(context, intent, file.getTitle2(), item.getBitmap(true), -1, false);
    }

    /** A shortcut that launches the app's activity, with the app's icon. */
    public static boolean createAppShortcut(Context context, AppCache.AppItem app) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(app.packageName, app.activityName));
        AppItem item = new AppItem();
        item.pkg = app.packageName;
        item.activity = app.activityName;
        return addShortcut(context, intent, app.label, item.getBitmap(true), -1, false);
    }
}
