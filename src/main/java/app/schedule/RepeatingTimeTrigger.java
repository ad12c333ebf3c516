/*
 * Describes a time event (type 3) that fires once or repeats by a mode code. createInstance turns
 * timeSpec and the mode into the next fire time as epoch seconds, plus a precise-timing flag of 1
 * or 0, and stores both on a new listener. getLabel builds the matching display text. load and
 * save persist the fields under shared bundle keys, so the two must stay in step. timeSpec is read
 * either as a DateItem or as a LongValue.
 */
package app.schedule;

import com.galnono.android.FooApp;

import java.util.Calendar;
import java.util.GregorianCalendar;

import app.workflow3.EventListener;
import app.workflow3.ProcessInstance;

import app.util2.BinaryBundle;
import app.util2.DateUtils;
import app.util2.ResourceIds2;
import app.util2.ResourceUtil;
import app.util2.StringResources;

import workflow3.DateItem;
import workflow3.LongValue;

import workflow2.EventDesc;
import workflow2.WfData;

public class RepeatingTimeTrigger extends EventDesc {
    /**
     * When it is a LongValue it holds epoch milliseconds in the date-based modes and a count of
     * seconds in interval mode 5.
     */
    public WfData timeSpec;
    // 0 once, 1 daily, 2 weekly, 3 monthly, 4 yearly, 5 interval in seconds, 6 hourly
    public int repeatMode = 0;
    /**
     * Seven flags where index i is Calendar DAY_OF_WEEK i + 1, so index 0 is Sunday. Weekly
     * createInstance reads it without a null check.
     */
    public boolean[] repeatDays = null;
    public boolean preciseTiming = false;

    public RepeatingTimeTrigger(WfData time) {
        // 3: time event
        super(3);
        timeSpec = time;
    }

    @Override
    public boolean isValid() {
        // Only a one-shot time in the past is invalid; every repeating mode passes.
        if (repeatMode == 0) {
            Calendar c;
            if (timeSpec instanceof DateItem)
                c = ((DateItem) timeSpec).toCalendar();
            else {
                c = new GregorianCalendar();
                c.setTimeInMillis(((LongValue) timeSpec).value);
            }
            if (c.before(new GregorianCalendar()))
                return false;
        }
        return true;
    }

    @Override
    public EventListener createInstance(ProcessInstance process, int pid, int invokeActivityIndex) {
        Calendar nowc = new GregorianCalendar();
        long now = nowc.getTimeInMillis();
        // Because && binds before ||, hourly mode takes this branch whatever timeSpec is, while
        // mode 5 needs a LongValue. The fire time is counted from now: mode 5 with 90 gives now +
        // 90 seconds, and hourly mode always adds 3600.
        if (repeatMode == 5 && timeSpec instanceof LongValue || 6 == repeatMode) {
            EventListener el = new EventListener(3, pid, invokeActivityIndex);
            int interval = 6 == repeatMode ? 3600 : (int) ((LongValue) timeSpec).value;
            el.setData(new LongValue(now / 1000 + interval));
            el.setSecondData(new LongValue(preciseTiming ? 1 : 0));
            return el;
        }

        // Daily, monthly, yearly and any other mode need a DateItem and yield null without one.
        // Only one-shot and weekly modes accept a millisecond LongValue.
        if (!(timeSpec instanceof DateItem) && repeatMode != 2 && repeatMode != 0)
            return null;

        GregorianCalendar c;
        if (timeSpec instanceof DateItem)
            c = ((DateItem) timeSpec).toCalendar();
        else {
            c = new GregorianCalendar();
            c.setTimeInMillis(((LongValue) timeSpec).value);
        }

        // Daily keeps the time of day and moves it to today, or to tomorrow if already passed. For
        // example, 08:00 at a current time of 09:30 becomes tomorrow 08:00.
        if (repeatMode == 1) {
            c.set(Calendar.YEAR, nowc.get(Calendar.YEAR));
            c.set(Calendar.MONTH, nowc.get(Calendar.MONTH));
            c.set(Calendar.DAY_OF_MONTH, nowc.get(Calendar.DAY_OF_MONTH));
            if (c.before(nowc))
                c.add(Calendar.DAY_OF_MONTH, 1);
        } else if (repeatMode == 3) {
            // Monthly keeps day and time and moves the year and month to now, adding a month if
            // that moment has passed. Yearly does the same with only the year.
            c.set(Calendar.YEAR, nowc.get(Calendar.YEAR));
            c.set(Calendar.MONTH, nowc.get(Calendar.MONTH));
            if (c.before(nowc))
                c.add(Calendar.MONTH, 1);
        } else if (repeatMode == 4) {
            c.set(Calendar.YEAR, nowc.get(Calendar.YEAR));
            if (c.before(nowc))
                c.add(Calendar.YEAR, 1);
        } else if (repeatMode == 2) {
            // Weekly puts the time of day on today and starts the search from tomorrow if it has
            // passed. The loop then steps forward up to seven days, mapping DAY_OF_WEEK to a flag
            // index with (next - 1) % 7, until it finds an enabled day. Example: Wednesday (4)
            // after the time, with only Friday set, gives next = 5. Index 4 is off, so next
            // becomes 6, index 5 is on, and the code adds 2 days.
            int dayOfWeek = nowc.get(Calendar.DAY_OF_WEEK);
            int next = dayOfWeek;
            c.set(Calendar.YEAR, nowc.get(Calendar.YEAR));
            c.set(Calendar.MONTH, nowc.get(Calendar.MONTH));
            c.set(Calendar.DAY_OF_MONTH, nowc.get(Calendar.DAY_OF_MONTH));
            if (c.before(nowc))
                next += 1;

            for (int i = 0; i < 7; i++) {
                int nextDay = (next - 1) % 7;
                if (repeatDays[nextDay])
                    break;
                next += 1;
            }

            // If the search ends on today's weekday value, no days are added.
            if (next > dayOfWeek) {
                c.add(Calendar.DAY_OF_MONTH, next - dayOfWeek);
            }

        } else if (repeatMode == 0 && c.before(nowc)) {
            // A one-shot time already in the past yields a type 18 listener with no data.
            EventListener el = new EventListener(18, pid, invokeActivityIndex);
            return el;
        }

        EventListener el = new EventListener(3, pid, invokeActivityIndex);
        el.setData(new LongValue(c.getTimeInMillis() / 1000));
        el.setSecondData(new LongValue(preciseTiming ? 1 : 0));
        return el;
    }

