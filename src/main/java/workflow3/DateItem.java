/*
 * Date and time value to the minute, set to the current local time when constructed. canMerge is
 * equality down to the minute, canConnect means strictly earlier than the other date, and canSwap
 * holds when neither applies. getChild and setChild expose the five fields as LongValue by index
 * in the order of the attributes table, and toCalendar converts back to a calendar.
 */
package workflow3;

import java.util.Calendar;
import java.util.GregorianCalendar;

import app.util2.BinaryBundle;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import workflow2.WfData;

public class DateItem extends WfData {

    public int year;
    /**
     * Runs 1 to 12, unlike Calendar's zero-based month; toCalendar subtracts one.
     */
    public int month;
    public int day;
    public int hour;
    public int minute;
    /**
     * Set only by the default constructor; it is never stored, compared or exposed as a child.
     */
    public int week;

    public DateItem() {
        super(3);
        Calendar c = new GregorianCalendar();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH)+1;
        day = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        week = c.get(Calendar.WEEK_OF_YEAR);
    }

    public static Option[] attributes = new Option[5];
    static {
        Option o = new Option();
        o.value = 2;
        o.label = ResourceUtil.getString(StringResources.year);
        attributes[0] = o;

        o = new Option();
        o.value = 2;
        o.label = ResourceUtil.getString(StringResources.month);
        attributes[1] =  o;

        o = new Option();
        o.value = 2;
        o.label = ResourceUtil.getString(StringResources.day);
        attributes[2] =  o;

        o = new Option();
        o.value = 2;
        o.label = ResourceUtil.getString(StringResources.hour);
        attributes[3] =  o;

        o = new Option();
        o.value = 2;
        o.label = ResourceUtil.getString(StringResources.minute);
        attributes[4] =  o;

    }

    /**
     * The week and any seconds play no part in the comparison.
     */
    @Override
    public boolean canMerge(WfData data) {
        if (!this.matches(data)) {
            return false;
        }

        DateItem di = (DateItem) data;
        if (year == di.year && month == di.month && day == di.day
        && hour == di.hour && minute == di.minute)
            return true;

        return false;
    }

    @Override
    public String getName() {
        return String.format("%04d/%02d/%02d %02d:%02d",year, month, day, hour, minute);
    }

    @Override
    public WfData getChild(int idx) {
        if (idx == 0) {
            return new LongValue(year);
        } else if (idx == 1) {
            return new LongValue(month);
        } else if (idx == 2) {
            return new LongValue(day);
        } else if (idx == 3) {
            return new LongValue(hour);
        } else if (idx == 4) {
            return new LongValue(minute);
        }

        return null;
    }

    /**
     * Compares field by field from year down to minute and stops at the first difference. For
     * example, in the same year, month 3 against month 4 returns true without looking at the day,
     * and an equal date returns false.
     */
    @Override
    public boolean canConnect(WfData data) {
        if (!this.matches(data)) {
            return false;
        }

        DateItem di = (DateItem) data;
        if (year < di.year) {
            return true;
        } else if (year > di.year) {
            return false;
        }

        if (month < di.month) {
            return true;
        } else if (month > di.month) {
            return false;
        }

        if (day < di.day) {
            return true;
        } else if (day > di.day) {
            return false;
        }

        if (hour < di.hour) {
            return true;
        } else if (hour > di.hour) {
            return false;
        }

        return minute < di.minute;

    }

    @Override
    public void loadFrom(BinaryBundle bb) {
        super.loadFrom(bb);
        // Missing keys load as 0; the week keeps its constructor value.
        year = (Integer) bb.get("wf_data_date_year", 0);
        month = (Integer) bb.get("wf_data_date_month", 0);
        day = (Integer) bb.get("wf_data_date_day", 0);
        hour = (Integer) bb.get("wf_data_date_hour", 0);
        minute = (Integer) bb.get("wf_data_date_min", 0);
    }

    @Override
    public void storeTo(BinaryBundle bb) {
        super.storeTo(bb);
        bb.putInt("wf_data_date_year", year);
        bb.putInt("wf_data_date_month", month);
        bb.putInt("wf_data_date_day", day);
        bb.putInt("wf_data_date_hour", hour);
        bb.putInt("wf_data_date_min", minute);
    }

    @Override
    public void setChild(int idx, WfData child) {
        if (!(child instanceof LongValue)) {
            return;
        }

        // The long is narrowed to int, and fields are not range-checked, so a month of 13 is
        // accepted as is.
        int childValue = (int)((LongValue)child).value;
        if (idx == 0) {
            year = childValue;
        } else if (idx == 1) {
            month = childValue;
        } else if (idx == 2) {
            day = childValue;
        } else if (idx == 3) {
            hour = childValue;
        } else if (idx == 4) {
            minute = childValue;
        }
    }

    /**
     * True when this date is later than the other, and also for any data that is not a date, since
     * then both tests fail.
     */
    @Override
    public boolean canSwap(WfData data) {
        return !this.canMerge(data) && !canConnect(data);
    }

    public GregorianCalendar toCalendar() {
        // Converts the month back to Calendar's zero-based form.
        return new GregorianCalendar(year, month - 1, day, hour, minute);
    }
}
