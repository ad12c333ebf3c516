/*
 * Request that passes the stored item-id array and JSONObject to zzy on the object
 * RemoteMediaPlayer.zzc returns for the player.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

final class b0_2 extends w0_2 {
    final JSONObject e;
    final int[] d;
    final RemoteMediaPlayer f;

    b0_2(RemoteMediaPlayer player, GoogleApiClient client, int[] itemIds, JSONObject object) {
        super(player, client);
        this.d = itemIds;
        this.e = object;
        this.f = player;
    }

    @Override
    protected final void zza(com.google.android.gms.cast.internal.zzx castClient) {
        try {
            RemoteMediaPlayer.zzc(this.f).zzy(this.a(), this.d, this.e);
        } catch (Throwable thrown) {
            // The erased cast in rethrow lets any Throwable, checked or not, propagate from zza
            // without a throws clause.
            throw rethrow(thrown);
        }
    }

    // Propagates any exception unchanged.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
