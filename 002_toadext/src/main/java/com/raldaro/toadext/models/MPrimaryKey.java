/*
 * Primary key constraint whose storage and tablespace clauses are taken from the index that
 * enforces it.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.util.SqlSourceBuilder;

public class MPrimaryKey extends MUniqueConstraint
{
   public MPrimaryKey(IMTable table, String name)
   {
      super(table, name, ConstraintType.PRIMARY_KEY);
   }

   
   @Override
   protected void appendStorageClause(SqlSourceBuilder bld)
   {
         // Look up the index to extract storage information.
         IMTable table = getParent();
         String iname = getIndexName();
         // With no index name the storage clause is skipped entirely.
         if (iname != null)
         {
            // The index is looked up in the table's indexes by the owner-dot-name key of the
            // enforcing index.
            String key = getIndexOwner() + "." + iname;
            MIndex ndx = (MIndex) table.getIndexes().get(key);
   
          ndx.getStorageAttributes().appendStorageClause(bld, 2);
         }
   }

   @Override
   protected void appendTablespaceClause(SqlSourceBuilder bld)
   {
         // Look up the index to extract storage information.
         IMTable table = getParent();
         String iname = getIndexName();
         if (iname != null)
         {
            String key = getIndexOwner() + "." + iname;
            MIndex ndx = (MIndex) table.getIndexes().get(key);
            String tablespace = ndx.getStorageAttributes().getTablespace();

            // Emits "using index tablespace <name>" on a new indented line; nothing is written
            // when the index name is null.
            bld.append("\n  using index tablespace ");
            bld.appendName(tablespace);
         }
   }
}
