/*
 * Opens a feature by key, compared without regard to case. "showversion" shows the version,
 * "AI_VOICE" runs action item 54 and "AI_CHAT" posts the chat panel to the main handler. Any other
 * key opens the main UI with the key and startByActivity in its argument map.
 */
package com.galnono.android.galnono;

import app.util2.TypedMap;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.ai.chat.ChatPanel;

class OpenPluginTask implements Runnable {

    final MainUiStub stub;
    final String pluginKey;
    final boolean startByActivity;

    OpenPluginTask(MainUiStub stub, String pluginKey, boolean startByActivity) {
        this.stub = stub;
        this.pluginKey = pluginKey;
        this.startByActivity = startByActivity;
    }

    @Override
    public void run() {
        if ("showversion".equalsIgnoreCase(pluginKey)) {
            stub.mainService.showVersion();
            return;
        }

        if ("AI_VOICE".equalsIgnoreCase(pluginKey)) {
            try {
                FVMainUIService.getInstance().executeActionItem(54, null, null, null);

            } catch (Exception ignored) {
            }
        } else if ("AI_CHAT".equalsIgnoreCase(pluginKey)) {
            try {
                // ChatPanel.show runs later on the main handler, so this try does not catch its
                // exceptions.
                FooApp.mainHandler.post(() -> ChatPanel.show(false));
            } catch (Exception ignored) {
            }
        } else {
            TypedMap pluginArgs = new TypedMap();
            // Only "luckyset" adds luckyType 0. A null pluginKey passes the three checks above and
            // throws at this call.
            if (pluginKey.equalsIgnoreCase("luckyset")) {
                pluginArgs.putValue("luckyType", 0);
            }
            pluginArgs.putValue("startByActivity", startByActivity);
            pluginArgs.putValue("pluginKey", pluginKey);

            stub.mainService.switchToMain(false, true, pluginArgs);
        }
    }
}
