/*
 * Receives web-search intents and either forwards them to the file activity or turns the query
 * into a search on the main UI service, then closes itself.
 */
package com.galnono.android.galnono;

import android.content.Intent;

import com.galnono.android.FooApp;

import app.capture.CandidateData;
import app.search3.SearchManager;

public class FooWebSearchActivity extends FloatingPermissionActivity {
    /**
     * Acts only on WEB_SEARCH intents that carry a non-null query extra, and only while the main
     * UI service instance exists; otherwise the intent is dropped. The query is searched with the
     * default engine.
     */
    public static void dispatchQuery(Intent intent) {
        if ("android.intent.action.WEB_SEARCH".equals(intent.getAction())) {
            String stringExtra = intent.getStringExtra("query");
            if (stringExtra != null && FVMainUIService.getInstance() != null) {
                FVMainUIService.getInstance().searchContent(new CandidateData(stringExtra), SearchManager.getInstance().getDefaultEngine());
            }
        }
    }

    void onReady() {
        if (FooApp.isFvFile) {
            try {
                Intent intent = getIntent();
                // Reuses the incoming intent, so its query extras reach FVFileActivity together
                // with start_from.
                intent.setClass(FooApp.context, FVFileActivity.class);
                // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("start_from", "web_search");
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            dispatchQuery(getIntent());
        }
        // finish runs on both branches, including when starting the activity throws.
        finish();
    }
}
