// Stand-in for a Cast framework session (no registry serves Play services).
package com.google.android.gms.cast.framework;

public abstract class Session {
}
