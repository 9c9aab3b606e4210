/*
 * Builds Joda-Time formatters and resolves time zone ids. Locale-based patterns come from the
 * default locale's short date style, widened to four-digit years. The fixed ISO, date-only and RSS
 * patterns are bound either to UTC or to the offset found while parsing. Every zone lookup goes
 * through getDateTimeZone, which accepts two labels besides real zone ids.
 */
package t3.utils.datetime;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class Formatters {
	// Variables used to determine format and tz
	public static final String TIME_ZONE_UTC = "UTC";
	/**
	 * A display label, not a zone id; getDateTimeZone maps it to the JVM default zone.
	 */
	public static final String TIME_ZONE_LOCAL = "Local Time Zone";
	
	
	public static DateTimeFormatter getDefaultFormatter(String timeZoneId) {
		// Style "SM" means a short date with a medium time, and the null locale selects the
		// default locale.
		String defaultPattern = DateTimeFormat.patternForStyle("SM", null);
		// Widens two-digit years, so a pattern such as "M/d/yy h:mm:ss a" becomes "M/d/yyyy
		// h:mm:ss a".
		if (defaultPattern.contains("yyyy") == false) defaultPattern = defaultPattern.replace("yy", "yyyy");
		return DateTimeFormat.forPattern(defaultPattern).withZone(getDateTimeZone(timeZoneId));
	}
	
	public static DateTimeFormatter getDefaultDateFormatter(String timeZoneId) {
		// The "-" leaves the time out, giving a date-only pattern.
		String defaultPattern = DateTimeFormat.patternForStyle("S-", null);
		if (defaultPattern.contains("yyyy") == false) defaultPattern = defaultPattern.replace("yy", "yyyy");
		return DateTimeFormat.forPattern(defaultPattern).withZone(getDateTimeZone(timeZoneId));
	}
	
	public static DateTimeFormatter getDefaultFormatterWithMilliseconds(String timeZoneId) {
		String defaultPattern = DateTimeFormat.patternForStyle("SM", null);
		if (defaultPattern.contains("yyyy") == false) defaultPattern = defaultPattern.replace("yy", "yyyy");
		// Appends milliseconds after the seconds, e.g. "...h:mm:ss a.SSS" when the pattern ends
		// with an AM/PM marker.
		defaultPattern = defaultPattern + ".SSS";
		return DateTimeFormat.forPattern(defaultPattern).withZone(getDateTimeZone(timeZoneId));
	}
	
	public static DateTimeFormatter getIsoUTCFormatter() {
		return DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZoneUTC();
	}
	public static DateTimeFormatter getIsoUTCFormatterNoMillis() {
		return DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZoneUTC();
	}
	
	public static DateTimeFormatter getIsoUTCFormatterNoMillisUTC() {
		return DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").withZoneUTC();
	}
	
	public static DateTimeFormatter getIsoUTCFormatterWithMillisUTC() {
		return DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZoneUTC();
	}

	public static DateTimeFormatter getIsoWithOffsetFormatter() {
		// withOffsetParsed keeps the offset read from the text in the parsed DateTime instead of
		// converting it to the default zone.
		return DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withOffsetParsed();
	}

	public static DateTimeFormatter getIsoWithOffsetFormatterNoMillis() {
		return DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ").withOffsetParsed();
	}

	public static DateTimeFormatter getIsoDateOnlyFormatter() {
		return DateTimeFormat.forPattern("yyyy-MM-dd").withZoneUTC();
	}

	public static DateTimeFormatter getPrettyDateOnlyFormatter() {
		return DateTimeFormat.forPattern("dd MMM yyyy").withZoneUTC();
	}
	
	public static DateTimeFormatter getRSSFeedDateFormatter() {
		// The English locale keeps day and month names fixed, e.g. "Mon, 05 Jan 2015 10:00:00
		// +0000", whatever the default locale is.
		return DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss Z").withLocale(Locale.ENGLISH).withOffsetParsed();
	}
	
	
	public static DateTime convertToTimeZone(long millis, String timeZoneId) {
		return new DateTime(millis, getDateTimeZone(timeZoneId));
	}
	
	public static DateTime convertToTimeZone(Object instance, String timeZoneId) {
		return new DateTime(instance, getDateTimeZone(timeZoneId));
	}
	
	
	/**
	 * The id must be non-null, since equals is called on it; ids that DateTimeZone.forID rejects
	 * fall back to UTC instead of throwing.
	 */
	public static DateTimeZone getDateTimeZone(String timeZoneId) {
		if (timeZoneId.equals(TIME_ZONE_UTC))
			return DateTimeZone.UTC;
		else if (timeZoneId.equals(TIME_ZONE_LOCAL))
			return DateTimeZone.getDefault();
		
		try {
			DateTimeZone dtz = DateTimeZone.forID(timeZoneId);
			return dtz;
		}
		catch(IllegalArgumentException ex) {
			return DateTimeZone.UTC;
		}
	}
}
