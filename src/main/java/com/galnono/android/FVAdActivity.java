package com.galnono.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import galnono.ads.AdGate;

/**
 * Started from the application context to show one pending ad or run one pending action, then
 * moves its task to the back.
 */
public class FVAdActivity extends Activity {
    /**
     * Only one ad can be pending; a second start before onStart replaces the first.
     */
    private static AdParams pendingAd;
    private static Runnable pendingAction;

    private static class AdParams {
        ViewGroup container;
        int adType;
        int place;
        boolean byManual;

        public AdParams(ViewGroup adContainer, int type, int position, boolean byManual) {
            container = adContainer;
            adType = type;
            place = position;
            this.byManual = byManual;
        }
    }

    public static void start(ViewGroup adContainer, int type, int position, boolean byManual) {
        pendingAd = new AdParams(adContainer, type, position, byManual);
        Intent intent = new Intent(FooApp.context, FVAdActivity.class);
        // NEW_TASK is required because the application context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        FooApp.context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void  onDestroy() {
        FooApp.adActivity = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        FooApp.adActivity = this;
        // With nothing pending, the activity finishes at once.
        if (pendingAd == null && pendingAction == null) {
            FooApp.adActivity = null;
            finish();
            return;
        }

        // A pending ad takes precedence; a pending action waits for a later onStart.
        if (pendingAd == null) {
            if (pendingAction != null) {
                pendingAction.run();
                pendingAction = null;
            }
        } else {
            AdGate adGate = FooApp.adGate;
            if (adGate != null)
                adGate.showAdInGroup(pendingAd.container, pendingAd.adType, pendingAd.place, false);
            pendingAd = null;
        }
        moveTaskToBack(true);
    }
}
