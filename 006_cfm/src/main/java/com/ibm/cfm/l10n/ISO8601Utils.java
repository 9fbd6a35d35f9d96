package com.ibm.cfm.l10n;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ibm.cfm.exceptions.ISO8601Exception;
import com.ibm.icu.util.TimeZone;

/**
 * ISO 8601 date and time texts, e.g. "2015-03-01T12:30:00.000Z" or "2015-03-01T14:30:00+02:00".
 */
public class ISO8601Utils {

	private static final Pattern DATE_TIME = Pattern.compile(
			"(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d{1,9}))?)?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");
	private static final Pattern OFFSET = Pattern.compile("([+-])(\\d{2}):?(\\d{2})?");

	private ISO8601Utils() {
		super();
	}

	/**
	 * Parses a date ("yyyy-MM-dd") or date and time ("yyyy-MM-ddTHH:mm[:ss[.fraction]]", "T" or a
	 * space) with an optional zone "Z" or "+hh:mm"; without a zone the time is local time.
	 */
	public static Calendar parse(String s) throws ISO8601Exception {
		Matcher m = (s == null) ? null : DATE_TIME.matcher(s.trim());
		if (m == null || !m.matches())
			throw new ISO8601Exception("not an ISO 8601 date: " + s);
		java.util.TimeZone zone = (m.group(8) == null) ? java.util.TimeZone.getDefault()
				: java.util.TimeZone.getTimeZone(getTimeZone(m.group(8)).getID());
		Calendar cal = Calendar.getInstance(zone);
		cal.clear();
		cal.setLenient(false);
		try {
			cal.set(toInt(m.group(1)), toInt(m.group(2)) - 1, toInt(m.group(3)), toInt(m.group(4)), toInt(m.group(5)),
					toInt(m.group(6)));
			String fraction = (m.group(7) == null) ? "0" : (m.group(7) + "00").substring(0, 3);
			cal.set(Calendar.MILLISECOND, Integer.parseInt(fraction));
			cal.getTimeInMillis(); // checks the fields
		} catch (IllegalArgumentException e) {
			throw new ISO8601Exception("not an ISO 8601 date: " + s, e);
		}
		cal.setLenient(true);
		return cal;
	}

	/**
	 * The time as "yyyy-MM-ddTHH:mm:ss.SSSZ" in UTC.
	 */
	public static String asString(Timestamp ts) {
		if (ts == null)
			return null;
		Calendar cal = asCalendar(ts);
		return String.format(Locale.ROOT, "%1$tY-%1$tm-%1$tdT%1$tH:%1$tM:%1$tS.%1$tLZ", cal);
	}

	public static Timestamp asTimestamp(Calendar cal) {
		return (cal == null) ? null : new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * The time as a GMT calendar.
	 */
	public static Calendar asCalendar(Timestamp ts) {
		if (ts == null)
			return null;
		Calendar cal = Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
		cal.setTimeInMillis(ts.getTime());
		return cal;
	}

	public static Date asDate(Calendar cal) {
		return (cal == null) ? null : cal.getTime();
	}

	/**
	 * The time zone of an id: "Z", an offset "+hh:mm" ("+hhmm", "+hh"), or a zone id such as "GMT"
	 * or "America/New_York". Null gives GMT.
	 */
	public static TimeZone getTimeZone(String id) {
		if (id == null || id.equals("Z"))
			return TimeZone.getTimeZone("GMT");
		Matcher m = OFFSET.matcher(id);
		if (m.matches())
			return TimeZone.getTimeZone("GMT" + m.group(1) + m.group(2) + ":" + (m.group(3) == null ? "00" : m.group(3)));
		return TimeZone.getTimeZone(id);
	}

	private static int toInt(String s) {
		return (s == null) ? 0 : Integer.parseInt(s);
	}
}
