package com.elrevio.util;

/**
 * Time helpers.
 */
public final class TimeUtils {

	private static final long MINUTE = 60;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;
	private static final long WEEK = 7 * DAY;
	private static final long MONTH = 30 * DAY;
	private static final long YEAR = 365 * DAY;

	private TimeUtils() {
	}

	/**
	 * A length of time in its largest whole unit: 45 gives "45 seconds", 90 "1 minute", 7200
	 * "2 hours", 86400 "1 day", then weeks, months (30 days) and years (365 days). The sign is
	 * ignored; 0 gives "0 seconds".
	 */
	public static String secondsToHumanReadable(long seconds) {
		long s = Math.abs(seconds);
		if (s >= YEAR) {
			return plural(s / YEAR, "year");
		} else if (s >= MONTH) {
			return plural(s / MONTH, "month");
		} else if (s >= WEEK) {
			return plural(s / WEEK, "week");
		} else if (s >= DAY) {
			return plural(s / DAY, "day");
		} else if (s >= HOUR) {
			return plural(s / HOUR, "hour");
		} else if (s >= MINUTE) {
			return plural(s / MINUTE, "minute");
		}
		return plural(s, "second");
	}

	private static String plural(long n, String unit) {
		return n + " " + unit + (n == 1 ? "" : "s");
	}
}
