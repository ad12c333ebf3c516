// Stand-in for the Cast framework session provider (no registry serves Play services).
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
