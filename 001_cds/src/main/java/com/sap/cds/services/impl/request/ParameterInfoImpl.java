/*
 * Serves request headers, query parameters, the request locale and a validity time range on top of
 * a RequestParameters object. Header and query lookups are passed straight through, while the
 * locale and the validFrom/validTo pair are computed on first use and cached in fields. The range
 * comes from the sap-valid-from, sap-valid-to and sap-valid-at query parameters, each parsed by
 * parseDate, which tries three formats in turn and raises an ErrorStatusException when none fits.
 */
package com.sap.cds.services.impl.request;

import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.runtime.RequestParameters;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.LocaleUtils;
import com.sap.cds.services.utils.StringUtils;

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
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

@Deprecated
public class ParameterInfoImpl implements ParameterInfo {
	/**
	 * The minimum effective date and time timestamp that indicates 'the beginning of time'.
	 * This value is in the safe range for usage with {@link Timestamp#from(Instant)}
	 */
	private static final Instant MIN_VALID_FROM = Instant.parse("0001-01-01T00:00:00Z");

	/**
	 * The maximum effective date and time timestamp that indicates 'the end of time'.
	 * This value is in the safe range for usage with {@link Timestamp#from(Instant)}
	 */
	private static final Instant MAX_VALID_TO = Instant.parse("9999-12-31T23:59:59.999999999Z");

	private final RequestParameters requestParameter;

	private Locale locale;

	private Instant validFrom;
	private Instant validTo;

	public ParameterInfoImpl(RequestParameters requestParameter) {
		this.requestParameter = requestParameter;
	}

	@Override
	public String getHeader(String id) {
		return requestParameter.getHeader(id);
	}

	@Override
	public String getQueryParameter(String key) {
		return requestParameter.getQueryParameter(key);
	}

	@Override
	public Stream<String> getQueryParameters() {
		return requestParameter.getQueryParameters();
	}

	@Override
	public Map<String, String> getHeaders() {
		throw new UnsupportedOperationException("RequestParameters is deprecated and does not support getHeaders()");
	}

	@Override
	public Map<String, String> getQueryParams() {
		Map<String, String> result = new TreeMap<>();
		// Builds the map by looking up each parameter name again; TreeMap keeps the keys sorted.
		getQueryParameters().forEach(q -> result.put(q, this.getQueryParameter(q)));
		return result;
	}

	@Override
	public Locale getLocale() {
		// Computed once from the sap-language query parameter and the two language headers;
		// precedence among them is left to LocaleUtils.
		if (locale == null) {
			locale = LocaleUtils.getLocale(
					getQueryParameter("sap-language"),
					getHeader("x-sap-request-language"),
					getHeader("Accept-Language"));
		}
		return locale;
	}

	@Override
	public Instant getValidFrom() {
		// Either getter fills both bounds in one pass, so after a successful first call neither is
		// null and nothing is parsed again.
		if (validFrom == null) {
			setTemporalRange();
		}
		return validFrom;
	}

	@Override
	public Instant getValidTo() {
		if (validTo == null) {
			setTemporalRange();
		}
		return validTo;
	}

	private void setTemporalRange() {
		validFrom = parseDate(getQueryParameter("sap-valid-from"), "sap-valid-from");
		validTo = parseDate(getQueryParameter("sap-valid-to"), "sap-valid-to");
		// With no explicit bound the range shrinks to one millisecond at sap-valid-at or, failing
		// that, at the current time, which stays fixed for this object; for an instant T the range
		// is T to T plus 1 ms.
		if (validFrom == null && validTo == null) {
			Instant validAt = parseDate(getQueryParameter("sap-valid-at"), "sap-valid-at");
			if (validAt == null) {
				validFrom = Instant.now();
			} else {
				validFrom = validAt;
			}
			validTo = validFrom.plusMillis(1);
		} else {
			// A one-sided range is widened to the far bounds defined above.
			if (validFrom == null) {
				validFrom = MIN_VALID_FROM;
			}
			if (validTo == null) {
				validTo = MAX_VALID_TO;
			}
		}
	}

	private static Instant parseDate(final String date, final String hint) {
		if (!StringUtils.isEmpty(date)) {
			try {
				// A full date-time with an offset, such as a trailing Z, is tried first.
				return Instant.from(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(date));
			} catch (DateTimeParseException e1) {
				try {
					// A plain date is placed at the start or end of its day, depending on the
					// parameter, in its own offset or else UTC.
					TemporalAccessor accessor = DateTimeFormatter.ISO_DATE.parse(date);
					ZoneOffset zoneOffset = getZoneOffset(accessor);
					LocalTime time = getLocalTime(hint);
					LocalDateTime dateTime = LocalDate.from(accessor).atTime(time);
					return dateTime.toInstant(zoneOffset);
				} catch (DateTimeParseException e2) {
					try {
						// Last fallback: the JDBC timestamp form, date and time separated by a
						// space, read as UTC.
						return Timestamp.valueOf(date).toLocalDateTime().toInstant(ZoneOffset.UTC);
					} catch (IllegalArgumentException e3) {
						// ignore
					}
				}
				// Reached only when all three formats fail; the first parse error is kept as the
				// cause.
				throw new ErrorStatusException(CdsErrorStatuses.INVALID_DATE_VALUE, date, hint, e1);
			}
		}
		return null;
	}

	private static ZoneOffset getZoneOffset(TemporalAccessor accessor) {
		if (accessor.isSupported(ChronoField.OFFSET_SECONDS)) {
			return ZoneOffset.ofTotalSeconds(accessor.get(ChronoField.OFFSET_SECONDS));
		} else {
			return ZoneOffset.UTC;
		}
	}

	/**
	 * sap-valid-to gets 23:59:59.999999999 so a bare end date covers that whole day; other hints
	 * start at midnight.
	 */
	private static LocalTime getLocalTime(String hint) {
		switch (hint) {
		case "sap-valid-from": // fallthrough
		case "sap-valid-at":
			return LocalTime.MIN;
		case "sap-valid-to":
			return LocalTime.MAX;
		}
		return LocalTime.MIN;
	}
}
