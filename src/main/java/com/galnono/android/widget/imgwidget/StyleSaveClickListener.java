/*
 * Save button of the style dialog: it dismisses the dialog, then asks the module's editor for save
 * settings with the chosen style id, passing a StyleSaveRunnable as the follow-up.
 */
package com.galnono.android.widget.imgwidget;

import android.view.View;

import com.galnono.android.dialog.MessageDialog;

class StyleSaveClickListener implements View.OnClickListener {

    final FVImageEditStyleModule module;
    final MessageDialog dialog;
    final int styleId;
    final Runnable onDone;
    StyleSaveClickListener(FVImageEditStyleModule module, MessageDialog dialog, int styleId, Runnable onDone) {
        this.module = module;
        this.dialog = dialog;
        this.styleId = styleId;
        this.onDone = onDone;
    }
    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
        this.module.editor.showSaveSettings(this.styleId, new StyleSaveRunnable(this));
    }
}
