// Stand-in for the Cast framework session provider (Play services themselves do not run on this host).
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
