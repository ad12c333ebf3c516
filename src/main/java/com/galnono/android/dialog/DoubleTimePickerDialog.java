/*
 * A dialog showing a start time and a stop time as two choice rows. Tapping a row opens a
 * TimePickerDialog seeded with that row's hour and minute. Confirming copies the chosen time into
 * the fields and refreshes the row's text. The four fields hold the latest confirmed values, which
 * the getters return. is24Hour chooses between 24-hour text and a 12-hour form with AM/PM.
 */
package com.galnono.android.dialog;

import android.content.Context;
import android.view.View;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.DateUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import com.galnono.android.dialog.input.FVChoiceInput;
import com.galnono.android.galnono.fvvideoplayer.R;

public class DoubleTimePickerDialog extends StandardDialog {
    private FVChoiceInput startInput;
    private FVChoiceInput stopInput;

    /**
     * Seeded from the constructor and overwritten each time a child picker is confirmed.
     */
    int startHour;
    int startMinute;
    int stopHour;
    int stopMinute;
    boolean is24Hour;

    public DoubleTimePickerDialog(Context context, String title, int startHour, int startMinute, int stopHour, int stopMinute, boolean is24Hour, TaskContext uiCreator) {
        super(context, title, uiCreator);
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.stopHour = stopHour;
        this.stopMinute = stopMinute;
        this.is24Hour = is24Hour;

        View v = ThemeLayoutInflater.from(context).inflate(R.layout.double_time_picker_dialog, null);
        startInput = (FVChoiceInput) v.findViewById(R.id.v_start_time);

        startInput.setOnChoiceClickListener(new FVChoiceInput.ChoiceClickListener() {
            @Override
            public boolean interceptClick() {
                // A new child dialog is built on each tap, seeded with the last confirmed start
                // time, so cancelling leaves the fields unchanged.
                TimePickerDialog d = new TimePickerDialog(context, ResourceUtil.getString(StringResources.game_play_start), DoubleTimePickerDialog.this.startHour, DoubleTimePickerDialog.this.startMinute, is24Hour, DoubleTimePickerDialog.this.uiCreator);
                d.setDefaultNegativeButton();
                d.setPositiveButton(ResourceUtil.getString(StringResources.button_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The hour and minute are read from d after dismiss; the fields change
                        // only on confirm.
                        d.dismiss();
                        DoubleTimePickerDialog.this.startHour = d.getHour();
                        DoubleTimePickerDialog.this.startMinute = d.getMinute();
                        updateStartText();

                    }
                });
                d.show();
                return true;
            }
        });
        stopInput = (FVChoiceInput) v.findViewById(R.id.v_stop_time);
        stopInput.setOnChoiceClickListener(new FVChoiceInput.ChoiceClickListener() {
            @Override
            public boolean interceptClick() {
                TimePickerDialog d = new TimePickerDialog(context, ResourceUtil.getString(StringResources.action_stop), DoubleTimePickerDialog.this.stopHour, DoubleTimePickerDialog.this.stopMinute, is24Hour, DoubleTimePickerDialog.this.uiCreator);
                d.setDefaultNegativeButton();
                d.setPositiveButton(ResourceUtil.getString(StringResources.button_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                        DoubleTimePickerDialog.this.stopHour = d.getHour();
                        DoubleTimePickerDialog.this.stopMinute = d.getMinute();
                        updateStopText();

                    }
                });
                d.show();
                return true;
            }
        });
        // Fills both rows from the constructor values before the view is attached.
        updateStartText();
        updateStopText();
        setBodyView(v);
    }

    private void updateStartText() {
        if (is24Hour) {
            startInput.setValueText(DateUtils.formatTime(this.startHour, this.startMinute));
        } else {
            // 12-hour form: 15:05 becomes formatTime(3, 5) + " PM"; hour 12 stays 12 with PM; hour
            // 0 stays 0 with AM.
            startInput.setValueText(DateUtils.formatTime(
                    startHour > 12 ? startHour - 12 : startHour,
                    startMinute) + (startHour < 12 ? " AM" : " PM"));
        }
    }

    private void updateStopText() {
        if (is24Hour) {
            stopInput.setValueText(DateUtils.formatTime(this.stopHour, this.stopMinute));
        } else {
            // Same 12-hour conversion as updateStartText, applied to the stop time.
            stopInput.setValueText(DateUtils.formatTime(
                    stopHour > 12 ? stopHour - 12 : stopHour,
                    stopMinute) + (stopHour < 12 ? " AM" : " PM"));
        }
    }

    public int getStartHour() {
        return startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public int getStopHour() {
        return stopHour;
    }

    public int getStopMinute() {
        return stopMinute;
    }
}
