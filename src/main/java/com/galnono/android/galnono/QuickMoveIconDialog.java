/*
 * Builds a dialog whose title is the gesture title, a space and a question-mark string. The body
 * has a switch row bound to the "quickMoveIcon" preference, which defaults to true, and a "don't
 * show again" checkbox. Clicking the row flips its check state, and the checked-change listener is
 * what writes the preference. The checkbox writes the inverse of its value to "quickMoveHintDlg"
 * and enables or grays out the inherited cancel button to match.
 */
package com.galnono.android.galnono;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.CompoundButton;

import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.dialog.input.FVCheckboxInput;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.FooApp;
import com.galnono.android.AppSettings2;
import com.galnono.android.widget.FVPrefItem;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;

import callback.DataChangedListener;

public class QuickMoveIconDialog extends StandardDialog {

    public QuickMoveIconDialog(Context context, TaskContext owner) {
        super(context, ResourceUtil.getString(R.string.setting_quick_move_icon_gesture_title) + " " + ResourceUtil.getString(R.string.mark_question),
                owner);
        final View view = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.quick_move_icon_dlg, null);
        setBodyView(view);

        final FVPrefItem quickMoveItem = (FVPrefItem) view.findViewById(R.id.v_enable_main_icon_quick_move);
        quickMoveItem.removeLeftPadding();
        // The initial state is read once when the dialog is built, so a change made elsewhere
        // while it is open is not reflected.
        quickMoveItem.setChecked(AppSettings2.getInstance().getBoolean("quickMoveIcon", true));
        quickMoveItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                AppSettings2.getInstance().setBooleanPref("quickMoveIcon", checked);
            }
        });
        quickMoveItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click only toggles the visible state; persistence is left to the
                // checked-change listener registered above.
                boolean checked = quickMoveItem.isChecked();
                checked = !checked;
                quickMoveItem.setChecked(checked);
            }
        });

        // Setup the checkbox
        final FVCheckboxInput checkbox = (FVCheckboxInput) view.findViewById(R.id.v_show_again);
        // The checkbox always starts unchecked, and "quickMoveHintDlg" is not written until the
        // user toggles it.
        checkbox.setChecked(false);
        checkbox.setOnCheckListener(new DataChangedListener() {
            @Override
            public void onDataChanged(Object key, Object preValue, Object newValue) {
                // For example, ticking the box gives dontShowAgain true. That stores false under
                // "quickMoveHintDlg", disables the cancel button and turns its text gray.
                // Unticking reverses all three.
                boolean dontShowAgain = (Boolean) newValue;
                AppSettings2.getInstance().setBooleanPref("quickMoveHintDlg", !dontShowAgain);
                tvCancel.setEnabled(!dontShowAgain);
                tvCancel.setTextColor(dontShowAgain ? Color.GRAY : Color.BLACK);
            }
        });
    }

}
