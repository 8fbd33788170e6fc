/*
 * Models a stored index with its uniqueness, logging flag, storage attributes and a column
 * collection, and can rename itself with ALTER INDEX. Identity is the owner-dot-name string, so
 * equals and hashCode follow toString. reload() resolves the index first and reloads its columns
 * only when that succeeds.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.util.OraUtil;

import java.text.MessageFormat;

public abstract class MIndex extends AbstractStoredDBO 
{
   private boolean unique = false;
   private boolean logging;
   /**
    * Filled by MIndexColumn.Resolver, which queries by this index's schema name and index name.
    */
   private final IModelCollection<MIndexColumn> columns = new ModelCollection<MIndexColumn>(new MIndexColumn.Resolver(this), MIndexColumn.class);
   private final MStorageAttributes storageAttributes = new MStorageAttributes();
   private final IMSchema owner;

   /**
    * Reads UNIQUENESS and LOGGING from the current row; only exact "UNIQUE" and "YES" set the
    * flags, and the storage attributes read the same row.
    */
   static void initMember(MIndex index, IDataset ds)
   {
      index.setUnique("UNIQUE".equals(ds.getString("UNIQUENESS")));
      index.setLogging("YES".equals(ds.getString("LOGGING")));
      index.storageAttributes.initMembers(ds);
   }

   public static SqlScript rename(MIndex index, String newname)
   {
      SqlScript script = new SqlScript();
      // Fills CMD_RENAME with the qualified current name and the display form of the new name,
      // giving ALTER INDEX <owner.old> RENAME TO <new>.
      script.append(MessageFormat.format(CMD_RENAME, new String[] { index.getDisplayName(true), OraUtil.makeDisplayName(newname) }));
      return script;
   }

   protected MIndex(IStoredDBO parent, String name, IMSchema owner)
   {
      super(parent, name, ModelType.INDEX);
      this.owner = owner;
   }

   void setUnique(boolean unique)
   {
      this.unique = unique;
   }

   public boolean isUnique()
   {
      return unique;
   }
   
   void setLogging(boolean logging)
   {
      this.logging = logging;
   }

   public boolean isLogging()
   {
      return logging;
   }

   public IModelCollection<MIndexColumn> getColumns()
   {
      return columns;
   }

   public boolean rename(String newName)
   {
      boolean ok = runScript(null, rename(this, newName));
      // The model name changes only after the statement succeeds; since toString, equals and
      // hashCode use the name, a renamed index hashes differently afterward.
      if (ok)
         setName(newName);
      return ok;
   }

   public MStorageAttributes getStorageAttributes()
   {
      return storageAttributes;
   }

   // ---------------------------------------------------------------------------------------------------------------------
   // INHERITANCE
   // ---------------------------------------------------------------------------------------------------------------------

   @Override
   public IMSchema getSchema()
   {
      return owner;
   }

   @Override
   public boolean equals(Object o)
   {
      if (o instanceof MIndex)
         return toString().equals(o.toString());
      return false;
   }

   @Override
   public int hashCode()
   {
      return toString().hashCode();
   }

   @Override
   public String toString()
   {
      return owner + "." + getName();
   }
   
   @Override
   public IStoredDBO getParent()
   {
      return (IStoredDBO) super.getParent();
   }

   
   // ---------------------------------------------------------------------------------------------------------------------
   // RELOAD/RESOLVE
   // ---------------------------------------------------------------------------------------------------------------------
   
   
   private static final String CMD_RENAME = "ALTER INDEX {0} RENAME TO {1}";

   /**
    * Returns false here; a true result is what makes reload() refresh the columns.
    */
   boolean resolve(ISqlExecutor executor)
   {
      return false;
   }

   @Override
   protected boolean reload()
   {
      boolean resolved = resolve(getConnection().getSqlExecutor());
      if (resolved)
         getColumns().reload(false);
      return resolved;
   }
}
