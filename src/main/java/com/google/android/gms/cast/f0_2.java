/*
 * Adapts the zzao callback interface to one RemoteMediaPlayer. Four callbacks (zzc, zzd, zzk and
 * zzm) forward to matching static hooks on RemoteMediaPlayer and pass the player given at
 * construction. The rest have empty bodies and drop their arguments.
 */
package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzao;

import java.util.List;

final class f0_2 implements zzao {
    /**
     * The player that each forwarding callback passes on; set once in the constructor.
     */
    final RemoteMediaPlayer a;

    f0_2(RemoteMediaPlayer player) {
        this.a = player;
    }

    @Override
    public final void zza() {
    }

    @Override
    public final void zzb(MediaError mediaError) {
    }

    @Override
    public final void zzc() {
        RemoteMediaPlayer.zze(this.a);
    }

    @Override
    public final void zzd() {
        RemoteMediaPlayer.zzf(this.a);
    }

    @Override
    public final void zze(int[] iArr) {
    }

    @Override
    public final void zzf(int[] iArr, int i) {
    }

    @Override
    public final void zzg(MediaQueueItem[] mediaQueueItemArr) {
    }

    @Override
    public final void zzh(int[] iArr) {
    }

    @Override
    public final void zzi(List list, List list2, int i) {
    }

    @Override
    public final void zzj(int[] iArr) {
    }

    @Override
    public final void zzk() {
        RemoteMediaPlayer.zzg(this.a);
    }

    @Override
    public final void zzl() {
    }

    @Override
    public final void zzm() {
        RemoteMediaPlayer.zzh(this.a);
    }
}
