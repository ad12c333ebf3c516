/*
 * Sends a zzA request to the player's media client. The stored int and JSON object go in the last
 * two argument positions, and fixed values (0, -1L, null, 0, null) fill the rest. zza runs when
 * the operation executes, and any Throwable from the call propagates unwrapped.
 */
package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzx;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

final class g0_2 extends w0_2 {
    final int d;
    final JSONObject e;
    final RemoteMediaPlayer f;

    g0_2(RemoteMediaPlayer player, GoogleApiClient googleApiClient, int i, JSONObject jSONObject) {
        super(player, googleApiClient);
        this.d = i;
        this.e = jSONObject;
        this.f = player;
    }

    @Override
    protected final void zza(zzx castClient) {
        try {
            RemoteMediaPlayer.zzc(this.f).zzA(a(), 0, -1L, null, 0, null, this.d, this.e);
        } catch (Throwable error) {
            throw rethrow$(error);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
