package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModelResolver;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;

/**
 * Basisklasse für alle Resolver.<br>
 * Bietet Hilfsmethoden für den Zugriff auf die zum DB-Objekt im <code>schema</code> variable gehörende Connection.
 *
 * @param <M> IModel
 */
public abstract class AbstractResolver<M extends AbstractDBO> implements IModelResolver<M> {
  protected final IMSchema schema;

  /**
   * Constructor
   *
   * @param schema Schema
   */
  protected AbstractResolver(IMSchema schema) {
    this.schema = schema;
  }

  /**
   * Liefert das SQL Kommando
   *
   * @param args Parameter
   * @return SqlCommand
   */
  protected abstract SqlCommand getCommand(Object... args);

  protected IDataset fetch(Object... args) {
    // Runs the command from getCommand with the same args on the connection's shared executor.
    return SqlRunnable.fetch(getSqlExecutor(), getCommand(args));
  }

  /**
   * Ist <code>true</code>, wenn das Schema das Default-Schema der Connection ist oder die Connection nicht privilegiert
   * ist.
   *
   * @return default schema
   */
  protected boolean useDefaultSchema() {
    return useDefaultSchema(schema);
  }

  public static boolean useDefaultSchema(IMSchema schema) {
    // True in two cases: the schema is the connection's default schema, or the session lacks
    // SELECT ANY DICTIONARY. In both cases queries cannot or need not go through the dictionary
    // views of other owners.
    return (schema.equals(schema.getConnection().getDefaultSchema())) || !isConnectionPrivileged(schema);
  }

  public boolean isDefaultSchema() {
    return schema.isDefaultSchema();
  }

  /**
   * Liefert die Connection des Schemas
   *
   * @return Connection
   */
  protected IMConnection getConnection() {
    return schema.getConnection();
  }

  protected ISqlExecutor getSqlExecutor() {
    return getConnection().getSqlExecutor();
  }

  protected IMSchema getDefaultSchema() {
    return schema.getConnection().getDefaultSchema();
  }

  protected static IMConnection getConnection(IMSchema schema) {
    return schema.getConnection();
  }

  protected IMSchema getSchema(String name) {
    return schema.getConnection().getSchema(name);
  }

  protected static boolean isConnectionPrivileged(IMSchema schema) {
    IMConnection connection = getConnection(schema);
    // Privileged means the session holds SELECT ANY DICTIONARY.
    return connection.hasSessionPriv(Privilege.SELECT_ANY_DICTIONARY);
  }

  protected boolean isConnectionPrivileged() {
    return isConnectionPrivileged(schema);
  }
}
