/*
 * Turns the sap-valid-from, sap-valid-to and sap-valid-at request strings into a lower and upper
 * Instant bound. From and to are used independently, with a missing side opened to a fixed
 * extreme; valid-at is consulted only when neither is given, and yields a one-millisecond window
 * at that instant, or at the current time if absent. parseDate tries three formats in turn and
 * raises an ErrorStatusException with INVALID_DATE_VALUE when none fits.
 */
package com.sap.cds.services.utils;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;

/**
 * Calculates temporal ranges (valid-from, valid-to) from the temporal query parameters.
 */
public class TemporalRangeUtils {

	/**
	 * Lower bound used when only an upper bound is given.
	 */
	public static final Instant MIN_VALID_FROM = Instant.parse("0001-01-01T00:00:00Z");
	/**
	 * Upper bound used when only a lower bound is given; it ends on the last nanosecond of its
	 * day.
	 */
	public static final Instant MAX_VALID_TO = Instant.parse("9999-12-31T23:59:59.999999999Z");

	/**
	 * Returns two instants: 1. temporal lower boundary 2. temporal upper boundary
	 * 
	 * @param validFromQueryParam
	 * @param validToQueryParam
	 * @param validAtQueryParam
	 * @return Array with length 2. 0 = lower boundary, 1= upper boundary
	 */
	public static Instant[] getTemporalRanges(String validFromQueryParam, String validToQueryParam, String validAtQueryParam) {
		Instant validFrom = parseDate(validFromQueryParam, QueryParameters.VALID_FROM);
		Instant validTo = parseDate(validToQueryParam, QueryParameters.VALID_TO);

		// A given valid-from or valid-to makes any valid-at value be ignored, and valid-at is then
		// not even parsed.
		if (validFrom == null && validTo == null) {
			Instant validAt = parseDate(validAtQueryParam, QueryParameters.VALID_AT);
			
			if (validAt == null)
				validFrom = Instant.now();
			else
				validFrom = validAt;
			
			// The window is half a millisecond-wide range starting at the chosen instant: at T it
			// becomes [T, T+1ms].
			validTo = validFrom.plusMillis(1);
		}

		// With only valid-to given the result is [MIN_VALID_FROM, to]; with only valid-from it is
		// [from, MAX_VALID_TO].
		if (validFrom == null)
			validFrom = MIN_VALID_FROM;
		if (validTo == null)
			validTo = MAX_VALID_TO;

		return new Instant[] { validFrom, validTo };
	}

	private static Instant parseDate(String date, String hint) {
		if (!StringUtils.isEmpty(date)) {
			try {
				// A full date-time with offset converts directly.
				return Instant.from(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(date)); // xxxx-xx-xxTxx:xx:xx^+20:15
			} catch (DateTimeParseException e1) {
				try {
					// A date without time, optionally with an offset, gets its time from the
					// parameter kind, so a date-only valid-to covers that whole day.
					TemporalAccessor accessor = DateTimeFormatter.ISO_DATE.parse(date); // xxxx-xx-xx^
					ZoneOffset zoneOffset = getZoneOffset(accessor);
					LocalTime time = getLocalTime(hint);
					LocalDateTime dateTime = LocalDate.from(accessor).atTime(time);
					return dateTime.toInstant(zoneOffset);
				} catch (DateTimeParseException e2) {
					try {
						// JDBC timestamp syntax has no offset, so it is read as UTC.
						return Timestamp.valueOf(date).toLocalDateTime().toInstant(ZoneOffset.UTC); //^xxxx-xx-xx xx:xx:xx
					} catch (IllegalArgumentException e3) {
						// Reports the raw value and the parameter name once all three formats
						// fail.
						throw new ErrorStatusException(CdsErrorStatuses.INVALID_DATE_VALUE, date, hint, e1);
					}
				}
			}
		}
		return null;
	}
	private static ZoneOffset getZoneOffset(TemporalAccessor accessor) {
		// Uses the offset written after the date, falling back to UTC when none is given.
		if (accessor.isSupported(ChronoField.OFFSET_SECONDS)) {
			return ZoneOffset.ofTotalSeconds(accessor.get(ChronoField.OFFSET_SECONDS));
		} else {
			return ZoneOffset.UTC;
		}
	}

	/**
	 * @param hint hint to set time to 00:00:00 or 23:59:59:999999999
	 * @return LocalTime 00:00 for from, 23:59:59:999999999 for to
	 */
	private static LocalTime getLocalTime(String hint) {
		switch (hint) {
		case QueryParameters.VALID_TO:
			return LocalTime.MAX;
		case QueryParameters.VALID_FROM:
		case QueryParameters.VALID_AT:
		default:
			return LocalTime.MIN;
		}
	}
}
