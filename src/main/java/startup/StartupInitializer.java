package startup;

import android.content.Context;

/**
 * Start-up step of the ad module (AdManager2.init). No ad network is linked, so it only keeps the
 * application context.
 */
public abstract class StartupInitializer {
    public static Context appContext;

    public static void init(Context context) {
        appContext = context;
    }
}
