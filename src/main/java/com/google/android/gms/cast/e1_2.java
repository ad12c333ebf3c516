/*
 * Request that calls zzV on the cast client, passing an empty string and itself as the arguments.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

final class e1_2 extends com.google.android.gms.cast.internal.zzae {
    e1_2(zzm outer, GoogleApiClient client) {
        super(client);
    }

    @Override
    public final void doExecute(Api.AnyClient client) throws RemoteException {
        this.zza((com.google.android.gms.cast.internal.zzx) client);
    }

    @Override
    public final void zza(com.google.android.gms.cast.internal.zzx castClient) throws RemoteException {
        try {
            castClient.zzV("", this);
        } catch (IllegalStateException e) {
            // An IllegalStateException from zzV is turned into zzc(2001) on this request rather
            // than thrown.
            this.zzc(2001);
        }

    }
}
