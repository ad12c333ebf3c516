/*
 * Builds share intents and sends them either to the app's own share panel through
 * FooApp.WebWidgetHelper.startShare or to the system chooser. The "use_system_share_menu" setting
 * picks the route, and FooApp.forceSystemChooser can force the system one. On the system route,
 * file URIs are adjusted first via AndroidUtils.fixFileUris. Text shares may also be copied to the
 * clipboard, and getAppIcon loads an icon for an intent's cached preferred app.
 */
package app.util2;

import com.galnono.android.galnono.fvvideoplayer.R;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.clipboard.ClipboardMgr;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import callback.ResultCallback2;
import image.ImageLoader;

public abstract class ShareUtils {

    /**
     * Returns null for a null intent, a missing cache entry, an entry whose type is not "Y" in any
     * letter case, or any exception. A failed icon load falls back to the generic app drawable.
     */
    public static Bitmap getAppIcon(Intent intent) {
        if (intent == null) return null;
        try {
            AppCache.PreferEntry entry = AppCache.getPref(FooApp.context, AppCache.getPreferKey(intent, null));
            if (entry == null || !"Y".equalsIgnoreCase(entry.type)) {
                return null;
            }
            // The icon URI joins the cached package and class names with the comma helper and
            // requests a square of StoragePaths.iconSize.
            Bitmap bitmap = ImageLoader.loadBitmapSync("app://" + AndroidUtils.joinWithComma(entry.pkg, entry.cls),
                    new ImageSize(StoragePaths.iconSize, StoragePaths.iconSize));
            if (bitmap == null)
                bitmap = ResourceUtil.getBitmap(R.drawable.file_format_app);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    public static Intent buildTextIntent(String title, String content) {
        return buildShareIntent(title, content, "text/plain");
    }

    /**
     * The first argument always becomes EXTRA_TEXT; the second becomes EXTRA_SUBJECT only when it
     * is non-empty.
     */
    public static Intent buildShareIntent(String title, String content, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        if (!AndroidUtils.isEmpty(content)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, content);
        }

        intent.putExtra(Intent.EXTRA_TEXT, title);
        return intent;
    }

    /**
     * Removes a trailing bracketed tag that contains ": ", along with the spaces before it, so
     * "note  [src: web]" becomes "note". Text without such a tag is returned as is, and a null
     * argument throws.
     */
    public static String stripTrailingTag(String content) {

        if (content.endsWith("]")) {
            int sIndex = content.lastIndexOf("[");
            String sTag = content.substring(sIndex + 1, content.length() - 1);
            if (sIndex >= 0 && sTag.contains(": ")) {
                int endIndex = sIndex - 1;
                while (endIndex >= 0) {
                    if (content.charAt(endIndex) != ' ') {
                        break;
                    }
                    endIndex--;
                }
                return content.substring(0, endIndex + 1);
            }
        }
        return content;
    }

    public static void shareIntentVia(Intent pShareIntent,
                                      boolean pPinWindow, String chooserTitle, boolean direct,
                                      final ResultCallback2 pIntentFilter) {
        shareIntentWithChooser(pShareIntent, !com.galnono.android.AppSettings2.getInstance().getBoolean("use_system_share_menu", false), pPinWindow, chooserTitle, direct, pIntentFilter);
    }

    /**
     * A null intent does nothing. fixFileUris receives the negation of "defaultContentUri", whose
     * default is true from Android N. From N on, the flag passed is therefore false unless that
     * setting is turned off.
     */
    public static void shareIntentWithChooser(Intent pShareIntent, boolean pShowChooser, boolean pPinWindow,
                                              String chooserTitle, boolean direct, final ResultCallback2 pIntentFilter) {
        if (pShareIntent != null) {
            if (FooApp.forceSystemChooser) {
                pShowChooser = false;
            }
            if (pShowChooser) {

                FooApp.WebWidgetHelper.startShare(pShareIntent, pPinWindow, chooserTitle, null, direct, null, pIntentFilter);
            } else {
                AndroidUtils.fixFileUris(pShareIntent, !com.galnono.android.AppSettings2.getInstance().getBoolean("defaultContentUri", AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N));
                String title = ResourceUtil.getString(R.string.action_share);
                AndroidUtils.startActivitySafe(FooApp.context, Intent.createChooser(pShareIntent, title));
                // In window mode with autoClose, the widget helper receives setAnimated(true,
                // false) after the chooser is launched.
                if (FooApp.isWindowMode && FooApp.WebWidgetHelper != null && FooApp.autoClose) {
                    FooApp.WebWidgetHelper.setAnimated(true, false);
                }
            }
        }
    }

    public static void shareText(String text) {
        shareTextVia(text, null);
    }

    /**
     * The text is passed to buildSendIntent in the file-path slot, with a pinned window and the
     * "share via" title.
     */
    public static void shareTextVia(String text, final ResultCallback2 pIntentFilter) {
        shareFileVia(text, true, ResourceUtil.getString(R.string.action_share_via), false, pIntentFilter);
    }

    public static void shareFileVia(String filePath, boolean pPinWindow, String chooseTitle,
                                    boolean direct, final ResultCallback2 pIntentFilter) {
        Intent shareIntent = AndroidUtils.buildSendIntent(FooApp.context, filePath);
        shareIntentVia(shareIntent, pPinWindow, chooseTitle, direct, pIntentFilter);
    }

    /**
     * Not pinned, not direct and without a filter callback.
     */
    public static void shareTextWithSubject(String text, String subject) {
        shareTextContent(text, subject, false, false, null);

    }

    /**
     * Unlike shareIntentWithChooser, this route ignores forceSystemChooser. The
     * "store_to_clipboard" setting, on by default, copies the content first. The content becomes
     * the intent text and the subject becomes the optional subject. Any exception is printed and
     * the share is dropped.
     */
    public static void shareContent(String content, String subject,
                                    String mimeType,
                                    boolean pinWindow, boolean direct, Bitmap icon,
                                    final ResultCallback2 pIntentFilter) {
        try {
            boolean useSystemShareMenu = com.galnono.android.AppSettings2.getInstance().getBoolean("use_system_share_menu", false);
            if (com.galnono.android.AppSettings2.getInstance().getBoolean("store_to_clipboard", true))
                ClipboardMgr.addTextClipAndGet(content);
            Intent shareIntent = buildShareIntent(content, subject, mimeType);
            if (!useSystemShareMenu) {
                com.galnono.android.FooApp.WebWidgetHelper.startShare(shareIntent, pinWindow, ResourceUtil.getString(R.string.action_share_via), null, direct, icon, pIntentFilter);
            } else {
                AndroidUtils.fixFileUris(shareIntent, !com.galnono.android.AppSettings2.getInstance().getBoolean("defaultContentUri", AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N));
                String title = ResourceUtil.getString(R.string.action_share);
                AndroidUtils.startActivitySafe(FooApp.context, Intent.createChooser(shareIntent, title));
                if (com.galnono.android.FooApp.isWindowMode && com.galnono.android.FooApp.WebWidgetHelper != null && com.galnono.android.FooApp.autoClose) {

                    com.galnono.android.FooApp.WebWidgetHelper.setAnimated(true, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void shareTextContent(String content,
                                        String subject,
                                        boolean pinWindow, boolean direct,
                                        final ResultCallback2 pIntentFilter) {
        shareContent(content, subject, "text/plain", pinWindow, direct, null, pIntentFilter);
    }
}
