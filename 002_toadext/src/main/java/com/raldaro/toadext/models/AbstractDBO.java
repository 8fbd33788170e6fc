/*
 * Base for database objects that carry a model type and find their connection and schema by
 * walking up the parent chain. Equality combines class, name and schema instance, and scripts run
 * through a given executor or the connection's user session.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.core.parser.ITypeProvider;
import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.SqlScript;

/**
 * Diese Klasse repräsentiert ein Datenbank-Objekt
 */
public abstract class AbstractDBO extends NamedModel implements ITypeProvider {
  private final IModelType type;

  public AbstractDBO(IModel parent, String name, IModelType type) {
    super(parent, name);
    this.type = type;
  }

  /**
   * Starts at this model and climbs parents until the first IMConnection; returns null if the
   * chain ends without one.
   */
  public IMConnection getConnection() {
    IModel model = this;
    while (model != null && !(model instanceof IMConnection)) {
      model = model.getParent();
    }
    return (IMConnection) model;
  }

  public IMSchema getSchema() {
    IModel model = this;
    while (model != null && !(model instanceof IMSchema)) {
      model = model.getParent();
    }
    return (IMSchema) model;
  }

  public String getOwnerName() {
    return getSchema().getName();
  }

  @Override
  public IModelType getType() {
    return type;
  }

  @Override
  public boolean equals(Object obj) {
    if ((obj == null) || (obj.getClass() != getClass())) {
      return false;
    }
    AbstractDBO dbo = (AbstractDBO) obj;
    // Schemas are compared by identity, so equal names under two different schema instances are
    // unequal; hashCode uses only the name, which stays consistent with this.
    return getName().equals(dbo.getName()) && (getSchema() == dbo.getSchema());
  }

  @Override
  public int hashCode() {
    return getName().hashCode();
  }

  /**
   * Führt ein SqlSkript aus. Verwendet die User-Session des Schemas, wenn <code>executor</code> null ist.
   *
   * @param executor Executor
   * @param script   auszuführendes Skript
   * @return ob die Ausführung fehlerfrei war ?
   */
  protected boolean runScript(ISqlExecutor executor, SqlScript script) {
    if (executor == null) {
      executor = getConnection().getUserSqlExecutor();
    }
    return SqlRunnable.run(executor, script);
  }
}
