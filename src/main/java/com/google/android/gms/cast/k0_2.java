/*
 * Builds a MediaLoadRequestData from the stored media info, autoplay flag, start time, active
 * track ids and custom data. It hands that data, together with the value of a(), to zzp on the
 * player's media client.
 */
package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzar;
import com.google.android.gms.cast.internal.zzat;
import com.google.android.gms.cast.internal.zzx;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

final class k0_2 extends w0_2 {
    final MediaInfo d;
    final boolean e;
    final long f;
    final long[] g;
    final JSONObject h;
    final RemoteMediaPlayer i;

    k0_2(RemoteMediaPlayer player, GoogleApiClient googleApiClient, MediaInfo mediaInfo, boolean z, long j, long[] jArr, JSONObject jSONObject) {
        super(player, googleApiClient);
        this.d = mediaInfo;
        this.e = z;
        this.f = j;
        this.g = jArr;
        this.h = jSONObject;
        this.i = player;
    }

    @Override
    protected final void zza(zzx castClient) {
        // The whole build-and-send holds the monitor returned by RemoteMediaPlayer.zzd, so it
        // cannot overlap other code that locks the same object; any exception escapes without a
        // catch.
        synchronized (RemoteMediaPlayer.zzd(this.i)) {
            zzar mediaClient = RemoteMediaPlayer.zzc(this.i);
            zzat request = a();
            MediaLoadRequestData.Builder builder = new MediaLoadRequestData.Builder();
            builder.setMediaInfo(this.d);
            builder.setAutoplay(this.e);
            builder.setCurrentTime(this.f);
            builder.setActiveTrackIds(this.g);
            builder.setCustomData(this.h);
            mediaClient.zzp(request, builder.build());
        }
    }
}
