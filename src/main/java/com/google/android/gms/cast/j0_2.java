/*
 * Moves queue entry d to index e. zza looks up d's current index, then either completes at once
 * with a v0_2 result or sends zzz with d and the id of the item to insert before. Status 0 ends
 * the request when d is not found or already sits at e. Status 2001 ends it for a negative e or a
 * missing MediaStatus.
 */
package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzx;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import java.util.Locale;

import org.json.JSONObject;

final class j0_2 extends w0_2 {
    final int d;
    final int e;
    final JSONObject f;
    final RemoteMediaPlayer g;

    j0_2(RemoteMediaPlayer player, GoogleApiClient googleApiClient, int i, int i2, JSONObject jSONObject) {
        super(player, googleApiClient);
        this.d = i;
        this.e = i2;
        this.f = jSONObject;
        this.g = player;
    }

    @Override
    protected final void zza(zzx castClient) {
        try {
            int currentIndex = RemoteMediaPlayer.zza(this.g, this.d);
            if (currentIndex == -1) {
                setResult(new v0_2(this, new Status(0)));
            } else if (this.e < 0) {
                setResult(new v0_2(this, new Status(2001, String.format(Locale.ROOT, "Invalid request: Invalid newIndex %d.", Integer.valueOf(this.e)))));
            } else if (currentIndex == this.e) {
                setResult(new v0_2(this, new Status(0)));
            } else {
                MediaStatus mediaStatus = this.g.getMediaStatus();
                if (mediaStatus == null) {
                    setResult(new v0_2(this, new Status(2001, String.format(Locale.ROOT, "Invalid request: Invalid MediaStatus"))));
                    return;
                }
                // Moving forward inserts before the item after the target position.
                MediaQueueItem queueItem = mediaStatus.getQueueItem(this.e > currentIndex ? this.e + 1 : this.e);
                // A null queue item gives a before-id of 0. Example: from index 2 to 4 looks up
                // index 5; from 4 to 2 looks up index 2, so d lands before the item now at 2.
                int beforeItemId = queueItem != null ? queueItem.getItemId() : 0;
                RemoteMediaPlayer.zzc(this.g).zzz(a(), new int[]{this.d}, beforeItemId, this.f);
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
