/*
 * Converts CDS values between text, Java objects and the java.time types used for each CDS base
 * type. The parse method looks up a per-type function in a static table built once at class load.
 * The normalizers accept several Java forms of a date, time or instant and return one java.time
 * value; missing zones are read as UTC. Timestamps are cut to microseconds and date-times to
 * seconds, and unreadable input mostly ends in a CdsDataException.
 */
package com.sap.cds.util;

import com.google.common.io.BaseEncoding;
import com.sap.cds.CdsException;
import com.sap.cds.ql.CdsDataException;
import com.sap.cds.reflect.CdsBaseType;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdsTypeUtils {
	private static final Logger logger = LoggerFactory.getLogger(CdsTypeUtils.class);

	/**
	 * UTC zone, used when converting java.util.Date values and in the whitespace fallback of
	 * parseInstant.
	 */
	private static final ZoneId ZULU = ZoneId.of("Z");

	/**
	 * The numeric parsers throw NumberFormatException, a subclass of IllegalArgumentException,
	 * which parse catches and rewraps.
	 */
	private static final Map<CdsBaseType, Function<String, ?>> parsers = new EnumMap<>(CdsBaseType.class);
	static {
		parsers.put(CdsBaseType.UUID, CdsTypeUtils::parseUuid);
		// Boolean.valueOf ignores case, so "TRUE", "1" and "X" give true; any other text, such as
		// "yes", gives false rather than an error.
		parsers.put(CdsBaseType.BOOLEAN, s -> Boolean.valueOf(s) || "1".equals(s) || "X".equals(s));
		parsers.put(CdsBaseType.INTEGER, Integer::valueOf);
		parsers.put(CdsBaseType.INTEGER64, Long::valueOf);
		parsers.put(CdsBaseType.DECIMAL, BigDecimal::new);
		parsers.put(CdsBaseType.DECIMAL_FLOAT, BigDecimal::new);
		parsers.put(CdsBaseType.DOUBLE, Double::parseDouble);
		parsers.put(CdsBaseType.DATE, CdsTypeUtils::parseDate);
		parsers.put(CdsBaseType.TIME, CdsTypeUtils::parseTime);
		parsers.put(CdsBaseType.DATETIME, CdsTypeUtils::parseInstant);
		parsers.put(CdsBaseType.TIMESTAMP, CdsTypeUtils::parseInstant);
		parsers.put(CdsBaseType.STRING, s -> s);
		parsers.put(CdsBaseType.LARGE_STRING, s -> s);
		parsers.put(CdsBaseType.BINARY, CdsTypeUtils::parseHex);
		parsers.put(CdsBaseType.LARGE_BINARY, CdsTypeUtils::parseHex);
	}

	private CdsTypeUtils() {
		// prevent instance creation
	}

	/**
	 * Matches the exact class name, so a subclass or a primitive class such as int.class (name
	 * "int") reaches the default branch and throws. Float and Double both map to DOUBLE, and
	 * Instant maps to TIMESTAMP rather than DATETIME.
	 */
	public static CdsBaseType cdsType(Class<?> javaType) {
		switch(javaType.getName()) {
		case "java.lang.Boolean":
			return CdsBaseType.BOOLEAN;
		case "java.util.UUID":
			return CdsBaseType.UUID;
		case "java.lang.Integer":
			return CdsBaseType.INTEGER;
		case "java.lang.Long":
			return CdsBaseType.INTEGER64;
		case "java.math.BigDecimal":
			return CdsBaseType.DECIMAL;
		case "java.lang.Float":
		case "java.lang.Double":
			return CdsBaseType.DOUBLE;
		case "java.time.LocalDate":
			return CdsBaseType.DATE;
		case "java.time.LocalTime":
			return CdsBaseType.TIME;
		case "java.time.Instant":
			return CdsBaseType.TIMESTAMP;
		case "java.lang.String":
			return CdsBaseType.STRING;
		default:
			throw new CdsException("Cannot find CDS base type for Java type '" + javaType + "'");
		}
	}

	/**
	 * The cdsType argument only feeds the error message. Strings go through parseInstant, so
	 * zone-less text is read as UTC.
	 */
	private static Instant instant(String cdsType, Object object) {
		if(object == null) {
			return null;
		}
		if(object instanceof Instant) {
			return (Instant) object;
		}
		if(object instanceof ZonedDateTime) {
			return ((ZonedDateTime) object).toInstant();
		}
		if(object instanceof String) {
			return parseInstant((String) object);
		}
		if(object instanceof Date) {
			return ((Date) object).toInstant();
		}
		if(object instanceof Timestamp) {
			return ((Timestamp) object).toInstant();
		}
		String msg = MessageFormat.format("Unexpected Java class for element with type {0}: {1}", cdsType, object.getClass().getName());
		throw new IllegalArgumentException(msg);
	}

	/**
	 * java.sql.Date is tested before java.util.Date because it is a subclass and has its own
	 * toLocalDate. A plain Date is read in UTC, so an instant late in the UTC day keeps that day
	 * even where the JVM zone has moved to the next.
	 */
	public static LocalDate localDate(Object object) {
		if(object == null) {
			return null;
		}
		if(object instanceof LocalDate) {
			return (LocalDate) object;
		}
		if(object instanceof String) {
			return parseDate((String) object);
		}
		if(object instanceof java.sql.Date) {
			return ((java.sql.Date) object).toLocalDate();
		}
		if(object instanceof Date) {
			Date utilDate = (Date) object;
			return utilDate.toInstant().atZone(ZULU).toLocalDate();
		}
		throw new CdsDataException("Unexpected Java class for element with type cds.Date: " + object.getClass().getName());
	}

	/**
	 * Same order as localDate: java.sql.Time before its superclass Date, whose instant is read as
	 * a UTC wall-clock time.
	 */
	public static LocalTime localTime(Object object) {
		if(object == null) {
			return null;
		}
		if(object instanceof LocalTime) {
			return (LocalTime) object;
		}
		if(object instanceof String) {
			return parseTime((String) object);
		}
		if(object instanceof Time) {
			return ((Time) object).toLocalTime();
		}
		if(object instanceof Date) {
			Date utilDate = (Date) object;
			return utilDate.toInstant().atZone(ZULU).toLocalTime();
		}
		throw new CdsDataException("Unexpected Java class for element with type cds.Time: " + object.getClass().getName());
	}

	public static Instant timestamp(Object object) {
		return timestamp(instant("cds.Timestamp", object));
	}

	public static Instant timestamp(Instant i) {
		if(i == null) {
			return null;
		}
		// Drops digits below microseconds, e.g. 12:00:00.123456789Z becomes 12:00:00.123456Z.
		return i.truncatedTo(ChronoUnit.MICROS);
	}

	public static Instant dateTime(Object object) {
		return dateTime(instant("cds.DateTime", object));
	}

	/**
	 * Goes through toString, so a Double 0.1 becomes BigDecimal 0.1 rather than its exact binary
	 * value.
	 */
	public static BigDecimal bigDecimal(Object object) {
		return new BigDecimal(object.toString());
	}

	/**
	 * Truncates instead of rounding: 12:00:00.999Z becomes 12:00:00Z.
	 */
	public static Instant dateTime(Instant i) {
		if(i == null) {
			return null;
		}
		// round to seconds
		return i.truncatedTo(ChronoUnit.SECONDS);
	}

	/**
	 * First tries ISO 8601 with an offset or zone; text without one fails this step and falls back
	 * to the whitespace format.
	 */
	public static Instant parseInstant(String txt) {
		try {
			return ZonedDateTime.parse(txt).toInstant();
		} catch(DateTimeParseException ex) {
			logger.debug("found non-iso-8601 timestamp: {}", txt);
			// do non-ISO 8601 parsing

			try {
				// The fallback expects a date and a time separated by whitespace and reads them as
				// UTC; text without the time is refused like other unreadable text.
				String[] splits = txt.split("\\s+"); // split "yyyy-mm-dd hh:mm:ss[.mmm]"

				// Tokens after the second are ignored; a missing second token raises
				// ArrayIndexOutOfBoundsException, caught below.
				LocalDate date = LocalDate.parse(splits[0]);
				LocalTime time = LocalTime.parse(splits[1]);

				return LocalDateTime.of(date, time).atZone(ZULU).toInstant();
			} catch(DateTimeParseException | ArrayIndexOutOfBoundsException e) {
				throw new CdsDataException("Cannot parse instant. Text '" + txt + "' is neither ISO 8601 nor ISO/IEC 9075", e);
			}
		}
	}

	/**
	 * Accepts only ISO dates (yyyy-mm-dd) and wraps a parse failure in CdsDataException.
	 */
	public static LocalDate parseDate(String txt) {
		try {
			return LocalDate.parse(txt);
		} catch(DateTimeParseException ex) {
			String msg = MessageFormat.format("Value {0} cannot be converted to CDS type cds.Date", txt);
			throw new CdsDataException(msg, ex);
		}
	}

	public static LocalTime parseTime(String txt) {
		try {
			return LocalTime.parse(txt);
		} catch(DateTimeParseException ex) {
			String msg = MessageFormat.format("Value {0} cannot be converted to CDS type cds.Time", txt);
			throw new CdsDataException(msg, ex);
		}
	}

	/**
	 * Normalizes any value by its text: "  AB-CD  " becomes "ab-cd". The format is not checked.
	 */
	public static String parseUuid(Object obj) {
		if (obj == null) {
			return null;
		}
		String txt = obj.toString(); // e.g. a java.util.UUID
		return parseUuid(txt);
	}

	private static String parseUuid(String txt) {
		return txt.trim().toLowerCase(Locale.US);
	}

	/**
	 * A null type returns the text unchanged. Only IllegalArgumentException is rewrapped;
	 * CdsDataException from the date and time parsers passes through as thrown.
	 */
	public static Object parse(CdsBaseType type, String txt) {
		if (type == null) {
			return txt;
		}
		if(txt == null) {
			return null;
		}
		try {
			return parsers.get(type).apply(txt);
		} catch(IllegalArgumentException ex) {
			String msg = MessageFormat.format("Value {0} cannot be converted to CDS type {1}", txt, type.cdsName());
			throw new CdsDataException(msg, ex);
		}
	}

	/**
	 * Upper-cases first because Guava's base16 alphabet expects upper-case digits, e.g. "0aff"
	 * gives bytes 0x0A, 0xFF. Odd-length or non-hex text throws IllegalArgumentException, which
	 * parse rewraps.
	 */
	private static byte[] parseHex(String s) {
		return BaseEncoding.base16().decode(s.toUpperCase(Locale.US));
	}
}
