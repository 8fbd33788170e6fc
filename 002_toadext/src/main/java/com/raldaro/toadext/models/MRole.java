/*
 * Models a database role owned by the connection; load fills the connection's role collection.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;

public class MRole extends AbstractDBO implements IRole
{
   /**
    * Adds one MRole per row of SYS.DBA_ROLES, named by its ROLE column, to the collection the
    * connection returns from getRoles.
    */
   static void load(IMConnection conn)
   {
      IDataset ds = SqlRunnable.fetch(conn.getSqlExecutor(), new SqlCommand(ROLES));
      IModelCollection roles = conn.getRoles();
      while (ds.next())
         roles.put(new MRole(conn, ds.getString("ROLE")));
   }
   
   MRole(IMConnection connection, String name)
   {
      super(connection, name, ModelType.ROLE);
   }
   
   // ---------------------------------------------------------------------------------------------------------------------
   // RESOLVER
   // ---------------------------------------------------------------------------------------------------------------------
   
   
   private static final String ROLES = "SELECT * FROM SYS.DBA_ROLES";
}
