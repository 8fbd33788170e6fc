package com.raldaro.toadext.sql.dataset;

import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.adapter.ISqlValueComparator;

import java.sql.ResultSet;
import java.util.Date;
import java.util.List;

public abstract interface IDataset
{
  public static final int BOF = -1;
  public static final int EOF = -2;

  public abstract void fetch(ISqlExecutor paramSqlExecutor, ResultSet paramResultSet);

  public abstract void clear();

  public abstract void addColumn(String paramString, int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean);

  public abstract List<DatasetColumn> getColumns();

  public abstract int append(Object... paramArrayOfObject);

  public abstract int insert();

  public abstract int insert(int paramInt);

  public abstract void remove();

  public abstract void remove(int paramInt);

  public abstract void put(int paramInt, Object paramObject);

  public abstract void put(int paramInt1, int paramInt2, Object paramObject);

  public abstract boolean exists(String paramString);

  public abstract boolean next();

  public abstract int getRow();

  public abstract void setRow(int paramInt);

  public abstract int getRowCount();

  public abstract String getString(String paramString);

  public abstract String getString(int paramInt);

  public abstract Date getDate(int paramInt);

  public abstract Date getDate(String paramString);

  public abstract int getInt(String paramString);

  public abstract int getInt(String paramString, int paramInt);

  public abstract int getInt(int paramInt);

  public abstract <T> T get(String paramString);

  public abstract <T> T get(int paramInt);

  public abstract Object get(int paramInt1, int paramInt2);

  public abstract String toString(int paramInt1, int paramInt2);

  public abstract int getColumnCount();

  public abstract DatasetColumn getColumn(int paramInt);

  public abstract void addListener(IDatasetListener paramIDatasetListener);

  public abstract void removeListener(IDatasetListener paramIDatasetListener);

  public abstract int sort(int paramInt1, boolean paramBoolean, int paramInt2, ISqlValueComparator paramISqlValueComparator);

  public abstract int reverse(int paramInt);

  public abstract String toString(Object paramObject);
}
