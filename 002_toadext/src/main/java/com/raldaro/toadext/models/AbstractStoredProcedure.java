/*
 * Adds source text, validity, debug flag and compile errors to grantable stored code objects.
 * Source and errors are loaded lazily on first access and cached until refresh clears them; the
 * source is read row by row from one of three dictionary queries chosen by schema and session
 * privileges.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.model.events.IModelListener;
import com.raldaro.toadext.model.events.ModelEvent;
import com.raldaro.toadext.model.events.ModelProperty;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.util.OraUtil;

import java.util.Collection;
import java.util.Collections;

/**
 * Implementierung einer stored Procedure.
 */
public abstract class AbstractStoredProcedure extends AbstractGrantableDBO implements ICompilableDBO {
  /**
   * Marker meaning not yet loaded; getSource compares the field to it by reference and refresh
   * puts it back.
   */
  private static final String NOT_LOADED = "";
  private boolean valid = true;
  private boolean debug = false;
  private String source = NOT_LOADED;
  private Collection<MCompileError> errors;

  private boolean wrapped;

  protected AbstractStoredProcedure(IMSchema schema, String name, IModelType type) {
    super(schema, name, type);
  }

  @Override
  public final boolean isValid() {
    return valid;
  }

  @Override
  public final void setValid(boolean valid) {
    this.valid = valid;
    // The CHANGED event with VALID is fired on every call, even when the flag keeps its value.
    fireEvent(new ModelEvent<IModel>(this, IModelListener.ModelEventType.CHANGED, IExecutableProperties.VALID));
  }

  @Override
  public boolean isCompiledWithDebug() {
    return debug;
  }

  @Override
  public void setCompileWithDebug(boolean debug) {
    this.debug = debug;
  }

  @Override
  public GrantType[] getUsedPrivilegeTypes() {
    return new GrantType[] {GrantType.EXECUTE, GrantType.DEBUG};
  }

  @Override
  public SqlScript makeScript(SqlScript script) {
    String source = getSource();
    if (source != null) {
      // A null source, which occurs when no source rows were found, adds nothing to the script.
      script.append(new SqlCommand(source, "\n/"));
    }
    return script;
  }

  public String loadSource(boolean allowWrapped) {
    StringBuilder source = new StringBuilder();

    IDataset set = getDataSet(getSchema().equals(getConnection().getDefaultSchema()));
    while (set != null && set.next()) {
      String currentRow = set.getString("TEXT");

      // Only the first row is rewritten: it decides wrapping, gets the "create or replace " prefix
      // (plus the Java source clause for IMJavaSource) and has whitespace runs outside double
      // quotes collapsed to their first character, e.g. "PACKAGE   foo  AS" becomes "PACKAGE foo
      // AS". Later rows are appended unchanged.
      if (set.getRow() == 0) {
        wrapped = currentRow.toLowerCase().contains(" wrapped");
        // When the first row contains " wrapped" in any case and wrapped code is not allowed, the
        // method returns null at once, leaving the wrapped flag set.
        if (wrapped && !allowWrapped) {
          return null;
        }

        source.append("create or replace ");
        if (this instanceof IMJavaSource) {
          source.append("and resolve java source named " + OraUtil.makeDisplayName(getName()) + " as\n");
        }

        boolean bIgnoreSubSeqWhitespace = false;
        boolean bInString = false;

        for (char c : currentRow.toCharArray()) {
          if (c == '"') {
            bInString = !bInString;
          }

          if (Character.isWhitespace(c) && !bInString) { // Filter subsequent whitespace outside of strings
            if (!bIgnoreSubSeqWhitespace) {
              source.append(c);
            }
            bIgnoreSubSeqWhitespace = true;
          } else {
            source.append(c);
            bIgnoreSubSeqWhitespace = false;
          }
        }
        continue;
      }

      source.append(currentRow);
    }
    // No rows gives null; otherwise spaces and tabs before each newline are stripped.
    return source.length() == 0 ? null : source.toString().replaceAll("[ \\t]+\n", "\n");
  }

  public String getSource() {
    if (source == NOT_LOADED) {
      source = loadSource(true);
    }
    return source;
  }

  @Override
  public boolean isWrapped() {
    // Calling getSource first makes sure the wrapped flag has been computed; a null source also
    // counts as wrapped.
    return getSource() == null || wrapped;
  }

  @Override
  public boolean refresh() {
    // Caches are cleared before the superclass refresh, so listeners of its CHANGED event reload
    // fresh source and errors.
    source = NOT_LOADED;
    errors = null;
    return super.refresh();
  }

  @Override
  public void setBlankErrorsCollection() {
    // An empty list stops getCompileErrors from loading errors until the next refresh.
    errors = Collections.emptyList();
  }

  @Override
  public Collection<MCompileError> getCompileErrors() {
    if (errors == null) {
      errors = MCompileError.load(this);
    }
    return errors;
  }

  private IDataset getDataSet(boolean useDefaultSchema) {
    IMConnection cn = getConnection();
    ISqlExecutor executor = cn.getSqlExecutor();
    // The default schema uses the USER_ query with name and type; other schemas use the DBA_ query
    // when the session has SELECT ANY DICTIONARY, else the ALL_ query, both with the owner as
    // first parameter.
    if (useDefaultSchema) {
      Object[] params = {getName(), getType().getName()};
      return SqlRunnable.fetch(executor, new SqlCommand(Query.USER_SQL_SOURCE.getSql(), params));
    } else if (cn.hasSessionPriv(Privilege.SELECT_ANY_DICTIONARY)) {
      Object[] params = {getSchema().getName(), getName(), getType().getName()};
      return SqlRunnable.fetch(executor, new SqlCommand(Query.DBA_SQL_SOURCE.getSql(), params));
    } else {
      Object[] params = {getSchema().getName(), getName(), getType().getName()};
      return SqlRunnable.fetch(executor, new SqlCommand(Query.ALL_SQL_SOURCE.getSql(), params));
    }
  }

  /**
   * Definiert Konstanten für den Eventing Mechanismus
   */
  interface IExecutableProperties {
    public static final ModelProperty VALID = new ModelProperty();
  }
}
