/*
 * Operation that sends zzr to the player's media client with the value of a() and the stored JSON
 * object. Nothing is checked first, and any Throwable from the call propagates unchanged out of
 * zza.
 */
package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzx;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

final class n0_2 extends w0_2 {
    final JSONObject d;
    final RemoteMediaPlayer e;

    n0_2(RemoteMediaPlayer player, GoogleApiClient googleApiClient, JSONObject jSONObject) {
        super(player, googleApiClient);
        this.d = jSONObject;
        this.e = player;
    }

    @Override
    protected final void zza(zzx castClient) {
        try {
            RemoteMediaPlayer.zzc(this.e).zzr(a(), this.d);
        } catch (Throwable error) {
            throw rethrow$(error);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
