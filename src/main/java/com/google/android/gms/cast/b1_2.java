/*
 * Launch request that passes the caller-supplied LaunchOptions unchanged, together with the
 * application id and this request, to zzM on the cast client.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

final class b1_2 extends h1_2 {
    final LaunchOptions b;
    final String a;

    b1_2(zzm outer, GoogleApiClient client, String applicationId, LaunchOptions options) {
        super(client);
        this.a = applicationId;
        this.b = options;
    }

    @Override
    public final void doExecute(Api.AnyClient client) throws RemoteException {
        zza((com.google.android.gms.cast.internal.zzx) client);
    }

    @Override
    public final void zza(com.google.android.gms.cast.internal.zzx castClient) throws RemoteException {
        try {
            castClient.zzM(this.a, this.b, this);
        } catch (IllegalStateException e) {
            // An IllegalStateException from zzM becomes zzc(2001) on this request rather than
            // escaping doExecute.
            this.zzc(2001);
        }

    }
}
