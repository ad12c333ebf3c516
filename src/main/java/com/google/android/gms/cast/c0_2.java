/*
 * Request that forwards the item-id array, the insertBefore int and the JSONObject, in that order,
 * to zzz on the object RemoteMediaPlayer.zzc returns for the player.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

final class c0_2 extends w0_2 {
    final int[] d;
    final JSONObject f;
    /**
     * Holds the insertBefore argument, which is passed between the ids and the JSON object.
     */
    final int e;
    final RemoteMediaPlayer g;

    c0_2(RemoteMediaPlayer player, GoogleApiClient client, int[] itemIds, int insertBefore, JSONObject object) {
        super(player, client);
        this.d = itemIds;
        this.e = insertBefore;
        this.f = object;
        this.g = player;
    }

    @Override
    protected final void zza(com.google.android.gms.cast.internal.zzx castClient) {
        try {
            RemoteMediaPlayer.zzc(this.g).zzz(this.a(), this.d, this.e, this.f);
        } catch (Throwable thrown) {
            // The erased cast in rethrow lets any Throwable, including checked ones, escape zza
            // undeclared.
            throw rethrow(thrown);
        }
    }

    // Propagates any exception unchanged.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
