// Stand-in for a Cast framework session (Play services themselves do not run on this host).
package com.google.android.gms.cast.framework;

public abstract class Session {
}
