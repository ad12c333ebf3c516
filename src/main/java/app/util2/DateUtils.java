/*
 * Formats and compares millisecond timestamps: durations, clock times, relative day labels,
 * calendar strings and local day boundaries. Shared date patterns live in per-thread formatter
 * instances that are fetched and cast on each call. Day counting comes in two forms. toDays and
 * dayDistance divide epoch millis into fixed 24-hour days, while daysBetween counts local calendar
 * days.
 */
package app.util2;

import com.galnono.android.galnono.fvvideoplayer.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public abstract class DateUtils {
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
	 */
	private static final ThreadLocal dateTimeFormat = new ThreadLocal() {
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
	};

	private static final ThreadLocal dateFormat = new ThreadLocal() {
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd");
		}
	};

	private static final ThreadLocal compactDateFormat = new ThreadLocal() {
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyyMMdd");
		}
	};

	/**
	 * Hours are not wrapped at 24. Example: 3,725,000 ms gives 1 h; the remainder of 125,000 gives
	 * 2 min and 5,000 gives 5 s, so the result is "01:02:05".
	 */
	public static String formatDuration(long duration) {
		long hours = duration / (1000 * 60 * 60);
		long mins = (duration % (1000 * 60 * 60)) / 1000 / 60;
		long seconds = (duration % (60 * 1000)) / 1000;
		return String.format("%02d:%02d:%02d", hours, mins, seconds);
	}

	/**
	 * The "#00" pattern pads each value to at least two digits, so 7 and 5 become "07:05".
	 */
	public static String formatTime(int timeHour, int timeMinute) {
		NumberFormat nf = new DecimalFormat("#00");
		String hour = nf.format(timeHour);
		String minute = nf.format(timeMinute);
		return hour + ":" + minute;
	}

	/**
	 * Returns the today or yesterday label for 0 or 1 calendar days ago. Future times give a
	 * negative count and fall through to the plain date.
	 */
	public static String formatRelativeDay(long time) {
		long daysOff = daysBetween(time, System.currentTimeMillis());
		if (daysOff == 0)
			return ResourceUtil.getString(R.string.today);
		else if (daysOff == 1)
			return ResourceUtil.getString(R.string.yesterday);

		return formatDate(time);
	}

	public static String formatCalendar(GregorianCalendar g) {
		int year = g.get(Calendar.YEAR);
		int month = g.get(Calendar.MONTH) + 1;
		int day = g.get(Calendar.DAY_OF_MONTH);
		int hour = g.get(Calendar.HOUR_OF_DAY);
		int minute = g.get(Calendar.MINUTE);
		return String.format("%04d/%02d/%02d %02d:%02d", year, month, day, hour, minute);
	}

	public static int getCurrentHour() {
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * Divides epoch millis into fixed 24-hour spans, so day edges fall at UTC midnight rather than
	 * local midnight.
	 */
	public static int toDays(long time) {
		return (int) (time / (24 * 60 * 60 * 1000));
	}

	/**
	 * Returns 0 for any value above 13 digits. Otherwise it subtracts local day-of-year numbers
	 * and adds the length of each year crossed. From 23:00 on the last day of a 365-day year to
	 * 01:00 the next day: 1 − 365 = −364, plus 365 = 1. The sign is positive when d2 is later.
	 */
	public static long daysBetween(long d1, long d2) {
		if (d1 > 9999999999999l || d2 > 9999999999999l)
			return 0;
		int sign = d2 > d1 ? 1 : -1;
		GregorianCalendar earlier = new GregorianCalendar();
		earlier.setTimeInMillis(Math.min(d1, d2));
		GregorianCalendar later = new GregorianCalendar();
		later.setTimeInMillis(Math.max(d1, d2));

		int days = later.get(Calendar.DAY_OF_YEAR) - earlier.get(Calendar.DAY_OF_YEAR);
		int laterYear = later.get(Calendar.YEAR);
		if (earlier.get(Calendar.YEAR) != laterYear) {
			do {
				days += earlier.getActualMaximum(Calendar.DAY_OF_YEAR);
				earlier.add(Calendar.YEAR, 1);
			} while (earlier.get(Calendar.YEAR) != laterYear);
		}
		return days * sign;
	}

	public static int dayDistance(long time1, long time2) {
		return Math.abs(toDays(time1) - toDays(time2));
	}

	public static String formatDate(long time) {
		return ((SimpleDateFormat) dateFormat.get()).format(toDate(time));
	}

	/**
	 * Returns yyyyMMdd as an int, so numeric order matches date order for four-digit years.
	 */
	public static int toCompactDate(long time) {
		return Integer.parseInt(((SimpleDateFormat) compactDateFormat.get()).format(toDate(time)));
	}

	public static String formatDateTime(long time) {
		return formatWith(time, (DateFormat) dateTimeFormat.get());
	}

	public static String formatWith(long time, DateFormat dateFormat) {
		return dateFormat.format(toDate(time));
	}

	/**
	 * Setting hour 24 relies on the lenient calendar to roll over to midnight at the start of
	 * tomorrow.
	 */
	public static long getDayEndMillis() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 24);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/**
	 * Keeps today's date and replaces only the time of day.
	 */
	public static long getTimeMillisOfDay(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public static long getDayStartMillis() {
		return getTimeMillisOfDay(0, 0);
	}

	/**
	 * Expects "y/M/d". Fewer than three parts or a non-number returns null, and extra parts are
	 * ignored. The lenient calendar rolls out-of-range fields, such as month 13, into the next
	 * year.
	 */
	public static Calendar parseCalendar(String calendar) {
		try {
			Calendar c = Calendar.getInstance();
			String[] times = calendar.split("/");
			c.set(Calendar.YEAR, Integer.parseInt(times[0]));
			c.set(Calendar.MONTH, Integer.parseInt(times[1]) - 1);
			c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(times[2]));
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			return c;
		} catch (Exception e) {
			return null;
		}
	}

	public static Date toDate(long time) {
		return new Date(time);
	}
}
