// Stand-in for the Cast receiver launch options (Play services themselves do not run on this host).
package com.google.android.gms.cast;

public class LaunchOptions {
    private boolean androidReceiverCompatible;

    public static class Builder {
        private final LaunchOptions options = new LaunchOptions();

        public Builder setAndroidReceiverCompatible(boolean compatible) {
            options.androidReceiverCompatible = compatible;
            return this;
        }

        public LaunchOptions build() {
            return options;
        }
    }
}
