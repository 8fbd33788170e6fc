/*
 * Converts JDBC column values to locale-formatted text, and parses user input back into typed
 * values for a dataset column. Date patterns come from an IDatePatternProvider service, which is
 * tracked through the bundle context opened when the class loads. When the provider gives no
 * pattern, locale default styles are used instead. Output runs through toString and
 * getOutputDateFormat. Input runs through parse, which for date and timestamp columns calls
 * createCalendar to try each input format in turn.
 */
package com.raldaro.toadext.sql.adapter;

import com.raldaro.toadext.sql.IDatePatternProvider;
import com.raldaro.toadext.sql.ToadextSqlPlugin;
import com.raldaro.toadext.sql.dataset.DatasetColumn;
import com.raldaro.toadext.util.Str;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class SqlValueParser implements ISqlValueParser {

    /**
     * Shared by all instances; getService returns the currently tracked pattern provider.
     */
    private static ServiceTracker serviceTracker;

    static {
        BundleContext bundleContext = Platform.getBundle(ToadextSqlPlugin.ID).getBundleContext();
        serviceTracker = new ServiceTracker(bundleContext, IDatePatternProvider.class.getName(), null);
        // Tracking starts at class load, so a provider registered afterwards is still returned by
        // later getService calls.
        serviceTracker.open();
    }

    /**
     * Used for every number and date format built here, except the last fallback input format.
     */
    private final Locale locale;

    protected SqlValueParser(Locale locale) {
        this.locale = locale;
    }

    public String toString(final Object value) {
        if (value == null) {
            return null;
        }
        // The Date checked here is java.sql.Date. A plain java.util.Date that is neither a
        // Timestamp nor a java.sql.Date therefore falls through to toString.
        if (value instanceof byte[]) {
            return Str.toHex((byte[]) value);
        } else if (value instanceof Timestamp) {
            return getOutputDateFormat().format((Timestamp) value);
        } else if (value instanceof Date) {
            return getOutputDateFormat().format((Date) value);
        } else if (value instanceof BigDecimal) {
            NumberFormat nf = NumberFormat.getNumberInstance(locale);
            // The fraction is capped at the value's scale and grouping is off. For example,
            // 1234.50 with scale 2 prints as 1234.5 in an English locale, with no thousands
            // separator, because trailing zeros are not forced.
            nf.setMaximumFractionDigits(((BigDecimal) value).scale());
            nf.setGroupingUsed(false);
            return nf.format(value);
        } else {
            return value.toString();
        }
    }

    /**
     * Gets format used to convert date values to strings. Creates a new date
     * format on every call.
     */
    protected final DateFormat getOutputDateFormat() {
        IDatePatternProvider patternProvider = (IDatePatternProvider) serviceTracker.getService();
        String pattern = patternProvider.getOutputPattern();
        // A null or empty pattern falls back to the locale's medium date and time style.
        if (!Str.isEmpty(pattern)) {
            return new SimpleDateFormat(pattern, locale);
        } else {
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
        }
    }

    protected final DateFormat[] getInputDateFormats() {
        IDatePatternProvider patternProvider = (IDatePatternProvider) serviceTracker.getService();
        String[] patterns = patternProvider.getInputPatterns();
        // A null or empty pattern array selects the built-in fallback list below.
        if (patterns != null && patterns.length > 0) {
            DateFormat[] formats = new DateFormat[patterns.length];
            for (int i = 0; i < formats.length; i++) {
                formats[i] = new SimpleDateFormat(patterns[i], locale);
            }
            return formats;
        } else {
            // The fallbacks are tried in this order: medium date with short, medium, long and full
            // time, and finally a date-only format in the JVM's default locale and style.
            return new DateFormat[] {
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale),
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale),
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG, locale),
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.FULL, locale),
                DateFormat.getDateInstance()
            };
        }
    }

    public java.util.Date toDate(final Object value) {
        // Values that are not dates, including null, give null.
        return value instanceof java.util.Date ? (java.util.Date) value : null;
    }

    public Object parse(final DatasetColumn column, final String value) throws ParseException {
        Object result;
        switch (column.dataType) {
        case Types.NUMERIC:
            try {
                NumberFormat formmater = NumberFormat.getNumberInstance(locale);
                // Asking DecimalFormat for a BigDecimal keeps every typed digit instead of going
                // through a double.
                if (formmater instanceof DecimalFormat) {
                    ((DecimalFormat) formmater).setParseBigDecimal(true);
                }
                Number n = formmater.parse(value);
                BigDecimal r = n instanceof BigDecimal ? (BigDecimal) n : BigDecimal.valueOf(n.doubleValue());
                // A precision of 0 uses scale 38; otherwise the column's scale applies.
                // UNNECESSARY rejects any loss of digits: with scale 2, the input 3.1 becomes
                // 3.10, but 3.14159 throws, and that is reported as the ParseException below.
                r = r.setScale(column.precision == 0 ? 38 : column.scale, RoundingMode.UNNECESSARY);
                result = r;
            } catch (Exception e) {
                throw new ParseException("Input is not a legal number.", 0);
            }
            break;

        case Types.DATE:
        case Types.TIMESTAMP:
            try {
                Calendar c = createCalendar(value);
                // Both column types are built from the same parsed instant in milliseconds.
                result = column.dataType == Types.TIMESTAMP ? (Object) new java.sql.Timestamp(c.getTimeInMillis()) : new java.sql.Date(c.getTimeInMillis());
            } catch (Exception e) {
                throw new ParseException("Input is not a legal date.", 0);
            }
            break;

        default:
            // Every other SQL type keeps the input text unchanged.
            result = value;
            break;
        }
        return result;
    }

    protected Calendar createCalendar(final String value) throws ParseException {
        java.util.Date d = null;
        // The first format that parses the text wins; a format that fails just moves on to the
        // next one.
        for (DateFormat format : getInputDateFormats()) {
            try {
                d = format.parse(value);
            } catch (ParseException e) {
                continue;
            }
            break;
        }
        if (d == null) {
            throw new ParseException("Date value \"" + value + "\" can't be parsed.", 0);
        }

        Calendar c = Calendar.getInstance(locale);
        c.setTime(d);
        int year = c.get(Calendar.YEAR);
        // Repairs years that were parsed literally from two digits. For example, 5 becomes 2005,
        // 75 becomes 1975, and 1975 is left alone.
        if (year < 30) {
            c.set(Calendar.YEAR, 2000 + year);
        } else if (year < 100) {
            c.set(Calendar.YEAR, 1900 + year);
        }
        return c;
    }

    public String toSqlString(Object value) {
        if (value == null) {
            // Null becomes the SQL keyword NULL; every other value is rendered with its own
            // toString.
            return "NULL";
        } else {
            return value.toString();
        }
    }
}
