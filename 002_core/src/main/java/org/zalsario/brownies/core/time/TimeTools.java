package org.zalsario.brownies.core.time;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.zalsario.brownies.core.CheckTools;

/**
 * Tools for java.time values and their conversion from and to java.util.Date.
 */
public class TimeTools {

	/** The value returned by {@link #createAnyTime(Class)}: 1970-01-01T00:00Z */
	static final ZonedDateTime ANY_TIME = Instant.EPOCH.atZone(ZoneOffset.UTC);
	/**
	 * The parsers tried by {@link #parseTime(String)}, each before those accepting more of its
	 * forms. A date-time with offset "Z" is taken for an Instant, with another offset for an
	 * OffsetDateTime.
	 */
	static final List<Function<CharSequence, Temporal>> TIME_PARSERS = List.of(LocalDate::parse, LocalDateTime::parse, LocalTime::parse,
			s -> s.toString().endsWith("Z") ? Instant.parse(s) : OffsetDateTime.parse(s), ZonedDateTime::parse, OffsetTime::parse,
			YearMonth::parse, Year::parse);

	/**
	 * Returns true for the time classes (implementations of {@link Temporal}).
	 */
	public static boolean isTimeClass(Class<?> clazz) {
		return Temporal.class.isAssignableFrom(clazz);
	}

	/**
	 * Returns a value of the time class, taken from 1970-01-01T00:00Z.
	 */
	public static Temporal createAnyTime(Class<Temporal> clazz) {
		return from(ANY_TIME, clazz);
	}

	/**
	 * Converts with the static method from(TemporalAccessor) which the java.time classes have.
	 */
	static <T> T from(TemporalAccessor ta, Class<T> clazz) {
		try {
			Method from = clazz.getMethod("from", TemporalAccessor.class);
			return clazz.cast(from.invoke(null, ta));
		} catch (ReflectiveOperationException e) {
			throw CheckTools.error("Cannot create {} from {}: {}", clazz, ta, e.getCause() != null ? e.getCause() : e);
		}
	}

	/**
	 * Returns the milliseconds since the epoch.
	 */
	public static long toEpoch(ZonedDateTime time) {
		return time.toInstant().toEpochMilli();
	}

	/**
	 * Formats the time; null gives null.
	 */
	public static String formatTime(ZonedDateTime time, DateTimeFormatter format) {
		return (time != null) ? format.format(time) : null;
	}

	/**
	 * Parses the string to a value of the class, or returns null if it cannot be parsed. A
	 * ZonedDateTime without zone in the string gets the default zone, and without time of day
	 * starts at midnight.
	 */
	public static <T> T parseTimeIf(String str, Class<T> clazz, DateTimeFormatter format) {
		try {
			TemporalAccessor ta = format.parse(str);
			if (clazz == ZonedDateTime.class && ta.query(TemporalQueries.zone()) == null) {
				ZonedDateTime zdt = (ta.query(TemporalQueries.localTime()) != null)
						? LocalDateTime.from(ta).atZone(ZoneId.systemDefault())
						: LocalDate.from(ta).atStartOfDay(ZoneId.systemDefault());
				return clazz.cast(zdt);
			}
			return from(ta, clazz);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Parses the ISO form which toString() gives for the java.time classes, as the Java source
	 * written by the analyzer's JavaSourceCreator calls it. The first of {@link #TIME_PARSERS}
	 * that accepts the string gives the value, e.g. "2024-02-29" a LocalDate; so a ZonedDateTime
	 * whose zone is an offset comes back as an OffsetDateTime, or an Instant for "Z".
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Temporal> T parseTime(String str) {
		for (Function<CharSequence, Temporal> parser : TIME_PARSERS) {
			try {
				return (T) parser.apply(str);
			} catch (DateTimeParseException e) {
				// Try the next form
			}
		}
		throw CheckTools.error("Cannot parse time: {}", str);
	}

	/**
	 * Converts to a time in the default zone; null gives null.
	 */
	public static ZonedDateTime toZonedDateTime(Date date) {
		return (date != null) ? date.toInstant().atZone(ZoneId.systemDefault()) : null;
	}

	/**
	 * Converts milliseconds since the epoch to a time in the default zone.
	 */
	public static ZonedDateTime toZonedDateTime(long epochMillis) {
		return Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault());
	}

	/**
	 * Converts to a Date, a {@link Timestamp} so nanoseconds are kept and JDBC accepts it; null
	 * gives null.
	 */
	public static Date toDate(Instant instant) {
		return (instant != null) ? Timestamp.from(instant) : null;
	}

}
