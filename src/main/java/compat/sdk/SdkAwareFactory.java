/*
 * Picks the default Random for the Kotlin platform layer. defaultPlatformRandom returns a
 * PlatformThreadLocalRandom when the Android SDK level is 34 or higher, or when no level could be
 * read; otherwise it falls back to the JDK7 implementation.
 */
package compat.sdk;

import kotlin.internal.jdk7.JDK7PlatformImplementations;
import kotlin.random.Random;
import kotlin.random.jdk8.PlatformThreadLocalRandom;

public class SdkAwareFactory extends JDK7PlatformImplementations {
    private static final class SdkVersion {
        public static final SdkVersion INSTANCE = new SdkVersion();
        /**
         * Computed once, when SdkVersion is first loaded, so the reflective lookup does not repeat
         * on each call.
         */
        public static final Integer sdkInt = init();

        // Reads Build.VERSION.SDK_INT by reflection; null if unavailable or not positive
        private static Integer init() {
            Integer none = null;
            boolean positive;
            Integer num;
            try {
                Object sdkInt = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                if (!(sdkInt instanceof Integer)) {
                    sdkInt = null;
                }
                num = (Integer) sdkInt;
            } catch (Throwable unused) {
                num = null;
            }
            if (num == null) {
                return none;
            }
            positive = num.intValue() <= 0 ? false : true;
            if (positive) {
                return num;
            }
            return none;
        }
    }

    private final boolean isSdkAtLeast(int minSdk) {
        Integer sdkInt = SdkVersion.sdkInt;
        // A null level counts as meeting any minimum. Outside Android the Build class is missing,
        // init returns null, and the check is true.
        return sdkInt == null || sdkInt.intValue() >= minSdk;
    }

    @Override
    public Random defaultPlatformRandom() {
        if (isSdkAtLeast(34)) {
            return new PlatformThreadLocalRandom();
        }
        return super.defaultPlatformRandom();
    }
}
