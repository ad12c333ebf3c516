package com.galnono.android.dialog;

import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.IdRes;
import app.util2.LayoutIds;

public class DateTimePickerDialog extends StandardDialog {
    DatePicker datePicker;
    TimePicker timePicker;

    public DateTimePickerDialog(Context context, String title, int year, int month, int day, int hour, int minute, TaskContext uiCreator) {
        super(context, title, uiCreator);

        View v = ThemeLayoutInflater.from(context).inflate(LayoutIds.datetime_picker_dialog, null);
        datePicker = (DatePicker) v.findViewById(IdRes.date_picker);
        // month is 1..12 as in DatePickerDialog. DatePicker counts from 0.
        datePicker.updateDate(year, month - 1, day);
        timePicker = (TimePicker) v.findViewById(IdRes.time_picker);
        // setHour takes a 0..23 hour whether or not the picker shows 24-hour format.
        timePicker.setHour(hour);
        timePicker.setMinute(minute);
        setBodyView(v);
    }

    public int getDay() {
        return datePicker.getDayOfMonth();
    }

    public int getMonth() {
        // Returned as 1..12, matching the constructor's month argument.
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
