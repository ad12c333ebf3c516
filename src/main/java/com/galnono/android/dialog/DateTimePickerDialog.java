/*
 * A dialog pairing a DatePicker with a TimePicker. Both are seeded from the constructor arguments
 * and read back through getters, with months converted between 1-based and the widget's 0-based
 * form.
 */
package com.galnono.android.dialog;

import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import com.galnono.android.galnono.fvvideoplayer.R;

public class DateTimePickerDialog extends StandardDialog {
    DatePicker datePicker;
    TimePicker timePicker;

    public DateTimePickerDialog(Context context, String title, int year, int month, int day, int hour, int minute, TaskContext uiCreator) {
        super(context, title, uiCreator);

        View v = ThemeLayoutInflater.from(context).inflate(R.layout.datetime_picker_dialog, null);
        datePicker = (DatePicker) v.findViewById(R.id.date_picker);
        // Callers use 1-based months; the widget uses 0-based ones, so month 12 is passed as 11.
        datePicker.updateDate(year, month - 1, day);
        timePicker = (TimePicker) v.findViewById(R.id.time_picker);
        // The hour goes straight to setHour, which uses the 0–23 range.
        timePicker.setHour(hour);
        timePicker.setMinute(minute);
        setBodyView(v);
    }

    public int getDay() {
        return datePicker.getDayOfMonth();
    }

    public int getMonth() {
        return datePicker.getMonth()+1;
    }

    public int getYear() {
        return datePicker.getYear();
    }

    public int getHour() {
        return timePicker.getHour();
    }

    public int getMinute() {
        return timePicker.getMinute();
    }
}
