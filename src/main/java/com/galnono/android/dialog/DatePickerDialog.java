/*
 * A dialog wrapping a DatePicker that takes and returns 1-based months, converting to and from the
 * widget's 0-based months.
 */
package com.galnono.android.dialog;

import android.content.Context;
import android.view.View;
import android.widget.DatePicker;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import com.galnono.android.galnono.fvvideoplayer.R;

public class DatePickerDialog extends StandardDialog {
    DatePicker datePicker;

    public DatePickerDialog(Context context, String title, int year, int month, int day, TaskContext uiCreator) {
        super(context, title, uiCreator);

        View v = ThemeLayoutInflater.from(context).inflate(R.layout.date_picker_dialog, null);
        datePicker = (DatePicker) v.findViewById(R.id.datePicker);
        // The widget counts months from 0, so month 3 is passed as 2; getMonth adds the one back.
        datePicker.updateDate(year, month - 1, day);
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
}
