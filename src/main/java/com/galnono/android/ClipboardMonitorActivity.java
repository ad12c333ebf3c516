package com.galnono.android;

import android.content.Intent;

public class ClipboardMonitorActivity extends ShadowActivity {
    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent must be stored first so handleIntent reads it rather than the one that
        // created the activity.
        setIntent(intent);
        handleIntent();
    }
}
