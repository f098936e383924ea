/*
 * Converts between Java values and JDBC parameters or result columns, picking one of two
 * strategies by database type. getInstance returns a shared binder. setValue and getValue choose a
 * conversion from the CDS base type and the value's runtime class, then delegate temporal and
 * large-object work to abstract hooks. The generic strategy binds native JDBC temporal types with
 * explicit calendars and streams large objects. The SQLite strategy stores temporals as ISO text
 * and keeps large objects fully in memory.
 */
package com.sap.cds.impl;

import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.sap.cds.CdsException;
import com.sap.cds.impl.jdbc.DbType;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.util.CdsTypeUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.Function;

/**
 * Binds values to JDBC statements and reads them from result sets, with a
 * database specific handling of temporal and large object types.
 */
public abstract class JDBCBinder {

  /**
   * Per-thread calendar for the JVM default zone, created lazily and replaced by
   * getCalendarForDefaultTimeZone when the default zone's rules change. Calendar is mutable, so
   * each thread keeps its own.
   */
  private static final ThreadLocal<Calendar> LOCAL_CALENDAR = new ThreadLocal<>();
  /**
   * Per-thread UTC calendar, created on first use in each thread, so instants are stored and read
   * without a local-zone shift.
   */
  private static final ThreadLocal<Calendar> UTC = ThreadLocal.withInitial(() -> Calendar.getInstance(TimeZone.getTimeZone("UTC")));

  /**
   * Uses the driver's own temporal and stream methods. Instants use the UTC calendar, while dates
   * and times use the current default zone.
   */
  private static final JDBCBinder GENERIC_BINDER = new JDBCBinder() {

    @Override
    protected Instant getInstant(ResultSet result, int i) throws SQLException {
      // Reading with the UTC calendar matches setInstant, so a value written as 12:00Z reads back
      // as 12:00Z whatever the JVM zone is.
      Timestamp dt = result.getTimestamp(i, UTC.get());
      return dt != null ? dt.toInstant() : null;
    }

    @Override
    protected void setInstant(PreparedStatement pstmt, int i, Instant instant) throws SQLException {
      Timestamp ts = Timestamp.from(instant);
      pstmt.setTimestamp(i, ts, UTC.get());
    }

    @Override
    protected LocalDate getLocalDate(ResultSet result, int i) throws SQLException {
      Date date = result.getDate(i, getCalendarForDefaultTimeZone());
      return date != null ? date.toLocalDate() : null;
    }

    @Override
    protected void setLocalDate(PreparedStatement pstmt, int i, LocalDate localDate) throws SQLException {
      Date date = Date.valueOf(localDate);
      pstmt.setDate(i, date, getCalendarForDefaultTimeZone());
    }

    @Override
    protected Object getLocalTime(ResultSet result, int i) throws SQLException {
      Time time = result.getTime(i, getCalendarForDefaultTimeZone());
      return time != null ? time.toLocalTime() : null;
    }

    @Override
    protected void setLocalTime(PreparedStatement pstmt, int i, LocalTime localTime) throws SQLException {
      Time time = Time.valueOf(localTime);
      pstmt.setTime(i, time, getCalendarForDefaultTimeZone());
    }

    @Override
    protected Reader getLargeString(ResultSet result, int i) throws SQLException {
      // Under JDBC rules, this stream must be read before any other column of the row is fetched.
      return result.getCharacterStream(i);
    }

    @Override
    protected void setLargeString(PreparedStatement pstmt, int i, Reader reader) throws SQLException {
      pstmt.setCharacterStream(i, reader);
    }

    @Override
    protected InputStream getLargeBinary(ResultSet result, int i) throws SQLException {
      return result.getBinaryStream(i);
    }

    @Override
    protected void setLargeBinary(PreparedStatement pstmt, int i, InputStream stream)
        throws SQLException {
      pstmt.setBinaryStream(i, stream);
    }

  };

