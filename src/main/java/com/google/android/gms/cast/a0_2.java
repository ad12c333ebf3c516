/*
 * Queue request that hands the stored MediaQueueItem array and JSONObject to zzA on the object
 * RemoteMediaPlayer.zzc returns for the player. The remaining arguments are fixed at 0, -1L, 0,
 * null and null.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

final class a0_2 extends w0_2 {
    final JSONObject e;
    final MediaQueueItem[] d;
    final RemoteMediaPlayer f;

    a0_2(RemoteMediaPlayer player, GoogleApiClient client, MediaQueueItem[] items, JSONObject object) {
        super(player, client);
        this.d = items;
        this.e = object;
        this.f = player;
    }

    @Override
    protected final void zza(com.google.android.gms.cast.internal.zzx castClient) {
        try {
            JSONObject object = this.e;
            MediaQueueItem[] items = this.d;
            RemoteMediaPlayer.zzc(this.f).zzA(this.a(), 0, -1L, items, 0, null, null, object);
        } catch (Throwable thrown) {
            // Goes through rethrow so that checked exceptions from zzA can leave a method that
            // declares none.
            throw rethrow(thrown);
        }
    }

    // Propagates any exception unchanged.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable passes through without needing a
        // throws clause.
        throw (T) thrown;
    }
}
