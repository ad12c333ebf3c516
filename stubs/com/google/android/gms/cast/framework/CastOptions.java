// Stand-in for the Cast framework options (Play services themselves do not run on this host).
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.LaunchOptions;

public class CastOptions {
    private LaunchOptions launchOptions;
    private String receiverApplicationId;

    public static class Builder {
        private final CastOptions options = new CastOptions();

        public Builder setLaunchOptions(LaunchOptions launchOptions) {
            options.launchOptions = launchOptions;
            return this;
        }

        public Builder setReceiverApplicationId(String id) {
            options.receiverApplicationId = id;
            return this;
        }

        public CastOptions build() {
            return options;
        }
    }
}