  /**
   * Temporal values are written as their ISO toString form and parsed back on read. Large objects
   * are copied whole into strings or byte arrays.
   */
  private static final JDBCBinder SQLITE_BINDER = new JDBCBinder() {

    @Override
    protected Instant getInstant(ResultSet result, int i) throws SQLException {
      // A SQL NULL yields null text and then a null Instant, so CdsTypeUtils.parseInstant is never
      // called with null.
      String txt = result.getString(i);
      if (txt == null) {
        return null;
      }

      return CdsTypeUtils.parseInstant(txt);
    }

    @Override
    protected void setInstant(PreparedStatement pstmt, int i, Instant instant) throws SQLException {
      // Instant.toString gives ISO-8601 in UTC, for example 2024-03-01T10:15:30Z.
      pstmt.setString(i, instant.toString());
    }

    @Override
    protected LocalDate getLocalDate(ResultSet result, int i) throws SQLException {
      return getAndParse(result, i, LocalDate::parse);
    }

    @Override
    protected void setLocalDate(PreparedStatement pstmt, int i, LocalDate localDate) throws SQLException {
      pstmt.setString(i, localDate.toString());
    }

    @Override
    protected LocalTime getLocalTime(ResultSet result, int i) throws SQLException {
      return getAndParse(result, i, LocalTime::parse);
    }

    // Shared null guard for text-encoded columns: it returns null for SQL NULL and otherwise
    // applies the parser, which may throw on malformed text.
    private <T> T getAndParse(ResultSet result, int i, Function<String,T> parser) throws SQLException {
      String txt = result.getString(i);
      return txt != null ? parser.apply(txt) : null;
    }

    @Override
    protected void setLocalTime(PreparedStatement pstmt, int i, LocalTime localTime) throws SQLException {
      pstmt.setString(i, localTime.toString());
    }

    @Override
    protected Reader getLargeString(ResultSet result, int i) throws SQLException {
      String txt = result.getString(i);
      // The whole column value is already in memory, and a Reader is only wrapped around it to
      // match the generic binder's return type.
      return txt != null ? new StringReader(txt) : null;
    }

    @Override
    protected void setLargeString(PreparedStatement pstmt, int i, Reader reader) throws SQLException {
      try {
        // Reads the entire Reader into one String before binding. An IOException is rethrown as an
        // unchecked CdsException.
        pstmt.setString(i, CharStreams.toString(reader));
      } catch (IOException e) {
        throw new CdsException("Unable to convert Readable to a String", e);
      }
    }

    @Override
    protected InputStream getLargeBinary(ResultSet result, int i) throws SQLException {
      byte[] bytes = result.getBytes(i);
      return bytes != null ? new ByteArrayInputStream(bytes) : null;
    }

    @Override
    protected void setLargeBinary(PreparedStatement pstmt, int i, InputStream stream) throws SQLException {
      try {
        // Buffers the whole stream as a byte array, so memory use grows with the size of the
        // content.
        pstmt.setBytes(i, ByteStreams.toByteArray(stream));
      } catch (IOException e) {
        throw new CdsException("Unable to convert InputStream to a byte array", e);
      }
    }

  };

  /**
   * Only DbType.SQLITE selects the text-based binder. Any other value, null included, gets the
   * generic one. Both instances are shared, so they hold no per-call state.
   */
  public static JDBCBinder getInstance(DbType dbtype) {
    if (dbtype == DbType.SQLITE) {
      return SQLITE_BINDER;
    }

    return GENERIC_BINDER;
  }

  /**
   * A String is parsed according to cdsType only when cdsType is non-null. Otherwise the value's
   * class picks the hook, and anything unmatched, including null, goes to setObject.
   */
  public void setValue(PreparedStatement pstmt, int i, Object value, CdsBaseType cdsType) throws SQLException {
    if (cdsType != null && value instanceof String) {
      String val = (String) value;
      switch (cdsType) {
        case TIMESTAMP:
          setInstant(pstmt, i, CdsTypeUtils.timestamp(val));
          break;

        case DATETIME:
          setInstant(pstmt, i, CdsTypeUtils.dateTime(val));
          break;

        case DATE:
          // LocalDate.parse expects ISO form such as 2024-03-01 and throws DateTimeParseException
          // on other text.
          setLocalDate(pstmt, i, LocalDate.parse(val));
          break;

        case TIME:
          setLocalTime(pstmt, i, LocalTime.parse(val));
          break;

        case UUID:
          // The text passes through CdsTypeUtils.parseUuid, and its result is bound as a string.
          pstmt.setString(i, CdsTypeUtils.parseUuid(val));
          break;

        default:
          // Other types, including STRING, bind the text unchanged and leave any conversion to the
          // driver.
          pstmt.setObject(i, val);
          break;
      }
    } else if (value instanceof Instant) {
      setInstant(pstmt, i, (Instant) value);
    } else if (value instanceof LocalDate) {
      setLocalDate(pstmt, i, (LocalDate) value);
    } else if (value instanceof LocalTime) {
      setLocalTime(pstmt, i, (LocalTime) value);
    } else if (value instanceof ZonedDateTime) {
      setZonedDateTime(pstmt, i, (ZonedDateTime) value);
    } else if (value instanceof Timestamp) {
      // java.sql types are turned into java.time values so that each database's own hook decides
      // the storage format.
      setInstant(pstmt, i, ((Timestamp) value).toInstant());
    } else if (value instanceof Time) {
      setLocalTime(pstmt, i, ((Time) value).toLocalTime());
    } else if (value instanceof Date) {
      setLocalDate(pstmt, i, ((Date) value).toLocalDate());
    } else if (value instanceof Reader) {
      setLargeString(pstmt, i, (Reader) value);
    } else if (value instanceof InputStream) {
      setLargeBinary(pstmt, i, (InputStream) value);
    } else {
      pstmt.setObject(i, value);
    }
  }

