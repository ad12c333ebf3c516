// Stand-in for the Play services availability check (Play services themselves do not run on this host): this host has no
// Play services, so the check answers "missing" (1) and callers skip the features that need them.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    public int isGooglePlayServicesAvailable(Context context) {
        return 1; // service missing
    }
}
