/*
 * Models a synonym that points at another schema object, found either by the object passed in or
 * later by owner and name. getDBO resolves the target on demand through the owning schema's
 * ObjectMap and caches the first match. reload refreshes that target when it supports refresh.
 */
package com.raldaro.toadext.models;

public abstract class MSynonym extends AbstractGrantableDBO implements ISynonym
{
  /**
   * Search order for resolving the target; trigger and cluster are absent, so synonyms to those
   * never resolve here.
   */
  private static final String[] TYPES = 
    {"VIEW", "TABLE", "SEQUENCE", "PROCEDURE", "FUNCTION", "PACKAGE", "TYPE", "JAVA SOURCE", "MATERIALIZED VIEW"};

  private final IMConnection cn;
  private String owner;
  private String objectOwner;
  private String objectName;
  private IMDatabaseLink dbLink;
  private AbstractDBO dbo;

  /**
   * A user object passed as the target is ignored, so the target name and owner stay null; the
   * schema is null when no object is given.
   */
  protected MSynonym(IMConnection cn, AbstractDBO dbo, String name)
  {
    super((dbo == null) ? null : dbo.getSchema(), name, ModelType.SYNONYM);
    this.cn = cn;
    this.dbo = (dbo instanceof IMUser) ? null : dbo;
    objectName = (this.dbo == null) ? null : this.dbo.getName();
    objectOwner = (this.dbo == null) ? null : this.dbo.getOwnerName();
  }

  @Override
  public IMConnection getConnection()
  {
    return cn;
  }

  @Override
  public GrantType[] getUsedPrivilegeTypes()
  {
    return new GrantType[]
    {};
  }

  public boolean isPublic()
  {
    return "PUBLIC".equals(owner);
  }

  /**
   * Caches only a non-null result, so an unresolved synonym repeats the search on each call; the
   * first type in TYPES that finds the name wins.
   */
  public AbstractDBO getDBO()
  {
    if (dbo == null)
    {
      IMSchema schema = getConnection().getSchema(objectOwner);
      if (schema != null)
        for (String type : TYPES)
        {
          dbo = (AbstractDBO) schema.getObjectMap().get(objectName, type);
          if (dbo != null)
            break;
        }
    }
    return dbo;
  }

  @Override
  public String getOwnerName()
  {
    return owner;
  }

  public void setOwnerName(String owner)
  {
    this.owner = owner;
  }

  @Override
  protected boolean reload()
  {
    AbstractDBO dbo = getDBO();
    if (dbo instanceof AbstractGrantableDBO)
      return ((AbstractGrantableDBO)dbo).refresh();
    else
      return true;
  }

  public void setObjectOwner(String objectOwner)
  {
    this.objectOwner = objectOwner;
  }

  public String getObjectOwner()
  {
    return objectOwner;
  }

  public void setObjectName(String objectName)
  {
    this.objectName = objectName;
  }

  public String getObjectName()
  {
    return objectName;
  }

  public void setDatabasebLink(IMDatabaseLink dbLink)
  {
    this.dbLink = dbLink;
  }

  public IMDatabaseLink getDatabaseLink()
  {
    return dbLink;
  }

}
