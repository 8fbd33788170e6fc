/*
 * Converts SQL column values to display text, dates and SQL literals, and parses text into a
 * column's value type.
 */
package com.raldaro.toadext.sql.adapter;

import com.raldaro.toadext.sql.dataset.DatasetColumn;

import java.text.ParseException;
import java.util.Date;

public interface ISqlValueParser {

    String toString(Object value);

    Date toDate(Object value);

    Object parse(DatasetColumn column, String value) throws ParseException;

    String toSqlString(Object value);
}
