/*
 * Models one object privilege granted to a user or role on a grantable database object, builds the
 * matching GRANT and REVOKE statements, and keeps the parent's grant collection in step after each
 * statement runs. Resolver loads the existing privileges of one object from ALL_TAB_PRIVS, creates
 * an MGrant for each recognized privilege and fills it through initMember. grant() and revoke()
 * build a script and run it, and on success add this instance to, or remove it from, the parent's
 * grants. Identity comes from a counter-based id rather than from grantee and privilege, so
 * collection membership is per instance.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.IModelResolver;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.sql.SqlScriptOption;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.util.OraUtil;
import com.raldaro.toadext.util.SqlSourceBuilder;

public final class MGrant extends AbstractDBO
{
   /**
    * Shared counter for collectionID; each constructor call and each successful grant() takes the
    * next value.
    */
   private static int uniqueID = 0;
   
   private String grantee;
   private String grantor;
   private boolean grantOption;
   private final GrantType privilege;
   private boolean granteeIsRole;
   private String collectionID = null; // synthesized id, unique per instance; drives equals/hashCode

   /**
    * Copies grantee, grantor and the two flags from the current row; any value other than exactly
    * "YES" reads as false. The grantor set by the constructor is overwritten here.
    */
   private static void initMember(MGrant grant, IDataset ds)
   {
      grant.grantee = ds.getString("GRANTEE");
      grant.granteeIsRole = ds.getString("GRANTEE_IS_ROLE").equals("YES");
      grant.grantor = ds.getString("GRANTOR");
      grant.grantOption = ds.getString("GRANTABLE").equals("YES");
   }

   /**
    * Writes "grant <privilege> on <object> to <grantee>" as one statement into the script, adding
    * " with grant option" when that flag is set.
    */
   public static void appendGrantCommand(MGrant grant, SqlScript script)
   {
      SqlSourceBuilder builder = new SqlSourceBuilder(false);
      // The "owner" option decides whether the object is named with its schema; revoke(MGrant)
      // always qualifies it.
      final boolean fullyQualified = script.isOptionSelected("owner");
      builder.append("grant ");
      builder.append(grant.getPrivilege().getName());
      builder.append(" on ");
      // Java sources need the extra keyword in the object clause.
      if (grant.getParent() instanceof IMJavaSource)
         builder.append(" java source ");
      builder.appendName(grant.getParent().getDisplayName(fullyQualified));
      builder.append(" to ");
      builder.appendName(OraUtil.makeDisplayName(grant.getGrantee()));
      if (grant.isGrantOption())
         builder.append(" with grant option");
      script.append(builder.toString());
   }

   /**
    * Builds "revoke <privilege> on <owner.object> from <grantee>" as a one-statement script; the
    * grant option plays no part here.
    */
   public static SqlScript revoke(MGrant grant)
   {
      SqlScript script = new SqlScript();
      SqlSourceBuilder builder = new SqlSourceBuilder(false);
      builder.append("revoke ");
      builder.append(grant.getPrivilege().getName());
      builder.append(" on ");
      if (grant.getParent() instanceof IMJavaSource)
         builder.append(" java source ");
      builder.appendName(grant.getParent().getDisplayName(true));
      builder.append(" from ");
      builder.appendName(OraUtil.makeDisplayName(grant.getGrantee()));
      script.append(builder.toString());
      return script;
   }

   /**
    * Appends one grant statement per element to the given script and returns that same script.
    */
   public static SqlScript makeScript(IModelCollection<MGrant> grants, SqlScript script)
   {
      for (MGrant g : grants)
         appendGrantCommand(g, script);
      return script;
   }

   public MGrant(IGrantable dbo, GrantType privilege)
   {
      super(dbo, privilege.getName(), ModelType.GRANT);
      this.privilege = privilege;
      this.collectionID = Integer.toString(uniqueID++);
      // Defaults the grantor to the connection's user; rows loaded by Resolver replace it in
      // initMember.
      this.grantor = dbo.getConnection().getUser().getName();
   }

   @Override
   public IGrantable getParent()
   {
      return (IGrantable) super.getParent();
   }

   public String getGrantee()
   {
      return grantee;
   }

   public void setGrantee(String name)
   {
      grantee = name;
   }

   public String getGrantor()
   {
      return grantor;
   }

   public boolean isGrantOption()
   {
      return grantOption;
   }

   public void setGrantOption(boolean allow)
   {
      grantOption = allow;
   }

   public GrantType getPrivilege()
   {
      return privilege;
   }

   public boolean isGranteeIsRole()
   {
      return granteeIsRole;
   }

   public boolean grant()
   {
      SqlScript script = new SqlScript();
      // Registers the "owner" option that appendGrantCommand checks to name the object with its
      // schema.
      script.addOption(new SqlScriptOption("owner", "", true));
      appendGrantCommand(this, script);
      boolean ok = runScript(null, script);
      // The parent's collection changes only when the statement succeeded; the cast requires the
      // parent to be an AbstractGrantableDBO.
      if (ok)
      {
         AbstractGrantableDBO gDBO = (AbstractGrantableDBO) getParent();
         collectionID = Integer.toString(uniqueID++); // fresh id so the grant is stored as a new entry
         gDBO.getGrants().put(this);
      }
      return ok;
   }

   public boolean revoke()
   {
      SqlScript script = revoke(this);
      boolean ok = runScript(null, script);
      if (ok)
      {
         AbstractGrantableDBO dbo = (AbstractGrantableDBO) getParent();
         // Removal finds this same instance, since equals compares collectionID only.
         dbo.getGrants().remove(this);
      }
      return ok;
   }

   @Override
   public boolean equals(Object o)
   {
      // Two grants with the same grantee and privilege are still unequal unless they share
      // collectionID.
      if (o instanceof MGrant)
         return ((MGrant) o).collectionID.equals(collectionID); 
      return false; 
   }

   @Override
   public int hashCode()
   {
      return collectionID.hashCode();
   }

   @Override
   public String toString()
   {
      return getGrantee() + "#" + getPrivilege().getName();
   }

   //
   // RESOLVER
   // 
   private static final String GRANTS = "SELECT DECODE(U.USERNAME,NULL,'YES','NO') GRANTEE_IS_ROLE,P.GRANTEE,P.PRIVILEGE,P.GRANTABLE,P.GRANTOR\n"
         + "  FROM ALL_TAB_PRIVS P, ALL_USERS U\n WHERE P.TABLE_SCHEMA=? AND P.TABLE_NAME=? AND P.PRIVILEGE LIKE ? AND P.GRANTEE=U.USERNAME(+)";

   static class Resolver implements IModelResolver<MGrant>
   {
      private final IGrantable dbo;

      Resolver(IGrantable dbo)
      {
         this.dbo = dbo;
      }

      public IMConnection getConnection()
      {
         return dbo.getConnection();
      }

      
      public void resolve(IModelCollection<MGrant> child, Object... args)
      {
         // The "%" bind makes the LIKE filter match every privilege, and the outer join on
         // ALL_USERS marks grantees with no user row as roles.
         Object[] binds = { dbo.getOwnerName(), dbo.getName(), "%" };
            ISqlExecutor executor = getConnection().getSqlExecutor();
            IDataset ds = SqlRunnable.fetch(executor, new SqlCommand(GRANTS, binds));
            while (ds.next()) 
            {
               GrantType priv = GrantType.findByName(ds.getString("PRIVILEGE"));
               // Privileges that GrantType does not recognize are skipped.
               if (priv == null)
                  continue;
               MGrant g = new MGrant(dbo, priv);
               initMember(g, ds);         
               child.put(g);
            }
      }
   }
}
