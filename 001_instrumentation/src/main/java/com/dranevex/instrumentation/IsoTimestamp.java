/*
 * Formats one moment as text of the form yyyy-MM-ddTHH:mm:ss.SSSZ, built once in the constructor
 * and returned unchanged by toString. The no-argument and millisecond constructors read the
 * calendar in the zone held in utc. The Calendar constructor uses whatever zone the caller's
 * calendar has, yet still ends the text with Z.
 */
package com.dranevex.instrumentation;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class IsoTimestamp
{
	private static final TimeZone utc;
	private final String value;

	static
	{
		utc = TimeZone.getTimeZone(Uuid.unscramble(""));
	}

	IsoTimestamp()
	{
		this(Calendar.getInstance(utc));
	}

	public IsoTimestamp(long timestamp)
	{
		this(calendarOf(timestamp));
	}

	public IsoTimestamp(Calendar c)
	{
		StringBuffer buf = new StringBuffer();
		buf.append(c.get(Calendar.YEAR)).append('-');
		// Calendar months are zero-based, so March (2) becomes 3 and prints as 03.
		appendPadded2(buf, c.get(Calendar.MONTH) + 1).append('-');
		appendPadded2(buf, c.get(Calendar.DAY_OF_MONTH)).append('T');
		appendPadded2(buf, c.get(Calendar.HOUR_OF_DAY)).append(':');
		appendPadded2(buf, c.get(Calendar.MINUTE)).append(':');
		appendPadded2(buf, c.get(Calendar.SECOND)).append('.');
		appendPadded3(buf, c.get(Calendar.MILLISECOND)).append('Z');

		value = buf.toString();
	}

	public String toString()
	{
		return value;
	}

	/**
	 * Pads to three digits: 7 gets one zero here and one in appendPadded2 to give 007, 45 gives
	 * 045, and values of 100 or more are unchanged.
	 */
	private static StringBuffer appendPadded3(StringBuffer sb, int i)
	{
		if (i < 100)
		{
			sb.append('0');
		}

		return appendPadded2(sb, i);
	}

	private static StringBuffer appendPadded2(StringBuffer sb, int i)
	{
		if (i < 10)
		{
			sb.append('0');
		}

		return sb.append(i);
	}

	private static Calendar calendarOf(long timestamp)
	{
		Calendar c = Calendar.getInstance(utc);
		c.setTime(new Date(timestamp));
		return c;
	}
}
