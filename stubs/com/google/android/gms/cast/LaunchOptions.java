// Stand-in for the Cast receiver launch options (no registry serves Play services).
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
