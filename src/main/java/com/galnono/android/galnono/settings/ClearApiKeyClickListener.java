/*
 * Clears the stored API key of one AI engine row after the user confirms deletion, resets that
 * backend's model, closes the key dialog and redraws the engine list.
 */
package com.galnono.android.galnono.settings;

import android.view.View;

import com.galnono.android.dialog.EditTextDialog;

class ClearApiKeyClickListener implements View.OnClickListener {

    final FooSettingAI settings;
    final FooSettingAI.AiEngineItem item;
    final EditTextDialog dialog;

    @Override
    public void onClick(View v) {
        item.setApiKey(null);
        // The model is reset to whatever getName returns for the same backend.
        FooSettingAI.AiEngineItem.getBackend(item).setModel(FooSettingAI.AiEngineItem.getBackend(item).getName());
        dialog.dismiss();
        FooSettingAI.getListView(settings).getAdapter().notifyDataSetChanged();
    }

    ClearApiKeyClickListener(FooSettingAI settings, FooSettingAI.AiEngineItem item, EditTextDialog dialog) {
        this.settings = settings;
        this.item = item;
        this.dialog = dialog;
    }
}
