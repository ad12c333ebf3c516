/*
 * Sends a zzA request for the stored int d, carrying the stored long e and the JSON object. zza
 * first checks d with RemoteMediaPlayer.zza. A result of -1 completes the operation at once with a
 * status-0 v0_2 and sends nothing.
 */
package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzx;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

final class i0_2 extends w0_2 {
    final int d;
    final long e;
    final JSONObject f;
    final RemoteMediaPlayer g;

    i0_2(RemoteMediaPlayer player, GoogleApiClient googleApiClient, int i, long j, JSONObject jSONObject) {
        super(player, googleApiClient);
        this.d = i;
        this.e = j;
        this.f = jSONObject;
        this.g = player;
    }

    @Override
    protected final void zza(zzx castClient) {
        try {
            if (RemoteMediaPlayer.zza(this.g, this.d) == -1) {
                setResult(new v0_2(this, new Status(0)));
            } else {
                // Here d and e fill the second and third zzA arguments, the slots g0_2 fills with
                // 0 and -1L; the remaining arguments are null or 0.
                RemoteMediaPlayer.zzc(this.g).zzA(a(), this.d, this.e, null, 0, null, null, this.f);
            }
        } catch (Throwable error) {
            throw rethrow$(error);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
