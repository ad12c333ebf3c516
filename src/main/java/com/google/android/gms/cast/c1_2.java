/*
 * Join request that sends the application id and session id to zzL on the cast client, with this
 * request as the last argument.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

final class c1_2 extends h1_2 {
    final String a;
    final String b;

    c1_2(zzm outer, GoogleApiClient client, String applicationId, String sessionId, zzbs joinOptions) {
        super(client);
        this.a = applicationId;
        this.b = sessionId;
    }

    @Override
    public final void doExecute(Api.AnyClient client) throws RemoteException {
        this.zza((com.google.android.gms.cast.internal.zzx) client);
    }

    @Override
    public final void zza(com.google.android.gms.cast.internal.zzx castClient) throws RemoteException {
        try {
            // The third argument is passed as null.
            castClient.zzL(this.a, this.b, null, this);
        } catch (IllegalStateException e) {
            // An IllegalStateException is reported through zzc(2001) instead of being thrown.
            this.zzc(2001);
        }

    }
}
