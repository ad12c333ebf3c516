/*
 * Handles the add-font dialog's confirm button. On valid input it stores the name and path as a
 * custom font setting, appends the name to the parent's font list, and re-sets the choice dialog's
 * items while keeping the current selection.
 */
package com.galnono.android.widget.imgwidget;

import android.view.View;

import com.galnono.android.AppSettings2;
import com.galnono.android.dialog.AddFontDialog;

class ConfirmFontClickListener implements View.OnClickListener {
    final AddFontDialog addDialog;
    final AddFontClickListener parent;
    ConfirmFontClickListener(AddFontClickListener addFontClickListener, AddFontDialog dialog) {
        parent = addFontClickListener;
        addDialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // On invalid input it returns before dismiss, so the dialog stays open.
        if (!addDialog.validInput()) {
            return;
        }
        addDialog.dismiss();
        String fontName = addDialog.getFontName();
        String fontPath = addDialog.getFontPath();
        AppSettings2.init();
        AppSettings2.addCustomFont(fontName, fontPath);
        parent.fonts.add(fontName);
        // The new name is appended at the end, so the current choice index still points at the
        // same entry.
        parent.dialog.setSingleChoiceItems(parent.fonts, parent.dialog.getCurrentChoice(), null);
    }
}
