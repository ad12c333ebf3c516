/*
 * Applies a row tapped in the web night-mode choice dialog: converts the row position back to a
 * stored mode, then saves it to web_night_m and applies dark mode at once, or first asks for the
 * schedule for mode 3.
 */
package app.web;

import android.content.DialogInterface;

import com.galnono.android.AppSettings2;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.theme.nightmode.NightModeHelper;

import app.model.TaskContext;

class NightModeClickListener implements DialogInterface.OnClickListener {

    final WebPlugin plugin;
    final int currentIndex;
    final boolean shifted;
    final ChoiceDialog dialog;
    final TaskContext taskContext;

    NightModeClickListener(WebPlugin plugin, int currentIndex, boolean shifted, ChoiceDialog dialog, TaskContext taskContext) {
        this.plugin = plugin;
        this.currentIndex = currentIndex;
        this.shifted = shifted;
        this.dialog = dialog;
        this.taskContext = taskContext;
    }

    @Override
    public void onClick(DialogInterface di, int i) {
        // Tapping the row that is already checked returns before dismiss, so the dialog stays open
        // and nothing is written.
        if (i == currentIndex) {
            return;
        }
        // the list lacks the "system" option on old Android versions
        if (shifted) {
            // On the shortened list, row 2 (the schedule row) becomes mode 3 and row 0 becomes
            // mode 1.
            i++;
        }
        dialog.dismiss();
        // Mode 3 is stored only inside the picker's confirm callback, so cancelling the time
        // picker keeps the previous mode.
        if (i == 3) {
            plugin.showNightModeTimePicker(taskContext, () -> {
                AppSettings2.getInstance().setIntPref("web_night_m", 3);
                plugin.webWidget.setDarkMode(NightModeHelper.isNightModeOn());
            });
            return;
        }
        AppSettings2.getInstance().setIntPref("web_night_m", i);
        plugin.webWidget.setDarkMode(NightModeHelper.isNightModeOn());
    }
}
