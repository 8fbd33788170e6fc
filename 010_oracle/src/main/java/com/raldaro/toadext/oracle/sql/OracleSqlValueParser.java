/*
 * Converts between Oracle driver value objects, text and SQL literals. Driver classes are reached
 * only by name, through DriverUtil reflection and through class loaders taken from live values or
 * from the driver of the adapter registered as "oracle". toString and toSqlString route date types
 * through toDate, which rebuilds an oracle.sql.DATE from the value's bytes. parse goes the other
 * way, turning text into oracle.sql timestamp and interval objects. Other types fall back to
 * SqlValueParser.
 */
package com.raldaro.toadext.oracle.sql;

import com.raldaro.toadext.sql.adapter.DatabaseAdapterRegistry;
import com.raldaro.toadext.sql.adapter.SqlValueParser;
import com.raldaro.toadext.sql.dataset.DatasetColumn;

import java.lang.reflect.Constructor;
import java.sql.Driver;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * <em><b>[API]</b></em>Oracle SQL value parser.<br>
 * This implementation parses Oracle specific value.
 * 
 */
public class OracleSqlValueParser extends SqlValueParser {

  /**
   * Creates a new <code>OracleSqlValueParser</code> object.
   */
  public OracleSqlValueParser() {
    // The default locale is captured once, at construction.
    super(Locale.getDefault());
  }

  /**
   * {@inheritDoc}
   * This implementation handles Oracle specific types.
   * 
   */
  @Override
  public String toString(Object value) {
    if (value == null) {
      return null;
    }
    String type = value.getClass().getName();
    // The three timestamp classes are formatted through toDate and the inherited output format;
    // oracle.sql.DATE is left to the superclass.
    if ("oracle.sql.TIMESTAMPLTZ".equals(type)) {
      DateFormat format = getOutputDateFormat();
      return format.format(toDate(value));
    } else if ("oracle.sql.TIMESTAMPTZ".equals(type)) {
      DateFormat format = getOutputDateFormat();
      return format.format(toDate(value));      
    } else if ("oracle.sql.TIMESTAMP".equals(type)) {
      DateFormat format = getOutputDateFormat();
      return format.format(toDate(value));
    } else if ("oracle.sql.INTERVALDS".equals(type)) {
      // Every hyphen is removed and one leading minus added; otherwise a plus sign is prefixed,
      // e.g. text "1 02:03:04.0" becomes "+1 02:03:04.0".
      String text = DriverUtil.invokeMethod(value, "stringValue");
      if (text.contains("-")) {
        text = text.replace("-", "");
        text = "-" + text;
      } else {
        text = "+" + text;
      }
      return text;
    } else if ("oracle.sql.ROWID".equals(type)) {
      return (String) DriverUtil.invokeMethod(value, "stringValue");
    }
    return super.toString(value);
  }

  /**
   * {@inheritDoc}
   * This implementation parses oracle data types.
   * 
   */
  @Override
  public Date toDate(Object value) {
    if (DriverUtil.isDateType(value)) {
      byte[] bytes = DriverUtil.invokeMethod(value, "getBytes");
      try {
        // oracle.sql.DATE is looked up in the loader that defined the value's class. A DATE built
        // from the value's raw bytes, whatever its timestamp variant, then supplies the result
        // through timestampValue.
        ClassLoader loader = value.getClass().getClassLoader();
        Class<?> oracleDate = Class.forName("oracle.sql.DATE", true, loader);
        Constructor<?> ctr = oracleDate.getConstructor(byte[].class);
        Object oracleDateObj = ctr.newInstance(new Object[] { bytes });
        return DriverUtil.invokeMethod(oracleDateObj, "timestampValue");
      } catch (Exception e) {
        throw new OracleAdapterException(e);
      }
    }
    return super.toDate(value);
  }

