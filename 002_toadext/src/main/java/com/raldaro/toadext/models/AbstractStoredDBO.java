/*
 * Represents one stored database object: it builds its DDL script, checks existence in
 * ALL_OBJECTS, drops itself with a DROP statement, and refreshes through the connection's database
 * adapter. Refresh and drop fire changed and dropped events only when the underlying call reports
 * success.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.util.OraUtil;

import java.text.MessageFormat;
import java.util.Date;

/**
 * Diese Klasse repräsentiert GENAU EIN echtes DatenbankObjekt.
 */
public abstract class AbstractStoredDBO extends AbstractDBO implements IStoredDBO {
  private static final String CMD_DROP = "DROP {0} {1}";
  private static final String CMD_EXIST = "SELECT COUNT(*) FROM ALL_OBJECTS WHERE OWNER=? AND OBJECT_NAME=?";

  private Date creationDate;
  private Date modificationDate;

  protected AbstractStoredDBO(IModel parent, String name, IModelType type) {
    super(parent, name, type);
  }

  @Override
  public final SqlScript makeScript() {
    return makeScript(new SqlScript());
  }

  public abstract SqlScript makeScript(SqlScript script);

  @Override
  public Date getCreationDate() {
    return creationDate;
  }

  @Override
  public void setCreationDate(Date creationDate) {
    this.creationDate = creationDate;
  }

  @Override
  public Date getModificationDate() {
    return modificationDate;
  }

  @Override
  public void setModificationDate(Date modificationDate) {
    this.modificationDate = modificationDate;
  }

  @Override
  public boolean exist() {
    Object[] params = new Object[2];
    params[0] = getSchema().getName();
    params[1] = getName();

    SqlCommand cmd = new SqlCommand(CMD_EXIST, params);

    IDataset set = SqlRunnable.fetch(getConnection().getSqlExecutor(), cmd);
    // An empty result yields false; otherwise the count in the first column decides.
    return set.next() ? set.getInt(0) > 0 : false;
  }

  protected boolean reload() {
    if (this instanceof IReloadable) {
      // Only models that implement IReloadable are refreshed; all others report failure, so
      // refresh fires no event for them.
      return getConnection().getDatabaseAdapter().refreshModel(this);
    }
    return false;
  }

  @Override
  public boolean refresh() {
    boolean ok = reload();
    if (ok) {
      fireChangedEvent(IModel.PROP_UNSPECIFIED);
    }
    return ok;
  }

  @Override
  public boolean drop() {
    // The type name and owner-qualified display name fill the pattern, giving "DROP <type>
    // <schema>.<name>"; the null executor makes runScript use the user session.
    Object[] args = {getType().getName(), getDisplayName(true)};
    SqlScript script = new SqlScript();
    script.append(MessageFormat.format(CMD_DROP, args));
    boolean ok = runScript(null, script);
    if (ok) {
      fireDroppedEvent();
    }
    return ok;
  }

  @Override
  public final String getDisplayName(boolean owner) {
    // With owner true, the schema's display name and a dot prefix the object's name.
    return (owner ? OraUtil.makeDisplayName(getSchema().getName()) + "." : "") + OraUtil.makeDisplayName(getName());
  }
}
