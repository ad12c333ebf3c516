/*
 * Collects a date, a time, a repeat rule and an allow-delay flag, keeping each in a public field
 * that callers read after the dialog closes. init fills the fields from the current clock, writes
 * them into three choice inputs and a checkbox, and attaches listeners; each picker or sub-dialog
 * writes its result back into the fields and then updates the shown text. mapRepeatIndex
 * translates positions in the repeat list into stored repeat modes, and refreshViews does the
 * reverse when a caller has set the fields directly. Some modes open a week-day picker or a
 * seconds input and turn off editing of the date or time.
 */
package com.galnono.android.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.galnono.android.dialog.input.FVCheckboxInput;
import com.galnono.android.dialog.input.FVChoiceInput;

import com.galnono.android.FooApp;

import callback.ChoicesChangeListener;
import callback.DataChangedListener;

import app.model.FloatWindowManager;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ResourceIds2;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class DateTimeDialog extends StandardDialog {
    public int year;
    /**
     * 1-based, so January is 1.
     */
    public int month;
    public int day;
    public int hour;
    public int minute;
    /**
     * Interval in seconds for the fixed-interval mode; the default 3600 is one hour.
     */
    public int delaySeconds = 60 * 60;
    /**
     * Holds the stored mode, not the list position; mapRepeatIndex does the translation, e.g. list
     * position 1 is mode 6.
     */
    public int repeatMode = 0;
    public boolean allowDelay = true;
    /**
     * Seven flags; index 0 pairs with the last name in the week_days array, and index i from 1 to
     * 6 pairs with name i - 1.
     */
    public boolean[] weekDays = new boolean[7];

    FVChoiceInput dateInput;
    FVChoiceInput timeInput;
    FVChoiceInput repeatInput;
    FVCheckboxInput allowDelayInput;

    public DateTimeDialog(Context context, String title, TaskContext uiCreator, boolean showRepeat, boolean showAllowDelay) {
        // An empty title falls back to the date string, a slash and the time string.
        super(context, AndroidUtils.isEmpty(title) ? ResourceUtil.getString(StringResources.date) + "/" + ResourceUtil.getString(StringResources.time) : title, uiCreator);
        // init must run before the visibility calls, since it assigns repeatInput and
        // allowDelayInput.
        init(context);
        repeatInput.setVisibility(showRepeat ? View.VISIBLE : View.GONE);
        allowDelayInput.setVisibility(showAllowDelay ? View.VISIBLE : View.GONE);
    }

    private void init(Context context) {
        View view = ThemeLayoutInflater.from(context).inflate(R.layout.choose_date_time, null);
        setBodyView(view, (int) ResourceUtil.getDimension2(R.dimen.dialog_left_right_padding), (int) ResourceUtil.getDimension2(R.dimen.dialog_left_right_padding));

        Calendar c = new GregorianCalendar();
        year = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so one is added; every month this class shows or passes on
        // is 1-based.
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);

        timeInput = dialogView.findViewById(R.id.choose_date_time_time);
        // Zero-padded 24-hour form, e.g. hour 9 and minute 5 become "09:05".
        timeInput.setValueText(String.format("%02d:%02d", hour, minute));

        dateInput = dialogView.findViewById(R.id.choose_date_time_date);
        // Year padded to four digits and month and day to two, e.g. month 3 and day 4 show as 03
        // and 04.
        dateInput.setValueText(String.format("%04d/%02d/%02d", year, month, day));

        repeatInput = dialogView.findViewById(R.id.choose_date_time_repeat);

        allowDelayInput = dialogView.findViewById(R.id.choose_date_time_allow_delay);

        timeInput.setOnChoiceClickListener(new FVChoiceInput.ChoiceClickListener() {
            @Override
            public boolean interceptClick() {
                // The picker opens at the current fields in 24-hour mode; the fields change only
                // on confirm, so cancelling keeps the old time.
                final TimePickerDialog timeDialog = new TimePickerDialog(FooApp.context, null, DateTimeDialog.this.hour, DateTimeDialog.this.minute, true, FloatWindowManager.getUICreatorOf(timeInput));
                timeDialog.setDefaultNegativeButton();
                timeDialog.setPositiveButton(StringResources.button_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hour = timeDialog.getHour();
                        minute = timeDialog.getMinute();
                        timeInput.setValueText(String.format("%02d:%02d", hour, minute));
                        timeDialog.dismiss();
                    }
                });
                timeDialog.setTitleVisibility(View.GONE);
                timeDialog.setSmallBottomBtnStyle();
                timeDialog.show();
                return true;
            }
        });

        dateInput.setOnChoiceClickListener(new FVChoiceInput.ChoiceClickListener() {
            @Override
            public boolean interceptClick() {
                // Opened at the current date fields; nothing is written back unless confirm is
                // pressed.
                final DatePickerDialog dateDialog = new DatePickerDialog(FooApp.context, null, DateTimeDialog.this.year, DateTimeDialog.this.month, DateTimeDialog.this.day, FloatWindowManager.getUICreatorOf(timeInput));
                dateDialog.setDefaultNegativeButton();
                dateDialog.setPositiveButton(StringResources.button_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        year = dateDialog.getYear();
                        month = dateDialog.getMonth();
                        day = dateDialog.getDay();
                        dateInput.setValueText(String.format("%04d/%02d/%02d", year, month, day));
                        dateDialog.dismiss();
                    }
                });
                dateDialog.setTitleVisibility(View.GONE);
                dateDialog.setSmallBottomBtnStyle();
                dateDialog.show();
                return true;
            }
        });

        // Display order of the repeat choices; mapRepeatIndex turns each position into the mode
        // kept in repeatMode, so reordering this list also means changing that method and the
        // cases in refreshViews.
        List items = new ArrayList();
        items.add(ResourceUtil.getString(StringResources.action_none));
        items.add(ResourceUtil.getString(StringResources.every) + " " + ResourceUtil.getString(StringResources.hour));
        items.add(ResourceUtil.getString(StringResources.every) + " " + ResourceUtil.getString(StringResources.day));
        items.add(ResourceUtil.getString(StringResources.week_day));
        items.add(ResourceUtil.getString(StringResources.every) + " " + ResourceUtil.getString(StringResources.month));
        items.add(ResourceUtil.getString(StringResources.every) + " " + ResourceUtil.getString(StringResources.year));
        items.add(ResourceUtil.getString(StringResources.every) + " " + ResourceUtil.getString(StringResources.fixed_time));

        // -1 starts with no item selected; the shown text is set separately below.
        repeatInput.setChoices(items, -1);
        repeatInput.setChoicesChangeListener(repeatListener);

        repeatInput.setValueText(ResourceUtil.getString(StringResources.action_none));

        allowDelayInput.setChecked(allowDelay);
        allowDelayInput.setOnCheckListener(new DataChangedListener() {
            @Override
            public void onDataChanged(Object source, Object oldValue, Object newData) {
                // Follows the checkbox directly, so the field holds the user's latest choice
                // without any confirm step.
                allowDelay = (Boolean) newData;
            }
        });

    }

    /**
     * Joins the names of checked days with commas in the array's order, adding the index-0 day
     * last, and returns the generic week-day label when none is checked. For example, with
     * weekDays[1] and weekDays[0] set, the result is days[0] then days[6]. Requires the array to
     * hold seven names.
     */
    private String weekDaysText() {
        StringBuilder sb = new StringBuilder();
        String[] days = FooApp.context.getResources().getStringArray(ResourceIds2.week_days);

        for (int i = 1; i < days.length; i++) {
            if (weekDays[i]) {
                if (sb.length() > 0)
                    sb.append(",");
                sb.append(days[i - 1]);
            }
        }
        if (weekDays[0]) {
            if (sb.length() > 0)
                sb.append(",");
            sb.append(days[6]);
        }
        if (sb.length() == 0)
            return ResourceUtil.getString(StringResources.week_day);
        return sb.toString();
    }

    /**
     * Stores the mode for the chosen row and enables only the inputs that mode still uses; modes 2
     * and 5 also open a follow-up dialog for week days or seconds.
     */
    private ChoicesChangeListener repeatListener = new ChoicesChangeListener() {

        @Override
        public void onChoiceChanged(int newChoiceIndex, Object newChoice) {
            repeatMode = mapRepeatIndex(newChoiceIndex);
            if (repeatMode == 0) {
                dateInput.setInteractive(true);
                timeInput.setInteractive(true);
            } else if (repeatMode == 1) {
                dateInput.setInteractive(false);
                timeInput.setInteractive(true);
            } else if (repeatMode == 2) {
                dateInput.setInteractive(false);
                timeInput.setInteractive(true);
                // The week-day dialog fills weekDays only on confirm; its cancel leaves them as
                // they were.
                showWeekDaysDialog();
            } else if (repeatMode == 3) {
                dateInput.setInteractive(true);
                timeInput.setInteractive(true);
            } else if (repeatMode == 4) {
                dateInput.setInteractive(true);
                timeInput.setInteractive(true);
            } else if (repeatMode == 5) {
                dateInput.setInteractive(false);
                timeInput.setInteractive(false);
                // The seconds dialog writes delaySeconds and the label only after a valid confirm.
                showDelayDialog();
            } else if (repeatMode == 6) {
                dateInput.setInteractive(false);
                timeInput.setInteractive(false);
                // This mode resets the interval to one hour without asking, replacing any earlier
                // seconds value.
                delaySeconds = 60 * 60;
            }

        }
    };

    // Maps the position in the repeat choice list to the stored repeat mode
    private int mapRepeatIndex(int index) {
        // Positions 0 to 6 give modes 0, 6, 1, 2, 3, 4, 5, and any other position, including -1,
        // falls back to mode 0; for example, position 3, the week-day entry, gives mode 2.
        if (index == 0)
            return 0;
        if (index == 1)
            return 6;
        if (index == 2)
            return 1;
        if (index == 3)
            return 2;
        if (index == 4)
            return 3;
        else if (index == 5)
            return 4;
        else if (index == 6)
            return 5;
        return 0;
    }

    private void showDelayDialog() {
        // The title is the input string, the time string and the seconds unit in parentheses; the
        // field starts with the current delaySeconds, fully selected so typing replaces it.
        final EditTextDialog delayDialog = new EditTextDialog(FooApp.context, ResourceUtil.getString(StringResources.action_input) + " " + ResourceUtil.getString(StringResources.time) + "(" + ResourceUtil.getString(StringResources.time_unit_seconds) + ")", FloatWindowManager.getUICreatorOf(repeatInput));
        delayDialog.getEditText().setText("" + DateTimeDialog.this.delaySeconds);
        delayDialog.selectAll();
        delayDialog.setDefaultNegativeButton();
        delayDialog.setPositiveButton(StringResources.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty entry only shows a toast and leaves the dialog open.
                if (AndroidUtils.isEmpty(delayDialog.getText())) {
                    ToastUtils.show(StringResources.can_not_be_null, Toast.LENGTH_LONG);
                } else {
                    int sec = 0;
                    try {
                        // Text that does not parse as an int shows a format error and returns,
                        // keeping the dialog open and delaySeconds unchanged.
                        sec = Integer.parseInt(delayDialog.getText());
                    } catch (Exception e) {
                        ToastUtils.show(StringResources.format_error, Toast.LENGTH_LONG);
                        return;
                    }

                    delayDialog.dismiss();
                    DateTimeDialog.this.delaySeconds = sec;
                    // For example, entering "90" sets delaySeconds to 90 and the label to the
                    // every string, 90 and the seconds unit.
                    repeatInput.setValueText(ResourceUtil.getString(StringResources.every) + " " + DateTimeDialog.this.delaySeconds + " " + ResourceUtil.getString(StringResources.time_unit_seconds));
                }

            }
        });

        delayDialog.show();
    }

    private void showWeekDaysDialog() {
        final String[] days = FooApp.context.getResources().getStringArray(ResourceIds2.week_days);
        final MultiChoiceDialog d = new MultiChoiceDialog(FooApp.context, null, FloatWindowManager.getUICreatorOf(repeatInput));

        final List items = new ArrayList();
        for (int i = 0; i < days.length; i++) {
            // Rows follow the array's order; row i shows weekDays[i + 1], and the last row shows
            // weekDays[0].
            boolean selected = i != days.length - 1 ? weekDays[i + 1] : weekDays[0];
            items.add(new MultiChoiceDialog.ChoiceItem(days[i], selected));
        }

        d.setItems2(items);
        d.setDefaultNegativeButton();
        d.setPositiveButton(StringResources.button_confirm, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Writes rows back by the same mapping: rows 0 to 5 go to weekDays 1 to 6, and row
                // 6 goes to weekDays[0].
                for (int i = 0; i < days.length - 1; i++) {
                    weekDays[i + 1] = ((MultiChoiceDialog.ChoiceItem) items.get(i)).checked;
                }
                weekDays[0] = ((MultiChoiceDialog.ChoiceItem) items.get(6)).checked;
                // Replaces the repeat label with the chosen day names.
                repeatInput.setValueText(weekDaysText());
                d.dismiss();
            }
        });
        d.show();
    }

    /**
     * Pushes the public fields back into the views after a caller has set them. It maps modes to
     * list positions as the inverse of mapRepeatIndex, e.g. mode 6 selects position 1, and unlike
     * the choice listener it opens no follow-up dialog.
     */
    public void refreshViews() {
        timeInput.setValueText(String.format("%02d:%02d", hour, minute));
        dateInput.setValueText(String.format("%04d/%02d/%02d", year, month, day));

        // An unknown mode keeps position 0 and leaves the interactivity of the date and time
        // inputs as it was.
        int selectedIndex = 0;
        if (repeatMode == 0) {
            dateInput.setInteractive(true);
            timeInput.setInteractive(true);
        } else if (repeatMode == 1) {
            selectedIndex = 2;
            dateInput.setInteractive(false);
            timeInput.setInteractive(true);
        } else if (repeatMode == 2) {
            selectedIndex = 3;
            dateInput.setInteractive(false);
            timeInput.setInteractive(true);
        } else if (repeatMode == 3) {
            selectedIndex = 4;
            dateInput.setInteractive(true);
            timeInput.setInteractive(true);
        } else if (repeatMode == 4) {
            selectedIndex = 5;
            dateInput.setInteractive(true);
            timeInput.setInteractive(true);
        } else if (repeatMode == 5) {
            selectedIndex = 6;
            dateInput.setInteractive(false);
            timeInput.setInteractive(false);
        } else if (repeatMode == 6) {
            selectedIndex = 1;
            dateInput.setInteractive(false);
            timeInput.setInteractive(false);
        }

        repeatInput.setSelectedIndex(selectedIndex);
        // Only modes 2 and 5 replace the label, with day names or the seconds value.
        if (repeatMode == 2)
            repeatInput.setValueText(weekDaysText());
        else if (repeatMode == 5) {
            repeatInput.setValueText(ResourceUtil.getString(StringResources.every) + " " + DateTimeDialog.this.delaySeconds + " " + ResourceUtil.getString(StringResources.time_unit_seconds));
        }
        allowDelayInput.setChecked(allowDelay);
    }

}
