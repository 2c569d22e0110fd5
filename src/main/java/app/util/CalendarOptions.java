/*
 * Builds zero-padded choice lists for year, month, day, hour, minute and second pickers, limited
 * to values between a min and a max Calendar. Every method except yearOptions compares the coarser
 * fields of current with min and max. When current matches both bounds, the range runs from the
 * min field to the max field. When it matches only min, the range runs from min to the field's
 * top; when it matches only max, from the field's bottom to max; otherwise it is the full range.
 */
package app.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class CalendarOptions {
	
	/**
	 * Prefixes a zero when d is 9 or less, so 7 gives "07" and 12 gives "12"; negative values also
	 * get the prefix.
	 */
	public static String twoDigits(int d) {
		if (9 < d) {
			return String.valueOf(d);
		} else {
			return "0" + d;
		}
	}
	
	/**
	 * Only the year and month of current are compared, since they decide which days the chosen
	 * month allows.
	 */
	public static List<String> dayOptions(Calendar min, Calendar max,
			Calendar current) {
		List<String> result = new ArrayList<String>();

		int min_y = min.get(Calendar.YEAR);
		int min_m = min.get(Calendar.MONTH);
		int min_d = min.get(Calendar.DATE);
		int max_y = max.get(Calendar.YEAR);
		int max_m = max.get(Calendar.MONTH);
		int max_d = max.get(Calendar.DATE);

		int c_y = current.get(Calendar.YEAR);
		int c_m = current.get(Calendar.MONTH);
		// The month length comes from a calendar set to day 1 of current's month, so February 2024
		// gives 29 and April gives 30.
		GregorianCalendar ca = new GregorianCalendar(c_y, c_m, 1);
		int c_d = ca.getActualMaximum(Calendar.DAY_OF_MONTH);

		// Both bounds fall in this month, so only min_d through max_d are offered, e.g. 5 and 20
		// give "05".."20"; the list is empty if min_d exceeds max_d.
		if (c_y == min_y && c_m == min_m && c_y == max_y && c_m == max_m) {
			for (int i = min_d; i <= max_d; i++) {
				result.add(twoDigits(i));
			}
		} else if (c_y == min_y && c_m == min_m) {
			// Only the min month: from the min day up to the month's last day.
			for (int i = min_d; i <= c_d; i++) {
				result.add(twoDigits(i));
			}
		} else {
			if (c_y == max_y && c_m == max_m) {
				// Only the max month: from the 1st up to the max day.
				for (int i = 1; i <= max_d; i++) {
					result.add(twoDigits(i));
				}
			} else {
				// A month strictly inside the bounds offers every day.
				for (int i = 1; i <= c_d; i++) {
					result.add(twoDigits(i));
				}
			}
		}

		return result;
	}
	
	/**
	 * Calendar.MONTH is zero-based, so each index i is shown as i + 1, giving "01".."12"; only
	 * current's year is compared with the bounds.
	 */
	public static List<String> monthOptions(Calendar min, Calendar max, Calendar current) {
		List<String> result = new ArrayList<String>();
		
		int min_y = min.get(Calendar.YEAR);
		int min_m = min.get(Calendar.MONTH);
		int max_y = max.get(Calendar.YEAR);
		int max_m = max.get(Calendar.MONTH);

		int c_y = current.get(Calendar.YEAR);
		
		if (c_y == min_y && c_y == max_y) {
			// Same year as both bounds, e.g. min in March (2) and max in June (5) gives
			// "03".."06".
			for (int i = min_m; i <= max_m; i++) {
				result.add(twoDigits(1 + i));
			}
		} else if (c_y == min_y) {
			// From the min month through December (index 11).
			for (int i = min_m; i < 12; i++) {
				result.add(twoDigits(1 + i));
			}
		} else {
			if (c_y == max_y) {
				// From January through the max month.
				for (int i = 0; i <= max_m; i++) {
					result.add(twoDigits(1 + i));
				}
			} else {
				for (int i = 0; i < 12; i++) {
					result.add(twoDigits(1 + i));
				}
			}
		}
		return result;
	}

	

	/**
	 * Years are not padded; the list is inclusive and empty when max's year is before min's.
	 */
	public static List<String> yearOptions(Calendar min, Calendar max) {
		List<String> result = new ArrayList<String>();

		int min_y = min.get(Calendar.YEAR);
		int max_y = max.get(Calendar.YEAR);

		for (int i = min_y; i <= max_y; i++) {
			result.add(String.valueOf(i));
		}

		return result;
	}

	/**
	 * Current is compared down to the minute, so seconds are only cut where the chosen minute is a
	 * boundary minute.
	 */
	public static List<String> secondOptions(Calendar min, Calendar max, Calendar current) {
		List<String> result = new ArrayList<String>();
		
		int min_y = min.get(Calendar.YEAR);
		int min_m = min.get(Calendar.MONTH);
		int min_d = min.get(Calendar.DATE);
		int min_h = min.get(Calendar.HOUR_OF_DAY);
		int min_mi = min.get(Calendar.MINUTE);
		int min_sc = min.get(Calendar.SECOND);
		int max_y = max.get(Calendar.YEAR);
		int max_m = max.get(Calendar.MONTH);
		int max_d = max.get(Calendar.DATE);
		int max_h = max.get(Calendar.HOUR_OF_DAY);
		int max_mi = max.get(Calendar.MINUTE);
		int max_sc = max.get(Calendar.SECOND);
		
		int c_y = current.get(Calendar.YEAR);
		int c_m = current.get(Calendar.MONTH);
		int c_d = current.get(Calendar.DATE);
		int c_h = current.get(Calendar.HOUR_OF_DAY);
		int c_mi = current.get(Calendar.MINUTE);
		
		if (c_y == min_y && c_m == min_m && c_y == max_y && c_m == max_m
				&& c_d == min_d && c_d == max_d &&  c_h == min_h && c_h == max_h 
				&& c_mi == min_mi && c_mi == max_mi) {
			// The chosen minute equals both bounds: min second through max second.
			for (int i = min_sc; i <= max_sc; i++) {
				result.add(twoDigits(i));
			}
		} else if (c_y == min_y && c_m == min_m && c_d == min_d
				&& c_h == min_h && c_mi == min_mi) {
			// The chosen minute equals only the min minute, so seconds run from min's up to 59.
			for (int i = min_sc; i <= 59; i++) {
				result.add(twoDigits(i));
			}
		} else {
			if (c_y == max_y && c_m == max_m && c_d == max_d && c_h == max_h
					&& c_mi == max_mi) {
				// The chosen minute equals only the max minute, so seconds run from 0 up to max's.
				for (int i = 0; i <= max_sc; i++) {
					result.add(twoDigits(i));
				}
			} else {
				for (int i = 0; i <= 59; i++) {
					result.add(twoDigits(i));
				}
			}
		}

		return result;
	}

	/**
	 * Current is compared down to the hour; the minute range narrows only when the chosen hour
	 * matches a bound.
	 */
	public static List<String> minuteOptions(Calendar min, Calendar max, Calendar current) {
		List<String> result = new ArrayList<String>();
		
		int min_y = min.get(Calendar.YEAR);
		int min_m = min.get(Calendar.MONTH);
		int min_d = min.get(Calendar.DATE);
		int min_h = min.get(Calendar.HOUR_OF_DAY);
		int min_mi = min.get(Calendar.MINUTE);
		int max_y = max.get(Calendar.YEAR);
		int max_m = max.get(Calendar.MONTH);
		int max_d = max.get(Calendar.DATE);
		int max_h = max.get(Calendar.HOUR_OF_DAY);
		int max_mi = max.get(Calendar.MINUTE);
		
		int c_y = current.get(Calendar.YEAR);
		int c_m = current.get(Calendar.MONTH);
		int c_d = current.get(Calendar.DATE);
		int c_h = current.get(Calendar.HOUR_OF_DAY);
		
		if (c_y == min_y && c_m == min_m && c_y == max_y && c_m == max_m
				&& c_d == min_d && c_d == max_d &&  c_h == min_h && c_h == max_h ) {
			// Same hour as both bounds, e.g. minutes 15 and 40 give "15".."40".
			for (int i = min_mi; i <= max_mi; i++) {
				result.add(twoDigits(i));
			}
		} else if (c_y == min_y && c_m == min_m && c_d == min_d
				&& c_h == min_h ) {
			for (int i = min_mi; i <= 59; i++) {
				result.add(twoDigits(i));
			}
		} else {
			if (c_y == max_y && c_m == max_m && c_d == max_d && c_h == max_h) {
				for (int i = 0; i <= max_mi; i++) {
					result.add(twoDigits(i));
				}
			} else {
				for (int i = 0; i <= 59; i++) {
					result.add(twoDigits(i));
				}
			}
		}

		return result;
	}

	/**
	 * Current is compared down to the day and hours use 0-23 from HOUR_OF_DAY; the range narrows
	 * only on a boundary day.
	 */
	public static List<String> hourOptions(Calendar min, Calendar max, Calendar current) {
		List<String> result = new ArrayList<String>();
		
		int min_y = min.get(Calendar.YEAR);
		int min_m = min.get(Calendar.MONTH);
		int min_d = min.get(Calendar.DATE);
		int min_h = min.get(Calendar.HOUR_OF_DAY);
		int max_y = max.get(Calendar.YEAR);
		int max_m = max.get(Calendar.MONTH);
		int max_d = max.get(Calendar.DATE);
		int max_h = max.get(Calendar.HOUR_OF_DAY);
		
		int c_y = current.get(Calendar.YEAR);
		int c_m = current.get(Calendar.MONTH);
		int c_d = current.get(Calendar.DATE);
		
		if (c_y == min_y && c_m == min_m && c_y == max_y && c_m == max_m
				&& c_d == min_d && c_d == max_d ) {
			for (int i = min_h; i <= max_h; i++) {
				result.add(twoDigits(i));
			}
		} else if (c_y == min_y && c_m == min_m && c_d == min_d ) {
			// On min's day only, hours run from min's hour through 23.
			for (int i = min_h; i <= 23; i++) {
				result.add(twoDigits(i));
			}
		} else {
			if (c_y == max_y && c_m == max_m && c_d == max_d) {
				for (int i = 0; i <= max_h; i++) {
					result.add(twoDigits(i));
				}
			} else {
				for (int i = 0; i <= 23; i++) {
					result.add(twoDigits(i));
				}
			}
		}

		return result;
	}
}
