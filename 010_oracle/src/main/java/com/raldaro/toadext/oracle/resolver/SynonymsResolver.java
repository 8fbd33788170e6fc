/*
 * Lists Oracle synonyms for the model the resolver is built on, which can be a connection, a user
 * or a grantable database object. resolve checks the model's runtime type in that order: a
 * connection loads public synonyms, a user loads the synonyms that user owns, and any other model
 * loads the synonyms that point at that object. getConnection follows the same order to find the
 * SQL executor. The owner-based load keeps only synonyms whose target schema is visible, records
 * the target owner and name, and resolves any database link through the current schema.
 */
package com.raldaro.toadext.oracle.resolver;

import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.IModelResolver;
import com.raldaro.toadext.models.AbstractDBO;
import com.raldaro.toadext.models.AbstractGrantableDBO;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IMUser;
import com.raldaro.toadext.models.MSynonym;
import com.raldaro.toadext.models.MUser;
import com.raldaro.toadext.oracle.models.MOraSynonym;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;

public class SynonymsResolver implements IModelResolver<MSynonym> {
    /**
     * Finds synonyms whose target is the given owner and object; OWNER in each row is the
     * synonym's own owner.
     */
    private static final String SYNONYMS = "SELECT SYNONYM_NAME,OWNER FROM SYS.ALL_SYNONYMS WHERE TABLE_OWNER=? AND TABLE_NAME=?";

    /**
     * Lists the synonyms owned by one owner, leaving out names that contain '/'.
     */
    private static final String USER_SYNONYMS = "SELECT SYNONYM_NAME,TABLE_OWNER,TABLE_NAME,DB_LINK\n"+
    " FROM SYS.ALL_SYNONYMS\n"+
    " WHERE SYNONYM_NAME NOT LIKE '%/%' AND OWNER=? ORDER BY SYNONYM_NAME";

    private final IModel model;

    public SynonymsResolver(IModel model) {
      this.model = model;
    }


    /**
     * Anything that is neither a connection nor a user is cast to AbstractDBO, so another model
     * type fails here with a ClassCastException; a user is cast to MUser, not just IMUser.
     */
    private IMConnection getConnection(){
      if(model instanceof IMConnection) return (IMConnection)model;
      if(model instanceof IMUser) return ((MUser)model).getConnection();
      return ((AbstractDBO)model).getConnection();
    }

    public void resolve(IModelCollection<MSynonym> list, Object... hints) {
      final ISqlExecutor sqlExecutor = getConnection().getSqlExecutor();
      if(model instanceof IMConnection){
        // Public synonyms belong to the owner PUBLIC and have no parent model.
        load(sqlExecutor,list,getConnection(),null,"PUBLIC"); // $NON-NLS-1$

      }else if(model instanceof IMUser){
        MUser muser = (MUser)model;
        load(sqlExecutor,list,getConnection(),muser,muser.getName()); 

      }else{
        // The remaining case requires an AbstractGrantableDBO, since its schema and name form the
        // target lookup.
        load(sqlExecutor,list,(AbstractGrantableDBO)model);
      }
    }

    private void load(ISqlExecutor sqlExecutor, IModelCollection<MSynonym> list, AbstractGrantableDBO dbo) {
      Object[] pars = new Object[]{dbo.getSchema().getName(),dbo.getName()};
      IDataset dataset = SqlRunnable.fetch(sqlExecutor, new SqlCommand(SYNONYMS, pars));
      while(dataset.next()){
        // The database object itself becomes the synonym's parent.
        MSynonym synonym = new MOraSynonym(dbo.getConnection(),dbo,dataset.getString("SYNONYM_NAME")); 
        synonym.setOwnerName(dataset.getString("OWNER")); 
        list.put(synonym);
      }
    }

    private void load(ISqlExecutor sqlExecutor, IModelCollection<MSynonym> list, IMConnection connection, AbstractDBO parent, String owner) {
      // The current schema is used later to look up database links by name.
      IMSchema defaultSchema = connection.getCurrentSchema();
      IDataset dataset = SqlRunnable.fetch(sqlExecutor, new SqlCommand(USER_SYNONYMS, new Object[]{owner}));
      IModelCollection<IMSchema> visiblSchemas = connection.getVisibleSchemas();
      // The global name is fetched once before the loop and reused for every row that has a link.
      String globalDBName = OracleGlobalName.get(sqlExecutor);
      while(dataset.next()){
        String ownerName = dataset.getString("TABLE_OWNER"); // $NON-NLS-1$
        // Only synonyms pointing into visible schemas (or with no owner) are listed
        if(visiblSchemas.get(ownerName)!=null || ownerName==null){
          MSynonym synonym = new MOraSynonym(connection,parent,dataset.getString("SYNONYM_NAME")); // $NON-NLS-1$
          String dblinkName = dataset.getString("DB_LINK"); // $NON-NLS-1$
          // The owner is the one that was queried, for example PUBLIC, while the table owner
          // becomes the object owner.
          synonym.setOwnerName(owner);
          synonym.setObjectOwner(ownerName);
          synonym.setObjectName(dataset.getString("TABLE_NAME")); // $NON-NLS-1$
          if(dblinkName!=null){
            // Every occurrence of the global-name text is removed from DB_LINK before the lookup,
            // so a link stored as X followed by that text is looked up as X.
            synonym.setDatabasebLink(defaultSchema.getDatabaseLink(dblinkName.replace(globalDBName,"")));
          }
          list.put(synonym);
        }
      }
    }
}
