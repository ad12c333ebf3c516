/*
 * Produces an icon bitmap for an installer file chosen by its extension, compared
 * case-insensitively. For "apk" it reads the archive's package info and asks the PackageManager
 * for the application icon; for "apks" it opens the file as a zip and decodes the first entry
 * titled icon.png. Other extensions, unreadable package info, or any failure in the zip branch
 * give null.
 */
package image;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.galnono.android.FooApp;

import java.io.InputStream;
import java.util.List;

import app.item.FileItem2;
import app.item.ZipEntry2;
import app.util2.AndroidUtils;
import app.util2.PackageUtils;
import app.util2.PathUtils2;

public abstract class ApkIconLoader {

    public static Bitmap getApkIcon(String path) {
        String fileExt = PathUtils2.getExtension(path);
        if ("apk".equalsIgnoreCase(fileExt)) {
            PackageManager pm = FooApp.context.getPackageManager();
            PackageInfo pkgInfo = PackageUtils.getArchivePackageInfo(path);
            if (pkgInfo != null) {
                Drawable drawable;
                // In this branch sourceDir and publicSourceDir point at the archive, so the
                // package manager reads icon resources from this uninstalled file.
                if (AndroidUtils.needsApkSourceDir()) {
                    ApplicationInfo appInfo = pkgInfo.applicationInfo;
                    appInfo.sourceDir = path;
                    appInfo.publicSourceDir = path;
                    drawable = pm.getApplicationIcon(appInfo);
                } else {
                    drawable = pm.getApplicationIcon(pkgInfo.applicationInfo);
                }
                Bitmap bitmap = null;
                if (drawable != null) {
                    bitmap = AndroidUtils.drawableToBitmap(drawable);
                }
                // Falls back to loadIcon only when getApplicationIcon returned null; otherwise the
                // converted bitmap is returned.
                if (drawable == null) {
                    Drawable origIcon = pkgInfo.applicationInfo.loadIcon(pm);
                    if (origIcon != null)
                        return AndroidUtils.drawableToBitmap(origIcon);
                }
                return bitmap;
            }
        }
        else if ("apks".equalsIgnoreCase(fileExt)) {
            try {
                // The zip is listed in full and the first entry whose title equals icon.png,
                // ignoring case, wins; exceptions are printed and the method returns null.
                List<FileItem2> entries = (List<FileItem2>) ZipEntry2.open(ZipEntry2.toZipUri(path), null, null).listAll();
                for (FileItem2 entry : entries) {
                    if (entry.getTitle2().equalsIgnoreCase("icon.png")) {
                        InputStream is = entry.openInputStream3(null);
                        Bitmap bm = BitmapFactory.decodeStream(is);
                        // decodeStream gives null for undecodable data, and that null is returned
                        // as is.
                        is.close();
                        return bm;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
