/*
 * Request that calls zzA on the object RemoteMediaPlayer.zzc returns for the player, with no queue
 * items, -1 as the fifth argument and the stored JSONObject last.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

final class d0_2 extends w0_2 {
    final JSONObject d;
    final RemoteMediaPlayer e;

    d0_2(RemoteMediaPlayer player, GoogleApiClient client, JSONObject object) {
        super(player, client);
        this.d = object;
        this.e = player;
    }

    @Override
    protected final void zza(com.google.android.gms.cast.internal.zzx castClient) {
        try {
            RemoteMediaPlayer.zzc(this.e).zzA(this.a(), 0, -1L, null, -1, null, null, this.d);
        } catch (Throwable thrown) {
            // The erased cast in rethrow lets any Throwable propagate unchanged from zza.
            throw rethrow(thrown);
        }

    }

    // Propagates any exception unchanged.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
