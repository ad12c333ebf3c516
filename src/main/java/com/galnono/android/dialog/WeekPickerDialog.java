/*
 * Standard dialog with two NumberPickers for a year and a week number, set from the constructor's
 * arguments and read back by the getters.
 */
package com.galnono.android.dialog;

import android.view.LayoutInflater;
import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import com.galnono.android.galnono.fvvideoplayer.R;

public class WeekPickerDialog extends StandardDialog {
    NumberPicker yearPicker;
    NumberPicker weekPicker;
    public WeekPickerDialog(Context context, String title, int year, int week, TaskContext uiCreator) {
        super(context, title, uiCreator);
        LayoutInflater themeLayoutInflater = ThemeLayoutInflater.from(context);
        View vBody = themeLayoutInflater.inflate(R.layout.week_picker_dialog, null);

        yearPicker = vBody.findViewById(R.id.year_spinner);
        // The year range is 1000 through 3000 and the week range is 1 through 52; setValue adjusts
        // an out-of-range value rather than rejecting it.
        yearPicker.setMaxValue(3000);
        yearPicker.setMinValue(1000);
        yearPicker.setValue(year);

        weekPicker = vBody.findViewById(R.id.week_spinner);
        weekPicker.setMinValue(1);
        weekPicker.setMaxValue(52);
        weekPicker.setValue(week);

        setBodyView(vBody);
    }

    public int getWeek() {
        return weekPicker.getValue();
    }

    public int getYear() {
        return yearPicker.getValue();
    }
}
