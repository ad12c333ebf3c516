package app.media;

import android.app.RecoverableSecurityException;
import android.app.RemoteAction;

/**
 * RecoverableSecurityException exists from SDK 29; callers must check the version first.
 */
public abstract class SecurityActions {

    // get the RecoverableSecurityException action object, only need call it if sdk >= 29
    public static RemoteAction userActionOf(RecoverableSecurityException e) {
        return e.getUserAction();
    }
}
