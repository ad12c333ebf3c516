/*
 * Sends a session-id request through the cast client: doExecute casts the API client to zzx and
 * hands it to zza, which passes this object along as the holder of the result.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;
import android.text.TextUtils;

import com.google.android.gms.cast.internal.zzx;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

final class f1_2 extends com.google.android.gms.cast.internal.zzae {
    final String a;

    f1_2(zzm outer, GoogleApiClient googleApiClient, String str) {
        super(googleApiClient);
        this.a = str;
    }

    @Override
    public final void doExecute(Api.AnyClient anyClient) throws RemoteException {
        zza((zzx) anyClient);
    }

    @Override
    public final void zza(zzx castClient) throws RemoteException {
        String str = this.a;
        // TextUtils.isEmpty is true for both null and "", so either one sets status 2001 and
        // returns without calling the client.
        if (TextUtils.isEmpty(str)) {
            setResult(new Status(2001, "IllegalArgument: sessionId cannot be null or empty", null));
            return;
        }
        try {
            castClient.zzV(str, this);
        } catch (IllegalStateException e) {
            zzc(2001);
        }
    }
}
