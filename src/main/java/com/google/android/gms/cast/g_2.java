/*
 * Base for display callbacks that makes zzb, zzc, zze and zzf throw UnsupportedOperationException,
 * so a subclass must override each callback it expects to receive. The constructor ignores its
 * argument.
 */
package com.google.android.gms.cast;

import android.view.Surface;

import com.google.android.gms.internal.cast.zzej;

abstract class g_2 extends zzej {
    g_2(zzae accessMarker) {
    }

    @Override
    public void zzb(int i, int i2, Surface surface) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void zzc() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void zze(boolean z) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void zzf() {
        throw new UnsupportedOperationException();
    }
}
