/*
 * Confirm handler of the time dialog: it copies the dialog's fields into a RepeatingTimeTrigger,
 * then adds or refreshes that trigger through ConfirmRunnable. If exact timing is asked for on
 * Android 12 or later and the exact-alarm permission is missing, a notice is shown instead and the
 * trigger is not handed to the dialog.
 */
package app.picker2;

import app.util2.AndroidVersion;
import android.app.AlarmManager;
import android.os.Build;
import android.view.View;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.DateTimeDialog;
import com.galnono.android.dialog.MessageDialog;

import app.schedule.RepeatingTimeTrigger;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import workflow3.DateItem;
import workflow3.LongValue;

class ConfirmClickListener implements View.OnClickListener {
    final WfConditionDialog dialog;
    final RepeatingTimeTrigger trigger;
    final DateTimeDialog dateDialog;

    ConfirmClickListener(WfConditionDialog dialog, RepeatingTimeTrigger trigger, DateTimeDialog dateDialog) {
        this.dialog = dialog;
        this.trigger = trigger;
        this.dateDialog = dateDialog;
    }

    @Override
    public void onClick(View v) {
        // A null trigger means the dialog was opened for a new condition. Otherwise the existing
        // trigger is edited in place, so its fields change here, before the check below.
        RepeatingTimeTrigger t = this.trigger == null ? new RepeatingTimeTrigger(null) : this.trigger;
        t.repeatMode = this.dateDialog.repeatMode;
        t.repeatDays = this.dateDialog.weekDays;
        // Repeat mode 5 stores a delay in seconds as a LongValue; any other mode stores the picked
        // calendar fields as a DateItem, matching how showConditionDialog reads them back.
        if (t.repeatMode == 5) {
            t.timeSpec = new LongValue(this.dateDialog.delaySeconds);
        } else {
            DateItem dateItem = new DateItem();
            dateItem.year = this.dateDialog.year;
            dateItem.month = this.dateDialog.month;
            dateItem.day = this.dateDialog.day;
            dateItem.hour = this.dateDialog.hour;
            dateItem.minute = this.dateDialog.minute;
            t.timeSpec = dateItem;
        }

        ConfirmRunnable confirmRunnable = new ConfirmRunnable(this, t);
        t.preciseTiming = !this.dateDialog.allowDelay;
        //如果是精准时间提醒且api>=31且未开启闹钟权限，提示开启权限
        if (!this.dateDialog.allowDelay && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S && !((AlarmManager) FooApp.context.getSystemService("alarm")).canScheduleExactAlarms()) {
            MessageDialog alarmPermissionDlg = new MessageDialog(FooApp.context, ResourceUtil.getString(StringResources.task_add_power_whitelist_msg), this.dialog.uiCreator);
            alarmPermissionDlg.setPositiveButton(StringResources.button_confirm, new AlarmPermissionClickListener(this, alarmPermissionDlg));
            alarmPermissionDlg.show();
            return;
        }
        confirmRunnable.run();
    }
}
