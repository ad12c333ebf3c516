/*
 * Opens the user's mail app with a mailto intent and an optional subject, or shows a long toast
 * when no activity can handle the intent. After a successful start it notifies the app-wide plugin
 * interface, if one is set.
 */
package app.util2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.plugin.MainInterface;

public abstract class EmailUtils {
    private static void refreshPluginState() {
        MainInterface m = FooApp.WebWidgetHelper;
        if (m != null) {
            m.setAnimated(true, true);
        }
    }

    public static void sendFeedback(Context context) {
        sendEmail(context, "", context.getString(StringResources.feedback_email_subject), null);
    }

    public static void sendEmail(Context context, String to, String subject, String body) {
        Intent i = new Intent();
        i.setType("text/plain");
        i.setAction(Intent.ACTION_SENDTO);
        // The recipient becomes the scheme-specific part of the mailto URI.
        final Uri uri = Uri.fromParts(
                "mailto", to, null);
        i.setData(uri);

        // A null or empty subject adds no extra.
        if (!AndroidUtils.isEmpty(subject))
            i.putExtra(Intent.EXTRA_SUBJECT, subject);

        if (AppCache.queryIntent(context, i, 0).size() > 0) {
            AndroidUtils.startActivitySafe(context, i);
            refreshPluginState();
        } else
            ToastUtils.show(context.getString(StringResources.can_not_send_email), Toast.LENGTH_LONG);

    }
}
