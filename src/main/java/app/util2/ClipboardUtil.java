/*
 * Places the given text on the system clipboard as an unlabeled plain-text clip, using the
 * application-wide context held by FooApp.
 */
package app.util2;

import android.content.ClipData;
import android.content.ClipboardManager;

import com.galnono.android.FooApp;

public abstract class ClipboardUtil {
    public static void copyToClipboard(String text) {
        ((ClipboardManager) FooApp.context.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText(null, text));
    }
}
