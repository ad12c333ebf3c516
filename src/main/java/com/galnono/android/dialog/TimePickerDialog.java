/*
 * Standard dialog whose body is a TimePicker set up from the constructor's hour, minute and
 * 24-hour flag, with getters that read the picker's current values.
 */
package com.galnono.android.dialog;

import android.view.LayoutInflater;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TimePicker;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import com.galnono.android.galnono.fvvideoplayer.R;

public class TimePickerDialog extends StandardDialog {
    TimePicker timePicker;
    public TimePickerDialog(Context context, String title, int hour, int minute, boolean is24Hour, TaskContext uiCreator) {
        super(context, title, uiCreator);
        LayoutInflater themeLayoutInflater = ThemeLayoutInflater.from(context);
        View vBody = themeLayoutInflater.inflate(R.layout.time_picker_dialog, null);
        timePicker = vBody.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(is24Hour);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        setBodyView(vBody);
    }


    public int getHour() {
        // getHour and getMinute exist from Android M onward; earlier versions use getCurrentHour
        // and getCurrentMinute, which return Integer and are unboxed here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return timePicker.getHour();
        } else {
            return timePicker.getCurrentHour();
        }
    }

    public int getMinute() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return timePicker.getMinute();
        } else {
            return timePicker.getCurrentMinute();
        }
    }

}