  /**
   * toInstant drops the zone but keeps the moment, so 10:00+02:00 is bound as 08:00Z after the
   * dateTime conversion.
   */
  private void setZonedDateTime(PreparedStatement pstmt, int i, ZonedDateTime zonedDateTime) throws SQLException {
    setInstant(pstmt, i, CdsTypeUtils.dateTime(zonedDateTime.toInstant()));
  }

  protected abstract void setLocalTime(PreparedStatement pstmt, int i, LocalTime localTime) throws SQLException;

  protected abstract void setLocalDate(PreparedStatement pstmt, int i, LocalDate localDate) throws SQLException;

  protected abstract void setInstant(PreparedStatement pstmt, int i, Instant instant) throws SQLException;

  protected abstract void setLargeString(PreparedStatement pstmt, int i, Reader reader) throws SQLException;

  protected abstract void setLargeBinary(PreparedStatement pstmt, int i, InputStream stream) throws SQLException;

  /**
   * Without a CDS type, the driver's getObject decides the Java type.
   */
  public Object getValue(ResultSet result, CdsBaseType cdsType, boolean isMediaType, int i) throws SQLException {
    if (cdsType != null) {
      return getValueFromResult(result, cdsType, isMediaType, i);
    }

    return result.getObject(i);
  }

  private Object getValueFromResult(ResultSet result, CdsBaseType cdsType, boolean isMediaType, int i) throws SQLException {
    switch (cdsType) {
      case TIMESTAMP:
        // TIMESTAMP and DATETIME both read an Instant, which is null for SQL NULL, and then pass
        // it through different CdsTypeUtils conversions.
        return CdsTypeUtils.timestamp(getInstant(result, i));

      case DATETIME:
        return CdsTypeUtils.dateTime(getInstant(result, i));

      case DATE:
        return getLocalDate(result, i);

      case TIME:
        return getLocalTime(result, i);

      case BOOLEAN: {
        // Primitive getters return false or 0 for SQL NULL. The wasNull check after the read turns
        // a NULL integer column into null instead of 0.
        boolean bool = result.getBoolean(i);
        return (result.wasNull()) ? null : bool;
      }

      case DECIMAL:
      case DECIMAL_FLOAT:
        return result.getBigDecimal(i);

      case DOUBLE: {
        double dbl = result.getDouble(i);
        return (result.wasNull()) ? null : dbl;
      }

      case INTEGER: {
        int in = result.getInt(i);
        return (result.wasNull()) ? null : in;
      }

      case INTEGER64: {
        long int64 = result.getLong(i);
        return (result.wasNull()) ? null : int64;
      }

      // A non-media LARGE_BINARY breaks out of the switch and is read by getBytes after it, like
      // BINARY.
      case LARGE_BINARY:
        if (isMediaType) {
          return getLargeBinary(result, i);
        }
        break;

      case BINARY:
        break;

      case LARGE_STRING:
        if (isMediaType) {
          return getLargeString(result, i);
        }
        // non-media large strings are read like plain strings

      case STRING: {
        // wasNull is checked after getString so that SQL NULL comes back as null.
        String str = result.getString(i);
        return (result.wasNull()) ? null : str;
      }

      default:
        return result.getObject(i);
    }

    // Reached only by BINARY and by a non-media LARGE_BINARY, and returns the whole value as a
    // byte array.
    return result.getBytes(i);
  }

  protected abstract Object getLocalTime(ResultSet result, int i) throws SQLException;

  protected abstract Object getLocalDate(ResultSet result, int i) throws SQLException;

  protected abstract Instant getInstant(ResultSet result, int i) throws SQLException;

  protected abstract Reader getLargeString(ResultSet result, int i) throws SQLException;

  protected abstract InputStream getLargeBinary(ResultSet result, int i) throws SQLException;

  /**
   * Calendar.getInstance is called only when this thread has no calendar yet, or when the rules
   * of its zone differ from the current default zone's.
   */
  private static Calendar getCalendarForDefaultTimeZone() {
    // After set, the second get returns the calendar just stored. Comparing rules instead of IDs
    // keeps the cached calendar when a differently named zone has identical rules.
    Calendar calendar = LOCAL_CALENDAR.get();
    if (null == calendar || !calendar.getTimeZone().hasSameRules(TimeZone.getDefault())) {
      LOCAL_CALENDAR.set(Calendar.getInstance(TimeZone.getDefault()));
    }
    return LOCAL_CALENDAR.get();
  }

}
