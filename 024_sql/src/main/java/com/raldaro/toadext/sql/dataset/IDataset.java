/*
 * Contract for a row-and-column table with a movable current-row cursor. It is filled by fetch
 * from a JDBC result set or by append and insert, read by name or index, and watched through
 * listeners. DatasetConverter drives it through setRow, next, getColumn and toString(Object).
 */
package com.raldaro.toadext.sql.dataset;

import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.adapter.ISqlValueComparator;

import java.sql.ResultSet;
import java.util.Date;
import java.util.List;

public abstract interface IDataset
{
  /**
   * Cursor positions before the first row and after the last; DatasetConverter sets BOF and then
   * steps forward with next().
   */
  public static final int BOF = -1;
  public static final int EOF = -2;

  /**
   * LocalDataset rejects this call; ScrollableDataset keeps the executor and result set for later
   * reads.
   */
  public abstract void fetch(ISqlExecutor executor, ResultSet rs);

  public abstract void clear();

  public abstract void addColumn(String name, int dataType, int precision, int scale, boolean nullable);

  public abstract List<DatasetColumn> getColumns();

  public abstract int append(Object... values);

  public abstract int insert();

  public abstract int insert(int row);

  public abstract void remove();

  public abstract void remove(int row);

  public abstract void put(int column, Object value);

  public abstract void put(int row, int column, Object value);

  public abstract boolean exists(String name);

  public abstract boolean next();

  public abstract int getRow();

  public abstract void setRow(int row);

  public abstract int getRowCount();

  public abstract String getString(String name);

  public abstract String getString(int column);

  public abstract Date getDate(int column);

  public abstract Date getDate(String name);

  public abstract int getInt(String name);

  public abstract int getInt(String name, int defaultValue);

  public abstract int getInt(int column);

  public abstract <T> T get(String name);

  public abstract <T> T get(int column);

  public abstract Object get(int row, int column);

  public abstract String toString(int row, int column);

  public abstract int getColumnCount();

  public abstract DatasetColumn getColumn(int index);

  public abstract void addListener(IDatasetListener listener);

  public abstract void removeListener(IDatasetListener listener);

  /**
   * ScrollableDataset returns the new index of the row that was at the given position, so a caller
   * can keep its selection after the sort.
   */
  public abstract int sort(int column, boolean descending, int row, ISqlValueComparator comparator);

  public abstract int reverse(int row);

  /**
   * Turns a cell value into display text; LocalDataset returns null for null and otherwise calls
   * Object.toString, while ScrollableDataset uses its parser.
   */
  public abstract String toString(Object object);
}
