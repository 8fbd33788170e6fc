/*
 * Adds grant and synonym collections to a stored database object; each is built on first access
 * and then cached in its field.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModelCollection;

/**
 * DB-Objekt, das Grants verwenden kann
 */
public abstract class AbstractGrantableDBO extends AbstractStoredDBO implements IGrantable {
  private IModelCollection<MGrant> grants;
  private IModelCollection<MSynonym> synonyms;

  protected AbstractGrantableDBO(IMSchema schema, String name, IModelType type) {
    super(schema, name, type);
  }

  @Override
  public IModelCollection<MGrant> getGrants() {
    if (grants == null) {
      grants = new ModelCollection<MGrant>(new MGrant.Resolver(this), MGrant.class);
    }
    return grants;
  }

  @Override
  public MGrant getGrant(IRole role, GrantType type) {
    // Grants are keyed as role name, '#', grant name, e.g. role PUBLIC with ON_COMMIT_REFRESH
    // looks up "PUBLIC#ON COMMIT REFRESH".
    return getGrants().get(role.getName() + "#" + type.getName());
  }

  @Override
  public IModelCollection<MSynonym> getSynonyms() {
    if (synonyms == null) {
      // Synonyms come from the connection's database adapter rather than from a resolver of this
      // class.
      synonyms = getConnection().getDatabaseAdapter().createModelCollection(MSynonym.class, this);
    }
    return synonyms;
  }

  /**
   * Liefert alle für dieses DB-Objekt verfügbaren Privilegien
   *
   * @return gesammelte Privilegien
   */
  public abstract GrantType[] getUsedPrivilegeTypes();
}
