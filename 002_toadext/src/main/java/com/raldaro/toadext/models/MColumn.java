/*
 * Models one column of a table-like object and loads a table's columns from the Oracle data
 * dictionary. The nested Resolver picks one of four dictionary queries through getColumnsSQL,
 * based on server version, whether the schema is the default one and connection privilege. It
 * binds the names, then turns each returned row into an MColumn with data type, default,
 * nullability, id, nested table and comment. The package-private setters are filled in during
 * loading. modifyComment builds and runs a COMMENT ON COLUMN statement and updates the cached
 * comment only on success.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.util.Str;

public class MColumn extends AbstractDBO
  implements IColumn
{
  /**
   * Reads the USER_ views, so it covers the connected user's own tables; the second and third
   * binds are matched against the ALL_REFS and ALL_NESTED_TABLES owners. DECODE reports
   * CHAR_LENGTH when CHAR_USED is set and DATA_LENGTH otherwise.
   */
  private static final String DEFAULT_SCHEMA_COLUMNS = "SELECT TC.COLUMN_NAME,TC.DATA_TYPE_OWNER,TC.DATA_TYPE,DECODE(TC.CHAR_USED,NULL,TC.DATA_LENGTH,TC.CHAR_LENGTH) DATA_LENGTH,TC.CHAR_USED,TC.DATA_PRECISION,\nTC.DATA_SCALE,TC.DATA_DEFAULT,CC.COMMENTS,NULLABLE,TC.COLUMN_ID,R.SCOPE_TABLE_OWNER,R.SCOPE_TABLE_NAME,NT.TABLE_NAME AS NESTED_TABLE_NAME\nFROM\nSYS.USER_TAB_COLUMNS TC, SYS.USER_COL_COMMENTS CC, SYS.ALL_REFS R, SYS.ALL_NESTED_TABLES NT\nWHERE TC.TABLE_NAME=? AND TC.TABLE_NAME=CC.TABLE_NAME(+) AND TC.COLUMN_NAME=CC.COLUMN_NAME(+) AND ? = R.OWNER(+) AND TC.COLUMN_NAME=R.COLUMN_NAME(+) AND TC.TABLE_NAME=R.TABLE_NAME(+)AND ? =NT.OWNER(+) AND TC.COLUMN_NAME=NT.PARENT_TABLE_COLUMN(+) AND TC.TABLE_NAME=NT.PARENT_TABLE_NAME(+) ORDER BY TC.COLUMN_ID";
  /**
   * Used below server version 9.0; CHAR_USED, scope and nested-table columns come back as NULL so
   * that the resolver and getColumnDataType can read the same column names.
   */
  private static final String COLUMNS_V8 = "SELECT TC.COLUMN_NAME,TC.DATA_TYPE_OWNER,TC.DATA_TYPE,TC.DATA_LENGTH,NULL AS CHAR_USED,TC.DATA_PRECISION,\n       TC.DATA_SCALE,TC.DATA_DEFAULT,CC.COMMENTS,NULLABLE,TC.COLUMN_ID,NULL AS SCOPE_TABLE_OWNER,NULL AS SCOPE_TABLE_NAME,NULL AS NESTED_TABLE_NAME\n  FROM ALL_TAB_COLUMNS TC, ALL_COL_COMMENTS CC\n WHERE TC.TABLE_NAME=? AND TC.OWNER=? AND TC.TABLE_NAME=CC.TABLE_NAME(+) AND ?=CC.OWNER(+) AND TC.COLUMN_NAME=CC.COLUMN_NAME(+)\n ORDER BY TC.COLUMN_ID";
  private static final String OTHER_SCHEMA_COLUMNS = "SELECT TC.COLUMN_NAME,TC.DATA_TYPE_OWNER,TC.DATA_TYPE,DECODE(TC.CHAR_USED,NULL,TC.DATA_LENGTH,TC.CHAR_LENGTH) DATA_LENGTH,TC.CHAR_USED,TC.DATA_PRECISION,\n       TC.DATA_SCALE,TC.DATA_DEFAULT,CC.COMMENTS,NULLABLE,TC.COLUMN_ID,R.SCOPE_TABLE_OWNER,R.SCOPE_TABLE_NAME,NT.TABLE_NAME AS NESTED_TABLE_NAME\n  FROM ALL_TAB_COLUMNS TC, ALL_COL_COMMENTS CC, SYS.ALL_REFS R, SYS.ALL_NESTED_TABLES NT\n WHERE TC.TABLE_NAME=? AND TC.OWNER=? AND TC.TABLE_NAME=CC.TABLE_NAME(+) AND ?=CC.OWNER(+) AND TC.COLUMN_NAME=CC.COLUMN_NAME(+)   AND TC.OWNER=R.OWNER(+) AND TC.COLUMN_NAME=R.COLUMN_NAME(+) AND TC.TABLE_NAME=R.TABLE_NAME(+)\n   AND TC.OWNER=NT.OWNER(+) AND TC.COLUMN_NAME=NT.PARENT_TABLE_COLUMN(+) AND TC.TABLE_NAME=NT.PARENT_TABLE_NAME(+)\n ORDER BY TC.COLUMN_ID";
  /**
   * Like the version 8 query, it returns NULL for CHAR_USED, scope and nested table, so the length
   * always comes from DATA_LENGTH and no REF scope or nested table is set.
   */
  private static final String OTHER_SCHEMA_COLUMNS_PRIVILEGED = "SELECT TC.COLUMN_NAME,TC.DATA_TYPE_OWNER,TC.DATA_TYPE,TC.DATA_LENGTH,NULL AS CHAR_USED,TC.DATA_PRECISION, \t\tTC.DATA_SCALE,TC.DATA_DEFAULT,CC.COMMENTS,NULLABLE,TC.COLUMN_ID,NULL AS SCOPE_TABLE_OWNER,NULL AS SCOPE_TABLE_NAME,NULL AS NESTED_TABLE_NAME \tFROM SYS.DBA_TAB_COLUMNS TC,SYS.DBA_COL_COMMENTS CC  WHERE TC.TABLE_NAME=? AND TC.OWNER=? AND TC.TABLE_NAME=CC.TABLE_NAME AND ?=CC.OWNER AND TC.COLUMN_NAME=CC.COLUMN_NAME ORDER BY TC.COLUMN_ID";
  private final DataType dataType;
  private int id;
  private String comment = "";
  private String defaultValue;
  private boolean nullable;
  private IMTable nestedTable;

  /**
   * Rows with a SCOPE_TABLE_OWNER give a DataType bound to that scope table and no length.
   * Otherwise only CHAR-like types and RAW read a length and CHAR_USED, and NUMBER reads precision
   * as length and scale as the second value; e.g. NUMBER(10,2) gives 10 and 2. Every other type
   * keeps 0, 0 and a null charUsed.
   */
  static DataType getColumnDataType(IMConnection connection, IDataset data)
  {
    String type = data.getString("DATA_TYPE");

    IMSchema s = connection.getSchema(data.getString("DATA_TYPE_OWNER"));

    if (data.getString("SCOPE_TABLE_OWNER") != null) {
      IMSchema schema = connection.getSchema(data.getString("SCOPE_TABLE_OWNER"));
      IMTable table = schema.getTable(data.getString("SCOPE_TABLE_NAME"));
      return new DataType(s, type, table);
    }
    int length = 0;
    int percision = 0;
    String charUsed = null;

    // The substring test also matches VARCHAR2, NCHAR and NVARCHAR2, not just CHAR.
    if ((type.indexOf("CHAR") >= 0) || ("RAW".equals(type))) {
      length = data.getInt("DATA_LENGTH");
      charUsed = data.getString("CHAR_USED");
    }
    else if ("NUMBER".equals(type)) {
      length = data.getInt("DATA_PRECISION");
      percision = data.getInt("DATA_SCALE");
    }

    return new DataType(s, type, length, percision, charUsed);
  }

  /**
   * A null comment becomes an empty comment. Single quotes are doubled so the text stays inside
   * the SQL literal, e.g. it's becomes it''s. The table part uses the display name called with
   * true.
   */
  public static SqlScript modifyComment(MColumn column, String comment)
  {
    IQueryable table = column.getParent();
    SqlScript script = new SqlScript();
    if (comment == null) {
      comment = "";
    }
    comment = comment.replace("'", "''");
    script.append("COMMENT ON COLUMN " + table.getDisplayName(true) + "." + column.getDisplayName() + " IS '" + comment + "'");
    return script;
  }

  public MColumn(IQueryable owner, String name, DataType type) {
    super(owner, null, ModelType.COLUMN);
    this.dataType = type;
    setName(name);
  }

  public final DataType getDataType()
  {
    return this.dataType;
  }

  public String getComment() {
    return this.comment == null ? "" : this.comment;
  }

  void setComment(String comment)
  {
    this.comment = comment;
  }

  public String getDefaultValue()
  {
    return this.defaultValue;
  }

  void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  public boolean isNullable()
  {
    return this.nullable;
  }

  void setNullable(boolean nullable) {
    this.nullable = nullable;
  }

  /**
   * Everything from the first "(" is dropped, so "TIMESTAMP(6)" matches TIMESTAMP; the match
   * against the list is exact and case-sensitive.
   */
  public final boolean isEditable() {
    String str = "CHAR,DATE,NCHAR,NUMBER,NVARCHAR2,RAW,ROWID,VARCHAR2,TIMESTAMP,INTERVAL DAY,CLOB,BLOB,XMLTYPE";
    String type = getDataType().getType().split("\\(")[0];
    for (String s : str.split(","))
      if (s.equals(type)) {
        return true;
      }
    return false;
  }

  public int getId() {
    return this.id;
  }

  /**
   * A failed script leaves the cached comment unchanged. The argument is stored as passed, even if
   * null, and getComment then returns "".
   */
  public boolean modifyComment(String comment)
  {
    SqlScript script = modifyComment(this, comment);
    boolean ok = runScript(null, script);
    if (ok) {
      this.comment = comment;
    }
    return ok;
  }

  public IQueryable getParent() {
    return (IQueryable)super.getParent();
  }

  public String toString()
  {
    return this.getName();
  }

  void setNestedTable(IMTable nestedTable)
  {
    this.nestedTable = nestedTable;
  }

  public IMTable getNestedTable()
  {
    return this.nestedTable;
  }

  /**
   * The version test runs first, so any server below 9.0 gets COLUMNS_V8 whatever the schema or
   * privilege.
   */
  static String getColumnsSQL(ISqlExecutor sqlExecutor, IMSchema schema)
  {
    if (sqlExecutor.getVersion() < 9.0D) {
      return COLUMNS_V8;
    }
    if (schema.isDefaultSchema()) {
      return DEFAULT_SCHEMA_COLUMNS;
    }
    if (AbstractResolver.isConnectionPrivileged(schema)) {
      return OTHER_SCHEMA_COLUMNS_PRIVILEGED;
    }
    return OTHER_SCHEMA_COLUMNS;
  }

  public static class Resolver extends AbstractResolver<MColumn> {
    private final IQueryable dbo;

    public Resolver(IQueryable dbo) {
      super(dbo.getSchema());
      this.dbo = dbo;
    }

    /**
     * Adds one column per fetched row, in COLUMN_ID order as the queries sort, and ignores the
     * extra arguments.
     */
    public void resolve(IModelCollection<MColumn> columns, Object... objects)
    {
      IDataset data = fetch();
      while (data.next()) {
        DataType type = MColumn.getColumnDataType(this.schema.getConnection(), data);
        MColumn column = new MColumn(this.dbo, data.getString("COLUMN_NAME"), type);
        column.setDefaultValue(data.getString("DATA_DEFAULT"));
        // Any NULLABLE value other than "Y" means not nullable.
        column.setNullable(data.getString("NULLABLE").equals("Y"));
        column.id = data.getInt("COLUMN_ID");

        if (column.getDefaultValue() != null) {
          // Newlines are stripped from the default text, e.g. "SYSDATE\n" becomes "SYSDATE".
          column.setDefaultValue(column.getDefaultValue().replaceAll("\n", ""));
        }
        if (data.getString("NESTED_TABLE_NAME") != null) {
          String nestedTableName = data.getString("NESTED_TABLE_NAME");
          column.setNestedTable(this.dbo.getSchema().getTable(nestedTableName));
        }

        // An empty or absent comment leaves the field at its initial "".
        if (!Str.isEmpty(data.getString("COMMENTS"))) {
          column.setComment(data.getString("COMMENTS"));
        }

        columns.put(column);
      }
    }

    protected SqlCommand getCommand(Object... objects)
    {
      // Binds the table name, then the schema name twice, in the order of the three placeholders
      // shared by all four queries.
      return new SqlCommand(MColumn.getColumnsSQL(getSqlExecutor(), this.schema), new Object[] { this.dbo.getName(), this.dbo.getSchema().getName(), this.dbo.getSchema().getName() });
    }
  }
}
