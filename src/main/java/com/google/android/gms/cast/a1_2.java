/*
 * Launch request for one application id. When run against the cast client, it builds LaunchOptions
 * with relaunch-if-running turned off, then passes those options, the id and itself to zzM.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

final class a1_2 extends h1_2 {
    final String a;

    a1_2(zzm outer, GoogleApiClient client, String applicationId) {
        super(client);
        this.a = applicationId;
    }

    @Override
    public final void doExecute(Api.AnyClient client) throws RemoteException {
        // Casts the client to zzx, and the cast throws ClassCastException for any other client
        // type.
        zza((com.google.android.gms.cast.internal.zzx) client);
    }

    @Override
    public final void zza(com.google.android.gms.cast.internal.zzx castClient) throws RemoteException {
        try {
            String applicationId = this.a;
            LaunchOptions options = new LaunchOptions();
            options.setRelaunchIfRunning(false);
            castClient.zzM(applicationId, options, this);
        } catch (IllegalStateException e) {
            // An IllegalStateException from zzM becomes a zzc(2001) call on this request instead
            // of propagating.
            this.zzc(2001);
        }

    }
}
