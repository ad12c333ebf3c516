/*
 * Opens a dialog for adding a custom font when the font choice dialog's title action is pressed.
 * Its confirm button goes to ConfirmFontClickListener, which uses the font list and choice dialog
 * kept here.
 */
package com.galnono.android.widget.imgwidget;

import android.view.View;

import app.model.FloatWindowManager;
import app.util2.ResourceUtil;
import app.util2.StringResources;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.AddFontDialog;
import com.galnono.android.dialog.ChoiceDialog;

import java.util.List;

class AddFontClickListener implements View.OnClickListener {
    final FVImageEditTextModule owner;
    /**
     * This is the same list the choice dialog displays, so appending a name here and re-setting
     * the items shows the new font.
     */
    final List fonts;
    final ChoiceDialog dialog;
    AddFontClickListener(FVImageEditTextModule module, List list, ChoiceDialog d) {
        owner = module;
        fonts = list;
        dialog = d;
    }

    @Override
    public void onClick(View v) {
        final AddFontDialog dialog1 = new AddFontDialog(FooApp.context, ResourceUtil.getString(StringResources.action_choose)
                + " " + ResourceUtil.getString(StringResources.font), FloatWindowManager.getUICreatorOf(owner));
        dialog1.setDefaultNegativeButton();
        dialog1.setPositiveButton(StringResources.button_confirm, new ConfirmFontClickListener(this, dialog1));
        dialog1.show();
    }
}