    @Override
    public String getLabel() {
        // Null without a time spec, except in weekly mode, whose label uses only repeatDays.
        if (timeSpec == null && repeatMode != 2)
            return null;

        if (repeatMode == 0) {
            if (timeSpec instanceof LongValue) {
                GregorianCalendar c = new GregorianCalendar();
                c.setTimeInMillis(((LongValue) timeSpec).value);
                return DateUtils.formatCalendar(c);
            }
            DateItem dateItem = (DateItem) timeSpec;
            return String.format("", dateItem.year, dateItem.month, dateItem.day, dateItem.hour, dateItem.minute);
        } else if (repeatMode == 5) {
            int interval = (int) ((LongValue) timeSpec).value;
            return ResourceUtil.getString(StringResources.every) + " " + interval + " " + ResourceUtil.getString(StringResources.time_unit_seconds);
        } else if (repeatMode == 6) {
            return ResourceUtil.getString(StringResources.every) + " " + ResourceUtil.getString(StringResources.hour);
        } else if (repeatMode == 1) {
            DateItem dateItem = (DateItem) timeSpec;
            return String.format("", dateItem.hour, dateItem.minute) + " " + ResourceUtil.getString(StringResources.every) + " " + ResourceUtil.getString(StringResources.day);
        } else if (repeatMode == 3) {
            DateItem dateItem = (DateItem) timeSpec;
            return String.format("", dateItem.day, dateItem.hour, dateItem.minute) + " " + ResourceUtil.getString(StringResources.every) + " " + ResourceUtil.getString(StringResources.month);
        } else if (repeatMode == 4) {
            DateItem dateItem = (DateItem) timeSpec;
            return String.format("", dateItem.month, dateItem.day, dateItem.hour, dateItem.minute) + " " + ResourceUtil.getString(StringResources.every) + " " + ResourceUtil.getString(StringResources.year);
        } else if (repeatMode == 2) {
            // Enabled days are listed Monday first with Sunday last. Flag i maps to values[i - 1]
            // and flag 0 maps to values[6]. Null flags give just the prefix.
            StringBuilder weekDays = new StringBuilder();
            String[] values = FooApp.context.getResources().getStringArray(ResourceIds2.week_days);
            if (repeatDays != null) {
                for (int i = 1; i < 7; i++) {
                    if (repeatDays[i]) {
                        if (weekDays.length() > 0) weekDays.append(",");
                        weekDays.append(values[i - 1]);
                    }
                }
                if (repeatDays[0]) {
                    if (weekDays.length() > 0) weekDays.append(",");
                    weekDays.append(values[6]);
                }
            }
            return ResourceUtil.getString(StringResources.every) + " " + weekDays.toString();
        }

        return null;
    }

    @Override
    public void load(BinaryBundle bundle) {
        super.load(bundle);

        // Absent keys default to one-shot mode and imprecise timing. repeatDays stays null unless
        // a byte array is stored, and only byte 1 reads as true.
        repeatMode = (Integer) bundle.get("wf_ev_timeout_desc_repeat", 0);
        byte[] repeatDays = (byte[]) bundle.get("wf_ev_timeout_desc_repeat_days", null);
        if (repeatDays != null) {
            this.repeatDays = new boolean[7];
            for (int i = 0; i < 7; i++) {
                this.repeatDays[i] = repeatDays[i] == 1;
            }
        }
        BinaryBundle evValue = (BinaryBundle) bundle.get("wf_ev_timeout_desc_evdata", null);
        if (evValue != null)
            timeSpec = WfData.createFromData(evValue);

        preciseTiming = (Boolean) bundle.get("wf_ev_timeout_desc_precise", Boolean.FALSE);
    }

    @Override
    public void save(BinaryBundle bundle) {
        // Mirrors load with the same keys. repeatDays and timeSpec are written only when non-null,
        // and timeSpec is stored as a nested bundle.
        super.save(bundle);
        bundle.putInt("wf_ev_timeout_desc_repeat", repeatMode);
        if (repeatDays != null) {
            byte[] buf = new byte[7];
            for (int i = 0; i < 7; i++)
                buf[i] = (byte) (repeatDays[i] ? 1 : 0);
            bundle.putByteArray("wf_ev_timeout_desc_repeat_days", buf);
        }
        if (timeSpec != null) {
            BinaryBundle bb = new BinaryBundle();
            timeSpec.storeTo(bb);
            bundle.putObject("wf_ev_timeout_desc_evdata", bb);
        }

        bundle.putBoolean("wf_ev_timeout_desc_precise", preciseTiming);
    }
}