  /**
   * {@inheritDoc}
   * This implementation parses string value to oracle date type values.
   * 
   */
  @Override
  public Object parse(DatasetColumn column, String value) throws ParseException {
    Object oracleValue;
    switch (column.dataType) {
      // -102 and -101 are the type codes that the existing comments name TIMESTAMPLTZ and
      // TIMESTAMPTZ.
      case -102: // TIMESTAMPLTZ
      case -101: // TIMESTAMPTZ
      case Types.DATE:
      case Types.TIMESTAMP:
        try {
          // The text goes through the inherited createCalendar and then becomes an
          // oracle.sql.TIMESTAMP. Its bytes seed the TZ and LTZ objects, while DATE and TIMESTAMP
          // columns both receive the TIMESTAMP object itself.
          Calendar calendar = createCalendar(value);
          Timestamp timestamp = new Timestamp(calendar.getTimeInMillis());
          Object jtimestamp = newInstance("oracle.sql.TIMESTAMP", Timestamp.class, timestamp);
          byte[] ba = (byte[]) DriverUtil.invokeMethod(jtimestamp, "getBytes");
          switch (column.dataType) {
            case -102:
              oracleValue = newInstance("oracle.sql.TIMESTAMPLTZ", byte[].class, ba);
              break;
            case -101:
              oracleValue = newInstance("oracle.sql.TIMESTAMPTZ", byte[].class, ba);
              break;
            default:
              oracleValue = jtimestamp;
          }
          // Leaves the outer switch; without it control would fall into the interval case.
          break;
        } catch (Exception e) {
          // Any failure, from unparseable text to a missing driver class, becomes a ParseException
          // at offset 0, and the cause is not kept.
          throw new ParseException("Input is not a legal date.", 0);
        }
      case -104: { // INTERVALDS
        try {
          // The interval text is passed unchanged to the string constructor of
          // oracle.sql.INTERVALDS.
          oracleValue = newInstance("oracle.sql.INTERVALDS", String.class, value);
          break;
        } catch (Exception e) {
          throw new ParseException("Input is not a legal interval.", 0);
        }
      }
      default:
        oracleValue = super.parse(column, value);
    }
    return oracleValue;
  }
    
  private Object newInstance(String className, Class<?> argType, Object arg) {
    // Classes come from the loader of the registered adapter's driver rather than from a value. If
    // that driver is null, driver.getClass() throws outside the try, and parse reports it as a
    // ParseException.
    Driver driver = DatabaseAdapterRegistry.getAdapterById("oracle").getDriver();
    ClassLoader loader = driver.getClass().getClassLoader();
    try {
      Class<?> oracleDate = Class.forName(className, true, loader);
      Constructor<?> ctr = oracleDate.getConstructor(argType);
      return ctr.newInstance(arg);
    } catch (Exception e) {
      throw new OracleAdapterException(e);
    }
  }

  /**
   * {@inheritDoc}
   * This implementation parses oracle specific objects to string.
   * 
   */
  @Override
  public String toSqlString(Object value) {
    if (value != null) {
      String type = value.getClass().getName();
      // A ROWID becomes its stringValue text wrapped in single quotes.
      if ("oracle.sql.ROWID".equals(type)) {
        String stringValue = DriverUtil.invokeMethod(value, "stringValue");
        return "'" + stringValue + "'";
      }
      // Any other non-null value is tried as a date; toDate hands non-Oracle types to the
      // superclass.
      Date date = toDate(value);
      if (date != null) {
        // The pattern uses the default time zone and prints three fraction digits, which the FF
        // field of the Oracle mask accepts. TZ and LTZ values get TO_TIMESTAMP_TZ and all others
        // TO_TIMESTAMP, with the same mask; the text carries no zone offset.
        String format = "yyyy-MM-dd HH:mm:ss.SSS";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        String timestamp = sdf.format(date);
        if ("oracle.sql.TIMESTAMPTZ".equals(type) || "oracle.sql.TIMESTAMPLTZ".equals(type)) {
          StringBuilder sb = new StringBuilder();
          sb.append("TO_TIMESTAMP_TZ('");
          sb.append(timestamp);
          sb.append("','");
          sb.append("YYYY-MM-DD HH24:MI:SS.FF')");
          return sb.toString();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("TO_TIMESTAMP('");
        sb.append(timestamp);
        sb.append("','");
        sb.append("YYYY-MM-DD HH24:MI:SS.FF')");
        return sb.toString();
      }
    }
    // Null values, and values for which toDate gives no date, are rendered by the superclass.
    return super.toSqlString(value);
  }
}
