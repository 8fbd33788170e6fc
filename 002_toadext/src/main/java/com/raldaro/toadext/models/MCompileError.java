/*
 * Holds one compiler error or warning for a compilable database object and loads the list from
 * ALL_ERRORS. load binds the object's schema, name and type name and reads rows in SEQUENCE order.
 * For each row it shifts the line or column and maps ATTRIBUTE to a Severity. It returns the
 * results as an unmodifiable collection. Instances do not change after construction.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class MCompileError
{
  private final int line;
  private final int position;
  private final String message;
  private final Severity severity;
  private final ICompilableDBO parent;
  private static final String ERRORS = "SELECT * FROM ALL_ERRORS WHERE OWNER=? AND NAME=? AND TYPE=? ORDER BY SEQUENCE";

  public static Collection<MCompileError> load(ICompilableDBO dboc)
  {
    List list = new ArrayList<>();

    Object[] bind = { 
      dboc.getSchema().getName(), dboc.getName(), dboc.getType().getName() };
    IDataset ds = SqlRunnable.fetch(dboc.getConnection().getSqlExecutor(), new SqlCommand(ERRORS, bind));

    while (ds.next()) {
      int line = ds.getInt("LINE");
      int position = ds.getInt("POSITION");

      // For triggers, the line is shifted by the number of pieces that splitting on "\n" yields
      // from the lowercased source before the first "declare", or "begin" if there is none; e.g.
      // three header lines add 3. If neither word is found, the line is unchanged.
      if ((dboc instanceof IMTrigger)) {
        String s = dboc.getSource().toLowerCase();
        int index = s.indexOf("declare", 0);
        if (index == -1) {
          index = s.indexOf("begin", 0);
        }
        if (index != -1) {
          String[] headerLines = s.substring(0, index).split("\n");
          line += headerLines.length;
        }
      }
      else if (line == 1) {
        position += 18; } String att = ds.exists("ATTRIBUTE") ? ds.getString("ATTRIBUTE") : "ERROR";
      Severity severity = att.equals("WARNING") ? Severity.WARNING : Severity.ERROR;

      list.add(new MCompileError(dboc, line, position, ds.getString("TEXT"), severity));
    }

    // Callers get a read-only view and cannot add or remove errors.
    return Collections.unmodifiableCollection(list);
  }

  public MCompileError(ICompilableDBO parent, int line, int position, String message, Severity severity)
  {
    this.parent = parent;
    this.line = line;
    this.position = position;
    this.message = message;
    this.severity = severity;
  }

  public int getLine() {
    return this.line;
  }

  public String getMessage() {
    return this.message;
  }

  public int getPosition() {
    return this.position;
  }

  public Severity getSeverity() {
    return this.severity;
  }

  public ICompilableDBO getParent() {
    return this.parent;
  }

  public String toString()
  {
    return getParent().toString() + "(" + getSeverity().name() + ", Row:" + getLine() + ",Col:" + getPosition() + ")";
  }

  public static enum Severity
  {
    ERROR, WARNING;
  }
}
